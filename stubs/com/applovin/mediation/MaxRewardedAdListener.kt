// Stand-in for AppLovin MAX's rewarded-ad types (an AAR; an ad service that can't be had here).
// An app brings the real SDK; the packaged jar leaves stubs/ out.
package com.applovin.mediation

interface MaxAd {
    val adUnitId: String
}

interface MaxReward

class MaxError(val message: String?)

interface MaxRewardedAdListener {
    fun onAdLoaded(ad: MaxAd?)
    fun onAdDisplayed(ad: MaxAd?)
    fun onRewardedVideoStarted(ad: MaxAd?)
    fun onAdClicked(ad: MaxAd?)
    fun onAdHidden(ad: MaxAd?)
    fun onRewardedVideoCompleted(ad: MaxAd?)
    fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?)
    fun onUserRewarded(ad: MaxAd?, reward: MaxReward?)
    fun onAdLoadFailed(adUnitId: String?, error: MaxError?)
}
