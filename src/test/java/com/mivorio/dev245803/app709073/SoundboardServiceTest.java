/*
 * Checks SoundboardService playback with Robolectric's ShadowMediaPlayer. Playing a track moves it
 * forward with the main looper's clock, and a second PLAY of the same track restarts it at
 * position 0. STOP leaves an abandoned audio focus listener on the AudioManager shadow. The
 * service is created directly under a plain Application and given a playlist built from the
 * Podcast28213 resources.
 */
package com.mivorio.dev245803.app709073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoundboardServiceTest {

    @Test
    public void playingSoundRestartsWhenPlayedAgainAndStopReleasesFocus() {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source reports a length of 10000 ms with no preparation delay, so four
        // seconds of looper time leave the track still playing at 4000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Declaring the AudioCache START action unbindable makes Robolectric refuse any bind to it
        // instead of connecting.
        shadowOf(app).declareActionUnbindable("com.mivorio.dev245803.app709073.AudioCache.action.START");
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(new Playlist.PlaylistExpander("Podcast28213/podcast_playlist_709073_245803_28213", "Sounds")
                .withResources(app, R.array.Podcast28213_track_files, R.array.Podcast28213_track_titles,
                        R.array.Podcast28213_track_descriptions, R.array.Podcast28213_track_types)
                .build());
        Intent play = new Intent("com.mivorio.dev245803.app709073.soundboard.action.PLAY")
                .putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", 0);

        // The start ids 1, 2 and 3 only number the three commands.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(service.isPlaying());
        assertEquals(4000, service.getPosition());

        service.onStartCommand(play, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        service.onStartCommand(new Intent("com.mivorio.dev245803.app709073.soundboard.action.STOP"), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }
}
