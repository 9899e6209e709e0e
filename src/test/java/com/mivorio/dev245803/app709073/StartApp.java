/*
 * Boots the app in Robolectric against the local feed server, then walks the launcher-to-podcast
 * path the way a user would. The server is started before anything else and is stopped in the
 * finally block, even when a step throws. Services are bound before the first activity is built.
 * The podcast screen is built from the intent the launcher's list click recorded. show lays out a
 * window, prints its visible texts and saves its pixels; it is called once per screen.
 */
package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev245803.app709073.stubs.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

// Starts the app as its host would (README: the start command): boots MivorioApplication, opens the manifest's
// launcher, prints the texts on screen and writes target/screenshot-*.png; then opens the first podcast the same way.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // FeedServer.start hands back the server already running in this JVM if there is one, so
        // the stop in finally ends whichever server that is.
        FeedServer server = FeedServer.start(FeedServer.DEFAULT_PORT);
        try {
            // The registrations must exist before the launcher's setup, because the binds its
            // creation makes only connect to services registered here.
            TestHost.bindServices();
            Activity launcher = Robolectric.buildActivity(PodcastDashboard.class).setup().get();
            show("launcher", launcher);
            ListView list = (ListView) launcher.findViewById(R.id.list);
            // Clicks the row at adapter position 0 with id 0; the activity it starts is only
            // recorded by Robolectric, not launched.
            list.performItemClick(list.getChildAt(0), 0, 0);
            // getNextStartedActivity returns the intent recorded by the click, so the podcast
            // screen is created with exactly what the launcher put into it.
            Activity podcast = Robolectric.buildActivity(Podcast28208.class,
                    Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
            // Intents the podcast screen started go to their services, and posted main-thread work
            // then runs, so loaded content is on screen before it is printed and drawn.
            TestHost.runStartedServices();
            Robolectric.flushForegroundThreadScheduler();
            show("podcast", podcast);
        } finally {
            server.stop();
        }
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Drawing and text walking need a measured, laid-out tree; EXACTLY specs force a 480 by
        // 800 pixel window whatever the views ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        // The class's NATIVE graphics mode makes this draw fill the bitmap with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        File file = new File("target/screenshot-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first in child order, printing every visible TextView with non-empty text, buttons
     * included since they extend TextView; returning before the recursion skips whole INVISIBLE or
     * GONE subtrees.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
