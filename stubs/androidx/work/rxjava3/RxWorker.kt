// Stand-in for androidx.work.rxjava3.RxWorker (an AAR not on Maven Central): a worker whose work is a
// Single, subscribed on its background scheduler. An app brings the real library.
package androidx.work.rxjava3

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Future

abstract class RxWorker(context: Context, workerParameters: WorkerParameters) : ListenableWorker(context, workerParameters) {
    abstract fun createWork(): Single<Result>

    protected open fun getBackgroundScheduler(): Scheduler = Schedulers.io()

    override fun startWork(): Future<Result> = createWork().subscribeOn(getBackgroundScheduler()).toFuture()
}
