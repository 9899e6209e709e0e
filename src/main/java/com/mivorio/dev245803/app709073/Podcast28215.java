/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and track
 * details through two bound services, AudioService and AudioCacheService. The list is either built
 * straight from resource arrays or, when those arrays mark it as expandable, obtained from
 * Podcast28215_PlaylistManager: this activity asks it by intent to load, expand or save, and it
 * answers by broadcasts that PlaylistManagerReceiver handles. onStart binds both services and
 * registers four receivers, and onStop undoes that, so service calls here are guarded by null
 * checks because clicks and broadcasts can arrive before a binding completes. The shared Playlist
 * object is handed to the audio service before each play request, and CacheStatusTask brings each
 * episode's cache status in line with the player. Context-menu entries carry the episode index as
 * the item id and the chosen action as the group id.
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
import android.content.res.AssetManager;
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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast28215 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one value is shared by every instance of this screen; while false, the context
	 * menu leaves out the download-and-play and download entries but can still offer cancel,
	 * stream and the playback actions.
	 */
	private static boolean downloadActionEnabled = false;
	/**
	 * Shared helper; isParentReachable passes it this activity and the string "material".
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/**
	 * The episode list that is shown and played; it is replaced whenever the playlist manager
	 * broadcasts a loaded or expanded list, and it is swapped for the service's own instance when
	 * the bound AudioService already holds an equivalent list.
	 */
	private Playlist playlist;

	/**
	 * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
	 * onPrepareDialog; onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, restored by a posted scrollTo after the content is
	 * laid out; showTrackInfo resets it to 0 for each new episode.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of the track-info dialog; onPrepareDialog hides any section whose string is
	 * null or empty, and all six strings are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Episode whose details are being fetched; it is set before showDialog(3), cleared by
	 * showTrackInfo or by cancelling the progress dialog, and saved under "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Background fetch of episode details; it is cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewLastBadHtml compares a live-stream uri against this value, and a match makes
	 * onPrepareDialog show empty metadata instead of fetching; it is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays say the list comes through the playlist manager; it decides
	 * whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track is played once the service connects or the adapter is refreshed,
	 * and the flag is then cleared so this happens once.
	 */
	private boolean needsActionRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item; it is null before the menu is built or when the item was removed, which
	 * is why showRefreshProgress can only record a pending request in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made while refreshMenuItem was null;
	 * onCreateOptionsMenu applies it once the item exists.
	 */
	private boolean refreshProgressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists and is
	 * saved across recreation.
	 */
	private boolean refreshActionNeeded;

	private CacheStore cachedAdapterSource;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Toolbar background colour from onToolbarSwatchReady; a value of -1 from that callback leaves
	 * the previous colour in place.
	 */
	private int swatchColor;
	/**
	 * Last text written to the track-title view; it is saved across recreation and reapplied in
	 * onCreate.
	 */
	private String statusText;

	/**
	 * -1 means unset; onCreate fills it from ActivityRegistry.getThemeIndex, and the share
	 * fallback passes it to ActivityRegistry.getActivityName.
	 */
	int menuShareIconRes = -1;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) held while a permission prompt or the
	 * system settings screen is open; -1 here and in pendingPermissionType means nothing is
	 * pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Despite its name, this holds the episode index that the pending permission request will act
	 * on.
	 */
	private int pendingPermissionType = -1;

	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * setRepeatMode reuses this single Toast and updates its text before each show, so quick
	 * repeat-mode changes do not queue separate toasts.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * These gate the ringtone, notification, alarm and share handlers in onContextItemSelected;
	 * the share flag also decides whether the context menu adds the share entry.
	 */
	private boolean ringtoneActionEnabled = false;
	private boolean notificationActionEnabled = false;
	private boolean alarmActionEnabled = false;
	private boolean shareActionEnabled = false;
	/**
	 * Whether onCreateOptionsMenu keeps the share action and pins it to the toolbar.
	 */
	private boolean shareMenuVisible = false;

	/**
	 * Visibility phase toggled on each run of titleBlinker.
	 */
	private boolean titleBlinkState = false;

	/**
	 * Created with the activity, so it posts to the main thread; track-info results are shown
	 * through it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * True while the track-info dialog is open; the dialog's buttons clear it, and onCreate uses
	 * it to pick the playlist max age.
	 */
	boolean showingTrackInfo;

	/**
	 * Opens the episode screen for the tapped row; the Playlist goes through the static
	 * Podcast28215_PlaylistManager.setCurrentPlaylist because the intent carries only the index.
	 */
	@Override
	public void onEpisodeClick(int index) {
		// Negative indexes are ignored.
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast28215_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);

			Podcast28215_PlaylistManager.setCurrentPlaylist(playlist);
			// The launch is wrapped in an ActivityIntentAction and handed to
			// AdLoader.showInterstitial, which receives the action together with this activity.
			AdLoader.showInterstitial(this,
					new ActivityIntentAction(this, intent));
		}
	}

	/**
	 * Builds the menu for one episode; each entry uses the episode index as item id and a group id
	 * that names the action, which onContextItemSelected decodes: 4 share, 6 info, 11 download and
	 * play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Playback and download entries need the cache service; without it only track info and
			// share can be added.
			if (audioCacheService != null) {
				// Remote, downloadable episodes with no cached file take this branch; local or
				// already cached ones take the else branch further down.
				boolean canDownload =
						item != null &&
						item.isDownloadable() &&
						!item.isLocal() &&
						!audioCacheService.isCached(item.uri);
				if (canDownload) {
					if (downloadActionEnabled) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
						// Download entries are offered only while the episode is not already
						// queued, downloading, downloaded or playing.
						if (status != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING) {
							// Download-and-play is also withheld while the episode is streaming.
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
					// Stream is offered unless the episode is already streaming, downloading,
					// downloaded or playing.
					if (streamStatus != CacheItem.CacheStatus.STREAMING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
							streamStatus != CacheItem.CacheStatus.PLAYING) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}

					// True only when the service holds this same playlist and the episode is its
					// current track.
					boolean isPlaying =
							audioService != null &&
									playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrent(index);
					if (isPlaying && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Stop is offered for the current track while it plays or is paused, and
					// rewind only when the playback position is past 0.
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						// Episodes that are not current can still be rewound if the cache service
						// has a saved position for them, which would otherwise make playTrackAt
						// resume from there.
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					boolean isPlaying =
							audioService != null &&
									playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrent(index);
					// Pause is offered while the current track's state is Playing or Preparing.
					boolean isPaused =
							isPlaying &&
									(playlist.playbackState == AudioService.PlaybackState.Playing ||
											playlist.playbackState == AudioService.PlaybackState.Preparing);
					// Play is offered unless this episode is the current one and is already
					// Playing.
					if (!isPlaying || playlist.playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isPlaying) {
						if (isPaused) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						// Stop is withheld only when the current track is already Stopped.
						if (playlist.playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for episodes whose file is in the cache.
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Track info is added for every valid index, even when the cache service is not bound.
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			if (shareActionEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28215_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes this activity and the string "material" to the shared navigation helper.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the system write-settings screen opened by
	 * requestWriteSettingsPermission; if the permission is now granted, the stored request resumes
	 * with the storage-permission step, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Both pending fields must be set, since either being -1 means nothing was
					// waiting.
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
						setAudioWithStoragePermission(pendingPermissionRequest, pendingPermissionType);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons; play, pause and stop are sent to the service as intents, while
	 * previous and next move only the local cursor when the service holds a different playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over first so that the track index in the intent
					// refers to this list; player type 2 is used for every request from this
					// screen.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					// Without a playlist the index falls back to 0.
					intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE",
							2);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Previous is forwarded to the service only when it holds this playlist; otherwise
				// the list's own current index moves and the rows are redrawn to show the new
				// selection.
				if (isPlayerActiveForPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						// just move to the previous track
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				// Next works like previous, advancing with AdvanceMode.MANUAL when the service
				// does not hold this playlist.
				if (isPlayerActiveForPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						// just move to the next track
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				String message = "";
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; with no playlist
				// the cycle starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message = "";
				switch (mode) {
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
				}
				// Applies the new mode to the service, the playlist and stored preferences, and
				// shows the message.
				setRepeatMode(mode, message);
			}
		}
	}

	/**
	 * Decodes a context-menu choice: the item id is the episode index given in
	 * onCreateItemContextMenu and the group id is the action; unknown groups and item id -1 go to
	 * the superclass, and any other group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int index = item.getItemId();
		Intent intent;
		switch (item.getItemId()) {
			case -1:
				handled = super.onContextItemSelected(item);
				break;
			default:
				switch (item.getGroupId()) {
					case 1:
						// ringtone
						if (ringtoneActionEnabled) {
							// Setting a system sound needs write-settings permission first;
							// without it, the request is stored and the user is asked to open the
							// settings screen, which answers in onActivityResult with code 50.
							if (canWriteSettings()) {
								setAudioWithStoragePermission(1, index);
							}
							else {
								requestWriteSettingsPermission(1, index);
							}
						}
						break;
					case 2:
						// notification sound
						if (notificationActionEnabled) {
							if (canWriteSettings()) {
								setAudioWithStoragePermission(2, index);
							}
							else {
								requestWriteSettingsPermission(2, index);
							}
						}
						break;
					case 3:
						// alarm sound
						if (alarmActionEnabled) {
							if (canWriteSettings()) {
								setAudioWithStoragePermission(3, index);
							}
							else {
								requestWriteSettingsPermission(3, index);
							}
						}
						break;
					case 4:
						// share
						if (shareActionEnabled) {
							// Stays null when there is no playlist or no item at the index, and
							// then nothing is shared beyond the error toast.
							String nonLocalizedString = null;
							if (playlist != null) {
								AudioItem playlistItem = playlist.getItem(index);
								if (playlistItem != null) {
									nonLocalizedString = buildNowPlayingText(playlistItem);
									if (nonLocalizedString.length() == 0) {
										nonLocalizedString = getString(R.string.listening_to,
												ActivityRegistry.getActivityName(this, menuShareIconRes));
									}
								}
								else {
									Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							// Sends plain text through the system chooser flow using ACTION_SEND.
							if (nonLocalizedString != null) {
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nonLocalizedString);
								startActivity(intent);
							}
						}
						break;
					case 6:
						// info
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(index);
							if (playlistItem != null) {
								playlistItem.source.isLive();
								// Dialog 3 is a progress dialog; the fetch itself is started in
								// onPrepareDialog from this stored item.
								pendingTrackInfoItem = playlistItem;
								showDialog(3);
							}
						}
						break;
					case 11:
						// download and play
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(index);
							// Downloads are refused for live sources, since there is no finished
							// file to cache.
							if (playlistItem != null && playlistItem.isDownloadable() &&
									!playlistItem.source.isLive()) {
								// When the cache service is bound it is called directly; otherwise
								// the same request goes through an intent, and the receiver starts
								// playback when the finished-download broadcast carries AUTOPLAY
								// set to true.
								if (audioCacheService != null) {
									audioCacheService.download(playlistItem.uri, false, true);
								}
								else {
									intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI",
											playlistItem.uri);
									intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
									startService(intent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
						break;
					// Plain download; identical to group 11 except that autoplay is false, so the
					// finished file does not start playing.
					case 12:
						// download
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(index);
							if (playlistItem != null && playlistItem.isDownloadable() &&
									!playlistItem.source.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(playlistItem.uri, false, false);
								}
								else {
									intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI",
											playlistItem.uri);
									intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;
					// Cancelling needs the bound cache service; with no binding, the choice does
					// nothing.
					case 13:
						// cancel download
						if (playlist != null && audioCacheService != null) {
							AudioItem playlistItem = playlist.getItem(index);
							if (playlistItem != null) {
								audioCacheService.cancelDownload(playlistItem.uri);
							}
						}
						break;
					case 14:
						// stream
						playTrackAt(index);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					case 15:
						// play
						playTrackAt(index);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					// Only the service's current track of this playlist can be paused; the intent
					// goes to the service class taken from the bound instance.
					case 16:
						// pause/resume
						boolean isPlaying =
								audioService != null &&
										playlist != null &&
										playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrent(index);
						if (isPlaying) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							intent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
						break;
					// Stop follows the same rule as pause: the episode must be this playlist's
					// current track inside the service.
					case 17:
						// stop
						isPlaying =
								audioService != null &&
										playlist != null &&
										playlist.isSameAs(audioService.getPlaylist()) &&
										playlist.isCurrent(index);
						if (isPlaying) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							intent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(intent);
						}
						break;
					// Rewind seeks the live player to 0 when this is the current track and, in
					// every case where the cache service is bound, resets the saved position to 0
					// so a later play starts from the beginning.
					case 18:
						// rewind
						if (audioService != null && playlist != null) {
							isPlaying =
									playlist.isSameAs(audioService.getPlaylist()) &&
											playlist.isCurrent(index);
							boolean updateRequired = false;
							if (isPlaying) {
								audioService.playerType = 2;
								audioService.setAutoPlay(true);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(index), 0);
								}
								updateRequired = true;
							}
							else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(index), 0);
									updateRequired = true;
								}
							}
							// Rows are redrawn because they show each episode's saved position.
							if (updateRequired) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					// Deletes the cached file directly or, with no binding, by an intent to
					// AudioCacheService; the DELETED broadcast later shows a toast if the episode
					// is in this list.
					case 19:
						// delete
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(index);
							if (playlistItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(playlistItem.uri);
								}
								else {
									intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI",
											playlistItem.uri);
									startService(intent);
								}
							}
						}
						break;
					default:
						handled = super.onContextItemSelected(item);
						break;
				}
				break;
		}

		return handled;
	}

	/**
	 * Sets up the list, restores saved dialog and status state, then obtains the playlist in one
	 * of three ways: ask the manager to load it, build it from resource arrays, or wait for a
	 * manager already loading or expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28215_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled when still at its -1 default.
		if (menuShareIconRes == -1) {
			menuShareIconRes = ActivityRegistry.getThemeIndex(this);
		}

		boolean savedTrackInfo = false;

		// The track-info strings are restored so that the dialog can be filled again after
		// recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			// Marks that a track-info fetch or dialog was in progress before recreation, which
			// changes the max age used below.
			savedTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
		}

		needsActionRefresh = false;

		// When the manager is idle this screen starts the load itself; when it is busy, its result
		// arrives later through PlaylistManagerReceiver.
		if (!Podcast28215_PlaylistManager.isLoadingOrExpanding(this)) {
			// load the playlist asynchronously
			playlistExpandable =
					Playlist.isExpandable(
							this,
							R.array.Podcast28215_track_types,
							R.array.Podcast28215_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Max age is one day normally and 0 when track info was showing or being fetched.
				loadPlaylist((!showingTrackInfo && !savedTrackInfo) ?
						DateUtils.DAY_IN_MILLIS :
						0L);
			}
			else {
				// Non-expandable lists are built synchronously from four resource arrays (files,
				// titles, descriptions, types) under a fixed key, repeat off, and each item opens
				// Podcast28215_Episode.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.playlistKey = "Podcast28215" + "/" + "podcast_playlist_709073_245803_28215";
				expander = expander.withResources(
						this,
						R.array.Podcast28215_track_files,
						R.array.Podcast28215_track_titles,
						R.array.Podcast28215_track_descriptions,
						R.array.Podcast28215_track_types);
				expander.origin = Playlist.PlaylistOrigin.MANUAL;
				expander.shuffleMode = getPlayMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28215_Episode";
				playlist = expander.build();

				// Creates the adapter or hands it the new list, then scrolls to the saved row.
				refreshAdapter();
			}
		}
		else {
			// On a fresh start the flags are computed from the resource arrays; after recreation
			// the restored values are kept.
			if (savedInstanceState == null) {
				refreshActionNeeded =
						playlistExpandable =
								Playlist.isExpandable(
										this,
										R.array.Podcast28215_track_types,
										R.array.Podcast28215_track_files);
			}
			// The spinner is requested here because an expansion started earlier is still running;
			// if the menu item does not exist yet, the request is held until onCreateOptionsMenu.
			if (Podcast28215_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys then adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		// Rotation is recorded in lastRotation on creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs: 2 shows track details and 3 is the indeterminate progress
	 * shown while they are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
				// child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog bar = new ProgressDialog(this);
				dialog = bar;
				bar.setMessage(getString(R.string.getting_track_info));
				bar.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
				// showDialog(3) builds it fresh and onPrepareDialog starts a new fetch.
				bar.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu, then keeps or removes share and refresh according to the flags; a
	 * spinner requested before this point is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is updated here so that showRefreshProgress and hideRefreshProgress act
		// on the current menu instance.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Cancels any running track-info fetch and drops the service reference; unbinding itself
	 * happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Handles the options menu; items that leave handled false are passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		Intent intent;
		switch (item.getItemId()) {
			case R.id.share:
				String nonLocalizedString = "";
				// While the service is active, share text is the localized "listening to" line
				// with the now-playing text, followed by the current item's uri.
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					// The placeholder text for no track is not shared.
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						nonLocalizedString = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (nonLocalizedString.length() > 0) {
							nonLocalizedString = nonLocalizedString + " ";
						}
						nonLocalizedString = nonLocalizedString + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// When the service is not active, the playlist's current item is described
					// instead.
					nonLocalizedString = buildNowPlayingText(playlist.getCurrentItem());
				}

				// With nothing to describe, the text names this activity via ActivityRegistry.
				if (nonLocalizedString.length() == 0) {
					nonLocalizedString = getString(R.string.listening_to,
							ActivityRegistry.getActivityName(this, menuShareIconRes));
				}
				if (nonLocalizedString != null) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nonLocalizedString);
					startActivity(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The visible row and player state are stored before the manager rebuilds the
				// list, so refreshAdapter can scroll back to the same row.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			// The repeat items are handled only when a playlist exists; otherwise they fall
			// through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					// The current track is meaningful only when the service holds this same list
					// and has a current index.
					if (!isCurrentList || currentTrack == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else {
						intent = new Intent(this, Podcast28215_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);

						// Like onEpisodeClick, the Playlist itself goes through the manager
						// because the intent carries only the index.
						Podcast28215_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the first fully visible row and the player state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills a managed dialog every time it is shown: dialog 2 gets the stored track strings, and
	 * dialog 3 starts the fetch that will produce them.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		switch (id) {
			case 2:
				// Nothing is filled when the dialog is being shown outside a track-info request or
				// before its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					View heading;
					View line;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each optional section (artist, album, year, shoutcast, description) has a
					// heading, a rule and a text view that are shown together for a non-empty
					// value and all set GONE otherwise.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so that the scroll runs after the new text is laid out;
								// scrolling at once would clamp to the old content height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// The stored item decides which fetch runs, by whether its source is live and
				// whether it is an asset.
				AudioItem infoItem = pendingTrackInfoItem;
				if (infoItem != null) {
					if (infoItem.source.isLive()) {
						// Live streams are queried over the network only when the uri differs from
						// lastBadHtml; a match shows the dialog straight away with empty metadata.
						if (isNewLastBadHtml(infoItem.uri)) {
							pendingTrackInfoItem = infoItem;
							Podcast28215StreamStatusCallback callbacks = new Podcast28215StreamStatusCallback(this, infoItem);
							CachedTrackInfoTask task = new CachedTrackInfoTask(callbacks);
							trackInfoTask = task;
							task.execute(new String[]{infoItem.uri});
						}
						else {
							showTrackInfo(infoItem, StreamMetadata.empty());
						}
					}
					else {
						pendingTrackInfoItem = infoItem;
						Podcast28215TrackInfoCallback callbacks = new Podcast28215TrackInfoCallback(this, infoItem);
						if (infoItem.isAsset()) {
							// asset
							AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
							trackInfoTask = task;
							try {
								String assetPath = infoItem.uri;
								AssetManager assetManager = getAssets();
								// Asset episodes live under the playlist's folder when one is set,
								// for example folder "ep" and uri "a.mp3" open "ep/a.mp3".
								String folderName = (playlist != null) ? playlist.folder : null;
								if (folderName != null &&
										!"".equals(folderName)) {
									assetPath = folderName + "/" + assetPath;
								}
								task.execute(new AssetFileDescriptor[]{assetManager.openFd(assetPath)});
							}
							catch (IOException e) {
								// When the asset cannot be opened, the pending state is cleared
								// and basic item info is shown through the handler instead.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Podcast28215ShowBasicTrackInfo(this, infoItem));
								}
							}
						}
						else {
							// Any other non-live episode is read by PlaylistLoadTask from its uri.
							PlaylistLoadTask task = new PlaylistLoadTask(callbacks);
							trackInfoTask = task;
							task.execute(new String[]{infoItem.uri});
						}
					}
				}
				else {
					// With no stored item, an error is posted instead of fetching.
					if (handler != null) {
						handler.post(new Podcast28215ShowTrackInfoError(this));
					}
				}
				break;
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service holds this same playlist and
	 * it has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean setState;

		MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoMenuItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				setState = isCurrentList && currentTrack != -1;
			}
			else {
				setState = false;
			}
			gotoMenuItem.setVisible(setState);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 match the ringtone type passed as request code by
	 * setAudioWithStoragePermission; on a grant, the stored episode index is set as that sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending fields are reset after any result, granted or not.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * When the screen returns from being stopped, an expandable list is refreshed according to the
	 * manager's stored status: EXPANDED triggers a new expansion and SAVED a load with a one-day
	 * max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus playlistStatus = Podcast28215_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being recreated for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog, status and refresh state under fixed keys read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the dialog's scroll view only while the dialog is shown,
		// so it survives rotation.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View viewToCheck = trackInfoView.findViewById(R.id.scrollview);
				if (viewToCheck != null) {
					trackInfoScrollY = viewToCheck.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the four receivers; every step is guarded so repeated
	 * onStart calls without onStop do not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();
		// The binding flag is set before bindService so that a second call before the connection
		// callback does not bind again.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this,
					AudioCacheService.class);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Receivers listen for cache-service results, player state, ringtone results and
		// playlist-manager results; each is created only when its field is null, and onStop
		// unregisters and clears it.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable list, then cancels the status task, unbinds both services and
	 * unregisters all receivers; receivers are unregistered here because they update views that
	 * should not change while stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save playlist to JSON
		if (playlistExpandable) {
			// Saving is skipped while the manager is already saving or expanding, since an
			// expansion already saves its result.
			if (!Podcast28215_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// The binding flag is also checked so that a bind still in progress is released.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		// The adapter drops its cache store before unbinding so rows stop reading a service that
		// is about to go away.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore((CacheStore) null);
		}

		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached view references are cleared; setStatusText and others look them up again when
		// needed.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			swatchColor = bgColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Binding flags: binding is set when bindService is called and bound when the connection
	 * arrives; onStop clears both.
	 */
	private boolean cacheServiceBinding = false;
	private boolean cacheServiceBound = false;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	/**
	 * Service instances taken from the binders; null until connected and after onDestroy.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True when the bound service holds this same playlist, judged by Playlist.isSameAs rather
	 * than object identity.
	 */
	private boolean isPlayerActiveForPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * When the audio service connects, it and this screen are made to share one Playlist instance
	 * so both see the same current index and state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			// Nothing is linked until a playlist exists; the options menu is still refreshed
			// below.
			if (playlist != null && audioService != null) {
				Playlist serviceLinkedPlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so this screen's list is handed over.
				if (serviceLinkedPlaylist != null && serviceLinkedPlaylist.size() != 0) {
					// audio service has a playlist; update our reference
					if (playlist.isSameAs(serviceLinkedPlaylist)) {
						// The service's instance replaces this screen's so both point at the same
						// object, and the adapter is switched to it.
						playlist = serviceLinkedPlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceLinkedPlaylist);
						}
					}
				}
				else {
					// no playlist yet; assign the one we loaded
					audioService.setPlaylist(playlist);
					// Player type 2 and autoplay are set on every path that links this screen's
					// list to the service.
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				// start the cache check task
				cacheStatusTask = new CacheStatusTask();
				// Cache statuses are checked again now that the player state is known.
				if (cacheStatusTask != null) {
					cacheStatusTask.execute(new Void[0]);
				}

				// A pending first-track play request runs here once the service exists, and then
				// the flag is cleared.
				if (needsActionRefresh) {
					playTrackAt(0);
					needsActionRefresh = false;
				}
			}

			// Rebuilds the menu so items that depend on the service, such as go-to-current-track,
			// update.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * When the cache service connects, it switches to this podcast's cache file, gives the adapter
	 * its cache store and starts a status check.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Each podcast screen keeps its own cache file; the LOADED broadcast for
			// "Podcast28215_cache.dat" later triggers another status check.
			audioCacheService.switchCache("Podcast28215_cache.dat");

			if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCacheService);
			}

			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute(new Void[0]);
			}
		}

		// On disconnect, the adapter loses its cache store so rows stop reading cached status.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cachedAdapterSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore((CacheStore) null);
			}
		}
	};

	private CacheStatusTask cacheStatusTask;

	/**
	 * Starts and binds AudioService with player type 2 unless a binding exists or is in progress;
	 * the flag is set before the call to stop duplicate binds.
	 */
	private void bindAudioService() {
		// Bind to service
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Before Android M no runtime write-settings permission exists, so the check is treated as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri returns false.
	 */
	private boolean isNewLastBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Requires the bound cache service and a non-empty uri, then checks that the service's file
	 * path for that uri exists on disk.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}


	/**
	 * Stores the request and episode index, then asks the user to open the system write-settings
	 * screen for this package; the answer returns in onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
								startActivityForResult(intent, 50);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								// Cancel and dismissal both drop the pending request so that a
								// later settings result does not act on it.
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
	}

	/**
	 * Shows an OK/Cancel dialog; the same click listener serves both buttons, so it must check
	 * which button was pressed.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onButtonClick,
			DialogInterface.OnCancelListener onCancel) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, onButtonClick)
				.setNegativeButton(R.string.cancel, onButtonClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}


	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays, save the result
	 * as "Podcast28215_playlist.json" and broadcast PLAYLIST_EXPANDED, and shows the spinner
	 * meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast28215_PlaylistManager.class);

		// An empty template list with the key, origin, shuffle, repeat and item class is placed
		// with the manager first, and the manager is given resource ids rather than data.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Podcast28215" + "/" + "podcast_playlist_709073_245803_28215";
		expander.origin = Playlist.PlaylistOrigin.MANUAL;
		expander.shuffleMode = getPlayMode();

		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28215_Episode";
		Podcast28215_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast28215_track_files);
		intent.putExtra(
				"com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast28215_track_titles);
		intent.putExtra(
				"com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast28215_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast28215_track_types);
		intent.putExtra(
				"com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME",
				"Podcast28215" + "_playlist.json");
		intent.putExtra(
				"com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to load "Podcast28215_playlist.json" with the given max age in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent;
		intent = new Intent("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast28215_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME",
				"Podcast28215" + "_playlist.json");
		intent.putExtra(
				"com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the pending fetch, then on the main thread closes the progress dialog, fills the
	 * track-info strings from the item and the stream metadata, and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					// Null or empty metadata gives just the item title and an empty shoutcast
					// section, which onPrepareDialog then hides.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newLine = System.getProperty("line.separator");
						// A non-empty song title is appended after a blank line; for example title
						// "Ep 5" and song "Intro" give "Ep 5", an empty line, then "Intro", using
						// the platform line separator.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// The shoutcast section is five lines: online or offline, current and
						// unique listeners, peak, maximum listeners and bitrate.
						String onlineStatus =
								(metadata.online != 0) ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline);
						String current = getString(R.string.metadata_current_listeners,
								metadata.currentListeners,
								metadata.uniqueListeners);
						String peak = getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate,
								metadata.bitrate);
						trackInfoShoutcast =
								onlineStatus + newLine +
										current + newLine +
										peak + newLine +
										maxListeners + newLine +
										bitrate;
					}

					// Artist, album and year are cleared so no values from an earlier episode
					// remain in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Stores the first fully visible row, the player state name and the current index in this
	 * activity's private preferences; refreshAdapter reads the row back under "listIndex".
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, as when the list is empty or no row is fully visible, is saved as 0.
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the caller
					// continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands the current list to the manager and asks it to write "Podcast28215_playlist.json"; the
	 * manager reads the list from its static slot, not from the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast28215_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME",
				"Podcast28215" + "_playlist.json");
		Podcast28215_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Replaces the refresh icon with a ProgressBar; if the menu item does not exist yet, it only
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshProgressPending = false;
		}
		else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any pending spinner request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Looks up the time view on first use and caches it.
	 */
	private void setCurrentTime(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Records the text so it survives recreation, then writes it to the track-title view when one
	 * is present.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	// Carries the player's current track and state over to a freshly loaded playlist.
	private void linkPlaylistToService(Playlist newPlaylist) {
		// Does nothing without a bound service or a new list; when the service has no list, the
		// new one is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Index matching is skipped when the service already holds this screen's current
				// list object, and then only the playback state is copied.
				if (!servicePlaylist.equals(playlist)) {
					// A service list for another podcast is left alone and the method returns
					// without changes.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service list's index is used only when it points at the item actually
					// playing; otherwise the playing item is searched for in the new list, first
					// as an item and then by its uri, and -1 means no match.
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that is out of range or -1 leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Runs over the playlist in the background, reconciling each episode's cache entry with the
	 * player, and returns Boolean true when anything changed so the rows are redrawn.
	 */
	final class CacheStatusTask extends AsyncTask {
		public CacheStatusTask() {
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean anyUpdates = false;

			// With no playlist or no cache service, nothing is checked and the result is false.
			if (playlist != null && audioCacheService != null) {
				boolean deleteUnused = CachePreferences.shouldDeleteUnused();
				// Reads CachePreferences.shouldDownloadQueued; when true, queued episodes start
				// downloading.
				boolean isOnWifi = CachePreferences.shouldDownloadQueued();
				if (audioService != null) {
					boolean isPlaylistLoadedToPlayer = playlist.isSameAs(audioService.getPlaylist());
					// When the service holds a different list, AudioItem.empty() stands in for the
					// current item, so no episode here counts as playing.
					AudioItem currentItem = isPlaylistLoadedToPlayer ?
							audioService.getCurrentItem() :
							AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						// Cancellation is checked per episode so that onStop can end a long pass
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean isPlaying = item.isSameAs(currentItem);

							if (audioCacheService.contains(itemUri)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								// A completed entry keeps its flag only when deleteUnused is on
								// and cachedFileExists finds the file; otherwise it is marked
								// incomplete.
								if (cacheItem.completed) {
									boolean fileExists = deleteUnused && cachedFileExists(itemUri);
									if (!fileExists) {
										audioCacheService.setCompleted(itemUri, false);
										anyUpdates = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Only non-live, downloadable episodes are started from the queue.
								if (isOnWifi && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										audioCacheService.download(item.uri, false, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track of this list is set to STOPPED.
									if (!isPlaylistLoadedToPlayer || !isPlaying) {
										audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
										anyUpdates = true;
									}
								}
							}

							// check for player state change
							if (isPlaylistLoadedToPlayer && isPlaying) {
								// The current track's entry is set to STREAMING or PLAYING while
								// the player runs, or to PAUSED, so the rows show the live state.
								CacheItem.CacheStatus status;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									}
									else {
										status = CacheItem.CacheStatus.PLAYING;
									}
									audioCacheService.setStatus(itemUri, status);
									anyUpdates = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
									anyUpdates = true;
								}
							}
						}
					}
				}
				else {
					// Without an audio service, only the completed-flag check runs.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (audioCacheService.contains(itemUri)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								if (cacheItem.completed) {
									boolean fileExists = deleteUnused && cachedFileExists(itemUri);
									if (!fileExists) {
										audioCacheService.setCompleted(itemUri, false);
										anyUpdates = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(anyUpdates);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean) result).booleanValue();
			// Skips the redraw when the task was cancelled, since the activity may already be
			// stopped.
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Each run flips the time view between visible and invisible; titleBlinkState holds the phase
	 * for the next run.
	 */
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (titleBlinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkState = !titleBlinkState;
			}
		}
	});

	/**
	 * Updates the seek bar and time text from the service position and reposts itself every 1000
	 * ms while playback is running, so the loop stops on its own when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						// A position of -1 is shown as "0:00".
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Reacts to player broadcasts only while the service holds this screen's list, so events for
	 * another podcast do not change these rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayerActiveForPlaylist()) {
				if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);

					// The rows show play state, so any state change redraws them all.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek position arrives in the broadcast, and the time is formatted by
					// TimeFormatter.
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
				}
				else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// no-op
				}
				else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
					// show error in UI
					String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
					// Player errors are shown in the track-title view through setStatusText, so
					// the message survives recreation.
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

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
	 * Handles cache-service broadcasts: status changes redraw, finished downloads may autoplay,
	 * deletions toast, a loaded cache file rechecks statuses, and errors toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String itemUri = intent.getStringExtra(
						"com.mivorio.dev245803.app709073.extra.FROM_URI");

				// The episode must be in this list; its index becomes the track index of the play
				// request.
				if (itemUri != null && itemUri.length() > 0) {
					int index = (playlist != null) ?
							playlist.indexOf(itemUri) :
							-1;
					if (index != -1) {
						boolean autoplay =
								intent.getBooleanExtra(
										"com.mivorio.dev245803.app709073.extra.AUTOPLAY",
										false);
						// Only downloads started with autoplay, as from the download-and-play
						// entry, start playing.
						if (autoplay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setAutoPlay(true);
							}

							// The play request is sent even when the service is not bound;
							// bindAudioService then connects to it.
							Intent playIntent = new Intent(
									"com.mivorio.dev245803.app709073.audio.action.PLAY",
									null,
									Podcast28215.this,
									AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
							playIntent.putExtra(
									"com.mivorio.dev245803.app709073.extra.PLAYER_TYPE",
									2);
							startService(playIntent);

							bindAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = (playlist != null) ?
							playlist.indexOf(uri) :
							-1;
					if (index != -1) {
						Toast.makeText(
								Podcast28215.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
				String loadedFile = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
				// Other podcasts' cache files are ignored; only "Podcast28215_cache.dat" triggers
				// a recheck.
				if (loadedFile != null && loadedFile.equals("Podcast28215_cache.dat")) {
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null) {
						cacheStatusTask.execute(new Void[0]);
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(
							Podcast28215.this,
							message,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Adopts lists the playlist manager has loaded or expanded, starts an expansion when no saved
	 * list could be loaded, and stops the spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the list is replaced: the service counts as showing this podcast
				// when it has no list or one equal by isSameAs to the old list.
				boolean isLoadedToPlayer =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				// The new list is read from the manager's static slot; repeat is reset to OFF and
				// shuffle is set from getPlayMode.
				Playlist freshPodcast = Podcast28215_PlaylistManager.getCurrentPlaylist();
				if (freshPodcast != null) {
					playlist = freshPodcast;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The player's current track and state are carried over before the adapter
					// redraws.
					linkPlaylistToService(playlist);
					refreshAdapter();
					// A freshly loaded list is saved straight back through the manager.
					savePlaylist();

					// The service is switched to the new list when it showed this podcast before.
					if (isLoadedToPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With no usable saved list, the manager rebuilds the list from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isLoadedToPlayer =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				Playlist freshPodcast = Podcast28215_PlaylistManager.getCurrentPlaylist();
				if (freshPodcast != null) {
					playlist = freshPodcast;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					linkPlaylistToService(playlist);
					refreshAdapter();

					if (isLoadedToPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner is hidden even when the manager returned no list.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if ("com.mivorio.dev245803.app709073.Podcast28215.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	/**
	 * Creates the adapter on first use or hands the existing one the current list and cache store,
	 * scrolls to the row saved by savePlaybackState, and plays the first track if that was
	 * requested.
	 */
	private void refreshAdapter() {
		if (this.recyclerView != null) {
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			// The adapter is created with this activity as context and both click listeners, and
			// it may get a null cache store that the cache connection supplies later.
			if (adapter == null) {
				adapter = new PlaylistAdapter(
						this,
						this,
						this,
						playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast28215);
				this.recyclerView.setAdapter(adapter);
			}
			else {
				PlaylistAdapter podcastAdapter = (PlaylistAdapter) adapter;
				if (podcastAdapter != null) {
					podcastAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						podcastAdapter.setCacheStore(audioCacheService);
					}
				}
			}

			// scroll to the correct position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int firstVisibleIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleIndex);
				}
			}

			// start playing if requested
			if (needsActionRefresh && playlist != null && audioService != null) {
				boolean playlistIsLoaded = playlist.isSameAs(audioService.getPlaylist());
				// The first track starts when the player is stopped, or paused on a different
				// list; it is left alone while playing anything.
				boolean playerIsPlayingAnything =
						audioService.isStopped() || (audioService.isPaused() && !playlistIsLoaded);
				if (playerIsPlayingAnything) {
					int playIndex = 0;
					playTrackAt(playIndex);
				}

				needsActionRefresh = false;
			}
		}
	}

	/**
	 * Makes the index current, hands the list to the service and sends a play request that resumes
	 * from the cached position; nothing is sent when the adapter has no item at the index or the
	 * service is not bound.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter podcastAdapter = (adapter != null) ?
				(PlaylistAdapter) adapter :
				null;
		// The item comes from the adapter, which must hold the same list for the index to match.
		AudioItem playlistItem = (podcastAdapter != null) ?
				(AudioItem) podcastAdapter.getItem(index) :
				null;
		if (playlistItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			// play this item
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);

			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(playlistItem.uri);
				// A saved position of 0 or more is sent as SEEK_TO; rewind sets it to 0 so
				// playback starts from the beginning.
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", progress);
				}
			}
			startService(intent);

			// Cleared so the track-title view is looked up again on next use.
			trackTitleView = null;

			// The play intent doubles as the bind intent when no binding exists yet.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the list, stores its name as "REPEAT_MODE" in the
	 * shared preferences file named after SoundBoardActivity, and shows the message if one is
	 * given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences sharedPreferences =
				getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// The Toast is created once and reused; a null or empty message shows nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Builds the share line: title, then album, artist and formatted date in parentheses when
	 * present, then the uri, all wrapped in the localized "listening to" string; for example title
	 * "Ep 1" with artist "Ann" gives "Ep 1 (Ann) " followed by the uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String yearValue = item.date;
				boolean hasAlbumName = albumName != null && albumName.length() > 0;
				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasYear = yearValue != null && yearValue.length() > 0;
				message = item.title;
				// The first present field opens the list and later ones follow a comma; the date
				// is parsed by DateParser and shown abbreviated.
				if (hasAlbumName || hasArtistName || hasYear) {
					message += " (";
					if (hasAlbumName) {
						message += albumName;
						if (hasArtistName) {
							message += ", " + artistName;
						}
						if (hasYear) {
							message += ", " + DateUtils.formatDateTime(
									this,
									DateParser.parse(yearValue).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasArtistName) {
						message += artistName;
						if (hasYear) {
							message += ", " + DateUtils.formatDateTime(
									this,
									DateParser.parse(yearValue).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasYear) {
						message += DateUtils.formatDateTime(
								this,
								DateParser.parse(yearValue).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					message += ")";
				}

				if (message.length() > 0) {
					message += " ";
				}
				message += item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// An item without a title is described by its uri alone, and an item with neither
				// gives an empty message inside the wrapper.
				message = item.uri;
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Checks storage permission before setting an episode as a system sound; the request code is
	 * the ringtone type 1, 2 or 3 and the episode index is kept in pendingPermissionType for
	 * onRequestPermissionsResult.
	 */
	private void setAudioWithStoragePermission(int ringtoneType, int index) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionType = index;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, the user sees an explanation first, and OK then
			// requests the permission with the stored request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! after the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Podcast28215.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
							}
						});
			}
			else {
				// request the permission. The result will be received in onRequestPermissionResult().
				ActivityCompat.requestPermissions(
						Podcast28215.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// With permission already granted, the type code maps to RingtoneManager
			// TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and the pending fields are cleared
			// at once.
			switch (ringtoneType) {
				case 1:
					setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAs(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Checks that external storage is mounted and that the episode can become the given sound,
	 * then hands the item, the playlist folder and the type to SetRingtoneService; each refusal
	 * shows a toast naming the sound type.
	 */
	private void setAudioAs(int index, int ringtoneType) {
		boolean isPlayable = true;

		String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else if (playlist != null) {
			AudioItem item =
					(playlist.isValidIndex(index)) ?
							playlist.getItem(index) :
							null;
			if (item != null) {
				// Live streams have no file to save, so they are refused.
				if (item.source.isLive()) {
					isPlayable = false;

					String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
					String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				else {
					TelephonyManager telephonyManager =
							(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null) {
						// A device reporting PHONE_TYPE_NONE cannot take a ringtone, so only that
						// type is refused there; notification and alarm sounds continue.
						boolean isOnWifi = (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (isOnWifi && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							isPlayable = false;
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				// asynchronously attempt to save and set the ringtone
				if (isPlayable) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", item);
					// The folder lets the service locate asset episodes stored under the
					// playlist's folder.
					intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps RingtoneManager type values 1, 2 and 4 (ringtone, notification, alarm) to localized
	 * names, and throws IllegalArgumentException for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName;
		switch (ringtoneType) {
			case 1:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case 2:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case 4:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
		}
		return ringtoneTypeName;
	}
}
