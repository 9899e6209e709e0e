/*
 * Shows one episode of the current podcast playlist, with play and pause buttons, a seek bar, time
 * and status text, and menus for downloading, deleting, sharing and moving between tracks. onStart
 * picks up the playlist, loads the shown track, binds to AudioService and AudioCacheService and
 * registers three broadcast receivers; onStop saves the cache and undoes all of it. loadTrack sets
 * trackIndex and fills the views. syncWithService reads position and duration from the bound audio
 * service. The service connections, the receivers and the seek bar listener keep that display in
 * step as playback and downloads change. Either service may be unbound at any moment, so nearly
 * every path checks for null before using one.
 */
package com.mivorio.dev245803.app709073;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28212_Episode extends MivorioActivity {
	/**
	 * Gates the download, cancel and delete items in onPrepareOptionsMenu and the two download
	 * entries of the context menu; while it is false those items are hidden there.
	 */
	private static boolean downloadsEnabled = false;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
	private TextView currentTimeText;
	private ProgressBar downloadProgress;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	private ImageButton pauseButton;
	private TextView statusText;
	private ImageButton playButton;
	private TextView totalTimeText;
	private View buttonsView;
	private SeekBar seekBar;
	/**
	 * audioBound turns true only once audioConnection delivers a non-null service.
	 * audioBindRequested turns true as soon as bindService is called. onStart checks both so that
	 * it does not bind twice while a connection is pending, and onStop unbinds if either is set.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Same pairing as the audio flags, for the cache service: cacheBindRequested is set when
	 * binding starts, cacheBound when cacheConnection reports in.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private Playlist playlist;
	/**
	 * Flipped on every blink tick; while it is true the next tick makes the current time visible,
	 * and while it is false the next tick hides it.
	 */
	private boolean blinkOn;
	private BlinkHelper blinkTimer;
	/**
	 * -1 until onCreate fills it from ActivityRegistry; loadTrack later passes it back to
	 * ActivityRegistry.getActivityName.
	 */
	int analyticsId = -1;
	/**
	 * Index of the shown episode within playlist, or -1 before any track has loaded. loadTrack
	 * assigns it only when the playlist has an item at that index; onCreate also restores it from
	 * saved state.
	 */
	private int trackIndex = -1;
	/**
	 * Tint for the play and pause icons and the header texts; applyToolbarColor replaces it.
	 */
	private int accentColor;
	private int toolbarColor;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of pinning it to the
	 * toolbar.
	 */
	private boolean shareEnabled = false;
	/**
	 * Decides whether the play button streams or downloads first; onStart overwrites it from
	 * PodcastPreferences each time the activity starts.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler;
	
	/**
	 * Builds the blink timer and handler up front so both exist before any lifecycle callback or
	 * broadcast can use them.
	 */
	public Podcast28212_Episode() {
		// Toggles the current time text on every tick
		blinkTimer = new BlinkHelper(new Runnable() {
			// Does nothing until currentTimeText has been looked up by setCurrentTimeText, so
			// blinking stays invisible until a time has been shown once. Because the flag flips on
			// every tick, the text alternates visible and invisible.
			public final void run() {
				if (currentTimeText != null) {
					if (blinkOn)
						currentTimeText.setVisibility(View.VISIBLE);
					else
						currentTimeText.setVisibility(View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
		// Handler() with no arguments attaches to the Looper of the constructing thread, so the
		// delayed runnable posted from the cache receiver runs on that thread.
		handler = new Handler();
		// Starting accent color, kept until applyToolbarColor assigns another.
		accentColor = 0xdfffffff;
	}
	
	/**
	 * Gets the status from the cache service and falls back to the given state when the service is
	 * unbound or reports NONE. If the cache says DOWNLOADED while playback starts, DOWNLOADED is
	 * shown; if it says NONE, the caller's PLAYING is shown instead.
	 */
	private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus state) {
		CacheItem.CacheStatus actualState = (audioCacheService != null) ? audioCacheService.getStatus(filename) :
			CacheItem.CacheStatus.NONE;
		if (actualState == CacheItem.CacheStatus.NONE)
			actualState = state;
		return actualState;
	}
	
	/**
	 * Treats 0xffffffff as a request for the theme color: it resolves the toolbar_theme attribute
	 * and takes that theme's text color. If the attribute resolves to 0, accentColor keeps its
	 * previous value. Any other value is used as given. The chosen color is then applied to the
	 * play and pause icons and to five header text views, skipping any that are missing from the
	 * layout.
	 */
	private void applyToolbarColor(final int textColor) {
		if (textColor == 0xffffffff) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			accentColor = textColor;
		// SRC_IN keeps each icon's alpha shape and replaces its color with accentColor.
		ImageView imagePlay = (ImageView)findViewById(R.id.play);
		if (imagePlay != null)
			imagePlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView imagePause = (ImageView)findViewById(R.id.pause);
		if (imagePause != null)
			imagePause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textViewCurrent = (TextView)findViewById(R.id.time_current);
		if (textViewCurrent != null)
			textViewCurrent.setTextColor(accentColor);
		TextView textViewStatus = (TextView)findViewById(R.id.status_text);
		if (textViewStatus != null)
			textViewStatus.setTextColor(accentColor);
		TextView textViewTotal = (TextView)findViewById(R.id.time_total);
		if (textViewTotal != null)
			textViewTotal.setTextColor(accentColor);
		TextView textViewTrack = (TextView)findViewById(R.id.track_text);
		if (textViewTrack != null)
			textViewTrack.setTextColor(accentColor);
		TextView textViewDate = (TextView)findViewById(R.id.date_text);
		if (textViewDate != null)
			textViewDate.setTextColor(accentColor);
	}
	
	/**
	 * Polls the service once a second while it plays. It writes the position only when the
	 * service's playlist and current index match the shown track, so playback of another track
	 * leaves the bar alone. The loop reposts itself only while isPlaying is true and stops at once
	 * when seekBar is null, which onStop ensures; syncWithService starts it again.
	 */
	private final Runnable seekUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isPlayingCurrentTrack = ((playlist != null) &&
													 playlist.isSameAs(audioService.getPlaylist()))
													 && (audioService.currentTrackIndex == trackIndex);
					if (isPlayingCurrentTrack) {
						int position = audioService.getPosition();
						// A position of zero or below shows 0:00 and an empty bar instead of
						// formatting the raw value.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					// View.postDelayed runs the runnable on the UI thread after 1000 ms, giving
					// the one-second tick.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * A white swatch leaves the backgrounds as they are. The title text color is applied in every
	 * case; when it is white as well, applyToolbarColor falls back to the theme's text color.
	 */
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
		if (swatchRgb != 0xffffffff) {
			toolbarColor = swatchRgb;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null)
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(titleTextRgb);
	}
	
	/**
	 * Plays the shown track in the mode read from preferences in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		public final void onClick(View view) {
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}
	private final class PauseClickListener implements View.OnClickListener {
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	/**
	 * Kept as fields so updateButtons can swap the buttons container between these same two
	 * listener instances.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * startService always runs first, so the service keeps going after this activity unbinds in
	 * onStop. The bind happens only when no connection is live; when one is, the display is synced
	 * immediately. Otherwise audioConnection's onServiceConnected calls syncWithService once the
	 * bind completes.
	 */
	private void startAudioService(Intent launchIntent) {
		startService(launchIntent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(launchIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			syncWithService();
	}
	
	/**
	 * Skips an id that is already in the menu, so each of the ids 11 to 19 appears at most once;
	 * onContextItemSelected switches on those same ids.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int titleId) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleId);
	}
	
    /**
     * Looks up the buttons, attaches the click listeners and registers the buttons and their
     * container for the long-press menu built in onCreateContextMenu. It then restores the track
     * index, loads the ad banner and applies the theme color. Tracks load here only if a playlist
     * is already held; onStart is the path that fetches the playlist and loads the track
     * otherwise.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28212_activity_title);
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
        	registerForContextMenu(buttonsView);
        }
        if (analyticsId == -1)
        	analyticsId = ActivityRegistry.getActivityId(this, "com.mivorio.dev245803.app709073.Podcast28212");
        if (savedInstanceState != null) {
        	// Written by onSaveInstanceState; it can be -1 if no track had loaded when the state
        	// was saved.
        	trackIndex = savedInstanceState.getInt("Track");
        	if ((playlist != null) && (trackIndex != -1)) {
        		loadTrack(trackIndex);
        	}
        }
        // With a playlist but no restored track, the launching intent names the track. The extra
        // defaults to -1 when it is absent.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28212_PlaylistManager.getCurrentPlaylist();
    			loadTrack(index);
            }
        }
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing 0xffffffff makes applyToolbarColor use the theme's text color until a toolbar
        // swatch arrives.
        applyToolbarColor(0xffffffff);
    }
    
    /**
     * Runs in this order: get the playlist, load the restored or requested track, read the play
     * mode, start binding both services, register the three receivers, then sync. Each bind and
     * each registration is guarded, so calling onStart again without onStop does not duplicate
     * them. onStop reverses every step.
     */
    protected void onStart() {
    	super.onStart();
        if (playlist == null) {
			playlist = Podcast28212_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast28212_PlaylistManager.getCurrentPlaylist();
        }
        // A restored index wins over the intent. The intent's index is used only when no track is
        // held and the extra is present.
        if (playlist != null) {
        	if (trackIndex != -1)
        		loadTrack(trackIndex);
        	else {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    	loadTrack(index);
                }	
        	}
        }
        // Read on every start, so a change made on the preferences screen applies as soon as the
        // user returns.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The player-type extra 2 is the same value this class writes to
            // audioService.playerType and checks in the state broadcasts and in audioConnection.
            Intent audioServiceIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null,
                    this.getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound but not started here; BIND_AUTO_CREATE creates it if it is
        // not running.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheServiceIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The null guard keeps a repeated onStart from registering a second receiver. onStop
        // unregisters the receiver and clears the field so the next start registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioFilter);
        }
        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                registerReceiver(downloadReceiver, downloadFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, cacheFilter);
        }
        // On a fresh start audioService is still null, so this only looks up the seek bar; the
        // real sync happens in audioConnection when the bind completes.
        syncWithService();
    }
    
    protected void onResume() {
    	super.onResume();
    }
    
    protected void onPause() {
    	super.onPause();
    }
    
    /**
     * Saves the cache under the name that cacheConnection switched to. When unbound, it asks the
     * service to save through a SAVE_CACHE intent instead. It then drops both bindings and all
     * three receivers so nothing calls back into a stopped activity.
     */
    protected void onStop() {
    	super.onStop();
	    if (audioCacheService != null)
	    	audioCacheService.saveCache("Podcast28212_cache.dat");
	    else {
	        Intent saveIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE", null,
	                getApplicationContext(), AudioCacheService.class);
	        saveIntent.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME", "Podcast28212_cache.dat");
	        startService(saveIntent);
	    }
        // unbindService is valid while the bind is still pending, so a bind that was requested but
        // never connected is released as well.
        if (audioBound || audioBindRequested) {
        	unbindService(audioConnection);
        	audioBound = false;
        	audioBindRequested = false;
        	audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
        	unbindService(cacheConnection);
        	cacheBound = false;
        	cacheBindRequested = false;
        	audioCacheService = null;
        }
	    if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
	    }
	    if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
	    }
	    if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
	    }
	    // Both views are looked up again lazily later. Clearing seekBar also ends any running
	    // seekUpdater loop at its next tick, because the loop exits when seekBar is null.
	    statusText = null;
	    seekBar = null;
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * setIntent makes later getIntent calls in onStart see the new TRACK_INDEX. The old playlist
     * is kept when the manager has none, and a track is loaded only when the extra is present.
     */
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
        	setIntent(intent);
        	Playlist newList = Podcast28212_PlaylistManager.getCurrentPlaylist();
        	if (newList != null)
        		playlist = newList;
        	final int index = intent.getIntExtra("TRACK_INDEX", -1);
        	if (index != -1) {
        		loadTrack(index);
        	}
        }
    }
    
    /**
     * After marking the service bound and syncing, it reconciles playlists. An empty service
     * playlist receives this one. An equal one replaces the local reference, so both sides share
     * one object and its current index and state. A different playlist is overridden only when it
     * is not preparing, playing or paused. Without a local playlist, the activity adopts the
     * service's playlist if it was started with player type 2 and its item class name matches this
     * class.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and serviceReference.get() may yield null; in
            // that case nothing is marked bound.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService != null) {
                audioBound = true;
                syncWithService();
                if (playlist != null) {
	                Playlist audioServicePlaylist = audioService.getPlaylist();
	                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
	                	audioService.setPlaylist(playlist);
	                	audioService.playerType = 2;
	                }
	                else {
	                	if (playlist.isSameAs(audioServicePlaylist))
	                		playlist = audioServicePlaylist;
	                	else if ((audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
	                			 (audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
	                			 (audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
	                		audioService.setPlaylist(playlist);
	                		audioService.playerType = 2;
	                	}
	                }
	                // Makes the framework rerun onPrepareOptionsMenu so the go-to-current-track
	                // item reflects the reconciled playlist.
	                supportInvalidateOptionsMenu();
	                if (audioService != null) {
	                	// If the service is paused on this exact item, the blinking started
	                	// elsewhere is stopped so the paused time stays steady.
	                	if ((playlist.getCurrentIndex() == trackIndex) &&
	                		(audioService.state == AudioService.PlaybackState.Paused)) {
	                		AudioItem currentItem = playlist.getCurrentItem();
	                		if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem()))
	                			stopBlinking();
	                	}
	                }
                }
                else {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0) &&
                    	(audioService.getPlayerType() == 2)) {
                    	// Accepts the service playlist when this class's full name equals
                    	// itemClassName or contains classNamePart; it then shows whatever track
                    	// the service considers current.
                    	String playlistClassName = getClass().getName();
                    	if (playlistClassName.equals(audioServicePlaylist.itemClassName) ||
                    		playlistClassName.contains(audioServicePlaylist.classNamePart)) {
	                		playlist = audioServicePlaylist;
	                		loadTrack(playlist.getCurrentIndex());
                    	}
                    }
                }
            }
        }
        
        // Called when the service process dies, not when this activity unbinds. audioBindRequested
        // stays set, so onStart does not bind again while the connection still exists.
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Switches the cache service to this activity's cache file before any status is read, then
     * shows the shown track's cache status. The saved progress is restored only when the audio
     * service is not on this track, because then syncWithService's live position is the better
     * value. It refreshes the menu items last.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // Set before the null check, so the flag is true even when the reference came back
            // empty.
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.switchCache("Podcast28212_cache.dat");
                if (playlist != null) {
                	final AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        updateCacheStatus(currentTrack.uri);
                        boolean isPlayingCurrentTrack = false;
                        if (audioService != null) {
                            Playlist audioServicePlaylist = audioService.getPlaylist();
                            isPlayingCurrentTrack = (playlist.isSameAs(audioServicePlaylist) &&
                            						 (audioService.currentTrackIndex == trackIndex));
                        }
                        if (!isPlayingCurrentTrack)
                            restoreDownloadProgress(currentTrack.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
        	audioCacheService = null;
        }
    };
    
    /**
     * The Track key is read back in onCreate; -1 is stored when no track has loaded.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected boolean isDetailActivity() {
		return true;
	}
	
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * The layout supplies every view id looked up in this class; ids missing from it leave the
	 * matching views unused because each lookup is null-checked.
	 */
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    /**
     * Keeps references to four menu items so updateMenuItems and updateGotoItemVisibility can
     * toggle them later without a Menu argument. The share item is pinned to the toolbar with its
     * icon when sharing is enabled and removed from the menu otherwise.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * Go-to-current is visible only when the service plays this playlist, has a current index, and
     * that index differs from the shown one. For example, shown 3 and playing 5 makes it visible,
     * and tapping it loads 5. The download group needs downloadsEnabled, a bound cache and a
     * playlist, and is hidden as a whole otherwise.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
    			gotoTrackItem.setVisible(isSamePlaylist && (currentIndex != -1) &&
    									 (currentIndex != trackIndex));
    		}
   			else
   				gotoTrackItem.setVisible(false);
		}
		// Download shows for a downloadable, uncached item whose status is not queued,
		// downloading, downloaded or playing. Cancel shows while it is queued or downloading, and
		// delete only once the file is cached.
		if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
		    String fileUrl = getCurrentFileUrl();
		    AudioItem item = playlist.getItem(trackIndex);
		    boolean isDownloadable = (item != null) && item.isDownloadable() &&
							     (!audioCacheService.isCached(fileUrl));
		    if (downloadItem != null)
		        downloadItem.setVisible(isDownloadable && isDownloadable(fileUrl));
		    if (cancelDownloadItem != null)
		        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUrl));
		    if (deleteItem != null)
		    	deleteItem.setVisible((item != null) && item.isDownloadable() && audioCacheService.isCached(fileUrl));
		}
		else {
		    if (downloadItem != null)
		    	downloadItem.setVisible(false);
		    if (cancelDownloadItem != null)
		    	cancelDownloadItem.setVisible(false);
		    if (deleteItem != null)
		    	deleteItem.setVisible(false);
		}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Actions that need the audio service act only when this playlist is the service's playlist.
     * Download and delete work even when the cache is unbound by sending an intent to
     * AudioCacheService. Cancel acts only when the cache is bound. Each handled id returns true;
     * any other id goes to the superclass.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
    	boolean handled;
    	switch (item.getItemId()) {
		// AUTOPLAY false means the DOWNLOADED broadcast only updates the status and does not start
		// playback.
		case R.id.download:
		    if (audioCacheService != null)
		        audioCacheService.download(getCurrentFileUrl(), false, false);
		    else {
		        Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
		                                   getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUrl());
		        intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
		        startService(intent);
		    }
		    handled = true;
		    break;
		case R.id.cancel_download:
		    if (audioCacheService != null)
		        audioCacheService.cancelDownload(getCurrentFileUrl());
		    handled = true;
			break;
			
		// Jumps the page to the track the playlist marks as current, or toasts when there is none
		// or no playlist is held.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1)
					loadTrack(currentIndex);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    handled = true;
			break;
		// Seeks the service to 0 and clears the saved progress of the playlist's current item,
		// which is the playing one and not always the shown one. The bar and time reset only when
		// the shown track is the service's track.
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
            	if (audioCacheService != null && playlist != null) {
            		AudioItem currentItem = playlist.getCurrentItem();
            		if (currentItem != null)
                    	audioCacheService.setProgress(currentItem.uri, 0);
            	}
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
		    handled = true;
		    break;
		case R.id.delete:
		    if (audioCacheService != null)
		        audioCacheService.deleteCachedFile(getCurrentFileUrl());
		    else {
		        Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null,
		                                   getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUrl());
		        startService(intent);
		    }
		    handled = true;
		    break;
			
		case R.id.preferences:
            Intent intent = new Intent(Podcast28212_Episode.this, PodcastPreferences.class);
            startActivity(intent);
		    handled = true;
		    break;
		    
		// Builds "title (artist, album, date) uri", keeping only the parts present. With artist
		// and date only, it gives "title (artist, date)". With a date only, there is no leading
		// comma. A date that DateParser cannot parse is left out. With no playlist the activity
		// title is shared; with a playlist but no item at trackIndex, the shared text is empty.
		case R.id.share: {
			// Shares current track
			String shareText = "";
			String currentTrackTitle = getTitle().toString();
			if (playlist != null) {
				AudioItem currentTrack = playlist.getItem(trackIndex);
				if (currentTrack != null) {
					String title = currentTrack.title;
					String artist = currentTrack.artist;
					String album = currentTrack.album;
					String dateText = currentTrack.date;
					boolean hasArtist = (artist != null) && (artist.length() > 0);
					boolean hasAlbum = (album != null) && (album.length() > 0);
					boolean hasPubDate = (dateText != null) && (dateText.length() > 0);
					if (hasArtist || hasAlbum || hasPubDate) {
						title += " (";
						if (hasArtist) {
							title += artist;
							if (hasAlbum)
								title += ", " + album;
							if (hasPubDate) {
								Date pubDate = DateParser.parse(dateText);
								if (pubDate != null)
									title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
											   DateUtils.FORMAT_SHOW_DATE |
											   DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasAlbum) {
							title += album;
							if (hasPubDate) {
								Date pubDate = DateParser.parse(dateText);
								if (pubDate != null)
									title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
											   DateUtils.FORMAT_SHOW_DATE |
											   DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (hasPubDate) {
							Date pubDate = DateParser.parse(dateText);
							if (pubDate != null)
								title += DateUtils.formatDateTime(this, pubDate.getTime(),
				            			 DateUtils.FORMAT_SHOW_DATE |
				            			 DateUtils.FORMAT_ABBREV_ALL);
						}
						title += ")";
					}
					shareText = title + " " + currentTrack.uri;
				}
			}
			else
				shareText = currentTrackTitle;
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// The text is formatted into the listening_to string resource and offered to any app
			// that accepts plain-text ACTION_SEND.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			startActivity(shareIntent);
			handled = true;
			break;
		}

	    // Sends STOP to the audio service only when the service is playing this playlist.
	    case R.id.stop:
	    	if (isPlaylistActive())
				startService(new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class));
	    	handled = true;
	    	break;
		default:
			handled = super.onOptionsItemSelected(item);
    	}
    	return handled;
    }
	
	/**
	 * Handles the ids 11 to 19 added by onCreateContextMenu. 11 downloads with autoplay, so
	 * playback starts when the cache reports the file as downloaded. 12 only downloads. 14 always
	 * streams whatever the preference says, and 15 uses the preference. 16 to 19 pause, stop,
	 * rewind and delete with the same guards as the options menu.
	 */
	public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
		switch (item.getItemId()) {
		case 11:
			// Download and play
		    if (audioCacheService != null)
		        audioCacheService.download(getCurrentFileUrl(), false, true);
		    else {
		        Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
		                                   getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUrl());
		        intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
		        startService(intent);
		    }
        	getActivityTitleForAnalytics();
		    handled = true;
			break;
		case 12:
			// Download only
		    if (audioCacheService != null)
		        audioCacheService.download(getCurrentFileUrl(), false, false);
		    else {
		        Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
		                                   getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUrl());
		        intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
		        startService(intent);
		    }
		    handled = true;
		    break;
		case 13:
			// Cancel download
		    if (audioCacheService != null)
		        audioCacheService.cancelDownload(getCurrentFileUrl());
		    handled = true;
		    break;
		case 14:
			playTrack(PlaybackMode.STREAM);
        	getActivityTitleForAnalytics();
		    handled = true;
		    break;
		case 15:
			playTrack(playerMode);
        	getActivityTitleForAnalytics();
	    	handled = true;
	    	break;
	    case 16:
	    	// Pausing is limited to the shown track being the service's track, so it never pauses
	    	// another episode.
	    	if (isCurrentTrackPlaying())
	    		pausePlayback();
	    	handled = true;
	    	break;
	    case 17:
	    	if (isPlaylistActive())
				startService(new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class));
	    	handled = true;
	    	break;
	    case 18:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
            	if (audioCacheService != null && playlist != null) {
            		AudioItem currentItem = playlist.getCurrentItem();
            		if (currentItem != null)
                    	audioCacheService.setProgress(currentItem.uri, 0);
            	}
				if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
		    handled = true;
	    	break;
	    case 19:
		    if (audioCacheService != null)
		        audioCacheService.deleteCachedFile(getCurrentFileUrl());
		    else {
		        Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null,
		                								getApplicationContext(), AudioCacheService.class);
		        intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUrl());
		        startService(intent);
		    }
		    handled = true;
		    break;
	    default:
	        handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Entries depend on whether the shown item can still be downloaded. If so, it offers download,
	 * cancel and stream entries plus pause and stop for the live track. Otherwise it offers play,
	 * pause and stop by service state. Rewind and delete are added in both cases. Without a bound
	 * cache and a playlist, only the header is set.
	 */
	public void onCreateContextMenu(final ContextMenu menu, final View v,
	                          final ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    if (menu != null) {
		    menu.setHeaderTitle(R.string.audio_context_menu_title);
		    if (audioCacheService != null && playlist != null) {
		        final AudioItem currentItem = playlist.getItem(trackIndex);
		        final boolean isDownloadable = (currentItem != null) && currentItem.isDownloadable() &&
											   (!audioCacheService.isCached(getCurrentFileUrl()));
		        if (isDownloadable) {
		            if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
				        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				        addMenuItem(menu, 12, R.string.audio_context_menu_download);
		            }
	                if (isQueuedOrDownloading(getCurrentFileUrl()))
	                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
	                String filename = getCurrentFileUrl();
	                CacheItem.CacheStatus state = ((audioCacheService != null) ? audioCacheService.getStatus(filename) :
	                	(CacheItem.CacheStatus)null);
	                // Reads as "cache bound and status is one of five" negated. QUEUED, ERROR or
	                // NONE therefore offer Stream, while STREAMING, DOWNLOADING, DOWNLOADED,
	                // PLAYING and PAUSED hide it.
	                boolean showStartStreaming = (audioCacheService != null) &&
	                							 ((state == CacheItem.CacheStatus.STREAMING) ||
										   	  (state == CacheItem.CacheStatus.DOWNLOADING) ||
										   	  (state == CacheItem.CacheStatus.DOWNLOADED) ||
										   	  (state == CacheItem.CacheStatus.PLAYING) ||
											  (state == CacheItem.CacheStatus.PAUSED)) == false;
	                if (showStartStreaming)
				        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	                // isCurrentTrackPlaying is false when audioService is null, so the isPlaying
	                // call on the right is reached only with a bound service.
	                if (isCurrentTrackPlaying() && audioService.isPlaying())
					    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        }
		        else {
		        	if (audioService != null) {
		        		if (!isCurrentTrackPlaying() || !audioService.isPlaying())
		        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		        		if (isCurrentTrackPlaying() && audioService.isPlaying())
		        			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		        		if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
		        			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        	}
		        	else
		        		if (!isCurrentTrackPlaying() || !audioService.isPlaying())
		        			addMenuItem(menu, 15, R.string.audio_context_menu_play);
		        }
		        // Rewind is offered only once the bar shows progress past zero.
		        if ((seekBar != null) && (seekBar.getProgress() > 0))
				    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		        if (audioCacheService.isCached(getCurrentFileUrl())) {
				    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		        }
		    }
	    }
	}

	/**
	 * Mirrors playback broadcasts onto this page. A state change counts as this page's only when
	 * the player type is 2, the playlist's current index equals trackIndex and the broadcast item
	 * matches the playlist's current item. Matching states drive the buttons, blinking and status.
	 * Any other state change resets the bar and shows the play button.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");
                boolean isCurrentTrack = false;
                if ((playerType == 2) && (playlist != null) && (currentItem != null) &&
                	(playlist.getCurrentIndex() == trackIndex))
                	isCurrentTrack = currentItem.isSameAs(playlist.getCurrentItem());
                if (isCurrentTrack) {
                    // Enum.valueOf throws when the STATE extra is null or not a PlaybackState
                    // name, so the sender must always supply a valid name.
                    updateButtons(AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
                    	// Playing resyncs so the duration and the once-a-second updater start.
                    	// Blinking then starts and the cache status wins over PLAYING when it has
                    	// one.
                    	syncWithService();
                    	startBlinking();
                    	setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Stopped) {
                    	resetProgress();
                        startBlinking();
                    	setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
                    }
                	else if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Preparing) {
                		startBlinking();
                    	if (playlist != null) {
    	                    AudioItem item = playlist.getItem(trackIndex);
    	                    if ((item != null) && item.isDownloadable() &&
    	                    	((audioCacheService == null) || (!audioCacheService.isCached(item.uri))))
    						{
    	                    	setStatusMessage(getString(R.string.buffering));
    						}
                		}
                	}
                	// The go-to item is rechecked on Playing because the service's current index
                	// may have moved.
                	if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing)
                		updateGotoItemVisibility();
                }
                else {
                	resetProgress();
                    updateButtons(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates move the bar only for the shown file. The position is also
            	// saved to the cache so a later play resumes from it.
            	String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
            	if (isCurrentFile(filename)) {
            		final int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
            		if (getSeekBar() != null) {
            			seekBar.setProgress(position);
            			setCurrentTimeText(TimeFormatter.formatTime(position));
            		}
            		
            		// Save the position in the download cache
                    if (audioCacheService != null)
                    	audioCacheService.setProgress(filename, position);
            	}
            }
            else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field, so the field is named explicitly.
                // Following the service to a different track keeps the page on the episode being
                // played.
                final int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast28212_Episode.this.trackIndex)
                	loadTrack(trackIndex);
            }
            else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
            	// Errors show only while bound, since the status text relates to the bound
            	// service's playback.
            	if (audioService != null) {
            		setStatusState(CacheItem.CacheStatus.ERROR);
            	}
            }
        }
    }

    /**
     * Reacts to downloader broadcasts only for the shown file, which isCurrentFile-style checks
     * enforce by requiring a non-empty url equal to getCurrentFileUrl. It updates the status text
     * and the inline progress bar, then refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String url = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
            	if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
            		long progress = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES", 0);
            		long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0);
            		// With a known total, it shows "x of y" and a bar. Max and progress go through
            		// the same TimeFormatter.toProgressUnits conversion, so their ratio holds in
            		// the int range ProgressBar uses. The bar hides once progress reaches the
            		// total. An unknown total of 0 shows only the byte count.
            		if (totalBytes > 0) {
            			setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes,
            							 context.getString(R.string.downloading_x_of_y_bytesize)));
            			if (downloadProgress == null)
            				downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            			if (downloadProgress != null) {
            				downloadProgress.setMax(TimeFormatter.toProgressUnits(totalBytes));
            				downloadProgress.setProgress(TimeFormatter.toProgressUnits(progress));
            				downloadProgress.setVisibility((TimeFormatter.toProgressUnits(progress) <
            										   TimeFormatter.toProgressUnits(totalBytes)) ?
            										   View.VISIBLE : View.GONE);
            			}
            		}
            		else {
            			setStatusMessage(TimeFormatter.formatBytes(context, progress,
            							 context.getString(R.string.downloading_x_bytesize)));
            		}
            		updateMenuItems();
            	}
            }
            else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String url = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
            	if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
            		setStatusState(CacheItem.CacheStatus.CANCELLED);
	                if (downloadProgress == null)
	                	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                if (downloadProgress != null)
	                    downloadProgress.setVisibility(View.GONE);
	                updateMenuItems(); 
            	}
            }
            else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action)) {
            	String url = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
            	if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
	                // A non-empty error message is shown in the error_message format; otherwise
	                // the generic ERROR status text is used.
	                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
		            if (errorMessage != null && errorMessage.length() > 0)
		                setStatusMessage(context.getString(R.string.error_message, errorMessage));
		            else
		            	setStatusState(CacheItem.CacheStatus.ERROR);
	                if (downloadProgress == null)
	                	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                if (downloadProgress != null)
	                    downloadProgress.setVisibility(View.GONE);
		            updateMenuItems();
	            }
	        }
        }
    }
    
    /**
     * Reacts to cache service broadcasts for the shown file, and to LOADED for this activity's
     * cache file. It updates the status text, the progress bar and the menus, and starts playback
     * when a download that asked for autoplay completes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
                final String cacheName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
                // LOADED carries the cache file name, so other caches loading do not refresh this
                // menu.
                if ((cacheName != null) && (cacheName.equals("Podcast28212_cache.dat")))
                    updateMenuItems();
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl()))
                    updateMenuItems();
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            		 "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUrl())) {
	                if (downloadProgress == null)
	                	downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	                if (downloadProgress != null)
	                    downloadProgress.setVisibility(View.GONE);
	                updateMenuItems();
	                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
	                if (autoPlay) {
	                	Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
	                								  getApplicationContext(), AudioService.class);
	                    setStatusState(CacheItem.CacheStatus.PLAYING);
	                    if ((filename != null) && (audioCacheService != null) && (playlist != null)) {
	            			// A position is recorded only when the service is on the shown track.
	            			// Otherwise -1 selects the plain status write, so no stale position is
	            			// stored.
	            			int currentPosition = isCurrentTrackPlaying() ?
	            								   audioService.getPosition() : -1;
	            			if (currentPosition != -1)
	            				audioCacheService.setProgressStatus(filename, currentPosition,
	            													CacheItem.CacheStatus.PLAYING);
	            			else
	            				audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
	                    }
		                // The play request names the shown trackIndex, which is the file just
		                // matched against getCurrentFileUrl. startAudioService binds again if
		                // needed.
		                playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
		                playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
		            	startAudioService(playIntent);
	                }
	                else {
	                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);
	                    if ((filename != null) && (audioCacheService != null) && (playlist != null)) {
	            			int currentPosition = isCurrentTrackPlaying() ?
	            								   audioService.getPosition() : -1;
	            			if (currentPosition != -1)
	            				audioCacheService.setProgressStatus(filename, currentPosition,
	            													CacheItem.CacheStatus.DOWNLOADED);
	            			else
	            				audioCacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
	                    }
	                }
                }
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                // Shows "deleted" right away. After 4.5 seconds it replaces that with the live
                // playback state, or the cache's status when the service is idle or unbound, and
                // refreshes the menu so Delete disappears.
                if ((filename != null) && (filename.length() > 0) && (filename.equals(getCurrentFileUrl()))) {
		            setStatusMessage(context.getString(R.string.status_deleted));
		            if (handler != null)
		                handler.postDelayed(new Runnable() {
		                    public final void run() {
                    			if (audioService != null) {
                    				if (audioService.isPlaying())
                    					setStatusState(CacheItem.CacheStatus.PLAYING);
                    				else if (audioService.isPaused())
                    					setStatusState(CacheItem.CacheStatus.PAUSED);
                    				else if (audioCacheService != null) {
                    					setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                    				}
                    			}
                    			else if (audioCacheService != null) {
                        			setStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                    			}
		                        updateMenuItems();
		                    }
		                }, 4500);
		            Toast.makeText(Podcast28212_Episode.this, context.getString(R.string.downloaded_file_deleted),
		                           Toast.LENGTH_LONG).show();
	            }
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String url = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
            	if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
            		setStatusState(CacheItem.CacheStatus.CANCELLED);
		            updateMenuItems(); 
            	}
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
            	String url = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
            	if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
	                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
		            if (errorMessage != null && errorMessage.length() > 0)
		                setStatusMessage(context.getString(R.string.error_message, errorMessage));
		            else
		            	setStatusState(CacheItem.CacheStatus.ERROR);
		            updateMenuItems();
	            }
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	// This action carries the file under the FILE extra, unlike the others that use
            	// FROM_URI. valueOf throws when STATUS is not a CacheStatus name.
            	String url = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
            	if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
	                String statusText = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
		            if (statusText != null) {
		            	CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(statusText);
	                	setStatusState(state);
	                	updateMenuItems();
		            }
            	}
            }
        }
    }
    
    /**
     * Lazy lookup that reuses the cached view; onStop clears the field, so the next call finds the
     * view again.
     */
    private SeekBar getSeekBar() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	return seekBar;
    }
    
    /**
     * Always looks the bar up afresh. When the service has prepared the shown track, it takes max,
     * position and total time from the service and starts the updater if playing. Otherwise it
     * shows the cached progress for the item, or 0. It then installs a new listener, replacing any
     * earlier one, and sets the buttons.
     */
    private void syncWithService() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlayingCurrentTrack = false;
            if ((playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()))
                isPlayingCurrentTrack = (audioService.currentTrackIndex == trackIndex);
            // isPrepared matters because duration and position are read only from a prepared
            // player. For example, a duration of 185000 ms sets max to 185000, and the updater
            // then moves the bar in those same units.
            if (audioService.isPrepared() && isPlayingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0)
                	setTotalTimeText(TimeFormatter.formatTime(duration));
                else
                    setTotalTimeText("0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekUpdater, 1000);
            }
            else {
            	AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            	if ((audioCacheService != null) && (item != null)) {
            		int cachedPosition = audioCacheService.getProgress(item.uri);
            		if (cachedPosition > 0) {
            			seekBar.setProgress(cachedPosition);
            			setCurrentTimeText(TimeFormatter.formatTime(cachedPosition));
            		}
            		else {
            			seekBar.setProgress(0);
            			setCurrentTimeText("0:00");
            		}
            	}
            	else
            		seekBar.setProgress(0);
            }
            // A user drag seeks the service only when it is on this track. The time text and the
            // cached progress update either way, so a later playTrack starts from the dragged
            // position through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
	                if (fromUser && audioService != null) {
	                	boolean isPlayingCurrentTrack = ((playlist != null) &&
	                							 playlist.isSameAs(audioService.getPlaylist())) &&
	                							 (audioService.currentTrackIndex == trackIndex);
	                	if (isPlayingCurrentTrack)
	                		audioService.seekTo(progress);
	                	setCurrentTimeText(TimeFormatter.formatTime(progress));
        	            if (audioCacheService != null)
        	            	audioCacheService.setProgress(getCurrentFileUrl(), progress);
	                }
	            }
	            public final void onStartTrackingTouch(final SeekBar bar) {
	                // Do nothing            
	            }
	            public final void onStopTrackingTouch(final SeekBar bar) {
	                // Do nothing                
	            }
	        });
            // A service playing another track still shows the play button here.
            final boolean isPlaying = audioService.isPlaying() && isPlayingCurrentTrack;
            updateButtons(isPlaying);
        }
    }
    
    /**
     * Shows exactly one of play and pause and points taps on the container at the matching
     * listener, so a tap anywhere on it toggles playback.
     */
    private void updateButtons(final boolean playerIsRunning) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (buttonsView == null)
    		buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
        	buttonsView.setOnClickListener(playerIsRunning ? pauseClickListener : playClickListener);
        if (playButton != null)
        	playButton.setVisibility(playerIsRunning ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
        	pauseButton.setVisibility(playerIsRunning ? View.VISIBLE : View.GONE);
    }
    
    /**
     * True whenever the service holds this playlist and its current index is the shown one,
     * whether that track is playing, paused or stopped.
     */
    private boolean isCurrentTrackPlaying() {
    	return ((audioService != null) && (playlist != null) &&
    			playlist.isSameAs(audioService.getPlaylist()) &&
    			(audioService.currentTrackIndex == trackIndex));
    }
    
    /**
     * Only checks that the service holds this playlist; it does not look at the track index or
     * playback state.
     */
    private boolean isPlaylistActive() {
    	return ((audioService != null) && (playlist != null) &&
    			playlist.isSameAs(audioService.getPlaylist()));
    }
    
    /**
     * False while the cache is unbound. Any other status, such as NONE, CANCELLED or ERROR, allows
     * a new download.
     */
    private boolean isDownloadable(String url) {
        boolean isDownloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
            isDownloadable = (status != CacheItem.CacheStatus.QUEUED) &&
                             (status != CacheItem.CacheStatus.DOWNLOADING) &&
                             (status != CacheItem.CacheStatus.DOWNLOADED) &&
                             (status != CacheItem.CacheStatus.PLAYING);
        }
        return isDownloadable;
    }

    private boolean isQueuedOrDownloading(String url) {
        boolean isQueued = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
            isQueued = (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
        }
        return isQueued;
    }
    
    /**
     * Rejecting empty strings matters because getCurrentFileUrl returns "" when no track is
     * loaded, so an empty url never matches.
     */
    private boolean isCurrentFile(String url) {
    	return (url != null) && (url.length() > 0) && (url.equals(getCurrentFileUrl()));
    }
    
    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
     * can compare with equals safely.
     */
    private String getCurrentFileUrl() {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }
    
    /**
     * A saved position of 0 leaves the bar as it is, so a fresh episode keeps whatever reset
     * preceded it.
     */
    private void restoreDownloadProgress(String audioFile) {
        if (audioCacheService != null) {
            final int position = audioCacheService.getProgress(audioFile);
            if (position > 0 && getSeekBar() != null) {
            	seekBar.setProgress(position);
            	setCurrentTimeText(TimeFormatter.formatTime(position));
        	}
        }
    }
    
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(url));
        }
    }
    
    /**
     * Calls supportInvalidateOptionsMenu only when visibility actually changes, to avoid
     * rebuilding the menu on every state broadcast. For example, shown 2 with current 2 hides it,
     * and current 4 shows it.
     */
    private void updateGotoItemVisibility() {
    	if (gotoTrackItem != null) {
    		boolean currentVisible = gotoTrackItem.isVisible();
    		boolean visible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() &&
    						  ((playlist != null) && (playlist.getCurrentIndex() != trackIndex));
    		if (currentVisible != visible) {
    	   		gotoTrackItem.setVisible(visible);
    	    	supportInvalidateOptionsMenu();
    		}
    	}
    }
    
    /**
     * Toggles the cached item references and invalidates only when something changed. The
     * invalidation reruns onPrepareOptionsMenu, whose rules then decide the final visibility. Here
     * cancel is judged on DOWNLOADING alone and downloadsEnabled is not consulted.
     */
    private void updateMenuItems() {
        boolean redrawMenu = false;
        if ((audioCacheService != null) && (playlist != null)) {
         	String audioFile = getCurrentFileUrl();
        	AudioItem item = playlist.getItem(trackIndex);
        	boolean isDownloadable = (item != null) && item.isDownloadable() &&
        			 					  (!audioCacheService.isCached(audioFile));
        	if (downloadItem != null) {
        		final boolean currentVisible = downloadItem.isVisible();
        		final boolean visible = isDownloadable && isDownloadable(audioFile);
        		if (currentVisible != visible) {
        			downloadItem.setVisible(visible);
                    redrawMenu = true;
        		}
        	}
            if (cancelDownloadItem != null) {
        		final boolean currentVisible = cancelDownloadItem.isVisible();
        		final boolean visible = isDownloadable && (audioCacheService != null) &&
        							 (audioCacheService.getStatus(audioFile) == CacheItem.CacheStatus.DOWNLOADING);
        		if (currentVisible != visible) {
        			cancelDownloadItem.setVisible(visible);
                    redrawMenu = true;
        		}
            }
        	if (deleteItem != null) {
        		final boolean currentVisible = deleteItem.isVisible();
        		final boolean visible = (item != null) && item.isDownloadable() && audioCacheService.isCached(audioFile);
        		if (currentVisible != visible) {
        			deleteItem.setVisible(visible);
                    redrawMenu = true;
        		}
        	}
        }
        else {
            if (downloadItem != null) {
            	if (downloadItem.isVisible()) {
            		downloadItem.setVisible(false);
                    redrawMenu = true;
            	}
            }
            if (cancelDownloadItem != null) {
            	if (cancelDownloadItem.isVisible()) {
            		cancelDownloadItem.setVisible(false);
                    redrawMenu = true;
            	}
            }
            if (deleteItem != null) {
            	if (deleteItem.isVisible()) {
            		deleteItem.setVisible(false);
                    redrawMenu = true;
            	}
            }
        }
        if (redrawMenu)
        	supportInvalidateOptionsMenu();
    }

    protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
    
	/**
	 * Returns the title string resource used by the analytics hooks of the base class.
	 */
	protected String getActivityTitleForAnalytics() {
		String title = null;
		
		title = getString(R.string.Podcast28212_activity_title);
		
		return title;
	}

	private void stopBlinking() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }
    
    /**
     * Needs currentTimeText to have been found; it forces the text visible at the start so a cycle
     * never begins hidden.
     */
    private void startBlinking() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both time setters look the view up lazily, so they are safe before the view is first used.
     */
    private void setCurrentTimeText(String text) {
    	if (currentTimeText == null) {
    		currentTimeText = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeText != null)
    		currentTimeText.setText(text);
    }
    
    private void setTotalTimeText(String text) {
    	if (totalTimeText == null) {
    		totalTimeText = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeText != null)
    		totalTimeText.setText(text);
    }

    /**
     * Clears the bar and shows 0:00, and is used when playback stops or moves to another track.
     */
    private void resetProgress() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	if (seekBar != null)
        	seekBar.setProgress(0);
    	setCurrentTimeText("0:00");
    }
    
    /**
     * STOPPED and READY blank the line; every other status shows its display text.
     */
    private void setStatusState(CacheItem.CacheStatus state) {
        if (statusText == null)
        	statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
        	if ((state != CacheItem.CacheStatus.STOPPED) && (state != CacheItem.CacheStatus.READY))
        		statusText.setText(state.getDisplayText(this));
        	else
        		statusText.setText("");
        }
    }
    
    private void setStatusMessage(String status) {
        if (statusText == null)
        	statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }
    
    /**
     * The bar's position becomes the start point for playTrack, and it is 0 when the layout has no
     * bar.
     */
    private int getSeekPosition() {
    	return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }
    
	/**
	 * Needs a valid trackIndex and hands this playlist to the service with autoplay. Local or
	 * asset items play directly from the bar's position. Downloadable non-live items play the
	 * cached copy if present. If not, STREAM mode plays over the network, and any other mode
	 * starts a download with autoplay so the cache receiver begins playback once it finishes.
	 * Every path first saves the start position to the cache.
	 */
	private void playTrack(PlaybackMode playbackMode) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if ((item.isLocal()) || (item.isAsset())) {
                    Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
                            					   getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(item.uri, seekPosition);
                    setStatusState(CacheItem.CacheStatus.PLAYING);
                    startAudioService(playIntent);
                }
                else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isCached(item.uri)) {
		                    Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
		                    							   getApplicationContext(), AudioService.class);
		                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
		                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
		                    int seekPosition = getSeekPosition();
		                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekPosition);
                           	audioCacheService.setProgress(item.uri, seekPosition);
                            // The status says STREAMING when the service is still streaming this
                            // same file even though a cached copy now exists.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) {
                                setStatusState(CacheItem.CacheStatus.STREAMING);
                            }
                            else {
		                        setStatusState(CacheItem.CacheStatus.PLAYING);
                            }
		                    startAudioService(playIntent);
                        }
                        else {
	                        if (playbackMode == PlaybackMode.STREAM) {
			                    Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
			                    							   getApplicationContext(), AudioService.class);
			                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
			                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
			                    int seekPosition = getSeekPosition();
			                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekPosition);
                            	audioCacheService.setProgress(item.uri, seekPosition);
                                // The reverse case: when the service is already playing this file
                                // from cache, PLAYING is shown instead of STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                	audioService.isPlayingFromCache()) {
			                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                }
                                else {
			                        setStatusState(CacheItem.CacheStatus.STREAMING);
                                }
			                    startAudioService(playIntent);
	                        }
	                        else if (isDownloadable(item.uri)) {
                                String audioFile = item.uri;
	                            // A download needs a non-empty url and available external storage.
	                            // download returning false shows a toast instead of starting.
	                            if (audioFile != null && audioFile.length() > 0) {
                                    if (CachePreferences.isExternalStorageAvailable()) {
                                		audioCacheService.setProgress(item.uri, getSeekPosition());
                                        if (!audioCacheService.download(audioFile, false, true))
                                            Toast.makeText(this,
                                                    		R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                }
	                        }
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
		}
	}
	
	/**
	 * Acts only on the shown track being the service's track. The cache status is set to PAUSED
	 * before the PAUSE intent goes out, so the status is already in place when the receivers
	 * refresh.
	 */
	private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
            (audioService.currentTrackIndex == trackIndex)) {
            if (audioCacheService != null) {
            	audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null,
            		 				getApplicationContext(), AudioService.class));
		}
	}
	
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}
	
	/**
	 * Does nothing unless the playlist has an item at the index; only then does trackIndex change.
	 * It fills the header, date, description and artist rows, then the cache status, saved
	 * progress, duration, menus and the playback state. The state part mirrors the STATE_CHANGED
	 * handling but reads the service's overall state.
	 */
	private void loadTrack(int trackIndex) {
	    if (playlist != null) {
	        AudioItem item = playlist.getItem(trackIndex);
	        if (item != null) {
	            this.trackIndex = trackIndex;
			    final String title = item.title;
                final String description = item.description;
                final String pubDateText = item.date;
                String dateText = "";
                String artistText = "";
                if (pubDateText != null && pubDateText.length() > 0) {
                    Date pubDate = DateParser.parse(pubDateText);
                    Date currentDate = new Date();
                    if (pubDate != null)
                    	dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
                                currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                    	dateText = pubDateText;
                }
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(title);
                textView = (TextView)findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The index is shown 1-based, so index 2 in a 10-item playlist gives the
                    // arguments 3 and 10.
                    final String trackText = getString(R.string.x_of_y,
                                                       this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    if (description != null)
                        textView.setText(description);
                    else
                        textView.setText(getString(R.string.no_description));
                }
                TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                // artistText starts empty and nothing in this method assigns it, so the artist
                // heading, line and text end up GONE here.
                if (artistText.length() > 0) {
                	if (artistHeadingTextView != null)
                		artistHeadingTextView.setVisibility(View.VISIBLE);
                	if (artistLineView != null)
                		artistLineView.setVisibility(View.VISIBLE);
                	if (artistTextView != null) {
                		artistTextView.setText(artistText);
                		artistTextView.setVisibility(View.VISIBLE);
                	}
                }
                else {
                	if (artistHeadingTextView != null)
                		artistHeadingTextView.setVisibility(View.GONE);
                	if (artistLineView != null)
                		artistLineView.setVisibility(View.GONE);
                	if (artistTextView != null)
                		artistTextView.setVisibility(View.GONE);
                }
                updateCacheStatus(item.uri);
                restoreDownloadProgress(item.uri);
                // item.duration is in seconds while the bar works in milliseconds, so 125 gives a
                // max of 125000. A duration of 0 keeps the previous max.
                if (item.duration > 0) {
                	setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                	if (getSeekBar() != null)
                		seekBar.setMax(item.duration * 1000);
                }
                updateGotoItemVisibility();
                updateMenuItems();
                if (audioService != null) {
                	// The buttons follow the service's overall isPlaying state, which is then
                	// refined by the playback state below.
                	updateButtons(audioService.isPlaying());
                	AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                	if (playbackState == AudioService.PlaybackState.Playing) {
                    	syncWithService();
                    	startBlinking();
                    	setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
                    }
                	else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                	}
                	else if (playbackState == AudioService.PlaybackState.Stopped) {
                    	resetProgress();
                        startBlinking();
                    	setStatusState(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
                	}
                	else if (playbackState == AudioService.PlaybackState.Preparing) {
                		startBlinking();
                    	if (playlist != null) {
	                        AudioItem currentItem = playlist.getItem(trackIndex);
	                        if ((currentItem != null) && currentItem.isDownloadable() &&
	                        	((audioCacheService == null) || (!audioCacheService.isCached(currentItem.uri))))
							{
	                        	setStatusMessage(getString(R.string.buffering));
							}
                		}
                	}
                }
                getActivityTitleForAnalytics();
                String analyticsCategory = "Podcast (" + ActivityRegistry.getActivityName(this, analyticsId) + ")";
	        }
	    }
	}
}
