/*
 * Base callback whose load, show, failure and click hooks all default to doing nothing.
 */
package com.adivery.sdk

abstract class AbstractAdCallback : BaseAdCallback() {
    open fun onAdLoaded(ad: BaseAd) {}
    open fun onAdShown() {}
    override fun onAdLoadFailed(reason: String) {}
    override fun onAdShowFailed(reason: String) {}
    override fun onAdClicked() {}
}
