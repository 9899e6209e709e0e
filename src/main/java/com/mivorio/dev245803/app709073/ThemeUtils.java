package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up colours of the themes the activity's theme points to.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the activity's theme holds, 0 when the theme does not set it. */
    public static int resolveAttr(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Activity activity, int themeRes) {
        return new ContextThemeWrapper(activity, themeRes);
    }

    /** The primary text colour of the context's theme. */
    public static int getTextColor(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
