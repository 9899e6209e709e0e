/*
 * Sets up every screen the same way. onCreate calls the subclass's setContentView(), inflates the
 * app bar and music controls stubs and, when the toolbar is enabled, makes it the action bar,
 * shows Up when a parent is reachable, colors the status bar from the theme and passes the colors
 * to onToolbarSwatchReady. Each resume logs a page view under the subclass's type. Pressing Up
 * opens the parent screen that NavigationHelper picks from getParentClassNamesArray() and finishes
 * this one.
 */
package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;

// Base of every screen: content view, toolbar, Up navigation to the parent screen and page views.
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int bgColor, int bodyColor);

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or the stubs and the toolbar cannot be found.
        setContentView();
        // The toolbar lives inside the app bar stub, so the stub is inflated before the toolbar is
        // looked up.
        inflateStub(R.id.app_bar);
        inflateStub(R.id.music_controls);
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            // -1 is used as "missing" for both theme colors. The first is the toolbar color and
            // the second is used for the status bar.
            TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark});
            int bgColor = colors.getColor(0, -1);
            int bodyColor = colors.getColor(1, -1);
            colors.recycle();
            // setStatusBarColor exists only from API 21, and a subclass that handles the window
            // color itself keeps its own.
            if (!getHandleCustomWindowColor() && bodyColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(bodyColor);
            }
            onToolbarSwatchReady(bgColor, bodyColor);
        }
    }

    /**
     * Does nothing when the id is absent or its view is no longer a ViewStub.
     */
    private void inflateStub(int id) {
        View view = findViewById(id);
        if (view instanceof ViewStub) {
            ((ViewStub) view).inflate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to a screen logs another page view.
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /**
     * Returns false when show is false, which keeps the menu hidden whatever the base class
     * returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled only when a parent is reachable; otherwise the default handling applies.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, NavigationHelper.getParentClassName(this));
            // CLEAR_TOP with SINGLE_TOP brings back a parent already on the back stack instead of
            // stacking a new copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Finds the parent screen among getParentClassNamesArray(): a detail screen goes back to the list whose
    // name starts its own, any other screen to the first entry.
    static class NavigationHelper {

        /**
         * Among detail screens the longest prefix wins. With own x.PodcastDetail and names
         * [x.Main, x.Podcast, x.PodcastDetail], own is skipped, x.Main is no prefix, so x.Podcast
         * is chosen. A non-detail screen gets x.Main. With no match the result is null.
         */
        static String getParentClassName(MivorioActivity activity) {
            String own = activity.getClass().getName();
            String[] names = activity.getParentClassNamesArray();
            String result = null;
            for (String name : names) {
                if (name.equals(own)) {
                    continue;
                }
                if (activity.isDetailActivity() ? own.startsWith(name) && (result == null || name.length() > result.length()) : result == null) {
                    result = name;
                }
            }
            return result;
        }

        // True when the parent screen exists in this package; style names the navigation look ("material": the
        // toolbar's Up arrow, the only one this app has).
        boolean isReachable(Activity activity, String style) {
            // Any screen that is not a MivorioActivity, or any style other than material, counts
            // as not reachable.
            if (!(activity instanceof MivorioActivity) || !"material".equals(style)) {
                return false;
            }
            String parent = getParentClassName((MivorioActivity) activity);
            if (parent == null) {
                return false;
            }
            try {
                // getActivityInfo throws NameNotFoundException when the class is not declared as
                // an activity of this package, which turns into false.
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
