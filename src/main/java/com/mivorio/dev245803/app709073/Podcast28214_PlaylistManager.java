/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * by broadcast. onHandleIntent dispatches the LOAD, EXPAND and SAVE actions, and every step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so the static
 * helpers can read it from any ContextWrapper. The loaded or expanded playlist sits in a static
 * field shared by all instances, so EXPAND and SAVE act on whatever a previous LOAD or a
 * setCurrentPlaylist caller left there. CANCEL is acted on in onStartCommand on the main thread,
 * which flags cancellation and stops the loader or expander the worker is using.
 */
package com.mivorio.dev245803.app709073;

import android.text.format.DateUtils;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.mivorio.dev245803.app709073.Playlist.PlaylistExpander;
import com.mivorio.dev245803.app709073.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28214_PlaylistManager extends IntentService {

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared in this instance, so every later LOAD or EXPAND handled
	 * by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, so cancellation only reaches the most recent loader.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	/**
	 * Static and shared across service instances and callers; it holds the last playlist that
	 * loaded or expanded successfully.
	 */
	private static Playlist currentPlaylist;

	public Podcast28214_PlaylistManager() {
		super("Podcast28214_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = wrapper.getSharedPreferences(
				"com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS")) {

			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it answers even when no service instance is alive.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {

		boolean result = false;

		PlaylistStatus status = readStatus(wrapper);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {

			result = true;
		}

		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {

		boolean result = false;

		PlaylistStatus status = readStatus(wrapper);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {

			result = true;
		}

		return result;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {

		boolean result = false;

		PlaylistStatus status = readStatus(wrapper);

		if (status == PlaylistStatus.EXPANDING) {

			result = true;
		}

		return result;
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {

		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * A save in progress is left to finish and anything else the loader is doing is cancelled; a
	 * running or pending expansion is cancelled either way.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING) {

			if (store != null && (store.isRunning() || store.isSaving())) {

				store.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {

			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach an operation that
	 * onHandleIntent is still running; the CANCEL intent is still queued via super and reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {

			String action = intent.getAction();

			if ("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.action.CANCEL".equals(action)) {

				cancelled = true;

				if (store != null) {

					store.state = PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {

					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
				// A missing extra means a maximum age of one day.
				long optimalAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (!(filename == null || "".equals(filename))) {

					Playlist loadedPlaylist = loadPlaylist(filename, optimalAgeMillisecs);

					// Cancellation takes precedence, so a playlist that did load is discarded and
					// reported as an error.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						if (loadedPlaylist != null) {

							if (loadedPlaylist != null) {

								Intent reply = new Intent();

								reply.setAction("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_LOADED");
								reply.addCategory(Intent.CATEGORY_DEFAULT);

								setCurrentPlaylist(loadedPlaylist);

								reply.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(reply);
							}

						} else {

							// The status extra tells receivers why nothing loaded, for example
							// STALE or NOT_FOUND as set by loadPlaylist.
							Intent reply = new Intent();

							reply.setAction("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							reply.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", status.name());
							reply.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(reply);
						}
					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist incomplete = getCurrentPlaylist();

				if (incomplete != null) {

					String playlistId = incomplete.id;

					// Resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four.
					int playlistFilesId = intent.getIntExtra(
							"com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", 0);
					int playlistTitlesId = intent.getIntExtra(
							"com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", 0);
					int playlistDescriptionsId = intent.getIntExtra(
							"com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int playlistTrackTypesId = intent.getIntExtra(
							"com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFilename = intent.getStringExtra(
							"com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
					// Saving after expansion is only honoured when a non-empty filename was given.
					boolean saveAfterExpanding = false;

					if (playlistFilename != null && !"".equals(playlistFilename)) {

						saveAfterExpanding = intent.getBooleanExtra(
								"com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					Playlist expanded = null;

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomplete.id);
						return;

					} else if (incomplete != null) {

						Resources r = getResources();

						if (r != null) {

							// A fresh expander per request, held in the field so onDestroy and
							// CANCEL can cancel it.
							expander = new PlaylistExpander(incomplete.id, incomplete.title);

							if (expander != null) {

								String[] files = r.getStringArray(playlistFilesId);
								String[] titles = r.getStringArray(playlistTitlesId);
								String[] descriptions = r.getStringArray(playlistDescriptionsId);
								String[] trackTypes = r.getStringArray(playlistTrackTypesId);

								// Copies the playlist-level settings so the built playlist keeps
								// them alongside the expanded tracks.
								expander.description = incomplete.description;
								expander.repeatMode = incomplete.repeatMode;
								expander.link = incomplete.link;
								expander.shuffleMode = incomplete.shuffleMode;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander wins over any result it produced.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expanded != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (expanded != null) {

							Intent reply = new Intent();

							reply.setAction("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							reply.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expanded);

							reply.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
							sendBroadcast(reply);
						}

						// Runs after the EXPANDED broadcast, so receivers see the expansion first;
						// the status then moves on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {

							savePlaylist(expanded, playlistFilename);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");

				savePlaylist(playlistToSave, filename);

			} else if ("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation is handled in onStartCommand.
			}
		}
	}

	// Keeps the status in memory and persists it in the shared preferences.
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sp != null) {

			Editor editor = sp.edit();

			if (editor != null) {

				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached, while the filename and playlist id are attached
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the file is fresh. Example: with the default maximum age of
	 * 86,400,000 ms and a file modified two days ago, age is 172,800,000, which is greater, so
	 * status becomes STALE and null is returned. A negative age (modification time in the future)
	 * is also stale. A maximum age of zero or less turns off the check. If the loader is cancelled
	 * or fails without an exception, null is returned and the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long optimalAgeMillisecs) {

		Playlist playlist = null;

		store = new PlaylistLoader();

		if (store != null) {

			try {

				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();

				store.load(this, filename);

				if (!store.isCancelled() && !store.isFailed()) {

					long lastModified = store.lastModified;
					long age = now - lastModified;

					if (optimalAgeMillisecs > 0 && (age < 0 || age > optimalAgeMillisecs)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
	 * Success broadcasts PLAYLIST_SAVED and returns early; a null playlist, a missing or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist p, final String filename) {

		if (p != null && filename != null && !"".equals(filename)) {

			// Setting SAVING here also covers saves started from EXPAND, and it stops onDestroy
			// from cancelling this store mid-write.
			setStatus(PlaylistStatus.SAVING);

			store = new PlaylistLoader(p);

			if (store != null) {

				try {

					store.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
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

}
