/*
 * Shows a podcast episode list in a RecyclerView and connects it to three services: a playback
 * service, a download-cache service and a playlist manager that loads, expands and saves the
 * playlist file. Playlists arrive from the manager through broadcasts and are read from its static
 * current-playlist slot. They are stored in the playlist field and pushed into the adapter. They
 * go to the playback service, with player type 2, only when that service is idle or already holds
 * an equivalent playlist. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters them, so all service and broadcast traffic happens between those
 * two calls. Context-menu entries carry the action in their group id and the playlist index in
 * their item id.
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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the transport-button click listener and the adapter's episode-click and context-menu
 * callbacks, so the same activity handles taps on the control bar and on individual rows.
 */
public class Podcast28212 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the playlist file that every load, save and expand request to the playlist manager
     * carries.
     */
    private final static String PLAYLIST_FILE = "Podcast28212_playlist.json";
    /**
     * Cache index selected with switchCache when the cache service connects; the LOADED broadcast
     * is acted on only when it names this file.
     */
    private final static String CACHE_FILE = "Podcast28212_cache.dat";
    private final static String ANALYTICS_PREFIX = "Podcast";
    /**
     * Managed dialog ids used with showDialog, removeDialog and onPrepareDialog; the progress
     * dialog starts the info fetch, and the info dialog replaces it when the fetch finishes.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_INFO = 3;
    /**
     * Request code for the system write-settings screen; it is kept apart from the permission
     * request codes 1 to 3, which are also the set-as types.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, status text and refresh state survive recreation.
     */
    private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BUNDLE_ERROR = "LastBad7Html";
    private final static String BUNDLE_TRACK_ITEM = "GettingTrackInfo";
    private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String BUNDLE_STATUS_TEXT = "StatusText";
    private final static String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Replaced in onStart with the default play mode from the podcast preferences.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * A set-as request (1 ringtone, 2 notification, 3 alarm) and its playlist index, kept while
     * permission dialogs or the settings screen are open; -1 in both means nothing is pending, and
     * every exit path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private AudioService audioService;
    /**
     * audioBound becomes true only in onServiceConnected, while audioBindRequested is set as soon
     * as bindService is called; together they stop a second bind and tell onStop to unbind even
     * before the connection arrives.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Consumed and cleared by updateAdapter and by the audio connection callback, which start
     * playback at index 0 when it is set.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True when the track resources need expanding by the playlist manager; it decides between
     * loading the saved file and building the list directly from resources, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; a
     * null field means the receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Shared by updateAdapter, which restores the saved scroll row, and savePreferences, which
     * records it.
     */
    protected LinearLayoutManager layoutManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheStore cacheStore;
    private AudioServiceReceiver audioReceiver;
    private Toast toast = null;
    /**
     * Background reconciliation of cache statuses; it is replaced on each restart trigger and
     * cancelled in onStop.
     */
    private CacheStatusTask cacheTask;
    /**
     * Same bound/requested pair as for the audio service, but for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Views looked up lazily with findViewById; onStop nulls trackTitleView and seekBar, so the
     * next use looks them up again.
     */
    private TextView trackTitleView;
    private View trackInfoView;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private int positionMarker = 0xDFFFFFFF;
    private int durationMarker = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view; it is captured in
     * onSaveInstanceState, reapplied after layout in onPrepareDialog, and reset to 0 when fresh
     * info is shown.
     */
    int scrollY;
    private boolean blinkOn = false;
    /**
     * Texts for the track-info dialog sections; a null or empty value hides that section's
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last error message from the playback service, kept so it can be restored into the title view
     * after recreation.
     */
    private String statusText;
    /**
     * True while the track-info dialog should be visible; OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is parceled into the bundle, so a recreated activity
     * can detect a fetch that was in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Created on the main thread, so showTrackInfo and the fallback runnables can be posted from
     * background task callbacks and still touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu applies it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable.
     */
    private boolean needRefresh;
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * These flags gate the download, ringtone, notification, alarm and share entries in the
     * context menu and their handlers in onContextItemSelected.
     */
    private static boolean downloadsEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareItem = false;
    /**
     * Compared against an item uri by isNewError and persisted in the bundle; volatile because
     * task callbacks may read it off the UI thread.
     */
    volatile String lastErrorHtml;
    /**
     * Display rotation captured in onCreate; -1 means the display was unavailable.
     */
    private int rotation = -1;
    /**
     * Refresh menu item whose action view is swapped for a ProgressBar while the playlist expands;
     * it is null when the menu has not been built or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Theme index looked up once in onCreate and used to name the activity in the fallback share
     * text.
     */
    int analyticsId = -1;
    /**
     * Background pass that brings each playlist item's cache entry in line with the preferences
     * and the live player state; it returns whether any entry changed so onPostExecute can refresh
     * the list. It is started when either service connects and when this activity's cache file
     * finishes loading.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {

        }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Both collaborators must be present; before the cache service connects the task does
            // nothing and reports no change.
            if (playlist != null && audioCacheService != null) {
                boolean deleteOnPlayComplete = CachePreferences.shouldDeleteUnused();
                boolean downloadMissingOnStart = CachePreferences.shouldDownloadQueued();
                if (audioService != null) {
                    // Only when the service is on an equivalent playlist is its current item
                    // compared; otherwise the empty item matches no row, so no row counts as the
                    // current track.
                    boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked on every iteration, so cancelling the task in onStop
                    // stops the loop at the next item.
                    for (int i = 0, count=playlist.size(); i < count && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.contains(path)) {
                                final CacheItem cacheItem = audioCacheService.getItem(path);
                                // A completed entry keeps its flag only when the delete-unused
                                // preference is on and the cached file still exists on disk. With
                                // the preference off, keepThis stays false and every completed
                                // flag is cleared.
                                if (cacheItem.completed) {
                                    boolean keepThis = false;
                                    if (deleteOnPlayComplete) {
                                        keepThis = audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
                                    }
                                    if (!keepThis) {
                                        audioCacheService.setCompleted(path, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheStatus currentStatus = cacheItem.status;
                                // With the download-queued preference on, a queued entry restarts
                                // its download, but live sources and non-downloadable items are
                                // skipped.
                                if (downloadMissingOnStart && currentStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (currentStatus == CacheItem.CacheStatus.PLAYING ||
                                        currentStatus == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on a row that is not the
                                    // live current track is reset to STOPPED, so only one row
                                    // shows as active.
                                    if (!playlistActive || !isCurrentTrack) {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's status is rewritten from the service: STREAMING
                            // or PLAYING while it plays, PAUSED when paused, and left unchanged in
                            // any other state.
                            if (playlistActive && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(path, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(path, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the completed-flag pass runs, because the
                    // current track cannot be determined.
                    for (int i = 0, count=playlist.size(); i < count && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String path = item.uri;
                            if (audioCacheService.contains(path)) {
                                final CacheItem cacheItem = audioCacheService.getItem(path);
                                if (cacheItem.completed) {
                                    boolean keepThis = false;
                                    if (deleteOnPlayComplete) {
                                        keepThis = audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
                                    }
                                    if (!keepThis) {
                                        audioCacheService.setCompleted(path, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the task uses raw AsyncTask types, so the result travels as an Object.
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean)o;
            // onPostExecute runs on the UI thread; the list is redrawn only when the pass changed
            // something and was not cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {}
    }
    /**
     * Registered in onStart for the ringtone service's result broadcasts; both the success and the
     * error action are received and take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }
    /**
     * Reacts to the playlist manager's results; the broadcasts carry no playlist, so the new one
     * is always read from the manager's static slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service is only switched
                // when it holds no playlist or one equivalent to the old list, so a different
                // playlist playing elsewhere is left alone.
                boolean syncAudioService;
                if (audioService != null) {
                    final Playlist current = audioService.getPlaylist();
                    syncAudioService = current == null || current.isSameAs(playlist);
                } else {
                    syncAudioService = false;
                }
                // Repeat is forced off and the shuffle mode is taken from getShuffleMode, so these
                // settings are not carried over from the loaded file.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Podcast28212_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the current index and playback state into the new
                    // instance before the adapter and the service receive it.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Only the loaded case saves again from here; expansion requests already ask
                    // the manager to save after expanding.
                    savePlaylist();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the playlist is rebuilt from the resource
                // arrays, which also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncAudioService;
                if (audioService != null) {
                    final Playlist current = audioService.getPlaylist();
                    syncAudioService = current == null || current.isSameAs(playlist);
                } else {
                    syncAudioService = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Podcast28212_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by expandPlaylist is stopped on success here and on
                // ERROR_EXPANDING below; other errors leave it running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException when the extra is not a
                    // PlaylistStatus constant name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
    /**
     * Handles cache-service broadcasts; it reads recyclerView without a null check because
     * onCreate sets it before onStart registers this receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download is matched to a row by its uri; rows whose
                // uri is missing from this playlist are ignored.
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    final int index = playlist != null ? playlist.indexOf(fromUri) : -1;
                    if (index != -1) {
                        final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                        // The autoplay extra comes from download-and-play requests; playback is
                        // started by a PLAY intent carrying the row index, and bindAudioService
                        // attaches if the service was not connected.
                        if (autoPlay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                                audioService.setAutoPlay(true);
                            }
                            Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, Podcast28212.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                            startService(playIntent);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast28212.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
                // Other activities share these broadcasts, so only the load of this activity's
                // cache file triggers a new reconciliation pass and a redraw.
                if (filename != null && filename.equals(CACHE_FILE)) {
                    cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute(new Void[0]);
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast28212.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Every playback broadcast is ignored unless the service is on an equivalent playlist, so
     * another playlist's progress never moves this seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The seek position is used both as seek-bar progress and as input to
                        // TimeFormatter, so both share the service's position unit.
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                } else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // nothing to do
                } else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // The error text replaces the track title and is kept in statusText for
                        // recreation.
                        setStatusText(message);
                    }
                }
            }
        }

    }
    /**
     * Builds the share text for an item: the title, then artist, album and formatted date in
     * parentheses, skipping missing parts, then the uri. For title "Intro", artist "Ann", album
     * "Talks", no date and uri "u" it gives "Intro (Ann, Talks) u". With no title only the uri is
     * used, and a null item gives an empty string. The result is always wrapped in the
     * listening_to resource string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.date;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                nowPlaying = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = item.title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            // The date text goes through DateParser and is then shown abbreviated
                            // as a date only, in the device locale.
                            nowPlaying += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        nowPlaying += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    nowPlaying += ")";
                }
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    /**
     * Remembers the request, then asks for external-storage write permission if it is missing. The
     * permission request code equals the type, so onRequestPermissionsResult can map the answer
     * back to a ringtone type. When permission is already granted, the ringtone is set at once and
     * the pending pair is cleared.
     */
    private void requestSetAs(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int grant = ContextCompat.checkSelfPermission(this, permission);
        if (grant != PackageManager.PERMISSION_GRANTED) {
            // When the rationale should be shown, the request is made only after the user accepts
            // the explanation dialog; declining or cancelling clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast28212.this, new String[] { permission }, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Asks the playlist manager to load the saved file, passing maxAge as the accepted age of that
     * file; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.action.LOAD", null, this, Podcast28212_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Called from track-info task callbacks, possibly off the main thread. It clears the in-flight
     * task and item, then on the main thread removes the progress dialog, fills the fields and
     * shows the info dialog starting at the top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, metadata);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewError(item.uri);
                }
            });
        }
    }
    /**
     * With non-empty metadata the title becomes the item title, a blank line and the song title;
     * for "Show" and "Tune" that is "Show", an empty line, then "Tune". The stream section lists
     * online status and the listener and bitrate figures, one per line. Artist, album and year are
     * always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Hands newPlaylist to the service while keeping its place. When the service holds a different
     * instance that is still equivalent, the service's current item is looked up in the new list,
     * first as an item and then by uri, and that index becomes current. For example, if a new
     * episode was inserted at the top, the item at 3 is found at 4. A non-equivalent service
     * playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's instance against the new one.
                if (!current.equals(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so rows can
                // show Playing or Paused without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_PREFIX;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28212_activity_title);
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void onToolbarSwatchReady(int vibrant, int neutral) {
        // -1 means the palette produced no vibrant colour, so the toolbar colour is kept.
        if (vibrant != -1) {
            toolbarColor = vibrant;
        }
    }
    /**
     * Swaps the refresh icon for a spinner; if the menu is not built yet, the flag defers this to
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Applies the repeat mode to the service and the local playlist, stores it under REPEAT_MODE
     * in a named preference file with a synchronous commit, and reuses one Toast so rapid taps
     * replace the text instead of stacking messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast28212.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }
    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the save
     * request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.action.SAVE", null, this, Podcast28212_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast28212_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * The same listener serves both buttons; callers tell them apart by the which argument, and
     * cancelling via back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Podcast28212.this).setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    private boolean isPlayingThisPlaylist() {
        // Uses isSameAs rather than identity, so a reloaded copy of the same playlist still counts
        // as playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if writing is now allowed, the pending request
        // resumes at the storage-permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetAs(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    private boolean isNewError(String html) {
        // True for any non-null uri that differs from the last recorded error.
        return html != null && !html.equals(lastErrorHtml);
    }
    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist and, when
     * connected, the cache store. It then scrolls back to the row saved by savePreferences, 0 by
     * default.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28212));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int scrollPos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPos);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // A pending auto-play starts track 0 when the service is still preparing, or is
                // paused on a different playlist.
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    startPlayback(0);
                }
                autoPlayPending = false;
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    String event = getEventName();
                    String screen = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it plays this playlist;
                // otherwise they just move the local selection and redraw.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                        String toastText = getString(R.string.audio_shuffle_is_on);
                        break;
                    default:
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a
                // missing playlist or mode counts as OFF.
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Supplies the shuffle mode used when a playlist is loaded, expanded or built from resources.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Saves the first fully visible row, with NO_POSITION turned into 0, together with the
     * playlist's playback state name and current index. Nothing is written before the layout
     * manager exists.
     */
    private void savePreferences() {
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed; the request flag prevents a
     * second bind while the first is still pending.
     */
    private void bindAudioService() {
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * Explains why the permission is needed, then opens the system screen that lets this package
     * write settings; the answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Write-settings permission exists only from Marshmallow on; earlier releases always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the text for state saving and shows it in the track title view, looking that view up
     * once and then reusing it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Each run flips the current-time text between visible and invisible, so repeated runs make it
     * blink.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time text; a position of -1 shows "0:00".
     * It reposts itself every 1000 ms only while the service is playing, so it stops on its own
     * after pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText(TimeFormatter.formatTime(currentPosition));
                        }
                    } else {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Gets the service instance through the binder's reference. An empty service receives this
     * playlist, and an equivalent one is adopted so the activity and the service share one
     * instance. Cache statuses are then reconciled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this playlist; any other
                // non-equivalent playlist is left playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The service's instance replaces the local one, so its current index and
                    // playback state show in the list.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute(new Void[0]);
                }
                if (autoPlayPending) {
                    startPlayback(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connected flag is cleared; the request flag stays set, so onStop still
            // unbinds.
            audioBound = false;
        }

    };
    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    /**
     * Sets the chosen episode as ringtone, notification or alarm sound through SetRingtoneService.
     * It requires mounted external storage, a valid index and a non-live source, and shows a toast
     * for each failed check.
     */
    private void setAs(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        boolean isOnNetwork = false;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Phone type NONE means the device has no telephony radio, and only the
                        // ringtone type is refused then; a missing TelephonyManager counts as
                        // having a radio.
                        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            isOnNetwork = false;
                        } else {
                            isOnNetwork = true;
                        }
                        if (!isOnNetwork && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(Podcast28212.this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast28212.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast28212.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Podcast28212.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    private static String getEventName() {
        // Gives "podcast_event" from the analytics prefix.
        return ANALYTICS_PREFIX.toLowerCase() + "_event";
    }
    /**
     * Selects the index, reads the item through the adapter, and starts the service's play action
     * for that index. When the cache holds a saved position of 0 or more, it is passed as SEEK_TO
     * so the episode resumes there. If the service is not bound yet, it binds with the same
     * intent.
     */
    private void startPlayback(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // Dropped so the next status update looks the title view up again.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    @Override
    public void onEpisodeClick(int position) {
        // Opens the episode screen for the tapped row after an interstitial ad; the playlist
        // travels through the manager's static slot, and CLEAR_TOP reuses an existing episode
        // screen.
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast28212_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast28212_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityIntentAction(this, intent));
        }
    }
    /**
     * Builds the row menu: group id is the action and item id is the row index, decoded again in
     * onContextItemSelected. Remote, downloadable rows that are not cached get download, cancel,
     * stream and transport entries, while local or cached rows get play, transport and delete
     * entries. Track info is always offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                    if (downloadsEnabled) {
                        boolean showDownload = false;
                        CacheItem.CacheStatus state;
                        final String path = item.uri;
                        // Download is offered only when the entry is not already queued,
                        // downloading, downloaded or playing, and download-and-play is dropped
                        // while the row streams.
                        if (audioCacheService != null && (state = audioCacheService.getStatus(path)) != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING) {
                            showDownload = true;
                        }
                        if (showDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = false;
                    final String path = item.uri;
                    if (audioCacheService != null && audioCacheService.getStatus(path) == CacheItem.CacheStatus.DOWNLOADING) {
                        downloading = true;
                    }
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean showStream = false;
                    CacheItem.CacheStatus state;
                    // Stream is offered unless the row is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null && (state = audioCacheService.getStatus(path)) != CacheItem.CacheStatus.STREAMING && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING) {
                        showStream = true;
                    }
                    if (showStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isThisPlaying = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                        isThisPlaying = playlist.isCurrent(position);
                    }
                    if (isThisPlaying && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind need the row to be this playlist's current item and actively
                    // playing or paused; otherwise rewind appears when the cache has saved
                    // progress above 0.
                    if (isThisPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isThisPlaying = false;
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
                        isThisPlaying = playlist.isCurrent(position);
                    }
                    // The playlist's own playback state is used here, which syncServicePlaylist
                    // and the service adoption keep in step with the service.
                    final AudioService.PlaybackState currentState = playlist.playbackState;
                    if (!isThisPlaying || currentState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isThisPlaying) {
                        if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (currentState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * The item id is the row index set in onCreateItemContextMenu, and the group id selects the
     * action; each recognised group counts as handled even when its guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Writing system settings is checked first; if it is missing, the
                            // settings screen is shown and the storage-permission step follows in
                            // onActivityResult.
                            requestSetAs(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ActivityRegistry.getActivityName(Podcast28212.this, analyticsId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            final boolean isLive = audioItem.source.isLive();
                            // Only the item is recorded here; the fetch itself starts in
                            // onPrepareDialog when the progress dialog is shown.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // The third argument requests auto-play, matching the AUTOPLAY
                                // extra in the intent fallback; the DOWNLOADED broadcast then
                                // starts playback.
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // Before the cache service connects, the request goes through
                                // startService with the application context, and the service picks
                                // it up from the intent.
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            String event = getEventName();
                            String screen = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: {
                    startPlayback(index);
                    String event = getEventName();
                    String screen = getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    startPlayback(index);
                    String event = getEventName();
                    String screen = getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaying = false;
                        if (isCurrentPlaylist) {
                            isPlaying = playlist.isCurrent(index);
                        }
                        if (isPlaying) {
                            // Pause and stop act only when the row is the current item of the
                            // playlist the service is playing.
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaying = false;
                        if (isCurrentPlaylist) {
                            isPlaying = playlist.isCurrent(index);
                        }
                        if (isPlaying) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlaying = false;
                        if (isCurrentPlaylist) {
                            isPlaying = playlist.isCurrent(index);
                        }
                        boolean updated = false;
                        if (isPlaying) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            // Rewind seeks the live player to 0 and also zeroes the cached
                            // progress, so a later startPlayback does not resume at the old
                            // position.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping the handled
                    // flag.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Puts an empty playlist with the key, modes and item class into the manager's static slot,
     * then asks the manager to fill it from the resource arrays and save the result to the
     * playlist file. Completion arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28212_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Podcast28212/podcast_playlist_709073_245803_28212";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28212_Episode";
        Podcast28212_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28212_track_files);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28212_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28212_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28212_track_types);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets the content view, so the recycler can be looked up right after.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28212_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (analyticsId == -1) {
            analyticsId = ActivityRegistry.getThemeIndex(this);
        }
        boolean hasTrackItem = false;
        // Restores the dialog, error, status and refresh state; a parceled pendingTrackItem means
        // a track-info fetch was in progress before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(BUNDLE_ERROR);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_TRACK_ITEM);
            if (pendingTrackItem != null) {
                hasTrackItem = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        autoPlayPending = false;

        // While the manager is busy, no second request is sent; its result arrives by broadcast
        // once onStart registers the receiver.
        if (!Podcast28212_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28212_track_types, R.array.Podcast28212_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist up to one day old is accepted, but 0 is passed when track info
                // was showing or loading.
                long ageAllowed = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || hasTrackItem) {
                    ageAllowed = 0;
                }
                loadPlaylist(ageAllowed);
            } else {
                // Without expandable entries, the playlist is built straight from the resource
                // arrays on the main thread and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Podcast28212/podcast_playlist_709073_245803_28212";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Podcast28212_track_files, R.array.Podcast28212_track_titles, R.array.Podcast28212_track_descriptions, R.array.Podcast28212_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28212_Episode";
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a manager operation, expandability is checked only to
                // decide whether the refresh item is shown.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28212_track_types, R.array.Podcast28212_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast28212_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
        final WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display sDisplay = mWindowManager.getDefaultDisplay();
        if (sDisplay != null) {
            // Rotation is read from the default display, guarded against a null display.
            rotation = sDisplay.getRotation();
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The info dialog keeps its inflated view in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                Dialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                    ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                return trackInfoDialog;
            case DIALOG_GETTING_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch, so its callback
                        // does not open the info dialog afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (!showShareItem) {
            menu.removeItem(R.id.share);
        } else {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh item exists only for expandable playlists; keeping refreshItem lets a
        // spinner requested before the menu existed start now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running fetch is cancelled and the service reference dropped, so late callbacks find
        // no pending item.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the set-as type from requestSetAs; a grant sets the sound at the
        // remembered index, and the pending pair is cleared whatever the answer.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable(BUNDLE_TRACK_ITEM, pendingTrackItem);
        }
        state.putString(BUNDLE_ERROR, lastErrorHtml);
        state.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollContent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContent != null) {
                scrollY = scrollContent.getScrollY();
                state.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        state.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        state.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefresh);
        state.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(BUNDLE_STATUS_TEXT, statusText);
    }
    /**
     * Runs each time a managed dialog is shown. For the info dialog, each section's heading,
     * divider and text are shown only when its value is non-empty. For the progress dialog, it
     * starts the fetch that fits the item's source.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View view = null;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new description has been
                            // laid out; scrolling earlier could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream status only when the uri differs from the last
                // recorded error; otherwise the dialog opens at once with empty metadata.
                if (item.source.isLive()) {
                    if (isNewError(item.uri)) {
                        pendingTrackItem = item;
                        Podcast28212StreamStatusCallback callback = new Podcast28212StreamStatusCallback(this, item);
                        CachedTrackInfoTask cachedTask = new CachedTrackInfoTask(callback);
                        trackInfoTask = cachedTask;
                        cachedTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Podcast28212TrackInfoCallback callback = new Podcast28212TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder; for folder
                            // "audio" and uri "ep1.mp3" the path is "audio/ep1.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Podcast28212ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        PlaylistLoadTask loadTask = new PlaylistLoadTask(callback);
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example after the activity was recreated without one,
                // an error runnable is posted.
                if (handler != null) {
                    handler.post(new Podcast28212ShowTrackInfoError(this));
                }
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlaying = "";
                // While the service is active, its now-playing text is shared unless it is the
                // no-track placeholder, followed by the current item's uri. Otherwise the
                // playlist's current item is used, and if the result is empty the activity name is
                // shared.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityRegistry.getActivityName(Podcast28212.this, analyticsId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast28212.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(Podcast28212.this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // The episode screen opens only when the service plays this playlist and a
                    // current index exists; otherwise a toast says there is no current track.
                    if (isCurrentPlaylist && index != -1) {
                        Intent gotoIntent = new Intent(this, Podcast28212_Episode.class);
                        gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        gotoIntent.putExtra("TRACK_INDEX", index);
                        Podcast28212_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(gotoIntent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Repeat options count as handled only when a playlist exists; otherwise the
            // superclass gets the item.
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
            case R.id.refresh: {
                // The visible row is saved first so updateAdapter can scroll back after the
                // expanded playlist arrives.
                savePreferences();
                expandPlaylist();

                String event = getEventName();
                String screen = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (!handled){
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position even when the process is killed after pausing.
        savePreferences();
        configChanging = false;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown only when the service plays this playlist and the playlist
        // has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentPlaylist = false;
            if (playlist != null && audioService != null) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isCurrentPlaylist && index != -1) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist refreshes it: an EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file if it is at most one day old.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast28212_PlaylistManager.getStatus(Podcast28212.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Binds both services and registers all four receivers; each step is skipped when already
     * done, so repeated onStart calls do not double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered for the app's custom actions with CATEGORY_DEFAULT, and
        // each one is kept in a field so onStop can unregister it.
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving, so a save in progress is not
        // repeated.
        if (playlistExpandable && !Podcast28212_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind that has not connected yet; the flags are reset so the next
        // onStart binds again.
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter drops the cache service before that service is unbound, so rows stop
        // querying a connection that is going away.
        PlaylistAdapter adapt = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapt != null) {
            adapt.setCacheStore((CacheStore) null);
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped and the spinner cleared, because the next onStart may find a
        // recreated layout or menu.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onUserLeaveHint() {}
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told to use this activity's cache file before the adapter
            // starts reading statuses from it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache(CACHE_FILE);
            // Auto-play is re-enabled on the service when it is playing this playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapt = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapt != null) {
                adapt.setCacheStore(audioCacheService);
            }
            // A fresh reconciliation runs with the now available cache service, which the earlier
            // passes lacked.
            cacheTask = new CacheStatusTask();
            if (cacheTask != null) {
                cacheTask.execute(new Void[0]);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
            PlaylistAdapter adapt = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapt != null) {
                adapt.setCacheStore((CacheStore) null);
            }
        }
    };
}
