/*
 * Loads a playlist from a file, expands it with tracks taken from string-array resources, and
 * saves it, handling one request intent at a time on the IntentService worker thread. The intent
 * action picks the step, and extras carry the filename, maximum age, resource ids and a
 * save-after-expanding flag. The resulting playlist is kept in a static field shared with the rest
 * of the package, so an expand request needs an earlier load or setCurrentPlaylist. Each status
 * change is held in a field and also written to shared preferences, where the static is-helpers
 * read it. A cancel intent takes effect in onStartCommand on the main thread while the worker may
 * still be busy.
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

public class Podcast28209_PlaylistManager extends IntentService {

	/**
	 * Request actions; onHandleIntent compares the intent action against these strings to choose
	 * load, expand or save.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts; NOT_LOADED and ERROR also carry the status name, so receivers can tell
	 * stale, not found, cancelled and failed cases apart.
	 */
	private static final String BROADCAST_LOADED = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is stored in this preferences file under PREFS_STATUS as the enum constant's name,
	 * and readStatus turns it back with valueOf.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * With this default, a file last modified more than one day before the load starts is treated
	 * as stale; a zero or negative maximum age skips the check in loadPlaylist.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel intent, so later load and expand requests handled by this
	 * same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance, which can be destroyed once its queue
	 * is empty.
	 */
	private static Playlist currentPlaylist;
	
	public Podcast28209_PlaylistManager() {
		super("Podcast28209_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so any context can call them
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
    public void onCreate() {
    	super.onCreate();
    }
    
    /**
     * savePlaylist puts the save object in the same loader field, so the loader is not cancelled
     * while the status is SAVING.
     */
    @Override
    public void onDestroy() {
    	// Leave the loader alone while a save is in progress
    	if ((status != PlaylistStatus.SAVING)
    			&& (loader != null)
    			&& (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
        	expander.cancel();
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if (ACTION_LOAD.equals(action)) {
	    		// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
	    		// true for the whole request.
	    		updateStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

	    		if (filename != null && !"".equals(filename)) {
		    		final Playlist loaded = loadPlaylist(filename, maxAgeMillis);

			    	// Checked after the load returns because cancel flags are set from the main
			    	// thread while it runs; this replaces whatever status loadPlaylist set with
			    	// CANCELLED_LOADING.
			    	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			            updateStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
			    	}
		    		else if (loaded != null) {
		    			currentPlaylist = loaded;
		    			broadcastLoaded(filename);
		    		}
		    		else
			            broadcastNotLoaded(filename);
	    		}
	    		else {
	    			updateStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
	    		}
    		}
	    	else if (ACTION_EXPAND.equals(action)) {
	    		updateStatus(PlaylistStatus.EXPANDING);
	    		
	    		// Read once into a local so a setCurrentPlaylist from another thread cannot swap
	    		// the base partway through.
	    		final Playlist base = currentPlaylist;

	    		if (base != null) {
		    		final String baseId = base.id;
		    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// Saving after the expansion needs both the flag and a non-empty filename.
			    	final boolean saveAfterExpanding = 
			    			(filename != null && !"".equals(filename)
			    		    		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			    	Playlist expanded = null;
		    		
			    	if (cancelled) {
			            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError((String)null, base.id);
			    	}
			    	else if (base != null) {
			    		
			    		final Resources res = getResources();
			    		if (res != null) {
			    	        // Kept in the field so a cancel intent or onDestroy can reach the
			    	        // expander while expand runs.
			    	        expander = new Playlist.PlaylistExpander(base.id, base.title);
			    	        
			    	        if (expander != null) {
			    				final String[] files = res.getStringArray(filesResId);
			    				final String[] titles = res.getStringArray(titlesResId);
			    				final String[] descriptions = res.getStringArray(descrResId);
			    				final String[] trackTypes = res.getStringArray(trackTypesResId);
		
				    			// The expanded playlist takes its author, link, description and
				    			// image from the base playlist.
				    			expander.author = base.author;
				    			expander.link = base.link;
				    			expander.description = base.description;
				    			expander.imageUrl = base.imageUrl;
				    			
				    			expanded = expander.expand(files, titles, descriptions, trackTypes).build();
			    	        }		    		
			    		}
			    	}

			        if (status == PlaylistStatus.CANCELLED_EXPANDING)
			        	;   // Cancellation was already reported above
			        else if (expander != null && expander.isCancelled()) {
			            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError((String)null, baseId);
			    	}
		    		else if (expanded != null) {
		    			// When saveAfterExpanding is set, savePlaylist then overwrites EXPANDED
		    			// with SAVING and SAVED or ERROR_SAVING and sends a second broadcast.
		    			updateStatus(PlaylistStatus.EXPANDED);
		    			currentPlaylist = expanded;
		    			broadcastExpanded(expanded);
		    			if (saveAfterExpanding)
		    				savePlaylist(expanded, filename);
		    		}
		    		else {
		    			// Reached when getResources returned null or the expansion produced no
		    			// playlist.
		    			updateStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError((String)null, baseId);
		    		}
	    		}
	    		else {
	    			updateStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError((String)null, (String)null);
	    		}
	    	}
	    	else if (ACTION_SAVE.equals(action)) {
	    		updateStatus(PlaylistStatus.SAVING);
	    		// Whatever playlist is current gets saved; a null playlist or an empty filename
	    		// ends in ERROR_SAVING inside savePlaylist.
	    		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    	}
	    	else if (ACTION_CANCEL.equals(action)) {
	    		// Cancelling is handled in onStartCommand
	    	}
    	}
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
    	
    	// Runs on the main thread when the intent arrives, so a cancel reaches the loader and
    	// expander while onHandleIntent is busy; super still queues the cancel intent, which
    	// onHandleIntent ignores.
    	if (intent != null) {
    		final String action = intent.getAction();
    	
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null)
    	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (expander != null)
    				expander.cancel();
    			// Stopping the service leads to onDestroy, which also cancels a pending loader or
    			// expander.
    			stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

    // Helper methods

    //    loadPlaylist  -  helper function for onHandleIntent
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A fresh loader for each load, stored in the field so a cancel intent can mark it
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        Playlist rslt = null;
        
        if (loader != null) {
	        try {
	        	// Age is measured from when the load started, not from when it finished.
	        	final long startTime = System.currentTimeMillis();
	        	
	            loader.load(this, filename);
	            
	            if (loader.isCancelled() || loader.isFailed())
	                ;   // Load was suspended or cancelled; do nothing
	            else {
	            	// Example: startTime 100,000,000 and lastModified 13,600,000 give an age of
	            	// 86,400,000, exactly one day, which is not stale; one millisecond older is
	            	// stale, and a negative age (timestamp after the start) is stale too.
	            	final long age = (startTime - loader.lastModified);
	            	
	            	// A stale file yields no playlist, so onHandleIntent sends the not-loaded
	            	// broadcast with STALE.
	            	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
	                	updateStatus(PlaylistStatus.STALE);
	                else {
	                    rslt = loader.toPlaylist(this);
	                	updateStatus(PlaylistStatus.FRESH);
	                }
	            }
	        }
	        catch (FileNotFoundException fnf) {
	        	updateStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException ioe) {
	            ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return rslt;
    }
    
    //    savePlaylist  -  helper function for onHandleIntent
    
    private void savePlaylist(final Playlist playlist, final String filename) {
    	// Stays false for a null playlist, a null or empty filename, or an IOException, and each
    	// of these is reported as ERROR_SAVING.
    	boolean saved = false;
    	
    	if (playlist != null && filename != null && !"".equals(filename)) {
	
	    	// SAVING keeps onDestroy from cancelling the loader that does the save.
	    	updateStatus(PlaylistStatus.SAVING);
	    	
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	
	    	if (loader != null) {
		        try {
		            loader.save(this, filename);
		        	saved = true;
		        }
		        catch (IOException ioe) {
		            ioe.printStackTrace();
		        }
	    	}
    	}

    	if (saved) {
    		updateStatus(PlaylistStatus.SAVED);
    		broadcastSaved(filename);
    	}
    	else {
    		updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	}
    }
    
    private void updateStatus(final PlaylistStatus newStatus) {
    	// The field is set first because the broadcast helpers read it; commit writes
    	// synchronously, so readStatus sees the new value as soon as this returns.
    	status = newStatus;

        final SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
    
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	// UNKNOWN is returned when no status has been stored yet.
    	PlaylistStatus rslt = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains(PREFS_STATUS))
    		rslt = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	
    	return rslt;
    }
    
    //  --------  helper functions for broadcasting results
    
    private void broadcastLoaded(final String filename) {
        // Only the filename is sent; receivers get the loaded playlist itself through
        // getCurrentPlaylist.
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
    
    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
    
    private void broadcastExpanded(final Playlist expanded) {
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the id is sent; the expanded playlist is already the current one.
        intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        sendBroadcast(intent);
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always attached, while the filename and playlist id are added only when
        // non-null, so receivers must check whether those extras are present.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        sendBroadcast(intent);
    }

    
    
	
}
