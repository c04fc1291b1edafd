// Stand-in for the ad network's SDK (not rebuilt): a native ad that loads at once, with a title
// and a call to action.
package com.facebook.ads;

import android.content.Context;

public class NativeAd implements Ad {

    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        listener.onAdLoaded(this);
    }

    public String getAdTitle() {
        // Fixed text, where the SDK returns the loaded ad's title.
        return "Sponsored";
    }

    public String getAdCallToAction() {
        return "Install";
    }
}
