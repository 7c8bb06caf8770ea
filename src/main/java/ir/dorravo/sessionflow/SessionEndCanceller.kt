/*
 * A consumer that ignores its Boolean and cancels the unique work named
 * "metrix_session_end_detector", the same name SessionEndScheduler enqueues under.
 */
package ir.dorravo.sessionflow

import androidx.work.WorkManager
import io.reactivex.rxjava3.functions.Consumer

class SessionEndCanceller(val sessionManager: SessionManager) : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        WorkManager.getInstance(sessionManager.context)
            .cancelUniqueWork("metrix_session_end_detector")
    }
}
