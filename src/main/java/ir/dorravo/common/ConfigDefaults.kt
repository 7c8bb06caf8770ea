/*
 * ConfigDefaults loads the SDK config from storage at start, then keeps refreshing it from the
 * server on the background scheduler. Each fetch replaces the whole config and stores its JSON for
 * the next start. Each run schedules the next one, so start() should be called once; another call
 * would begin a second chain of fetches.
 */
package ir.dorravo.common

import com.squareup.moshi.Moshi
import ir.dorravo.core.Schedulers
import ir.dorravo.internal.SDKConfig
import ir.dorravo.network.MetrixApi
import ir.dorravo.network.SDKConfigResponseModel
import ir.dorravo.utils.KeyValueStore
import ir.dorravo.utils.Time
import ir.dorravo.utils.log.Logger
import java.util.concurrent.TimeUnit
import javax.inject.Provider

/**
 * The SDK's config: the stored one at start, then the server's, fetched again every
 * configUpdateInterval. A key the server leaves out keeps its default.
 */
class ConfigDefaults internal constructor(private val store: KeyValueStore, private val moshi: Provider<Moshi.Builder>) {
    /**
     * Replaced on a background thread and read from others, so every reader sees the latest
     * object.
     */
    @Volatile
    internal var config = SDKConfig()
        private set

    fun start() {
        try {
            val adapter = moshi.get().build().adapter(SDKConfig::class.java)
            (store.get(STORE, KEY) as String?)?.let { config = adapter.fromJson(it) ?: config }
        } catch (e: Exception) {
            Logger.warn("Config", "The stored config could not be read", "error" to e.message)
        }
        // The first fetch runs at once; each fetch then schedules its successor.
        Schedulers.backgroundScheduler.scheduleDirect(::fetch)
    }

    internal fun fetch() {
        try {
            val moshi = moshi.get().build()
            // A body of "null" makes fromJson return null, and the !! throws into the catch below.
            val response = moshi.adapter(SDKConfigResponseModel::class.java).fromJson(MetrixApi.get(MetrixApi.url("/config")))!!
            config = response.config
            store.put(STORE, KEY, moshi.adapter(SDKConfig::class.java).toJson(config))
            Logger.debug("Config", "The config was updated", "config" to config)
        } catch (e: Exception) {
            Logger.warn("Config", "The config could not be fetched", "error" to e.message)
        }
        // Rescheduled even after a failure, using the interval of whichever config is current:
        // stored, default or just fetched.
        Schedulers.backgroundScheduler.scheduleDirect(::fetch, config.configUpdateInterval.toMillis(), TimeUnit.MILLISECONDS)
    }

    companion object {
        private const val STORE = "config"
        private const val KEY = "sdk_config"
        /**
         * Six hours is 21,600,000 ms; each 30-second value below is 30,000 ms.
         */
        val UPDATE_INTERVAL = Time(TimeUnit.HOURS.toMillis(6))
        val SESSION_END_THRESHOLD = Time(TimeUnit.SECONDS.toMillis(30))
        val EVENTS_POST_THROTTLE_INTERVAL = Time(TimeUnit.SECONDS.toMillis(30))
    }
}
