// Stand-in for the ad network's SDK (not rebuilt): told when an interstitial has closed.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    /**
     * The real listener also has onInterstitialDisplayed.
     */
    void onInterstitialDismissed(Ad ad);
}
