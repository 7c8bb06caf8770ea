package ir.dorravo.sessionflow

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import io.reactivex.rxjava3.functions.Consumer
import ir.dorravo.session.SessionEndDetectorTask
import java.util.concurrent.TimeUnit

class SessionEndScheduler(val sessionManager: SessionManager) : Consumer<Boolean> {

    override fun accept(shouldEndSession: Boolean) {
        // The tag records the session number read just after refresh().
        val workRequest = OneTimeWorkRequest.Builder(SessionEndDetectorTask::class.java)
            .addTag("metrix_session_end_detector")
            .addTag("metrix")
            .addTag("SessionNumber: ${sessionManager.sessionIdProvider.run {
                refresh()
                sessionNumber
            }}")
            .setInitialDelay(
                sessionManager.configProvider.config.sessionEndThreshold.toMillis(),
                TimeUnit.MILLISECONDS
            )
            .build()

        // REPLACE drops any pending detector under this name. Each call restarts the wait, so the
        // task runs only after sessionEndThreshold milliseconds pass with no further call.
        WorkManager.getInstance(sessionManager.context).beginUniqueWork(
            "metrix_session_end_detector",
            ExistingWorkPolicy.REPLACE,
            workRequest
        ).enqueue()
    }

    fun scheduleEnd() = accept(false)
}
