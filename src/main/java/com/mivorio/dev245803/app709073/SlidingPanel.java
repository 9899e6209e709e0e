/*
 * A LinearLayout whose animation duration comes from a layout attribute, defaulting to 300. It
 * loads a fade animation once at construction and holds a listener that makes the panel GONE when
 * an animation it is attached to ends. SavedState carries a visibility value through a Parcel
 * after the parent's saved state.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation=null;

    // Hides the panel once an animation has finished
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        // GONE rather than INVISIBLE also releases the panel's layout space once the animation
        // ends.
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {}

        @Override
        public final void onAnimationStart(Animation animation) {}
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // An attribute value overrides the field default, and the array is recycled right after
        // reading.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_panelAnimationDuration, 300);
        a.recycle();

        // Preload the fade animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Holds the panel's visibility across view state save and restore.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Parcelable needs this to rebuild instances from a Parcel.
         */
        @SuppressWarnings("unused")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Reads in the same order writeToParcel writes: parent state first, then visibility.
         * Changing one order without the other corrupts the restore.
         */
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }
    }

}
