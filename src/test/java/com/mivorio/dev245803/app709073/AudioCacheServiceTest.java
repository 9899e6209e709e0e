/*
 * Robolectric tests of AudioCacheService against the local FeedServer on port 8765, which is
 * started once for the class. Each test marks external storage mounted and creates a fresh
 * service, then calls it directly. runNext then runs by hand the FileDownloader, AudioCacheSaver
 * or AudioCacheLoader intent the service started, and idles the main looper. The tests then check
 * the status, the file on disk and the latest broadcast of an action. The cancel test instead runs
 * the downloader on its own thread against a throttled HttpServer on port 8766.
 */
package com.mivorio.dev245803.app709073;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;
import com.mivorio.dev245803.app709073.stubs.FeedServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The cache's services need nothing of the app's start-up, so a plain Application hosts them
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioCacheServiceTest {
    /**
     * The port in BASE must match the one passed to FeedServer.start.
     */
    private static final String BASE = "http://localhost:8765/";
    private static final String EPISODE = BASE + "episode1.mp3";

    private static FeedServer server;

    private Application app;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FeedServer.start(8765);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // The service checks this state before downloading, as noStorageRefusesTheDownload shows,
        // so each test starts from mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only; the tests call the service's methods directly instead of
        // binding to it.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    // Runs the next service the app started (Robolectric does not run started services by itself)
    private void runNext(Class<? extends android.app.IntentService> type) {
        // getNextStartedService removes the intent it returns from the recorded queue, so each
        // call consumes one start and the next call gets the following one.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's onHandleIntent on the test thread, so the work is done
        // before the looper is idled.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        // Delivers work posted to the main thread during the run, so the checks after runNext see
        // its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every broadcast sent so far in the test and keeps the latest with this action, or null
     * when there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s, and idles the main looper each time so
     * posted work can run. It then asserts the condition once more, so a timeout fails the test.
     */
    private void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Asserts that the request is accepted and QUEUED before the downloader runs. It returns the
     * path the service reports even when the download failed, which lets
     * htmlOrMissingAnswerGivesErrorAndNoFile check that no file exists there.
     */
    private String download(String url) {
        // The third argument comes back as EXTRA_AUTOPLAY in the DOWNLOADED broadcast, as the
        // first test checks.
        assertTrue(service.download(url, false, true));
        assertEquals(CacheStatus.QUEUED, service.getStatus(url));
        runNext(FileDownloader.class);
        return service.getFilePath(url);
    }

    @Test
    public void downloadLandsTheFileAndBroadcastsDownloaded() throws Exception {
        String path = download(EPISODE);

        // Compares byte for byte with the stub file the server serves, read relative to the
        // directory the tests run in.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/feeds/episode1.mp3")), Files.readAllBytes(Paths.get(path)));
        assertTrue(path.startsWith(CachePreferences.getCacheDirPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(EPISODE));
        assertTrue(service.isCached(EPISODE));
        Intent done = lastBroadcast("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
        assertEquals(EPISODE, done.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI"));
        assertEquals(path, done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() {
        String path = download(EPISODE);

        // For a file already downloaded, the request still returns true but starts no downloader.
        // The status becomes READY and ALREADY_IN_CACHE carries the existing path.
        assertTrue(service.download(EPISODE, false, false));

        assertEquals(CacheStatus.READY, service.getStatus(EPISODE));
        assertEquals(path, lastBroadcast("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE")
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        final String path = download(EPISODE);

        assertTrue(service.deleteCachedFile(EPISODE));
        // The DELETED broadcast may come after deleteCachedFile returns, so the test polls for it
        // before checking the disk.
        waitFor(() -> lastBroadcast("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED") != null);

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(EPISODE));
        // A deleted entry reports READY, the same status as a file that is already in cache.
        assertEquals(CacheStatus.READY, service.getStatus(EPISODE));
    }

    @Test
    public void htmlOrMissingAnswerGivesErrorAndNoFile() {
        // Both an HTML page and a missing file must end as ERROR, with nothing left at the path
        // the file would have had.
        for (String url : new String[] { BASE + "page.html", BASE + "no-such-episode.mp3" }) {
            String path = download(url);

            assertEquals(CacheStatus.ERROR, service.getStatus(url));
            assertFalse(new File(path).exists());
            assertEquals(url, lastBroadcast("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR")
                    .getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI"));
        }
    }

    @Test
    public void cancelStopsTheDownloadWithCancelled() throws Exception {
        // The feed server sends its files at once: this host sends half a file, then waits until the test lets it go on
        final CountDownLatch requested = new CountDownLatch(1);
        // requested signals that the request reached the host; gate holds back the second half
        // until the cancel has been issued.
        final CountDownLatch gate = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 8766), 0);
        slow.createContext("/", exchange -> {
            requested.countDown();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declaring 2048 bytes makes the client wait for the second 1024, so the download
            // stays in progress while the gate is shut.
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                // Waits at most 10 s, so the handler still finishes if the gate is never opened.
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[1024]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        try {
            final String url = "http://localhost:8766/long.mp3";
            assertTrue(service.download(url, false, false));
            final Intent intent = shadowOf(app).getNextStartedService();
            // The downloader is only created here; onHandleIntent runs on a separate thread so the
            // test thread stays free to cancel while bytes are pending.
            final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
            Thread thread = new Thread(() -> downloader.onHandleIntent(intent));
            thread.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // The latch and this wait make sure the cancel lands during the transfer, not while
            // the request is still queued.
            waitFor(() -> service.getStatus(url) == CacheStatus.DOWNLOADING);

            service.cancelDownload(url);
            // cancelDownload starts another downloader intent, which is fed with startId 2 to the
            // same instance while the first intent is still being handled.
            downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
            gate.countDown();
            // The timeout keeps a hung downloader from blocking the run; the assertions below then
            // fail instead.
            thread.join(10000);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
            // A cancelled download leaves no partial file at its path.
            assertFalse(new File(service.getFilePath(url)).exists());
        } finally {
            // stop(0) closes the extra server at once, even when an assertion has failed.
            slow.stop(0);
        }
    }

    @Test
    public void noStorageRefusesTheDownload() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        assertFalse(service.download(EPISODE, false, false));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void cacheFileSavedByOneServiceIsLoadedByTheNext() {
        String path = download(EPISODE);
        service.setProgress(EPISODE, 4321);
        service.saveCache("Podcast28208_cache.dat");
        runNext(AudioCacheSaver.class);
        assertNotNull(lastBroadcast("com.mivorio.dev245803.app709073.AudioCache.broadcast.SAVED"));

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.loadCache("Podcast28208_cache.dat");
        runNext(AudioCacheLoader.class);

        assertEquals("Podcast28208_cache.dat", lastBroadcast("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED")
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(CacheStatus.DOWNLOADED, restarted.getStatus(EPISODE));
        assertTrue(restarted.isCached(EPISODE));
        assertEquals(path, restarted.getFilePath(EPISODE));
        assertEquals(4321, restarted.getProgress(EPISODE));
    }
}
