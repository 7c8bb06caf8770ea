package com.adivery.sdk

import android.app.Application
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.CookieManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The ads SDK, made by the app with its Application and app id. The installation request's answer
 * names the networks to start, each with its params; [adManager] loads and shows the ads.
 */
class Adivery(val application: Application, val appId: String) {
    var userId: String? = null
    val impressionCapManager: ImpressionCapManager? = ImpressionCapManager()
    private val adConfig = AdConfig()
    val adManager = AdManager(impressionCapManager!!, this)
    private val networks by lazy { startNetworks(InstallationRequest(application, appId).execute()) }

    init {
        ConnectionTracker.cookieManager = CookieManager(PersistentCookieStore(application), null)
        // The advertising id blocks until Play services answers, so it has a thread of its own.
        CompletableFuture.runAsync { AdvertisingId.fetchAdvertisingInfo(application) }
        AdRequestScheduler.executor.execute {
            try {
                networks
            } catch (e: Exception) {
                Logger.warn("Installation failed; it is tried again with the first ad request", e)
            }
        }
    }

    fun adConfig(): AdConfig? = adConfig

    /** A started network adapter by its key; the installation runs first if it has not yet. */
    fun getNetwork(networkId: String): NetworkAdapter? = networks[networkId]

    private fun startNetworks(installation: JSONObject): Map<String, NetworkAdapter> {
        val testMode = installation.optBoolean("test_mode")
        val adapters = listOf(AdiveryAdapter(), AppLovinAdapter(), VungleAdapter(), AdMobAdapter()).associateBy { it.key }
        val started = HashMap<String, NetworkAdapter>()
        val networks = installation.optJSONArray("networks") ?: JSONArray()
        for (i in 0 until networks.length()) {
            val params = networks.getJSONObject(i)
            val adapter = adapters[params.optString("id")]
            if (adapter == null || !adapter.isSdkAvailable) {
                Logger.w("Network ${params.optString("id")} is not available")
                continue
            }
            adapter.start(this, params, testMode)
            adapter.setTestMode(testMode)
            started[adapter.key] = adapter
        }
        return started
    }
}

/** The ADIVERY network's settings from its start params. */
class AdConfig {
    private val values = JSONObject()

    @Synchronized
    fun update(params: JSONObject) = params.keys().forEach { values.put(it, params.get(it)) }

    @Synchronized
    override fun toString() = values.toString()
}

/** How often a placement may show: at most count impressions in any period_seconds. */
class ImpressionCapManager {
    private class Cap(val count: Int, val periodMillis: Long)

    private val caps = ConcurrentHashMap<String, Cap>()
    private val impressions = ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>>()

    fun setCaps(caps: JSONArray) {
        for (i in 0 until caps.length()) {
            val cap = caps.getJSONObject(i)
            this.caps[cap.getString("placement_id")] = Cap(cap.getInt("count"), cap.getLong("period_seconds") * 1000)
        }
    }

    fun canShow(placementId: String): Boolean {
        val cap = caps[placementId] ?: return true
        val since = System.currentTimeMillis() - cap.periodMillis
        return (impressions[placementId] ?: return true).count { it > since } < cap.count
    }

    fun onImpression(placementId: String) {
        impressions.getOrPut(placementId) { ConcurrentLinkedQueue() }.add(System.currentTimeMillis())
    }
}

/** The ad server's addresses; its base URL is the setting com.adivery.sdk.server.url. */
object AdRequestUrls {
    private val base get() = System.getProperty("com.adivery.sdk.server.url").orEmpty()

    fun getAdRequestUrl() = "$base/ad"

    fun getInstallationUrl() = "$base/installation"
}

/** Tells the ad server about this app's install (with its advertising id once known); the answer lists the networks to start. */
class InstallationRequest(private val context: Context, private val appId: String) {
    fun execute(): JSONObject = JsonPostRequest(
        AdRequestUrls.getInstallationUrl(),
        JSONObject().put("app_id", appId).put("package_name", context.packageName).put("advertising_id", AdvertisingId.getId())
    ).get()
}
