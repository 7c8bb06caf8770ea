/*
 * A predicate that passes only false values; it is the negation of IsTruePredicate.
 */
package ir.dorravo.sessionflow

import io.reactivex.rxjava3.functions.Predicate

object IsFalsePredicate : Predicate<Boolean> {
    override fun test(value: Boolean) = !value
}
