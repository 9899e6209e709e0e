/*
 * Base for interstitial ad helpers, in which show() stores a caller's action and runs it once at
 * the point that getState() selects from PendingActionTiming. The action can run before the ad,
 * when it shows, on close, or on close or failure. Subclasses supply tryShow and call onClosed or
 * onFailed, and each path refreshes InterstitialController. A single static receiver, shared by
 * all helpers, listens for playback state broadcasts.
 */
package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    private static AudioServiceReceiver stateReceiver = null;
    static boolean playbackActive = false;
    static AudioItem currentItem = null;
    /**
     * One-shot request: the next Paused broadcast stores its item in currentItem and clears this
     * flag.
     */
    static boolean awaitingCurrentItem = false;
    static Context appContext;

    boolean enabled = true;

    private Runnable pendingAction = null;

    /**
     * The null check keeps it to one registered receiver however often this is called; unregister
     * clears the field so it can be registered again.
     */
    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if(stateReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver not registered
                // with this context; the field is cleared either way.
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: "
                ).append(ex.getMessage());
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if(pendingAction != null) {
            pendingAction.run();
            // Clearing after the run makes the action run at most once per show call.
            pendingAction = null;
        }
    }
    
    protected abstract int getState();

    protected abstract boolean canShowAd(Activity activity);

    protected void onShowing(Activity activity) {
    }

    protected abstract boolean tryShow(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        // Replaces any earlier action that had not yet run.
        pendingAction = action;
        if(getState() == PendingActionTiming.BEFORE_SHOW) {
            runPendingAction();
            InterstitialController.refresh();
        }
        boolean showing = tryShow(activity);
        // A failed show runs the action at once whatever the timing, so an ON_CLOSE action is not
        // lost when no ad appears. With BEFORE_SHOW the action already ran and was cleared, so it
        // does not run twice.
        if(!showing || getState() == PendingActionTiming.ON_SHOW) {
            runPendingAction();
            InterstitialController.refresh();
        }
        return showing;
    }

    protected abstract boolean isLoaded();

    protected final void onClosed() {
        if (getState() == PendingActionTiming.ON_CLOSE || getState() == PendingActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        // The refresh happens on every close, even when the timing leaves the action waiting.
        InterstitialController.refresh();
    }

    protected final void onFailed() {
        if (getState() == PendingActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        InterstitialController.refresh();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
                    // valueOf throws for a null or unknown state string.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            if(awaitingCurrentItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
