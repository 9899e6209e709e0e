/*
 * Runnable that starts a stored animation on a view held only weakly. A queued run therefore
 * cannot keep a discarded view alive. It does nothing if the view is gone, the animation is null,
 * or the view is GONE.
 */
package com.mivorio.dev245803.app709073;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        Animation animation = this.animation;
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
