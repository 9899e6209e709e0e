/*
 * Reserves space around RecyclerView items and paints the theme's list divider above (vertical) or
 * to the left of (horizontal) eligible items. getItemOffsets and both draw methods consult
 * shouldDivide, so the space reserved for a divider and the line painted follow the same per-item
 * choice. Offsets skip adapter position 0, while drawing skips the first attached child. One
 * dimension resource sets both the padding beside each divider and the extra offset at the list's
 * ends.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An implementation of ItemDecoration that draws a divider between list items.
 * Optionally, a DividerVisibility child interface of the ViewHolder can be implemented
 * to control whether an individual item is eligible for a divider.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Read from the theme's listDivider attribute; later code calls it without a null check, so
     * the theme must supply one.
     */
    private Drawable divider;
    // 0 = horizontal, 1 = vertical
    private int orientation;
    /**
     * Pixel gap added before each divider; the same resource value also seeds edgeOffset.
     */
    private int dividerPadding;
    /**
     * Extra space at the first padded position and at the last position.
     */
    private int edgeOffset;
    /**
     * Fallback for holders that do not implement DividerVisibility; nothing in this class assigns
     * it, so it stays false and such items get no divider.
     */
    private boolean includeAll;
    /**
     * Always true here, so the leading edge offset lands on position 1 rather than 0.
     */
    private boolean firstItemPadded;

    /**
     * Constructor
     * @param context context (typically an Activity)
     * @param attrs this view's attrs (required to get divider drawable from theme)
     * @param o horizontal (0) or vertical (1)
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int o) {
        // Resolves listDivider against the given attributes and the current theme; the TypedArray
        // is recycled as soon as index 0 has been read.
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only RecyclerView.HORIZONTAL (0) and VERTICAL (1) pass; any other value fails
        // construction.
        if (o != RecyclerView.HORIZONTAL && o != RecyclerView.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");

        orientation = o;
        firstItemPadded = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = dividerPadding;
    }

    /**
     * Lets a view holder decide for itself; holders without the interface fall back to includeAll.
     */
    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if(viewHolder instanceof DividerVisibility)
            return ((DividerVisibility)viewHolder).isDividerVisible();
        return includeAll;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Layout position, so spacing follows the item's slot in the current layout.
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        // Before padding to add above the item view
        int before;
        // After padding to add below the item view
        int after;
        // With firstItemPadded true, position 1 gets edgeOffset before it and the last position
        // gets it after; this branch wins when both apply, so in a two-item list position 1 gets
        // no trailing offset.
        if (position == (firstItemPadded?1:0)) {
            before = edgeOffset;
            after = 0;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            before = 0;
            after = edgeOffset;
        } else {
            before = 0;
            after = 0;
        }
        // Position 0 never gets divider space because nothing sits before it.
        if(position > 0) {

            // Should we draw divider?
            if(shouldDivide(view, parent)) {
                // Worked example, vertical, with padding 16 and a 1 px divider at position 1:
                // before becomes 16 + 16 = 32, and the top inset becomes 33.
                before += dividerPadding;

                if (orientation == RecyclerView.VERTICAL) {
                    outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                    outRect.set(0, before + divider.getIntrinsicHeight(), 0, after);
                } else {
                    outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                    outRect.set(before + divider.getIntrinsicWidth(), 0, after, 0);
                }
            } else {
                if (orientation == RecyclerView.VERTICAL)
                    outRect.set(0, before, 0, after);
                else
                    outRect.set(before, 0, after, 0);
            }
        } else {
            if(orientation == RecyclerView.VERTICAL)
                outRect.set(0, before, 0, after);
            else
                outRect.set(before, 0, after, 0);
        }
    }

    // Interface for view holders to control dividers
    public interface DividerVisibility {
        boolean isDividerVisible();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == RecyclerView.VERTICAL)
            drawVertical(c, parent);
        else
            drawHorizontal(c, parent);

    }

    /**
     * Spans the parent's width inside its padding and paints each eligible child's divider from
     * its top edge, less its top margin, downward. Because i starts at 1, the first attached child
     * never gets a line, and that child is not necessarily position 0.
     */
    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int height = divider.getIntrinsicHeight();
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Should we draw divider?
            if (shouldDivide(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                // Adding 0.5 before the cast rounds a positive translation to the nearest pixel,
                // so 2.6 becomes 3 and the divider moves with animated items.
                final int offset = (int) (child.getTranslationY() + 0.5f);
                final int top = child.getTop() - params.topMargin + offset;
                final int bottom = top + height;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Mirrors drawVertical: spans the padded height and places each divider at the child's left
     * edge, less its left margin, shifted by the rounded translationX.
     */
    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int width = divider.getIntrinsicWidth();
        for (int i = 1; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Should we draw divider?
            if (shouldDivide(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();
                final int offset = (int) (child.getTranslationX() + 0.5f);
                final int left = child.getLeft() - params.leftMargin + offset;
                final int right = left + width;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
