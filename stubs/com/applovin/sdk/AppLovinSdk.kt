// Stand-in for the AppLovin SDK (an AAR, and an ad service that can't be had here): the members the
// ads part calls. An app brings the real SDK; the packaged jar leaves stubs/ out.
package com.applovin.sdk

import android.content.Context

class AppLovinSdkSettings(context: Context) {
    var isVerboseLoggingEnabled = false
        private set

    fun setVerboseLogging(enabled: Boolean) {
        isVerboseLoggingEnabled = enabled
    }
}

class AppLovinSdk private constructor(val sdkKey: String, val settings: AppLovinSdkSettings) {
    var mediationProvider: String? = null
    var isInitialized = false
        private set

    fun initializeSdk() {
        isInitialized = true
    }

    companion object {
        private val instances = HashMap<String, AppLovinSdk>()

        /** One SDK per key, as in a process. */
        @JvmStatic
        fun getInstance(sdkKey: String, settings: AppLovinSdkSettings, context: Context) =
            synchronized(instances) { instances.getOrPut(sdkKey) { AppLovinSdk(sdkKey, settings) } }
    }
}

object AppLovinPrivacySettings {
    @Volatile
    var hasUserConsent = false
        private set

    @JvmStatic
    fun setHasUserConsent(consent: Boolean, context: Context) {
        hasUserConsent = consent
    }
}
