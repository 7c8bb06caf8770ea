// Stand-in for AppLovin MAX's rewarded ad (an AAR; an ad service that can't be had here). A load
// answers on the main thread through the listener with the ad unit asked for, or fails for an SDK not
// initialized or an ad unit in failingAdUnits; a show plays through to the reward and the hide, or
// hides before the end when watchToEnd is off. An app brings the real SDK.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk

class MaxRewardedAd private constructor(private val adUnitId: String, private val sdk: AppLovinSdk, val activity: Activity) {
    private var listener: MaxRewardedAdListener? = null
    private val main = Handler(Looper.getMainLooper())
    private val ad = object : MaxAd {
        override val adUnitId = this@MaxRewardedAd.adUnitId
    }

    var isReady = false
        private set

    fun setListener(listener: MaxRewardedAdListener) {
        this.listener = listener
    }

    fun loadAd() {
        main.post {
            if (!sdk.isInitialized || adUnitId in failingAdUnits) {
                listener?.onAdLoadFailed(adUnitId, MaxError("No fill for $adUnitId"))
            } else {
                isReady = true
                listener?.onAdLoaded(ad)
            }
        }
    }

    fun showAd() {
        isReady = false
        main.post {
            val listener = listener ?: return@post
            listener.onAdDisplayed(ad)
            listener.onRewardedVideoStarted(ad)
            if (watchToEnd) {
                listener.onRewardedVideoCompleted(ad)
                listener.onUserRewarded(ad, object : MaxReward {})
            }
            listener.onAdHidden(ad)
        }
    }

    companion object {
        val failingAdUnits: MutableSet<String> = HashSet()

        @Volatile
        var watchToEnd = true

        @JvmStatic
        fun getInstance(adUnitId: String, sdk: AppLovinSdk, activity: Activity) = MaxRewardedAd(adUnitId, sdk, activity)
    }
}
