/*
 * Relative layout that covers the parts of its edges under system windows with the insetForeground
 * drawable. fitSystemWindows saves the insets and posts a redraw. draw paints the drawable after
 * the children into four bands, with the left and right bands fitted between the top and bottom
 * ones so corners are painted once.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Stays null until fitSystemWindows, and no scrim is drawn until then.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    /**
     * Shared by all four bands to avoid allocating during draw.
     */
    private Rect scrimBounds = new Rect();

    public interface InsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable; the TypedArray is recycled straight after the
        // read because such arrays are pooled.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (ta != null) {
            this.scrimDrawable = ta.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            ta.recycle();
            // Drawing stays disabled until fitSystemWindows sees a drawable.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Children first, so the scrim is drawn over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if ((this.insets != null) && (this.scrimDrawable != null)) {
            // The translate is undone by restoreToCount. Example: height 800, top 24, bottom 48
            // gives a top band from y 0 to 24, a bottom band from 752 to 800, and side bands from
            // 24 to 752.
            int sc = canvas.save();
            // Offsets the scroll so the bands stay fixed to the visible edges.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            // Bottom
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            // Left
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            // Right
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // true consumes the insets, so children do not get them.
        return(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // Lets the drawable request redraws; the callback is cleared on detach so no reference
            // to the view is kept.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
