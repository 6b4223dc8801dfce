// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk). The served SDK loads under Robolectric
// but never answers an ad load there (its start-up tasks fail and it waits on its ad servers), so this
// plain stand-in takes its place: ad formats.
package com.applovin.mediation;

/**
 * Only REWARDED here; the SDK also has BANNER and INTERSTITIAL.
 */
public final class MaxAdFormat {
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
