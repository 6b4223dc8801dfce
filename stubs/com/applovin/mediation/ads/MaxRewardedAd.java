// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk). The served SDK loads under Robolectric
// but never answers an ad load there (its start-up tasks fail and it waits on its ad servers), so this
// plain stand-in takes its place: one rewarded ad unit. No ad network can be reached from here, so every load fails with a
// no-network error (reported on the main thread) and the ad is never ready.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public final class MaxRewardedAd {
    /** AppLovin's error code for a request without network. */
    public static final int ERROR_NO_NETWORK = -1009;

    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private final String adUnitId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Context context) {
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        Log.d("AppLovinSdk", "load rewarded ad " + adUnitId + ": no ad network reachable");
        main.post(() -> {
            if (listener != null) {
                listener.onAdLoadFailed(adUnitId, new Error(ERROR_NO_NETWORK, "No network: the ad networks can't be reached"));
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void showAd(Activity activity) {
        Log.d("AppLovinSdk", "showAd " + adUnitId + " ignored: no ad is ready");
    }

    private static final class Error implements MaxError {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
