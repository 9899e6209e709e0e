/*
 * Drives the numbered podcast playlist manager services through EXPAND, SAVE and LOAD against a
 * feed server shared by the class, and checks Playlist navigation and DateParser directly. The run
 * helper hands the manager a playlist through its static setters and sends one action intent with
 * that variant's resource array ids and a filename. It then returns the STATUS the manager left in
 * its shared preferences. Broadcast checks scan the intents the application recorded, and results
 * are read from the manager's static current playlist. A plain Application replaces the app's own
 * one for these tests.
 */
package com.mivorio.dev245803.app709073;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.mivorio.dev245803.app709073.stubs.FeedServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaylistManagerTest {
    private static final String PACKAGE = "com.mivorio.dev245803.app709073.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FeedServer.start(FeedServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // Sets the variant's playlist as its list screen does, then runs one intent through its manager
    private static String run(String variant, String action, String filename, Playlist playlist) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Variants differ only by number, so the manager class is looked up by name, for example
        // Podcast28208_PlaylistManager.
        Class<? extends IntentService> manager = Class.forName(PACKAGE + "Podcast" + variant + "_PlaylistManager").asSubclass(IntentService.class);
        for (Method method : manager.getDeclaredMethods()) {
            // Every method named setCurrentPlaylist or setLoadedPlaylist is invoked without an
            // instance, so it must be static; for LOAD the playlist passed is null.
            if (method.getName().matches("set(Current|Loaded)Playlist")) {
                method.invoke(null, playlist);
            }
        }
        Intent intent = new Intent(PACKAGE + "Podcast" + variant + ".PlaylistManager.action." + action);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Builds the array name for each kind. TRACK_TYPES lowercases to track_types, and
            // removing track_ leaves types, giving Podcast28208_track_types. FILES gives
            // Podcast28208_track_files.
            String array = "Podcast" + variant + "_track_" + kind.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + kind + "_RES_ID", app.getResources().getIdentifier(array, "array", app.getPackageName()));
        }
        intent.putExtra(EXTRA + "FILENAME", filename);
        // create, handleIntent and destroy run the service synchronously, so the status is already
        // written when it is read below.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        return app.getSharedPreferences(PACKAGE + "Podcast" + variant + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private static Playlist base(String variant) {
        // Builds the starting playlist from the application and a key of the form
        // PodcastNNNNN/podcast_playlist_709073_245803_NNNNN; every EXPAND run starts from this
        // playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.playlistKey = "Podcast" + variant + "/podcast_playlist_709073_245803_" + variant;
        return expander.build();
    }

    private static boolean broadcast(String variant, String name) {
        // Scans every broadcast the application has sent so far, so a match may come from an
        // earlier run in the same test.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((PACKAGE + "Podcast" + variant + ".PlaylistManager.broadcast." + name).equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void expandSaveAndLoad() throws Exception {
        assertEquals("EXPANDED", run("28208", "EXPAND", "", base("28208")));
        assertTrue(broadcast("28208", "PLAYLIST_EXPANDED"));
        Playlist expanded = Podcast28208_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning Brief", expanded.title);
        assertEquals("en-us", expanded.language);
        assertEquals("Anna Weber", expanded.author);
        assertEquals(3, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("Monday: markets and weather", first.title);
        assertEquals("Markets open higher; rain later in the day.", first.description);
        assertEquals("Mon, 02 Dec 2024 06:00:00 +0000", first.date);
        assertEquals("http://localhost:8765/episode1.mp3", first.uri);
        assertTrue(first.isDownloadable());
        assertEquals("http://localhost:8765/episode2.mp3", expanded.getUri(1));
        assertEquals("Wednesday: city budget", expanded.getItem(2).title);

        assertEquals("SAVED", run("28208", "SAVE", "Podcast28208_playlist.json", expanded));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Podcast28208_playlist.json").isFile());
        // LOAD gets a null playlist, so the result can only come from the file. Its status is
        // FRESH, and the result is compared with the saved playlist by isSameAs, size, one URI and
        // one date.
        assertEquals("FRESH", run("28208", "LOAD", "Podcast28208_playlist.json", null));
        assertTrue(broadcast("28208", "PLAYLIST_LOADED"));
        Playlist loaded = Podcast28208_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.size(), loaded.size());
        assertEquals(expanded.getUri(2), loaded.getUri(2));
        assertEquals(first.date, loaded.getItem(0).date);
        assertEquals("Podcast28208", loaded.classNamePart);

        // A file that does not exist gives NOT_FOUND along with the PLAYLIST_NOT_LOADED broadcast.
        assertEquals("NOT_FOUND", run("28208", "LOAD", "missing.json", null));
        assertTrue(broadcast("28208", "PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void feedThatIsMissingOrNotRssEndsInErrorExpanding() throws Exception {
        File root = Files.createTempDirectory("feeds").toFile();
        // The server is restarted on an empty temporary root, so the first feed request finds
        // nothing.
        server.stop();
        System.setProperty("feedserver.root", root.getPath());
        try {
            server = FeedServer.start(FeedServer.DEFAULT_PORT);
            assertEquals("ERROR_EXPANDING", run("28208", "EXPAND", "", base("28208")));
            // Next the feed file exists but holds an HTML page instead of RSS, which must fail the
            // same way.
            Files.copy(Paths.get("stubs/feeds/page.html"), new File(root, "morning-brief.xml").toPath());
            assertEquals("ERROR_EXPANDING", run("28208", "EXPAND", "", base("28208")));
            assertTrue(broadcast("28208", "ERROR"));
        } finally {
            server.stop();
            System.clearProperty("feedserver.root");
            server = FeedServer.start(FeedServer.DEFAULT_PORT);
        }
    }

    @Test
    public void allTenManagersExpand() throws Exception {
        for (int variant = 28208; variant <= 28217; variant++) {
            assertEquals("Podcast" + variant, "EXPANDED", run("" + variant, "EXPAND", "", base("" + variant)));
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = new Playlist.PlaylistExpander("Podcast28213/podcast_playlist_709073_245803_28213", null)
                .withResources(RuntimeEnvironment.getApplication(), R.array.Podcast28213_track_files,
                        R.array.Podcast28213_track_titles, R.array.Podcast28213_track_descriptions, R.array.Podcast28213_track_types)
                .build();
        assertTrue(playlist.getItem(0).isAsset());
        playlist.setCurrentIndex(2);
        // On the last of the three items, a manual advance stays at index 2, while an automatic
        // advance with repeat off ends at -1.
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats the current item only on an automatic advance; a manual advance still
        // moves from 1 to 2.
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0 and back from 0 to 2. With repeat OFF, previous at
        // index 0 stays at 0.
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void dateParserReadsRfc822() {
        // Both expected values are milliseconds since the epoch; +0000 and GMT are both read as a
        // zero offset.
        assertEquals(1733119200000L, DateParser.parse("Mon, 02 Dec 2024 06:00:00 +0000").getTime());
        assertEquals(1731693600000L, DateParser.parse("Fri, 15 Nov 2024 18:00:00 GMT").getTime());
        assertNotNull(DateParser.parse("2019"));
        assertNull(DateParser.parse("next week"));
    }
}
