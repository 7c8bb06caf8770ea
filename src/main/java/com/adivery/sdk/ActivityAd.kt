/*
 * Loaded ad with an Activity hook that does nothing unless overridden.
 */
package com.adivery.sdk

import android.app.Activity

abstract class ActivityAd : LoadedAd() {

    open fun onActivity(activity: Activity) {
    }
}
