package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivorio.dev245803.app709073.stubs.FeedServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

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

    // Makes the app's bindService calls connect: the cache's START intent to AudioCacheService, any other (the
    // screens bind AudioService with its START and PLAY intents) to AudioService.
    static void bindServices() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, RuntimeEnvironment.getApplication(), AudioCacheService.class),
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), service(AudioCacheService.class).onBind(null));
        app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                service(AudioService.class).onBind(null));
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

    // What the screens need around them: the services bound, and every source a 60 s track that is ready at once.
    static void screens() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindServices();
    }

    // Opens a list screen, runs the services it starts and lays its list out, so that its rows exist.
    static <T extends Activity> T openList(Class<T> cls) throws Exception {
        T screen = Robolectric.buildActivity(cls).setup().get();
        runStartedServices();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return screen;
    }

    // A class rule that runs the feed server stand-in on its default port while a test class runs.
    static ExternalResource feedServer() {
        return new ExternalResource() {
            private FeedServer server;

            @Override
            protected void before() throws Throwable {
                server = FeedServer.start(FeedServer.DEFAULT_PORT);
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }
}
