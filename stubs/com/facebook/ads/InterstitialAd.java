// Stand-in for the ad network's SDK (not rebuilt): loads at once, and reports itself closed when
// shown.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        loaded = true;
        // Calls back synchronously, where the SDK loads over the network.
        listener.onAdLoaded(this);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        // Reports dismissal at once, where the SDK waits for the user to close the ad.
        listener.onInterstitialDismissed(this);
    }
}
