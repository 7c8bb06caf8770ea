/*
 * An RxJava error consumer that logs a failed activity-duration update at error level. It tags the
 * log with the session id and number from the updater's session manager, plus any extra pairs a
 * SessionException carries.
 */
package ir.dorravo.sessionflow

import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.session.SessionException
import ir.dorravo.utils.log.Logger

class ActivityDurationErrorHandler(
    val flow: ActivityDurationUpdater,
) : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Logger.error(
            "Session",
            "Error trying to update activity duration in sessionFlow: ${error.message}",
            "Session Id" to flow.sessionManager.sessionIdProvider.run {
                // refresh runs before each read, so the id and the number come from two separate
                // refreshes.
                refresh()
                sessionId
            },
            "Session Number" to flow.sessionManager.sessionIdProvider.run {
                refresh()
                sessionNumber
            },
            *((error as? SessionException)?.data ?: emptyArray())
        )
    }
}
