/*
 * Callbacks that MgSdkAdManager passes on from MAX's rewarded-ad listener, without any ad or error
 * details.
 */
package com.prinoren.applovin.listener

/** The rewarded ad's events, as the game hears them (SDKDelegate turns each into an engine call). */
interface SdkAdListener {
    fun onAdLoaded()
    fun onAdDisplayed()
    fun onAdHidden()
    fun onAdClicked()
    fun onAdLoadFailed()
    fun onAdDisplayFailed()
    fun onUserRewarded()
}
