/*
 * Runs playlist work in the background: it loads a playlist file and checks its age, expands the
 * current playlist from string-array resources, and saves a playlist to a file. Progress is
 * reported in two ways: a status name stored in private shared preferences, and broadcasts sent
 * when work ends or fails. onHandleIntent picks the work from the intent action and runs it on the
 * worker thread. The resulting playlist goes into a static field, which other code reads through
 * static accessors. CANCEL is handled in onStartCommand before the queue reaches it, so it can
 * flag a loader or expander that is already running.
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

public class Podcast28211_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read this on the main thread while
	 * onHandleIntent writes it on the worker thread. It mirrors the stored status, and broadcasts
	 * send this in-memory copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a CANCEL and never cleared in this instance, so any later LOAD or EXPAND handled by
	 * the same instance reports cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; IntentService stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast28211_PlaylistManager() {
		super("Podcast28211_PlaylistManager");
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status;
		SharedPreferences prefs;
		
		status = PlaylistStatus.UNKNOWN;
		prefs = wrapper.getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager", MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains("STATUS")))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Reads the stored status rather than the field, so it works without a running service
	 * instance and reflects the last value written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status;
		
		status = readStatus(wrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status;
		
		status = readStatus(wrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status;
		
		status = readStatus(wrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; a pending or running load
		// is stopped by marking its state CANCELLED.
		if (this.status != PlaylistStatus.SAVING && this.storage != null) {
			if (this.storage.isPending() || this.storage.isRunning())
			this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((this.expandTask != null) && (this.expandTask.isPending() || this.expandTask.isRunning()))
			this.expandTask.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String strAction = intent.getAction();
		if ("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.action.LOAD".equals(strAction)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
			// Defaults to one day; zero or a negative value turns off the age check in
			// loadPlaylist.
			long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Checked before the null test because a cancelled load also returns null.
			if (cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			}

			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Published before sending so a receiver calling getCurrentPlaylist sees the new
				// playlist.
				currentPlaylist = playlist;
				broadcast.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
			
		} else if ("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.action.EXPAND".equals(strAction)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist masterPlaylist = currentPlaylist;
			if (masterPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String masterPlaylistId = masterPlaylist.id;
			// Each ID must name a string-array resource; a missing extra gives 0.
			int filesResID = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
			// Saving happens only when a non-empty filename and the flag are both supplied.
			boolean saveAfterExpanding = (savePlaylistFilename != null) && (! "".equals(savePlaylistFilename)) && intent.getBooleanExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist newPlaylist = null;
			// Catches a CANCEL that arrived before this intent started, so no expansion begins.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, masterPlaylist.id);
				return;
			} else if (masterPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expandTask = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
					if (expandTask != null) {
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						// Copied fields from the masterPlaylist
						expandTask.description = masterPlaylist.description;
						expandTask.imageUrl = masterPlaylist.imageUrl;
						expandTask.link = masterPlaylist.link;
						expandTask.language = masterPlaylist.language;
						// expand returns a builder; build produces the new playlist.
						newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
				
			// Not cancelled with a result gives EXPANDED; not cancelled with no result gives
			// ERROR_EXPANDING; cancelled gives CANCELLED_EXPANDING. expandTask is null only when
			// resources were unavailable.
			if ((expandTask == null) || (! expandTask.isCancelled())) {
				// Not cancelled; check whether a playlist was returned.
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (newPlaylist != null) { // Has to be true
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcast.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// savePlaylist overwrites the status with SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED does not remain the stored status after a
						// save.
						savePlaylist(newPlaylist, savePlaylistFilename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, masterPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, masterPlaylistId);
			}
		} else if ("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.action.SAVE".equals(strAction)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
			// Saves whatever the static field holds; a null playlist or an empty filename ends in
			// ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, filename);
		
		} else if ("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.action.CANCEL".equals(strAction)) {
			// Do nothing. Cancel is handled within onStartCommand()
		}
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled or failed, and is fresh
	 * enough; in every other case it returns null and records why in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist;
		
		playlist = null;
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage == null)
			return null;
		
		try {
			// Taken before loading, so age is measured from the start of the load.
			long now = System.currentTimeMillis();
			this.storage.load(this, filename);
			if (this.storage.isCancelled() || this.storage.isFailed()) {
				// Cancelled or failed. Do nothing
			} else if (maxAgeMillisecs > 0 && ((now - this.storage.lastModified < 0) || (now - this.storage.lastModified > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = this.storage.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * On success it sets SAVED and sends PLAYLIST_SAVED with the filename. Invalid input and
	 * IOException both fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the loader in the field lets onDestroy find it; while the status is SAVING,
			// onDestroy leaves it running.
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage == null)
				return;
			try {
				this.storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				{
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
				
				return;
				
			}
			
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status so receivers learn which failure occurred; filename and playlist ID
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast;
		
		broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.storage != null)
					this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expandTask != null)
					this.expandTask.cancel();
				stopSelf();
			}
		}		
		
		return super.onStartCommand(intent, flags, startId);
	}

}
