package com.adivery.sdk

/**
 * No-op defaults, so subclasses override only the events they need. This onAdLoaded takes no
 * arguments.
 */
open class DefaultAdCallback : BaseAdCallback() {
    override fun onAdLoadFailed(reason: String) {
        // override in subclass
    }

    open fun onAdLoaded() {
        // override in subclass
    }

    override fun onAdShowFailed(reason: String) {
        // override in subclass
    }

    override fun onAdClicked() {
        // override in subclass
    }
}
