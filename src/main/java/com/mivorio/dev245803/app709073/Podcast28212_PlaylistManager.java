/*
 * Runs playlist loading, expanding and saving as background work, one queued intent at a time, and
 * reports each outcome through broadcasts. A LOAD intent reads a stored playlist and keeps it only
 * if it is recent enough. EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and can then save it; SAVE writes the current playlist to a file. The playlist from a
 * load or expand goes into a static field that other components read, and each step's status is
 * written to shared preferences so that static queries can see it from outside the service. A
 * CANCEL intent is acted on as it arrives rather than queued, by flagging the running loader or
 * expander and stopping the service.
 */
package com.mivorio.dev245803.app709073;

import android.text.format.DateUtils;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28212_PlaylistManager extends android.app.IntentService {
    /**
     * Replaced on every load or save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; the LOAD and EXPAND handling check it after their work returns.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy reads it, and it goes into
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service and by callers of the static
     * accessors. It is set by a successful load or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    /**
     * Reads the persisted status, so it works from any component without a service instance; it
     * returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it, and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    public Podcast28212_PlaylistManager() {
        super("Podcast28212_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
    }

    @Override
    public void onDestroy(){
        // A save in progress is left to finish, so only a pending or running load is marked
        // cancelled; the expander is cancelled either way.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistStore != null) && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.playlistExpander != null) && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId ) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while an earlier intent is still being handled instead of waiting its turn. The
        // intent is still passed on below, and onHandleIntent does nothing for it.
        if ((intent != null)
            && "com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.action.CANCEL"
               .equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; an
     * unrecognised action or a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent ) {
        Intent i;
        Resources resources;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the extra is absent.
                long expiryMillis = intent.getLongExtra(
                        "com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename reports ERROR_LOADING without touching any file.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist p = this.loadPlaylist(filename, expiryMillis);
                    // Any of the three cancellation signals wins over the result, so even a loaded
                    // playlist is dropped and not made current.
                    if (this.cancelled
                        || ((this.playlistStore != null) && this.playlistStore.isCancelled())
                        || ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            i = new Intent();
                            i.setAction(
                                    "com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory("android.intent.category.DEFAULT");
                            this.currentPlaylist = p;
                            i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(i);
                        }
                    } else {
                        // No playlist and no cancellation: the status sent is the reason
                        // loadPlaylist left, such as STALE or NOT_FOUND.
                        i = new Intent();
                        i.setAction(
                                "com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", this.status.name());
                        i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(i);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = this.currentPlaylist;
                Playlist.PlaylistExpander expander = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int fileNamesResId = intent.getIntExtra(
                            "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
                    // Saving after expansion happens only when a non-empty filename is also given.
                    boolean saveAfter = filename != null && !"".equals(filename) &&
                        intent.getBooleanExtra(
                            "com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Cancellation is checked before any resources are read or an expander is
                    // created.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        resources = this.getResources();
                        if (resources != null) {
                            // Kept in the field so that CANCEL and onDestroy can reach it while
                            // expand runs; metadata fields are copied over from the current
                            // playlist below.
                            expander = this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(fileNamesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                expander.language = playlist.language;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives during expansion
                    // discards the expanded result.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            i = new Intent();
                            i.setAction(
                                    "com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory("android.intent.category.DEFAULT");
                            this.currentPlaylist = expandedPlaylist;
                            i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, for instance because nothing has
                    // been loaded yet.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(this.currentPlaylist, filename);
            } else if ("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }




    /**
     * The broadcast carries this.status, so callers must call setStatus first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i;
        i = new Intent();
        i.setAction("com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(i);
    }

    /**
     * Returns a playlist only when the stored copy is fresh, with status FRESH; otherwise it
     * returns null and the status tells why. If the loader ends cancelled or failed, the status
     * set by the caller is left as it was.
     */
    private Playlist loadPlaylist(String filename, long expiryMillis) {
        Playlist p = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                    // A stored playlist older than expiryMillis (when positive) is reported as stale.
                    long age = currentTimeMillis - this.playlistStore.lastModified;
                    // With the one-day default, a file written 2 hours ago has age 7,200,000,
                    // which is within 86,400,000, so it is FRESH. One written 30 hours ago is
                    // STALE. A zero or negative expiry accepts any age, and a negative age
                    // (modified after now) counts as STALE when the expiry is positive.
                    if ((expiryMillis <= 0) || ((age >= 0) && (age <= expiryMillis))) {
                        p = this.playlistStore.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so catching it first is what
                // reports NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a missing or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent i;
        if ((playlist != null) && (filename != null) && !"".equals(filename) ) {
            this.setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces any earlier loader in the field, so a
            // later CANCEL or onDestroy sees this one.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                i = new Intent();
                i.setAction(
                        "com.mivorio.dev245803.app709073.Podcast28212.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory("android.intent.category.DEFAULT");
                i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(i);
                // The early return skips the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

}
