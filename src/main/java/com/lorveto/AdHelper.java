/*
 * Wraps every ad placement of the app behind one shared object. getInstance stores the calling
 * screen on each call, so banners, native ads and interstitials are built against whichever screen
 * asked last. Interstitials are created and loaded by loadInterstitial and shown through show.
 * show refuses unless onResume has marked a screen as in front and onStop has not cleared it
 * since. onResume also loads the exit interstitial, whose dismissal finishes the screen that
 * loaded it. Native ads load as one batch and are handed over together through the listener.
 */
package com.lorveto;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;

/**
 * The one place that talks to the ad network. Each call comes through getInstance with the
 * calling screen; interstitials show only while a screen is in front.
 */
public class AdHelper {

    public interface AdsListener {
        void nativeListen();
    }

    private static AdHelper instance;
    private Activity activity;
    private Activity screenInFront;
    private InterstitialAd startInterstitial;
    private InterstitialAd exitInterstitial;
    private ArrayList<NativeAd> nativeAds;

    public static AdHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AdHelper();
        }
        // The cast needs an Activity, and any other Context throws ClassCastException. The
        // instance lives on, so each call replaces the screen that later calls work against.
        instance.activity = (Activity) context;
        return instance;
    }

    public void addBanner(RelativeLayout holder) {
        AdView adView = new AdView(activity, "banner");
        // Clears the holder first, so calling this again leaves one banner rather than two stacked
        // ones.
        holder.removeAllViews();
        holder.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        adView.loadAd();
    }

    public void loadStartInterstitial() {
        startInterstitial = loadInterstitial("onStart", false);
    }

    public void showStartInterstitial() {
        show(startInterstitial);
    }

    public void showInterstitalForActionName(String actionName) {
        // The ad is not stored. It shows from its own onAdLoaded, and only if a screen is still in
        // front at that moment, so each call loads a new one.
        loadInterstitial(actionName, true);
    }

    /**
     * Leaves the screen once the exit interstitial closes, or at once when none is ready.
     */
    public void showAppExitInterstitial() {
        // show returns false when no screen is in front or the exit ad has not loaded yet. When it
        // does show, the dismissal listener in loadInterstitial finishes the screen instead.
        if (!show(exitInterstitial)) {
            activity.finish();
        }
    }

    /**
     * Publishes only a complete batch. With count 3, the third onAdLoaded sets nativeAds and calls
     * the listener once. If any ad never loads, or count is 0, the listener is never called and
     * nativeAds keeps its previous value.
     */
    public void initializeNativeAds(final int count, final AdsListener listener) {
        final ArrayList<NativeAd> loading = new ArrayList<NativeAd>();
        for (int i = 0; i < count; i++) {
            NativeAd nativeAd = new NativeAd(activity, "native" + i);
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    loading.add((NativeAd) ad);
                    if (loading.size() == count) {
                        nativeAds = loading;
                        listener.nativeListen();
                    }
                }
            });
            nativeAd.loadAd();
        }
    }

    public ArrayList<NativeAd> getNativeAds() {
        return nativeAds;
    }

    /**
     * Marks the calling screen as the one in front and loads its exit interstitial: leaving the
     * settings screen returns to the list, leaving the list closes the app.
     */
    public void onResume(boolean settingsScreen) {
        screenInFront = activity;
        exitInterstitial = loadInterstitial(settingsScreen ? "onSettingsExit" : "onAppExit", false);
    }

    public void onStop() {
        // Clears only if the stopping screen is still the one marked. Going from the list to
        // settings, settings' onResume marks settings first, so the list's later onStop leaves it
        // in front.
        if (screenInFront == activity) {
            screenInFront = null;
        }
    }

    private InterstitialAd loadInterstitial(String placementId, final boolean showWhenLoaded) {
        // Captured now because a later getInstance can replace activity before this ad is
        // dismissed.
        final Activity screen = activity;
        final InterstitialAd interstitialAd = new InterstitialAd(screen, placementId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                if (showWhenLoaded) {
                    show(interstitialAd);
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Compares with the current field. Only the latest exit interstitial finishes its
                // screen. Start and action interstitials, or an exit ad replaced by a later
                // onResume, close without finishing anything.
                if (interstitialAd == exitInterstitial) {
                    screen.finish();
                }
            }
        });
        interstitialAd.loadAd();
        return interstitialAd;
    }

    private boolean show(InterstitialAd interstitialAd) {
        if (screenInFront == null || interstitialAd == null || !interstitialAd.isAdLoaded()) {
            return false;
        }
        interstitialAd.show();
        return true;
    }
}
