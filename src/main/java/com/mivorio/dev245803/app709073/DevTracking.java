/*
 * Sends an activity_stop event carrying the package name and the activity's simple class name
 * through a.a, but only when a.a() returns true.
 */
package com.mivorio.dev245803.app709073;

import android.app.Activity;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

// Screen events for the developer, logged to the analytics session
final class DevTracking {

    static void trackActivityStop(Activity activity) {
        if (a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev245803.app709073");
            params.put("activity_name", activity.getClass().getSimpleName());
            a.a("activity_stop", params);
        }
    }
}
