/*
 * Application class that installs multidex before anything else runs. On creation it stores the
 * application context and resources in static fields, sets leak watching to the disabled watcher
 * and reads the shared singleton instance. It then configures and starts Flurry analytics with a
 * launch listener and logging settings.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources appResources;
    private RefWatcher watcher;

    //early support for multidex

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here, before onCreate, loads secondary dex files before any class in them is
        // needed.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        watcher = RefWatcher.DISABLED;

        // Static copies let code without a Context reach application resources once onCreate has
        // run.
        appResources = getResources();
        appContext = getApplicationContext();


        // touch the singletons so they are created at startup
        Singleton first = Singleton.Holder.instance;
        Singleton second = Singleton.Holder.instance;
        Singleton third = Singleton.Holder.instance;
        Singleton fourth = Singleton.Holder.instance;

        com.flurry.android.a.a("5.0.10");
        com.flurry.android.a.a_2 flurryConfig = new com.flurry.android.a.a_2();
        flurryConfig.b = false;
        flurryConfig.c = android.util.Log.VERBOSE;

        // The listener is stored in a static field first, and the start call receives it as its
        // first argument.
        com.flurry.android.a.a_2.a = new AppLaunchListener();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryConfig.b, flurryConfig.c, flurryConfig.d,
                flurryConfig.e, flurryConfig.f, flurryConfig.g, flurryConfig.h, this,
                "YOUR_FLURRY_API_KEY");

        Singleton serviceFirst = Singleton.Holder.instance;
        Singleton serviceSecond = Singleton.Holder.instance;
    }

}
