/*
 * Shows a podcast's episodes in a list and drives playback, downloading and track-info display for
 * them by talking to a bound audio service, a bound audio cache service and a playlist manager
 * service. The playlist is built directly from resource arrays or, when the resources are
 * expandable, loaded or expanded by the playlist manager, which hands results back through a
 * static slot and broadcasts. onStart binds both services and registers four broadcast receivers;
 * onStop saves the playlist, unbinds and unregisters them, so every service call must tolerate a
 * null or stale service field. Item context menus encode the action in the group id and the track
 * position in the item id. Ringtone requests pass through a write-settings step and a
 * storage-permission step, carrying the pending request in two fields.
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
import android.content.res.Resources;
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

public class Podcast28208 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Gates the download-and-play and download entries of the item context menu; while it is false
	 * those two entries are never added, though cancel, stream and playback entries still are.
	 */
	private static boolean downloadMenuEnabled = false;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen is reachable
	 * under the "material" key.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityRegistry, and the share actions
     * use it to look up the activity name when there is no track text.
     */
    int themeIndex = -1;
    
	/**
	 * Holds the request code (1 ringtone, 2 notification, 3 alarm) while a permission dialog, the
	 * system settings screen or the runtime permission prompt is open; -1 means nothing is
	 * pending. Every outcome path resets it to -1.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position of the track to set as a sound, kept alongside permissionRequestCode
	 * across the permission steps and reset to -1 with it.
	 */
	private int pendingTrackIndex = -1;

    /**
     * Item whose track info is being fetched; onPrepareDialog(3) reads it to start the fetch,
     * showTrackInfo clears it, and it survives recreation under the "GettingTrackInfo" key.
     */
    AudioItem pendingItem;
    /**
     * Running track-info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once results are shown.
     */
    TrackInfoTask pendingTask;
    /**
     * View of the track-info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * These strings and the scroll offset are the contents of the track-info dialog; they are
     * saved in onSaveInstanceState and restored in onCreate so a recreated dialog shows the same
     * data.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * isNewHtml treats a URI equal to this value as not new, which makes onPrepareDialog show live
     * items with empty metadata instead of starting a metadata fetch; volatile because it may be
     * read off the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; the OK button and cancel clear it, and onCreate
     * uses it to decide the playlist freshness window.
     */
    boolean showingTrackInfo;
    
    /**
     * Refreshed in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    
    /**
     * Last text given to setStatusText; restored from the saved state in onCreate so the status
     * line survives recreation.
     */
    private String statusText;

	private Playlist playlist;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;

    private AudioService audioService;
	
	private CacheStore cacheListener;
    private AudioCacheService audioCacheService;
	
	/**
	 * serviceBound is set once the connection callback fires; serviceStartRequested is set as soon
	 * as a bind is issued. Together they keep startAudioService and playTrack from binding twice
	 * and tell onStop whether an unbind is due.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	
	/**
	 * One toast is kept and its text replaced, so quick repeat-mode changes update a single
	 * message instead of stacking toasts.
	 */
	private Toast statusToast = null;
	
	/**
	 * Set when the activity returns a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	
	private int savedFlagsA = -536870913;
	private int savedFlagsB = -536870913;
	
	/**
	 * Same pair of flags as for the audio service: bound after the callback, requested as soon as
	 * bindService is called; onStart binds only when both are false.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;    	
	
	/**
	 * Gate the ringtone, notification and alarm context-menu groups (1, 2, 3); while false,
	 * selecting those groups does nothing.
	 */
	private boolean setRingtoneEnabled = false;
	private boolean setNotificationEnabled = false;
	private boolean setAlarmEnabled = false;
	
	/**
	 * shareEnabled gates the share entry of item menus (group 4) and its handler; shareMenuEnabled
	 * decides whether the toolbar share item is kept or removed.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	
	/**
	 * Builds the share text for one item: title, then an optional parenthesised album, artist and
	 * formatted date, then the URI, all wrapped in the listening_to string. With no title, only
	 * the URI is used; with a null item the wrapped text is empty, so the returned string is never
	 * empty itself.
	 */
	private String getPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					s = title + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) s += ", " + artist;
						// The date string is parsed by DateParser and rendered as an abbreviated
						// date in the device locale.
						if (hasYear) s += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					else {
						if (hasArtist) {
							s += artist;
							if (hasYear) s += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
						else if (hasYear) {
							s += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					title = s + ")";
				}
				// The URI always follows the title block after one space, giving e.g. "Ep 1 (Show,
				// <date>) <uri>".
				s = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) s = item.uri;
			}
		}
        return getString(R.string.listening_to, s);
    }
	
    /**
     * Second step of the ringtone flow, after write-settings access is known. With storage
     * permission already granted it sets the sound at once and clears the pending request;
     * otherwise it asks, showing a rationale dialog first when Android suggests one, and
     * onRequestPermissionsResult finishes with the same code.
     */
    private void requestRingtonePermission(int extra, int index) {
		permissionRequestCode = extra;
		pendingTrackIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// True after the user has denied the permission before without choosing not to be
			// asked again.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							// The request code is the stored permissionRequestCode, equal to
							// extra, so onRequestPermissionsResult can map it back to the ringtone
							// type.
							ActivityCompat.requestPermissions(Podcast28208.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						}
						default:
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// extra doubles as the request code; only codes 1 to 3 are acted on in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, extra);
			}
		}
		else {
			// Codes outside 1 to 3 match no case and only clear the pending state below.
			switch (extra) {
			case 1: {
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			}
			// Cleared here because no asynchronous result will arrive when permission was already
			// granted.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
    }

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing how old it may be.
	 * PlaylistManagerReceiver handles the LOADED broadcast by adopting the playlist and the
	 * NOT_LOADED broadcast by starting a full expand.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent i = new Intent("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.action.LOAD", null, this, Podcast28208_PlaylistManager.class);
		i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28208_playlist.json");
		i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(i);
	}

    /**
     * Each run alternates the elapsed-time label between visible and invisible; blinkVisible holds
     * the state to apply on the next run. It does nothing until the label has been looked up.
     */
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
        	if (timeCurrentView != null) {
        		if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
        }
    });

	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks touch
	 * dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();

    /**
     * Called when a track-info fetch completes. It clears the pending fetch, then on the UI thread
     * removes the progress dialog (3), fills the dialog fields from the item and optional stream
     * metadata, and shows the info dialog (2).
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	removeDialog(3);
                    // Compared by identity: the shared empty metadata instance, like null, yields
                    // a title-only dialog with no stream section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String nl = System.getProperty("line.separator");
                    	// With a song title the dialog title becomes the item title, a blank line,
                    	// then the song title, e.g. "Station" + two line separators + "Song".
                    	if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
                        // The stream section lists online state, current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = 
                            (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + nl + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + nl + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
					showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

	/**
	 * These helpers return fixed values; shouldActivatePlayer's true is what setAutoPlay receives
	 * wherever it is passed.
	 */
	private static boolean isLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextShown() {
		return false;
	}

	private static boolean isAutoPlayOnLoad() {
		return false;
	}

	private static boolean shouldActivatePlayer() {
		return true;
	}

	/**
	 * Applied to every playlist the manager delivers, and used by the repeat toggle when no
	 * playlist exists yet.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Formats a player position through TimeFormatter for the elapsed-time label.
	 */
	private static String formatPosition(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the
	 * service's path for that URI exists on disk.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * The label is looked up lazily and re-looked up after onStop drops view references; a layout
	 * without it is tolerated.
	 */
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Starts a new sync pass each call; the field keeps only the latest task, which is the one
	 * onStop cancels.
	 */
	private void startCacheSync() {
		cacheTask = new CacheSyncTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist shell with this screen's key, origin and modes is placed in the manager's static
     * slot, the EXPAND intent names the four resource arrays and asks for a save afterwards, and
     * the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void startPlaylistExpand() {
        Intent i = new Intent("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28208_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.playlistKey = "Podcast28208/podcast_playlist_709073_245803_28208";
		pe.origin = Playlist.PlaylistOrigin.MANUAL;
		pe.shuffleMode = getPlayMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.itemClassName = "com.mivorio.dev245803.app709073.Podcast28208_Episode";
		// Set before the intent is sent; PlaylistManagerReceiver later reads the expanded result
		// back from the same static slot.
		Podcast28208_PlaylistManager.setCurrentPlaylist(pe.build());
		i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28208_track_files);
		i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28208_track_titles);
		i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28208_track_descriptions);
		i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28208_track_types);
        i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28208_playlist.json");
        i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // If the options menu is not created yet this only records the request;
        // onCreateOptionsMenu shows the spinner later.
        showRefreshProgress();
    }

    /**
     * playlistExpandable is whether the resource arrays need the manager; needRefreshAction keeps
     * the refresh item in the menu; refreshProgressPending defers the spinner until
     * refreshMenuItem exists. All three are saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;

	/**
	 * False for null and for the URI stored in lastBadHtml; any other URI counts as new.
	 */
	private boolean isNewHtml(String s) {
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * Produces "podcast_event" from the activity type.
	 */
	private static String analyticsEventName() {
		final String activityType = "Podcast";
		return activityType.toLowerCase() + "_event";
	}

	/**
	 * Handles the transport buttons. Play gives the service this playlist and starts it at the
	 * current index, or 0 without a playlist. Previous and next go to the service only when it
	 * holds this playlist; otherwise they move the local cursor and redraw the list. The repeat
	 * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
					startService(i);
					final String cat = analyticsEventName();
					final String act = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// isPlaylistPlaying also guarantees audioService is non-null before its actions
				// are read.
				if (isPlaylistPlaying()) {
					Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						// Redraw so the highlighted current row follows the moved cursor.
						RecyclerView list = recyclerView;
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView list = recyclerView;
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode currentMode = getPlayMode();
				String msg;
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Without a playlist the default (OFF) is the starting point, so the first press
				// selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Supplies the shuffle mode applied when building a playlist and after a load or expand.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, persists its enum name under
	 * REPEAT_MODE with a synchronous commit, and toasts msg when non-empty; the options-menu
	 * callers pass null to change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				// Created once with empty text and reused, so each call replaces the previous
				// message.
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) {
					statusToast.setText(msg);
					statusToast.show();
				}
			}
		}
	}

	@Override
	public void onEpisodeClick(int position) {
		if (position >= 0) {
			Intent i = new Intent(this, Podcast28208_Episode.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("TRACK_INDEX", position);
			Podcast28208_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityIntentAction(this, i));
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			boolean playingThis = false;
			if (audioCacheService != null) {
				if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
					if (downloadMenuEnabled) {
						CacheItem.CacheStatus downloadStatus;
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; a streaming item still gets plain download, but
						// download-and-play is dropped for it on the next line.
						boolean canDownload = audioCacheService != null
								&& (downloadStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
								&& downloadStatus != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}
					// Cancel is offered only while the cache reports DOWNLOADING.
					boolean canCancelDownload = audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (canCancelDownload)
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					CacheItem.CacheStatus streamStatus;
					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (canStream)
						menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
					// The row is current for the service only when the service holds an equivalent
					// playlist and this position is its current index.
					playingThis = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position));
					if (playingThis && audioService.isPlaying())
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					// Rewind needs something to rewind: a live position above 0 for the current
					// track, or a saved cache progress above 0 for any other.
					if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else {
						long offset = audioCacheService.getProgress(item.uri);
						if (offset > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
				}
				else {
					playingThis = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position));
					// Uses the playlist's recorded playback state rather than asking the service,
					// so it reflects the state last copied into the playlist.
					AudioService.PlaybackState playerState = playlist.playbackState;
					// Play is hidden only for the current track while it is Playing; a Preparing
					// or Paused current track still offers it.
					boolean isPlaying = playingThis && (playerState == AudioService.PlaybackState.Playing);
					if (!isPlaying) {
						menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
					}
					if (playingThis) {
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else {
						long offset = audioCacheService.getProgress(item.uri);
						if (offset > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only for items the cache reports as cached.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}
			// Group 6 opens the track-info dialog; it is offered even without the cache service.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        boolean result = position != -1;
        if (result) {
            switch (item.getGroupId()) {
                case 1: {
					if (setRingtoneEnabled) {
						// Write-settings access comes first; when it is missing, the settings
						// screen is opened and onActivityResult continues with the storage
						// permission step using the stored code and position.
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						}
						else {
							requestWriteSettingsPermission(1, position);
						}
					}
                	break;										
                }
                case 2: {
					if (setNotificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, position);
						}
						else {
							requestWriteSettingsPermission(2, position);
						}
					}
                	break;										
                }
                case 3: {
					if (setAlarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						}
						else {
							requestWriteSettingsPermission(3, position);
						}
					}
                	break;										
                }
                case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String playingText = getPlayingText(audioItem);
                                // getPlayingText already wraps its result in listening_to, so the
                                // activity-name fallback here applies only if that string formats
                                // to empty.
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, themeIndex));
                                }
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
                    break;
                }
                case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.source.isLive();
							// The item is stored before showDialog(3) because onPrepareDialog for
							// the progress dialog reads pendingItem to choose and start the fetch
							// task.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items are queued. AudioCacheServiceReceiver
                        // starts playback when a DOWNLOADED or ALREADY_IN_CACHE broadcast for a
                        // playlist URI carries AUTOPLAY true.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY extra sent on the intent
                                // path below: true here, false for plain download.
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            final String cat = analyticsEventName();
                            final String act = getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                // Stream and play both start playback through playTrack; the cache status then
                // distinguishes streaming from local playback.
                case 15: {
                    playTrack(position);
                    final String cat = analyticsEventName();
                    final String act = getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop apply only when the service holds this playlist and the
                    // position is its current track; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;
                }
                // Rewind of the current track seeks the player to 0 and clears the saved cache
                // progress; for other tracks only the saved progress is cleared, which needs the
                // cache service. The list is redrawn only when something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setProgress(uri, 0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setProgress(uri, 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView list = recyclerView;
                            RecyclerView.Adapter adapter = list.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // With the cache service bound the file is deleted directly; otherwise a DELETE
                // intent starts the service to do it, and the DELETED broadcast toasts for items
                // in this playlist.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                }
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

	/**
	 * Moves the playlist cursor, reads the item back from the adapter, and, when both the item and
	 * service exist, sends PLAY with the index and any saved progress. If the service is not bound
	 * yet it is also bound with the same intent so its connection callback runs.
	 */
	private void playTrack(int trackIndex) {
		PlaylistAdapter adapter;
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// A missing adapter leaves item null, so nothing is sent even though the cursor
			// already moved.
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				String uri = item.uri;
				int progress = audioCacheService.getProgress(uri);
				// A progress of 0 is still sent, so SEEK_TO 0 goes out for unplayed tracks; only
				// negative values are omitted.
				if (progress >= 0) {
					i.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", progress);
				}
			}
			startService(i);
			// Forces setStatusText to look the title view up again on next use.
			trackTitleView = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores dialog and menu state, then decides where the playlist comes
     * from. With the playlist manager idle, expandable resources are loaded from the saved JSON
     * and others are built straight from the resource arrays. With the manager busy, only the menu
     * flags and spinner are set and the playlist arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28208_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) themeIndex = ActivityRegistry.getThemeIndex(this);
		boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in flight counts as a pending dialog, as does a dialog that was
            // showing.
            trackInfoPending = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
			trackInfoPending = false;
		}
		// Nothing queues an automatic first-track play on creation; refreshList and the audio
		// connection act only when this is true.
		needsTrackRefresh = false;
		if (!Podcast28208_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28208_track_types, R.array.Podcast28208_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Only accept a day-old playlist when no track info dialog is pending.
				long minimumFreshnessMilliseconds = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylistIfStale(minimumFreshnessMilliseconds);
			} else {
				// Build the playlist directly from the resource arrays.
				Playlist.PlaylistExpander result = new Playlist.PlaylistExpander(this);
				result.playlistKey = "Podcast28208/podcast_playlist_709073_245803_28208";
				// withResources fills the builder from the file, title, description and type
				// arrays, which must be the same four arrays the expand intent names.
				result = result
						.withResources(this, R.array.Podcast28208_track_files, R.array.Podcast28208_track_titles, R.array.Podcast28208_track_descriptions, R.array.Podcast28208_track_types);
				result.origin = Playlist.PlaylistOrigin.MANUAL;
				result.shuffleMode = getPlayMode();
				result.repeatMode = Playlist.RepeatMode.OFF;
				result.itemClassName = "com.mivorio.dev245803.app709073.Podcast28208_Episode";
				playlist = result.build();
				// Creates the adapter on first call; the cache store is attached later when the
				// cache service connects.
				refreshList();
			}
		}
		else {
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28208_track_types, R.array.Podcast28208_track_files);
			}
			if (Podcast28208_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
        // Makes the volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
    }

	private int displayRotation = -1;

	/**
	 * On connection, the service's playlist is adopted when it is equivalent to ours, so the list
	 * reflects the service's cursor and state; an empty or missing service playlist is replaced
	 * with ours. Both paths need the local playlist to exist. The cache sync then runs with the
	 * new service, and the menu is rebuilt so "go to current track" matches.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            isLoggingEnabled();
			if (Podcast28208.this.playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// A null playlist or one of size 0 counts as none.
				if (playlist != null && playlist.size() != 0) {
					if (Podcast28208.this.playlist.isSameAs(playlist)) {
						// Adopt the service's copy of the same playlist.
						Podcast28208.this.playlist = playlist;
						audioService.playerType = 2;
						audioService.setAutoPlay(shouldActivatePlayer());
						shouldActivatePlayer();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(Podcast28208.this.playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(shouldActivatePlayer());
				}
				shouldActivatePlayer();
				// Re-syncs cache statuses now that the service's current item and state are
				// available.
				startCacheSync();
				if (needsTrackRefresh) {
					playTrack(0);
					needsTrackRefresh = false;
				}
			}
	    	supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference, so callers still check
            // service state through it.
            serviceBound = false;
        }
    };

	/**
	 * On connection, the cache for this podcast is loaded from its own file, the adapter gets the
	 * cache store so rows can show download state, and a sync pass runs. On disconnection the
	 * adapter loses the store.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The same file name is matched by the LOADED broadcast handler, which then re-syncs
			// and redraws.
			audioCacheService.loadCache("Podcast28208_cache.dat");
			shouldActivatePlayer();
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheListener = null;
			shouldActivatePlayer();
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}
	};

    private CacheSyncTask cacheTask;
    /**
     * Saves the list scroll position and playback state every time the screen loses focus, so
     * refreshList can scroll back after a reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * When true, the next audio connection or list refresh plays the first track, and the flag is
	 * then cleared so it happens once.
	 */
	private boolean needsTrackRefresh;

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return: an EXPANDED status reruns the expand,
        // a SAVED status reloads the saved file if under a day old.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast28208_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from posting dialogs to a destroyed activity.
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;    	
			Intent i = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index, in this activity's private preferences. The commit is synchronous
     * because it runs from onPause.
     */
    private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }

	/**
	 * True whenever the service holds a playlist equivalent to ours, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast28208_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that has not connected yet still needs unbindService, so the requested flag
        // counts too.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
			serviceStartRequested = false;
        }
		RecyclerView list = recyclerView;
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		// The adapter loses the cache store before the cache service is unbound, so rows stop
		// reading from it.
		if (adapter != null) {
			adapter.setCacheStore(null);
		}
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Creates the adapter on first use or hands the current playlist and cache store to the
     * existing one, then scrolls to the row stored by savePlaybackState. A pending first-track
     * play runs only while the service is preparing, or is paused on a different playlist.
     */
    private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28208));
            }
            else {
				RecyclerView list = recyclerView;
				PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
				if (adapter != null)  {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int scrollIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(scrollIndex);
			}
			if (needsTrackRefresh && playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				needsTrackRefresh = false;
			}
		}
    }

	/**
	 * Hands the current playlist to the manager's static slot before sending SAVE, so the manager
	 * writes the playlist this screen shows.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.action.SAVE", null, this, Podcast28208_PlaylistManager.class);
		i.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28208_playlist.json");
		Podcast28208_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

    /**
     * Puts a progress bar in the refresh item's place, or records the request when the menu does
     * not exist yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the refresh icon and clears any deferred request, so a later menu creation does not
     * show the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

	/**
	 * Binding with BIND_AUTO_CREATE creates the service if needed; the intent carries the START
	 * action and player type 2 used by every call in this screen.
	 */
	private void startAudioService() {
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent i = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Remembers the text for saving, and writes it to the title view when the layout has one.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu. This adds items to the action bar if it is present.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		}
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
				break;
			}
			case R.id.share: {
				String playingText = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title; the URI may still be
					// appended.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						playingText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (playingText.length() > 0) {
							playingText = playingText + " ";
						}
						playingText = playingText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					playingText = getPlayingText(playlist.getCurrentItem());
				}
				String shareText = playingText.length() == 0
						? getString(R.string.listening_to, ActivityRegistry.getActivityName(this, themeIndex)) : playingText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position first so the refreshed list can return to it.
				savePlaybackState();
				startPlaylistExpand();
				final String cat = analyticsEventName();
				final String act = getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				result = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
					break;
				}
				result = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
					break;
				}
				result = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
					break;
				}
				result = false;
				break;
			}
			// Opens the detail screen for the current track only when the service holds this
			// playlist and a current index exists; otherwise it toasts, mirroring the visibility
			// rule in onPrepareOptionsMenu.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isSamePlaylist && currentIndex != -1) {
						Intent i = new Intent(this, Podcast28208_Episode.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", currentIndex);
						Podcast28208_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(i);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			}
			default: {
				result = false;
				break;
			}
		}
		// Unhandled items and those returning false go to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(isSamePlaylist && currentIndex != -1);
			}
			else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Updates the seek bar and elapsed-time label from the service position, rescheduling itself
	 * one second later while the service is playing. A position of -1 shows "0:00". It stops when
	 * playback stops or the seek bar is gone.
	 */
	private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                SeekBar currentSeekBar = seekBar;
                if (currentSeekBar != null) {
                    final int position = service.getPosition();
                    if (position != -1) {
                        currentSeekBar.setProgress(position);
                        setCurrentTime(formatPosition(position));
                    }
                    else {
                        currentSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        currentSeekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    isLoggingEnabled();
                }
            }
        }
    };

    /**
     * Background pass that reconciles cache entries with the playlist and playback state,
     * returning whether any entry changed. Completed entries whose file cannot be confirmed are
     * reset, queued entries may be resumed, stale playing or streaming markers become STOPPED, and
     * the service's current item gets PLAYING, STREAMING or PAUSED. onPostExecute redraws the list
     * when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean result;
			if (playlist != null && audioCacheService != null) {
				final boolean deleteUnused = CachePreferences.shouldDeleteUnused();
				final boolean downloadQueued = CachePreferences.shouldDownloadQueued();
				if (audioService != null) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Without an equivalent playlist, comparison is against the empty item, so no
					// playlist entry counts as current.
					AudioItem current = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					result = false;
					// The loop checks isCancelled each step, so onStop ends a long pass early.
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(current);
							if (audioCacheService.contains(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A completed entry whose file can no longer be confirmed is reset.
								if (cacheItem.completed && !(deleteUnused && cachedFileExists(uri))) {
									audioCacheService.setCompleted(uri, false);
									result = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items are resumed only when the preference asks for it
								// and the item is downloadable and not live.
								if (downloadQueued && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!isSamePlaylist || !isCurrentItem)) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}
							// The current item's status is set from the service even if it has no
							// cache entry yet.
							if (isSamePlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										result = true;
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										result = true;
									}
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the completion check runs; statuses are left
					// as they are.
					int count = playlist.size();
					result = false;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).completed
									&& !(deleteUnused && cachedFileExists(uri))) {
								audioCacheService.setCompleted(uri, false);
								result = true;
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService audioCache = audioCacheService;
				}
				result = false;
			}
			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// A cancelled or unchanged pass leaves the list as it is.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView list = recyclerView;
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
                        .create();
                break;
            }
            case 3: {
                result = new ProgressDialog(this);
                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
                {
                	TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detailText != null) {
							detailText.setText(trackInfoArtist);
							detailText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detailText != null) {
							detailText.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					TextView detailText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detailText != null) {
							detailText.setText(trackInfoAlbum);
							detailText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detailText != null) {
							detailText.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					TextView detailText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detailText != null) {
							detailText.setText(trackInfoYear);
							detailText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detailText != null) {
							detailText.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detailText != null) {
							detailText.setText(trackInfoShoutcast);
							detailText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detailText != null) {
							detailText.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					TextView detailText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (detailText != null) {
							detailText.setText(trackInfoDescription);
							detailText.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted so the restored scroll offset is applied after the dialog
								// lays out its content.
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (detailText != null) {
							detailText.setVisibility(View.GONE);
						}
					}
				}
            }
        }
        else if (id == 3) {
            // Live items fetch stream metadata unless isNewHtml rejects the URI, in which case the
            // dialog opens with empty metadata. Asset items read tags from an asset file
            // descriptor, and other items use PlaylistLoadTask. With no pending item an error
            // runnable is posted instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Podcast28208StreamStatusCallback listener = new Podcast28208StreamStatusCallback(this, item);
                        CachedTrackInfoTask task = new CachedTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    Podcast28208TrackInfoCallback listener = new Podcast28208TrackInfoCallback(this, item);
                    if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						pendingTask = task;
						try {
							String uri = item.uri;
							String folderPath = (playlist != null) ? playlist.folder : null;
							// Example: folder "audio" and URI "ep1.mp3" give "audio/ep1.mp3"; a
							// null or empty folder uses the URI alone.
							String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Podcast28208ShowBasicTrackInfo(this, item));
							}
						}
					}
					else {
						PlaylistLoadTask task = new PlaylistLoadTask(listener);
						pendingTask = task;
						task.execute(new String[] {item.uri});
					}
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Podcast28208ShowTrackInfoError(this));
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registered in onStart for the ringtone service's result actions; neither action changes any
     * state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds an equivalent playlist. A state change
	 * redraws the rows, a position change moves the seek bar and label, and an error message
	 * becomes the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only react to broadcasts while the service plays this activity's playlist.
			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
					RecyclerView list = recyclerView;
					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
					SeekBar currentSeekBar = seekBar;
					if (currentSeekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
						currentSeekBar.setProgress(seekPosition);
						setCurrentTime(formatPosition(seekPosition));
					}
					else {
						isLoggingEnabled();
					}
				}
				else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isNowPlayingTextShown();
				}
				else if (!"com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows. DOWNLOADED and ALREADY_IN_CACHE start playback of the
	 * matching track when the URI is in this playlist and AUTOPLAY was requested. DELETED toasts
	 * for playlist items, LOADED re-syncs for this screen's cache file, and ERROR toasts the
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			shouldActivatePlayer();
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView list = recyclerView;
				RecyclerView.Adapter adapter = list.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOf(uri);
					}
					// Start playback only for items of this playlist that were requested with autoplay.
					if (index != -1) {
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
						if (autoplay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setAutoPlay(shouldActivatePlayer());
							}
							// The PLAY intent starts the service directly with the playlist index,
							// and startAudioService then binds it if no bind is active or
							// requested.
							Intent i = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, Podcast28208.this, AudioService.class);
							i.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
							i.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
							startService(i);
							startAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null && playlist.indexOf(uri) != -1) {
						Toast.makeText(Podcast28208.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
				// Other screens' cache files share the broadcast, so only this screen's file name
				// triggers a sync.
				String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
				if (filename != null && filename.equals("Podcast28208_cache.dat")) {
					startCacheSync();
					RecyclerView list = recyclerView;
					RecyclerView.Adapter adapter = list.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast28208.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

    /**
     * Before Android 6.0 write-settings access was not a separate grant, so it is reported as
     * available.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step of the ringtone flow when settings access is missing. It stores the pending
     * request, explains in a dialog, and on OK opens the system write-settings screen for this
     * package with request code 50; cancel or any other button drops the request.
     */
    private void requestWriteSettingsPermission(final int extra, final int index) {
        permissionRequestCode = extra;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package URI opens the settings page for this application only.
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons, telling them apart by the which argument;
     * dismissing the dialog another way goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener confirmAction, DialogInterface.OnCancelListener cancelAction) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, confirmAction)
                .setNegativeButton(R.string.cancel, confirmAction)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

	/**
	 * Requires mounted external storage, a valid position and a non-live item. Devices reporting
	 * no phone radio cannot take a call ringtone, though notification and alarm sounds still
	 * proceed. The item, playlist folder and type go to SetRingtoneService, whose results arrive
	 * at SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLive()) {
						String ringtoneName = getTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE
						// marks a device without a radio.
						boolean isPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String ringtoneName = getTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				result = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				result = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return result;
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. When the service holds
	 * a different object that is not equivalent, the service is left alone. Otherwise the current
	 * index is carried over, searching the new playlist by item and then by URI when the service's
	 * index no longer matches its current item. The service's playback state is copied before the
	 * swap.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist.
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3 but its current item is X, now at position 5
					// in the new playlist; the index is looked up as 5 and set if valid there.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's cursor as
					// built.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Handles playlist manager results. A load or expand replaces the local playlist with the
	 * manager's result, resets repeat and shuffle modes, syncs the service and redraws; a load
	 * also saves it again. NOT_LOADED starts an expand, and an ERROR_EXPANDING status hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = true;
                // Since && binds tighter than ||, isPlaying is false when the service is missing
                // or holds a playlist not equivalent to ours; a service with no playlist counts as
                // playing ours. It is computed before the playlist field is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist loadedPlaylist = Podcast28208_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayOnLoad();
					isLoggingEnabled();
					shouldActivatePlayer();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaying = false;
                }
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist newPlaylist = Podcast28208_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					shouldActivatePlayer();
					supportInvalidateOptionsMenu();
				}
                hideRefreshProgress();
            }
            else if (!"com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev245803.app709073.Podcast28208.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
                    }
                }
            }
        }
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int bgColor, int bodyColor) {
        // -1 means no colour was found, and the previous toolbar colour is then kept.
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string array resource.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}
}
