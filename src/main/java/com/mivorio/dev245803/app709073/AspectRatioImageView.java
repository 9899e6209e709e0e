/*
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * XML attributes once: adjust flags, an optional ancestor id and width and height ratios. During
 * measuring, the available content size first comes from the incoming specs. If an ancestor id is
 * set, it is then capped by that ancestor's size times the ratios. Finally, one or both dimensions
 * are derived from the drawable and passed to ImageView as exact specs.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of arAdjust: width follows the available space and height is derived from the image's
     * ratio.
     */
    private final boolean adjustWidth;
    /**
     * Bit 2 of arAdjust: with bit 1 also set, the image is fitted inside both available width and
     * height.
     */
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size caps the available space; -1 turns the cap off.
     */
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView,
                defStyle, 0);

        // arAdjust is a bit field, so 3 sets both flags; the default 0 leaves measuring entirely
        // to ImageView.
        adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_arAdjust, 0) & 1) == 1;
        adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_arAdjust, 0) & 2) == 2;
        parentId = ta.getResourceId(R.styleable.AspectRatioImageView_arParent, -1);
        //noinspection ResourceType
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_arScaleX, 1f);
        //noinspection ResourceType
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_arScaleY, 1f);

        // The TypedArray must be recycled once every attribute has been read.
        ta.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Available content size; padding is added back whenever an exact spec is built below.
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Limit the image to the size of the ancestor with parentId, scaled by widthRatio and heightRatio
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent aParent = getParent();
            // Walks up to the first ancestor with a matching id; if none matches, the available
            // size stays unchanged.
            while (aParent instanceof View) {
                if (((View) aParent).getId() == parentId) {
                    ViewGroup.LayoutParams lp = ((View) aParent).getLayoutParams();
                    double tempFixedWidth = -1;
                    double tempFixedHeight = -1;
                    if (lp != null) {
                        // A fixed layout size is preferred; match_parent or wrap_content
                        // (non-positive) falls back to the ancestor's last measured size. Example:
                        // lp.width 600, widthRatio 0.5, hPadding 20 gives 280.
                        if (lp.width > 0) {
                            tempFixedWidth = lp.width * widthRatio - hPadding;
                        } else {
                            tempFixedWidth = ((View) aParent).getMeasuredWidth() * widthRatio - hPadding;
                        }

                        if (lp.height > 0) {
                            tempFixedHeight = lp.height * heightRatio - vPadding;
                        } else {
                            tempFixedHeight = ((View) aParent).getMeasuredHeight() * heightRatio - vPadding;
                        }

                        // The cap only ever shrinks the space and is ignored when non-positive;
                        // available width 400 with cap 280 becomes 280.
                        if (tempFixedHeight > 0 && parentHeight > tempFixedHeight) {
                            parentHeight = tempFixedHeight;
                        }

                        if (tempFixedWidth > 0 && parentWidth > tempFixedWidth) {
                            parentWidth = tempFixedWidth;
                        }
                    }
                    break;
                }
                aParent = aParent.getParent();
            }
        }

        Drawable d = getDrawable();
        // Without a drawable there is no ratio to keep, so ImageView measures normally.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            double finalWidth;
            double finalHeight;

            if (adjustWidth && adjustHeight) {
                // Scale the image to fit inside both the available width and height
                double iWidth = d.getIntrinsicWidth();
                double iHeight = d.getIntrinsicHeight();

                if (iWidth > 0 && iHeight > 0) {
                    double scaleWidth = Math.abs(parentWidth / iWidth);
                    double scaleHeight = Math.abs(parentHeight / iHeight);
                    // The smaller scale makes the image fit in both directions. Example: 300x100
                    // available, intrinsic 200x100, scales 1.5 and 1.0, result 200x100 plus
                    // padding.
                    double scale = Math.min(scaleWidth, scaleHeight);
                    finalWidth = scale * iWidth;
                    finalHeight = scale * iHeight;
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (finalWidth + 0.5) + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (finalHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    // A drawable reporting no intrinsic size gives no ratio, so normal measuring
                    // applies.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (adjustWidth) {
                // Set final height using parents width and image's ratio
                double iWidth = d.getIntrinsicWidth();
                double iHeight = d.getIntrinsicHeight();

                if (iWidth > 0) {
                    finalWidth = parentWidth;
                    finalHeight = parentWidth * iHeight / iWidth;
                    // Width spec passes through unchanged; only height is forced. Example: 300
                    // wide, intrinsic 200x100, height 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (finalHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // Set final width using parents height and image's ratio
                double iWidth = d.getIntrinsicWidth();
                double iHeight = d.getIntrinsicHeight();
                if (iHeight > 0) {
                    finalHeight = parentHeight;
                    finalWidth = parentHeight * iWidth / iHeight;
                    // Mirror of the width case: height spec is kept, and width is forced to the
                    // available height times the image's width-to-height ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (finalWidth + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        }

    }
}
