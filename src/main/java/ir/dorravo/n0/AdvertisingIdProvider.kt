package ir.dorravo.n0

import android.content.Context

data class AdvertisingIdInfo(val id: String?, val isLimitAdTrackingEnabled: Boolean?)

/** Holds the advertising id once the background start has read it. */
class AdvertisingIdProvider(val context: Context) {
    @Volatile
    var adInfo: AdvertisingIdInfo? = null
}
