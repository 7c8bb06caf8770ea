/*
 * Maps an activity name to a Completable that updates its duration, logs success or failure, and
 * then always runs ActivityFinishAction. Errors are then swallowed, so the outer stream keeps
 * going.
 */
package ir.dorravo.sessionflow

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.functions.Function

class ActivityDurationUpdater(val sessionManager: SessionManager) :
    Function<String, Completable> {
    /**
     * doOnError comes before onErrorComplete so the error is logged before it is dropped.
     */
    override fun apply(activity: String): Completable =
        sessionManager.updateActivityDuration(activity)
            .doOnComplete(ActivityDurationLogAction(this))
            .doOnError(ActivityDurationErrorHandler(this))
            .doFinally(ActivityFinishAction(this))
            .onErrorComplete()
}
