/*
 * Exposes the component's PostOffice through a javax.inject Provider.
 */
package ir.dorravo.di

import ir.dorravo.events.PostOffice
import javax.inject.Provider

interface Metrix {
    val postOfficeProvider: Provider<PostOffice>
}
