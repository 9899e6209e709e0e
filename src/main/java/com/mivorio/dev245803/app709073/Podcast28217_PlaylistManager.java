/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist with tracks read from string-array resources, and saves it back to a file.
 * onHandleIntent picks the branch by action. Each branch records its progress as a PlaylistStatus
 * in a private SharedPreferences file, which other components poll through the static readStatus
 * helpers, and reports the outcome with a broadcast carrying the filename or playlist id. The
 * current playlist sits in a static field, so an expand or save works on whatever the last load or
 * expand left there. A cancel request is handled in onStartCommand on the main thread, which is
 * why the fields it touches are volatile.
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
 * Start requests are queued and handled one at a time, so a load, expand and save sent in that
 * order run in that order.
 */
public class Podcast28217_PlaylistManager extends IntentService {
    //
    // Actions to be performed
    //
    public static final String ACTION_LOAD = "com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.action.LOAD";

    /**
     * Needs a playlist already in loadedPlaylist and takes four string-array resource ids. It also
     * saves the result when EXTRA_SAVE_AFTER_EXPANDING is true and EXTRA_FILENAME is non-empty.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.action.EXPAND";

    /**
     * Writes whatever loadedPlaylist holds to EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.action.SAVE";

    /**
     * Acts in onStartCommand before the intent reaches the worker queue, so it can stop a request
     * that is already running; its queued copy does nothing.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.action.CANCEL";
    //
    // Extras
    //
    public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME";

    /**
     * Staleness limit in milliseconds; zero or a negative value accepts a file of any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of a PlaylistStatus, set on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Static, so it outlives the service instance. It is set by a successful load or expand and by
     * setLoadedPlaylist, and read by expand and save.
     */
    private static Playlist loadedPlaylist;

    /**
     * Replaced at the start of each expand; onStartCommand and onDestroy reach it from the main
     * thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Replaced at the start of each load and each save, so a cancel marks whichever of the two is
     * current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the last status written by updateStatus; broadcastError and the NOT_LOADED
     * reply report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request and never cleared in this instance. Later loads and expands handled
     * by the same instance then report cancellation.
     */
    private volatile boolean cancelled;

    public Podcast28217_PlaylistManager() {
        // Names the worker thread.
        super("Podcast28217_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return (loadedPlaylist);
    }

    /**
     * Returns the status updateStatus last persisted, or UNKNOWN when the key was never written. A
     * stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The file name and key must match those in updateStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return (result);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise returns null
     * and records the reason as STALE, NOT_FOUND or ERROR_LOADING. When the loader reports
     * cancelled or failed, the status is left as LOADING. Example: maxAgeMillis 86400000 and a
     * file modified two hours ago give age 7200000, so FRESH; a file modified two days ago gives
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        this.playlistLoader = new Playlist.PlaylistLoader();

        // Reads the volatile field once so the checks below all use one object.
        Playlist.PlaylistLoader loader = playlistLoader;
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;

                    // A negative age, meaning a modified time later than now, counts as stale
                    // unless the age check is turned off.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        result = loader.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exc) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (result);
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. On success the status becomes SAVED and
     * BROADCAST_PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = (playlist == null) || (filename == null) || "".equals(filename);

        if (!error) {
            updateStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);

            Playlist.PlaylistLoader loader = playlistLoader;
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(intent);
            } catch (IOException exc) {
                exc.printStackTrace();
                // Falls through to the shared error report below.
                error = true;
            }
        }

        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread, so the stored status is updated before
     * any broadcast that follows.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status with updateStatus first.
     * The filename and playlistId extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left alone, so only a load is marked cancelled
        // here; an expand is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets an in-progress status first, so isLoadingOrExpanding and the other
        // checks see the work before it starts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel seen through the service flag, the loader or an expander left from
                    // an earlier request turns the outcome into CANCELLED_LOADING plus an error
                    // broadcast, even if a playlist was loaded.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist == null) {
                            // The reply carries the status loadPlaylist set, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            Intent reply = new Intent();

                            reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra(EXTRA_STATUS, status.name());
                            reply.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(reply);
                        } else if (playlist != null) {
                            Intent reply = new Intent();

                            reply.setAction(BROADCAST_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast so a receiver can fetch it through
                            // getLoadedPlaylist.
                            loadedPlaylist = playlist;

                            reply.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(reply);
                        }
                    } else {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Builds on the playlist from the last load or expand. With none, the branch ends
                // in ERROR_EXPANDING with neither filename nor id.
                Playlist basePlaylist = loadedPlaylist;

                if (basePlaylist != null) {
                    // Kept so error reports name the base playlist.
                    String basePlaylistId = basePlaylist.id;

                    // All four ids are expected; a missing extra reads as 0, which is not a valid
                    // resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // A cancel that arrived before this request started ends it here, without
                    // reading any resources.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else {
                        Resources rsrcs = getResources();

                        if (rsrcs != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            Playlist.PlaylistExpander expander = playlistExpander;

                            if (expander != null) {
                                String[] files = rsrcs.getStringArray(filesResId);
                                String[] titles = rsrcs.getStringArray(titlesResId);
                                String[] descriptions = rsrcs.getStringArray(descriptionsResId);
                                String[] trackTypes = rsrcs.getStringArray(trackTypesResId);

                                // The expander's constructor takes only id and title, so the
                                // remaining header fields are copied from the base playlist.
                                expander.author = basePlaylist.author;
                                expander.imageUrl = basePlaylist.imageUrl;
                                expander.description = basePlaylist.description;
                                expander.link = basePlaylist.link;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Order matters. A cancel during expand wins over a built result. An early
                    // cancel was already broadcast above and must not be reported twice. Only then
                    // is a result taken as success.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancellation before expanding has already been reported above.
                    } else if (newPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent reply = new Intent();

                            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the shared playlist, so a later ACTION_SAVE writes the
                            // expanded version.
                            loadedPlaylist = newPlaylist;

                            reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            sendBroadcast(reply);
                        }

                        if (saveAfterExpanding) {
                            // Runs within the same request after the EXPANDED broadcast, so the
                            // status then moves on to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Makes SAVING visible before savePlaylist checks its input.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, so a cancel gets here while the worker
        // may still be busy. It flags the service, marks the current loader cancelled, cancels the
        // expander and then calls stopSelf, which leads to onDestroy.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    }
}
