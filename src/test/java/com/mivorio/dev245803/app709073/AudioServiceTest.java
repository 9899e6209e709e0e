/*
 * Robolectric tests of AudioService playing the Podcast28213 playlist. There, track 0 is
 * welcome.mp3 and track 1 is episode1.mp3 on the feed server. setUp makes every media source a
 * ready 60 s track and binds a real AudioCacheService so the test can read the progress the player
 * stores. It also collects the service's broadcasts in a list. Tests send commands through
 * onStartCommand with the service's action strings. They advance the main looper's clock to let
 * playback time pass, then check states, positions and broadcasts.
 */
package com.mivorio.dev245803.app709073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;

import com.mivorio.dev245803.app709073.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioServiceTest {
    /**
     * Prefixes of the service's extra and broadcast names; tests build full names by appending the
     * suffix.
     */
    private static final String EXTRA = "com.mivorio.dev245803.app709073.extra.";
    private static final String BROADCAST = "com.mivorio.dev245803.app709073.broadcast.";

    private Application app;
    private AudioCacheService cache;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the receiver registered in setUp as Robolectric delivers broadcasts, which happens
     * when the main looper runs.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source is a 60 s track that is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes binding to AudioCacheService return this instance's binder, so the service under
        // test and the test share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only when every category it carries is in the filter, so adding
        // CATEGORY_DEFAULT lets broadcasts with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Garden Notes: a bundled asset, then two files on the feed server
        playlist = new Playlist.PlaylistExpander("Podcast28213/podcast_playlist_709073_245803_28213", "Garden Notes")
                .withResources(app, R.array.Podcast28213_track_files, R.array.Podcast28213_track_titles,
                        R.array.Podcast28213_track_descriptions, R.array.Podcast28213_track_types)
                .build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        // Runs whatever setPlaylist posted before any test command arrives.
        idle(Duration.ZERO);
    }

    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * A trackIndex of -1 sends no extras; otherwise the index and a PLAYER_TYPE of 2 are added,
     * and the first test expects that 2 back in STATE_CHANGED.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        }
        // Calling onStartCommand directly runs the command on the test thread; the zero idle then
        // delivers broadcasts and posted work.
        service.onStartCommand(intent, 0, 1);
        idle(Duration.ZERO);
    }

    /**
     * The STATE extra of every STATE_CHANGED broadcast so far, in the order they arrived.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertFalse(service.isStreaming());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Three seconds of clock on the 60 s track give a position broadcast of 3000 ms for
        // welcome.mp3.
        idle(Duration.ofSeconds(3));
        Intent position = last("POSITION_CHANGED");
        assertEquals("welcome.mp3", position.getStringExtra(EXTRA + "FILE"));
        assertEquals(3000, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(3000, cache.getProgress("welcome.mp3"));
        // Five seconds pass while paused, yet play resumes at 3000, so time spent paused does not
        // move the position.
        idle(Duration.ofSeconds(5));
        send(service.getPlayAction(), 0);
        assertEquals(3000, service.getPosition());

        service.seekTo(20000);
        idle(Duration.ZERO);
        assertEquals(20000, service.getPosition());

        // Next stores the 20000 ms reached on track 0 in the cache and moves to track 1, a server
        // file, hence isStreaming.
        send(service.getNextAction(), -1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals(20000, cache.getProgress("welcome.mp3"));
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("Planting bulbs", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        // A new track passes through Preparing before Playing, resuming from pause does not, and
        // seeking sends no state change.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"), states());
        AudioItem item = last("STATE_CHANGED").getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals("http://localhost:8765/episode1.mp3", item.uri);
        assertEquals(2, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(last("ERROR"));
    }

    @Test
    public void completedTrackGoesOnToTheNextAndTheLastOneStops() {
        // With 2 s tracks, three seconds are enough for track 1 to finish and track 2 to start,
        // and the finished track's stored progress is 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        send(service.getPlayAction(), 1);
        idle(Duration.ofSeconds(3));
        assertEquals(2, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        assertEquals(0, cache.getProgress("http://localhost:8765/episode1.mp3"));

        // Three more seconds end the last track; the service then stops and the playlist index
        // becomes -1.
        idle(Duration.ofSeconds(3));
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void focusLossDucksThenPauses() {
        send(service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener is the one the service passed in the focus request it made when playback
        // started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.FocusState.Ducked, service.focusState);

        // Ducking keeps playback going, while a permanent loss pauses it and broadcasts Paused
        // once the looper runs.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(Duration.ZERO);
        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
    }

    @Test
    public void unknownSourceIsReported() {
        // With no media info for any source, preparing fails, so the service ends stopped and
        // broadcasts ERROR with a message.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        assertNotNull(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
