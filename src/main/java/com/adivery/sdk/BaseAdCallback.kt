/*
 * Base callback whose onAdLoaded passes the loaded ad to each registered listener, in the order
 * they were added.
 */
package com.adivery.sdk

abstract class BaseAdCallback {

    /**
     * The list is nullable. Setting it to null makes both registering and notifying do nothing.
     */
    var listener: ArrayList<(loadedAd: LoadedAd) -> Unit>? = ArrayList()
    open fun onAdLoaded(loadedAd: LoadedAd) {
        listener?.forEach { it.invoke(loadedAd) }
    }
    abstract fun onAdLoadFailed(reason: String)
    abstract fun onAdClicked()
    abstract fun onAdShowFailed(reason: String)


    fun addOnAdLoadListener(listener: (loadedAd: LoadedAd) -> Unit) {
        this.listener?.add(listener)
    }

}
