/*
 * Shows a podcast's episode list and relays the user's play, pause, download, share and
 * sound-setting choices to an AudioService and an AudioCacheService as intents or direct calls.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Podcast28210_PlaylistManager to load it from a file and waits for its broadcast. onStart binds
 * both services and registers four broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them in turn. The playlist, the two service references and the adapter's cache store
 * are shared by the receivers, the service connections and the CacheSyncTask, which re-syncs cache
 * and playback status into the rows. Track details are fetched behind a progress dialog and shown
 * in a second managed dialog, with their fields kept across recreation through the saved-instance
 * bundle.
 */
package com.mivorio.dev245803.app709073;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click handler for the player buttons and, through PlaylistAdapter, as the
 * handler for row taps and for building each row's context menu.
 */
public class Podcast28210 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Holds -1 until onCreate resolves it through ActivityRegistry; the share actions later pass
     * it to ActivityRegistry.getActivityName for their fallback text.
     */
    int themeIndex = -1;

    /**
     * The download and download-and-play entries of the item context menu are added only while
     * this is true; being static, the value is shared by every instance.
     */
    private static boolean downloadOptionsEnabled = false;
    /**
     * Sound-setting request carried across the write-settings and storage-permission round trips:
     * 1 ringtone, 2 notification, 3 alarm, or -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the item waiting to be set as a sound, paired with pendingRequestCode; -1
     * when nothing is pending.
     */
    private int pendingRequestType = -1;

    /**
     * Recycler showing one row per playlist item; its adapter is created lazily by updateAdapter
     * and is cast to PlaylistAdapter wherever the cache store or playlist is swapped.
     */
    protected RecyclerView episodeList;
    /**
     * Also used by savePosition and updateAdapter to store and restore the first visible row
     * across visits.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Overwritten from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * startProgressWhenReady records that a refresh spinner was asked for before the refresh menu
     * item existed; needRefreshAction decides whether that menu item is kept at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; when true the playlist
     * is loaded, expanded and saved through Podcast28210_PlaylistManager instead of being built in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * The list shown and handed to AudioService; it is replaced by the service's own instance when
     * both describe the same list, and by the manager's result after a load or expand.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore cacheData;

    /**
     * Reused by setRepeatMode so rapid repeat taps replace the visible message instead of queueing
     * a new toast each time.
     */
    private Toast toast = null;
    /**
     * Looked up on demand; onStop drops seekBar and trackTitleView so the next use looks them up
     * again.
     */
    private SeekBar seekBar;
    /**
     * Found lazily with findViewById by the position broadcast, progressUpdater, timeBlinker and
     * access$5100.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;

    /**
     * Last error text shown in the track-title view; saved and restored with the instance so the
     * message survives recreation.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Flipped on each timeBlinker tick to alternate the time view between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the main thread, so runnables posted by showTrackInfo and onPrepareDialog touch
     * views on that thread even when called from a background task.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    //region Dialogs
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog; captured in onSaveInstanceState while that
     * dialog shows, restored in onCreate and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text shown by dialog 2; showTrackInfo and access$2000 fill
     * them, and they are saved and restored under the matching bundle keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 shows; a non-null value after
     * recreation counts as a fetch in progress and is saved as GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared with a live item's URI by differsFromLastBad; when they match the network fetch is
     * skipped and empty metadata is shown. Declared volatile because it may be read and written
     * from different threads, and saved in the instance bundle.
     */
    volatile String lastBad7Html;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    //endregion

    private int unusedFlagsW = 0xDFFFFFFF;
    private int unusedFlagsX = 0xDFFFFFFF;

    /**
     * Service references come from the binders in the two ServiceConnections; the Requested flags
     * are set before bindService so a second onStart or playItem does not bind twice, and onStop
     * unbinds when either flag of a pair is set.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false, audioServiceBindRequested = false;

    /**
     * Also handed to the adapter as its CacheStore so rows can show download status.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound, cacheBindRequested;

    //region Ringtone Section ========================================================================
    private boolean ringtoneEnabled = false;
    //endregion

    //region Notification Section ====================================================================
    private boolean notificationSoundEnabled = false;
    //endregion

    //region Alarm Section ===========================================================================
    private boolean alarmSoundEnabled = false;
    //endregion

    //region Share Section ===========================================================================
    private boolean shareEnabled = false, showShareAction = false;
    //endregion

    //region Broadcast Section =======================================================================
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is registered in onStart only while its field is null and is unregistered and
     * nulled in onStop, which keeps registrations one-to-one.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reacts to playback broadcasts only while the bound service is playing this activity's
     * playlist, so another list's playback does not move this screen's seek bar or status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String extra;
            String action = intent.getAction();

            // Every branch below depends on this check; with no service or a different playlist
            // the broadcast is dropped.
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
                    // A state change can alter any row's playing indicator, so the whole list is
                    // redrawn.
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Missing extras count as position 0; the same value drives the seek bar
                        // and the formatted time text.
                        int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        // The time view may not have been looked up yet, or may be absent from the
                        // layout, so it is found here and null-checked before use.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                } else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
                    // Error text goes through setStatusText, which also stores it in statusText so
                    // it is restored after recreation.
                    extra = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                    if (extra != null) {
                        setStatusText(extra);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts whether or not this playlist is playing; the download,
     * already-cached and delete branches first check that the URI belongs to this playlist.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String extra;
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change for any cached item may change a row's badge, so the list is
                // redrawn.
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Both the finished-download and already-cached cases carry the source URI and may
                // ask for automatic playback.
                extra = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");

                if (extra != null && extra.length() > 0) {
                    int index;

                    if (playlist != null) {
                        // indexOf yields -1 when the URI is not in this playlist, and the -1
                        // default covers a missing playlist, so foreign files are ignored.
                        index = playlist.indexOf(extra);
                    } else {
                        index = -1;
                    }

                    // AUTOPLAY is set by the download-and-play context action when it had to go
                    // through an intent because the cache service was not bound.
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            // The service gets this playlist first so the TRACK_INDEX in the play
                            // intent refers to this list's order.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                        }

                        // The play command goes out through startService; startAudioService then
                        // binds if no binding exists or is pending, so the activity also gets the
                        // service reference.
                        Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
                                Podcast28210.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        startAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                // The deletion toast appears only when the removed file belongs to an item of this
                // playlist.
                if (extra != null && extra.length() > 0 && playlist != null && playlist.indexOf(extra) != -1) {
                    Toast.makeText(Podcast28210.this,
                            R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
                extra = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
                // Only the load of this activity's own cache file, the one named in switchCache,
                // triggers a re-sync and redraw.
                if (extra != null && extra.equals("Podcast28210_cache.dat")) {
                    // The new task replaces the field so onStop cancels the latest sync.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with an empty or missing message are not shown.
                extra = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                if (extra != null && extra.length() > 0) {
                    Toast.makeText(Podcast28210.this, extra, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the result broadcasts of SetRingtoneService, which setItemAsSound
     * starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    //endregion

    /**
     * Runs an AsyncTask that syncs the cache state of the playlist's episodes with the
     * audio service's current playback.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs in the background to bring the cache service's per-item records in line with files on
     * disk and with the audio service's playback, then redraws the list on the main thread only if
     * some record changed. It reads the activity's fields directly, and a new one is started after
     * each service connection and after the cache file loads.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object... args) {
            boolean needUpdate = false;
            String uri;
            AudioItem item;
            CacheItem cacheItem;
            CacheItem.CacheStatus status;
            boolean same;
            int index, len;
            boolean keepCache, autoDownload;

            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (playlist != null && audioCacheService != null) {
                // keepCache and autoDownload are read once per run, so a preference change applies
                // from the next sync.
                keepCache = CachePreferences.shouldDeleteUnused();
                autoDownload = CachePreferences.shouldDownloadQueued();

                if (audioService != null) {
                    // currentItem is the service's playing item only when the service holds this
                    // playlist; otherwise AudioItem.empty() is used as the comparison target.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled each time so onStop's cancel ends a long walk
                    // early.
                    for (index = 0, len = playlist.size();
                         index < len && !isCancelled();
                         index++) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            uri = item.uri;
                            same = item.isSameAs(currentItem);

                            if (audioCacheService.contains(uri)) {
                                cacheItem = audioCacheService.getItem(uri);

                                // A completed entry keeps its flag only when keepCache is true and
                                // the cache file still exists; with keepCache true and the file
                                // deleted, or with keepCache false, the flag is cleared and the
                                // row must be redrawn.
                                if (cacheItem.completed
                                        && !(keepCache
                                        && audioCacheService != null
                                        && uri != null
                                        && uri.length() > 0
                                        && new File(audioCacheService.getFilePath(uri)).exists())) {
                                    audioCacheService.setCompleted(uri, false);
                                    needUpdate = true;
                                }

                                status = cacheItem.status;

                                // Queued, downloadable, non-live items start downloading without
                                // autoplay, the same call the plain download menu entry makes.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!samePlaylist || !same) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }

                            // The row matching the service's current item takes its status from
                            // the service: STREAMING or PLAYING while playing, PAUSED when paused;
                            // any other state leaves the record as it is.
                            if (samePlaylist && same) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound only the completed-file check runs, using the
                    // same keepCache and file-exists rule as above.
                    for (index = 0, len = playlist.size();
                         index < len && !isCancelled();
                         index++) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            uri = item.uri;

                            if (audioCacheService.contains(uri) &&
                                    audioCacheService.getItem(uri).completed
                                    && !(keepCache
                                    && uri != null
                                    && uri.length() > 0
                                    && new File(audioCacheService.getFilePath(uri)).exists())) {
                                audioCacheService.setCompleted(uri, false);
                                needUpdate = true;
                            }
                        }
                    }

                }
            }

            // Boxed so onPostExecute can tell whether a redraw is needed.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            RecyclerView.Adapter adapter;

            // A cancelled run or one that changed nothing leaves the list alone.
            if (!isCancelled() && needUpdate && episodeList != null) {
                adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Toggles the visibility of the current time view on each tick.
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so the time text shows and
            // hides on alternate ticks.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text, then reschedules itself one
     * second later through the seek bar for as long as the service reports playing; once playback
     * stops the loop ends until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int seekPosition;
            String time;

            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text falls back to
                    // 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        time = TimeFormatter.formatTime(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);

                        time = "0:00";
                    }

                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(time);
                    }

                    // Posting on the seek bar means a detached seek bar is never touched after
                    // onStop nulls the field, because seekBar must be non-null to get here.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000l);
                    }
                }
            }
        }
    };

    /**
     * Builds the list, restores saved dialog and flag state, then either builds the playlist at
     * once or asks Podcast28210_PlaylistManager to load it, depending on whether the manager is
     * already busy and whether the playlist is expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast28210_activity_title);

        episodeList = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        episodeList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The list is vertical; the same manager object is used to save and restore the scroll
        // position.
        episodeList.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ActivityRegistry.getThemeIndex(this);
        }

        // True when the saved state shows a track-info fetch or dialog, which changes how old a
        // saved playlist may be when it is loaded.
        boolean restoredGettingInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A non-null parcel means a fetch was in flight when the activity was torn down.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoredGettingInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Reapplies the saved error text to the title view, not only to the field.
                setStatusText(statusText);
            }

            // These flags decide the refresh menu item and its spinner once onCreateOptionsMenu
            // runs.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation so a previous instance's autoplay request is not replayed.
        autoPlayPending = false;

        // Only when the manager is neither loading nor expanding does this instance start its own
        // work; otherwise it waits for the manager's broadcast.
        if (!Podcast28210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28210_track_types, R.array.Podcast28210_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is passed as the MAX_AGE_MILLISECS extra: DateUtils.DAY_IN_MILLIS,
                // 86,400,000 ms, normally, or 0 when the track-info state is being restored.
                loadPlaylist(!showingTrackInfo && !restoredGettingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built right here from the files, titles,
                // descriptions and types arrays, with MANUAL origin and repeat off, and shown
                // through updateAdapter without any manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Podcast28210/podcast_playlist_709073_245803_28210";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Podcast28210_track_files, R.array.Podcast28210_track_titles, R.array.Podcast28210_track_descriptions, R.array.Podcast28210_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                resourceExpander.shuffleMode = getPlayOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28210_Episode";
                playlist = resourceExpander.build();

                updateAdapter();
            }
        } else {
            // While the manager is busy, only a fresh launch computes the expandable flag; a
            // restored instance keeps the values it saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28210_track_types, R.array.Podcast28210_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner is shown or deferred until the menu exists.
            if (Podcast28210_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can return null, so the rotation is read only when a display is
            // available.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Stores the list position and playback details each time the screen leaves the foreground,
     * and clears the retaining flag.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On coming back from the stopped state, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED leads to a new expansion, SAVED to a load that accepts a
     * file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast28210_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Tears down in a fixed order: save the playlist unless the manager is already saving or
     * expanding, cancel the sync task, unbind the audio service, detach the cache store from the
     * adapter before unbinding the cache service, unregister all receivers, then forget cached
     * views and stop the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Podcast28210_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption lets the task's loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The requested flag is included because a bind may be pending without a connection yet,
        // and it still has to be released.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter stops reading cache status here so its rows do not use a service that is
        // about to be unbound.
        RecyclerView.Adapter adapter = episodeList.getAdapter();

        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCacheStore((CacheStore) null);
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are forgotten so they are found again on the next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Saves dialog, status and refresh flags under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an in-flight fetch stores its item, so a restored instance treats a present parcel
        // as a fetch to resume.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is actually showing and its view
        // exists; otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The go-to-current-track item is visible only when the bound service holds this same playlist
     * and the playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean samePlaylist;
        int currentIndex;
        MenuItem goCurrentItem = menu.findItem(R.id.goto_current_track);

        if (goCurrentItem != null) {
            if (playlist != null && audioService != null) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();

                goCurrentItem.setVisible(samePlaylist && currentIndex != -1);
            } else {
                goCurrentItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu, keeps or removes share and refresh according to the flags, and
     * starts a spinner that was requested before the refresh item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshMenuItem is only set here, so startRefreshAnimation before this point just
        // records the request in startProgressWhenReady.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar actions; anything not consumed falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final AudioItem current;
        String text;
        Intent shareIntent;

        String streamTitle;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.share:
                // With an active service the share text is the now-playing text plus the current
                // item's URI, for example now playing "Song" gives the listening_to text for
                // "Song" followed by a space and the URI.
                if (audioService != null && audioService.isActive()) {
                    streamTitle = audioService.getNowPlayingText();

                    if (streamTitle != null && streamTitle.length() > 0
                            && !streamTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, streamTitle);
                    } else {
                        text = "";
                    }

                    current = audioService.getCurrentItem();
                    if (current != null) {
                        if (text.length() > 0) {
                            text = text + " " + current.uri;
                        } else {
                            text = current.uri;
                        }
                    }
                } else {
                    // Without active playback the text is built from the playlist's current item,
                    // if there is one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    } else {
                        text = "";
                    }
                }

                // An empty text falls back to the listening_to message with the activity's name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ActivityRegistry.getActivityName(this, themeIndex));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Saves the scroll position before asking the manager to expand the playlist, so
            // updateAdapter can scroll back to it afterwards.
            case R.id.refresh:
                savePosition();
                refreshPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                break;

            case R.id.shuffle_mode_off:
                break;

            // Repeat entries set the mode on the service and playlist and persist it, with no
            // toast because no message is passed.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Opens the episode screen for the service's current track only when the service holds
            // this playlist and a current index is set; otherwise a toast explains there is no
            // current track.
            case R.id.goto_current_track:
                boolean samePlaylist;
                int currentIndex;

                if (playlist != null && audioService != null) {
                    samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();

                    if (!samePlaylist || currentIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, Podcast28210_Episode.class);
                        // CLEAR_TOP brings an existing episode screen to the front instead of
                        // stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        // The playlist is published through
                        // Podcast28210_PlaylistManager.setLoadedPlaylist before the episode screen
                        // starts.
                        Podcast28210_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        // Unhandled items, including the shuffle entries, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the player buttons; play always hands this playlist to the service, while prev and
     * next move the service only when it already plays this list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast28210.this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    int trackToPlay = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackToPlay);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Podcast28210.this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Podcast28210.this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing another list, or none, prev and next only move this
                // playlist's own cursor and redraw the rows, leaving playback untouched.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, Podcast28210.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        final RecyclerView.Adapter adapter;

                        playlist.previous();

                        adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast28210.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        final RecyclerView.Adapter adapter;

                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast28210.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles the repeat mode and shows a toast: OFF becomes ONE_TRACK, ONE_TRACK
                // becomes ALL_TRACKS, and ALL_TRACKS becomes OFF; with no playlist or no mode set
                // the cycle starts from OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A negative index, such as the recycler's -1 for no position, is ignored; otherwise the
     * episode screen is opened for that index after the playlist is published through
     * setLoadedPlaylist.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast28210_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);

            Podcast28210_PlaylistManager.setLoadedPlaylist(playlist);

            // The launch is wrapped in an ActivityIntentAction and handed to
            // AdLoader.showInterstitial rather than started directly.
            AdLoader.showInterstitial(this, new ActivityIntentAction(this, intent));
        }
    }

    /**
     * Context menu group ids select the action in onContextItemSelected, while each entry's item
     * id carries the playlist index it applies to.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAYNOW = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Builds a row's menu from the item's cache status and playback state. A downloadable remote
     * item that is not cached gets download, cancel, stream, pause, stop and rewind entries chosen
     * by its cache status; a local or cached item gets play, pause, stop, rewind and delete
     * entries chosen by the playlist's playbackState. Track info is added for every valid index
     * and share when enabled; without a bound cache service only those two appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        CacheItem.CacheStatus status;
        String uri;
        AudioItem currentItem;
        boolean show, samePlaylist, current;
        AudioService.PlaybackState playlistState;

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                currentItem = playlist.getItem(index);

                if (currentItem != null) {
                    menu.setHeaderTitle(currentItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null) {
                    // This branch is only for downloadable, non-local items the cache does not
                    // already hold.
                    if (currentItem != null && currentItem.isDownloadable()
                            && !currentItem.isLocal()
                            && !audioCacheService.isCached(currentItem.uri)) {
                        if (downloadOptionsEnabled) {
                            uri = currentItem.uri;
                            // Download entries are hidden while the item is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING; download-and-play is also hidden while it is
                            // STREAMING.
                            show = audioCacheService != null
                                    && ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING);

                            if (show) {
                                if (audioCacheService.getStatus(currentItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                    menu.add(GROUP_DOWNLOAD_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                            }
                        }

                        uri = currentItem.uri;
                        // Cancel appears only during an active download.
                        show = audioCacheService != null
                                && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;

                        if (show) {
                            menu.add(GROUP_DOWNLOAD_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                        }

                        uri = currentItem.uri;
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        show = audioCacheService != null
                                && ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING);

                        if (show) {
                            menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                        }

                        // An item counts as current only when the service holds this playlist and
                        // the index is the playlist's current one.
                        samePlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                        current = samePlaylist && playlist.isCurrent(index);

                        if (current && audioService.isPlaying()) {
                            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop needs the current item playing or paused; rewind additionally needs
                        // a position past 0. For other items rewind depends on the stored progress
                        // instead.
                        if (current && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getProgress(currentItem.uri) > 0) {
                                menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        samePlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                        current = samePlaylist && playlist.isCurrent(index);
                        // Unlike the branch above, the state here is read from the playlist's
                        // playbackState, not queried from the service.
                        playlistState = playlist.playbackState;

                        // Play is offered unless this row is the current item and already playing.
                        if (!current || playlistState != AudioService.PlaybackState.Playing) {
                            menu.add(GROUP_PLAYNOW, index, 0, R.string.audio_context_menu_play);
                        }

                        if (current) {
                            if (playlistState == AudioService.PlaybackState.Playing
                                    || playlistState == AudioService.PlaybackState.Preparing) {
                                menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                            }

                            if (playlistState != AudioService.PlaybackState.Stopped) {
                                menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                            }

                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getProgress(currentItem.uri) > 0) {
                                menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete is offered only for items the cache reports as stored.
                        if (currentItem != null && audioCacheService.isCached(currentItem.uri)) {
                            menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }

                // Track info is added for every valid index, regardless of cache status.
                menu.add(GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);

                if (shareEnabled) {
                    menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The entry's item id is the playlist index set in onCreateItemContextMenu and the group id
     * picks the action; an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex;
        boolean samePlaylist;
        boolean current;
        boolean handled = true;
        boolean rewound;
        Intent shareIntent, cacheIntent;
        String text;
        RecyclerView.Adapter adapter;
        AudioItem selectedItem;

        selectedIndex = item.getItemId();

        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE:
                    // Sound settings need two permissions in sequence: write-settings first,
                    // through the system settings screen on API 23 and up, then storage through
                    // handleStoragePermission; codes 1, 2 and 3 stand for ringtone, notification
                    // and alarm.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, selectedIndex);
                        } else {
                            requestWriteSettings(1, selectedIndex);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, selectedIndex);
                        } else {
                            requestWriteSettings(2, selectedIndex);
                        }
                    }
                    break;

                case GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, selectedIndex);
                        } else {
                            requestWriteSettings(3, selectedIndex);
                        }
                    }
                    break;

                // Shares a description of the selected item built by buildNowPlayingText, with a
                // toast instead when the playlist or item is missing.
                case GROUP_SHARE:
                    if (shareEnabled) {
                        shareIntent = null;

                        if (playlist != null) {
                            selectedItem = playlist.getItem(selectedIndex);
                            if (selectedItem != null) {
                                text = buildNowPlayingText(selectedItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityRegistry.getActivityName(this, themeIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The item is stored and progress dialog 3 is shown; onPrepareDialog for id 3 then
                // starts the fetch that fills the details.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();

                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // With the cache service bound the download starts directly with autoplay;
                // otherwise an intent starts the service with AUTOPLAY true, and the DOWNLOADED
                // broadcast later triggers playback in AudioCacheServiceReceiver.
                case GROUP_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as download-and-play but with autoplay off, so the file is only stored.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case GROUP_DOWNLOAD_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                // Streaming and playing share playItem, which resumes from the cache's stored
                // progress when there is some.
                case GROUP_STREAM:
                    playItem(selectedIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PLAYNOW:
                    playItem(selectedIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only to the service's current item of this playlist; other
                // rows ignore the request.
                case GROUP_PAUSE:
                    samePlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    current = samePlaylist && playlist.isCurrent(selectedIndex);

                    if (samePlaylist && current) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_STOP:
                    samePlaylist = audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist());
                    current = samePlaylist && playlist.isCurrent(selectedIndex);

                    if (samePlaylist && current) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;

                // For the playing item the service seeks to 0 and the stored progress is reset;
                // for other items only the stored progress is reset, which needs the cache
                // service. The list is redrawn only when something was reset.
                case GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        rewound = false;

                        samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        current = samePlaylist && playlist.isCurrent(selectedIndex);

                        if (samePlaylist && current) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            }

                            rewound = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                                rewound = true;
                            }
                        }

                        if (rewound) {
                            adapter = episodeList.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes to the bound cache service or, if not bound, through a DELETE
                // intent; the DELETED broadcast then shows a toast.
                case GROUP_DELETE:
                    if (playlist != null) {
                        selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * autoPlayPending asks for index 0 to play once the service and playlist are ready; the
     * service connection and updateAdapter clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * On connection the service is taken from the binder's serviceReference. A service with no
     * playlist, or an empty one, receives this playlist; a service already playing the same list
     * keeps its instance, which this screen and the adapter then adopt so indexes and state agree.
     * A cache sync and any pending autoplay follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName compName, IBinder rawBinder) {
            Playlist currentPlaylist;

            audioService = (AudioService)((ServiceBinder) rawBinder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Adopting the service's object means later index changes made by the
                        // service are seen here without copying.
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        final RecyclerView.Adapter adapter = episodeList.getAdapter();

                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(currentPlaylist);
                        }
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                if (autoPlayPending) {
                    playItem(0);
                    autoPlayPending = false;
                }
            }

            // The options menu is rebuilt because go-to-current-track visibility depends on the
            // service reference.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared here; onStop still performs the unbind.
        @Override
        public void onServiceDisconnected(ComponentName compName) {
            audioServiceBound = false;
        }
    };

    /**
     * Connects the cache service, points it at this activity's cache file, lets the rows read it
     * as their cache store and starts a sync. The LOADED broadcast that follows for the same file
     * name starts another sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
            cacheBound = true;

            // The file name must match the one checked in the LOADED branch of
            // AudioCacheServiceReceiver, or that re-sync never fires.
            audioCacheService.switchCache("Podcast28210_cache.dat");

            if (audioService != null
                    && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            final RecyclerView.Adapter adapter = episodeList.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheStore(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        // On an unexpected disconnect the adapter loses its cache store so rows stop reading from
        // the service.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            final RecyclerView.Adapter adapter;

            cacheBound = false;
            cacheData = null;

            adapter = episodeList.getAdapter();

            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheStore((CacheStore) null);
            }
        }
    };

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Remembers the pending sound request, then asks the user before opening the system
     * write-settings screen for this package; the result arrives in onActivityResult with request
     * code 50. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(int what, int data) {
        pendingRequestCode = what;
        pendingRequestType = data;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
                        int REQUEST_CODE = 50;

                        startActivityForResult(intent, REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        );
    }

    /**
     * Both buttons share one click listener, which branches on the button id; a back-press cancel
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener dialogClickListener,
                                      DialogInterface.OnCancelListener dialogCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, dialogClickListener)
                .setNegativeButton(R.string.cancel, dialogClickListener)
                .setOnCancelListener(dialogCancelListener)
                .create()
                .show();
    }

    /**
     * For request code 50, a grant continues with the storage permission step for the pending
     * request; a refusal drops it. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int REQUEST_CODE = 50;

        switch (requestCode) {
            case REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestType != -1) {
                        handleStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound kinds passed by handleStoragePermission; a grant sets the
     * pending item as that sound. The pending request is cleared afterwards whether granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which can happen when the request is interrupted, counts
                // as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * With storage permission already held the sound is set at once and the pending request
     * cleared. Otherwise it is requested, after a rationale dialog when the platform asks for one;
     * the rationale path uses pendingRequestCode as the request code and the direct path uses
     * what, which here hold the same value.
     */
    private void handleStoragePermission(int what, int data) {
        pendingRequestCode = what;
        pendingRequestType = data;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast28210.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }

                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, what);
            }
        } else {
            switch (what) {
                case 1:
                    setItemAsSound(data, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(data, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(data, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not live and that a ringtone is only set on a device with a phone,
     * then starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int selectedIndex, int soundType) {
        final TelephonyManager telephonyManager;
        final boolean isPhone;
        AudioItem selectedItem;
        Intent intent;
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                selectedItem = playlist.isValidIndex(selectedIndex) ? playlist.getItem(selectedIndex) : null;

                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                            Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream,
                                            soundTypeName(soundType)),
                                    Toast.LENGTH_LONG).show();
                    } else {
                        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; only a device reporting
                        // PHONE_TYPE_NONE is treated as having none, and that refusal applies only
                        // to ringtones.
                        isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; every caller in this class
     * passes one of those three, and any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        String val;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                val = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                val = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                val = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return val;
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog
     * shown while details are fetched; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        ProgressDialog pd;

        switch (id) {
            //region Track Info

            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing routes clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;

            case 3: {
                pd = new ProgressDialog(this);
                d = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch, forgets the item and
                // removes the dialog; with no task running the cancel changes nothing else.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
            } break;

            //endregion

            default:
                d = super.onCreateDialog(id);
        }

        return d;
    }

    /**
     * Runs on every showDialog. For id 2 it copies the trackInfo fields into the view, hiding each
     * optional section when its text is empty. For id 3 it starts the fetch suited to the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View labelView, lineView;

        switch (id) {
            //region Track Info

            case 2: {
                // The view is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section has a heading, a divider line and a text view; all
                    // three are shown together when the text is non-empty and set to GONE together
                    // when it is empty. Artist, album, year, stream status and description follow
                    // this pattern.
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it takes
                            // effect after the description text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)  {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            case 3: {
                // Picks the fetch by item type: live items use CachedTrackInfoTask unless their
                // URI matches lastBad7Html, assets use AssetTrackInfoTask on a file descriptor
                // from the asset manager, and every other item uses PlaylistLoadTask with its URI.
                AudioItem currentItem = pendingTrackInfoItem;

                if (currentItem != null) {
                    if (currentItem.source.isLive()) {
                        if (differsFromLastBad(currentItem.uri)) {
                            pendingTrackInfoItem = currentItem;

                            Podcast28210StreamStatusCallback liveCallback = new Podcast28210StreamStatusCallback(this, currentItem);
                            CachedTrackInfoTask cachedTask = new CachedTrackInfoTask(liveCallback);
                            trackInfoTask = cachedTask;
                            cachedTask.execute(new String[]{currentItem.uri});
                        } else {
                            // A matching URI skips the network fetch and shows empty metadata at
                            // once.
                            showTrackInfo(currentItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = currentItem;

                        Podcast28210TrackInfoCallback callback = new Podcast28210TrackInfoCallback(this, currentItem);

                        if (currentItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String uri = currentItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                // A non-empty folder is prefixed, so folder "audio" and URI
                                // "a.mp3" give "audio/a.mp3"; an empty or missing folder leaves
                                // "a.mp3".
                                String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Podcast28210ShowBasicTrackInfo(this, currentItem));
                                }
                            }
                        } else {
                            PlaylistLoadTask loadTask = new PlaylistLoadTask(callback);
                            trackInfoTask = loadTask;
                            loadTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // With no pending item, an error runnable is posted rather than starting a
                    // fetch.
                    if (handler != null) {
                        handler.post(new Podcast28210ShowTrackInfoError(this));
                    }
                }
            } break;

            //endregion
        }
    }

    /**
     * True only for a non-null URI that is not equal to lastBad7Html; a null URI gives false, so
     * such a live item shows empty metadata.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Clears fetch state at once, then on the main thread removes the progress dialog, fills the
     * trackInfo fields from the item and metadata and opens dialog 2. Metadata with a song title
     * gives the item title, two line separators and the song; the status text has five lines:
     * online state, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The check compares against the StreamMetadata.empty() object by identity, so
                    // only that exact object takes the else branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String eol = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast =
                                (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + eol
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + eol
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + eol
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New details always start at the top of the scroll view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Reads the default play mode, binds the audio and cache services unless already bound or
     * pending, and registers the four receivers for cache, playback, ringtone and playlist-manager
     * broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // cacheBindRequested is set before binding so a second onStart before the connection
        // arrives does not bind again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, Podcast28210.this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //region Register cache service broadcast receiver ===========================================

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
            // The default category is added to each filter alongside the actions.
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        //endregion

        //region Register audio service broadcast receiver ===========================================

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        //endregion

        //region Register ringtone service broadcast receiver ========================================

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        //endregion

        //region Register Playlist Manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        //endregion
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with repeat off and the current play order, sync it into the service and rebind the adapter;
     * LOADED also saves it and EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String status;
            boolean serviceLive;
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one: the service counts as live when it has no playlist or the same
                // list.
                serviceLive = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlayOrder();

                newPlaylist = Podcast28210_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after the field is replaced, so syncServicePlaylist sees the new object
                    // as this activity's playlist.
                    syncServicePlaylist(playlist);

                    updateAdapter();

                    // Only the LOADED branch saves the adopted playlist back through the manager.
                    savePlaylist();

                    if (serviceLive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceLive = audioService != null &&
                        (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlayOrder();

                newPlaylist = Podcast28210_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (serviceLive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * selected when the new playlist matches the one it is playing.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        Playlist oldPlaylist;
        AudioItem currentItem;
        int newIndex;

        // When the service already holds a different object, the new playlist is handed over only
        // if it describes the same list; then the service's current index is carried over, or
        // found again by item and then by URI. For example, with the service on item X at index 3
        // and X at index 5 in the new list, index 5 becomes current. The playback state is always
        // copied from the service.
        if (audioService != null && newPlaylist != null) {
            oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Both callers have already stored newPlaylist in the playlist field, so this test
                // separates a foreign service playlist from the object just adopted.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    newIndex = oldPlaylist.getCurrentIndex();

                    // If there is no current item, or it isn't the track the service holds,
                    // look up the service's track in the new playlist.
                    if (newIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);

                            if (newIndex == -1) {
                                // If the item itself is not found, its URI is tried, which matches
                                // entries rebuilt with the same source.
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * -1 means no swatch color, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchDiscrim) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed; the requested flag stops a
     * second bind until onStop or the connection resets it.
     */
    private void startAudioService() {
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Supplies the shuffle mode used when the playlist is built, reloaded or expanded, and the
     * shuffle indicator compares against it.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * Applies the mode to the service and to the playlist, persists its name under REPEAT_MODE in
     * the shared preference file and, when a message is given, shows it in the reused toast.
     * commit writes synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        SharedPreferences prefs;
        SharedPreferences.Editor ed;

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        //region SharedPreferences
        prefs = getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        //endregion

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * With a title, the text is the title, then any of artist, album and formatted date in
     * parentheses joined by commas, then the URI. For example title "Ep 1", artist "Ann", no album
     * and a date give "Ep 1 (Ann, <date>) <uri>". Without a title only the URI is used; the result
     * is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String val = "";
        String artist, album, date;
        boolean hasArtist, hasAlbum, hasDate;

        if (selectedItem != null && selectedItem.title != null
                && selectedItem.title.length() > 0) {
            val = selectedItem.title;

            artist = selectedItem.artist;
            album = selectedItem.album;
            date = selectedItem.date;
            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasDate = date != null && date.length() > 0;

            if (hasArtist || hasAlbum || hasDate) {
                val += " (";

                if (hasArtist) {
                    val += artist;

                    if (hasAlbum) {
                        val += ", " + album;
                    }

                    if (hasDate) {
                        // Dates go through DateParser and are shown as an abbreviated date without
                        // time, in the device locale.
                        val += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    val += album;

                    if (hasDate) {
                        val += ", " + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    val += DateUtils.formatDateTime(this,
                            DateParser.parse(date).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }

                val += ")";
            }

            if (val.length() > 0) {
                val += " ";
            }

            val += selectedItem.uri;
        } else {
            if (selectedItem != null
                    && selectedItem.uri != null
                    && selectedItem.uri.length() > 0) {
                val = selectedItem.uri;
            } else {
                val = "";
            }
        }

        return getString(R.string.listening_to, val);
    }

    /**
     * Makes the index current, looks the item up through the adapter and, if both item and service
     * exist, gives the service this playlist and sends a play command; a stored cache progress of
     * 0 or more is passed as SEEK_TO so playback resumes there.
     */
    private void playItem(int selectedIndex) {
        int seekPosition;

        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        RecyclerView.Adapter adapter = episodeList.getAdapter();
        AudioItem currentItem = adapter != null
                ? (AudioItem) ((PlaylistAdapter) adapter).getItem(selectedIndex)
                : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast28210.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", selectedIndex);

            if (audioCacheService != null) {
                seekPosition = audioCacheService.getProgress(currentItem.uri);

                // A negative progress means none is stored, and no seek extra is sent.
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekPosition);
                }
            }

            startService(playIntent);

            // The title view is dropped so the next status update looks it up again.
            trackTitleView = null;

            // If the service is not bound yet, the play intent is also used to bind, so the
            // reference arrives in audioServiceConnection.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on first use or hands the existing one the new playlist and cache store,
     * scrolls to the row saved by savePosition and, if autoplay is pending, may start index 0;
     * without a recycler it does nothing.
     */
    private void updateAdapter() {
        SharedPreferences prefs;

        if (episodeList != null) {
            RecyclerView.Adapter adapter = episodeList.getAdapter();

            if (adapter == null) {
                episodeList.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist,
                        audioCacheService,
                        R.layout.podcast_list_row_podcast28210));
            } else {
                adapter = episodeList.getAdapter();

                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);

                    if (audioCacheService != null) {
                        ((PlaylistAdapter) adapter).setCacheStore(audioCacheService);
                    }
                }
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Row 0 is used when no position was saved.
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay starts only when the service is preparing, or is paused on a different
                // playlist; either way the pending flag is cleared afterwards.
                if (audioService.isPreparing()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playItem(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Puts a progress bar in the refresh item's action view, or records the request when the menu
     * has not been created yet so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start so a later menu creation does not show a spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the text first so it survives recreation even when the title view cannot be found.
     */
    private void setStatusText(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Gives "podcast_event": "Podcast" is lower-cased to "podcast" and "_event" is appended.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built only from the key, origin, play order, repeat mode and item class
     * through setLoadedPlaylist, then asks the manager to expand it from the resource arrays and
     * save it to Podcast28210_playlist.json, showing the spinner until an EXPANDED or ERROR
     * broadcast arrives.
     */
    private void refreshPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast28210_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Podcast28210/podcast_playlist_709073_245803_28210";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28210_Episode";
        Podcast28210_PlaylistManager.setLoadedPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28210_track_files);
        serviceIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28210_track_titles);
        serviceIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28210_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28210_track_types);
        serviceIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28210_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load Podcast28210_playlist.json, passing intervalMillis as
     * MAX_AGE_MILLISECS; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long intervalMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.action.LOAD",
                null, this, Podcast28210_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28210_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", intervalMillis);
        startService(serviceIntent);
    }

    /**
     * The current playlist is published through setLoadedPlaylist before the SAVE intent is sent,
     * so the manager is given this instance to write to the same file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.action.SAVE",
                null, this, Podcast28210_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28210_playlist.json");
        Podcast28210_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stores the first fully visible row, with the recycler's NO_POSITION (-1) stored as 0, plus
     * the playlist's playback state and current index in this activity's preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            pos = pos == RecyclerView.NO_POSITION ? 0 : pos;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28210_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * True only when both references exist and the service holds the same list as this screen,
     * judged by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the shared navigationHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    //region Static accessors

    static void access$2000(Podcast28210 podcast, AudioItem item, StreamMetadata metadata) {
        // Fills the trackInfo fields from an item and its metadata in the same way as
        // showTrackInfo, but without posting, resetting the scroll offset or opening a dialog.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String eol = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                podcast.trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            } else {
                podcast.trackInfoTitle = item.title;
            }

            podcast.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? podcast.getString(R.string.metadata_status_online)
                            : podcast.getString(R.string.metadata_status_offline))
                    .append(eol)
                    .append(podcast.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(eol)
                    .append(podcast.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)))
                    .append(eol)
                    .append(podcast.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners)))
                    .append(eol)
                    .append(podcast.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoShoutcast = "";
        }

        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.description;
    }

    static boolean access$2100() {
        return false;
    }

    /**
     * True when the cache service is bound, the URI is non-empty and its cache file exists on
     * disk, the same test CacheSyncTask uses.
     */
    static boolean access$2200(Podcast28210 podcast, String uri) {
        return podcast.audioCacheService != null && uri != null && uri.length() > 0
                && new File(podcast.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Formats a position with TimeFormatter, as the position broadcast does.
     */
    static String access$2500(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Forwards to showTrackInfo, which does its dialog work on the main thread through the
     * handler.
     */
    static void access$2600(Podcast28210 podcast, AudioItem item, StreamMetadata metadata) {
        podcast.showTrackInfo(item, metadata);
    }

    /**
     * Forwards to syncServicePlaylist with the given playlist.
     */
    static void access$2700(Podcast28210 podcast, Playlist playlist) {
        podcast.syncServicePlaylist(playlist);
    }

    static boolean access$2800() {
        return false;
    }

    static boolean access$3300() {
        return true;
    }

    static Playlist.RepeatMode access$3600() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Clears the pending sound request code and returns the value it now holds, -1.
     */
    static int access$3900(Podcast28210 podcast) {
        podcast.pendingRequestCode = -1;
        return -1;
    }

    static boolean access$4100() {
        return false;
    }

    /**
     * Clears the pending item index and returns the value it now holds, -1.
     */
    static int access$4200(Podcast28210 podcast) {
        podcast.pendingRequestType = -1;
        return -1;
    }

    /**
     * Resets the dialog scroll offset and returns the new value, 0.
     */
    static int access$4400(Podcast28210 podcast) {
        podcast.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Forgets the item whose details were being fetched and returns the new value, null.
     */
    static AudioItem access$4600(Podcast28210 podcast) {
        podcast.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Forgets the fetch task without cancelling it and returns null.
     */
    static TrackInfoTask access$4800(Podcast28210 podcast) {
        podcast.trackInfoTask = null;
        return null;
    }

    /**
     * Sets the time text, looking up the view first if it has not been found yet.
     */
    static void access$5100(Podcast28210 podcast, String text) {
        if (podcast.timeCurrentView == null) {
            podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
        }

        if (podcast.timeCurrentView != null) {
            podcast.timeCurrentView.setText(text);
        }
    }

    /**
     * Starts a new cache sync and stores it in the field, so onStop cancels this latest run.
     */
    static void access$5700(Podcast28210 podcast) {
        podcast.cacheSyncTask = podcast.new CacheSyncTask();
        if (podcast.cacheSyncTask != null) {
            podcast.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Plays index 0 through playItem.
     */
    static void access$6400(Podcast28210 podcast) {
        podcast.playItem(0);
    }

    /**
     * Clears the pending autoplay request and returns the new value, false.
     */
    static boolean access$6500(Podcast28210 podcast) {
        podcast.autoPlayPending = false;
        return false;
    }

    /**
     * Forgets the cache data reference and returns the new value, null.
     */
    static CacheStore access$6600(Podcast28210 podcast) {
        podcast.cacheData = null;
        return null;
    }

    //endregion
}
