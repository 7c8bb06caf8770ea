// Stand-in for the Vungle SDK (an AAR; an ad service that can't be had here): the members the ads
// part calls. A load answers through its callback with the placement asked for, or fails before init
// or for a placement in failingPlacements; a played ad runs through to its reward and end, or ends
// early when watchToEnd is off. An app brings the real SDK; the packaged jar leaves stubs/ out.
package com.vungle.warren

import android.content.Context
import com.vungle.warren.error.VungleException

interface InitCallback {
    fun onSuccess()
    fun onError(exception: VungleException)
    fun onAutoCacheAdAvailable(placementId: String)
}

interface LoadAdCallback {
    fun onAdLoad(id: String)
    fun onError(id: String, exception: VungleException)
}

interface PlayAdCallback {
    fun onAdStart(id: String)
    fun onAdEnd(id: String, completed: Boolean, isCTAClicked: Boolean)
    fun onAdEnd(id: String)
    fun onAdClick(id: String)
    fun onAdRewarded(id: String)
    fun onAdLeftApplication(id: String)
    fun onAdViewed(id: String)
    fun onError(id: String, exception: VungleException)
}

class AdConfig

object Vungle {
    enum class Consent { OPTED_IN, OPTED_OUT }

    val failingPlacements: MutableSet<String> = HashSet()

    @Volatile
    var watchToEnd = true
    private var appId: String? = null
    private var consent: Consent? = null
    private var consentVersion: String? = null
    private val loaded = HashSet<String>()

    @JvmStatic
    fun init(appId: String, context: Context, callback: InitCallback) {
        this.appId = appId
        callback.onSuccess()
    }

    @JvmStatic
    fun updateConsentStatus(status: Consent, consentMessageVersion: String) {
        consent = status
        consentVersion = consentMessageVersion
    }

    @JvmStatic
    fun getConsentStatus() = consent

    @JvmStatic
    fun getConsentMessageVersion() = consentVersion

    @JvmStatic
    fun loadAd(id: String, callback: LoadAdCallback) {
        if (appId == null || id in failingPlacements) return callback.onError(id, VungleException("No ad for $id"))
        synchronized(loaded) { loaded.add(id) }
        callback.onAdLoad(id)
    }

    @JvmStatic
    fun canPlayAd(id: String) = synchronized(loaded) { id in loaded }

    @JvmStatic
    fun playAd(id: String, config: AdConfig?, callback: PlayAdCallback) {
        synchronized(loaded) { loaded.remove(id) }
        callback.onAdStart(id)
        callback.onAdViewed(id)
        if (watchToEnd) callback.onAdRewarded(id)
        callback.onAdEnd(id, watchToEnd, false)
        callback.onAdEnd(id)
    }
}
