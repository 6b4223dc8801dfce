// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk). The served SDK loads under Robolectric
// but never answers an ad load there (its start-up tasks fail and it waits on its ad servers), so this
// plain stand-in takes its place: a loaded ad.
package com.applovin.mediation;

/**
 * Fewer methods than the SDK's MaxAd interface.
 */
public interface MaxAd {
    double getRevenue();

    String getNetworkName();

    String getAdUnitId();

    String getPlacement();

    MaxAdFormat getFormat();
}
