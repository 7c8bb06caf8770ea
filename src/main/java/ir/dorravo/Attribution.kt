/*
 * Attribution asks the server once for this install's campaign and can hand a deeplink on.
 * AttributionHandler holds the shared pieces: context, store, user id, advertising id and event
 * tracker. AttributionRequester posts the user id and advertising id to /attribution, marks
 * attribution done and pushes any deeplink onto the relay. DeeplinkCallback takes such a link,
 * tracks it, then opens it inside the app.
 */
package ir.dorravo

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.jakewharton.rxrelay3.PublishRelay
import com.jakewharton.rxrelay3.Relay
import ir.dorravo.events.EventTracker
import ir.dorravo.n0.AdvertisingIdProvider
import ir.dorravo.network.MetrixApi
import ir.dorravo.utils.KeyValueStore
import ir.dorravo.utils.log.Logger
import org.json.JSONObject
import javax.inject.Provider

/** Deeplinks to hand to the app: from the attribution answer. */
class DeeplinkThrottler {
    /**
     * A publish relay keeps nothing, so a deeplink accepted before anyone subscribes is lost;
     * serializing allows accept from any thread.
     */
    val relay: Relay<String> = PublishRelay.create<String>().toSerialized()
}

class FreshInstallChecker(private val context: Context) {
    /** An install the app has never been updated over. */
    fun isFreshInstall(): Boolean {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // Any update sets lastUpdateTime past firstInstallTime, so the times are equal only before
        // the first update.
        return info.firstInstallTime == info.lastUpdateTime
    }
}

class AttributionHandler internal constructor(
    val context: Context,
    private val store: KeyValueStore,
    val userIdHolder: UserIdHolder,
    internal val userApi: UserApi,
    internal val advertisingIdProvider: AdvertisingIdProvider,
    internal val eventTracker: Provider<EventTracker>
) {
    val deeplinkThrottler = DeeplinkThrottler()
    val freshInstallChecker = FreshInstallChecker(context)

    /**
     * Read with == true, so a missing or non-boolean stored value counts as not done.
     */
    var isAttributionDone: Boolean
        get() = store.get("attribution", "done") == true
        internal set(value) = store.put("attribution", "done", value)
}

/** Asks the server which campaign brought this install; a deeplink in the answer goes to the app. */
class AttributionRequester(private val handler: AttributionHandler) : () -> Unit {
    override fun invoke() {
        try {
            val request = JSONObject().put("userId", handler.userApi.getUserId())
                .put("adId", handler.advertisingIdProvider.adInfo?.id)
            val answer = JSONObject(MetrixApi.post(MetrixApi.url("/attribution"), request.toString()))
            // Set only after the answer parses as JSON; a network or parse error lands in the
            // catch and leaves it false.
            handler.isAttributionDone = true
            Logger.info("Attribution", "Attribution request done")
            // A missing or empty "deeplink" sends nothing to the relay.
            answer.optString("deeplink").ifEmpty { null }?.let { handler.deeplinkThrottler.relay.accept(it) }
        } catch (e: Exception) {
            Logger.error("Attribution", e)
        }
    }
}

/** Opens the deeplink in the app and reports it for re-attribution. */
class DeeplinkCallback(private val handler: AttributionHandler) : (String) -> Unit {
    override fun invoke(deeplink: String) {
        handler.eventTracker.get().trackDeeplink(deeplink)
        // The package limits the intent to this app's activities; NEW_TASK lets a non-activity
        // context start one.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
            .setPackage(handler.context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            handler.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Logger.warn("Attribution", "No activity of the app opens the deeplink", "deeplink" to deeplink)
        }
    }
}
