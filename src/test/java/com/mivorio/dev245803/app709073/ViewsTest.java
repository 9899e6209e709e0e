/*
 * Builds each custom view of the app by hand on an AppTheme context, with attributes from
 * Robolectric's attribute-set builder. Each test drives the view directly through measure, layout,
 * draw, touch events or a listener. The results are checked as pixels, sizes, colour filters,
 * scroll offsets or decoration heights. NATIVE graphics mode makes draws fill real bitmaps for the
 * pixel checks. Other tests cover SparseObjectArray's bounds and check that the manifest names
 * GlideConfiguration as the app's only Glide module. measure gives an exact width and an at-most
 * height and returns the height the view picked.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RecordingCanvas;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * Wrapping the application in AppTheme lets theme attributes such as listDivider resolve as
     * they do in the app.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    /**
     * With an AT_MOST height the view chooses its own height up to the limit, which is the value
     * the aspect-ratio test checks.
     */
    private static int measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view.getMeasuredHeight();
    }

    @Test
    public void scrimInsetsLayoutDrawsItsScrimOverTheInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build());
        // A top inset of 10 px puts the red scrim on rows 0 to 9. Pixel (25, 5) falls inside that
        // band and is red; pixel (25, 30) falls below it and stays fully transparent.
        layout.fitSystemWindows(new Rect(0, 10, 0, 0));
        // willNotDraw must be false or the layout's drawing code would be skipped and nothing
        // would paint the scrim.
        assertFalse(layout.willNotDraw());
        layout.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 50, 50);
        Bitmap bitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(25, 5));
        assertEquals(0, bitmap.getPixel(25, 30));
    }

    @Test
    public void tintableImageViewTintsByState() {
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintList, "@android:color/primary_text_light").build());
        // The expected colour is the list's colour for the view's current drawable state, applied
        // with SRC_IN, so it should match the filter the view set itself.
        ColorStateList tints = context.getResources().getColorStateList(android.R.color.primary_text_light, null);
        int enabledColor = tints.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabledColor, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling changes the drawable state; assertNotEquals ensures the two states differ, so
        // the second check can tell a refreshed filter from a stale one.
        view.setEnabled(false);
        int disabledColor = tints.getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabledColor, disabledColor);
        assertEquals(new PorterDuffColorFilter(disabledColor, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewFollowsTheImageRatioWithinItsAncestor() {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arAdjust, "width")
                .addAttribute(R.attr.arParent, "@android:id/content")
                .addAttribute(R.attr.arScaleX, "0.5").build());
        // The 200 by 100 image has a 2:1 ratio. Without a content ancestor the 400 px width gives
        // 400 / 2 = 200. Once the parent is content and 300 wide, arScaleX 0.5 limits the width to
        // 150, giving 150 / 2 = 75.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        FrameLayout parent = new FrameLayout(context);
        parent.addView(view);
        assertEquals(200, measure(view, 400, 1000));    // 400 wide, no ancestor limit yet

        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        assertEquals(75, measure(view, 400, 1000));     // half of the ancestor's 300
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.panelAnimationDuration, "500").build());
        // Calls the hide listener directly with a null animation, so only the end-of-animation
        // handling runs; the 500 ms duration is only parsed.
        panel.hideListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void scrollingTextViewKeepsFocusForItsMarquee() {
        // Focus is taken in the constructor, before the view is in any window.
        TextView view = new ScrollingTextView(context);
        assertTrue(view.isFocused());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheHardwareLimitsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        assertFalse(layout.willNotDraw());
        // A RenderNode recording supplies the hardware canvas whose maximum bitmap size onDraw
        // reads. Afterwards willNotDraw is true, so later draws skip onDraw and the limits are
        // recorded only once.
        RenderNode node = new RenderNode("layout");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording();
        layout.onDraw(canvas);
        node.endRecording();
        assertTrue(layout.willNotDraw());
        assertEquals(canvas.getMaximumBitmapWidth(), TextureLimits.maxBitmapWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), TextureLimits.maxBitmapHeight);
    }

    @Test
    public void nestedScrollWebViewHandsAPullAtItsTopToTheScrollingParent() {
        NestedScrollView parent = new NestedScrollView(context);
        FrameLayout page = new FrameLayout(context);
        page.setMinimumHeight(2000);
        NestedScrollWebView webView = new NestedScrollWebView(context, null);
        page.addView(webView);
        parent.addView(page);
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 300, 500);
        // The page is 2000 px tall in a 500 px parent, so there is room to scroll, and the parent
        // starts 100 px down.
        parent.scrollTo(0, 100);

        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // Moving the finger from y 100 to y 140 pulls down 40 px; the parent consumes it, so its
        // scroll goes from 100 to 100 - 40 = 60.
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 140, 0));
        assertEquals(60, parent.getScrollY());
        // ACTION_UP ends the nested scroll, so the parent link is dropped.
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 140, 0));
        assertFalse(webView.hasNestedScrollingParent());
    }

    @Test
    public void dividersGoAboveTheRowsThatAskForThem() {
        // Three rows of 100 by 20 px, of which only row 1 asks for a divider through the holder's
        // DividerVisibility.
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Row(new View(context));
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
                holder.divided = position == 1;
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(100, 20));
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, 1));
        measure(list, 100, 500);
        list.layout(0, 0, 100, 500);

        // A divided row's top offset is padding above, the divider's intrinsic height and padding
        // below. The last row gets one padding at its bottom, and rows without a divider get no
        // top offset.
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int divider = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        assertEquals(0, manager.getTopDecorationHeight(list.getChildAt(0)));
        assertEquals(2 * padding + divider, manager.getTopDecorationHeight(list.getChildAt(1)));
        assertEquals(0, manager.getTopDecorationHeight(list.getChildAt(2)));
        assertEquals(padding, manager.getBottomDecorationHeight(list.getChildAt(2)));
    }

    /**
     * The decoration reads isDividerVisible from each row's holder, so the adapter sets divided
     * while binding.
     */
    private static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibility {
        boolean divided;

        Row(View view) {
            super(view);
        }

        @Override
        public boolean isDividerVisible() {
            return divided;
        }
    }

    @Test
    public void sparseObjectArrayKeepsItemsWithinItsCapacity() {
        // A capacity of 3 allows indices 0 to 2. The puts at -1 and 3 must be ignored without
        // throwing, and the null at 0 shows they were not clamped into range. Reads outside the
        // range return null.
        SparseObjectArray array = new SparseObjectArray(3);
        SparseItem item = new SparseItem() {
        };
        array.put(-1, item);
        array.put(3, item);
        assertNull(array.get(0));
        array.put(2, item);
        assertSame(item, array.get(2));
        assertNull(array.get(1));
        assertNull(array.get(3));
        assertNull(array.get(-1));
    }

    @Test
    public void glideConfigurationIsTheAppsGlideModule() {
        // ManifestParser collects the GlideModule entries declared in the app's merged manifest,
        // and exactly one is expected.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
