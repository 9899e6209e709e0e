/*
 * Implements callback a() of interface b. It passes the package name to a.a under the key
 * package_name, then sends an app_launch event with the same value.
 */
package com.mivorio.dev245803.app709073;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b {
    @Override
    public final void a() {
        a.a("package_name", "com.mivorio.dev245803.app709073");
        Map<String, String> params = new HashMap<String, String>();
        params.put("package_name", "com.mivorio.dev245803.app709073");
        a.a("app_launch", params);
    }
}
