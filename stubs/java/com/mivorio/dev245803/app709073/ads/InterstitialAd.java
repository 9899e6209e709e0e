package com.mivorio.dev245803.app709073.ads;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for the ad network, which is not rebuilt here: it never has an ad loaded,
 * so nothing is ever shown and the listener is never called.
 */
public class InterstitialAd {

    public interface Listener {
        void onAdClosed();

        void onAdFailed();
    }

    public InterstitialAd(Context context, Listener listener) {
    }

    public void load() {
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean show(Activity activity) {
        return false;
    }
}
