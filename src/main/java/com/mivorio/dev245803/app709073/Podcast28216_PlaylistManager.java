package com.mivorio.dev245803.app709073;

import android.text.format.DateUtils;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28216_PlaylistManager extends android.app.IntentService
{
	private static Playlist loadedPlaylist = null;
	private volatile Playlist.PlaylistLoader fileTask = null;
	private volatile Playlist.PlaylistExpander expandTask = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false; 

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Attempts to load a playlist from the given file.
	 * 
	 * @param filename The name of the file to load the playlist from
	 * @param maxFileAge The maximum allowable age of the saved playlist, in milliseconds
	 * @return The playlist that was loaded, or null if there was a problem
	 */
	private Playlist loadPlaylist(String filename, long maxFileAge)
	{
		Playlist p = null;
		
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null)
		{
			try
			{
				// Get the current time
				long now = System.currentTimeMillis();
				
				// Load the playlist
				fileTask.load(this, filename);
				if (!(fileTask.isCancelled() || fileTask.isFailed()))
				{
					// Check whether the file is too old
					long fileAge = now - fileTask.lastModified;
					if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge))
					{
						// The file is too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The file is not too old - load the playlist!
						p = fileTask.toPlaylist(this);
						
						// Update our status
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Update our status
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Update our status
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}

	/**
	 * Attempts to read a previously stored status value.
	 * 
	 * @param ctx The ContextWrapper whose preferences hold the stored status
	 * @return The status that was read, or UNKNOWN if the status was not able to be retrieved
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Get our saved status from preferences
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			// We got our preferences - look for the status
			if (prefs.contains("STATUS"))
			{
				// Get the status
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	static void setLoadedPlaylist(Playlist p)
	{
		loadedPlaylist = p;
	}
	
	/**
	 * Attempts to save the given playlist to file
	 * 
	 * @param p The playlist to save
	 * @param filename The filename to save the playlist to
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		// Make sure the playlist and filename are OK
		if (p != null && filename != null && !"".equals(filename))
		{
			// Update our status
			setStatus(PlaylistStatus.SAVING);
			
			fileTask = new Playlist.PlaylistLoader(p);
			if (fileTask != null)
			{
				try
				{
					// Save the playlist
					fileTask.save(this, filename);
					
					// Update our status
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast an intent to notify the rest of the world about the saved playlist.
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
			        sendBroadcast(broadcastIntent);
			        
			        // We're done
			        return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// If we get here, we have error'd out
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates our internal status and persists it for later retrieval.
	 * 
	 * @param status The new status value
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Save the new status internally
		this.status = status;
		
		// Persist our new status to preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			// We have our preferences - open the editor and store our status
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Save the status
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an intent to notify the rest of the world about the current error status.
	 * 
	 * @param filename The affected filename
	 * @param id The affected playlist ID
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
		if (id != null) broadcastIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Determines whether the manager is currently expanding a playlist.
	 * 
	 * @param ctx The ContextWrapper containing the preferences that notify us of the current status.
	 * @return True if the manager is expanding a playlist, or false otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determines whether the manager is currently loading or expanding a playlist.
	 * 
	 * @param ctx The ContextWrapper containing the preferences that notify us of the current status.
	 * @return True if the manager is loading or expanding a playlist, or false otherwise
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether the manager is currently saving or expanding a playlist.
	 * 
	 * @param ctx The ContextWrapper containing the preferences that notify us of the current status.
	 * @return True if the manager is saving or expanding a playlist, or false otherwise
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Don't interrupt a file task while saving.
		if (status != PlaylistStatus.SAVING)
		{
			// Try to cancel the file task
			if (fileTask != null)
			{
				if (fileTask.isPending() || fileTask.isRunning())
				{
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Try to cancel the expand task
		if (expandTask != null)
		{
			if (expandTask.isPending() || expandTask.isRunning())
			{
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	public Podcast28216_PlaylistManager()
	{
		super("Podcast28216_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Make sure we have a valid intent
		if (intent != null)
		{
			// Check the action
			final String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.action.LOAD".equals(action)) {
				// Handle loading a playlist
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // 24 hours
				if (filename != null && !"".equals(filename))
				{
					p = loadPlaylist(filename, maxAge);
					
					// Check whether we were cancelled
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null)
					{
						// We have a playlist - broadcast an intent to notify the rest of the world about the loaded playlist.
						if (p != null)
						{
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        loadedPlaylist = p;
					        broadcastIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
					        sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast an intent to notify the rest of the world that the playlist was not loaded.
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS", status.name());
				        broadcastIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", filename);
				        sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// We didn't get a filename to load our playlist from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.action.EXPAND".equals(action)) {
				// Handle expanding a playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedP = loadedPlaylist;
				Playlist expandedP = null;
				String id = null;
				String filename = "";
				boolean saveAfterExpanding = false;
				if (loadedP != null)
				{
					id = loadedP.id;
					
					// Get the playlist info
					int filesID = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesID = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsID = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesID = intent.getIntExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME");
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && filename != null && !"".equals(filename);
					
					if (cancelled)
					{
						// We were cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedP.id);
						return;
					}
					else if (loadedP != null)
					{
						// Try to load our arrays of resource files
						Resources r = getResources();
						if (r != null)
						{
							expandTask = new Playlist.PlaylistExpander(loadedP.id, loadedP.title);
							if (expandTask != null)
							{
								// Try to expand
								String[] files = r.getStringArray(filesID);
								String[] titles = r.getStringArray(titlesID);
								String[] descriptions = r.getStringArray(descriptionsID);
								String[] trackTypes = r.getStringArray(trackTypesID);
								expandTask.author = loadedP.author;
								expandTask.imageUrl = loadedP.imageUrl;
								expandTask.description = loadedP.description;
								expandTask.link = loadedP.link;
								expandedP = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Check whether we were cancelled
					if (expandTask != null && expandTask.isCancelled())
					{
						// We were cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedP != null)
					{
						// Update our status
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast an intent to notify the rest of the world about the expanded playlist.
				        if (expandedP != null)
				        {
				        	Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	loadedPlaylist = expandedP;
				        	broadcastIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.PLAYLIST_ID", expandedP.id);
				        	sendBroadcast(broadcastIntent);
				        }
				        
						// Check whether we need to save the playlist
				        if (saveAfterExpanding)
				        {
				        	savePlaylist(expandedP, filename);
				        }
					}
					else
					{
						// We did not expand our playlist successfully!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					// There is no loaded playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.action.SAVE".equals(action)) {
				// Handle saving a playlist
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling our current work is handled in onStartCommand().
				// Just do nothing...
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Check whether the intent is for cancellation
		if (intent != null && "com.mivorio.dev245803.app709073.Podcast28216.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (fileTask != null)
			{
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expandTask != null)
			{
				expandTask.cancel();
			}
			
			// Stop the service
			stopSelf();
		}
		
		// We're done here - proceed
		return super.onStartCommand(intent, flags, startId);
	}
}
