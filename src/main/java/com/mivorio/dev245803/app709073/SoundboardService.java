/*
 * An AudioService for short sound clips: incoming intents are routed by action string to the base
 * class's playback methods, and most base-class hooks are left empty. A play request while a sound
 * is playing first seeks back to the start. Once the player is prepared, the state is set to
 * Playing and the status text and notification are refreshed. The action strings returned by the
 * getters are repeated literally in onStartCommand, so both must change together.
 */
package com.mivorio.dev245803.app709073;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Seeks only when the controller exists and supports SEEK_TO; otherwise playback starts
     * through the base class without a rewind.
     */
    @Override
    final void startPlayback(Intent intent) {
        // Restart from the beginning if a sound is already playing
        if(state == PlaybackState.Playing) {
            if (commands != null && commands.supports(PlaybackController.Command.SEEK_TO))
                commands.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getForegroundId() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev245803.app709073.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev245803.app709073.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev245803.app709073.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev245803.app709073.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "com.mivorio.dev245803.app709073.soundboard.action.REWIND";
    }

    @Override
    protected final void onSourceSet(String source) {
        // Does nothing for the soundboard
    }

    /**
     * Runs once the player is ready. The state is marked Playing first, and then the status text
     * is built as the now-playing text plus the localized playing label in parentheses, after
     * which the notification is refreshed.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        // Mark playback started
        setPlaybackState(PlaybackState.Playing);

        // Update UI
        String detail = getNowPlayingText();
        setStatusText(detail + " (" + getString(R.string.audio_notification_playing) + ')');
        updateNotification();
    }

    @Override
    protected final void onTrackProgress(String url, long progress) {
        // Does nothing
    }

    @Override
    final void releaseAudioFocus() {
        // focusState moves to Released only when abandoning succeeds, so a failed attempt leaves
        // it unchanged for a later call to retry; with no focusRequest nothing changes.
        if (focusState != FocusState.Released) {
            if(focusRequest != null && focusRequest.abandonFocus()) {
                focusState = FocusState.Released;
            }
        }
    }

    @Override
    protected final void onPlaybackStopped() {
        // Does nothing
    }

    @Override
    protected final void onPlaybackReset() {
        // Does nothing
    }

    @Override
    protected final void onPlaybackPaused() {
        // Does nothing
    }

    @Override
    protected final void onPlaybackCompleted() {
        // Does nothing
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent is ignored, as are unknown actions; URL, PAUSE_IF_PLAYING and
        // PLAY_IF_PAUSED have no getter and appear only here.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev245803.app709073.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev245803.app709073.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev245803.app709073.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev245803.app709073.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev245803.app709073.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev245803.app709073.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev245803.app709073.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means that if the system kills the service, it is not recreated until
        // another intent arrives.
        return START_NOT_STICKY;
    }
}
