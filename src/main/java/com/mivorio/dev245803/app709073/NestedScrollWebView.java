/*
 * Makes a WebView act as a nested-scrolling child, so an enclosing parent can take part of each
 * vertical drag before and after the page scrolls. Every NestedScrollingChild call goes to one
 * NestedScrollingChildHelper built in the constructors. onTouchEvent starts the nested scroll on
 * ACTION_DOWN, dispatches pre-scroll and scroll on each ACTION_MOVE, and stops it on up, cancel or
 * another pointer. It also shifts events by how far the parent has moved this view.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Previous touch Y, corrected for how far the parent moved the view, so the next dy counts
     * only finger travel.
     */
    private int lastTouchY;
    /**
     * Window offset the parent has applied since ACTION_DOWN. It is added to each event so the
     * WebView sees coordinates as if the view had stayed put.
     */
    private int nestedScrollOffset;
    /**
     * Reused output arrays that the helper fills on every move; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    private NestedScrollingChildHelper nestedScrollHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedScrolling();
    }

    /**
     * The helper must exist before setNestedScrollingEnabled is called, because that override
     * forwards to it.
     */
    private void initNestedScrolling() {
        this.nestedScrollHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is the touch scroll type, the same one passed by startNestedScroll and
        // stopNestedScroll below.
        return this.nestedScrollHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.nestedScrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Copied before the offset shift below is applied to ev; only ACTION_MOVE adjusts this
        // copy and hands it to the WebView, while other actions pass the shifted original.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedScrollOffset = 0;
        }
        // Read before the shift, so dy and lastTouchY follow the finger in the view's current
        // coordinates.
        int eventY = (int) ev.getY();
        ev.offsetLocation(0, nestedScrollOffset);
        boolean returnValue = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up; for example, lastTouchY 300 and eventY 260
                // give dy 40.
                int dy = lastTouchY - eventY;
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    // The parent took part of the scroll before us.
                    dy -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedScrollOffset += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Remember the touch position relative to how far the view itself was moved.
                lastTouchY = eventY - scrollOffset[1];
                // Only the top is clamped: oldY 10 and dy -30 give newScrollY 0 and unconsumedY
                // -20, which is then offered to the parent.
                int newScrollY = Math.max(0, oldY + dy);
                int unconsumedY = dy - (newScrollY - oldY);
                if (dispatchNestedScroll(0, newScrollY - unconsumedY, 0, unconsumedY, scrollOffset)) {
                    // The parent took the remaining scroll.
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedScrollOffset += scrollOffset[1];
                }
                returnValue = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;

            // Any action not listed here returns false without reaching the WebView.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
        }
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.nestedScrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.nestedScrollHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        this.nestedScrollHelper.stopNestedScroll(0);
    }
}
