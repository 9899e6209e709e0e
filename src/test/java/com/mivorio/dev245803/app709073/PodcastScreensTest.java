/*
 * Exercises the Podcast28208 list screen and its episode screen from the user's side. The tests
 * open the list and tap rows, play from a row's context menu or the episode's play button, refresh
 * from the options menu, and use download mode with deletion. TestHost supplies the feed server as
 * a class rule and TestHost.screens() runs before each test. Each test triggers an action and
 * reads the intent it queued with peekNextStartedService or getNextStartedActivity. It then calls
 * TestHost.runStartedServices() before inspecting AudioService or AudioCacheService state.
 */
package com.mivorio.dev245803.app709073;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Podcast28208 and its episode screen, with the feed server stand-in serving the Morning Brief feed.
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {
    /**
     * Action and extra that AudioService is expected to receive from either screen when playback
     * starts.
     */
    private static final String PLAY = "com.mivorio.dev245803.app709073.audio.action.PLAY";
    private static final String TRACK_INDEX = "com.mivorio.dev245803.app709073.extra.TRACK_INDEX";

    @ClassRule
    public static final ExternalResource server = TestHost.feedServer();

    @Before
    public void setUp() {
        TestHost.screens();
    }

    // Opens the list screen: the saved playlist is missing, so its playlist manager expands the feed.
    private static Podcast28208 openList() throws Exception {
        return TestHost.openList(Podcast28208.class);
    }

    private static View row(Podcast28208 screen, int position) {
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out, so
        // asking for such a row ends in a NullPointerException.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Intent nextStartedService() {
        // peek leaves the intent queued instead of removing it.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    }

    @Test
    public void listShowsTheFeedsEpisodesAndATappedRowOpensItsEpisode() throws Exception {
        Podcast28208 screen = openList();
        // The feed served for this podcast has three episodes, so the adapter holds three items.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Monday: markets and weather", text(row(screen, 0), R.id.title_text));
        assertEquals("Wednesday: city budget", text(row(screen, 2), R.id.title_text));

        row(screen, 1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast28208_Episode.class.getName(), started.getComponent().getClassName());
        // The episode screen receives the tapped position as its TRACK_INDEX extra, here 1 for the
        // second row.
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
    }

    // Chooses the row's context-menu entry that streams its episode.
    private static void streamFromContextMenu(Podcast28208 screen, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem play = null;
        // If several entries match, the last one wins; if none matches, play stays null and is
        // passed on as is.
        for (int i = 0; i < menu.size(); i++) {
            // A feed episode not yet downloaded is played by streaming it
            if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_stream))) {
                play = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(play);
    }

    @Test
    public void playFromARowsContextMenuStartsAudioServiceOnThatItem() throws Exception {
        Podcast28208 screen = openList();
        streamFromContextMenu(screen, 2);

        Intent started = nextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        assertEquals(PLAY, started.getAction());
        // Row 2 is the third episode, so the service should end on the city budget item.
        assertEquals(2, started.getIntExtra(TRACK_INDEX, -1));
        TestHost.runStartedServices();
        assertEquals("Wednesday: city budget", TestHost.service(AudioService.class).getCurrentItem().title);
    }

    @Test
    public void episodeScreenShowsItsItemAndPlayStartsAudioServiceOnIt() throws Exception {
        Podcast28208 list = openList();
        row(list, 1).performClick();
        Podcast28208_Episode screen = Robolectric.buildActivity(Podcast28208_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        View content = screen.findViewById(android.R.id.content);
        assertEquals("Tuesday: transport strike", text(content, R.id.title_text));
        // Position 1 is shown one-based, as 2 of 3.
        assertEquals("2 of 3", text(content, R.id.track_text));
        assertEquals("What the strike means for commuters.", text(content, R.id.description_text));

        // Services already queued are run first, so the intent peeked after the tap comes from the
        // play button.
        TestHost.runStartedServices();
        screen.findViewById(R.id.play).performClick();
        Intent started = nextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        assertEquals(PLAY, started.getAction());
        assertEquals(1, started.getIntExtra(TRACK_INDEX, -1));
        TestHost.runStartedServices();
        assertEquals("Tuesday: transport strike", TestHost.service(AudioService.class).getCurrentItem().title);
    }

    // Chooses an entry of the screen's own options menu, as the toolbar would.
    private static void chooseOption(Activity screen, int id) {
        // The screen fills a fresh MenuBuilder with its options, and the item with the given id is
        // selected from that menu.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(id));
    }

    private static int expansions() {
        int count = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts PLAYLIST_EXPANDED broadcasts from the Podcast28208 manager; the refresh test
            // compares the count before and after.
            if ("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void refreshReExpandsTheFeed() throws Exception {
        Podcast28208 screen = openList();
        // An episode is made current before the refresh, so the last checks can show it is still
        // current afterwards.
        streamFromContextMenu(screen, 1);
        TestHost.runStartedServices();
        int expansions = expansions();
        chooseOption(screen, R.id.refresh);
        // Refresh is expected to start the manager's EXPAND action.
        assertEquals("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.action.EXPAND", nextStartedService().getAction());

        TestHost.runStartedServices();
        // Exactly one more expansion after the queued services run.
        assertEquals(expansions + 1, expansions());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // The refreshed adapter keeps the same order, with the Tuesday episode at position 1.
        assertEquals("Tuesday: transport strike", ((PlaylistAdapter) list.getAdapter()).getItem(1).title);
        // The playing episode stays the current one in the refreshed playlist
        AudioService service = TestHost.service(AudioService.class);
        assertEquals("Tuesday: transport strike", service.getCurrentItem().title);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void preferencesOptionOpensPodcastPreferences() throws Exception {
        Podcast28208 screen = openList();
        chooseOption(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadModePlaysTheCachedFileAndDeleteRemovesIt() throws Exception {
        // External storage is reported as mounted and DEFAULT_PLAY_MODE is committed as DOWNLOAD
        // before the list opens, so the play button takes the download path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast28208 list = openList();
        row(list, 0).performClick();
        Podcast28208_Episode screen = Robolectric.buildActivity(Podcast28208_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestHost.runStartedServices();

        // Play downloads the episode first (FileDownloader), then AudioService plays the downloaded copy
        screen.findViewById(R.id.play).performClick();
        assertEquals(FileDownloader.class.getName(), nextStartedService().getComponent().getClassName());
        TestHost.runStartedServices();
        String uri = "http://localhost:8765/episode1.mp3";
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        // The cache maps the remote URI to a local file path; both the cache entry and the file
        // must exist after the download.
        File file = new File(cache.getFilePath(uri));
        assertTrue(cache.isCached(uri) && file.exists());
        AudioService audio = TestHost.service(AudioService.class);
        assertEquals(uri, audio.getCurrentItem().uri);
        // isPlayingFromCache tells the cached copy apart from a stream of the same URI.
        assertTrue(audio.isPlayingFromCache());
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());

        // The episode screen offers Delete in its play button's context menu (its options menu hides it)
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(R.id.play).createContextMenu(menu);
        MenuItem delete = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_delete))) {
                delete = menu.getItem(i);
            }
        }
        // Selecting the delete entry starts the deletion that the loop below waits for.
        screen.onContextItemSelected(delete);
        // The file is deleted off the main thread; the cache hears of it back on the main looper
        for (int i = 0; i < 500 && cache.isCached(uri); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(cache.isCached(uri));
        assertFalse(file.exists());
    }
}
