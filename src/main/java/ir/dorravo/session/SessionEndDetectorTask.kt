/*
 * Ends the current session from a WorkManager job and sends its stop event through the component's
 * event tracker.
 */
package ir.dorravo.session

import android.content.Context
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import io.reactivex.rxjava3.core.Single
import ir.dorravo.core.MetrixHolder
import ir.dorravo.h0.DaggerMetrixComponent
import ir.dorravo.internal.MetrixException

/** Runs once the session-end threshold has passed with no activity resumed: the session ends. */
class SessionEndDetectorTask(context: Context, workerParameters: WorkerParameters) : RxWorker(context, workerParameters) {
    override fun createWork(): Single<Result> {
        // The component is looked up when the work is created, so a missing component throws there
        // rather than inside the Single.
        val component = MetrixHolder.component as? DaggerMetrixComponent
            ?: throw MetrixException("Error trying to retrieve Metrix instance in Session-end detector task")
        // endSession runs only when WorkManager subscribes, and the work reports success once it
        // returns.
        return Single.fromCallable {
            component.sessionManager().endSession(component.eventTracker.get())
            Result.success()
        }
    }
}
