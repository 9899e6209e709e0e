/*
 * LinearLayout that, when drawn on a hardware-accelerated canvas, records the canvas's maximum
 * bitmap size in TextureLimits. setWillNotDraw(false) in the constructors is needed because a
 * LinearLayout otherwise skips onDraw.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(canvas.isHardwareAccelerated()) {
                TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
            }
        }
        // onDraw is not called again after the first draw, so limits from a canvas that is not
        // accelerated are never recorded.
        setWillNotDraw(true);
    }
}
