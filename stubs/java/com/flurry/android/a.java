package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Flurry analytics SDK (FlurryAgent), which is not served from Maven Central, under the
 * names the app calls it by. It keeps the session state, the session's properties and the events it is
 * given, and sends nothing.
 */
public final class a {

    // An event logged during the session
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    // FlurryAgent.Builder: the settings handed to the init call
    public static final class a_2 {
        public static b a;                          // listener
        public boolean b = false;                   // log enabled
        public int c = 5;                           // log level
        public long d = 10000;                      // continue-session interval, ms
        public boolean e = true;                    // capture uncaught exceptions
        public boolean f = false;                   // pulse enabled
        public boolean g = true;                    // include background sessions in metrics
        public List<Object> h = new ArrayList<>();  // modules
    }

    private static boolean sessionActive;
    private static String versionName;
    private static String apiKey;
    private static final Map<String, String> sessionProperties = new HashMap<>();
    private static final List<Event> events = new ArrayList<>();

    private a() {
    }

    // setVersionName
    public static void a(String version) {
        versionName = version;
    }

    // The init behind Builder.build(context, apiKey): starts a session and tells the listener
    public static void a(b listener, boolean logEnabled, int logLevel, long continueSessionMillis,
                         boolean captureUncaughtExceptions, boolean pulseEnabled, boolean includeBackgroundSessions,
                         List<Object> modules, Context context, String key) {
        apiKey = key;
        sessionProperties.clear();
        events.clear();
        sessionActive = true;
        if (listener != null) {
            listener.a();
        }
    }

    // isSessionActive
    public static boolean a() {
        return sessionActive;
    }

    // onEndSession
    public static void b() {
        sessionActive = false;
    }

    // addSessionProperty
    public static void a(String name, String value) {
        sessionProperties.put(name, value);
    }

    // logEvent
    public static void a(String eventName, Map<String, String> params) {
        events.add(new Event(eventName, new HashMap<>(params)));
    }

    // The events logged in the current session, oldest first
    public static List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
