// Stand-in for the ad network's SDK (not rebuilt): told when an ad has loaded.
package com.facebook.ads;

public interface AdListener {
    /**
     * The real listener also has onError, which this stub never calls.
     */
    void onAdLoaded(Ad ad);
}
