/*
 * An ImageView tinted through a color filter picked from a ColorStateList by its current drawable
 * state. The list comes from layout attributes at construction or from setTint, and the mode
 * defaults to SRC_IN. drawableStateChanged reapplies the tint so that state changes such as
 * pressed or focused change the color.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * Used by applyTint for tints from attributes; setTint replaces it.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // Falls back to color 0 when no state in the list matches.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    /**
     * A resource reference is resolved through AppCompatResources so that color state list files
     * load via the support library; otherwise the attribute's inline color is read. defStyle is
     * passed as the default style attribute.
     */
    private void initTint(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a =
                        TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tintList, 0);
                if (resourceId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tintList);
                }
                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // Missing tint resources leave the view untinted
        }
    }

    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;
        // A null list removes any filter instead of leaving the previous tint in place.
        if (this.tintList != null) {
            int stateColor = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(stateColor, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A non-stateful list yields one color for every state, so reapplying it would change
        // nothing.
        if ((tintList != null) && (tintList.isStateful())) {
            applyTint();
        }
    }
}
