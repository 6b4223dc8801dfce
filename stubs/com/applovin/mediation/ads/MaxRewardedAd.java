// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk). The served SDK loads under Robolectric
// but never answers an ad load there (its start-up tasks fail and it waits on its ad servers), so this
// plain stand-in takes its place: one rewarded ad unit. A load answers (on the main thread) with a plain
// ad of that unit; showing it reports displayed, the reward, hidden and its revenue, in that order. A
// test may make the next load fail with a no-network error (failNextLoad).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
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
    private MaxAd loaded;
    private static volatile boolean failNextLoad;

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

    /** A test's call: the next load of any unit fails. */
    public static void failNextLoad() {
        failNextLoad = true;
    }

    /**
     * Makes no network request and answers on the next main-thread turn, where the SDK waits for a
     * fill from its ad servers; a failed load clears failNextLoad, so only one load fails.
     */
    public void loadAd() {
        main.post(() -> {
            if (failNextLoad) {
                failNextLoad = false;
                Log.d("AppLovinSdk", "load rewarded ad " + adUnitId + ": failed (test)");
                listener.onAdLoadFailed(adUnitId, new Error(ERROR_NO_NETWORK, "No network: the ad networks can't be reached"));
                return;
            }
            loaded = new Ad(adUnitId);
            listener.onAdLoaded(loaded);
        });
    }

    public boolean isReady() {
        return loaded != null;
    }

    /**
     * The activity is ignored and nothing is shown; the four callbacks run back to back in one
     * main-thread task, where the SDK fires them as the user watches and closes the ad.
     */
    public void showAd(Activity activity) {
        MaxAd ad = loaded;
        loaded = null;
        main.post(() -> {
            listener.onAdDisplayed(ad);
            listener.onUserRewarded(ad, new MaxReward() {
                public String getLabel() {
                    return "coins";
                }

                public int getAmount() {
                    return 1;
                }
            });
            listener.onAdHidden(ad);
            revenueListener.onAdRevenuePaid(ad);
        });
    }

    /** A plain ad of the unit, as if a network had filled it. */
    private static final class Ad implements MaxAd {
        private final String adUnitId;

        Ad(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * Every ad reports the same fixed revenue and network name, where the SDK reports the
         * filling network's own values.
         */
        public double getRevenue() {
            return 0.01;
        }

        public String getNetworkName() {
            return "stand-in";
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public String getPlacement() {
            return null;
        }

        public MaxAdFormat getFormat() {
            return MaxAdFormat.REWARDED;
        }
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
