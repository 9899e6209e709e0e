/*
 * Drives two background tasks directly instead of through a screen: PlaylistLoadTask reading a
 * remote file's tags, and CachedTrackInfoTask fetching a live stream's status page. Each test
 * blocks on execute(...).get() until the background work ends, then idles the main looper so the
 * result posted back reaches the listener. The second test runs its own server over an empty
 * folder. stopServer stops that server and clears feedserver.root, so later servers read the
 * default folder again.
 */
package com.mivorio.dev245803.app709073;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.mivorio.dev245803.app709073.stubs.FeedServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    // Ports of their own, so that the tests don't meet another test's server on 8765
    private static final int PORT = 18765;
    /**
     * The stream's status page is fetched from this same server, so with an empty root it answers
     * 404.
     */
    private static final String STREAM = "http://localhost:" + PORT + "/live.mp3";

    private FeedServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("feedserver.root");
    }

    @Test
    public void remoteFileTagsReachTheListener() throws Exception {
        String url = "http://localhost:8765/episode1.mp3";
        // The URL plus an empty header map make the key the shadow retriever answers from, so the
        // tags registered here come back without any server running on that port.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season One");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        AtomicReference<TrackInfo> result = new AtomicReference<>();

        // get() waits only for the background half; the listener is called from the main looper,
        // hence the idle that follows.
        new PlaylistLoadTask(result::set).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("The Host", result.get().artist);
        assertEquals("Season One", result.get().album);
        assertEquals("2019", result.get().year);
    }

    @Test
    public void missingStatusPageFails() throws Exception {
        // A fresh empty temp folder makes every request, the status page included, answer 404.
        File emptyRoot = Files.createTempDirectory("feeds").toFile();
        System.setProperty("feedserver.root", emptyRoot.getPath());
        server = FeedServer.start(PORT);
        Callback callback = new Callback();

        new CachedTrackInfoTask(callback).execute(STREAM).get();
        shadowOf(Looper.getMainLooper()).idle();

        // The failure is recorded as the message, a space and the status, so one comparison checks
        // both; the stream URL is expected as the message.
        assertEquals(STREAM + " " + MetadataFetchTask.STATUS_NOT_FOUND, callback.failures.get(0));
        // The screen still shows the item's own info, without the server's status
        assertSame(StreamMetadata.empty(), callback.results.get(0));
    }

    /**
     * Records each callback in call order so a test can check both which callbacks arrived and
     * what they carried.
     */
    private static class Callback implements MetadataFetchTask.DownloadCallback {
        final List<StreamMetadata> results = new ArrayList<>();
        final List<String> failures = new ArrayList<>();

        @Override
        public void onDownloaded(StreamMetadata metadata) {
            results.add(metadata);
        }

        @Override
        public void onDownloadFailed(String message, int status) {
            failures.add(message + " " + status);
        }
    }
}
