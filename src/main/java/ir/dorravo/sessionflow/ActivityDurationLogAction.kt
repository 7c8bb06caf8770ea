/*
 * A completion action that logs a successful activity-duration update at debug level. The log
 * holds the session id and number, and the name and duration of the last entry in the session
 * manager's activities.
 */
package ir.dorravo.sessionflow

import io.reactivex.rxjava3.functions.Action
import ir.dorravo.utils.log.Logger

class ActivityDurationLogAction(
    val flow: ActivityDurationUpdater,
) : Action {
    override fun run() {
        Logger.debug(
            "Session",
            "Activity duration was updated in the sessionFlow",
            "Session Id" to flow.sessionManager.sessionIdProvider.run {
                refresh()
                sessionId
            },
            "Session Number" to flow.sessionManager.sessionIdProvider.run {
                refresh()
                sessionNumber
            },
            "Activity" to flow.sessionManager.activities.last().name,
            "Duration" to flow.sessionManager.activities.last().duration
        )
    }
}
