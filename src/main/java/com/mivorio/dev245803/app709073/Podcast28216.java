/*
 * Drives a podcast episode list screen. It shows a Playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and redraws rows when their
 * broadcasts arrive. The playlist is either built at once from resource arrays or loaded and
 * expanded by Podcast28216_PlaylistManager. That manager hands the list over through the static
 * setLoadedPlaylist/getLoadedPlaylist holder and announces it by broadcast. onStart binds both
 * services and registers four receivers, and onStop saves, cancels, unbinds and unregisters in
 * turn. Row context menus dispatch play, download, delete, rewind, share, track-info and set-sound
 * actions; set-sound passes through write-settings and storage permission steps.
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
import java.util.Date;

/**
 * Serves as the click listener for the transport buttons and as the EpisodeClickListener and
 * ContextMenuListener of its PlaylistAdapter. updateList passes this activity to the adapter in
 * all three roles when it creates it.
 */
public class Podcast28216 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Stays -1 until onCreate fills it from ActivityRegistry.getThemeIndex. Share actions pass it
	 * to ActivityRegistry.getActivityName to build fallback text.
	 */
	int podcastId = -1;
	/**
	 * Together with pendingIndex, carries a set-sound request across the rationale dialog, the
	 * system settings screen and the permission result. The type is 1 for ringtone, 2 for
	 * notification or 3 for alarm, and pendingIndex holds the list position. -1 in both means
	 * nothing is pending, and each outcome path resets both.
	 */
	private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Reloaded from PodcastPreferences.getDefaultPlayMode at each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Created lazily by setRepeatMode and then reused, so repeated taps on the repeat indicator
     * update one Toast instance with new text instead of building a new one each time.
     */
    private Toast toast = null;
    private int seekPositionUnset = 0xdfffffff;
    private int seekTargetUnset = 0xdfffffff;
	/**
	 * Set once the cache service connects; cacheServiceBinding is set when bindService is called.
	 * onStop unbinds when either flag is true, so a binding still in progress is released too, and
	 * then clears both.
	 */
	private boolean cacheServiceBound = false;
    private boolean cacheServiceBinding = false;
    private CacheStore cacheStore;
	/**
	 * Whether the resource arrays need expansion by the playlist manager. It picks load versus
	 * direct build in onCreate, gates saving in onStop and reloading in onRestart. It is kept
	 * across recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * Each of these three flags gates its set-sound case in onContextItemSelected. While a flag is
	 * false, the selection is still reported as handled but does nothing.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled gates the per-row share entry and its handler. showShareAction decides in
	 * onCreateOptionsMenu whether the toolbar share item is pinned as an action or removed.
	 */
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
    /**
     * When true, track 0 is played once, either when the audio service connects or at the end of
     * updateList, and the flag is then cleared. onCreate starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Flipped by the blinker runnable each time it runs, so the current-time text alternates
     * between visible and invisible.
     */
    private boolean blinkOn = false;
	/**
	 * Static, so shared by all instances of this activity. The download entries of the row context
	 * menu appear only while it is true.
	 */
	private static boolean downloadEnabled = false;
    /**
     * Created on the thread that builds the activity. Runnables posted from showTrackInfo and
     * onPrepareDialog therefore run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Static helper shared by every instance and queried by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    // TrackInfo dialog variables
    private View trackInfoView;
    /**
     * Track-info dialog state. showingTrackInfo is true while the info dialog is up, and the
     * track* strings are its sections. All are written by showTrackInfo and saved in
     * onSaveInstanceState, so onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, and a non-null restored value
     * makes onCreate treat a lookup as in progress.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it,
     * onPrepareDialog reapplies it after setting the description, and showTrackInfo resets it to
     * 0.
     */
    int scrollY;
    /**
     * Compared against a URI by isNewHtml and kept across recreation under the key LastBad7Html.
     * Declared volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * audioServiceBound is true from onServiceConnected until disconnection or onStop.
     * audioServiceBinding marks a bindService call made by bindAudioService or playTrack, and
     * bindAudioService skips binding while either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
	/**
	 * Runs when the audio service connects. It reconciles the activity's playlist with the one the
	 * service already holds, resyncs cache status, plays a pending first track and refreshes the
	 * options menu.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Called when the connection is made to audio service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            // synchronize playlist
            if (playlist != null && audioService != null) {
                // A missing or empty service playlist is replaced with ours. When the service
                // already holds an equivalent list, the activity and its adapter adopt the
                // service's instance instead. A different, non-empty list in the service is left
                // untouched.
                Playlist loaded = audioService.getPlaylist();
                if (loaded == null || loaded.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this activity uses everywhere it hands a playlist
                    // to the service, including the PLAYER_TYPE extras of its intents.
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSameAs(loaded)) {
                    playlist = loaded;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(loaded);
                    }
                }
                // A sync started now can see the service's playing state, which the no-service
                // branch of CacheSyncTask does not consider.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
					cacheSyncTask.execute();
                }
                // Consumes the autoplay request once, so a later reconnection does not replay
                // track 0.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Triggers onPrepareOptionsMenu, which shows goto_current_track only when the
            // now-bound service holds this playlist with a current index.
            supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- process crashed.
            audioServiceBound = false;
        }
    };
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Points the cache service at this screen's own cache file before the adapter and the
            // sync task are given it.
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCache.switchCache("Podcast28216_cache.dat");
            // Re-enables autoplay on the service only while it holds a playlist equivalent to
            // ours.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter may not exist yet when the playlist arrives later. In that case
            // updateList passes audioCache when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore(audioCache);
            }
            // Resyncs so stored completion flags and statuses match the files and the service
            // state.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
				cacheSyncTask.execute();
            }
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // On unexpected loss, the adapter is given a null CacheStore. audioCache itself is not
            // cleared here.
            cacheServiceBound = false;
            cacheStore = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStore((CacheStore) null);
            }
        }
    };
	/**
	 * The playlist travels to the manager through the static setLoadedPlaylist holder, not as an
	 * intent extra, so it is stored before startService. The manager writes it under the given
	 * file name.
	 */
	private void savePlaylistState() {
        // Save current playlist
        Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.action.SAVE", null, this, Podcast28216_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28216_playlist.json");
        Podcast28216_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
	// This BroadcastReceiver should detect when audio cache has been loaded, tracks have been downloaded or status has changed
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for cache broadcasts. Downloads carrying the autoplay extra start
         * playback, status and load events redraw the list, and deletions and errors show toasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished or already-cached download plays only when its URI is in this playlist
            // and the broadcast carries AUTOPLAY true. The download-and-play menu path sets that
            // extra when it has to go through an intent.
            if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // -1 when there is no playlist or the URI is not in it; either case skips
                    // playback.
                    int index = playlist != null ? playlist.indexOf(uri) : -1;
                    if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false)) {
                        if (audioService != null) {
                            // A connected service gets this playlist first. The PLAY intent then
                            // starts the track by index, and bindAudioService connects if not
                            // already bound, which also syncs the playlist when the connection
                            // completes.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                        }
                        Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, Podcast28216.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        bindAudioService();
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                // The toast appears only for URIs from this playlist.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
                    Toast.makeText(Podcast28216.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing for now
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache has been loaded from file
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
                // LOADED broadcasts for other cache files are ignored. For this screen's file, a
                // sync runs and all rows are redrawn.
                if (filename != null && filename.equals("Podcast28216_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
						cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
                // The error text comes straight from the broadcast; null or empty messages produce
                // no toast.
                String msg = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast28216.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Most recently started sync task; onStop cancels it and sets it to null.
     */
    private CacheSyncTask cacheSyncTask;
	/**
	 * Reconciles the cache service's per-URI records with the playlist off the UI thread. It
	 * returns Boolean true if it changed anything, and onPostExecute then redraws the list. With
	 * the audio service bound, it also starts queued downloads and corrects PLAYING, STREAMING and
	 * PAUSED statuses; without it, only completion flags are checked.
	 */
	final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }
        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changed = false;
            if (playlist != null && audioCache != null) {
                // Both preferences are read once per run, not per item.
                boolean deleteUnused = CachePreferences.shouldDeleteUnused();
                boolean autoDownload = CachePreferences.shouldDownloadQueued();
                // If the AudioService is bound, check if it is playing the current playlist
                // and update the cache status of the current item accordingly.
                if (audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item. isCurrentItem is only used together with isThisPlaylist below,
                    // so no row of this list counts as current then.
                    boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // Synchronize cache with playlist
                    final int n = playlist.size();
                    // Checks cancellation before each item, so onStop's cancel(true) ends the loop
                    // early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        CacheItem.CacheStatus status;
                        if (audioCache.contains(uri)) {
                            CacheItem cacheItem = audioCache.getItem(uri);
                            // The completed flag is cleared unless deleteUnused is on and the
                            // cached file still exists at getFilePath. For example, with
                            // deleteUnused off, every completed entry of this playlist is reset to
                            // not completed.
                            if (cacheItem.completed && !(deleteUnused && audioCache != null && uri != null && uri.length() > 0 && new File(audioCache.getFilePath(uri)).exists())) {
                                audioCache.setCompleted(uri, false);
                                changed = true;
                            }
                            status = cacheItem.status;
                            // Queued entries are downloaded only when auto-download is on and the
                            // item is downloadable and not live. download is called with both
                            // boolean flags false.
                            if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    audioCache.download(item.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                if (!isThisPlaylist || !isCurrentItem) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current item's status comes from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state it keeps what the
                        // code above left. This step runs whether or not the cache contains the
                        // URI.
                        if (isThisPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    changed = true;
                                } else {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused()) {
                                audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Synchronize cache with playlist when audioservice not available
                    final int n = playlist.size();
                    // Without the service, only stale completion flags are cleared; statuses are
                    // not touched.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (audioCache.contains(uri)) {
                            CacheItem cacheItem = audioCache.getItem(uri);
                            if (cacheItem.completed && !(deleteUnused && audioCache != null && uri != null && uri.length() > 0 && new File(audioCache.getFilePath(uri)).exists())) {
                                audioCache.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute unboxes it.
            return changed;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean)result;
            // Skips the redraw when the task was cancelled or recyclerView is gone.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
	// Private helper functions
	private static String trackEvent() {
        // Returns "podcast_event": "Podcast" lowercased to "podcast", plus the suffix.
        return "Podcast".toLowerCase() + "_event";
    }
    /**
     * Each run flips currentTimeText between VISIBLE and INVISIBLE. With blinkOn true it shows the
     * text and sets blinkOn to false, so the next run hides it and sets blinkOn back to true.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }
    });
	@Override
	protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }
	private boolean isNewHtml(final String html) {
        // True for any non-null string that differs from lastBadHtml. While lastBadHtml is null,
        // every non-null string counts as new; a null input is never new.
        return html != null && !html.equals(lastBadHtml);
    }
	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current index
	 * in this activity's private preferences; updateList scrolls back to listIndex. NO_POSITION,
	 * returned for example when no row is fully visible, is saved as 0. commit() writes
	 * synchronously before onPause continues.
	 */
	private void saveListPosition() {
        // Get the current list position (to restore when returning from details)
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pe = prefs.edit();
                if (pe != null) {
                    pe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        pe.putString("playerState", playlist.playbackState.name());
                        pe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    pe.commit();
                }
            }
        }
    }
	/**
	 * True when the bound service holds a playlist equivalent to the one shown here; false when
	 * either side is missing.
	 */
	private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Takes a RingtoneManager type, not the 1-3 request code. It refuses, with a toast each, when
     * external storage is not mounted, the index has no item, the item is a live stream, or a
     * ringtone is requested on a device without telephony. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setSound(final int index, final int type) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!isMounted) {
            Toast.makeText(Podcast28216.this,
					getString(R.string.unable_to_set_no_external_storage, soundName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.source.isLive()) {
					Toast.makeText(Podcast28216.this,
							getString(R.string.unable_to_set_live_stream, soundName(type)), Toast.LENGTH_LONG)
							.show();
					return;
				}
                // Ringtones can only be set on devices with telephony.
                TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // A missing TelephonyManager counts as a phone, so only an explicit
                // PHONE_TYPE_NONE blocks ringtones. Notification and alarm sounds are allowed
                // either way.
                boolean isPhone = (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Podcast28216.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
			} else {
                Toast.makeText(Podcast28216.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
		} else {
            Toast.makeText(Podcast28216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
	/**
	 * Registered in onStart for the two SetRingtoneService results; both branches are empty.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // success - nothing for now
            } else if ("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR".equals(action)) {
                // error - nothing for now
            }
        }
    }
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Build.VERSION_CODES.M is API 23. From that level on, canWriteSettings consults
	 * Settings.System.canWrite.
	 */
	private static final int REQUIRED_WRITE_SETTINGS_API_LEVEL = Build.VERSION_CODES.M;
	/**
	 * First half of the write-settings path: it remembers the request and explains the need in a
	 * dialog. On OK it opens the system screen for this package with REQUEST_WRITE_SETTINGS, so
	 * onActivityResult can resume. Cancel, any other button or dismissing the dialog drops the
	 * request.
	 */
	private void requestWriteSettings(final int type, final int index) {
        // Ask the user to allow writing settings for this app.
        pendingType = type;
        pendingIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Launch system activity that allows user to allow writing settings for this app.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI selects this app's own entry on the write-settings screen.
					intent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionRationale(msg, onClickListener, onCancelListener);
    }
	/**
	 * Request code that onActivityResult matches for the return from the write-settings screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * On return from that screen, a granted permission continues with the storage step for the
	 * remembered type and index, and a refusal clears the request. super is called in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == REQUEST_WRITE_SETTINGS) {
	        if (canWriteSettings()) {
	            // Settings have been changed.
	            if (pendingType != -1 && pendingIndex != -1) {
	                // Retry setting the sound
	                setSoundWithPermission(pendingType, pendingIndex);
	            }
	        } else {
	            // User did not allow writing settings - reset the pending request
	            pendingType = -1;
	            pendingIndex = -1;
	        }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Last toolbar swatch color reported; -1 is ignored, so an earlier color is kept.
	 */
	private int toolbarSwatchColor;
	@Override
	protected void onToolbarSwatchReady(final int color, final int bodyTextColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
        }
    }
	// Request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
	private void setSoundWithPermission(final int type, final int index) {
        // Second step, the storage permission. type is 1-3 and doubles as the permission request
        // code, so onRequestPermissionsResult knows which sound to set. Example: type 2 with the
        // permission missing and no rationale needed calls requestPermissions with code 2, and a
        // grant ends in setSound(pendingIndex, TYPE_NOTIFICATION). With the permission already
        // granted, the sound is set at once.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission has been denied previously
                // Build and show dialog box explaining why permission is required
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingType as the request code, which holds the type stored at
                            // the top of this method.
                            ActivityCompat.requestPermissions(Podcast28216.this,
									new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
				showPermissionRationale(msg, onClickListener, onCancelListener);
			} else {
                // No explanation needed - request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
		} else {
            // Permission has already been granted
            switch (type) {
            // Maps codes 1, 2 and 3 to RingtoneManager types; other values do nothing, and the
            // pending request is cleared either way.
            case 1: setSound(index, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setSound(index, RingtoneManager.TYPE_ALARM); break;
            default: break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }
	/**
	 * Display name for a RingtoneManager type, used in error toasts. Any other type throws
	 * IllegalArgumentException; every setSound call in this class passes one of the three
	 * constants.
	 */
	private String soundName(final int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    /**
     * Keeps the text for onSaveInstanceState and writes it into track_title. The view is looked up
     * again whenever the cached reference was cleared.
     */
    private void setStatusText(final String text) {
        this.statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }
	/**
	 * Asks the manager to load the saved playlist file. The answer arrives as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist. onCreate passes 0 while track info is
	 * shown or being fetched and DAY_IN_MILLIS (86,400,000 ms) otherwise; onRestart passes one
	 * day.
	 */
	private void loadPlaylist(final long freshTime) {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.action.LOAD", null, this, Podcast28216_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28216_playlist.json");
        // MAX_AGE determines how old the saved playlist can be before it gets treated as if it were not saved.
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", freshTime);
        startService(intent);
    }
	// Builds "Listening to Title (artist, album, date) URL"
    private String getListeningText(final AudioItem item) {
        // Example: title "Intro", artist X, album "Pilot" and a date give "Intro (X, Pilot, <short
        // date>) <uri>". With only an album it gives "Intro (Pilot) <uri>", and with no title it
        // is just the URI. The result is then formatted through listening_to, so an empty item
        // still yields that string's own text.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasDate = item.date != null && item.date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += item.artist;
                        if (hasAlbum) {
                            title += ", " + item.album;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(item.date);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += item.album;
                        if (hasDate) {
                            Date date = DateParser.parse(item.date);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                        }
					} else if (hasDate) {
                        Date date = DateParser.parse(item.date);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
	/**
	 * Cached track_title view; playTrack and onStop set it to null, so setStatusText looks it up
	 * again.
	 */
	private TextView trackTitleText;
    private String statusText;
	/**
	 * Makes index current in the playlist. Only if the adapter has an item there and the service
	 * is connected does it go further: it hands the playlist to the service and starts it with the
	 * index and any stored cache progress as SEEK_TO. Otherwise nothing more happens.
	 */
	private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
            if (audioCache != null) {
                // A negative stored progress adds no SEEK_TO extra.
                int timeStamp = audioCache.getProgress(item.uri);
                if (timeStamp >= 0) {
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", timeStamp);
                }
			}
			startService(intent);
            // Since the UI will be updated when player sends intent, reset trackTitleText to allow new one to be assigned.
            trackTitleText = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // When not yet bound, binds with the play intent itself, so onServiceConnected can
                // sync the playlist.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
	private Playlist.ShuffleMode currentShuffleMode() {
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
	 * Applies the mode to the service and the playlist and saves its name under REPEAT_MODE in the
	 * preferences file named after SoundBoardActivity. It shows message only when non-empty; the
	 * options menu passes null, so its repeat items change the mode silently.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {
        // Set the new repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pe = prefs.edit();
            if (pe != null) {
                pe.putString("REPEAT_MODE", repeat.name());
                pe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }
	/**
	 * Both buttons share clickListener, which tells them apart by the which argument. Back or an
	 * outside touch calls cancelListener instead.
	 */
	private void showPermissionRationale(final String message,
	        final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, clickListener)
			.setNegativeButton(R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
    /**
     * Below API 23, writing system settings needs no runtime grant, so this returns true without
     * asking.
     */
    private boolean canWriteSettings() {
	    return Build.VERSION.SDK_INT < REQUIRED_WRITE_SETTINGS_API_LEVEL || Settings.System.canWrite(this);
	}
    /**
     * Starts a refresh. It puts a Playlist built from the expander settings into the static
     * holder, then sends the manager the four resource array IDs and the file name with
     * SAVE_AFTER_EXPANDING true, and starts the toolbar spinner. The spinner stops on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast28216_PlaylistManager.class);

        // Now set extras that determine how the playlist will be loaded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same key and item class as onCreate's direct build uses.
        expander.playlistKey = "Podcast28216/podcast_playlist_709073_245803_28216";
		expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28216_Episode";
        Podcast28216_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28216_track_files);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28216_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28216_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28216_track_types);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28216_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Creates the adapter on first use, or else passes the new playlist and cache to the existing
     * one. It then scrolls to the saved listIndex and serves a pending autoplay. Does nothing
     * while recyclerView is null.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCache,
					R.layout.podcast_list_row_podcast28216
				));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCache != null) {
                        adapter.setCacheStore(audioCache);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is preparing, or
                // when it is paused on a different playlist. autoPlayPending is cleared whether or
                // not it played.
                if (audioService.isPreparing() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    // Hands the loaded playlist to the audio service, keeping the current track if the service plays the same list.
    private void applyToPlaylist(final Playlist newPlaylist) {
        // If the service holds a list that differs from ours and is not equivalent to newPlaylist,
        // this returns early and the service keeps its own list. If it is equivalent, the
        // service's position carries over. That is its index when it still points at the service's
        // current item, otherwise the current item looked up in newPlaylist by item and then by
        // URI. The playback state is copied whenever the service had a list, then newPlaylist is
        // installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // A failed lookup, such as -1 when the item is gone, leaves newPlaylist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
	/**
	 * Handles the manager's answers. A loaded or expanded playlist replaces the shown one, a
	 * missing saved file starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasBoundService = false;
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests whether the service has no
                // list or holds the one shown until now.
                hasBoundService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Podcast28216_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // The new list gets repeat OFF and the current shuffle mode. It then goes to
                    // the service through applyToPlaylist and to the adapter through updateList,
                    // and is saved back to file.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyToPlaylist(playlist);
                    updateList();
                    savePlaylistState();
                    if (hasBoundService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist manager has expanded the playlist and saved it to file.
                hasBoundService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Podcast28216_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same handling as PLAYLIST_LOADED, except the list is not saved again,
                    // because expandPlaylist asked the manager to save after expanding.
                    applyToPlaylist(playlist);
                    updateList();
                    if (hasBoundService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no playlist was handed over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing for now
            } else if ("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
	 * Skipped while the service is bound or a bind is in progress. The START intent carries player
	 * type 2.
	 */
	private void bindAudioService() {
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            final Intent startIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }
	/**
	 * Drops every broadcast while the service is not playing this playlist. A state change redraws
	 * the rows, a position update moves the seek bar and time text, and an error message replaces
	 * the track title through setStatusText.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
                intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
                // Get current seek position where playback is occurring and set the progress bar & text position accordingly.
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int pos = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    // Update text too
                    if (currentTimeText == null) {
                        currentTimeText = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText.setText(TimeFormatter.formatTime(pos));
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing for now
            } else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing for now
            } else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
	/**
	 * Moves the seek bar to the service position and shows it as text, or shows "0:00" when the
	 * service reports -1. While playing, it reposts itself on the seek bar every 1000 ms. It stops
	 * once playback stops or the bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText("0:00");
                        }
                    }
                    // Reschedule the next redraw
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Finishes a lookup: it clears the task and pending item at once, then, on the handler's
     * thread, removes the progress dialog, fills the info fields and shows the info dialog, whose
     * views onPrepareDialog sets. Artist, album and year are emptied here, so those sections are
     * hidden for this dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String newline = System.getProperty("line.separator");
                    // With metadata, the song title goes under the item title after a blank line:
                    // "Show" and "Song" give "Show", an empty line, then "Song". An empty song
                    // title leaves just the item title. The status block lists online state,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        StringBuilder shoutcastInfo = new StringBuilder();
                        shoutcastInfo.append(
							metadata.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
                                .append(newline).append(getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners)).append(newline)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackShoutcast = shoutcastInfo.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackYear = "";
                    trackArtist = "";
                    trackAlbum = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * IDs for the managed dialogs passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * starts it later. Saved across recreation.
     */
    private boolean refreshAnimationPending;
	/**
	 * Whether the refresh item is kept in the options menu; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefresh;
    private MenuItem refreshItem = null;
	private SeekBar seekBar;
	private TextView currentTimeText;
	/**
	 * Sets up the list and restores track-info and status state, then obtains the playlist. It
	 * loads or builds the list when the manager is idle, or relies on the manager's broadcast when
	 * a load is already running.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28216_activity_title);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip measuring itself again when item content
		// changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (podcastId == -1) {
			podcastId = ActivityRegistry.getThemeIndex(this);
		}
		// Determine if there is an audio state bundle
        boolean gettingTrackInfo;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an info dialog on screen both count as track info being
            // involved.
            gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
		autoPlayPending = false;
		// Expandable playlists go through the manager, with a maximum age of 0 when track info is
		// involved and one day otherwise. The rest are built here from the four resource arrays
		// and shown at once.
		if (!Podcast28216_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast28216_track_types,
				R.array.Podcast28216_track_files);
            if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS); // 0 or 1 day
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Podcast28216/podcast_playlist_709073_245803_28216";
                expander = expander.withResources(this,
					R.array.Podcast28216_track_files,
					R.array.Podcast28216_track_titles,
					R.array.Podcast28216_track_descriptions,
					R.array.Podcast28216_track_types);
                expander.origin = Playlist.PlaylistOrigin.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28216_Episode";
                playlist = expander.build();
                updateList();
            }
        } else {
            // A load is already running. On a fresh start the expandable flag is computed again,
            // and the spinner is resumed when the manager is expanding. The result arrives through
            // the PlaylistManagerReceiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast28216_track_types,
					R.array.Podcast28216_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast28216_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
		// Hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load ads
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	/**
	 * Saves the list position so updateList can return to it, and clears configChanging.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
		configChanging = false;
    }
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	@Override
    protected void onResume() {
        super.onResume();
    }
	/**
	 * Keys written here must match those read in onCreate, including LastBad7Html and
	 * GettingTrackInfo. pendingItem is only written when non-null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog shows.
        // Otherwise no offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Request codes 1-3 are the sound types from setSoundWithPermission. A grant sets the matching
	 * sound for pendingIndex, and a denial does nothing. The pending request is cleared for every
	 * code, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	    case 1:
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
	        }
	        break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
	    case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		    break;
	    }
	    pendingType = -1;
	    pendingIndex = -1;
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
    }
	/**
	 * Set by cacheConnection and passed to the adapter. Callers check it for null before direct
	 * use, and downloads and deletes fall back to intents for AudioCacheService.
	 */
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The list shown and shared with the service. Manager broadcasts replace it, and so does the
	 * service's own instance on connection.
	 */
	private Playlist playlist;
	/**
	 * Set on connection; onStop unbinds without clearing it, and onDestroy sets it to null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Play sends the service a play action for the current index, or 0 without a playlist; pause
	 * and stop go straight to the service. Previous and next go to the service when it plays this
	 * list; otherwise they only move the local current index and redraw. The repeat indicator
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing the new mode.
	 */
	@Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
                startIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                startService(startIntent);
                trackEvent();
                getActivityTitleForAnalytics();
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
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast28216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast28216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newShuffleMode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
				Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			String shuffleModeText = newShuffleMode == Playlist.ShuffleMode.SHUFFLE ?
				getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message = null;
            switch (repeatMode) {
            case OFF:
                message = getString(R.string.repeating_current_song);
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                break;
			case ONE_TRACK:
                message = getString(R.string.repeating_all_songs);
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                break;
			case ALL_TRACKS:
                message = getString(R.string.repeat_is_off);
                repeatMode = Playlist.RepeatMode.OFF;
                break;
			}
            setRepeatMode(repeatMode, message);
        }
    }
	// Opens the episode details for the selected track
	@Override
	public final void onEpisodeClick(int index) {
		// Negative indexes are ignored. The episode screen gets the index as TRACK_INDEX and the
		// playlist through the static holder. The launch is handed to AdLoader.showInterstitial
		// wrapped in an ActivityIntentAction.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast28216_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast28216_PlaylistManager.setLoadedPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityIntentAction(this, intent));
		}
	}
	// Create a context menu showing the options available
	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the action as group ID and the row position as item ID, which
        // onContextItemSelected reads back. Remote downloadable items not yet cached can get
        // download, cancel, stream, pause, stop and rewind entries; other items can get play,
        // pause, stop, rewind and delete. Track info, and share when enabled, follow in both
        // cases. Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCache != null) {
                if (item != null && item.isDownloadable() && !item.isLocal() && !audioCache.isCached(item.uri)) {
                    if (downloadEnabled) {
                        String uri = item.uri;
                        boolean canDownload = false;
                        if (audioCache != null) {
                            CacheItem.CacheStatus status = audioCache.getStatus(uri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing. Download-and-play is also hidden while it
                            // streams.
                            canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri_ = item.uri;
                    boolean isDownloading = audioCache != null && audioCache.getStatus(uri_) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String uri = item.uri;
                    boolean canStream = false;
                    if (audioCache != null) {
                        CacheItem.CacheStatus status = audioCache.getStatus(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Current only when the service holds an equivalent list and this position is
                    // its current index.
                    boolean isCurrentItem = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(position);
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // If this item is the current item and is playing, show pause or stop
                    boolean isCurrentItem = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrent(position);
                    // Uses the playback state stored on the playlist, which applyToPlaylist copies
                    // from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is hidden only for the current item while it is Playing.
                    if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCache.getProgress(item.uri) > 0) {
                            menu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && audioCache.isCached(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
	/**
	 * Group IDs for context entries; the first three equal the sound type codes 1-3 that
	 * setSoundWithPermission takes.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
	/**
	 * The item ID is the row position and the group ID the action. An item ID of -1 or an unknown
	 * group goes to super. Known groups return true even when their checks skip the action.
	 */
	@Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch(item.getGroupId()) {
            case CONTEXT_MENU_SET_RINGTONE:
                // When write access is already possible, the storage permission step runs at once.
                // Otherwise the write-settings request goes first, and onActivityResult continues
                // with the same type and index.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (canSetNotification) {
				    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
				}
				break;
			case CONTEXT_MENU_SET_ALARM_SOUND:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String listeningText = getListeningText(audioItem);
							// Falls back to the activity's name when the listening text comes back
							// empty.
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, podcastId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Podcast28216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Stores the item before showing the progress dialog, because
                        // onPrepareDialog reads pendingItem to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
			case CONTEXT_MENU_PLAY:
                // PLAY and STREAM both call playTrack with the same index.
                playTrack(index);
                trackEvent();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_STREAM:
                playTrack(index);
                trackEvent();
                getActivityTitleForAnalytics();
                break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			    if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
			            // With a bound cache, the download starts directly. Otherwise an intent
			            // with AUTOPLAY true goes to AudioCacheService, and its DOWNLOADED or
			            // ALREADY_IN_CACHE broadcast later starts playback through
			            // AudioCacheServiceReceiver.
			            if (audioCache != null) {
                            audioCache.download(audioItem.uri, false, true);
                        } else {
                            Intent inIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            inIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
			                inIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
			                startService(inIntent);
                        }
                        trackEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
			            if (audioCache != null) {
                            // Same as download-and-play, but with the autoplay arguments false.
                            audioCache.download(audioItem.uri, false, false);
                        } else {
                            Intent inIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            inIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
			                inIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
			                startService(inIntent);
                        }
                    }
                }
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache; without it nothing happens.
				if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PAUSE:
			    // Pause and stop act only when the row is the current item of a list the service
			    // holds.
			    if (audioService != null && playlist != null) {
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isThisPlaylist && playlist.isCurrent(index)) {
                        // Make sure the same playlist gets loaded
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // Send the pause action to the audio service.
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case CONTEXT_MENU_STOP:
			    if (audioService != null && playlist != null) {
					boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isThisPlaylist && playlist.isCurrent(index)) {
                        // Make sure the same playlist gets loaded
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // Send the stop action to the audio service.
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
            case CONTEXT_MENU_REWIND:
                // For the service's current item, the service seeks to 0 and the stored progress
                // is reset. For any other item, only the stored progress is reset, which needs the
                // cache. The list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        // Make sure the same playlist gets loaded
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            // Deletion goes to the bound cache, or else by intent to
                            // AudioCacheService.
                            audioCache.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent outIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            outIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                            startService(outIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
	/**
	 * Managed dialogs are created once per ID and reused until removeDialog. The info dialog's
	 * inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and OK
	 * and cancel both mark it closed. Cancelling the progress dialog with a running task cancels
	 * the lookup and removes the dialog, so the next showDialog builds it anew.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch (id) {
		case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
			break;
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * Runs before each showing. For the info dialog it fills each section and hides the section's
	 * heading, line and text when the value is empty. For the progress dialog it starts the lookup
	 * for pendingItem, chosen by source: stream status for live items, an asset file descriptor
	 * for assets, and PlaylistLoadTask for the rest.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the info is not marked as showing or the view has not been
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // TrackInfo dialog variables
            TextView textView;
            View divider;
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackTitle != null && trackTitle.length() > 0) {
                    textView.setText(trackTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            divider = trackInfoView.findViewById(R.id.artist_heading);
            View textDivider = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            divider = trackInfoView.findViewById(R.id.album_heading);
            textDivider = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            divider = trackInfoView.findViewById(R.id.year_heading);
            textDivider = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            divider = trackInfoView.findViewById(R.id.shoutcast_heading);
            textDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            divider = trackInfoView.findViewById(R.id.description_heading);
            textDivider = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Scroll to saved position in the scrollview
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so scrollTo runs after the new text has been laid out, when the
                        // full scroll range exists.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, scrollY);
                            }
                        });
                    }
                }
            } else {
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
                if (textDivider != null) {
                    textDivider.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live URI equal to lastBadHtml skips the status task and shows empty
                    // metadata straight away.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Podcast28216StreamStatusCallback callback = new Podcast28216StreamStatusCallback(this, item);
                        CachedTrackInfoTask task = new CachedTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Podcast28216TrackInfoCallback callback = new Podcast28216TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3"; a
                            // null or empty folder leaves "ep1.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (final IOException e) {
                            // When the asset cannot be opened, the lookup is dropped and basic
                            // info for the item is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Podcast28216ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        PlaylistLoadTask task = new PlaylistLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item, an error runnable is posted instead of a lookup.
                handler.post(new Podcast28216ShowTrackInfoError(this));
            }
		}
    }
	/**
	 * The refresh item is kept only when needRefresh is set, and remembered so
	 * startRefreshAnimation can attach a spinner; a spinner requested earlier starts now. Share is
	 * pinned as an action or removed according to showShareAction.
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Start the refresh animation that was requested before the menu item was available
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true); // Adds Settings if needed
    }
	/**
	 * goto_current_track is shown only when the service holds an equivalent playlist that has a
	 * current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				gotoItem.setVisible(isThisPlaylist && index != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Returning handled false passes the item on to super. The repeat items need a playlist, and
	 * goto_current_track needs the service to hold this list with a current index.
	 */
	@Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
		case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
		case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
		case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
			break;
		case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
			break;
        case R.id.goto_current_track:
			boolean isPlayingThisPlaylist = playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist());
			int index = playlist != null ? playlist.getCurrentIndex() : -1;
            if (isPlayingThisPlaylist && index != -1) {
                Intent startIntent = new Intent(this, Podcast28216_Episode.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startIntent.putExtra("TRACK_INDEX", index);
                Podcast28216_PlaylistManager.setLoadedPlaylist(playlist);
                startActivity(startIntent);
            } else {
                Toast.makeText(Podcast28216.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.preferences:
            // Open the preference activity.
            Intent startIntent = new Intent(this, PodcastPreferences.class);
            startActivity(startIntent);
            break;
		case R.id.share:
			String shareText = "";
			// Example: with an active service and now-playing text "Episode 3", the text is
			// listening_to formatted with "Episode 3", then a space and the current item's URI.
			// Without an active service, the playlist's current item goes through
			// getListeningText, and an empty result falls back to the activity name.
			if (audioService != null && audioService.isActive()) {
				// Use the now playing text and the link of the current item
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					String text = shareText;
					String uri = text.length() > 0 ? text + " " : text;
					String uri_ = audioItem.uri;
					shareText = uri + uri_;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = getListeningText(currentItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, podcastId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		case R.id.refresh:
			// Save the current list position (to restore when returning from details) in case list has to be re-created
			saveListPosition();
			// Rebuilds through the manager; its PLAYLIST_EXPANDED or error reply stops the
			// spinner.
			expandPlaylist();
			trackEvent();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			// If there is a service binding, send the stop action
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast28216.this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
			break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
	@Override
	protected boolean isDetailActivity() { return false; }
    @Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	@Override
    protected void onUserLeaveHint() { }
	@Override
    protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Podcast28216_activity_title;
        return getString(resId);
    }
	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
	/**
	 * For expandable playlists, the manager's stored status decides: EXPANDED triggers another
	 * expansion, and SAVED reloads the file with a one-day limit. Other statuses do nothing.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast28216_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 1 day
            }
        }
    }
	/**
	 * The refresh menu item exists only after onCreateOptionsMenu, so a request made earlier is
	 * parked in refreshAnimationPending and replayed there.
	 */
	private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            refreshAnimationPending = false;
        } else {
            refreshAnimationPending = true;
        }
    }
	/**
	 * Clears the parked request too, so a stopped refresh does not restart when the menu is
	 * rebuilt.
	 */
	private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshAnimationPending = false;
    }
	/**
	 * Binds the audio and cache services and registers receivers for cache, audio, ringtone and
	 * playlist broadcasts with the default category. Each step is guarded, so repeated starts do
	 * not bind or register twice, and onStop undoes each step.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            bindService(new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
	}
	@Override
    protected void onStop() {
        super.onStop();
        // Writes the playlist back unless the manager is already saving it.
        if (playlistExpandable && !Podcast28216_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        // Cancels the sync before unbinding, and detaches the cache from the adapter before the
        // cache service is unbound. Then all four receivers are unregistered, the view references
        // are dropped and the spinner is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStore((CacheStore) null);
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }
	/**
	 * Cancels any running info lookup and drops pendingItem and the audioService reference.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop a running track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
	    pendingItem = null;
        audioService = null;
	}
}
