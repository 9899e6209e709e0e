/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download
 * or delete it, using an audio playback service and an audio cache service. onStart fetches the
 * playlist, loads the episode at trackIndex, binds both services and registers three broadcast
 * receivers; onStop saves the cache, unbinds and unregisters. The receivers drop any broadcast
 * whose uri or track is not the shown episode, then update the seek bar, time texts, status line,
 * play/pause buttons and menu items. Play requests go to the audio service as intents through
 * startAudioService. Seek positions are also stored per uri in the cache service, so a reopened
 * episode resumes where it stopped.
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

import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast28215_Episode extends MivorioActivity  {
	/**
	 * Static, so every instance of this screen shares it. While false, onPrepareOptionsMenu hides
	 * the download, cancel and delete items and the context menu offers neither download entry.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Used only by isParentReachable to decide whether the parent screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
	/**
	 * Stays -1 until onCreate looks it up in ActivityRegistry. loadTrack uses it to build the
	 * analytics category string.
	 */
	int categoryId = -1;
    /**
     * Index of the shown episode in playlist, with -1 meaning none chosen yet. It is compared with
     * the audio service's currentTrackIndex to decide whether the service is playing this episode
     * or another one.
     */
    private int trackIndex = -1; 
	/**
	 * While false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;
	private Playlist playlist;
	/**
	 * Starts as STREAM and is replaced in every onStart by the user's preference. The play button
	 * and context item 15 use it, while context item 14 always forces STREAM.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Main-thread handler used only to restore the real status 4.5 seconds after a file is
     * deleted.
     */
    private final Handler handler = new Handler();
	/**
	 * Captured in onCreateOptionsMenu, so this and the other menu-item fields are null until the
	 * menu exists; every method that touches them checks for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
	/**
	 * Palette colour from onToolbarSwatchReady, applied as the background of the controls bar and
	 * the episode header.
	 */
	private int swatchColor;
	/**
	 * Tint for the play and pause icons and for the text views. applyToolbarColor replaces it,
	 * unless the theme lookup yields 0, in which case this starting value is kept.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it once, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Set by the service connection callbacks and cleared on disconnect or in onStop. It is null
	 * whenever the service is not bound, which is why almost every use is guarded.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Flipped on each blinker tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * The pending flags are set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind twice. onStop clears bound and pending together once a
	 * bind was requested.
	 */
	private boolean audioBound;
	private boolean audioBindPending;
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * These view fields are looked up lazily through findViewById. onStop sets seekBar and
	 * statusText back to null so that they are looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Single listener instances, so updatePlaybackButtons can swap them on buttonsView without
	 * creating new objects on every state change.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Receives the audio service's state, position, track and error broadcasts and applies them to
	 * this screen, but only for the track this screen shows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();

			// STATE_CHANGED carries the new state by enum name, the player type and the service's
			// current item. Player type 2 is the same value this screen writes into every play
			// intent and into audioService.playerType.
			if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");
				
				// Only update the button state if this is for a current track
				if (playerType == 2 &&
					playlist != null &&
					currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem())) {
					
					// Enum valueOf throws if newState is null or is not a PlaybackState constant
					// name, so the service must always send a valid name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState); 
					// The pause button shows only while Playing; every other state shows the play
					// button.
					Podcast28215_Episode.this.updatePlaybackButtons(state == AudioService.PlaybackState.Playing);

					// On Playing, syncPlaybackUi reloads duration and position and starts the
					// one-second progressUpdater. The status prefers a non-NONE cache status, such
					// as DOWNLOADED, over plain PLAYING.
					if (state == AudioService.PlaybackState.Playing) {
						syncPlaybackUi();
						startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused) {
						// Paused leaves the time text as it was and stops the blinker, while the
						// status line reads PAUSED.
						stopBlinking();
                        showCacheStatus(CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						// Stopped returns the seek bar and time text to zero. The status again
						// prefers a stored cache status over STOPPED.
						resetProgress();		
						startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						// Preparing shows "buffering" only for a downloadable item that the cache
						// does not already hold, because a cached copy plays from local storage.
						// It also shows it when the cache service is unbound.
						startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (cacheService == null || !cacheService.isCached(item.uri)) {
                                    showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
					}
					
					// Once this track plays, the "go to current track" item may need hiding, since
					// the shown track is now the current one.
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				} else {
					// Not the current track: reset the playback UI
					resetProgress();		
                    // For any other track or player type, the controls return to the idle look so
                    // they do not reflect another episode's playback.
                    updatePlaybackButtons(false);
					startBlinking();
				}
			}
			else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
				// POSITION_CHANGED names a file. Only the shown episode's uri updates the seek bar
				// and time, and that is also the only case in which the position is stored in the
				// cache.
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
				
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						// Positions are on the seek bar's scale. loadTrack sets the bar's max to
						// item.duration * 1000, so a 90 duration gives a max of 90000.
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					
                    if (cacheService != null) {
                        // Storing the position per uri lets restoreCachedProgress put the seek bar
                        // back when the episode is shown again after the service stops.
                        cacheService.setProgress(fileName, position);
                    }
				}
			}
			else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text changes need no update here
			}
			else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
				// TRACK_CHANGED means the service moved to another index. Following it keeps this
				// screen on the playing episode, and the comparison skips a reload when the index
				// is unchanged.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
				
                if (newTrackIndex != trackIndex) {
    				loadTrack(newTrackIndex);
                }
			}
			else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
                // An error is shown only while the audio service is bound.
                if ((audioService != null)) {
                    showCacheStatus(CacheStatus.ERROR);
                }
			}
		}
	};

	/**
	 * Mirrors the file downloader's progress, cancel and error broadcasts for the shown episode's
	 * uri into the status line, the download progress bar and the download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(android.content.Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                
                // A null or empty FROM_URI, or a uri other than the shown one, is ignored.
                // getCurrentUri returns "" when there is no playlist, and the length check keeps
                // that value from ever matching.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
    	            long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES", 0);
    	            long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0);
	                
                    // With a known total the status reads "x of y" and the bar shows progress;
                    // when the total is 0 or missing, only the bytes received so far are shown.
                    if (totalBytes > 0) {
                        showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
        	            
        	            // Both counts go through the same conversion, so the bar compares like
        	            // with like.
        	            int progress = TimeFormatter.toProgressUnits(progressBytes);
        	            int max = TimeFormatter.toProgressUnits(totalBytes);
        	            
                        // The download bar is not looked up in onCreate, so the first broadcast
                        // that needs it finds it. Each later broadcast reuses that reference.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
            	            downloadProgress.setMax(max);
            	            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches max, so a finished
                            // download leaves no full bar behind.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    
                    // A change in download state can change which of download, cancel and delete
                    // should show.
                    updateDownloadMenuItems();
                }
	        } else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action)) {
	            // Check for correct URI filename
	            // Display "cancelled" message and hide the download progress
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // Cancellation shows the CANCELLED status and hides the bar for the shown
                    // episode only.
                    showCacheStatus(CacheStatus.CANCELLED);
                    
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
	        } else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action)) {
	            // Check for correct URI filename
	            // Display "error" message and hide the download progress
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");

                    // A non-empty error message from the downloader is shown verbatim inside the
                    // error_message template; otherwise the generic ERROR status text is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                }
	        }
	    }
	}
	
	/**
	 * Reacts to the audio cache service's broadcasts about the shown episode: download finished,
	 * deleted, cancelled, failed or status changed. On a finished download it can also start
	 * playback.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(android.content.Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
	            String fileName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
	            
	            // Only this podcast's cache file counts, the same name passed to switchCache and
	            // saveCache.
	            if (fileName != null && fileName.equals("Podcast28215_cache.dat")) {
                    updateDownloadMenuItems();
	            }
	        } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");

    			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
    			    updateDownloadMenuItems();
    			}
	        } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }

                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    updateDownloadMenuItems();
                    // AUTOPLAY is set by download-and-play requests; the DOWNLOAD intent from
                    // context item 11 sends true. It defaults to false when the extra is missing.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    
                    if (autoPlay) {
                        Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        showCacheStatus(CacheStatus.PLAYING);
                        
                        if (fromUri != null && cacheService != null && playlist != null) {
                            // -1 stands for "no audio service bound". In that case only the status
                            // is stored, and any saved progress for the uri is left untouched.
                            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            
                            if (position != -1) {
                                cacheService.setProgressStatus(fromUri, position, CacheStatus.PLAYING);
                            } else {
                                cacheService.setStatus(fromUri, CacheStatus.PLAYING);
                            }
                        }

                        // The play intent targets this screen's trackIndex with player type 2,
                        // matching what the receivers filter on. startAudioService binds as well
                        // if needed.
                        playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                        startAudioService(playIntent);
                    } else {
                        // Without autoplay the episode is only marked DOWNLOADED. The live
                        // position is stored with it when the audio service is bound.
                        showCacheStatus(CacheStatus.DOWNLOADED);
                        
                        if (fromUri != null && cacheService != null && playlist != null){
                            int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                            
                            if (position != -1) {
                                cacheService.setProgressStatus(fromUri, position, CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
	        } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
                // DELETED first shows a "deleted" message and a toast. After 4.5 seconds it
                // replaces the message with the real state, taken from the player if it is playing
                // or paused, otherwise from the cache.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showStatusMessage(context.getString(R.string.status_deleted));
                    
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed runnable reads the service fields when it runs, not
                                // when it is posted, so it copes with services unbound in the
                                // meantime. If neither service is bound, only the menu items are
                                // refreshed.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheStatus.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    
                    Toast.makeText(Podcast28215_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
	        } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                
                // Cancellation reported by the cache service shows CANCELLED and refreshes the
                // menu items, without touching the download bar.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
	        } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                
                // Handled like the downloader's error: a non-empty error message is shown inside
                // the error_message template, otherwise the generic ERROR status.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    
                    updateDownloadMenuItems();
                }
	        } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its file in the FILE extra, not in FROM_URI, but it is
                // matched against the shown uri in the same way.
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
                
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
                    
                    if (statusString != null) {
                        // valueOf throws on an unknown status name; a null status is skipped by
                        // the check above.
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        
                        showCacheStatus(status);
                        updateDownloadMenuItems();
                    }
                }
	        }
	    }
	};

	// Listener for the play button
    private final class PlayClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		// Plays the shown episode in the mode taken from the preferences in onStart.
    		playItem(playMode);
    		getActivityTitleForAnalytics();
    	}
    }

    // Listener for the pause button
    private final class PauseClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		// pausePlayback does nothing unless the service is on this screen's track.
    		pausePlayback();
    	}
    }

    /**
     * Once the audio service connects, decides whose playlist wins: the service keeps its own if
     * it is busy with a different one, adopts this screen's if it is empty or idle, and this
     * screen adopts the service's if they are the same.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        	// The binder holds a reference to the service. If get() returns null, nothing is set
        	// up and audioBound stays false.
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	
        	if (audioService != null) {
                audioBound = true;
            	// The seek bar is refreshed before the playlists are reconciled, using whatever
            	// playlist this screen held at that moment.
            	syncPlaybackUi();
        	
            	if (playlist != null) {
                	Playlist servicePlaylist = audioService.getPlaylist();
                		
                	// If the service playlist is empty, update it with the current playlist
                	if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
            			audioService.setPlaylist(playlist);
        				// Player type 2 marks the service as driven by this episode player, the
        				// same value the STATE_CHANGED filter expects.
        				audioService.playerType = 2;
                	} else {
                		// If the playlists match, use the service copy.
                		if (playlist.isSameAs(servicePlaylist)) {
                			// Switching to the service's own instance means getCurrentIndex and
                			// state now read the service's live data.
                			playlist = servicePlaylist;
                		} else {
                			// The playlists don't match. If the service isn't currently playing, update the playlist.
                			if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                				servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                				servicePlaylist.playbackState != AudioService.PlaybackState.Paused) { 
                				audioService.setPlaylist(playlist);
                				audioService.playerType = 2;
                			}
                		}
                	}		
                	
                	// The options menu is rebuilt now that the service is known, so "go to track"
                	// and the download items are worked out again.
                	supportInvalidateOptionsMenu();
                		
                	// A paused current track keeps a steady time display instead of a blinking
                	// one.
                	if (audioService != null &&
                		playlist.getCurrentIndex() == trackIndex &&
                		audioService.state == AudioService.PlaybackState.Paused) {
                		AudioItem currentItem = playlist.getCurrentItem();
                		
                		if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                			stopBlinking();
                		}
                	}
            	} else {
                	// No playlist was passed in: check the service for the playlist and if found, load it.
                	Playlist servicePlaylist = audioService.getPlaylist();
                		
                	// With no playlist of its own, this screen takes the service's playlist only
                	// if it is non-empty, owned by player type 2 and tagged with this class,
                	// either by exact class name or by classNamePart appearing in it. It then
                	// shows that playlist's current track.
                	if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                		audioService.getPlayerType() == 2) {
                		String className = Podcast28215_Episode.this.getClass().getName();
                		
                		if (className.equals(servicePlaylist.itemClassName) ||
                			className.contains(servicePlaylist.classNamePart)) {
                				playlist = servicePlaylist;
                			loadTrack(playlist.getCurrentIndex());
                		}
                	}
            	}		
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system disconnected the service; onStop does its own cleanup on a normal unbind.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service connects, points it at this podcast's cache file and shows the stored
     * status. It restores saved progress unless the audio service is already on this track, whose
     * live position takes priority.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get(); 
            // cacheBound is set even if the reference is null, so onStop still unbinds.
            cacheBound = true;

            if (cacheService != null) {
                // Every cache lookup below, and every one in later calls, refers to this file,
                // which onStop saves.
                cacheService.switchCache("Podcast28215_cache.dat");
                
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    
                    if (item != null) {
                        refreshCacheState(item.uri);

                        if (audioService != null) {
                            // The episode counts as "current" only when the service holds the same
                            // playlist and is on the same index.
                            boolean isCurrentFile = playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                            
                            if (!isCurrentFile) {
                                restoreCachedProgress(item.uri);
                            }
                        } else {
                            restoreCachedProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete visibility depend on cache state, which is only
                    // known now.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        	cacheBound = false;
        	cacheService = null;
        }
    };

    // Toggles the current time text to make it blink
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			// Each run flips the visibility of the time text once, so repeated runs by the
			// BlinkHelper make it blink. Nothing happens until currentTimeText has been looked up.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				
				blinkVisible = !blinkVisible;
			}
		}
    }); 

    /**
     * Polls the audio service once a second while it plays this track. It re-posts itself on the
     * seek bar only while the service is playing, so pausing, stopping or unbinding ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) &&
				(audioService.isPlaying() || audioService.isPaused())) {
	    		// Both flags must hold; otherwise another episode's position would be drawn on
	    		// this screen's bar.
	    		boolean isCurrentPlaylist = false;
	    		boolean isCurrentTrack = false;
	    		
	    		if (playlist != null) {
	    			isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
	    			if (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex)
	    				isCurrentTrack = true;
	    		}
	    		
	    		if (isCurrentPlaylist && isCurrentTrack) {
		            int position = audioService.getPosition();
		            
		            // A position of 0 or below, such as before playback starts, shows as "0:00".
		            if (position > 0) {
		    			seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.formatTime(position));
		            } else {
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		            }
	    		}
	
				if (audioService.isPlaying()) {
					// Update again after 1 second
				    seekBar.postDelayed(progressUpdater, 1000);            
				}
			}
		}
    };
	
    @Override
    protected String getActivityTitleForAnalytics() {
    	// The same title is used for the toolbar in onCreate.
    	return getString(R.string.Podcast28215_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	// Fixed category string reported for every episode screen.
    	return "Podcast Episode";
    }
	
	@Override
	public void onBackPressed() {
		// finish() runs before the default back handling, so the screen closes even if the default
		// handling would not close it.
		finish();
		super.onBackPressed();
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
    	// This screen does not ask for custom window colour handling.
    	return false;
    }

    @Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed in a string-array resource rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Looks up the seek bar lazily and caches it, since onStop sets it back to null. Returns null
	 * if the layout has no seekbar view.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

    private CacheStatus resolveCacheState(String uri, CacheStatus state) {
        // Generally, leave the state alone, unless we have something better
        
        CacheStatus cacheState = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
        
        // A non-NONE stored state wins. For example, if the cache holds DOWNLOADED while the
        // player reports PLAYING, DOWNLOADED is shown; if the cache holds NONE or is unbound,
        // PLAYING is shown.
        return cacheState != CacheStatus.NONE ? cacheState : state;
    }
    
    private void applyToolbarColor(int color) {
    	// -1 means "use the theme": the toolbar_theme attribute gives a theme reference, whose
    	// primary text colour is used. If the attribute resolves to 0, the previous toolbarColor is
    	// kept.
    	if (color == -1) {
        	color = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		
	    	if (color != 0) {
		    	Context toolbarTheme = ThemeUtils.getThemedContext(this, color);
	
		    	toolbarColor = ThemeUtils.getTextColor(toolbarTheme); 
	    	}
    	} else {
    		toolbarColor = color;
    	}

    	// These locals shadow the view fields and look each view up afresh, so the tint applies
    	// even before the fields are filled.
    	ImageView playButton = (ImageView)findViewById(R.id.play);
    	if (playButton != null) {
    		// SRC_IN keeps the icon's shape and transparency but replaces its colour with
    		// toolbarColor.
    		playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    	}

    	ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    	if (pauseButton != null) {
    		pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    	}

    	TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    	if (currentTimeText != null) {
    		currentTimeText.setTextColor(toolbarColor);
    	}

    	TextView statusText = (TextView)findViewById(R.id.status_text);
    	if (statusText != null) {
    		statusText.setTextColor(toolbarColor);
    	}

    	TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    	if (totalTimeText != null) {
    		totalTimeText.setTextColor(toolbarColor);
    	}

    	TextView trackText = (TextView)findViewById(R.id.track_text);
    	if (trackText != null) {
    		trackText.setTextColor(toolbarColor);
    	}
    	
    	TextView dateText = (TextView)findViewById(R.id.date_text);
    	if (dateText != null) {
    		dateText.setTextColor(toolbarColor);
    	}
    }

    private static void addContextMenuItem(ContextMenu menu, int itemId, int titleRes) {
        // Adds the item only if its id is not already in the menu, so repeated or overlapping
        // calls never duplicate an entry. Each entry is added in group 0 with order 0.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }
    
	private void showCacheStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusText != null) {
			// STOPPED and READY show an empty status line; every other status shows its display
			// text.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				// Show the status text
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	private void stopBlinking() {
		// Stopping does not reset visibility, so the time text stays in whatever phase the last
		// tick left it.
		if (blinker != null) {
			blinker.stop();
		}
	}
	
	private void startBlinking() {
		// Blinking starts only after currentTimeText has been looked up, and the text is made
		// visible at once so the first phase is "shown".
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void playItem(PlaybackMode mode) {
        // Does nothing unless there is a playlist and trackIndex is valid in it. Local or embedded
        // items play directly; non-live downloadable items play from the cache if cached, stream
        // if mode is STREAM, and otherwise download with autoplay. Live or non-downloadable remote
        // items start nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		if (audioService != null) {
    			// The service gets this screen's playlist and auto-start before the PLAY intent,
    			// so the intent's TRACK_INDEX refers to this playlist.
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 2;
    			audioService.setAutoPlay(true);
    		}

    		AudioItem item = playlist.getItem(trackIndex);
    		
    		if (item != null) {
        		if (item.isLocal() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                    
                    // Playback resumes at the seek bar's position, for example 30000 after
                    // restoreCachedProgress. That value is also stored as the uri's progress.
                    int seekTo = getSeekPosition();
                    
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekTo);
                    }

                    showCacheStatus(CacheStatus.PLAYING);
                    startAudioService(intent);
        		} else if (!item.isLiveStream() && item.isDownloadable()) {
            		if (cacheService != null) {
                		if (cacheService.isCached(item.uri)) {
                            // Just play the cached version if it's cached.
                            Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                            
                            int seekTo = getSeekPosition();
                            
                            intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);

                            // The status shows STREAMING when the service is still streaming this
                            // uri, even though a cached copy now exists.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                showCacheStatus(CacheStatus.STREAMING);
                            } else {
                                showCacheStatus(CacheStatus.PLAYING);
                            }

                            startAudioService(intent);
                		} else {
                			// The uncached file plays directly from its uri through the audio
                			// service.
                			if (mode == PlaybackMode.STREAM) {
                                // Stream the file
                                Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                                
                                int seekTo = getSeekPosition();
                                
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);

                                // The status shows PLAYING rather than STREAMING when the service
                                // is already on this uri and reports isPlayingCached.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    showCacheStatus(CacheStatus.PLAYING);
                                } else {
                                    showCacheStatus(CacheStatus.STREAMING);
                                }

                                startAudioService(intent);
                			} else {
                        		// If it's not already cached
                        		if (isStreamable(item.uri)) {
                					// Download the file to the cache and play
									String fromUri = item.uri;
									
									// The download-and-play path needs a non-empty uri and ready
									// external storage. The current seek position is stored first,
									// so playback can start there once the download finishes.
									if (fromUri != null && fromUri.length() > 0) {
		                        		if (CachePreferences.isExternalStorageAvailable()) {
		    		                    cacheService.setProgress(item.uri, getSeekPosition());
		                                // A false return means the cache service did not start the
		                                // download, and the user is told so.
		                                if (!cacheService.download(fromUri, false, true)) {
		                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		                                }
		                    		} else {
		                    			// Show error message that external storage is not available
		                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
		                    		}
                                }
                        		}
                			}
                		}
            		} else {
                        // Non-local items need the cache service even to stream, so without it
                        // only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            		}
        		}
    		}
        }		
	}
	
	private boolean isCurrentFile(String uri) {
		// Null or empty uris never match, so an empty getCurrentUri result matches nothing.
		return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentUri());
	}
	
	private boolean isStreamable(String uri) {
		// Returns false when the cache service is unbound, which also hides the download options
		// that depend on it.
		boolean result = false;
		
		if (cacheService != null) {
		    CacheStatus status = cacheService.getStatus(uri);
		    
		    // Don't allow streaming if the file is currently queued or downloading or has already downloaded or is currently playing
		    result = status != CacheStatus.QUEUED &&
		             status != CacheStatus.DOWNLOADING &&
		             status != CacheStatus.DOWNLOADED &&
		             status != CacheStatus.PLAYING;
		}
		
		return result;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		// Returns true only for QUEUED or DOWNLOADING, the states in which cancelling makes sense;
		// it returns false when the cache service is unbound.
		boolean result = false;
		
		if (cacheService != null) {
		    CacheStatus status = cacheService.getStatus(uri);
		    
		    result = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		
		return result;
	}

	private boolean isPlaylistActive() {
		// Whether the service holds this playlist, whichever track it is on.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrackPlaying() {
		// Narrower than isPlaylistActive: the service must also be on this screen's track. It does
		// not check whether playback is running.
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	private void pausePlayback() {
		// Only the service's playback of this exact track is paused. The cache is marked PAUSED
		// before the PAUSE intent is sent.
		if (audioService != null && playlist != null &&
				(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)) {

            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }

	    	Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
    		startService(intent);
		}
	}
	
    private void startAudioService(Intent intent) {
    	// Start the service, then bind to it if not bound yet
    	startService(intent);
    	
    	if (!audioBound) {
        	audioBindPending = true;
       		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	} else {
    		syncPlaybackUi();
    	}
    }
    
    /**
     * Shows exactly one of play and pause. The whole buttons area gets the matching listener, so a
     * tap anywhere on it toggles.
     */
    private void updatePlaybackButtons(boolean playing) {
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	
    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    			
    	if (buttonsView != null) {
    		buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    	}
    	
    	if (playButton != null) {
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	}

    	if (pauseButton != null) {
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }

    private void syncPlaybackUi() {
    	// Looks the seek bar up again on every call, replacing the cached field.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);

        // With the service active on this track, the bar takes the service's duration and live
        // position and starts progressUpdater. Otherwise it shows the position stored for the
        // episode in the cache, or 0.
        if ((seekBar != null) && (audioService != null)) {
    		boolean isCurrentPlaylist = false;
    		boolean isCurrentTrack = false;
    		
    		if (playlist != null) {
    			isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
    			if (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex)
    				isCurrentTrack = true;
    		}
	
	            if (audioService.isActive() && isCurrentTrack) {
				// Here max is the service's own duration, while loadTrack sets it from
				// item.duration * 1000; whichever runs last wins.
				seekBar.setMax(audioService.getDuration());
	    		    
	            int position = audioService.getPosition();
	            
	            if (position > 0) {
		    		seekBar.setProgress(position);
		    		setCurrentTimeText(TimeFormatter.formatTime(position));
	            } else {
		    		seekBar.setProgress(0);
		    		setCurrentTimeText("0:00");
	            }
	                
	            int duration = audioService.getDuration();
	            
	            // A duration of 0 or below, when none is known yet, shows "0:00".
	            if (duration > 0) {
	            	setTotalTimeText(TimeFormatter.formatTime(duration));
	            } else {
	    			setTotalTimeText("0:00");
	            }
	                
	    		if (audioService.isPlaying()) {
	    			// The first progress tick is scheduled one second from now, and it keeps
	    			// re-posting itself while playback lasts.
	    			seekBar.postDelayed(progressUpdater, 1000);
	    		}
	
	   		} else {
				// For another track or an inactive service, the seek bar shows the position stored
				// for this episode, so the user can see or change where playback will start.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				
				if (cacheService != null && item != null) {
		            int position = cacheService.getProgress(item.uri);
		            
		            if (position > 0) {
		    			seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.formatTime(position));
		            } else {
		    			seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		            }
				} else {
					seekBar.setProgress(0);
				}
	    	}
    		
            // Replaces any listener set by an earlier call, so only one listener is ever attached.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. Programmatic setProgress calls from the updater and
					// the receivers never loop back into seekTo.
					if (fromUser && (audioService != null)) {
			    		boolean isCurrentPlaylist = false;
			    		boolean isCurrentTrack = false;
			    		
			    		if (playlist != null) {
			    			isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			    			if (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex)
			    				isCurrentTrack = true;
			    		}
			    		
			    		if (isCurrentPlaylist && isCurrentTrack) {
			    			// The service is moved only when it is on this track. In every case
			    			// the new position is stored, so a later play starts there through
			    			// getSeekPosition.
			    			audioService.seekTo(progress);
			    		}
		    			
		    			setCurrentTimeText(TimeFormatter.formatTime(progress));
                        
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
					}
				}
            });
            
    		// The pause button shows only when the service is playing this very track.
    		updatePlaybackButtons(audioService.isPlaying() && isCurrentPlaylist && isCurrentTrack);
    	}
    }
    
    private int getSeekPosition() {
        // Without a seek bar, playback starts from 0.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
    
	private void setCurrentTimeText(String text) {
		// Looked up on first use because the field starts null and is never set in onCreate; a
		// missing view makes this a no-op.
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		// Same lazy lookup as the current-time text, for the total-duration label.
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
	private void showStatusMessage(String message) {
		// Free-text status, as opposed to showCacheStatus, which maps a CacheStatus to text.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
	
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	private String getCurrentUri() {
		// Returns "" when there is no playlist or no item at trackIndex. Every uri comparison in
		// this class requires a non-empty uri, so nothing matches in that case.
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}
	
	private void refreshCacheState(String uri) {
        // Refresh the current states
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            showCacheStatus(status);
        }
	}
	
	private void restoreCachedProgress(String uri) {
		if (cacheService != null) {
            int position = cacheService.getProgress(uri);

            // Update the UI if we had stored progress 
            if (position > 0) {
            	if (getSeekBar() != null) {
            		seekBar.setProgress(position);
            		setCurrentTimeText(TimeFormatter.formatTime(position));
            	}
            }
		}
	}
	
    private void resetProgress() {
    	// Both the bar and the time go back to zero, as they do when playback stops.
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	
    	if (seekBar != null) {
    		seekBar.setProgress(0);
    	}
    	
		setCurrentTimeText("0:00");
    }

    private void loadTrack(int newTrackIndex) {
        // Shows the episode at newTrackIndex: texts first, then the stored cache status and
        // progress, then duration and menus, and finally the live playback state if the service is
        // bound. If the index has no item, nothing changes and trackIndex keeps its old value.
        if (playlist != null) {
        	AudioItem item = playlist.getItem(newTrackIndex);
        	
        	if (item != null) {
                // trackIndex changes only when an item exists, so receivers and menus never point
                // at an empty slot.
                trackIndex = newTrackIndex;
                
            	String titleText = item.title;
            	String descriptionText = item.description;
            	String dateText = "";
            	
            	// A parsable date is shown relative to now with abbreviated units and months; an
            	// unparsable one is shown as the raw string, and a missing one hides the date
            	// view.
            	if (item.date != null && item.date.length() > 0) {
            		Date rssDate = DateParser.parse(item.date);
    				Date now = new Date();
    				
    				if (rssDate != null) {
                		dateText = DateUtils.getRelativeTimeSpanString(rssDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    				} else {
                		dateText = item.date;
    				}
            	}
            	
                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                
                if (titleTextView != null) {
                	titleTextView.setText(titleText);
                }
                
            	TextView trackTextView = (TextView)findViewById(R.id.track_text);

            	if ((trackIndex != -1) && (playlist != null)) {
            		// The position counts from 1 for display: index 2 in a 10-item playlist is
            		// formatted as 3 of 10 through the x_of_y string.
            		String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size()); 
                    
            		if (trackTextView != null) {
                		trackTextView.setText(trackText);
                		trackTextView.setVisibility(View.VISIBLE);
            		}
            	} else {
               		if (trackTextView != null) {
                		trackTextView.setVisibility(View.GONE);
               		}
            	}
            	
            	TextView dateTextView = (TextView)findViewById(R.id.date_text);

            	if ((dateText != null) && dateText.length() > 0) {
                    if (dateTextView != null) {
                    	dateTextView.setText(dateText);
                    	dateTextView.setVisibility(View.VISIBLE);
                    }
            	} else {
                    if (dateTextView != null) {
                    	dateTextView.setVisibility(View.GONE);
                    }
            	}

            	TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                
                if (descriptionTextView != null) {
                	// A missing description shows the no_description text instead of leaving the
                	// view empty.
                	if (descriptionText != null) {
                		descriptionTextView.setText(descriptionText);
                	} else {
                    	descriptionTextView.setText(getString(R.string.no_description));
                	}
                }
            	
            	// The artist heading, divider line and text are shown or hidden as one group.
            	TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
            	View artistLineView = findViewById(R.id.artist_line);
            	TextView artistTextView = (TextView)findViewById(R.id.artist_text);
            	
            	if ("".length() > 0) {
            		if (artistHeadingTextView != null) {
            			artistHeadingTextView.setVisibility(View.VISIBLE);
            		}

            		if (artistLineView != null) {
            			artistLineView.setVisibility(View.VISIBLE);
            		}
            		
            		if (artistTextView != null) {
            			artistTextView.setText("");
	                	artistTextView.setVisibility(View.VISIBLE);
            		}
            	} else {
            		if (artistHeadingTextView != null) {
            			artistHeadingTextView.setVisibility(View.GONE);
            		}

            		if (artistLineView != null) {
            			artistLineView.setVisibility(View.GONE);
            		}
            		
            		if (artistTextView != null) {
	                	artistTextView.setVisibility(View.GONE);
            		}
            	}

            	// The stored status and progress come before the live state below, which overrides
            	// them when the service is bound.
            	refreshCacheState(item.uri);
                restoreCachedProgress(item.uri);

            	// Only a positive duration sets the total time and the bar's max. For example, a
            	// duration of 1800 gives a max of 1800000, the same scale the positions use.
            	if (item.duration > 0) {
                	setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

                	if (getSeekBar() != null) {
                		seekBar.setMax(item.duration * 1000);
                	}
            	}

                updateGotoItem();
                updateDownloadMenuItems();
                
                // Applies the service's current state the same way the STATE_CHANGED handler does,
                // since no broadcast arrives just because the shown track changed.
                if (audioService != null) {
            		updatePlaybackButtons(audioService.isPlaying());
        			
                    // Unlike the receiver, this does not check which track the service is on, so a
                    // new episode reflects the state of whatever the service is playing.
                    AudioService.PlaybackState state = audioService.getPlaybackState();
 
                    if (state == AudioService.PlaybackState.Playing) {
            			syncPlaybackUi();
                		startBlinking();
                  		showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
            		}
            		else if (state == AudioService.PlaybackState.Paused) {
                		stopBlinking();
                  		showCacheStatus(CacheStatus.PAUSED);
            		}
            		else if (state == AudioService.PlaybackState.Stopped) {
                		resetProgress();		
                		startBlinking();
                  		showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
            		}
            		else if (state == AudioService.PlaybackState.Preparing) {
                		startBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isDownloadable()) {
                                if (cacheService == null || !cacheService.isCached(currentItem.uri)) {
                                    showStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
            		}
                } 
                
            	String analyticsTitle = getActivityTitleForAnalytics();
            	// The category name is looked up from categoryId, which is still -1 if onCreate
            	// has not run yet.
            	String analyticsCategory = "Podcast (" + ActivityRegistry.getActivityName(this, categoryId) + ")";
        	}
        }
    }
    
    @Override
    protected void setContentView() {
        // Every podcast episode screen uses the same layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
    	// The episode screen always shows a toolbar.
    	return true;
    }

    @Override
    protected boolean isDetailActivity() {
    	// Marks this screen as a detail screen below the podcast list.
    	return true;
    }
    
	@Override
	protected void onToolbarSwatchReady(int swatch, int headerColor) {
		// A swatch of -1 means no palette colour was found, so the controls bar and header keep
		// their layout backgrounds.
		if (swatch != -1) {
			swatchColor = swatch;
			
			LinearLayout musicControlsDivider = (LinearLayout)findViewById(R.id.music_controls);
	
			if (musicControlsDivider != null) {
				musicControlsDivider.setBackgroundColor(swatchColor);
			}
	
			LinearLayout episodeHeaderRow = (LinearLayout)findViewById(R.id.episode_header);

			if (episodeHeaderRow != null) {
				episodeHeaderRow.setBackgroundColor(swatchColor);
			}
		}
		
		// headerColor may itself be -1, which makes applyToolbarColor fall back to the theme
		// colour.
		applyToolbarColor(headerColor);
	}

	@Override
    protected boolean isParentReachable() {
    	// The check runs with the "material" key through the shared static helper.
    	return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls, registers them for long-press context menus, finds the category,
        // restores the saved track index and applies the theme colours. Playlist and services are
        // set up later, in onStart.
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.mivorio.dev245803.app709073.R.string.Podcast28215_activity_title);

        // Register for the play button
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Register for the pause button
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}

    	if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
    	}

    	if (buttonsView == null) {
    		buttonsView = findViewById(R.id.buttons);
    	}
    			
    	if (buttonsView != null) {
            registerForContextMenu(buttonsView);
    	}

        if (categoryId == -1) {
        	// The parent podcast's category id is found by its class name.
        	categoryId = ActivityRegistry.getActivityId(this, "com.mivorio.dev245803.app709073.Podcast28215");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. If playlist is not yet set, onStart
            // later loads this saved index.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            	loadTrack(trackIndex);
        }

        // A playlist without a track index: take the track index from the intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
	            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	            
	            // The playlist is replaced by the manager's current one before the intent's index
	            // is applied, so the index refers to that playlist.
	            playlist = Podcast28215_PlaylistManager.getCurrentPlaylist();
	            	
	            loadTrack(newTrackIndex);
            }        
        }
        
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 makes applyToolbarColor read the colour from the theme.
        applyToolbarColor(-1);
    }
    
    @Override
    protected void onStart() {
        // Runs on every start: it finds the playlist and track, reads the play-mode preference,
        // binds both services once, registers the receivers, then syncs the controls.
        super.onStart();

        if (playlist == null) {
        	// The playlist is only taken from the manager if none is held yet, so a playlist
        	// adopted from the service is kept across restarts.
        	playlist = Podcast28215_PlaylistManager.getCurrentPlaylist();
        	playlist = Podcast28215_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
        	if (trackIndex != -1) {
        		loadTrack(trackIndex);
        	} else {
                Intent intent = getIntent();

                if (intent != null) {
	                // The track index may be passed in the TRACK_INDEX field of the intent
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    
                    if (trackIndex != -1)
                    	loadTrack(trackIndex);
                }
        	}
        }

        // The play mode is read again on every start, so a change made in the preferences screen
        // takes effect on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
    	// Binding happens once per start cycle; the pending flag blocks a second bind until onStop
    	// clears it.
    	if (!audioBound && !audioBindPending) {
    		audioBindPending = true;
    		// The START action with player type 2 identifies this player to the audio service;
    		// BIND_AUTO_CREATE creates the service if needed.
    		Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, getApplicationContext(), AudioService.class);
    		intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	if (!cacheBound && !cacheBindPending) {
    		cacheBindPending = true;
    		Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// Each receiver is registered only if its field is null. onStop unregisters and clears
    	// them, so every start registers a fresh receiver.
    	if (audioReceiver == null) {
	        // Register broadcast receiver for audio service messages
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");

	    	filter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	audioReceiver = new AudioServiceReceiver();

	    	if (audioReceiver != null) {
		    	registerReceiver(audioReceiver, filter);
	    	}
    	}

    	if (downloaderReceiver == null) {
	        // Register broadcast receiver for file downloader messages
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");

	    	filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
	    	filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	downloaderReceiver = new FileDownloaderReceiver();

	    	if (downloaderReceiver != null) {
		    	registerReceiver(downloaderReceiver, filter);
	    	}
    	}

    	if (cacheReceiver == null) {
	        // Register broadcast receiver for audio cache service messages
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");

	    	filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
	    	filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
	    	filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
	    	filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
	    	filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
	    	filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
	    	filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	cacheReceiver = new AudioCacheServiceReceiver();

	    	if (cacheReceiver != null) {
		    	registerReceiver(cacheReceiver, filter);
	    	}
    	}
    	
    	// Update the playback user interface at the start, since the player position will get updated periodically
    	syncPlaybackUi();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// The new intent replaces the old one, so later getIntent calls in onStart see the new
    	// TRACK_INDEX.
    	if (intent != null) {
    		setIntent(intent);
    	
    		// Pick up the current playlist, if any
    		Playlist currentPlaylist = Podcast28215_PlaylistManager.getCurrentPlaylist();
    		
    		if (currentPlaylist != null) {
    			// A null manager playlist keeps the current one rather than clearing the screen.
    			playlist = currentPlaylist;
    		}
    		
    		int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    	        
    		// A missing TRACK_INDEX, read as -1, leaves the shown episode unchanged.
    		if (newTrackIndex != -1) {
    			loadTrack(newTrackIndex);
    		}
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Nothing extra is restored here; onCreate already read the saved track index.
    	super.onRestoreInstanceState(savedInstanceState);
    	// Restore UI state from the savedInstanceState.
    	// This bundle has also been passed to onCreate.
    }

    /**
     * Only trackIndex survives recreation. The playlist comes back from the playlist manager in
     * onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        super.onSaveInstanceState(outState);

        // Only the track index is saved, not the playlist.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onResume() {
    	// No resume-time work; all setup happens in onStart.
    	super.onResume();
    	
    }

    @Override
    protected void onPause() {
    	// No pause-time work; teardown happens in onStop.
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	// Saves the cache, unbinds both services, unregisters the receivers and drops the cached
    	// seek bar and status views. Everything is undone in an order that matches onStart's
    	// setup.
    	super.onStop();

    	if (cacheService != null) {
    	    // With the cache service bound it saves directly; otherwise a SAVE_CACHE intent asks
    	    // the service to save this podcast's file.
    	    cacheService.saveCache("Podcast28215_cache.dat");
    	} else {
            // Make a save cache request in case it hasn't been done yet.
            Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);

            intent.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME", "Podcast28215_cache.dat");
            startService(intent);
    	}

        // Unbinding only if a bind was requested avoids an IllegalArgumentException from
        // unbinding a connection that was never bound.
        if (audioBound || audioBindPending) {
            // Disconnect from the service
    		unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

    	if (cacheBound || cacheBindPending) {
            // Disconnect from the service
    		unbindService(cacheConnection);
    		cacheBound = false;
    		cacheBindPending = false;
            cacheService = null;
        }
    	
        if (audioReceiver != null) {
	    	unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
        }

        if (downloaderReceiver != null) {
	    	unregisterReceiver(downloaderReceiver);
	    	downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
	    	unregisterReceiver(cacheReceiver);
	    	cacheReceiver = null;
        }
        
        // These two views are looked up afresh after a restart; the other cached views are kept.
        statusText = null;
    	seekBar = null;
    }
    
    @Override
    protected void onDestroy() {
    	// No extra cleanup; onStop already released the services and receivers.
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	
        // Caches the goto, download, cancel and delete items so later updates can toggle them
        // without searching the menu again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    	
        // Save the "go to current track" menu item
        gotoTrackItem = menu.findItem(R.id.goto_current_track); 
     
        // Save download menu items
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
		// With sharing enabled, the share item is always shown in the toolbar with a share icon;
		// otherwise it is removed from the menu.
		if (shareEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        
	        if (item != null) {
	    		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		
	            if (item != null) {
	            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
	            }
	        }
		}
		else {
	        // Remove the share button
	    	menu.removeItem(R.id.share);
		}
		
        // The base class's three-argument variant finishes the menu and decides the return value.
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
    	
    	return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Built on long press of the play, pause or buttons views, and only when both the cache
        // service and a playlist are present. Ids 11 to 19 match the cases in
        // onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                
                // A downloadable episode that is not cached gets the download, cancel and stream
                // choices; a cached or non-downloadable one gets plain play, pause and stop.
                if (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri())) {
                    
        	        // Download choices need the static flag and a status that is not queued,
        	        // downloading, downloaded or playing.
        	        if (downloadEnabled && isStreamable(getCurrentUri())) {
                        addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);              
                        addContextMenuItem(menu, 12, R.string.audio_context_menu_download);              
        	        }
        	        
        	        if (isQueuedOrDownloading(getCurrentUri())) {
                        addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);              
        	        }
        	        
                    // Streaming is offered unless the file is streaming, downloading, downloaded, playing or paused
                    String uri = getCurrentUri();
                    CacheStatus status;
                    // Stricter than isStreamable on some states and looser on others: it also
                    // excludes STREAMING and PAUSED, but allows QUEUED. status is assigned only
                    // when the cache service is present, because && stops evaluating early.
                    boolean canStream = cacheService != null &&
                            (status = cacheService.getStatus(uri)) != CacheStatus.STREAMING &&
                            status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED &&
                            status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED;

                    if (canStream) {
                        addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);              
                    }
                    
					
                    // Pause needs the service playing this track; stop also accepts a paused
                    // track.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);              
                    }
                    
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);              
                    }
                } else {		
					if (audioService != null) {
                        // Play is offered unless this very track is already playing.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addContextMenuItem(menu, 15, R.string.audio_context_menu_play);              
                        }

                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);              
                        }

                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addContextMenuItem(menu, 17, R.string.audio_context_menu_stop); 
                        }
					} else {
                        // With no audio service, isCurrentTrackPlaying is false, so the || stops
                        // early and Play is always added without touching audioService.
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addContextMenuItem(menu, 15, R.string.audio_context_menu_play);              
                        }
					}
                }
                
                // Rewind appears only when the seek bar is past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);              
                }
                
                // Delete appears whenever a cached copy of the shown episode exists.
                if (cacheService.isCached(getCurrentUri())) {
                    addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);              
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        // Opens the podcast preferences; the new play mode is read on the next onStart.
	        case R.id.preferences:
	        {
	            Intent i = new Intent(Podcast28215_Episode.this, PodcastPreferences.class);
	            
	            startActivity(i);
	            
	            return true;
	        }

	        case R.id.share:
	        {
	        	// The share text is the title, optional details in parentheses, then the uri. With
	        	// artist A, album B and a parsable date D it reads "Title (A, B, D) uri"; with
	        	// only a date it reads "Title (D) uri"; with no details it reads "Title uri".
	        	String messageText = "";
	        	String title = getTitle().toString();
	        	
	        	if (playlist != null) {
		        	AudioItem audioItem = playlist.getItem(trackIndex);
		        	
		        	if (audioItem != null) {
			        	String titleText = audioItem.title; 
			        	String artistText = audioItem.artist;
			        	String albumText = audioItem.album;
			        	String dateText = audioItem.date;
	  
			        	boolean hasArtist = artistText != null && artistText.length() > 0;
			        	boolean hasAlbum = albumText != null && albumText.length() > 0;
			        	boolean hasDate = dateText != null && dateText.length() > 0;
			        	
			        	if (hasArtist || hasAlbum || hasDate) {
				        	messageText = titleText + " (";
				        	
				        	if (hasArtist) {
				        		messageText += artistText;
				    			
				    			if (hasAlbum) {
				    				messageText += ", " + albumText;
				    			}
				    			
				    			if (hasDate) {
				    				Date rssDate = DateParser.parse(dateText);
				    				
				    				if (rssDate != null) {
				    					messageText += ", " + DateUtils.formatDateTime(this, rssDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    				}
				    			}
				        	} else {
				    			if (hasAlbum) {
				    				messageText += albumText;
	
				    				if (hasDate) {
				    					Date rssDate = DateParser.parse(dateText);
				    					
				    					if (rssDate != null) {
				    						messageText += ", " + DateUtils.formatDateTime(this, rssDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    					}
				    				}
				    			} else if (hasDate) {
				    				Date rssDate = DateParser.parse(dateText);
				    				
				    				if (rssDate != null) {
				    					messageText += DateUtils.formatDateTime(this, rssDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				    				}
				    			}
				        	}
				        	
				        	messageText += ")";
			        	} else {
				        	messageText = titleText;
			        	}

			        	messageText += " ";
			        	messageText += audioItem.uri;
		        	}
	        	} else {
	        		// Without a playlist, the screen title is shared instead; with a playlist but
	        		// no item at trackIndex, the text stays "".
	        		messageText = title;
	        	}
	        	
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string before being offered to share
                // targets.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, messageText));
                startActivity(shareIntent);                       

	            return true;
	        }

	        case R.id.stop:
	        {
	        	// Stop is sent only if the service holds this playlist, even if it is on another
	        	// track.
	        	if (isPlaylistActive()) {
	        		// Send a stop intent to the service
        			startService(new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class));
	        	}

	        	return true;
	        }

	        case R.id.download:
	        {
                // Starts the download without autoplay, calling the cache service directly when
                // bound and otherwise through a DOWNLOAD intent.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(intent);
                }
	        	
	        	return true;
	        }

	        case R.id.cancel_download:
	        {
                if (cacheService != null) {
	                // Cancelling needs a bound cache service; without one the item does nothing.
	                cacheService.cancelDownload(getCurrentUri());
	            }
	        	
	        	return true;
	        }

	        case R.id.goto_current_track:
	        {
	        	if (playlist != null) {
	        		// Jumps to the playlist's current index, or shows a toast when there is none
	        		// (-1) or no playlist.
	        		int index = playlist.getCurrentIndex();
	        		
	        		if (index != -1) {
	        			loadTrack(index);
	        		} else {
	        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        		}
	        	} else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        	
	        	return true;
	        }

	        case R.id.rewind:
	        {
	        	// Rewind moves the service to 0 and stores progress 0 for the playlist's current
	        	// item, which may be a different episode from the one shown. The bar resets only
	        	// when this track is the one playing.
	        	if (isPlaylistActive()) {
        			audioService.seekTo(0);
		            
	                if (cacheService != null && playlist != null) {
	                    AudioItem currentItem = playlist.getCurrentItem();
	                    
	                    if (currentItem != null) {
	                        cacheService.setProgress(currentItem.uri, 0);
	                    }
	                }
	                
    	            if (getSeekBar() != null && isCurrentTrackPlaying()) {
    	            	seekBar.setProgress(0);
    	            	setCurrentTimeText("0:00");
    	            }
	        	}
	        	
	        	return true;
	        }

            case R.id.delete:
            {
                // Deletes the cached file, calling the cache service directly or sending a DELETE
                // intent when it is not bound. The DELETED broadcast then updates the screen.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    // Send a delete file message to the cache service
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            }

            default:
	        {
	            return super.onOptionsItemSelected(item);
	        }
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Download and play: third argument true, or AUTOPLAY true on the intent, so the
            // DOWNLOADED broadcast starts playback.
            case 11:
            {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                    startService(intent);
                }
                
                String analyticsTitle = getActivityTitleForAnalytics();

                return true;
            }

            case 12:
            {
                // Download only: autoplay false, so the finished download only marks the episode
                // DOWNLOADED.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(intent);
                }
                
                return true;
            }

            case 13:
            {
                if (cacheService != null) {
	                cacheService.cancelDownload(getCurrentUri());
	            }
	        	
	        	return true;
	        }

            case 14:
            {
                // Streams even if the saved preference is another mode.
                playItem(PlaybackMode.STREAM);
                
                String analyticsTitle = getActivityTitleForAnalytics();

                return true;
            }

            case 15:
            {
                // Plays using the preferred mode, the same action as the play button.
                playItem(playMode);
                
                String analyticsTitle = getActivityTitleForAnalytics();

                return true;
            }

	        case 16:
	        {
	        	// Re-checks the track before pausing, since the state may have changed while the
	        	// menu was open.
	        	if (isCurrentTrackPlaying()) {
	        		pausePlayback();
	        	}

	        	return true;
	        }

            case 17:
            {
                // Same stop rule as the options menu: any track of this playlist.
                if (isPlaylistActive()) {
                    // Send a stop intent to the service
                    startService(new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }

	            return true;
            }

	        case 18:
	        {
	        	// Same as the options-menu rewind.
	        	if (isPlaylistActive()) {
        			audioService.seekTo(0);
        			
        			if (cacheService != null && playlist != null) {
    	                AudioItem currentItem = playlist.getCurrentItem();
    	                
    	                if (currentItem != null) {
    	                    cacheService.setProgress(currentItem.uri, 0);
    	                }
    				}
    	            
    				if (getSeekBar() != null && isCurrentTrackPlaying()) {
    	            	seekBar.setProgress(0);
    	            	setCurrentTimeText("0:00");
    	            }
	        	}
	        	
	        	return true;
	        }

            case 19:
            {
                // Same as the options-menu delete.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    // Send a delete file message to the cache service
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }

                return true;
            }
            
            default:
	        {
	            return super.onContextItemSelected(item);
	        }
        }
	}
	
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
    	// "Go to track" appears only when the service holds this playlist and its current index
    	// exists and differs from the shown one. For example, with the service on index 4 and the
    	// screen on 2 it shows; on 4 and 4 it hides.
    	if (gotoTrackItem != null) {
    		// Only allow "Go to track" when this playlist is the service's playlist
    		if (playlist != null && audioService != null) {
    			boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
    			int index = playlist.getCurrentIndex();
    			
    			gotoTrackItem.setVisible(isCurrentPlaylist && index != -1 && index != trackIndex);    		
    		} else {
    			gotoTrackItem.setVisible(false);
    		}
    	}

    	// Download items need the static flag, a bound cache service and a playlist; otherwise all
    	// three are hidden. This runs every time the menu is invalidated, so it has the final say
    	// on visibility.
    	if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable here means a downloadable item with no cached copy yet.
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isStreamable(uri));
            }

            if (cancelDownloadItem != null) {
                // Here cancel covers QUEUED as well as DOWNLOADING.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
        
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
        
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
    	
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateGotoItem() {
    	// Works out the same visibility incrementally and invalidates the menu only when it
    	// actually changes, avoiding a rebuild on every state broadcast.
    	if (gotoTrackItem != null) {
    		boolean visible = gotoTrackItem.isVisible();
    		boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
    							 !(playlist != null && playlist.getCurrentIndex() == trackIndex); 
    		
    		if (visible != newVisible) {
    			gotoTrackItem.setVisible(newVisible);
    			supportInvalidateOptionsMenu();
    		}
    	}
    }
    
    private void updateDownloadMenuItems() {
        // Refreshes download, cancel and delete visibility after a cache or download event,
        // rebuilding the menu only if something changed. The rebuild runs onPrepareOptionsMenu,
        // which also applies the static download flag.
        boolean needInvalidate = false;
        
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isCached(uri);
            
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && isStreamable(uri);
                
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    needInvalidate = true;
                }
            }
            
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, this shows cancel only for DOWNLOADING, not QUEUED,
                // until the next menu preparation recomputes it.
                boolean newVisible = isDownloadable && cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
                
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    needInvalidate = true;
                }
            }
            
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && cacheService.isCached(getCurrentUri());

                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    needInvalidate = true;
                }
            }
        } else {
            // Without a cache service or playlist, only items that are currently visible are
            // hidden, so an already hidden menu causes no rebuild.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
        
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
        
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }

        // A single rebuild covers all three items, however many of them changed.
        if (needInvalidate) {
        	supportInvalidateOptionsMenu();
        }
    }
}
