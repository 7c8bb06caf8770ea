// Stand-in for Google Play services' advertising id client (an AAR, and no Play services here): it
// answers what a test or an example set, as the device's Play services would; by default it throws,
// as on a device without Play services. An app brings the real library; the jar leaves stubs/ out.
package com.google.android.gms.ads.identifier

import android.content.Context
import com.google.android.gms.common.GooglePlayServicesNotAvailableException

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @Volatile
    var answer: () -> Info? = { throw GooglePlayServicesNotAvailableException(1) }

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info? = answer()
}
