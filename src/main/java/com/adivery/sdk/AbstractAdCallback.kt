package com.adivery.sdk

/**
 * Every event has an empty default, so subclasses override only the ones they need.
 */
abstract class AbstractAdCallback : AdCallback2() {
    open fun onAdLoaded(ad: BaseAd) {}
    open fun onAdShown() {}
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShowFailed(reason: String) {}
    override fun onAdClicked() {}
}
