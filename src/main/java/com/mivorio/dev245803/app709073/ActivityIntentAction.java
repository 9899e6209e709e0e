package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.content.Intent;

// Starts an intent from an activity, run once the interstitial ad is out of the way.
public final class ActivityIntentAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityIntentAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        activity.startActivity(intent);
    }
}
