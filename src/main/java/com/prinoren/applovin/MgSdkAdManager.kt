/*
 * Wraps one AppLovin MAX rewarded ad in a lazily created singleton that passes each MAX callback
 * on to a single SdkAdListener. The ad object exists only after the SDK's initialization callback
 * has run, so isReady returns false and showAd does nothing until then. retryAttempt is shared by
 * load success and load failure and sets the pace of reloads.
 */
package com.prinoren.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.prinoren.appevents.AppEventsPresenter
import com.prinoren.applovin.listener.SdkAdListener
import com.prinoren.core.common.util.ContextUtil
import com.prinoren.core.common.util.MgLog
import com.prinoren.core.common.util.ResourceUtil
import com.prinoren.core.common.util.RunnableHandler

/**
 * The game's rewarded ad on AppLovin MAX (SDK key string applovin_key, ad unit string rewarded_id).
 * init starts the SDK and loads the first ad; every ad event goes to the listener. After an ad is
 * closed or failed to show the next one is loaded; a failed load is retried later, with a growing
 * delay. Ad revenue is reported to the analytics sinks.
 */
class MgSdkAdManager private constructor() : MaxRewardedAdListener {

    private var listener: SdkAdListener? = null
    private var rewardedAd: MaxRewardedAd? = null
    private var retryAttempt = 0

    fun init(listener: SdkAdListener) {
        this.listener = listener
        // A later init only replaces the listener; the SDK and the ad are set up once, as soon as
        // rewardedAd has been assigned.
        if (rewardedAd != null) {
            return
        }
        val context = ContextUtil.applicationContext
        val config = AppLovinSdkInitializationConfiguration.builder(ResourceUtil.findStringByName("applovin_key"), context)
            .setMediationProvider(AppLovinMediationProvider.MAX)
            .build()
        // The ad is created inside the completion callback, so no load is requested before the SDK
        // is ready.
        AppLovinSdk.getInstance(context).initialize(config) {
            MgLog.d("AppLovin initialized")
            val ad = MaxRewardedAd.getInstance(ResourceUtil.findStringByName("rewarded_id"), context)
            ad.setListener(this)
            // Revenue is passed on with the fixed currency code USD; the format label may be null.
            ad.setRevenueListener { maxAd ->
                AppEventsPresenter.getInstance().onAdSucceeded(
                    maxAd.revenue, "USD", maxAd.networkName, maxAd.adUnitId, maxAd.placement, maxAd.format?.label
                )
            }
            rewardedAd = ad
            ad.loadAd()
        }
    }

    fun isReady(): Boolean = rewardedAd?.isReady == true

    fun showAd() {
        val ad = rewardedAd ?: return
        if (ad.isReady) {
            // Shows the ad on ContextUtil.gameActivity, whose getter throws until a game activity
            // has been registered; an ad that is not ready is skipped silently.
            ad.showAd(ContextUtil.gameActivity)
        }
    }

    override fun onAdLoaded(ad: MaxAd) {
        // A successful load resets the backoff, so the next series of failures starts again at 2
        // s.
        retryAttempt = 0
        listener?.onAdLoaded()
    }

    override fun onAdDisplayed(ad: MaxAd) {
        listener?.onAdDisplayed()
    }

    override fun onAdHidden(ad: MaxAd) {
        listener?.onAdHidden()
        // Loads the next ad as soon as the current one closes, so another is ready for the next
        // showAd.
        rewardedAd?.loadAd()
    }

    override fun onAdClicked(ad: MaxAd) {
        listener?.onAdClicked()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        MgLog.e("rewarded ad load failed: ${error.code} ${error.message}")
        listener?.onAdLoadFailed()
        // Retried after 2, 4, 8 ... up to 64 seconds.
        retryAttempt++
        val delay = 1000L * (1L shl retryAttempt.coerceAtMost(6))
        // The retry calls loadAd on the same ad instance, and if it succeeds, onAdLoaded resets
        // retryAttempt.
        RunnableHandler.postDelayed({ rewardedAd?.loadAd() }, delay)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        MgLog.e("rewarded ad display failed: ${error.code} ${error.message}")
        listener?.onAdDisplayFailed()
        rewardedAd?.loadAd()
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        listener?.onUserRewarded()
    }

    companion object {
        @get:JvmName("instance")
        val instance: MgSdkAdManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MgSdkAdManager() }

        /**
         * getInstance gives Java callers a static accessor to the lazy singleton; SYNCHRONIZED
         * ensures that concurrent first calls create only one instance.
         */
        @JvmStatic
        fun getInstance(): MgSdkAdManager = instance
    }
}
