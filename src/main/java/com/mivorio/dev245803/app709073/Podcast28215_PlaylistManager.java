/*
 * Runs playlist loading, expanding and saving as queued requests on a background worker, and
 * reports each outcome through broadcasts. Each request starts the matching branch of
 * onHandleIntent, which uses loadPlaylist or savePlaylist, or builds an expander from string-array
 * resources. The latest playlist is held in a static field, so it is still there for later
 * requests and for other classes through the static accessors. Every status change is also written
 * to private shared preferences, where readStatus and the isXxx helpers read it back. A cancel
 * request is handled by onStartCommand before it is queued, so it can reach work that is already
 * running.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28215_PlaylistManager extends IntentService {
	
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID";	
	static final String EXTRA_STATUS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS";

	/**
	 * Static so it outlives any single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. This value is also the status name put into error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; nothing in this class resets it to false.
     */
    private volatile boolean cancelled;

    public Podcast28215_PlaylistManager() {
    	// The name is passed to IntentService, which uses it for its worker thread.
    	super("Podcast28215_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
	@Override
    public void onDestroy() {
        // A loader still running during a save is writing a file, so it is left alone rather than
        // marked cancelled; a running expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
	    	if ((loader != null) && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
        }
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Defaults to one day when the sender gives no maximum age.
	        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
	        	if ((filename != null) && !"".equals(filename)) {
		        	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            // The cancel flag or a cancelled loader or expander overrides whatever
		            // loadPlaylist returned. Checking the expander here covers one left from an
		            // earlier expand request.
		            if (cancelled || 
		            		((loader != null) && loader.isCancelled()) ||
		            		((expander != null) && expander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
		            }
		            else {
		            	if (playlist != null) {
		            	    if (playlist != null) {
				    			Intent broadcastIntent = new Intent();
				    			broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			currentPlaylist = playlist;
				    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    			sendBroadcast(broadcastIntent);
		            	    }
		            	}
		            	else {
		            		Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The status set by loadPlaylist tells receivers why no playlist came
			    			// back, for example STALE or NOT_FOUND.
			    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			    			sendBroadcast(broadcastIntent);
		            	}
		            }
	            }
	            else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);	            			
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
	        	boolean saveAfterExpanding = false;
	        	setStatus(PlaylistStatus.EXPANDING);
	        	final Playlist playlist = currentPlaylist;
	        	String playlistId = null;
	        	Playlist expandedPlaylist = null;
	        	if (playlist != null) {
	        		// Kept outside the branch so the error broadcasts below can name the playlist.
	        		playlistId = playlist.id;
	            	// Each id must name a string-array resource, because every one is passed to
	            	// getStringArray; a missing extra gives 0.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// The new playlist is saved only when a non-empty file name is given and the
	            	// flag is true.
	            	saveAfterExpanding = filename != null && !"".equals(filename) &&
	            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError((String)null, playlist.id);
		            }
		            else if (playlist != null) {
				    	Resources res = getResources();
				    	if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
			    				final String[] titles = res.getStringArray(titlesResId);
			    				final String[] descriptions = res.getStringArray(descriptionsResId);
			    	        	final String[] trackTypes = res.getStringArray(trackTypesResId);
			    	        	// Metadata is copied from the current playlist so the expanded
			    	        	// playlist keeps it; only the tracks come from the resource
			    	        	// arrays.
			    	        	expander.description = playlist.description;
			    	        	expander.imageUrl = playlist.imageUrl;
			    	        	expander.link = playlist.link;
			    	        	expander.language = playlist.language;
								expandedPlaylist = expander.expand(
			    	        			files, titles, descriptions, trackTypes).build();
							}
				    	}
		            }
		            // Order matters here: the first matching case sets the final status, so a
		            // cancel reported at the start of the request is not broadcast a second time.
		            if (status == PlaylistStatus.CANCELLED_EXPANDING) {
		            	// cancelled status was already set and broadcast above
		            }
		            else if ((expander != null) && expander.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	broadcastError((String)null, playlistId);
		            }
		            else if (expandedPlaylist != null) {
		            	setStatus(PlaylistStatus.EXPANDED);
            	    	if (expandedPlaylist != null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The expanded playlist replaces the current one before receivers hear
			    			// of it, so a receiver that calls getCurrentPlaylist gets the new one.
			    			currentPlaylist = expandedPlaylist;
			    			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    			sendBroadcast(broadcastIntent);
            	    	}
            	    	if (saveAfterExpanding) {
		            		savePlaylist(expandedPlaylist, filename);
		            	}
		            }
		            else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError((String)null, playlistId);
		            }
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError((String)null, (String)null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	final Playlist playlist = currentPlaylist;
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Null or empty arguments go through savePlaylist's error path, which sets
            	// ERROR_SAVING and sends a broadcast.
            	savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        }
    	}
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, not in the queue, because the worker handles one intent at a time and
			// would reach the cancel only after the current work ends. Setting the flags lets the
			// running load or expansion see the cancel.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed to IntentService so it is queued with its
		// start id.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Loads the playlist from the given file unless it is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
			try {
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = timeNow - loader.lastModified;
					// A maxAgeMillis of zero or less turns the age check off. A negative age,
					// meaning a modification time after timeNow, counts as STALE.
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}    	
    	return playlist;
    }
    
    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        	// The loader doubles as the writer. Storing it in the field lets onStartCommand reach
        	// it, while onDestroy leaves it alone because the status is SAVING.
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    			sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Reached when the playlist is null, the file name is null or empty, or the write threw.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * Updates the in-memory field first, then persists the status. commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
        	Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("STATUS", status.name());
            	prefsEditor.commit();
    		}
    	}
    }
    
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Always carries the current status; the file name and playlist id are added only when
		// known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status instead of the instance field, so callers can ask
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Podcast28215_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Podcast28215_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = Podcast28215_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}

    /**
     * Uses the same preferences file and key as setStatus. If nothing has been stored yet, it
     * returns UNKNOWN. A stored name must match a PlaylistStatus constant, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
	        	status = PlaylistStatus.valueOf(prefs.getString(
	        			"STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist directly; a later save request writes whatever this holds.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
