// Stand-in for androidx.work (WorkManager, an AAR not on Maven Central): the members this code calls,
// run in-process. An app brings the real library; the packaged jar leaves stubs/ out.
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

class WorkerParameters(val id: UUID, val tags: Set<String>, val runAttemptCount: Int)

abstract class ListenableWorker(val applicationContext: Context, val workerParameters: WorkerParameters) {
    abstract fun startWork(): Future<Result>

    sealed class Result {
        class Success : Result()
        class Retry : Result()
        class Failure : Result()

        companion object {
            @JvmStatic
            fun success(): Result = Success()

            @JvmStatic
            fun retry(): Result = Retry()

            @JvmStatic
            fun failure(): Result = Failure()
        }
    }
}

enum class ExistingWorkPolicy { REPLACE, KEEP }

class OneTimeWorkRequest private constructor(
    val workerClass: Class<out ListenableWorker>,
    val tags: Set<String>,
    val initialDelayMillis: Long
) {
    val id: UUID = UUID.randomUUID()

    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private val tags = LinkedHashSet<String>()
        private var delay = 0L

        fun addTag(tag: String) = apply { tags.add(tag) }

        fun setInitialDelay(duration: Long, unit: TimeUnit) = apply { delay = unit.toMillis(duration) }

        fun build() = OneTimeWorkRequest(workerClass, tags, delay)
    }
}
