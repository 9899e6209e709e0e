/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: one plays audio, the other manages the on-disk cache. onStart binds
 * both services and registers three broadcast receivers, and onStop saves the cache and releases
 * all of them, so every other method has to cope with audioService and audioCache being null.
 * loadItem fills the screen for a track index, and playCurrent picks local play, cached play,
 * streaming or a download from the item's kind, its cache state and the play mode. Broadcasts from
 * the player, the downloader and the cache feed state, position and progress back into the seek
 * bar, status text, play/pause buttons and menu items, and most handlers act only when the
 * broadcast names the episode on screen. The shown track index survives recreation through the
 * saved instance state under the key "Track".
 */
package com.mivorio.dev245803.app709073;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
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

import com.mivorio.dev245803.app709073.AudioService.PlaybackState;
import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast28210_Episode extends MivorioActivity {
	/**
	 * Shared by every instance of this screen; isParentReachable is its only user here.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();
	/**
	 * Gates the download, cancel and delete entries: onPrepareOptionsMenu hides all three while it
	 * is false, and onCreateContextMenu offers the two download entries only when it is true.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Flipped on every blinker tick and read before the flip, so successive ticks alternate
	 * between showing and hiding the current-time view.
	 */
	private boolean titleBlinkVisible;
	/**
	 * The four menu item fields stay null until onCreateOptionsMenu fills them, which is why each
	 * updater null-checks them before use.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Last toolbar colour reported by onToolbarSwatchReady; it is painted onto the header and
	 * music controls backgrounds.
	 */
	private int toolbarColor;
	/**
	 * The view fields below are looked up lazily on first use; onStop clears seekBar and
	 * statusTextView so the next start looks them up again.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * -1 means not yet resolved; onCreate fills it from ActivityRegistry, and loadItem uses it to
	 * name the activity.
	 */
	int themeIndex = -1;
	/**
	 * Index into playlist of the episode on screen, or -1 when none is loaded; only loadItem
	 * changes it, and only to an index whose item exists.
	 */
	private int trackIndex = -1;

	private boolean showShareAction = false;

	/**
	 * Taken from Podcast28210_PlaylistManager, or adopted from the audio service when that service
	 * already holds a matching playlist.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private boolean audioServiceBound;
	/**
	 * Set before bindService returns, so onStart does not bind a second time while a connection is
	 * still pending; onStop clears both flags together.
	 */
	private boolean audioServiceBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCache;
	private boolean audioCacheBound;
	/**
	 * Same pairing as the audio service flags, but for the cache service connection.
	 */
	private boolean audioCacheBindRequested;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Used by the play button and the context-menu play entry; onStart replaces this default with
	 * the user's preference each time the screen starts.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/**
	 * Runs the delayed status refresh that follows a cache deletion.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint applied to the play/pause icons and the text views; applyToolbarColor replaces it.
	 */
	private int iconColor = 0xdfffffff;

	/**
	 * Looks the seek bar up once and caches it; callers check the result and then use the seekBar
	 * field directly, relying on this call having set it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Returns the cache's status for file unless that status is NONE, in which case fallback is
	 * used; with no cache bound the status counts as NONE. Example: while playing, a cache status
	 * of STREAMING is shown as STREAMING, and NONE is shown as PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String file, CacheStatus fallback) {
		CacheStatus status = audioCache != null ? audioCache.getStatus(file) : CacheStatus.NONE;
		return status == CacheStatus.NONE ? fallback : status;
	}

	/**
	 * A swatchColor of -1 means no colour was supplied, so the colour comes from the text colour
	 * of the theme named by the toolbar_theme attribute. When that attribute resolves to 0,
	 * iconColor keeps its previous value. The play and pause icons and five text views are then
	 * repainted with it.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				iconColor = ThemeUtils.getTextColor(themedContext);
			}
		} else {
			iconColor = swatchColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its colours with iconColor.
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(iconColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(iconColor);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(iconColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(iconColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(iconColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * startService runs first so the service keeps running after this screen unbinds. When the
	 * service is not yet bound, the bind is requested and onServiceConnected refreshes the
	 * controls later; when it is already bound, the controls are refreshed right away.
	 */
	private void startAudioService(Intent serviceIntent) {
		startService(serviceIntent);

		if (!audioServiceBound) {
			audioServiceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackControls();
		}
	}

	/**
	 * Adds an entry only when no item with that id is already in the menu, so a repeated call
	 * cannot produce duplicate entries.
	 */
	private static void addContextMenuItem(ContextMenu parent, int id, int titleResId) {
		if (parent.findItem(id) == null)
			parent.add(Menu.NONE, id, Menu.NONE, titleResId);
	}

	/**
	 * STOPPED and READY clear the status line instead of showing text; every other status shows
	 * its own display text.
	 */
	private void showCacheStatus(CacheStatus status) {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusTextView.setText("");
			else
				statusTextView.setText(status.getDisplayText(this));
		}
	}

	/**
	 * Nothing happens without a playlist or with an out-of-range trackIndex. Local and asset items
	 * always play. Remote items must be downloadable and not live streams: if cached they play,
	 * otherwise STREAM mode streams them and the other modes start a download. A downloadable item
	 * with no bound cache only produces an error toast.
	 */
	private void playCurrent(PlaybackMode mode) {
		AudioItem item;
		Intent serviceIntent;
		String file;
		int seekToPosition;

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The service gets this playlist before the PLAY intent is sent, so the TRACK_INDEX
			// extra refers to the same list; player type 2 is passed both here and in the intent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and assets skip the cache checks. Playback starts from the seek bar
				// position, which is in milliseconds because loadItem sets its max to the duration
				// times 1000. Example: a bar at 90000 sends SEEK_TO 90000, which is 1:30 into the
				// track.
				if (item.isLocal() || item.isAsset()) {
					serviceIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);

					seekToPosition = getSeekPosition();
					serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekToPosition);

					// Stores the start position as the cache's saved progress, so reopening the
					// episode puts the seek bar back at the same place.
					if (audioCache != null)
						audioCache.setProgress(item.uri, seekToPosition);
					showCacheStatus(CacheStatus.PLAYING);
					startAudioService(serviceIntent);
				} else if (!item.isLiveStream()) {
					if (item.isDownloadable()) {
						if (audioCache != null) {
							// A cached copy is played from disk. The status reads STREAMING only
							// when the service's current item is this file and the service reports
							// that it is streaming; otherwise it reads PLAYING.
							if (audioCache.isCached(item.uri)) {
								serviceIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);

								seekToPosition = getSeekPosition();
								serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekToPosition);

								audioCache.setProgress(item.uri, seekToPosition);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming()) {
									showCacheStatus(CacheStatus.STREAMING);
								} else {
									showCacheStatus(CacheStatus.PLAYING);
								}
								startAudioService(serviceIntent);
							} else if (mode == PlaybackMode.STREAM) {
								serviceIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);

								seekToPosition = getSeekPosition();
								serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekToPosition);

								audioCache.setProgress(item.uri, seekToPosition);
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingFromCache()) {
									showCacheStatus(CacheStatus.PLAYING);
								} else {
									showCacheStatus(CacheStatus.STREAMING);
								}
								startAudioService(serviceIntent);
							} else if (canDownload(item.uri)) {
								file = item.uri;
								if (file != null && file.length() > 0) {
									// The download needs external storage; without it the user
									// only gets a toast and the cache is not touched.
									if (CachePreferences.isExternalStorageAvailable()) {
										audioCache.setProgress(item.uri, getSeekPosition());
										if (!audioCache.download(file, false, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Swaps which of play and pause is visible, and points the click listener of the whole buttons
	 * area at the matching action, so a tap anywhere in that area toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False while the file is queued, downloading, downloaded or playing, and also when no cache
	 * is bound; any other status, NONE included, allows a download.
	 */
	private boolean canDownload(String file) {
		CacheStatus cacheStatus;
		if (audioCache != null) {
			cacheStatus = audioCache.getStatus(file);
			return cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING
					&& cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
		}

		return false;
	}

	/**
	 * Does nothing when there is no playlist or no item at index, so an invalid index leaves the
	 * screen and trackIndex unchanged. Otherwise it fills the title, position, date, description,
	 * cache status, saved position and duration, refreshes the menu items, and copies the
	 * service's playback state onto the controls.
	 */
	private void loadItem(int index) {
		if (playlist != null) {
			int length;
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;

				String title = item.title;
				String description = item.description;
				String dateString = "";
				// A date that DateParser can read is shown relative to now, abbreviated, and to
				// minute resolution; a date it cannot read is shown as the raw string; an empty or
				// missing date hides the date line.
				if (item.date != null && item.date.length() > 0) {
					Date d = DateParser.parse(item.date);
					Date now = new Date();
					if (d != null) {
						dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateString = item.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(title);


                TextView trackText = (TextView) findViewById(R.id.track_text);
				String trackString;
				// Position text is one-based. Example: index 0 in a 12-item playlist formats
				// x_of_y with 1 and 12.
				if (this.trackIndex != -1 && playlist != null) {
					trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateString);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else if (dateTextView != null) {
					dateTextView.setVisibility(View.GONE);
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					if (description != null) {
						descriptionText.setText(description);
					} else {
						descriptionText.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				String artistString = "";
				length = artistString.length();
				if (0 < length) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(artistString);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// Shows the cache status first, then moves the seek bar to the position the cache
				// last saved for this item.
				refreshCacheStatus(item.uri);
				restoreDownloadProgress(item.uri);

				// Item durations are in seconds and the seek bar is in milliseconds. Example: 1800
				// seconds gives a bar max of 1800000 and a total of
				// TimeFormatter.formatSeconds(1800). A zero or unknown duration leaves the
				// previous max and total text in place.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				updateGotoMenuItem();
				updateDownloadMenuItems();

				// Applies the service's current playback state to the buttons, blinker and status
				// line in the same way AudioServiceReceiver does for a STATE_CHANGED broadcast.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					PlaybackState playbackState = audioService.getPlaybackState();
					if (playbackState == PlaybackState.Playing) {
						updatePlaybackControls();
						startTitleBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopTitleBlink();
						showCacheStatus(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startTitleBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startTitleBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable()
									&& (audioCache == null || !audioCache.isCached(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}

				String activityTitle = getActivityTitleForAnalytics();
				String activityType = "Podcast (" + ActivityRegistry.getActivityName(this, themeIndex) + ")";
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * False when no cache is bound.
	 */
	private boolean isQueuedOrDownloading(String file) {
		CacheStatus cacheStatus;
		if (audioCache != null) {
			cacheStatus = audioCache.getStatus(file);
			return cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING;
		}

		return false;
	}

	/**
	 * Stricter than isPlaylistActive: the service must also be on the track shown here.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * Null and empty strings never match, so an empty result from getCurrentFile, meaning nothing
	 * is loaded, cannot match an empty broadcast extra.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Acts only when the service is on this exact track. PAUSED is written to the cache before the
	 * PAUSE intent goes out, so cache status and UI agree even before the service broadcasts its
	 * new state.
	 */
	private void pausePlayback() {
		Intent serviceIntent;

		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
				if (audioCache != null) {
					audioCache.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}

				serviceIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(serviceIntent);
			}
		}
	}

	private void setStatusMessage(String value) {
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setText(value);
	}

	/**
	 * Seek bar progress in milliseconds, or 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void refreshCacheStatus(String path) {
		if (audioCache != null) {
			CacheStatus cacheStatus = audioCache.getStatus(path);
			showCacheStatus(cacheStatus);
		}
	}

	/**
	 * Returns the shown item's uri, or an empty string when there is no playlist or no item at
	 * trackIndex.
	 */
	private String getCurrentFile() {
		AudioItem item;
		if (playlist != null) {
			item = playlist.getItem(trackIndex);
			return item != null ? item.uri : "";
		}
		return "";
	}

	/**
	 * Reads the playback position the cache saved for path and moves the seek bar and current-time
	 * label there; a position of 0 or less leaves both unchanged.
	 */
	private void restoreDownloadProgress(String path) {
		if (audioCache != null) {
			int progressPosition = audioCache.getProgress(path);
			if (progressPosition > 0 && getSeekBar() != null) {
				seekBar.setProgress(progressPosition);
				setCurrentTime(TimeFormatter.formatTime(progressPosition));
			}
		}
	}

	/**
	 * The item is visible only when the service is bound, an episode is loaded, the service holds
	 * this playlist, and the playlist's current track is not the one shown. The menu is
	 * invalidated only when visibility actually changes.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			boolean oldVisible = gotoCurrentTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (oldVisible != newVisible) {
				gotoCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * Works out each download-related item's visibility and invalidates the menu once, and only if
	 * something changed. The invalidation makes onPrepareOptionsMenu run again, and that method
	 * recomputes the same items and also applies downloadEnabled.
	 */
	private void updateDownloadMenuItems() {
		boolean dirty = false;
		boolean newVisible;
		String currentFile;
		if (audioCache != null && playlist != null) {
			currentFile = getCurrentFile();
			AudioItem currentItem = playlist.getItem(trackIndex);
			// Download and cancel are both limited to downloadable items that are not cached yet.
			boolean canEnable = currentItem != null
					&& currentItem.isDownloadable() && !audioCache.isCached(currentFile);

			if (downloadItem != null) {
				boolean oldVisible = downloadItem.isVisible();
				newVisible = canEnable && canDownload(currentFile);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					dirty = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, this shows cancel only while the status is
				// DOWNLOADING, not while it is QUEUED.
				newVisible = canEnable && (audioCache != null
						&& audioCache.getStatus(currentFile) == CacheStatus.DOWNLOADING);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					dirty = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				newVisible = currentItem != null && currentItem.isDownloadable() && audioCache.isCached(currentFile);
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					dirty = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				dirty = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				dirty = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				dirty = true;
			}
		}

		if (dirty)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTime(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Resets both the bar and the current-time label, so the label never shows a stale position.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * When the service is prepared and on this track, the bar follows the service's live duration
	 * and position, and a poll is scheduled if it is playing. Otherwise the bar shows the position
	 * the cache saved. Nothing happens without a bound service or a seek bar, and the buttons show
	 * pause only for the active track.
	 */
	private void updatePlaybackControls() {
		int position;
		int duration;
		boolean active;
		boolean isPlaying;
		int progressPosition;
		AudioItem audioItem;

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			active = playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& audioService.currentTrackIndex == this.trackIndex;

			if (audioService.isPrepared() && active) {
				// The service's duration replaces the max that loadItem derived from
				// item.duration, since both are in milliseconds once the player is prepared.
				seekBar.setMax(audioService.getDuration());
				position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatTime(duration));
				else
					setTotalTime("0:00");

				// Starts the once-per-second poll done by progressRunnable; a paused service gets
				// this single update and no poll.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			} else {
				audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(trackIndex);
				if (audioCache != null && audioItem != null) {
					progressPosition = audioCache.getProgress(audioItem.uri);
					if (progressPosition > 0) {
						seekBar.setProgress(progressPosition);
						setCurrentTime(TimeFormatter.formatTime(progressPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on every refresh. Only drags by the user count: the service
			// seeks only when it is on this track, while the time label and the cache's saved
			// progress are updated in every case, so a later play starts where the user let go.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					boolean active;
					if (fromUser && audioService != null) {
						active = playlist != null && playlist.isSameAs(audioService.getPlaylist())
								&& audioService.currentTrackIndex == trackIndex;

						if (active) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCache != null)
							audioCache.setProgress(getCurrentFile(), progress);
					}
				}
			});

			// A service playing another track still counts as not playing here, so this screen
			// keeps showing its play button.
			isPlaying = audioService.isPlaying() && active;
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void stopTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}

	private void startTitleBlink() {
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run flips the current-time view between visible and invisible; titleBlinkVisible
	 * decides which way the next run goes.
	 */
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (titleBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});


	/**
	 * Polls the service once per second: while playing or paused it copies the position onto the
	 * bar if the service is on this track, and it posts itself again only while playing. Pausing
	 * therefore ends the loop after one last update.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			int position;
			boolean active;

			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				active = playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& audioService.currentTrackIndex == trackIndex;

				if (active) {
					position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);

			}
		}
	};

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Plays with the play mode read from preferences in onStart.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playCurrent(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Attaches the click listeners and context menus to the play and pause buttons, and the
	 * context menu to the buttons area, then resolves themeIndex, restores the track index, loads
	 * the ad banner and applies the theme's text colour, since -1 means no swatch yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast28210_activity_title);

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (themeIndex == -1) {
			themeIndex = ActivityRegistry.getActivityId(this, "com.mivorio.dev245803.app709073.Podcast28210");
		}

		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 when the key is missing; onSaveInstanceState always writes
			// it.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadItem(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28210_PlaylistManager.getLoadedPlaylist();
				loadItem(itemIndex);
			}
		}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		applyToolbarColor(-1);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Builds the entries from the current state. Downloadable items that are not cached get
	 * download, cancel, stream, pause and stop entries; anything else gets play, pause and stop.
	 * Rewind is added when the seek bar is past 0, and delete when the file is cached. With no
	 * cache or no playlist only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			AudioItem audioItem;

			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache != null && playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioCache.isCached(getCurrentFile())) {
					if (downloadEnabled && canDownload(getCurrentFile())) {
						addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

						addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentFile()))
						addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused.
					boolean canStream = false;
					String filePath = getCurrentFile();
					if (audioCache != null) {
						CacheStatus cacheStatus = audioCache.getStatus(filePath);
						canStream = cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING
								&& cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING
								&& cacheStatus != CacheStatus.PAUSED;
					}

					if (canStream)
						addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				if (seekBar != null && seekBar.getProgress() > 0) {
					addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCache.isCached(getCurrentFile())) {
					addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Handles the ids added in onCreateContextMenu. When the cache service is not bound, download
	 * and delete are sent as intents to AudioCacheService, with the uri in FROM_URI and, for
	 * downloads, the autoplay flag in AUTOPLAY.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, true);
				} else {
					intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
					startService(intent);
				}

				String activityTitle = getActivityTitleForAnalytics();
				return true;
			case 12:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, false);
				} else {
					intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI",
							getCurrentFile());
					intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			// Cancelling needs the bound cache; with no cache this entry does nothing.
			case 13:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}

				return true;
			case 14:
				playCurrent(PlaybackMode.STREAM);
				activityTitle = getActivityTitleForAnalytics();
				return true;
			case 15:
				playCurrent(playMode);
				activityTitle = getActivityTitleForAnalytics();
				return true;
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Rewinds the service and clears the saved progress of the playlist's current item.
			// The seek bar on screen is reset only when it shows that same active track.
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCache.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentFile());
				} else {
					intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * A toolbarColor of -1 leaves the header and controls backgrounds untouched; contentTextColor
	 * goes to applyToolbarColor, where -1 falls back to the theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contentTextColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);

			LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null)
				header.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarColor(contentTextColor);
	}

	/**
	 * Keeps references to the items that later updates toggle. The share item is either pinned to
	 * the toolbar with a share icon or removed from the menu, depending on showShareAction.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.podcast_episode_options_menu, optionsMenu);

		gotoCurrentTrackItem = optionsMenu.findItem(R.id.goto_current_track);

		downloadItem = optionsMenu.findItem(R.id.download);
		cancelDownloadItem = optionsMenu.findItem(R.id.cancel_download);
		deleteItem = optionsMenu.findItem(R.id.delete);

		if (showShareAction) {
			MenuItem shareItem = optionsMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, optionsMenu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serviceIntent;
		int currentTrackIndex;

		switch (item.getItemId()) {
			// Jumps to the playlist's current track; -1 means the playlist has no current track,
			// which produces a toast instead.
			case R.id.goto_current_track:
				if (playlist != null) {
					currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadItem(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				if (audioCache != null) {
					audioCache.download(getCurrentFile(), false, false);
				} else {
					serviceIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI",
							getCurrentFile());
					serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}

				return true;
			case R.id.cancel_download:
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}

				return true;
			case R.id.delete:
				if (audioCache != null) {
					audioCache.deleteCachedFile(getCurrentFile());
				} else {
					serviceIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFile());
					startService(serviceIntent);
				}

				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCache.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistActive()) {
					serviceIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			// Builds the text as title, then an optional parenthesised list of artist, album and
			// formatted date, then the uri. Example: title "Ep 5", artist "Host", no album, a
			// readable date gives "Ep 5 (Host, <date>) <uri>"; with no artist, album or date it
			// gives "Ep 5 <uri>". Without a playlist only the screen title is shared.
			case R.id.share:
				String audioFile = "";
				String subject = getTitle().toString();
				String title = subject;
				String artist = "";
				String album = "";
				String dateString = "";
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						title = audioItem.title;
						artist = audioItem.artist;
						album = audioItem.album;
						dateString = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateString != null && dateString.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							title += " (";
							if (hasArtist) {
								title += artist;
								if (hasAlbum)
									title += ", " + album;
								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this,
												date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								title += album;
								if (hasDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										title += ", " + DateUtils.formatDateTime(this,
												date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.uri;
						audioFile = title;
					}
				} else {
					audioFile = subject;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Sent as plain text through ACTION_SEND, with audioFile filled into the
				// listening_to string.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, audioFile));
				startActivity(intent);
				return true;

			case R.id.preferences:
				Intent intentPrefs = new Intent(this, PodcastPreferences.class);
				startActivity(intentPrefs);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Recomputes every managed item each time the menu is shown. Go-to-current is visible when the
	 * service holds this playlist and the playlist's current track exists and differs from the
	 * shown one. The download items also need downloadEnabled, and cancel covers both queued and
	 * running downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu) {
		boolean newVisible;
		int currentTrackIndex;
		boolean isActive;
		AudioItem audioItem;
		String currentFile;

		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				isActive = playlist.isSameAs(audioService.getPlaylist());
				currentTrackIndex = playlist.getCurrentIndex();
				newVisible = isActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
				gotoCurrentTrackItem.setVisible(newVisible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCache != null && playlist != null) {
			currentFile = getCurrentFile();
			audioItem = playlist.getItem(trackIndex);
			boolean itemIfNotCached = audioItem != null && audioItem.isDownloadable() && !audioCache.isCached(currentFile);
			if (downloadItem != null) {
				newVisible = itemIfNotCached && canDownload(currentFile);
				downloadItem.setVisible(newVisible);
			}

			if (cancelDownloadItem != null) {
				newVisible = itemIfNotCached && isQueuedOrDownloading(currentFile);
				cancelDownloadItem.setVisible(newVisible);
			}

			if (deleteItem != null) {
				newVisible = audioItem != null && audioItem.isDownloadable() && audioCache.isCached(currentFile);
				deleteItem.setVisible(newVisible);
			}
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(optionsMenu);
	}

	/**
	 * setIntent makes later getIntent calls see this intent. The loaded playlist replaces the
	 * current one only when it exists, and the item is loaded only when TRACK_INDEX is present.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist selectedPlaylist = Podcast28210_PlaylistManager.getLoadedPlaylist();
			if (selectedPlaylist != null) {
				playlist = selectedPlaylist;
			}

			int itemIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (itemIndex != -1) {
				loadItem(itemIndex);
			}
		}
	}

	/**
	 * Read back in onCreate, so recreation reopens the same episode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Gets the playlist and loads the saved or requested episode, then reads the play mode, binds
	 * both services if they are neither bound nor pending, and registers the three receivers. Each
	 * receiver's filter adds the DEFAULT category.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Intent intent;

		if (playlist == null) {
			playlist = Podcast28210_PlaylistManager.getLoadedPlaylist();

			playlist = Podcast28210_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				loadItem(trackIndex);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					int itemIndex = startIntent.getIntExtra("TRACK_INDEX",
							-1);
					if (itemIndex != -1) {
						loadItem(itemIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;

			// The START action and player type 2 ride on the bind intent; BIND_AUTO_CREATE creates
			// the service if it is not running.
			intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;

			intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, intentFilter);
		}

		// bindService connects asynchronously, so audioService is normally still null here; the
		// same refresh runs again from onServiceConnected once the connection arrives.
		updatePlaybackControls();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the cache to the same file name the cache connection loads, directly or through a
	 * SAVE_CACHE intent when the service is not bound. Then it unbinds both services, including
	 * binds still pending, unregisters all three receivers and drops the cached views so the next
	 * onStart starts clean.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Intent intent;

		if (audioCache != null) {
			audioCache.saveCache("Podcast28210_cache.dat");
		} else {
			intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME",
					"Podcast28210_cache.dat");
			startService(intent);
		}

		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCache = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		statusTextView = null;
		seekBar = null;
	}

	/**
	 * Reconciles playlists on connect. An empty service playlist takes this one; a matching one
	 * replaces the local instance with the service's; a different one is replaced only when it is
	 * not preparing, playing or paused, so another screen's running playback is kept. With no
	 * local playlist, the service's is adopted when its player type is 2 and its class name fields
	 * match this class, and its current track is loaded.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get(); // the binder holds a reference to the service
			if (audioService != null) {
				audioServiceBound = true;
				updatePlaybackControls(); // update seek bar

				if (playlist != null) {
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist == null || newPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
					} else {
						PlaybackState playbackState = newPlaylist.playbackState;
						if (playbackState != PlaybackState.Preparing
								&& playbackState != PlaybackState.Playing
								&& playbackState != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}

					supportInvalidateOptionsMenu();

					// When the service is paused on the track shown here, the blinker is switched
					// to its paused behaviour just as for a Paused broadcast.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == PlaybackState.Paused) {
							AudioItem newAudioItem = playlist.getCurrentItem();
							if (newAudioItem != null && newAudioItem.isSameAs(audioService.getCurrentItem())) {
								stopTitleBlink();
							}
						}
					}
				} else {
					Playlist newPlaylist = audioService.getPlaylist();
					if (newPlaylist != null && newPlaylist.size() > 0) {
						if (audioService.getPlayerType() == 2) {
							String episodeClassName = getClass().getName();
							if (episodeClassName.equals(newPlaylist.itemClassName) || episodeClassName.contains(newPlaylist.classNamePart)) {
								playlist = newPlaylist;
								loadItem(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// The requested flag stays set, so onStart does not rebind after a drop, and onStop still
		// unbinds.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Loads the cache file onStop saves to. The shown item's status is refreshed, and its saved
	 * position is restored only when the service is not playing that track, so it cannot overwrite
	 * the live position that updatePlaybackControls shows.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCache = (AudioCacheService) binder.serviceReference.get(); // the binder holds a reference to the service
			audioCacheBound = true;

			if (audioCache != null) {
				audioCache.loadCache("Podcast28210_cache.dat");
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						refreshCacheStatus(audioItem.uri);
						if (audioService != null) {
							boolean active = playlist.isSameAs(audioService.getPlaylist())
									&& audioService.currentTrackIndex == trackIndex;
							if (!active)
								restoreDownloadProgress(audioItem.uri);
						} else {
							restoreDownloadProgress(audioItem.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			audioCache = null;
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28210_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities are read from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared NavigationHelper with the key "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, each only for the
	 * file on screen; every handled case ends by refreshing the download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filePath;
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action)) {
				filePath = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0) {
					if (filePath.equals(getCurrentFile())) {
						long progressBytes = intent.getLongExtra(
								"com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra(
								"com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0);
						// A positive total shows "x of y" text and a progress bar, with both byte
						// counts converted by TimeFormatter.toProgressUnits for the int-based
						// ProgressBar. The bar hides once progress reaches the total. A total of 0
						// means the size is unknown, so only the downloaded byte count is shown.
						if (totalBytes > 0) {
							setStatusMessage(TimeFormatter.formatProgress(context, progressBytes,
									totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < total
										? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
									context.getString(R.string.downloading_x_bytesize)));
						}

						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action)) {
				filePath = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0) {
					if (filePath.equals(getCurrentFile())) {
						showCacheStatus(CacheStatus.CANCELLED);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);

						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action)) {
				filePath = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (filePath != null && filePath.length() > 0) {
					if (filePath.equals(getCurrentFile())) {
						String message = intent.getStringExtra(
								"com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");

						// A non-empty error text from the broadcast is shown; otherwise the
						// generic ERROR status text is used.
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							showCacheStatus(CacheStatus.ERROR);
						}

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null)
							downloadProgress.setVisibility(View.GONE);

						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts that name the file on screen, matched through FROM_URI, or FILE
	 * for STATUS_CHANGE. LOADED is matched by the cache file name instead, since it concerns the
	 * whole cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
				if (cacheFilename != null) {
					if (cacheFilename.equals("Podcast28210_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(getCurrentFile())) {
							updateDownloadMenuItems();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(getCurrentFile())) {
							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							if (downloadProgress != null)
								downloadProgress.setVisibility(View.GONE);

							updateDownloadMenuItems();

							// With AUTOPLAY set, the finished download starts playing. The cache
							// records PLAYING, plus the live position when the service is on this
							// track, and the PLAY intent carries no SEEK_TO.
							boolean autoPlay = intent
									.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
							if (autoPlay) {
								Intent serviceIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY",
										null, getApplicationContext(), AudioService.class);
								showCacheStatus(CacheStatus.PLAYING);
								if (fromUri != null && audioCache != null && playlist != null) {
									int progress = isCurrentTrackActive()
											? audioService.getPosition() : -1;
									if (progress != -1) {
										audioCache.setProgressStatus(fromUri, progress, CacheStatus.PLAYING);
									} else {
										audioCache.setStatus(fromUri, CacheStatus.PLAYING);
									}
								}

								serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
								startAudioService(serviceIntent);
							} else {
								// Without autoplay, the cache records DOWNLOADED, again keeping
								// the live position when the service plays this track.
								showCacheStatus(CacheStatus.DOWNLOADED);
								if (fromUri != null && audioCache != null && playlist != null) {
									int progress = isCurrentTrackActive() ? audioService.getPosition() : -1;
									if (progress != -1) {
										audioCache.setProgressStatus(fromUri, progress, CacheStatus.DOWNLOADED);
									} else {
										audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
									}
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows the deleted message, then after 4500 ms replaces it with the service's
				// play or pause state, or else the cache's status, and refreshes the menu; a toast
				// also confirms the deletion.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(getCurrentFile())) {
							setStatusMessage(context.getString(R.string.status_deleted));
							if (handler != null) {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (audioService != null) {
											if (audioService.isPlaying()) {
												showCacheStatus(CacheStatus.PLAYING);
											} else if (audioService.isPaused()) {
												showCacheStatus(CacheStatus.PAUSED);
											} else if (audioCache != null) {
												showCacheStatus(audioCache.getStatus(getCurrentFile()));
											}
										} else {
											if (audioCache != null) {
												showCacheStatus(audioCache.getStatus(getCurrentFile()));
											}
										}

										updateDownloadMenuItems();
									}
								}, 4500);
							}

							Toast.makeText(Podcast28210_Episode.this,
									context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(getCurrentFile())) {
							showCacheStatus(CacheStatus.CANCELLED);
							updateDownloadMenuItems();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(getCurrentFile())) {
							String message = intent.getStringExtra(
									"com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
							if (message != null && message.length() > 0) {
								setStatusMessage(context.getString(R.string.error_message, message));
							} else {
								showCacheStatus(CacheStatus.ERROR);
							}

							updateDownloadMenuItems();
						}
					}
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				// Enum.valueOf throws IllegalArgumentException for a status name that matches no
				// CacheStatus constant; a missing STATUS extra is skipped.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
				if (fromUri != null) {
					if (fromUri.length() > 0) {
						if (fromUri.equals(getCurrentFile())) {
							String statusString = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
							if (statusString != null) {
								CacheStatus status = CacheStatus.valueOf(statusString);
								showCacheStatus(status);

								updateDownloadMenuItems();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors the player's broadcasts onto this screen. State changes count as this episode only
	 * for player type 2, when the playlist's current track is the shown one and the broadcast item
	 * isSameAs the playlist's current item. Any other state change resets the bar and shows the
	 * play button.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AudioItem audioItem;
			String action = intent.getAction();
			boolean isCurrentFile = false;
			if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
				audioItem = intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null) {
					if (audioItem != null && playlist.getCurrentIndex() == trackIndex) {
						if (audioItem.isSameAs(playlist.getCurrentItem())) {
							isCurrentFile = true;
						}
					}
				}

				if (isCurrentFile) {
					// PlaybackState.valueOf needs the STATE extra to name a constant; a null or
					// unknown name makes it throw.
					PlaybackState playbackState = PlaybackState.valueOf(stateString);
					updatePlayPauseButtons((playbackState == PlaybackState.Playing));

					if (playbackState == PlaybackState.Playing) {
						updatePlaybackControls();
						startTitleBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING));
					} else if (playbackState == PlaybackState.Paused) {
						stopTitleBlink();
						showCacheStatus(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startTitleBlink();
						showCacheStatus(resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						startTitleBlink();
						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable()
									&& (audioCache == null || !audioCache.isCached(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// Only a move into Playing can change the playlist's current track, so only
					// then is the go-to-current item re-evaluated.
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startTitleBlink();
				}
			} else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates name their file in the FILE extra; the new position goes to the
				// bar, the time label and the cache's saved progress.
				String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
				if (isCurrentFile(fromUri)) {
					int progress = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
					if (audioCache != null) {
						audioCache.setProgress(fromUri, progress);
					}
				}
			} else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track; -1 is the default when the extra is
				// missing, and the same index is ignored.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex) {
					loadItem(newTrackIndex);
				}
			} else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
				// Shown only while the service is bound.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}
}
