package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    @Test
    public void interstitialWithoutAdStartsTheIntentAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent().setClassName(activity, "com.mivorio.dev245803.app709073.Podcast28208_Episode")
                .putExtra("TRACK_INDEX", 1);

        AdLoader.showInterstitial(activity, new ActivityIntentAction(activity, intent));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mivorio.dev245803.app709073.Podcast28208_Episode", started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }
}
