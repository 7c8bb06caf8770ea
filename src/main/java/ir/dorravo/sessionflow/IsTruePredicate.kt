/*
 * A predicate that passes only true values, returning each Boolean unchanged.
 */
package ir.dorravo.sessionflow

import io.reactivex.rxjava3.functions.Predicate

object IsTruePredicate : Predicate<Boolean> {
    override fun test(value: Boolean) = value
}
