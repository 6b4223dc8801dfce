// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk). The served SDK loads under Robolectric
// but never answers an ad load there (its start-up tasks fail and it waits on its ad servers), so this
// plain stand-in takes its place: the SDK instance. Starting it needs no server here, so it reports initialized on the main thread.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class AppLovinSdk {
    private static AppLovinSdk instance;
    private volatile AppLovinSdkInitializationConfiguration configuration;

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        this.configuration = configuration;
        Log.d("AppLovinSdk", "initialize with key " + configuration.getSdkKey() + ", mediation " + configuration.getMediationProvider());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration(configuration.getMediationProvider()));
            }
        });
    }

    /**
     * Turns true as soon as initialize is called, before the listener runs; the SDK reports true
     * only once its start-up finishes.
     */
    public boolean isInitialized() {
        return configuration != null;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
