/*
 * Turns any throwable into an empty Observable, so a failing source just completes without
 * emitting instead of propagating the error.
 */
package ir.dorravo.sessionflow

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

object ErrorToEmptyFunction : Function<Throwable, ObservableSource<Nothing>> {
    override fun apply(throwable: Throwable): ObservableSource<Nothing> {
        return Observable.empty()
    }
}
