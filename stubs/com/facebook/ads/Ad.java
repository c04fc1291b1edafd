// Stand-in for the ad network's SDK (not rebuilt): no network; every load succeeds at once.
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
