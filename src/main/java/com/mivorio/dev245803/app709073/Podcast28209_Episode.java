/*
 * Drives the detail screen for one playlist episode: it shows the item at trackIndex and routes
 * play, pause, stop, rewind, download and delete either to the bound audio and cache services or,
 * when a binding has not connected yet, to explicit service intents. onStart loads the shared
 * playlist, requests both bindings and registers three broadcast receivers; onStop saves the cache
 * file, unbinds and unregisters, so the service references are only usable between those calls.
 * The two connection callbacks and the receivers feed state back into showTrack, syncProgressUi,
 * showCacheStatus and updateDownloadItems, which redraw the seek bar, times, status text, buttons
 * and menu items. The playback position is kept both in the audio service and, per episode URI, in
 * the cache service, so a later visit can restore where listening stopped.
 */
package com.mivorio.dev245803.app709073;

import android.media.AudioManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single podcast episode. Shows the episode's title, date,
 * description and position, offers play/pause controls with a seek bar, and a
 * context menu and options menu for streaming, downloading and deleting the
 * episode. Talks to AudioService for playback and AudioCacheService for caching.
 */
public class Podcast28209_Episode extends MivorioActivity {

    /**
     * Lazily finds the seek bar and caches it in the field. onStop clears the field, so after a
     * restart the next call finds the view again. Callers that use seekBar directly after a
     * non-null result rely on this call having filled the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // --- UI references ---
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Shared by getSeekBar, resetProgress, syncProgressUi and the progress updater. syncProgressUi
     * always reassigns it from the layout, and onStop sets it back to null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by the receivers. It is hidden when a download finishes, is cancelled or
     * fails, and when reported progress reaches the total.
     */
    private ProgressBar downloadProgress;

    // --- Menu items ---
    private MenuItem gotoTrackItem;
    /**
     * Captured in onCreateOptionsMenu so that updateDownloadItems, updateGotoTrackItem and
     * onPrepareOptionsMenu can toggle visibility later. They stay null until the menu exists, and
     * every user checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // --- Services ---
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The Bound flags turn true only in onServiceConnected. The BindRequested flags mark a
     * bindService call in flight, so onStart does not bind a second time before the callback
     * arrives; onStop unbinds when either flag is set.
     */
    private boolean audioBound;
    private boolean cacheBound;
    private boolean audioBindRequested;
    private boolean cacheBindRequested;

    // --- Receivers ---
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // --- Playback state ---
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, -1 until one is chosen. It is saved under the
     * "Track" key and becomes the TRACK_INDEX extra of play intents.
     */
    private int trackIndex = -1;
    /**
     * Playback mode used by the play button and the plain play context entry; onStart replaces it
     * with the preference value on every start.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    // --- Theme/configuration ---
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * Gates the download-and-play and download context entries and, in onPrepareOptionsMenu, the
     * download, cancel-download and delete options items.
     */
    private static boolean downloadsEnabled = false;

