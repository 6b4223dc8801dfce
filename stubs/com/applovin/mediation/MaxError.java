// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk). The served SDK loads under Robolectric
// but never answers an ad load there (its start-up tasks fail and it waits on its ad servers), so this
// plain stand-in takes its place: why an ad failed.
package com.applovin.mediation;

/**
 * Fewer methods than the SDK's MaxError.
 */
public interface MaxError {
    int getCode();

    String getMessage();
}
