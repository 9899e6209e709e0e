/*
 * Opens PodcastPreferences and finds the DEFAULT_PLAY_MODE list preference in its fragment.
 * Choosing the second entry in the preference's dialog must change both the summary and what
 * getDefaultPlayMode returns, from STREAM to DOWNLOAD. Stopping the activity must then leave an
 * activity_stop event naming PodcastPreferences as the last entry of a.getEvents().
 */
package com.mivorio.dev245803.app709073;

import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;

import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void pickingAPlayModeChangesItsSummaryAndTheDefault() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.getSupportActionBar().getTitle());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        mode.performClick();
        // The main looper is idled after the click and again after the choice, so queued work runs
        // before the dialog is read and before the summary is checked.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // pause comes before stop because that is the lifecycle order an activity goes through
        // when it leaves the screen.
        controller.pause().stop();
        List<a.Event> events = a.getEvents();
        assertEquals("activity_stop", events.get(events.size() - 1).name);
        assertEquals("PodcastPreferences", events.get(events.size() - 1).params.get("activity_name"));
    }
}
