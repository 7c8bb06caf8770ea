package ir.dorravo.core

import ir.dorravo.di.Metrix

/** The component, once initialization has built it. */
object MetrixHolder {
    @Volatile
    var component: Metrix? = null
}
