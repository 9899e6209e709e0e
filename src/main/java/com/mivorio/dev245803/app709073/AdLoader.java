package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ads on the podcast screens. The interstitial goes through InterstitialController; the ad network
 * never has a banner to give, so the banner container stays empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        container.removeAllViews();
    }

    // Shows an interstitial, then runs the action (at once when no ad is loaded).
    public static void showInterstitial(Activity activity, ActivityIntentAction action) {
        InterstitialController.getInterstitial(activity).show(activity, action);
    }

    public static void onActivityRestart() {
        InterstitialController.refresh();
    }
}
