/*
 * Sends events through a.a with a parameter map, under the name page_view or banner_ad. Each event
 * is sent only when a.a() returns true, and every event carries the app's package name. endSession
 * calls a.b() under the same guard.
 */
package com.mivorio.dev245803.app709073;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {
    public static void trackPageView(String activityType) {
        if (a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev245803.app709073");
            // A null or empty activityType leaves activity_type out, so the event then carries
            // only package_name.
            if (activityType != null && !activityType.equals(""))
                params.put("activity_type", activityType);
            a.a("page_view", params);
        }
    }

    public static boolean isSessionActive() {
        return a.a();
    }

    public static void endSession() {
        if (a.a())
            a.b();
    }

    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> params = new HashMap<>();
            params.put("package_name", "com.mivorio.dev245803.app709073");
            a.a("banner_ad", params);
        }
    }
}
