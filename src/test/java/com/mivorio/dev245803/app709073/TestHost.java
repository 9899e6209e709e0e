package com.mivorio.dev245803.app709073;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

// The host's part of running services under Robolectric, which records startService/bindService calls but runs
// no service: one instance per service class, bound ones handed to bindService, started intents delivered to them.
final class TestHost {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Object application;

    private TestHost() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        if (application != RuntimeEnvironment.getApplication()) {
            services.clear();
            application = RuntimeEnvironment.getApplication();
        }
        Service service = services.get(cls);
        if (service == null) {
            ServiceController<T> controller = Robolectric.buildService(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
            service = controller.create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    // Makes bindService on these classes connect to their one instance.
    @SafeVarargs
    static void bindable(Class<? extends Service>... classes) {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Class<? extends Service> cls : classes) {
            Service service = service(cls);
            app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), cls),
                    service.onBind(new Intent(RuntimeEnvironment.getApplication(), cls)));
        }
    }

    // Delivers every intent started so far (and those the services start in turn) to its service.
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                service(cls).onStartCommand(intent, 0, 1);
            }
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }
}
