// Stand-in for androidx.work.WorkManager (an AAR not on Maven Central): unique work run in-process.
// Each work runs after its initial delay, built by reflection from (Context, WorkerParameters); REPLACE
// drops the pending work of that name, KEEP keeps it; a retry runs again after a growing backoff.
// runDueWork lets a test or an example run, at once, the work due within a given time.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WorkManager private constructor(private val context: Context) {
    private class Work(val name: String, val request: OneTimeWorkRequest, val attempt: Int, val dueAt: Long) {
        var future: ScheduledFuture<*>? = null
    }

    private val pending = LinkedHashMap<String, Work>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "work-manager").apply { isDaemon = true } }

    fun interface Continuation {
        fun enqueue()
    }

    fun beginUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) = Continuation {
        synchronized(this) {
            if (policy == ExistingWorkPolicy.KEEP && name in pending) return@Continuation
            schedule(Work(name, request, 0, System.currentTimeMillis() + request.initialDelayMillis))
        }
    }

    @Synchronized
    fun cancelUniqueWork(name: String) {
        pending.remove(name)?.future?.cancel(false)
    }

    /** The names of the works waiting to run. */
    @Synchronized
    fun pendingWork(): Set<String> = pending.keys.toSet()

    /** Runs now, on this thread, each work due within [withinMillis]; returns how many ran. */
    fun runDueWork(withinMillis: Long = 0): Int {
        val due = synchronized(this) { pending.values.filter { it.dueAt <= System.currentTimeMillis() + withinMillis } }
        return due.count { run(it) }
    }

    private fun schedule(work: Work) {
        pending.remove(work.name)?.future?.cancel(false)
        pending[work.name] = work
        val delay = work.dueAt - System.currentTimeMillis()
        work.future = timer.schedule({ run(work) }, delay, TimeUnit.MILLISECONDS)
    }

    private fun run(work: Work): Boolean {
        synchronized(this) {
            if (pending[work.name] !== work) return false
            pending.remove(work.name)?.future?.cancel(false)
        }
        val request = work.request
        val result = try {
            val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, WorkerParameters(request.id, request.tags, work.attempt))
            worker.startWork().get()
        } catch (e: Exception) {
            ListenableWorker.Result.failure()
        }
        if (result is ListenableWorker.Result.Retry) synchronized(this) {
            if (work.name !in pending) {
                val backoff = TimeUnit.SECONDS.toMillis(30L shl minOf(work.attempt, 8))
                schedule(Work(work.name, request, work.attempt + 1, System.currentTimeMillis() + backoff))
            }
        }
        return true
    }

    companion object {
        private var instance: WorkManager? = null

        /** One per application, as in a process. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context) = instance?.takeIf { it.context === context.applicationContext }
            ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
