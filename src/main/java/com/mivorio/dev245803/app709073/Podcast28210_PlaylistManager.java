/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, announcing each outcome
 * by broadcast and recording progress as a status name in private shared preferences that the
 * static readers poll. onHandleIntent dispatches on the intent action: load reads a file through a
 * PlaylistLoader and checks its age, expand builds a new playlist from four string-array resources
 * through a PlaylistExpander, and save writes the current playlist. Load and expand results go
 * into a static field that outlives the service instance, so expand and save act on whatever load
 * or setLoadedPlaylist left there. Cancel requests arrive in onStartCommand on the main thread and
 * flag the running loader or expander, which is why those fields are volatile.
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

public class Podcast28210_PlaylistManager extends IntentService {

	// Last known status, also persisted in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and save, so a cancel always targets the most recent file operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it survives service destruction and is read by expand, save and
	 * getLoadedPlaylist; unlike the other fields it is not volatile.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set it stays set for this service instance; the load and expand paths check it after
	 * their blocking work.
	 */
	private volatile boolean cancelRequested;

	public Podcast28210_PlaylistManager() {
		super(Podcast28210_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Reads the name written by setStatus; a missing preference yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate() {
		super.onCreate();
	}

	/**
	 * The SAVING check leaves an in-progress write running so the file is not cut off; any other
	 * loader work and any pending or running expansion are cancelled.
	 */
	@Override public void onDestroy() {
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService handles intents one at a time on its worker, so a cancel queued behind a long
	 * load would only run after it; handling it here on the main thread flags the current work at
	 * once.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 			// Cancel immediately
			}
			if(expander != null) {
				expander.cancel();	// Cancel immediately
			}
			// Stopping leads to onDestroy, which repeats the cancellation checks; the intent is
			// still passed to super and reaches the empty cancel branch of onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the caller gives no maximum age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist localPlaylist = loadPlaylistFile(filename, maxAgeMillisecs);
					// Success is reported only if no cancel was raised at the service, loader or
					// expander level; otherwise CANCELLED_LOADING is broadcast as an error.
					if(!cancelRequested && !(loader != null && loader.isCancelled())
							&& !(expander != null && expander.isCancelled())) {
						if(localPlaylist != null) {
							Playlist playlistCopy = localPlaylist;
							if(playlistCopy != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist itself is not put in the broadcast; receivers fetch
								// it through getLoadedPlaylist, so it must be stored before
								// sending.
								loadedPlaylist = playlistCopy;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// A null result without cancellation carries the status
							// loadPlaylistFile left, such as STALE or NOT_FOUND, so receivers can
							// tell why nothing was loaded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist localPlaylist = loadedPlaylist;
				Playlist newPlaylist = null;
				if(localPlaylist != null) {
					final String playlistId = localPlaylist.id;
					// All four resource ids are required: each defaults to 0, and getStringArray
					// on id 0 throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both a non-empty filename and the flag set to
					// true.
					final boolean autoSave = saveFilename != null && !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					} else {
						if(localPlaylist != null) {
							Resources res = getResources();
							if(res != null) {
								// The expander takes its id and title, then author, image,
								// description and link, from the current playlist, so the result
								// keeps that metadata.
								expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
								if(expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.author = localPlaylist.author;
									expander.imageUrl = localPlaylist.imageUrl;
									expander.description = localPlaylist.description;
									expander.link = localPlaylist.link;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as cancelled even if build returned a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast so receivers
							// reading getLoadedPlaylist see the expanded one.
							loadedPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// After expanding, save the file only if a filename was given
						// and saving was requested.
						if(autoSave) {
							// savePlaylistFile overwrites EXPANDED with SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylistFile(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null shared playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylistFile.
				savePlaylistFile(loadedPlaylist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; cancellation, failure,
	 * staleness, a missing file or an IOException all return null. The age is measured from the
	 * time taken before loading, so load time does not count: a file modified one hour earlier has
	 * age 3,600,000 ms, under the 86,400,000 ms default, and is FRESH.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		Playlist retval = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Status is left at LOADING here; the caller's cancel checks decide what is
				// reported.
				if(loader.isCancelled() || loader.isFailed()) {
					// curtailed
				} else {
					long age = now - loader.lastModified;
					// A maximum of zero or less turns the age check off; a negative age, meaning a
					// modification time in the future, counts as stale.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}

	/**
	 * The playlist is wrapped in a new loader that becomes the current loader, so onDestroy sees
	 * it and, while status is SAVING, leaves it to finish.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on an invalid playlist or filename and after an IOException, since the success
		// path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field is set first for broadcastError; commit writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Always includes the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other components supply the playlist that a later expand or save will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Constants (also for broadcasts)
	static private final String PREFS_NAME = "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager";

	static final String EXTRA_STATUS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static private final String ACTION_SAVE = "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.action.SAVE";
	static private final String ACTION_LOAD = "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.action.LOAD";
	static private final String ACTION_EXPAND = "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.action.EXPAND";
	static private final String ACTION_CANCEL= "com.mivorio.dev245803.app709073.Podcast28210.PlaylistManager.action.CANCEL";

}
