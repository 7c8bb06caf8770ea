// Stand-in for the Vungle SDK's exception (an AAR). An app brings the real SDK.
package com.vungle.warren.error

class VungleException(message: String) : Exception(message)
