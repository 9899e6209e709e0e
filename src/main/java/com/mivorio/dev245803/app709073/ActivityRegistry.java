package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The app's screens as R.array.activity_000_classes lists them (the launcher, then the ten podcasts):
 * an activity's id is its index there.
 */
public final class ActivityRegistry {
    private ActivityRegistry() {
    }

    // Title of the screen with this id, from its manifest label.
    public static String getActivityName(Context context, int id) {
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[id];
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getActivityInfo(new ComponentName(context, className), 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return className;
        }
    }

    public static int getThemeIndex(Activity activity) {
        return getActivityId(activity, activity.getClass().getName());
    }

    // -1 when the class is not listed.
    public static int getActivityId(Activity activity, String className) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }
}
