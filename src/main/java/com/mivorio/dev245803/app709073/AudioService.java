/*
 * Owns one MediaPlayer and drives it through the PlaybackState machine. prepare loads a source and
 * enters Preparing, onPrepared moves on to Playing or Paused according to autoPlay, and
 * onCompletion and onError end in Stopped. setPlaybackState is the only place that starts or
 * pauses the player; it also updates the foreground notification and broadcasts the state. A bound
 * AudioCacheService supplies the CacheStore that picks cached files and keeps per-track positions.
 * Audio focus is requested when playback starts and given up on pause, stop, error and end of
 * playlist; ducking lowers the volume.
 */
package com.mivorio.dev245803.app709073;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, cached or local files, remote files and live streams.
 * The screens bind it (audio.action.START) and start it with the play, pause, stop, next and previous actions;
 * it tells them how playback goes by the broadcast.* intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, FocusListener {

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    public enum FocusState { Released, Focused, Ducked }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev245803.app709073.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev245803.app709073.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = "com.mivorio.dev245803.app709073.extra.SEEK_TO";
    static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app709073.extra.FROM_URI";
    static final String EXTRA_STATE = "com.mivorio.dev245803.app709073.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev245803.app709073.extra.CURRENT_ITEM";
    static final String EXTRA_FILE = "com.mivorio.dev245803.app709073.extra.FILE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev245803.app709073.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "playback";
    private static final int POSITION_INTERVAL_MS = 1000;
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Sent in every STATE_CHANGED broadcast. It starts as getServiceType() and is replaced by the
     * PLAYER_TYPE extra of a play intent.
     */
    public int playerType;
    /**
     * -1 when the loaded item has no playlist index, as after playUrl or when setPlaylist finds
     * nothing.
     */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    /**
     * Built for each source in prepare and cleared on Stopped. seekTo uses it only while a track
     * is loaded, and onPrepared only after prepare has set it.
     */
    PlaybackController commands;
    FocusState focusState = FocusState.Released;
    AudioFocusHelper focusRequest;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private String statusText = "";
    private boolean autoPlay = true;
    private boolean playingFromCache;
    private boolean streaming;
    /**
     * A seek asked for before the player is ready. onPrepared applies values above 0, then resets
     * the field to -1.
     */
    private int pendingSeek = -1;
    /**
     * Null until the cache service connects and again after it disconnects; every use checks for
     * null.
     */
    private CacheStore cacheStore;

    /**
     * Created on the thread that runs onCreate, so positionUpdater runs on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once state leaves Playing. Only one chain runs, because
            // setPlaybackState removes callbacks before each post. A position broadcast goes out
            // every 1000 ms.
            if (state == PlaybackState.Playing) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    // The download cache tells which remote tracks have a downloaded copy.
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unchecked cast: it relies on AudioCacheService returning a ServiceBinder whose
            // reference is a CacheStore.
            cacheStore = ((ServiceBinder<CacheStore>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheStore = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        playerType = getServiceType();
        focusRequest = new AudioFocusHelper(getApplicationContext(), this);
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Binding in onCreate lets cacheStore be ready before the first prepare; until it
        // connects, remote tracks are streamed.
        bindService(new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The position loop and focus are dealt with before player.release(), so nothing uses the
        // player after it is released.
        handler.removeCallbacks(positionUpdater);
        releaseAudioFocus();
        stopForeground(true);
        player.release();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPrevAction().equals(action)) {
                rewind();
            }
        }
        // The system does not recreate the service after killing it; a screen must start playback
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Subclasses can override the type (2 here) and the notification id (1 here).
     */
    int getServiceType() {
        return 2;
    }

    int getForegroundId() {
        return 1;
    }

    public String getPlayAction() {
        return "com.mivorio.dev245803.app709073.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev245803.app709073.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev245803.app709073.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev245803.app709073.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.mivorio.dev245803.app709073.audio.action.PREVIOUS";
    }

    // Plays the playlist's track TRACK_INDEX from SEEK_TO; the track already loaded just goes on (resumes when paused).
    void startPlayback(Intent intent) {
        // The player type is taken even when there is no playlist yet and the method then returns.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX, the playlist's current track is played.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Same index, uri and source while not Stopped means no reload. Playing keeps going,
        // Paused resumes, and a seek while Preparing is stored for onPrepared.
        if (index == currentTrackIndex && playlist.getItem(index).isSameAs(currentItem) && state != PlaybackState.Stopped) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        prepare(playlist.getItem(index), seekTo);
    }

    void playUrl(Intent intent) {
        // The uri is outside the playlist, so the index is -1 and onPlaybackCompleted will not
        // advance after it.
        currentTrackIndex = -1;
        prepare(new AudioItem(intent.getStringExtra(EXTRA_FROM_URI), "", null, TrackType.REMOTE), -1);
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * releaseFocus is false when focus was lost to another app, because focusState is already
     * Released then.
     */
    void pause(boolean releaseFocus) {
        if (state == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
            if (releaseFocus) {
                releaseAudioFocus();
            }
        }
    }

    void stopPlayback() {
        if (state != PlaybackState.Stopped) {
            // Runs while the player still holds the track, so its position is saved before Stopped
            // resets the player.
            onPlaybackStopped();
            setPlaybackState(PlaybackState.Stopped);
            releaseAudioFocus();
        }
    }

    void skip() {
        if (playlist != null) {
            // If the index after the move is not valid, playTrack stops playback.
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (playlist != null) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void playTrack(int index) {
        if (playlist.isValidIndex(index)) {
            currentTrackIndex = index;
            prepare(playlist.getItem(index), -1);
        } else {
            stopPlayback();
        }
    }

    // Loads the item into the player from where it is: assets, a file on the device, the download cache or the web.
    private void prepare(AudioItem item, int seekTo) {
        if (state != PlaybackState.Stopped) {
            // Saves the outgoing track's position before reset discards it; this does nothing in
            // Preparing, because isPrepared is then false.
            onPlaybackReset();
        }
        handler.removeCallbacks(positionUpdater);
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        currentItem = item;
        pendingSeek = seekTo;
        playingFromCache = false;
        streaming = false;
        try {
            String source;
            if (item.isAsset()) {
                // Asset tracks are looked up under the playlist's folder, e.g. folder "podcast"
                // and uri "ep1.mp3" give "podcast/ep1.mp3".
                source = playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(source);
                try {
                    // openFd returns a region inside the app package, so the offset and length are
                    // both needed. The descriptor may be closed once setDataSource returns.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // Checked in order: a file on the device, then a completed download in the cache,
                // otherwise the uri goes straight to the player as a stream.
                if (item.isLocal()) {
                    source = item.uri;
                    playingFromCache = true;
                } else if (cacheStore != null && cacheStore.isCached(item.uri)) {
                    source = cacheStore.getFilePath(item.uri);
                    playingFromCache = true;
                } else {
                    source = item.uri;
                    streaming = true;
                }
                player.setDataSource(source);
            }
            // The live flag goes to PlaybackController, and seeks check its supports() before
            // acting.
            commands = new PlaybackController(player, item.isLiveStream());
            onSourceSet(source);
            setStatusText(getString(R.string.buffering));
            // Preparing brings up the foreground notification before the asynchronous prepare;
            // onPrepared or onError later ends that state.
            setPlaybackState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            broadcastError(getString(R.string.audio_error_source, item.uri));
            setPlaybackState(PlaybackState.Stopped);
            releaseAudioFocus();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only positive values seek: 0 is already the start and -1 means no seek.
        if (pendingSeek > 0 && commands.supports(PlaybackController.Command.SEEK_TO)) {
            commands.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        setStatusText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ')');
        // With autoPlay off, the track stays loaded and Paused; a later play action with the same
        // index resumes it.
        setPlaybackState(autoPlay ? PlaybackState.Playing : PlaybackState.Paused);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stopped is set first, then onPlaybackCompleted may load the next track.
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastError(getString(R.string.audio_error, what, extra));
        setPlaybackState(PlaybackState.Stopped);
        releaseAudioFocus();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    // Moves the player to the state (Playing starts it, Paused pauses it, Stopped unloads it) and tells the screens.
    void setPlaybackState(PlaybackState newState) {
        state = newState;
        if (newState == PlaybackState.Playing) {
            // Focus is requested, but start runs even if the request is refused.
            requestAudioFocus();
            applyVolume();
            player.start();
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        } else if (newState == PlaybackState.Paused) {
            // The guard skips pause() when the player was never started, as after a prepare with
            // autoPlay off.
            if (player.isPlaying()) {
                player.pause();
            }
            broadcastPosition(player.getCurrentPosition());
        } else if (newState == PlaybackState.Stopped) {
            handler.removeCallbacks(positionUpdater);
            // reset drops the loaded source, so the next play must prepare again; commands goes
            // with it.
            player.reset();
            commands = null;
        }
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        updateNotification();
        broadcastState();
    }

    void setStatusText(String text) {
        statusText = text;
        Intent intent = new Intent("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    // Shows the foreground notification while a track plays or loads, removes it otherwise.
    void updateNotification() {
        // Preparing counts too, so the service stays in the foreground while a remote track
        // buffers.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from API 26; the channel is created once, and later calls find
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(statusText)
                    .setOngoing(true);
            startForeground(getForegroundId(), builder.build());
        } else {
            stopForeground(true);
        }
    }

    private void requestAudioFocus() {
        // Focus is asked for only from Released; Focused and Ducked keep what they have.
        if (focusState == FocusState.Released && focusRequest.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    void releaseAudioFocus() {
        if (focusState != FocusState.Released) {
            // If abandoning fails, focusState stays as it is, so the next release tries again.
            if (focusRequest.abandonFocus()) {
                focusState = FocusState.Released;
            }
        }
    }

    private void applyVolume() {
        // Ducked gives 0.1 on both channels; any other state gives the full volume of 1.0.
        float volume = focusState == FocusState.Ducked ? DUCK_VOLUME : 1f;
        player.setVolume(volume, volume);
    }

    @Override
    public void onFocusGained() {
        focusState = FocusState.Focused;
        applyVolume();
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            focusState = FocusState.Ducked;
            applyVolume();
        } else {
            focusState = FocusState.Released;
            // focusState is already Released, so pause is told not to abandon focus again.
            pause(false);
        }
    }

    // Tells the screens which track the new source plays.
    protected void onSourceSet(String source) {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        sendBroadcast(intent);
    }

    // Keeps the track's position in the download cache, so that it plays on from there next time.
    protected void onTrackProgress(String url, long progress) {
        if (cacheStore != null) {
            // The position is in milliseconds and is narrowed to int for the cache.
            cacheStore.setProgress(url, (int) progress);
        }
    }

    protected void onPlaybackPaused() {
        onTrackProgress(currentItem.uri, getPosition());
    }

    // Called while the stopped track is still loaded.
    protected void onPlaybackStopped() {
        if (isPrepared()) {
            onTrackProgress(currentItem.uri, getPosition());
        }
    }

    // Called before another track replaces the loaded one.
    protected void onPlaybackReset() {
        if (isPrepared()) {
            onTrackProgress(currentItem.uri, getPosition());
        }
    }

    // The finished track starts from the beginning next time; the playlist goes on by its repeat and shuffle modes.
    protected void onPlaybackCompleted() {
        onTrackProgress(currentItem.uri, 0);
        int next = -1;
        if (playlist != null && currentTrackIndex != -1) {
            // Advances from the track that finished, not from whatever index the playlist held.
            playlist.setCurrentIndex(currentTrackIndex);
            playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
            next = playlist.getCurrentIndex();
        }
        if (next != -1) {
            playTrack(next);
        } else {
            // With no next track, playback stays Stopped and focus is given up.
            releaseAudioFocus();
        }
    }

    private void broadcastState() {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The current item travels as a Parcelable AudioItem.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public int getPosition() {
        // Only a Playing or Paused player is asked; Preparing and Stopped report 0.
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public int getPlayerType() {
        return playerType;
    }

    // Title of the loaded track, or "no track".
    public String getNowPlayingText() {
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : getString(R.string.no_track);
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlayingFromCache() {
        return playingFromCache;
    }

    public boolean isStreaming() {
        return streaming;
    }

    // Whether a loaded track starts by itself; otherwise it waits, paused, for the play action.
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Takes the screen's playlist; the loaded track keeps playing and gets its index in the new list.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A null playlist gives index -1.
        currentTrackIndex = playlist != null ? playlist.indexOf(currentItem) : -1;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public void seekTo(int ms) {
        // While preparing, the seek is stored for onPrepared. It is dropped when stopped or when
        // the controller does not support SEEK_TO.
        if (isPreparing()) {
            pendingSeek = ms;
        } else if (isPrepared() && commands.supports(PlaybackController.Command.SEEK_TO)) {
            commands.seekTo(ms);
            broadcastPosition(ms);
        }
    }
}
