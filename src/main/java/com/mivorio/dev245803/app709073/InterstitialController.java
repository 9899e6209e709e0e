/*
 * Keeps one network interstitial for the whole process, in a static field created on the first
 * getInterstitial call. That call also stores the application context, registers the state
 * receiver and starts loading. refresh() asks for a new ad only when none is loaded. The nested
 * class reports ad close and failure back to InterstitialHelperBase, and the pending action is set
 * to run on close or on failure.
 */
package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.content.Context;

import com.mivorio.dev245803.app709073.ads.InterstitialAd;

/**
 * Keeps the app's one interstitial and asks the ad network for the next ad once one has been used.
 */
final class InterstitialController {
    private static NetworkInterstitial interstitial;

    private InterstitialController() {
    }

    static InterstitialHelperBase getInterstitial(Activity activity) {
        if (interstitial == null) {
            // Uses the application context rather than the activity, so the shared interstitial
            // does not hold a screen that has finished.
            InterstitialHelperBase.appContext = activity.getApplicationContext();
            InterstitialHelperBase.registerStateReceiver(InterstitialHelperBase.appContext);
            interstitial = new NetworkInterstitial(InterstitialHelperBase.appContext);
            refresh();
        }
        return interstitial;
    }

    static void refresh() {
        // Skips the request while an ad is still loaded, so calling this repeatedly does not
        // reload an ad that has not been shown.
        if (interstitial != null && !interstitial.isLoaded()) {
            interstitial.ad.load();
        }
    }

    // Shows the network's interstitial; the action runs when the ad is closed, or at once when there is none.
    private static class NetworkInterstitial extends InterstitialHelperBase implements InterstitialAd.Listener {
        final InterstitialAd ad;

        NetworkInterstitial(Context context) {
            ad = new InterstitialAd(context, this);
        }

        @Override
        protected int getState() {
            return PendingActionTiming.ON_CLOSE_OR_FAIL;
        }

        @Override
        protected boolean canShowAd(Activity activity) {
            // Requires both the enabled flag of the base class and a loaded ad.
            return enabled && isLoaded();
        }

        @Override
        protected boolean tryShow(Activity activity) {
            if (!canShowAd(activity)) {
                return false;
            }
            // onShowing runs before ad.show. The return value is show's own result, so a show that
            // fails still returns false after onShowing.
            onShowing(activity);
            return ad.show(activity);
        }

        @Override
        protected boolean isLoaded() {
            return ad.isLoaded();
        }

        @Override
        public void onAdClosed() {
            onClosed();
        }

        @Override
        public void onAdFailed() {
            onFailed();
        }
    }
}
