// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk). The served SDK loads under Robolectric
// but never answers an ad load there (its start-up tasks fail and it waits on its ad servers), so this
// plain stand-in takes its place: an ad's events.
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
