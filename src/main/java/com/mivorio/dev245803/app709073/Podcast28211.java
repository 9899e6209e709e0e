/*
 * Runs a podcast episode list screen: a RecyclerView of playlist items, backed by a bound audio
 * playback service and a bound audio cache service. onStart binds both services when not already
 * bound and registers four broadcast receivers, and onStop undoes all of it; the receivers turn
 * service and playlist-manager broadcasts into list redraws, seek-bar updates and playlist swaps.
 * The playlist is either built at once from resource arrays or loaded, expanded and saved by a
 * playlist manager service, which answers by broadcast. Row context menus route through group ids,
 * with the row position carried as the item id. Track info and set-as-sound requests span several
 * asynchronous steps, so their state lives in fields that survive dialogs, permission prompts and
 * recreation.
 */
package com.mivorio.dev245803.app709073;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast28211 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Most keys name entries in the instance-state Bundle written by onSaveInstanceState and read
	 * back in onCreate. KEY_PLAYLIST_INDEX, KEY_PLAYER_STATE and KEY_CURRENT_TRACK go instead to
	 * the activity's private preferences in savePlaybackState, and bindPlaylistAdapter reads
	 * KEY_PLAYLIST_INDEX back to restore the scroll position.
	 */
	private static final String KEY_PLAYLIST_INDEX = "listIndex", KEY_PLAYER_STATE = "playerState", KEY_CURRENT_TRACK = "currentTrack", KEY_TRACK_INFO = "GettingTrackInfo", KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo", KEY_SCROLL_Y = "TrackInfoScrollY", KEY_TRACK_TITLE = "TrackInfoTitle", KEY_TRACK_ALBUM = "TrackInfoAlbum", KEY_TRACK_ARTIST = "TrackInfoArtist", KEY_TRACK_YEAR = "TrackInfoYear", KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast", KEY_TRACK_DESCRIPTION = "TrackInfoDescription", KEY_LAST_BAD_LIVE_HTML = "LastBad7Html", KEY_START_PROGRESS_ON_READY = "StartProgressWhenActionReady", KEY_NEED_REFRESH_ACTION = "NeedRefreshAction", KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable", KEY_STATUS_TEXT = "StatusText";
	// Permission request codes
	private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id and reads the row
	 * position from the item id. The first three group ids share the values 1 to 3 with the
	 * permission request codes above, but the two sets are used on separate paths.
	 */
	private static final int RINGTONE_MENU_GROUP = 1, NOTIFICATION_MENU_GROUP = 2, ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4, LIVE_INFO_MENU_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11, DOWNLOAD_MENU_GROUP = 12, CANCEL_DOWNLOAD_MENU_GROUP = 13, STREAM_MENU_GROUP = 14;
	private static final int PLAY_MENU_GROUP = 15, PAUSE_MENU_GROUP = 16, STOP_MENU_GROUP = 17, REWIND_MENU_GROUP = 18, DELETE_MENU_GROUP = 19;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending set-as-sound request.
	 */
	private static final int ACTIVITY_RESULT__SETTINGS = 50;
	/**
	 * Ids passed to showDialog. The progress dialog starts the metadata lookup in onPrepareDialog,
	 * and the info dialog shows the result that showTrackInfo placed in the trackInfo fields.
	 */
	private static final int TRACK_INFO_DIALOG = 2, TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * The list this screen shows. It is replaced by the service's own instance when both describe
	 * the same list, and by the manager's list on PLAYLIST_LOADED or PLAYLIST_EXPANDED, so other
	 * code must not keep an old reference.
	 */
	private Playlist playlist;
	private CacheStore cacheSnapshot;
	/**
	 * serviceStartRequested is set before the asynchronous bind completes, so a second onStart or
	 * playTrack does not bind again. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false, serviceStartRequested = false;
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver receiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SyncCacheTask syncTask;
    /**
     * While this is false, the context menu adds no Download or Download-and-play entries; Cancel
     * and Stream entries do not depend on it.
     */
    private static boolean downloadEnabled = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * When true, track 0 is played once the audio service connects or the adapter is bound with a
	 * suitable service state. onCreate sets it to false.
	 */
	private boolean pendingPlayback;
	/**
	 * startProgressOnReady remembers a spinner request made before the refresh menu item exists,
	 * and onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays
	 * in the menu. playlistExpandable chooses the manager-service path for the playlist. All three
	 * are kept in the saved Bundle.
	 */
	private boolean startProgressOnReady, needRefreshAction, playlistExpandable;
	private TextView trackTitleView;
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * -1 means no colour has been chosen yet; onCreate then takes the theme index from
	 * ActivityRegistry. It is also passed when building the fallback share text.
	 */
	int swatchColor = -1;
	private int toolbarSwatchColor;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareActionVisible = false;
	/**
	 * Flipped on every blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * -1 in either field means no set-as-sound request is pending. Both hold the sound type and
	 * row across the write-settings screen and the storage permission prompt, and every outcome of
	 * those steps resets them to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private View trackInfoView;
	/**
	 * The track info text lives in fields rather than only in the dialog, so onPrepareDialog can
	 * redraw it after recreation from the values that onCreate restored.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The running metadata lookup. It is cancelled when the activity is destroyed or the progress
	 * dialog is cancelled, and showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;
	/**
	 * The value hasNewErrorHtml compares against. It is volatile, so a write from another thread
	 * is seen by the UI thread; it is also saved across recreation.
	 */
	volatile String lastBadHtml;
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private Toast toast = null;
	private boolean retainingConfig;
	private int savedPositionMs = -536870913;
	private int savedDurationMs = -536870913;
	/**
	 * cacheBindRequested plays the same role for the cache service that serviceStartRequested
	 * plays for the audio service: it blocks a second bind before the connection arrives.
	 */
	private boolean cacheServiceBound = false;
	private boolean cacheBindRequested = false;
	private AudioCacheService cacheService;
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder holds a reference to the service object, so the activity calls it
			// directly instead of only sending intents.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			if(playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// The service list is handled in three ways. If the service has no list or an
				// empty one, it takes ours. If it plays the same list, we adopt the service's
				// instance so our current index and state match what is playing, and we hand it to
				// the adapter. If it plays a different list, that list is left alone.
				if(serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else if(playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// Starts a cache sync once the service is known, so cache statuses can reflect the
				// service's current item.
				syncTask = new SyncCacheTask();
				if(syncTask != null) {
					syncTask.execute();
				}
				// Honours a play request made before the service was connected, then clears it so
				// it runs only once.
				if(pendingPlayback) {
					playTrack(0);
					pendingPlayback = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can re-check goto_current_track
			// against the now-known service.
			supportInvalidateOptionsMenu();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// Tell the service which cache file to use
			cacheService.switchCache("Podcast28211_cache.dat");
			if(audioService != null && playlist != null) {
				if(playlist.isSameAs(audioService.getPlaylist())) {
					audioService.setAutoPlay(true);
				}
			}
			// The adapter reads per-row cache status and progress through this store; it was given
			// null or an old store before the connection arrived.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheStore(cacheService);
			}
			// Resyncs cache records now that the cache service is reachable; the task is a no-op
			// while playlist is null.
			syncTask = new SyncCacheTask();
			if(syncTask != null) {
				syncTask.execute();
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the snapshot and detaches the adapter from the lost service, so rows stop
			// querying it.
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheStore((CacheStore)null);
			}
		}
	};
	/**
	 * Each run flips the current-time view: it becomes visible on one tick and invisible on the
	 * next. Nothing happens until that view has been looked up.
	 */
	private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
			@Override
			public final void run() {
				if(timeCurrentView != null) {
					if(blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
	});
	/**
	 * Refreshes the seek bar and the clock from the service position, then reposts itself every
	 * 1000 ms, but only while the service reports playing. It stops on its own once playback
	 * stops. A position of -1 sets the bar to -1 and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if(audioService != null) {
					if(seekBar != null) {
						int position = audioService.getPosition();
						if(position != -1) {
							seekBar.setProgress(position);
							if(timeCurrentView == null) {
								// The view is looked up lazily and cached; onStop does not clear
								// this reference.
								timeCurrentView = (TextView)findViewById(R.id.time_current);
							}
							if(timeCurrentView != null) {
								timeCurrentView.setText(TimeFormatter.formatTime(position));
							}
						} else {
							seekBar.setProgress(position);
							if(timeCurrentView == null) {
								timeCurrentView = (TextView)findViewById(R.id.time_current);
							}
							if(timeCurrentView != null) {
								timeCurrentView.setText("0:00");
							}
						}
						if(audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
	};
	/**
	 * Created during activity construction on the main thread, so runnables posted here run on the
	 * UI thread; showTrackInfo and onPrepareDialog use it to get back from lookup callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressOnReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.share: {
				// Text is built from the service when it is active: "listening to <title>" where
				// the title is neither empty nor the no_track text, then a space and the current
				// item's uri. Otherwise it comes from the playlist's current item. If nothing was
				// found, it falls back to the activity's name. Example: title "Ep 3" with uri u
				// gives listening_to("Ep 3") + " " + u.
				String shareText = "";
				if(audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null) {
						if(shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, swatchColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if(audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll position and playback state first, so bindPlaylistAdapter can
				// scroll back once the expanded list arrives.
				savePlaybackState();
				reloadPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// Opens the episode screen only when this list is the one the service plays and
				// has a current index. The list is stored in the manager's static slot before
				// launching, and CLEAR_TOP reuses an existing episode screen.
				if(playlist != null && audioService != null) {
					boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
					int current = playlist.getCurrentIndex();
					if(!isSameList || current == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent (this, Podcast28211_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", current);
						Podcast28211_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		return(handled) ? true : super.onOptionsItemSelected(item);
	}
	private boolean hasNewErrorHtml(String html) {
		// A null html always gives false. Otherwise the result is true only when it differs from
		// the last bad value; onPrepareDialog uses this to skip a live lookup for an already
		// failed uri.
		return(html != null && !html.equals(lastBadHtml));
	}
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the playlist, then persists its enum name under
		// REPEAT_MODE in a shared preference file named after SoundBoardActivity. commit writes
		// synchronously.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				// A single Toast is reused, so repeated taps on the repeat indicator replace the
				// text instead of queuing several toasts.
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when a playlist and the service both exist, the
		// service plays this list, and the list has a current index other than -1; the same test
		// guards the action in onOptionsItemSelected.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			if(playlist == null || audioService == null) {
				item.setVisible(false);
			} else {
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				if(isSameList && current != -1) {
					item.setVisible(true);
				} else {
					item.setVisible(false);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Without a valid position nothing is added. Without a bound cache service only Track info
		// and Share can appear. Downloadable, non-local, uncached items get download, cancel,
		// stream and transport entries based on the cache status and service state. All other
		// items get Play, Pause, Stop, Rewind and Delete based on the playlist's recorded playback
		// state.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(cacheService != null) {
				// An item that is already cached, local, or not downloadable takes the else branch
				// below instead.
				boolean canDownload = (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isCached(item.uri));
				if(canDownload) {
					if(downloadEnabled) {
						CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
						// Download entries need a status other than QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING. A STREAMING item still gets plain Download but
						// not Download and play.
						boolean notDownloaded = cacheService != null && status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
						if(notDownloaded) {
							if(cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(DOWNLOAD_AND_PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
						}
					}
					// Show cancel download group
					boolean downloading = cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if(downloading) {
						menu.add(CANCEL_DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
					// Stream is offered unless the item is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING; QUEUED still allows it.
					boolean canStream = cacheService != null && streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
					if(canStream) {
						menu.add(STREAM_MENU_GROUP, position, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent is true only for the current row of the list the service is
					// playing.
					boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
					if(isCurrent && audioService.isPlaying()) {
						menu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears while playing or paused, and Rewind appears only when the
					// service position is past 0. For rows that are not current, Rewind depends
					// instead on the progress the cache service stores for the uri.
					if(isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if(cacheService.getProgress(item.uri) > 0) {
						menu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
					// Reads the state that attachPlaylistToService copies from the service, so it
					// can lag behind until the next playlist swap.
					AudioService.PlaybackState state = playlist.playbackState;
					if(!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_play);
					}
					if(isCurrent) {
						// Pause is offered while playing or still preparing; Stop is offered in
						// any state except Stopped.
						if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
						}
						if(state != AudioService.PlaybackState.Stopped) {
							menu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							menu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						int progress = cacheService.getProgress(item.uri);
						if(progress > 0) {
							menu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					if(item != null && cacheService.isCached(item.uri)) {
						menu.add(DELETE_MENU_GROUP, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			// Group 6 equals LIVE_INFO_MENU_GROUP, so Track info is handled by the progress dialog
			// path in onContextItemSelected.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			if(shareMenuEnabled) {
				menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if(position != -1) {
			switch(item.getGroupId()) {
			// Configure as ringtone
			case RINGTONE_MENU_GROUP:
				if(ringtoneMenuEnabled) {
					// When settings can already be written, it goes on to the storage permission
					// step. Otherwise the user is first sent to the write-settings screen, and
					// onActivityResult resumes the request. The notification and alarm branches
					// below follow the same pattern.
					if(canWriteSettings()) {
						ensureStoragePermission(RINGTONE, position);
					} else {
						requestWriteSettingsPermission(RINGTONE, position);
					}
				}
				break;
			// Configure as notification sound
			case NOTIFICATION_MENU_GROUP:
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						ensureStoragePermission(NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION, position);
					}
				}
				break;
			// Configure as alarm sound
			case ALARM_MENU_GROUP:
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						ensureStoragePermission(ALARM, position);
					} else {
						requestWriteSettingsPermission(ALARM, position);
					}
				}
				break;
			// Share now playing info
			case SHARE_MENU_GROUP:
				if(shareMenuEnabled) {
					// The intent stays null when the playlist or item is missing, so a toast is
					// shown instead of opening the share sheet.
					Intent intent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							String shareText = "";
							shareText = getNowPlayingText(audioItem);
							if(shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, swatchColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Get live track metadata
			case LIVE_INFO_MENU_GROUP:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						audioItem.source.isLive();
						// The item is stored before showDialog, because onPrepareDialog of the
						// progress dialog picks up the lookup target from this field, and
						// onSaveInstanceState keeps it.
						pendingTrackItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			// Download and play
			case DOWNLOAD_AND_PLAY_MENU_GROUP:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable, non-live items download. With the cache service bound,
					// the call is direct and its last argument matches the AUTOPLAY extra sent
					// otherwise. When it is not bound, an explicit start intent carries the uri
					// and AUTOPLAY true, and the DOWNLOADED broadcast later starts playback in
					// AudioCacheServiceReceiver.
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if(cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent download = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
							startService(download);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Download
			case DOWNLOAD_MENU_GROUP:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if(cacheService != null) {
							// Same download as above, with autoplay false; the later DOWNLOADED
							// broadcast therefore does not start playback.
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent download = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				break;
			// Cancel download
			case CANCEL_DOWNLOAD_MENU_GROUP:
				// Cancelling needs a bound cache service; there is no intent fallback as there is
				// for download and delete.
				if(playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stream
			case STREAM_MENU_GROUP:
				playTrack(position);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			// Play
			case PLAY_MENU_GROUP:
				playTrack(position);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			// Pause
			case PAUSE_MENU_GROUP:
				// Acts only on the current row of the list the service plays. It sets player type
				// 2 and autoplay before sending the pause action, as the other playback commands
				// in this class do.
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
				break;
			// Stop
			case STOP_MENU_GROUP:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				break;
			// Rewind to beginning
			case REWIND_MENU_GROUP:
				// For the current row the service seeks to 0 and the stored progress is reset. For
				// other rows only the stored progress is reset, which needs the cache service. The
				// list is redrawn only when one of these happened.
				if(audioService != null && playlist != null) {
					boolean handledRewind = false;
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
					if(isPlaying) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						handledRewind = true;
					} else {
						if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							handledRewind = true;
						}
					}
					if(handledRewind) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete downloaded file
			case DELETE_MENU_GROUP:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent delete = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
							startService(delete);
						}
					}
				}
				break;
			default:
				// Returns at once, so unknown groups skip the handled = true below.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	private void playTrack(int position) {
		// The current index is set even when nothing else happens, for example when the service is
		// not yet bound.
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			// The item comes from the adapter, not the playlist, so without an adapter nothing
			// plays.
			item = (AudioItem)adapter.getItem(position);
		}
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", position);
			if(cacheService != null) {
				// A stored progress of 0 or more becomes SEEK_TO, so a rewound item starts at 0; a
				// negative value is left out of the intent.
				int progress = cacheService.getProgress(item.uri);
				if(progress >= 0) {
					play.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", progress);
				}
			}
			startService(play);
			// Forces showTrackTitle to look the view up again on its next call.
			trackTitleView = null;
			// Binding with the same play intent covers the case where the service was not bound
			// yet; the connection callback then syncs the playlist.
			if(!serviceBound) {
				serviceStartRequested = true;
				bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions are ignored. The episode screen opens only after the interstitial
		// action runs, and the list is placed in the manager's static slot for it.
		if(position >= 0) {
			Intent intent = new Intent (this, Podcast28211_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast28211_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityIntentAction(this, intent));
		}
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Can be reached from lookup callbacks, so it clears the task state at once and posts all
		// UI work to the main-thread handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Podcast28211.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String separator = System.getProperty("line.separator");
					// With no metadata, or the shared empty instance, only the item title is shown
					// and the stats text is empty.
					if(metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						if(metadata.getSongTitle().length() > 0) {
							// Example: item title "Show" with song title "Song" gives "Show", two
							// line separators, then "Song".
							trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the stats text line by line: online or offline status, then
						// current/unique listeners, peak, max and bitrate, each followed by a
						// separator except the last.
						trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Album, artist and year are cleared so onPrepareDialog hides those sections;
					// the scroll position starts at the top.
					trackInfoYear = "";
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewErrorHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int position = 0;
					if(playlist != null) {
						position = playlist.getCurrentIndex();
					}
					play.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", position);
					play.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
					startService(play);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			} else if(id == R.id.prev) {
				if(isPlayingPlaylist()) {
					Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prev);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaybackOrder();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
					getString(R.string.audio_shuffle_is_on);
				} else {
					getString(R.string.audio_shuffle_is_off);
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time. A
				// missing playlist counts as OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ACTIVITY_RESULT__SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRequestType != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
    public void onBackPressed() {
		super.onBackPressed();
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28211_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoExists = false;
		// swatchColor is only filled here while it still holds -1.
		if(swatchColor == -1) {
			// Get default color swatch
			swatchColor = ActivityRegistry.getThemeIndex(this);
		}
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_LIVE_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_TRACK_INFO);
			// A saved pending item, or an open info dialog, counts as track info to restore, which
			// changes the maximum age passed below.
			trackInfoExists = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if(statusText != null) {
				// Replays the last status or error text into the title view.
				showTrackTitle(statusText);
			}
			startProgressOnReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_ON_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		}
		pendingPlayback = false;
		if(!Podcast28211_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28211_track_types, R.array.Podcast28211_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 when track info is being restored and DAY_IN_MILLIS
				// (86,400,000 ms) otherwise; the manager answers with PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED.
				loadPlaylistIfStale((showingTrackInfo || trackInfoExists) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistKey = "Podcast28211/podcast_playlist_709073_245803_28211";
				builder = builder.withResources(this, R.array.Podcast28211_track_files, R.array.Podcast28211_track_titles, R.array.Podcast28211_track_descriptions, R.array.Podcast28211_track_types);
				builder.origin = Playlist.PlaylistOrigin.MANUAL;
				builder.shuffleMode = getPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.mivorio.dev245803.app709073.Podcast28211_Episode";
				// The fixed list is built synchronously, so bindPlaylistAdapter can attach it at
				// once without any manager broadcast.
				playlist = builder.build();
				bindPlaylistAdapter();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28211_track_types, R.array.Podcast28211_track_files);
				// On recreation these flags already came from the Bundle, so they are recomputed
				// only on a fresh start.
				needRefreshAction = playlistExpandable;
			}
			if(Podcast28211_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The display rotation is kept in a field.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
	}
	@Override
	protected void onToolbarSwatchReady(int swatch, int status) {
		// -1 is ignored, so an earlier valid swatch is kept.
		if(swatch != -1) {
			toolbarSwatchColor = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast28211_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable(KEY_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD_LIVE_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(KEY_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS_ON_READY, startProgressOnReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Get playback mode
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		startAndBindAudioService();
		if(!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent cache = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cache, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		if(receiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			if(receiver != null) {
				registerReceiver(receiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable && !Podcast28211_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if(serviceBound || serviceStartRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCacheStore((CacheStore)null);
		}
		if(cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return("Podcast");
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return(getString(R.string.Podcast28211_activity_title));
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isDetailActivity() {
		return(false);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	public String[] getParentClassNamesArray() {
		return(getResources().getStringArray(R.array.activity_000_classes));
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}

	@SuppressWarnings("static-access")
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlayingPlaylist()) {
				if("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if(timeCurrentView == null) {
							timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if(timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatTime(position));
						}
					}
				} else if("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Nothing to do
				} else if("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do
				} else if("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
					if(text != null) {
						showTrackTitle(text);
					}
				}
			}
		}
	}
	@SuppressWarnings("static-access")
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					int position = -1;
					if(playlist != null) {
						position = playlist.indexOf(uri);
					}
					// indexOf returns -1 for a uri not in this list, so downloads for other
					// screens never start playback here.
					if(position != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false)) {
						if(audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
						}
						// An explicit intent with the play action string is used because
						// audioService may still be null at this point; startAndBindAudioService
						// then binds if needed.
						Intent play = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, Podcast28211.this, AudioService.class);
						play.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", position);
						play.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
						startService(play);
						startAndBindAudioService();
					}
				}
			} else if("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if(uri != null && uri.length() > 0) {
					boolean isInList = false;
					if(playlist != null && playlist.indexOf(uri) != -1) {
						isInList = true;
					}
					if(isInList) {
						Toast.makeText(Podcast28211.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
				String localFilename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
				if(localFilename != null && localFilename.equals("Podcast28211_cache.dat")) {
					syncTask = new SyncCacheTask();
					if(syncTask != null) {
						syncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0) {
					Toast.makeText(Podcast28211.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone broadcasts are received and neither triggers any action.
			String action = intent.getAction();
			if("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's list with repeat OFF and
		 * the current shuffle order. LOADED also saves the list, and EXPANDED stops the spinner.
		 * NOT_LOADED starts a fresh expansion, and an ERROR carrying ERROR_EXPANDING stops the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so the comparison is against
				// the old list. It is true when the service has no list or plays the old one, and
				// false when the service is not bound.
				boolean isPlaying = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast28211_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					bindPlaylistAdapter();
					savePlaylist();
					if(isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				reloadPlaylist();
			} else if("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist loadedPlaylist = Podcast28211_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					bindPlaylistAdapter();
					if(isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing left to do
			} else if("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
    // Hands the new playlist to the service, keeping its current track when both lists match
    private void attachPlaylistToService(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Index matching is skipped when the service list equals the screen's current
                // playlist. Otherwise a service list with different content makes the method
                // return before touching the service.
                if(!servicePlaylist.equals(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item, then by uri. Example: index 4 holds X while the service plays Y,
                    // and Y sits at 2 in the new list, so the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, which onCreateItemContextMenu reads for
                // rows that are not downloadable.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    private void loadPlaylistIfStale(long expiration) {
        // Load saved playlist
        Intent reload = new Intent("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.action.LOAD", null, this, Podcast28211_PlaylistManager.class);
        reload.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28211_playlist.json");
        reload.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(reload);
    }

    private void savePlaylist() {
        // Save expanded playlist
        Intent save = new Intent("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.action.SAVE", null, this, Podcast28211_PlaylistManager.class);
        save.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28211_playlist.json");
        Podcast28211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void reloadPlaylist() {
        // Expand playlist
        Intent expand = new Intent("com.mivorio.dev245803.app709073.Podcast28211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28211_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistKey = "Podcast28211/podcast_playlist_709073_245803_28211";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev245803.app709073.Podcast28211_Episode";
        Podcast28211_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28211_track_files);
        expand.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28211_track_titles);
        expand.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28211_track_descriptions);
        expand.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28211_track_types);
        expand.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28211_playlist.json");
        expand.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshSpinner();
    }

    private void bindPlaylistAdapter() {
        // The adapter is created on first use and only swapped afterwards. The scroll position
        // comes from the saved preference index, which defaults to 0.
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28211);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                    if(cacheService != null) {
                        adapter.setCacheStore(cacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt(KEY_PLAYLIST_INDEX, 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending play starts track 0 only if the service is preparing, or is paused on a
            // different list; in every case the request is then cleared.
            if(pendingPlayback && playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isPreparing() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                pendingPlayback = false;
            }
        }
    }
    private Playlist.ShuffleMode getPlaybackOrder() {
        // The result here is SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return(shuffleMode);
    }
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
        // state name and current index; commit writes synchronously.
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(KEY_PLAYLIST_INDEX, listIndex);
                    if(playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private boolean isPlayingPlaylist() {
        // True only when both objects exist and the service's list matches this one.
        return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    private boolean hasCachedFile(String uri) {
        // Null or empty uris, or an unbound cache service, give false; otherwise the result is
        // whether the file at the cache service's path exists on disk.
        return(cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists());
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    private String getSoundTypeName(int type) {
        // Any type other than alarm, notification or ringtone throws IllegalArgumentException.
        String typeName = null;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return(typeName);
    }
	private void setAsSound(int position, int type) {
        // Needs mounted external storage, a valid row and a non-live item. A ringtone also needs
        // telephony, and a null TelephonyManager counts as having a phone. The work is handed to
        // SetRingtoneService with the item, the playlist folder and the sound type.
        boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if(storageMounted) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if(item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                        boolean hasPhone = true;
                        if(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                            hasPhone = false;
                        }
                        if(!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent svc = new Intent(this, SetRingtoneService.class);
                            svc.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svc.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(svc);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
	}

	private String getNowPlayingText(AudioItem item) {
        // Example: title "Ep 1", artist "A", album "B" and uri "u" give "Ep 1 (A, B) u" inside
        // listening_to. An item with no title gives just its uri, and a null item gives
        // listening_to with empty text.
        String text = "";
        if(item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
                text += " (";
                if(hasArtist) {
                    text += artist;
                    if(hasAlbum) {
                        text += ", " + album;
                    }
                    if(hasYear) {
                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                        // The date string is parsed by DateParser and shown as an abbreviated date
                        // through DateUtils.
                        long date = DateParser.parse(year).getTime();
                        String formattedYear = DateUtils.formatDateTime(this, date, flags);
                        text += ", " + formattedYear;
                    }
                } else if(hasAlbum) {
                    text += album;
                    if(hasYear) {
                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                        long date = DateParser.parse(year).getTime();
                        String formattedYear = DateUtils.formatDateTime(this, date, flags);
                        text += ", " + formattedYear;
                    }
                } else if(hasYear) {
                    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                    long date = DateParser.parse(year).getTime();
                    String formattedYear = DateUtils.formatDateTime(this, date, flags);
                    text += formattedYear;
                }
                text += ")";
            }
            // The title is non-empty on this path, so the space before the uri is always added.
            if(text.length() > 0) {
                text += " ";
            }
            text += item.uri;
        } else if(item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        return(getString(R.string.listening_to, text));
	}
    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings permission, so the result is true.
        boolean can = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return(can);
    }
	private void requestWriteSettingsPermission(int type, int position) {
        // Stores the request first, because the answer comes back later in onActivityResult. OK
        // opens the system write-settings page for this package, while Cancel or dismissing clears
        // the request.
        pendingRequestType = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int btn) {
                switch(btn) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
                        startActivityForResult(intent, ACTIVITY_RESULT__SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    private void ensureStoragePermission(int type, int position) {
        // The request code passed to requestPermissions is the sound type, which
        // onRequestPermissionsResult maps back to a ringtone type. If rationale is needed, a
        // dialog comes first. If the permission is already held, the sound is set at once and the
        // request cleared.
        pendingRequestType = type;
        pendingTrackIndex = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch(btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] perms = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Podcast28211.this, perms, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission already granted
            switch(pendingRequestType) {
                case RINGTONE:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    private void showChoiceDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener that tells them apart by the button argument; dismissing
        // calls onCancel instead.
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(R.string.ok, onClick).setNegativeButton(R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }
    private void showTrackTitle(String text) {
        // The text is kept in statusText, so it survives recreation even when the view is not
        // found.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
	private void startAndBindAudioService() {
        // Binds with the START action and player type 2 unless a bind is already done or pending.
        // BIND_AUTO_CREATE creates the service if needed.
        if(!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent start = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
            bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void startRefreshSpinner() {
        // Without a refresh menu item the request is only remembered, and onCreateOptionsMenu
        // starts the spinner later.
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // Clears any remembered request as well, so a later menu rebuild does not restart the
        // spinner.
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressOnReady = false;
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state on every pause.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	protected Dialog onCreateDialog(final int which) {
		Dialog dialog = null;
		switch(which) {
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.audio_context_menu_track_info)
								.setView(trackInfoView)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dlg, int btn) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dlg) {
										showingTrackInfo = false;
									}
								})
								.create();
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg) {
							// Without a running task, cancelling leaves pendingTrackItem and the
							// dialog registration as they are.
							if(trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							}
						}
					});
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}
		return(dialog);
	}
    @Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		switch(which) {
			case TRACK_INFO_DIALOG:
				// Each section for artist, album, year, stats and description is hidden with its
				// heading and divider when its text is null or empty. An empty title shows the
				// track_has_no_title text.
				if(showingTrackInfo) {
					if(trackInfoView != null) {
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(textView != null) {
							if(trackInfoTitle == null || trackInfoTitle.length() <= 0) {
								textView.setText(getString(R.string.track_has_no_title));
							} else {
								textView.setText(trackInfoTitle);
							}
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistBar = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
							if(artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if(artistBar != null) {
								artistBar.setVisibility(View.GONE);
							}
							if(artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						} else {
							if(artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if(artistBar != null) {
								artistBar.setVisibility(View.VISIBLE);
							}
							if(artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumBar = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
							if(albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if(albumBar != null) {
								albumBar.setVisibility(View.GONE);
							}
							if(albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						} else {
							if(albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if(albumBar != null) {
								albumBar.setVisibility(View.VISIBLE);
							}
							if(albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearBar = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if(trackInfoYear == null || trackInfoYear.length() <= 0) {
							if(yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if(yearBar != null) {
								yearBar.setVisibility(View.GONE);
							}
							if(yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						} else {
							if(yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if(yearBar != null) {
								yearBar.setVisibility(View.VISIBLE);
							}
							if(yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
							if(shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if(shoutcastBar != null) {
								shoutcastBar.setVisibility(View.GONE);
							}
							if(shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						} else {
							if(shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if(shoutcastBar != null) {
								shoutcastBar.setVisibility(View.VISIBLE);
							}
							if(shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionBar = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
							if(descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if(descriptionBar != null) {
								descriptionBar.setVisibility(View.GONE);
							}
							if(descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						} else {
							if(descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if(descriptionBar != null) {
								descriptionBar.setVisibility(View.VISIBLE);
							}
							if(descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(scroll != null) {
									// Posted so the scroll runs after the description text is laid
									// out; trackInfoScrollY is the saved offset, or 0 for a new
									// lookup.
									scroll.post(new Runnable() {
										@Override
										public final void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
					}
				}
				break;
			case TRACK_INFO_PROGRESS_DIALOG:
				// The lookup is chosen by item type. A live item shows empty metadata at once when
				// its uri is null or equals lastBadHtml, and otherwise fetches stream status. An
				// asset is opened from the app assets, while any other item is loaded from its
				// uri. With no pending item an error is posted.
				AudioItem item = pendingTrackItem;
				if(item != null) {
					if(item.source.isLive()) {
						if(!hasNewErrorHtml(item.uri)) {
							showTrackInfo(item, StreamMetadata.empty());
						} else {
							pendingTrackItem = item;
							Podcast28211StreamStatusCallback callbacks = new Podcast28211StreamStatusCallback(this, item);
							CachedTrackInfoTask liveTask = new CachedTrackInfoTask(callbacks);
							trackInfoTask = liveTask;
							liveTask.execute(new String[] { item.uri });
						}
					} else {
						pendingTrackItem = item;
						Podcast28211TrackInfoCallback callbacks = new Podcast28211TrackInfoCallback(this, item);
						if(item.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacks);
							trackInfoTask = assetTask;
							try {
								String file = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if(folder != null && !"".equals(folder)) {
									// Example: folder "audio" and uri "ep.mp3" open the asset
									// "audio/ep.mp3"; a null or empty folder leaves the uri as is.
									file = folder + "/" + file;
								}
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if(handler != null) {
									handler.post(new Podcast28211ShowBasicTrackInfo(this, item));
								}
							}
						} else {
							PlaylistLoadTask loadTask = new PlaylistLoadTask(callbacks);
							trackInfoTask = loadTask;
							loadTask.execute(new String[] { item.uri });
						}
					}
				} else if(handler != null) {
					handler.post(new Podcast28211ShowTrackInfoError(this));
				}
				break;
			default:
				break;
		}
	}
    /**
     * Runs off the UI thread to bring the cache records in line with the playlist and the
     * service's current item. It returns whether any record changed, so onPostExecute redraws only
     * when needed.
     */
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean modified = false;
			if(playlist != null && cacheService != null) {
				// A completed record is reset to not completed unless keepCached is true and the
				// file still exists on disk.
				boolean keepCached = CachePreferences.shouldDeleteUnused();
				boolean download = CachePreferences.shouldDownloadQueued();
				if(audioService != null) {
					boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// which is used for the isCurrent comparisons below.
					AudioItem current = isSameList ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for(int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if(cacheService.contains(uri)) {
								CacheItem cached = cacheService.getItem(uri);
								if(cached.completed && !(keepCached && hasCachedFile(uri))) {
									cacheService.setCompleted(uri, false);
									modified = true;
								}
								CacheItem.CacheStatus status = cached.status;
								// Queued items start downloading when the preference allows it. A
								// PLAYING or STREAMING record that is not the current item of this
								// list is reset to STOPPED.
								if(download && status == CacheItem.CacheStatus.QUEUED) {
									if(item.isDownloadable() && !item.source.isLive()) {
										cacheService.download(item.uri, false, false);
									}
								} else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isSameList || !isCurrent)) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									modified = true;
								}
							}
							// The current item takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if(isSameList && isCurrent) {
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										modified = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										modified = true;
									}
								} else if(audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service only the completed flags are checked; the playback
					// statuses stay as they are.
					int size = playlist.size();
					for(int i = 0; i < size && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String uri = item.uri;
							if(cacheService.contains(uri) && cacheService.getItem(uri).completed
									&& !(keepCached && hasCachedFile(uri))) {
								cacheService.setCompleted(uri, false);
								modified = true;
							}
						}
					}
				}
			}
			return(new Boolean(modified));
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws only when the task was not cancelled and at least one record changed.
			if(!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
