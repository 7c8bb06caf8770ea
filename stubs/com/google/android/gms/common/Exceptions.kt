// Stand-in for the two Google Play services exceptions this code catches (com.google.android.gms.common,
// an AAR). An app brings the real library; the jar leaves stubs/ out.
package com.google.android.gms.common

class GooglePlayServicesNotAvailableException(val errorCode: Int) : Exception("Google Play services is not available ($errorCode)")

class GooglePlayServicesRepairableException(val connectionStatusCode: Int, message: String) : Exception(message)
