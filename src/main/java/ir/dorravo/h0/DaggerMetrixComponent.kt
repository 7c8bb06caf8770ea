/*
 * Builds and wires the SDK's objects by hand. Each object comes from a lazy provider that creates
 * it on the first get and returns the same instance afterwards. SessionManager receives the post
 * office as a Provider and AttributionHandler receives the event tracker as one, so those objects
 * are created only when first used. Other code, such as the crash handler and the session-end
 * task, reaches the graph through this class's public providers and accessors.
 */
package ir.dorravo.h0

import android.content.Context
import com.squareup.moshi.Moshi
import ir.dorravo.AttributionHandler
import ir.dorravo.UserApi
import ir.dorravo.UserConfiguration
import ir.dorravo.UserIdHolder
import ir.dorravo.common.ConfigDefaults
import ir.dorravo.common.Lifecycle
import ir.dorravo.di.Metrix
import ir.dorravo.events.EventTracker
import ir.dorravo.events.PostOffice
import ir.dorravo.n0.AdvertisingIdProvider
import ir.dorravo.sessionflow.AppLifecycleCallbacks
import ir.dorravo.sessionflow.SessionIdProvider
import ir.dorravo.sessionflow.SessionManager
import ir.dorravo.utils.KeyValueStore
import javax.inject.Provider

class ContextModule(val context: Context)

/** The SDK's object graph, written by hand: each provider gives one instance for the process. */
class DaggerMetrixComponent(contextModule: ContextModule) : Metrix {
    val context: Context = contextModule.context
    /**
     * The one store instance, passed to every class that persists state.
     */
    private val store = single { KeyValueStore(context) }
    private val userConfiguration = single { UserConfiguration() }
    private val userIdHolder = single { UserIdHolder() }
    private val userApiProvider = single { UserApi(store.get(), userIdHolder.get()) }
    /**
     * Hands out the one shared Builder; each user calls build on it to get its Moshi.
     */
    val moshi: Provider<Moshi.Builder> = single { Moshi.Builder() }
    val configProvider = single { ConfigDefaults(store.get(), moshi) }
    val relays = single { Lifecycle() }
    val lifecycleCallbacks = single { AppLifecycleCallbacks() }
    val advertisingIdProvider = single { AdvertisingIdProvider(context) }
    override val postOfficeProvider = single {
        PostOffice(context, configProvider.get(), moshi, userApiProvider.get(), userConfiguration.get(), store.get())
    }
    val sessionManagerProvider = single {
        SessionManager(context, SessionIdProvider(store.get()), store.get(), configProvider.get(),
            lifecycleCallbacks.get(), postOfficeProvider)
    }
    internal val eventTracker = single {
        val sessionManager = sessionManagerProvider.get()
        // The tracker reuses the session manager's own SessionIdProvider, so both see the same
        // session id and number.
        EventTracker(postOfficeProvider.get(), sessionManager.sessionIdProvider, relays.get(), configProvider.get(),
            userConfiguration.get(), sessionManager)
    }
    private val attributionHandlerProvider = single {
        AttributionHandler(context, store.get(), userIdHolder.get(), userApiProvider.get(), advertisingIdProvider.get(), eventTracker)
    }

    fun sessionManager() = sessionManagerProvider.get()

    fun userApi() = userApiProvider.get()

    fun attributionHandler() = attributionHandlerProvider.get()

    /**
     * Kotlin's default lazy locks, so concurrent first gets create one instance. If create throws,
     * the next get tries again.
     */
    private fun <T> single(create: () -> T): Provider<T> {
        val instance by lazy(create)
        return Provider { instance }
    }
}
