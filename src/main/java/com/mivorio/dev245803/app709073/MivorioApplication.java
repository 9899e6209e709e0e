package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources appResources;
    private a watcher;

    //early support for multidex

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        watcher = a.a;

        appResources = getResources();
        appContext = getApplicationContext();


        // touch the singletons so they are created at startup
        AppSingleton first = AppSingleton.Holder.INSTANCE;
        AppSingleton second = AppSingleton.Holder.INSTANCE;
        AppSingleton third = AppSingleton.Holder.INSTANCE;
        AppSingleton fourth = AppSingleton.Holder.INSTANCE;

        com.flurry.android.a.a("5.0.10");
        com.flurry.android.a.a_2 flurryConfig = new com.flurry.android.a.a_2();
        flurryConfig.b = false;
        flurryConfig.c = 2;

        com.flurry.android.a.a_2.a = new r$1();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, flurryConfig.b, flurryConfig.c, flurryConfig.d,
                flurryConfig.e, flurryConfig.f, flurryConfig.g, flurryConfig.h, this,
                "YOUR_FLURRY_API_KEY");

        AppSetup.init();
        ServiceSingleton serviceFirst = ServiceSingleton.Holder.INSTANCE;
        ServiceSingleton serviceSecond = ServiceSingleton.Holder.INSTANCE;
    }

}
