/*
 * Runs playlist work in the background. LOAD reads a saved playlist and keeps it only if it is
 * recent enough. EXPAND builds a larger playlist from the current one plus four string-array
 * resources and may save it, and SAVE writes the current playlist to a file. IntentService handles
 * these one at a time on a worker thread, while CANCEL is caught in onStartCommand so it can stop
 * work already running. Results go into a static field and out by broadcast, and every status
 * change is persisted so the static checks can read progress.
 */
package com.mivorio.dev245803.app709073;

import android.text.format.DateUtils;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28208_PlaylistManager extends IntentService {
    /**
     * Shared with callers of the static accessors; it is replaced only by a successful load or
     * expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread. cancelled is set by CANCEL and never cleared in this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Kept equal to the persisted value by setStatus; error and not-loaded broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast28208_PlaylistManager() {
        super("Podcast28208_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and the file is
     * fresh; otherwise it returns null, with the reason left in status. A cancel or a failure
     * without an exception sets no status here, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String path, long maxPlaylistAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before loading, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, path);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    long age = now - this.playlistLoader.lastModified;
                    // A limit of 0 or less accepts any age. With a one-day limit of 86,400,000, a
                    // file modified two hours earlier has age 7,200,000 and is FRESH. A
                    // lastModified later than now gives a negative age and is STALE.
                    if (maxPlaylistAge <= 0 || (age >= 0 && age <= maxPlaylistAge)) {
                        playlist = this.playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works while the service is not running, and
     * it returns UNKNOWN when nothing is stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager", MODE_PRIVATE);
        if (!(prefs == null || !prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a playlist and a non-empty filename. The new loader replaces playlistLoader, so
     * cancellation then targets the save. Success sets SAVED and broadcasts the filename. Invalid
     * input or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on the calling thread, so the value is stored before the
     * caller's next step, such as a broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers must set the failure status first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, not the live field, so a value such as LOADING keeps
     * being reported until another setStatus call replaces it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or saving is marked cancelled, except while status is
        // SAVING. An expander that is running or pending is cancelled.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isRunning() && !this.playlistLoader.isSaving()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isRunning() && !this.playlistExpander.isPending()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = true;
        if (intent != null) {
            String action = intent.getAction();
            Playlist newPlaylist;
            Intent reply;
            if ("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age defaults to one day.
                long maxPlaylistAge = intent.getLongExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxPlaylistAge);
                    // Any of the three cancel signals outranks a loaded playlist, including a
                    // cancelled expander left over from an earlier EXPAND.
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            reply = new Intent();
                            reply.setAction("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            reply.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            reply.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(reply);
                        }
                    } else {
                        // Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                        // the loader failed without an exception.
                        reply = new Intent();
                        reply.setAction("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        reply.addCategory("android.intent.category.DEFAULT");
                        reply.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", this.status.name());
                        reply.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(reply);
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Podcast28208_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both a non-empty filename and
                    // SAVE_AFTER_EXPANDING set to true; if either is missing, the save is skipped.
                    if (saveFilename == null || "".equals(saveFilename) || !intent.getBooleanExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = false;
                    }
                    newPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.playlistExpander != null) {
                                // Each resource ID must name a string array. A missing extra
                                // defaults to 0, and getStringArray then throws
                                // Resources.NotFoundException, which nothing here catches.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                // The expanded playlist inherits the id and title through the
                                // constructor, and the remaining metadata from the current
                                // playlist.
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.link = currentPlaylist.link;
                                expander.language = currentPlaylist.language;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a CANCEL that arrives during expansion
                    // reports CANCELLED_EXPANDING even when a playlist was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            reply = new Intent();
                            reply.setAction("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            reply.addCategory("android.intent.category.DEFAULT");
                            Podcast28208_PlaylistManager.currentPlaylist = newPlaylist;
                            reply.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            sendBroadcast(reply);
                        }
                        // Status then moves on from EXPANDED to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.action.SAVE".equals(action)) {
                // Uses the static current playlist; if none was loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because IntentService queues intents, so in onHandleIntent it
            // would wait behind the work it is meant to stop.
            if ("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels whatever is still running. super
                // still queues this intent, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
