/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. A load reads a named
 * file and accepts it only if it is fresh enough; an expand builds a new playlist from the current
 * one plus four string-array resources; a save writes the current or just-expanded playlist to a
 * file. Each job records progress through setStatus, which keeps the status in a field and in
 * shared preferences so the static helpers can query it from any ContextWrapper. A successful load
 * or expand replaces the static current playlist, which a later expand or save then uses, and
 * results reach listeners as default-category broadcasts.
 */
package com.mivorio.dev245803.app709073;

import android.text.format.DateUtils;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through broadcasts. The current status is
 * also kept in shared preferences.
 */
public class Podcast28213_PlaylistManager extends IntentService {

    /**
     * Set by a cancel intent on the main thread and read by the worker thread, so it is volatile.
     * Nothing in this class resets it to false, so once set it stays set for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader from the most recent load or save. Keeping it in a field lets
     * onStartCommand and onDestroy mark it cancelled from another thread while the worker is using
     * it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last value passed to setStatus. The error and not-loaded broadcasts
     * send its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist.
     * It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the value saved by setStatus and returns UNKNOWN when the key has never been written.
     * It only needs a ContextWrapper and the preferences file, so other components can call it
     * without a running service.
     */
    static PlaylistStatus readStatus(ContextWrapper cW) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cW.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            ps = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ps;
    }

    static void setCurrentPlaylist(Playlist l) {
        currentPlaylist = l;
    }

    /**
     * For example, this returns true after setStatus(EXPANDING) and false after setStatus(FRESH).
     */
    static boolean isLoadingOrExpanding(ContextWrapper cW) {
        final PlaylistStatus ps = Podcast28213_PlaylistManager.readStatus(cW); 
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cW) {
        final PlaylistStatus ps = Podcast28213_PlaylistManager.readStatus(cW); 
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cW) {
        return Podcast28213_PlaylistManager.readStatus(cW) == PlaylistStatus.EXPANDING;
    }

    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast28213_PlaylistManager() {
        super("Podcast28213_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Cancel is handled here on the main thread because a queued intent reaches onHandleIntent
     * only after the running job finishes, which would be too late to stop it. The intent still
     * goes to super, so it is also queued and later ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by writing its state directly, while the expander is
                    // cancelled through its own method; the worker polls both.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so that a write in progress is not cut short.
        // Loads and expansions that are still pending or running are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name skips loading entirely and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist l = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so even a playlist that did load
                    // is dropped if any cancel flag is set, and the status becomes
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistLoader !=null && playlistLoader.isCancelled())
                                  || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (l != null) {
                        if (l != null) {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_LOADED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast28213_PlaylistManager.setCurrentPlaylist(l);
                            responseIntent.putExtra(EXTRA_FILENAME, fileName);
                            this.sendBroadcast(responseIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The status is
                        // then STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or still
                        // LOADING if the loader reported failure without throwing. Receivers tell
                        // these apart by EXTRA_STATUS.
                        final Intent responseIntent = new Intent();
                        responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.sendBroadcast(responseIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on a snapshot of the static playlist. If nothing has been loaded,
                // it reports ERROR_EXPANDING with neither a file name nor an id.
                final Playlist l = currentPlaylist;
                if (l != null) {
                    final String srcPlaylistId = l.id;
                    // Each id names a string array resource. The arrays are passed to the expander
                    // in the order files, titles, descriptions, types.
                    final int rawFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int rawTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int rawDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int rawTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving after expanding needs a non-empty file name; without one, the flag is
                    // ignored even if it is set.
                    if (fileName != null && !"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist test = null;
                    // A cancel that arrives before the expander exists can be seen only through
                    // this flag.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, l.id);
                    } else if (l != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(l.id, l.title);
                            if (playlistExpander != null) {
                                String [] files = res.getStringArray(rawFilesResId);
                                String [] titles = res.getStringArray(rawTitlesResId);
                                String [] descriptions = res.getStringArray(rawDescsResId);
                                String [] types = res.getStringArray(rawTypesResId);
                                // Copies the source playlist's metadata onto the expander, so the
                                // built playlist keeps it along with the id and title given to the
                                // constructor.
                                playlistExpander.language = l.language;
                                playlistExpander.link = l.link;
                                playlistExpander.description = l.description;
                                playlistExpander.imageUrl = l.imageUrl;
                                test = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The outcome is checked in priority order: an early cancel already reported,
                    // then a cancel during expansion, then success, and otherwise failure.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancellation has already been reported above
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else if (test != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (test != null) {
                            final Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the expanded one.
                            Podcast28213_PlaylistManager.setCurrentPlaylist(test);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, test.id);
                            this.sendBroadcast(responseIntent);
                        }
                        // Saving runs after the EXPANDED broadcast. Listeners therefore receive
                        // the expanded broadcast first and then a saved or error broadcast, while
                        // the status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(test, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever static playlist is current. If it is null or the file name is
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and its age is within the limit; otherwise
     * it returns null and the status says why. Example: with a one-day limit and a file modified
     * 30 hours ago, the age is 108,000,000 ms, which is more than 86,400,000, so the status is
     * STALE and null is returned. A limit of zero or less turns the age check off, and a negative
     * age, meaning a timestamp in the future, counts as stale.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist l = null;
        // Assigned to the field before loading starts so a cancel arriving during the load can
        // reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load so that time spent loading does not count
                // toward the file's age.
                final long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long ageMillis = nowMillis - playlistLoader.lastModified;
                    if (maxAgeMilliseconds > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        l = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of IOException; placed after it, a missing file would be reported as a
                // general loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return l;
    }

    /**
     * Reuses the loader type for writing by wrapping the playlist in it. On success it broadcasts
     * PLAYLIST_SAVED and returns early. Every other path, whether a null playlist, an empty name
     * or an IOException, ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy can see, through the SAVING status, that
            // this loader must not be cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent responseIntent = new Intent();
                responseIntent.setAction(ACTION_PLAYLIST_SAVED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(EXTRA_FILENAME, fileName);
                this.sendBroadcast(responseIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The status name is always included; the file name and playlist id are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent responseIntent = new Intent();
        responseIntent.setAction(ACTION_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            responseIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(responseIntent);
    }

    /**
     * The field is updated first. commit writes synchronously, so the worker thread waits until
     * readStatus in other components can see the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(KEY_STATUS, status.name()).commit();
            }
        }
    }

}