    /**
     * When true the share item is pinned to the toolbar with an icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareEnabled = false;

    // --- Misc ---
    private int toolbarSwatchColor;
    /**
     * Flipped on each blink tick so the current time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn;

    // --- Handler, ServiceConnections, Runnables, listeners ---
    private final Handler handler = new Handler();
    /**
     * Created in the instance initializer at the end of the class; its tick toggles
     * currentTimeView. startBlink and stopBlink are its only drivers here.
     */
    private BlinkHelper blinkTimer;
    /**
     * Resolved once in onCreate from the activity registry; -1 means it has not been looked up
     * yet.
     */
    int sourceId = -1;
    /**
     * Tint that applyToolbarColor applies to the control icons and text views; replaced by the
     * swatch text colour or by the theme's toolbar text colour.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Posted on the seek bar once a second while playing; defined in the instance initializer and
     * reschedules itself.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Single listener instances so updateControlButtons can swap the buttons view's click handler
     * between play and pause without allocating new ones.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28209_activity_title);

        // Play, pause and the surrounding buttons view all register for the same context menu, so
        // a long press anywhere on the controls opens the audio menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // The registry id is looked up only once per instance; the guard keeps a later onCreate
        // path from repeating the lookup.
        if (sourceId == -1) {
            sourceId = ActivityRegistry.getActivityId(this,
                    "com.mivorio.dev245803.app709073.Podcast28209");
        }

        // Restore saved instance state
        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState; Bundle.getInt returns 0 when the
            // key is absent. Showing the track needs a playlist, which onStart loads and then
            // shows trackIndex itself.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Track index from intent if not yet set
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int idx = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28209_PlaylistManager.getCurrentPlaylist();
                showTrack(idx);
            }
        }

        // The banner goes into the content ad container, and the hardware volume keys control the
        // music stream while this screen is in front.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Initial tint before any toolbar swatch is known; onToolbarSwatchReady applies the
        // swatch's text colour later.
        applyToolbarColor(0xFFFFFFFF);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved; the playlist itself is fetched again from the playlist manager
        // in onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Loads the playlist and episode, binds the audio and cache services and
     * registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Populate playlist data if not yet loaded
        if (playlist == null) {
            // Loads the playlist shared through the playlist manager; onNewIntent and the audio
            // connection callback may replace it later.
            playlist = Podcast28209_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast28209_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // An index already set, from saved state or an earlier showTrack, wins over the
            // intent's TRACK_INDEX extra. An intent without the extra leaves no episode shown.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int idx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1) {
                        showTrack(idx);
                    }
                }
            }
        }

        // Determine stream mode from preferences
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind audio service
        if (!audioBound && !audioBindRequested) {
            // The request flag is set before bindService so that onStop knows to unbind even if
            // the connection never reports back. PLAYER_TYPE 2 is the same value this screen puts
            // on play intents and checks in AudioServiceReceiver.
            audioBindRequested = true;
            Intent startIntent = new Intent(
                "com.mivorio.dev245803.app709073.audio.action.START",
                null,
                getApplicationContext(),
                AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service when needed; audioConnection, built in the
            // instance initializer, fills audioService once it connects.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind audio cache service
        if (!cacheBound && !cacheBindRequested) {
            // Same pattern for the cache service: the request flag guards against double binding,
            // and cacheConnection switches the service to this screen's cache file on connect.
            cacheBindRequested = true;
            Intent cacheIntent = new Intent(
                "com.mivorio.dev245803.app709073.AudioCache.action.START",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio service receiver
        if (audioReceiver == null) {
            // Receives playback state, now-playing text, position, track change and error
            // broadcasts from the audio service. The DEFAULT category is listed so broadcasts that
            // carry it still match the filter.
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                "com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Register file downloader receiver
        if (fileDownloaderReceiver == null) {
            // Receives progress, completion, cancellation and error broadcasts from the file
            // downloader, which drive the status text and the download progress bar.
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                "com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
            filter.addAction(
                "com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Register audio cache receiver
        if (audioCacheReceiver == null) {
            // Receives the cache service's loaded, status, downloaded, already-cached, deleted,
            // cancelled, error and downloading broadcasts.
            IntentFilter filter = new IntentFilter();
            filter.addAction(
                "com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                "com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
            filter.addAction(
                "com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
            filter.addAction(
                "com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Draws the seek bar from what is known now. While the audio service is unbound this only
        // finds the seek bar view; the audio connection callback calls it again after binding.
        syncProgressUi();
    }

    /**
     * Saves the cache, unbinds the services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved under the same file name that cacheConnection switches to. When the
        // binding never connected, a SAVE_CACHE intent with the FILENAME extra asks the service to
        // do it.
        if (audioCacheService != null) {
            audioCacheService.saveCache("Podcast28209_cache.dat");
        } else {
            Intent saveIntent = new Intent(
                "com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE",
                null,
                getApplicationContext(),
                AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME", "Podcast28209_cache.dat");
            startService(saveIntent);
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived, since
        // bindService was called; both flags are cleared so the next onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and nulled so onStart's null checks register fresh ones on
        // the next start.
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Dropping the cached views forces fresh lookups after a restart.
        statusView = null;
        seekBar = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Items are kept in fields so visibility can be changed from helpers outside
        // onPrepareOptionsMenu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share entry is pinned and given an icon only when sharing is enabled; otherwise it
        // is removed from the inflated menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.preferences:
                Intent prefIntent = new Intent(Podcast28209_Episode.this, PodcastPreferences.class);
                startActivity(prefIntent);
                return true;
            case R.id.share:
                // Build the share content
                String shareText = "";
                // Without a playlist the share text falls back to the activity title; with a
                // playlist but no item at trackIndex it stays empty.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        String itemTitle = currentTrack.title;
                        String author = currentTrack.artist;
                        String album = currentTrack.album;
                        String pubDate = currentTrack.date;

                        boolean hasAuthor = (author != null) && (author.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (pubDate != null) && (pubDate.length() > 0);

                        // Builds "title (author, album, date)" from whichever parts are non-empty.
                        // Example: author "A", album "B" and a parseable date give "T (A, B,
                        // <abbreviated date>)"; only an album gives "T (B)". A date that
                        // DateParser cannot parse is left out.
                        if (hasAuthor || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasAuthor) {
                                itemTitle += author;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate) {
                                    java.util.Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    java.util.Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                java.util.Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    itemTitle += DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        // The episode URI follows the assembled title after a space, and the
                        // result fills the listening_to format string of the ACTION_SEND text.
                        shareText = itemTitle + " " + currentTrack.uri;
                    }
                } else {
                    shareText = title;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                // Stop if this episode's playlist is the one loaded in the service
                if (isPlayingPlaylist()) {
                    // Stopping goes through a STOP intent to the audio service rather than the
                    // binding, and only when the service holds this same playlist.
                    Intent stopIntent = new Intent(
                        "com.mivorio.dev245803.app709073.audio.action.STOP",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.download:
                // The direct call and the DOWNLOAD intent carry the same request; the direct
                // call's last argument mirrors the AUTOPLAY extra, false here and true for
                // download-and-play.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent dlIntent = new Intent(
                        "com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    dlIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    dlIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index; -1 means nothing is current and a toast
                // says so, as does a missing playlist.
                if (playlist != null) {
                    int idx = playlist.getCurrentIndex();
                    if (idx != -1) {
                        showTrack(idx);
                    } else {
                        android.widget.Toast.makeText(this,
                            R.string.no_current_track,
                            android.widget.Toast.LENGTH_LONG).show();
                    }
                } else {
                    android.widget.Toast.makeText(this,
                        R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                // Rewind if this episode's playlist is the one loaded in the service
                if (isPlayingPlaylist()) {
                    // Seeks the service to the start and clears the saved position of the
                    // playlist's current item. The seek bar and time label are reset only when the
                    // episode on screen is the one loaded in the service.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    // Deletes the cached file directly when bound, otherwise through a DELETE
                    // intent; the DELETED broadcast then updates the status and menu.
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent delIntent = new Intent(
                        "com.mivorio.dev245803.app709073.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    delIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    startService(delIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Only the header is set until the cache service is bound and a playlist is loaded.
            if (audioCacheService != null && playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);

                // First branch: downloadable episodes not yet cached get download choices, cancel
                // while queued or downloading, stream unless already active, and pause or stop
                // when loaded. Any other episode gets play, pause and stop entries.
                if (currentTrack != null && currentTrack.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
                    if (downloadsEnabled && canDownload(getCurrentUri())) {
                        // Ids 11 to 19 are dispatched in onContextItemSelected; addMenuItem skips
                        // an id that is already present.
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isDownloadPending(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String uri = getCurrentUri();
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                        // Stream is hidden while the file streams, downloads, plays or is paused,
                        // and once downloaded; a QUEUED or CANCELLED status still offers it.
                        if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED) {
                            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                        }
                    }

                    // isCurrentTrackActive already requires a bound audio service, so isPlaying
                    // and isPaused are only reached when one exists.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        // Play appears when another track or list is loaded, or when this episode
                        // is not playing; pause and stop only when this episode is loaded and
                        // playing or paused.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no audio binding isCurrentTrackActive is false, so the play entry
                        // is added and audioService is not dereferenced.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind needs a seek bar already found and past zero; the field is null after
                // onStop until looked up again.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete appears for any cached file, whichever branch was taken above.
                if (audioCacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download-and-play: playback starts later in AudioCacheServiceReceiver, when a
            // DOWNLOADED or ALREADY_IN_CACHE broadcast for this URI carries AUTOPLAY true.
            case 11:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, true);
                } else {
                    Intent dlPlayIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    dlPlayIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    dlPlayIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                    startService(dlPlayIntent);
                }
                getActivityTitleForAnalytics();
                return true;
            case 12:
                // Plain download, with the same direct-call or intent fallback as the options
                // item.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent dlIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    dlIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // 14 forces streaming whatever the preference says, while 15 below uses the
                // preference-derived streamMode.
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playEpisode(streamMode);
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pausing applies only when the episode on screen is the one loaded in the
                // service.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent only when the service holds this same playlist, matching the
                // options menu's stop item.
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent(
                        "com.mivorio.dev245803.app709073.audio.action.STOP",
                        null,
                        getApplicationContext(),
                        AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18:
                if (isPlayingPlaylist()) {
                    // Same rewind steps as the options item: service to zero, cache progress of
                    // the current item to zero, then the bar if this episode is loaded.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent delIntent = new Intent(
                        "com.mivorio.dev245803.app709073.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    delIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    startService(delIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to-current shows only when the service holds this same playlist and its
                // current index is set and differs from the one on screen; for example current 3
                // while viewing 1 shows it.
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIdx = playlist.getCurrentIndex();
                boolean shouldShow = isCurrentPlaylist &&
                    (currentIdx != -1) &&
                    (currentIdx != trackIndex);
                gotoTrackItem.setVisible(shouldShow);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items need downloads enabled, a bound cache and a playlist. For an uncached
        // downloadable episode, download follows canDownload and cancel follows isDownloadPending;
        // otherwise delete shows only for a cached downloadable episode.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentTrack = playlist.getItem(trackIndex);

            if (currentTrack != null && currentTrack.isDownloadable() && !audioCacheService.isCached(uri)) {
                if (downloadItem != null) {
                    downloadItem.setVisible(canDownload(uri));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(isDownloadPending(uri));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(audioCacheService.isCached(getCurrentUri()));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(currentTrack != null && currentTrack.isDownloadable()
                            && audioCacheService.isCached(uri));
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses this instance for a new episode: the intent replaces getIntent(), the playlist is
        // refreshed unless the manager returns null, and a TRACK_INDEX of -1 keeps the episode
        // already shown.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast28209_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int idx = intent.getIntExtra("TRACK_INDEX", -1);
            if (idx != -1) {
                showTrack(idx);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // =========================================================================
    // Podcast detail helpers
    // =========================================================================

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
        // -1 means no swatch: the controls and header keep their backgrounds, but
        // applyToolbarColor still runs, and there -1 selects the theme's text colour.
        if (swatchRgb != -1) {
            toolbarSwatchColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textRgb);
    }

    /**
     * With -1 the colour comes from the text colour of the toolbar_theme attribute; if that
     * attribute does not resolve (0) the previous toolbarColor is kept. The chosen colour tints
     * both buttons with SRC_IN and colours the time, status, position and date texts.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            toolbarColor = color;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }

    /**
     * Returns the cache status of the given file, or the fallback when the cache
     * has no status for it.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        // Without a bound cache the status counts as NONE, so the fallback is returned; for
        // example a PLAYING fallback with an unbound cache shows PLAYING.
        return status == CacheItem.CacheStatus.NONE ? fallback : status;
    }

    /**
     * Sends the intent as a service command and, while unbound, also binds with the same intent so
     * the connection callback will sync the UI; when already bound it syncs right away. Setting
     * the request flag makes onStop unbind this binding.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncProgressUi();
        }
    }

    /**
     * Adds the entry only when no item with that id exists yet, so a repeated call for one id
     * leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its own display text.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusView.setText(status.getDisplayText(this));
            } else {
                statusView.setText("");
            }
        }
    }

    /**
     * Plays the current episode: directly for local items, from the cache when
     * cached, by streaming in stream mode, otherwise by downloading it first.
     */
    private void playEpisode(PlaybackMode mode) {
        // Nothing happens without a playlist or when trackIndex is not a valid index into it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed to the bound service before any play command so the
            // TRACK_INDEX extra indexes into it; player type 2 is what AudioServiceReceiver checks
            // to accept state changes.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Remote items that are not live streams and are downloadable go through the
                // cache: cached ones play from the file, uncached ones stream in STREAM mode or
                // are downloaded with autoplay otherwise. Local files and assets skip the cache
                // and play directly.
                if (!item.isLocal() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(item.uri)) {
                                Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                                // The bar position becomes SEEK_TO and is also stored as the cache
                                // progress, so the saved position matches where playback starts.
                                int position = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.uri, position);
                                // The label anticipates the service: STREAMING if the service is
                                // already streaming this file, otherwise PLAYING from cache.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming()) {
                                    showCacheStatus(CacheItem.CacheStatus.STREAMING);
                                } else {
                                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                }
                                startAudioIntent(playIntent);
                            } else if (mode == PlaybackMode.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.uri, position);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache()) {
                                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                } else {
                                    showCacheStatus(CacheItem.CacheStatus.STREAMING);
                                }
                                startAudioIntent(playIntent);
                            } else if (canDownload(item.uri)) {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (CachePreferences.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.download(uri, false, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets play straight away; their progress is still recorded
                    // when the cache is bound.
                    Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                    int position = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, position);
                    }
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioIntent(playIntent);
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the whole buttons view's click at the matching
     * action, so tapping the area pauses while playing and plays otherwise.
     */
    private void updateControlButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache and a status other than QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; for example CANCELLED or ERROR allow a new download, and an unbound cache gives
     * false.
     */
    private boolean canDownload(String uri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Shows the episode at the given playlist index and updates the controls to
     * the service's current state.
     */
    private void showTrack(int index) {
        // When getItem returns null for the index, trackIndex and the views stay as they were.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String dateString;
                // A parsed date becomes a relative span against now at minute resolution with
                // abbreviated month; an unparseable date is shown as stored, and an empty one
                // hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = item.date;
                    }
                } else {
                    dateString = "";
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position text is one-based: index 0 in a 12-item playlist fills x_of_y
                    // with 1 and 12.
                    String position = getString(R.string.x_of_y,
                            Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackText != null) {
                        trackText.setText(position);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string; an empty one is shown as
                    // empty text.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // The artist text is empty for podcast episodes, so the artist views stay hidden.
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Status and saved progress come from the cache first; the service state handled
                // below may override both.
                refreshCacheStatus(item.uri);
                restoreSavedProgress(item.uri);
                // Item duration is in seconds while the bar works in milliseconds, hence the
                // factor: a 90-second item gives max 90000 and total text from formatSeconds(90).
                // A zero duration leaves the old total and max.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Menu visibility is recomputed for the newly shown index.
                updateGotoTrackItem();
                updateDownloadItems();
                // The service's state picks the status: Playing syncs the bar and shows the cache
                // status or PLAYING, Paused blinks the time, Stopped rewinds the bar, Preparing
                // shows buffering for uncached downloadable episodes.
                if (audioService != null) {
                    updateControlButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing) {
                        syncProgressUi();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable()
                                    && (audioCacheService == null || !audioCacheService.isCached(track.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityRegistry.getActivityName(this, sourceId)).append(")");
            }
        }
    }

    /**
     * True when the bound service holds a playlist the same as this screen's, whatever track it is
     * on.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Queued or downloading counts as pending; drives the cancel entries in both menus.
     */
    private boolean isDownloadPending(String uri) {
        boolean result = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Stricter than isPlayingPlaylist: the service's current track index must also equal
     * trackIndex.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty URIs never match; getCurrentUri returns an empty string when no item is shown,
     * so an empty URI would otherwise compare equal to it.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * The cache entry is marked PAUSED together with the PAUSE command; nothing happens when
     * another episode is loaded.
     */
    private void pausePlayback() {
        if (isCurrentTrackActive()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class));
        }
    }

    /**
     * Sets raw text, bypassing the status-to-text mapping of showCacheStatus; used for buffering,
     * byte progress, deleted and error messages.
     */
    private void setStatusText(String text) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Current bar position in milliseconds, or 0 when no seek bar is found; used as the start
     * position of play requests.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing until the cache is bound; cacheConnection calls it again on connect.
     */
    private void refreshCacheStatus(String uri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at trackIndex, so
     * callers can compare and pass it on without a null check.
     */
    private String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Only a positive saved position moves the bar and time label; a stored 0 or an unbound cache
     * leaves them untouched.
     */
    private void restoreSavedProgress(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * Hidden without a service, without a shown track, when the service holds another playlist, or
     * when its current index is the one on screen. The menu is invalidated only on a change, which
     * makes onPrepareOptionsMenu recompute it.
     */
    private void updateGotoTrackItem() {
        boolean visible = true;
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            if (audioService == null || trackIndex == -1 || !isPlayingPlaylist()
                    || (playlist != null && playlist.getCurrentIndex() == trackIndex)) {
                visible = false;
            }
            if (wasVisible != visible) {
                gotoTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lazily finds the total time view; the text is formatted by the callers.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Updates the download, cancel and delete menu items and invalidates the
     * menu when any of them changed.
     */
    private void updateDownloadItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable here means downloadable and not yet cached. Download also needs
            // canDownload, cancel shows only while DOWNLOADING, unlike the context menu which also
            // counts QUEUED, and delete needs the file in the cache.
            boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = downloadable && canDownload(uri);
                if (wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = downloadable && audioCacheService != null
                        && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentUri());
                if (wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        } else {
            // Without a bound cache or a playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        // Invalidating only on a change avoids rebuilding the menu on every download progress
        // broadcast, each of which calls this method.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazily finds the current time view, which the blink timer and stopBlink also depend on.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Rewinds the bar and time label to zero without touching the service or the saved cache
     * progress.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Syncs the seek bar, times and buttons with the service, or with the saved
     * cache progress when this episode is not the one loaded in the service.
     */
    private void syncProgressUi() {
        // Looked up anew on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing else happens until the audio service is bound, not even the seek listener.
        if (seekBar != null && audioService != null) {
            boolean isThisTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
            // Only a prepared service on this very track supplies live values; the bar max then
            // comes from the service duration rather than the item's seconds.
            if (audioService.isPrepared() && isThisTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second updater only while playing; the updater stops
                // rescheduling once playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                // Otherwise the saved per-URI position from the cache is shown; a stored 125000
                // puts the bar at 125000 and the label at formatTime(125000).
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // User drags seek the service only when this episode is loaded, but the label and the
            // saved cache position update either way, so a later play starts from the dragged spot
            // via getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Pause is shown only if the service is playing this episode; otherwise the play
            // button is visible.
            updateControlButtons(audioService.isPlaying() && isThisTrack);
        }
    }

    /** Starts blinking the current time display. */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /** Stops blinking and leaves the current time display visible. */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // The view is forced visible because a stopped blink may have left it invisible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Plays in the mode chosen from preferences in onStart.
            Podcast28209_Episode.this.playEpisode(streamMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Pauses only when this episode is the one loaded; see pausePlayback.
            Podcast28209_Episode.this.pausePlayback();
        }
    }

    /**
     * Handles audio service broadcasts while registered between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");
                // A state change applies here only if it came from player type 2, the playlist's
                // current index is the episode on screen and the broadcast item matches that
                // current item; otherwise the controls are reset to stopped.
                boolean isPlayingThisEpisode = playerType == 2 &&
                    Podcast28209_Episode.this.playlist != null &&
                    currentItem != null &&
                    Podcast28209_Episode.this.playlist.getCurrentIndex() == Podcast28209_Episode.this.trackIndex &&
                    currentItem.isSameAs(Podcast28209_Episode.this.playlist.getCurrentItem());
                if (isPlayingThisEpisode) {
                    // STATE must be the exact name of a PlaybackState constant; Enum.valueOf
                    // throws for any other value.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    boolean isPlaying = (playbackState == AudioService.PlaybackState.Playing);
                    updateControlButtons(isPlaying);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        syncProgressUi();
                        stopBlink();
                        CacheItem.CacheStatus fallback = CacheItem.CacheStatus.PLAYING;
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), fallback));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        CacheItem.CacheStatus fallback = CacheItem.CacheStatus.STOPPED;
                        showCacheStatus(resolveCacheStatus(getCurrentUri(), fallback));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Buffering is shown only for downloadable episodes that are not already
                        // in the cache.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isDownloadable()) {
                                if (audioCacheService != null && audioCacheService.isCached(track.uri)) {
                                    // Already cached, no need to show buffering
                                } else {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Once playing, the go-to item is rechecked because the service may now be on
                    // this track.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // Another player or episode resets the bar and shows play, so no position from
                    // another track stays on screen.
                    resetProgress();
                    updateControlButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the shown file and are copied into the cache
                // progress, keeping the saved position current while playing.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this screen.
            } else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
                // A different index from the service switches the screen to the now-playing track;
                // when getItem finds no item for it, showTrack leaves the screen unchanged.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound; this broadcast is not filtered by file.
                boolean isServiceActive = (audioService != null);
                if (isServiceActive) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED names a cache file; only the file this screen uses refreshes the menu items.
            if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
                boolean isExpectedFile = "Podcast28209_cache.dat".equals(filename);
                if (isExpectedFile) {
                    updateDownloadItems();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the shown episode updates the download and cancel items.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                boolean isCurrentTrack = (uri != null && uri.length() > 0) && uri.equals(getCurrentUri());
                if (isCurrentTrack) {
                    updateDownloadItems();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished or already-present downloads hide the progress bar and refresh the
                // menu; the AUTOPLAY extra then decides between starting playback and just showing
                // DOWNLOADED.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                boolean isCurrentTrack = (uri != null && uri.length() > 0) && uri.equals(getCurrentUri());
                if (isCurrentTrack) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                    Intent audioServiceIntent;
                    boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    if (playAfterDownload) {
                        audioServiceIntent = new Intent(
                            "com.mivorio.dev245803.app709073.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                        showCacheStatus(status);
                        // Store the new status, with the playback position when known
                        if (uri != null && audioCacheService != null && playlist != null) {
                            // The cache entry gets the live position when this episode is loaded
                            // in the service, otherwise only the new status; -1 marks that no
                            // position is known.
                            int progress = -1;
                            if (isCurrentTrackActive()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                audioCacheService.setProgressStatus(uri, progress, status);
                            } else {
                                audioCacheService.setStatus(uri, status);
                            }
                        }
                        // The PLAY intent carries TRACK_INDEX and player type 2 but no SEEK_TO,
                        // and the receiver returns right after starting it.
                        audioServiceIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                        audioServiceIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                        startAudioIntent(audioServiceIntent);
                        return;
                    } else {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
                        showCacheStatus(status);
                        if (uri != null && audioCacheService != null && playlist != null) {
                            int progress = -1;
                            if (isCurrentTrackActive()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                audioCacheService.setProgressStatus(uri, progress, status);
                            } else {
                                audioCacheService.setStatus(uri, status);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                boolean isCurrentTrack = (uri != null && uri.length() > 0) && uri.equals(getCurrentUri());
                if (isCurrentTrack) {
                    // After 4500 ms the runnable prefers the service's playing or paused state
                    // over the cache status, and refreshes the menu items because the delete may
                    // have made download available again.
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // Replace the "deleted" text with the real status after a while
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                                        showCacheStatus(status);
                                    } else if (audioService.isPaused()) {
                                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                                        showCacheStatus(status);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadItems();
                            }
                        }, 4500L);
                    }
                    // The toast confirms the deletion immediately, independent of the delayed
                    // status refresh.
                    Toast.makeText(Podcast28209_Episode.this, context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                boolean isCurrentTrack = (uri != null && uri.length() > 0) && uri.equals(getCurrentUri());
                if (isCurrentTrack) {
                    // A cancelled cache download shows CANCELLED and re-enables the download
                    // items.
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadItems();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                boolean isCurrentTrack = (uri != null && uri.length() > 0) && uri.equals(getCurrentUri());
                if (isCurrentTrack) {
                    // A non-empty ERROR_MESSAGE is shown through the error_message format;
                    // otherwise the generic ERROR status text appears.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                    boolean hasErrorMessage = (errorMessage != null && errorMessage.length() > 0);
                    if (hasErrorMessage) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadItems();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE identifies the file by the FILE extra, not FROM_URI, and its
                // STATUS must be a CacheStatus constant name for valueOf; a null status is
                // ignored.
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
                boolean isCurrentTrack = (uri != null && uri.length() > 0) && uri.equals(getCurrentUri());
                if (isCurrentTrack) {
                    String statusName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    /**
     * Handles file downloader broadcasts for the shown episode, updating the status text, the
     * progress bar and the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With a known total the text shows bytes of total and the progress bar is shown until
            // progress reaches the total; with a total of 0 only the byte count is shown.
            if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                boolean isCurrentTrack = (uri != null && uri.length() > 0) && uri.equals(getCurrentUri());
                if (isCurrentTrack) {
                    long progress = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES", 0L);
                    long max = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0L);
                    if (max > 0L) {
                        String text = TimeFormatter.formatProgress(context, progress, max,
                            context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(text);
                        // Byte counts are long while ProgressBar takes int, so both are converted
                        // to the same units before setting max and progress.
                        int progressUnits = TimeFormatter.toProgressUnits(progress);
                        int maxUnits = TimeFormatter.toProgressUnits(max);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxUnits);
                            downloadProgress.setProgress(progressUnits);
                            downloadProgress.setVisibility(progressUnits < maxUnits ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String statusText = TimeFormatter.formatBytes(
                            context,
                            progress,
                            context.getString(R.string.downloading_x_bytesize)
                        );
                        setStatusText(statusText);
                    }
                    updateDownloadItems();
                }
            } else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                boolean isCurrentTrack = (uri != null && uri.length() > 0) && uri.equals(getCurrentUri());
                if (isCurrentTrack) {
                    // A cancelled download shows CANCELLED, hides the progress bar and refreshes
                    // the menu items.
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                }
            } else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                boolean isCurrentTrack = (uri != null && uri.length() > 0) && uri.equals(getCurrentUri());
                if (isCurrentTrack) {
                    // Same error text rule as the cache error broadcast, plus hiding the progress
                    // bar.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                    boolean hasErrorMessage = (errorMessage != null && errorMessage.length() > 0);
                    if (hasErrorMessage) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateDownloadItems();
                }
            }
        }
    }

    {
        // Instance initializer: runs during construction, so the blink timer, updater and both
        // connections exist before onCreate and onStart use them.
        blinkTimer = new BlinkHelper(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // Each tick shows the view when blinkOn is set and hides it otherwise, then
                    // flips the flag; nothing happens before currentTimeView has been looked up.
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Stops once the bar field is null after onStop or the service is gone; while
                // paused it refreshes the bar once without rescheduling.
                if (seekBar != null && audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean isPlayingCurrentList = (playlist != null) &&
                            playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlayingCurrentTrack = isPlayingCurrentList &&
                            (audioService.currentTrackIndex == trackIndex);
                        // The bar is drawn only for this episode, but rescheduling depends only on
                        // the service playing.
                        if (isPlayingCurrentTrack) {
                            int position = audioService.getPosition();
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.formatTime(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };

        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder raw) {
                // The binder exposes the service through serviceReference; when get() yields null,
                // nothing is marked bound.
                AudioService service = (AudioService) ((ServiceBinder) raw).serviceReference.get();
                audioService = service;
                if (audioService != null) {
                    audioBound = true;
                    // The UI is synced before the playlist reconciliation below, then the menu is
                    // invalidated after it.
                    syncProgressUi();
                    if (playlist != null) {
                        Playlist activePlaylist = audioService.getPlaylist();
                        if (activePlaylist != null && activePlaylist.size() != 0) {
                            // Same playlist: adopt the service's instance so indices and the
                            // current item agree. A different one replaces the service's list only
                            // when the service is not preparing, playing or paused.
                            if (playlist.isSameAs(activePlaylist)) {
                                playlist = activePlaylist;
                            } else if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                    activePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                    activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        } else {
                            // A missing or empty service playlist simply receives this screen's
                            // playlist.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                        // The menu is rebuilt so onPrepareOptionsMenu sees the bound service.
                        supportInvalidateOptionsMenu();
                        // Reopening an episode that the service holds paused restarts the blink,
                        // provided the current items match.
                        if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                                audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    } else {
                        // Without a playlist of its own, the screen adopts the service's list when
                        // player type is 2 and its item class name matches this class or is
                        // contained in its name, then shows the current track.
                        Playlist activePlaylist = audioService.getPlaylist();
                        if (activePlaylist != null && activePlaylist.size() > 0 &&
                                audioService.getPlayerType() == 2) {
                            String className = Podcast28209_Episode.this.getClass().getName();
                            boolean canShowTrack = className.equals(activePlaylist.itemClassName) ||
                                className.contains(activePlaylist.classNamePart);
                            if (canShowTrack) {
                                playlist = activePlaylist;
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the audio fields are cleared; the request flag stays, so onStop still
                // unbinds.
                audioBound = false;
                audioService = null;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder raw) {
                // The cache service is switched to this screen's cache file first, so the status
                // and progress queries below read its entries.
                audioCacheService = (AudioCacheService) ((ServiceBinder) raw).serviceReference.get();
                cacheBound = true;
                if (audioCacheService != null) {
                    audioCacheService.switchCache("Podcast28209_cache.dat");
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(trackIndex);
                        if (currentTrack != null) {
                            refreshCacheStatus(currentTrack.uri);
                            if (audioService != null) {
                                boolean isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
                                boolean isPlayingThisTrack = isPlayingCurrentList &&
                                    (audioService.currentTrackIndex == trackIndex);
                                // Saved progress is restored only when the service is not on this
                                // track, because syncProgressUi already drew the live position.
                                if (!isPlayingThisTrack) {
                                    restoreSavedProgress(currentTrack.uri);
                                }
                            } else {
                                restoreSavedProgress(currentTrack.uri);
                            }
                        }
                        // Menu items are refreshed now that cache status is available.
                        updateDownloadItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // After a disconnect the cache calls fall back to intents until the next bind.
                cacheBound = false;
                audioCacheService = null;
            }
        };
    }
}
