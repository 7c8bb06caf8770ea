/*
 * Subscribes to Rx sources with an error callback that logs the failure, so an error is logged
 * rather than passed to RxJava's global error handler. subscribeInBackground runs a block this way
 * on Schedulers.cpu.
 */
package ir.dorravo.i0

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import ir.dorravo.core.Schedulers
import ir.dorravo.utils.log.Logger

/** Runs [block] on the cpu scheduler; an error is logged. */
fun subscribeInBackground(block: () -> Unit) {
    Completable.fromAction(block).subscribeOn(Schedulers.cpu).completeWithErrorLog()
}

fun <T : Any> Observable<T>.subscribeWithErrorLog(onNext: (T) -> Unit = {}) {
    subscribe(onNext) { Logger.error("Error", it) }
}

fun Completable.completeWithErrorLog(onComplete: () -> Unit = {}) {
    subscribe(onComplete) { Logger.error("Error", it) }
}
