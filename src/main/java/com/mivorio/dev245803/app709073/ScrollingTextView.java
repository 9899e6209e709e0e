/*
 * TextView that always claims to be focused and passes on only focus gains, never losses, for both
 * view and window focus. Behavior that depends on focus, such as marquee scrolling, therefore
 * keeps running while the view is not really focused.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        // Always true, whatever the real focus state.
        return(true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect prevRect) {
        // Focus losses are dropped; only gains reach TextView.
        if (focused) {
            super.onFocusChanged(focused, direction, prevRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
