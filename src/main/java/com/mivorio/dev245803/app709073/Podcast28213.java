/*
 * Shows a list of episodes in a RecyclerView and drives their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. onCreate either builds the
 * playlist from resource arrays or asks the PlaylistManager service to load a saved JSON copy. The
 * manager answers through broadcasts, and PlaylistManagerReceiver then stores the playlist, hands
 * it to the audio service and redraws the rows. onStart binds both services and registers the
 * receivers, and onStop saves, unbinds and unregisters, so the two must stay paired. Context menu
 * choices carry a group id for the action and an item id for the row. The track info dialog and
 * ringtone saving each run through several steps that share activity fields.
 */
package com.mivorio.dev245803.app709073;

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
import android.graphics.Color;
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

public class Podcast28213 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed dialog ids; onCreateDialog and onPrepareDialog switch on them, and
	 * GETTING_TRACK_INFO_DLOG stays up while a background task fetches the details that
	 * TRACK_INFO_DLOG then shows.
	 */
	private static final int TRACK_INFO_DLOG = 2;
	private static final int GETTING_TRACK_INFO_DLOG = 3;

	/**
	 * Static, so every instance shares one helper; it is used only by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper =
			new MivorioActivity.NavigationHelper();


	/**
	 * -1 means not read yet; onCreate fills it from ActivityRegistry, and the share paths pass it
	 * to getActivityName for their fallback text.
	 */
	int themeColor = -1;
	/**
	 * True when the track resources must be expanded by the PlaylistManager service; onStop then
	 * saves the playlist and onRestart reloads it. It is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next audio service connection or refreshList starts the first track and then
	 * clears the flag; onCreate resets it to false.
	 */
	private boolean playlistLoadPending;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The bound and requested flags come in pairs. The requested flag is set before bindService so
	 * a second onStart does not bind twice, and onStop unbinds when either flag is set, even if
	 * the connection has not arrived yet.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private CacheStore cacheList;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Newest CacheSyncTask; each service connection or cache LOADED broadcast replaces it, and
	 * onStop cancels whichever one is current.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Gates the download entries (groups 11 and 12) that onCreateItemContextMenu offers.
	 */
	private static boolean downloadsAllowed = false;

	/**
	 * Track info texts: showTrackInfo fills them, onPrepareDialog shows the non-empty ones, and
	 * onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; onContextItemSelected sets it before showing the
	 * progress dialog, and finishing or cancelling the fetch clears it. It is saved as a
	 * Parcelable, so a fetch that was running when the activity was recreated is started again.
	 */
	AudioItem pendingTrack;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, read from the live view on save and applied again
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Volatile, so a write from another thread is seen; hasNewHtml treats a uri equal to it as
	 * already tried, and a live track with that uri gets empty metadata without a fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog is open; OK or cancel clears it, and onCreate uses it to
	 * choose a zero max age when reloading.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	private boolean retainingInstance;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * -1 means no ringtone request is waiting. The request code is 1, 2 or 3 for ringtone,
	 * notification or alarm. Despite its name, pendingRingtoneType holds the playlist index from
	 * the context menu, which saveAsSound reads as itemIndex.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private String statusText;
	/**
	 * refreshNeeded keeps the refresh menu item; progressWhenReady records a spinner that was
	 * asked for before the menu existed, so onCreateOptionsMenu can show it later.
	 */
	private boolean refreshNeeded;
	private boolean progressWhenReady;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	/**
	 * Replaced in onStart by the play mode stored in the podcast preferences.
	 */
	private PlaybackMode audioSourceType = PlaybackMode.STREAM;
	private Toast toast = null;

	private int lastRotation = -1;

	private int stateMask = -536870913;

	private int stateMaskSaved = stateMask;

	private boolean audioServiceBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Gate the ringtone, notification, alarm and share actions; onContextItemSelected checks them
	 * before groups 1 to 4 act, and the share flag also decides whether that entry is added to the
	 * menu.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareOptionVisible = false;

	/**
	 * Flipped on each blinkTimer run, so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so showTrackInfo and
	 * the info fallbacks can post view and dialog work from a task callback.
	 */
	private final Handler handler = new Handler();

	
	/**
	 * Builds share text from the item's title, then artist, album and formatted date in brackets,
	 * then its uri. For example, title "Ep", artist "Ann" and album "Live" give "Ep (Ann, Live) "
	 * followed by the uri. A missing title gives the uri alone, and a null item passes an empty
	 * string into listening_to.
	 */
	private String describeTrack(AudioItem pendingTrack) {
		String trackId = "";

		if (pendingTrack != null) {
			
			String title = pendingTrack.title;

			if (title == null || title.length() == 0) {
				String path = pendingTrack.uri;
				if (path!=null && path.length() > 0) {
					trackId = pendingTrack.uri;
				}
			} else {
				trackId = title;
				String artist = pendingTrack.artist;
				String album = pendingTrack.album;
				String date = pendingTrack.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasArtist || hasAlbum || hasDate) {
					trackId += " (";

					// The first present field among artist, album and date opens the bracket and
					// later ones follow after a comma, so album "Live" plus a date gives "(Live,
					// <date>)".
					if (hasArtist) {
						trackId += artist;
						if (hasAlbum) {
							trackId += ", " + album;
						}
						if (hasDate) {
							// The raw date text goes through DateParser, and DateUtils formats it
							// as an abbreviated date with no time.
							trackId += ", " + DateUtils.formatDateTime(this, DateParser.parse(pendingTrack.date).getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						trackId += album;
						if (hasDate) {
							trackId += ", " + DateUtils.formatDateTime(this, DateParser.parse(pendingTrack.date).getTime(),
									DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						trackId += DateUtils.formatDateTime(this, DateParser.parse(pendingTrack.date).getTime(),
								DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					trackId += ")";
				}
				// The title is non-empty on this branch, so a space always separates the
				// description from the uri.
				if (trackId.length() > 0) {
					trackId += " ";
				}
				trackId += pendingTrack.uri;
			}
		}

		return getString(R.string.listening_to, trackId);
	}

	/**
	 * Stores the request first so the dialog buttons and onRequestPermissionsResult can find it.
	 * If storage access is already granted it saves at once and clears the pending values. If
	 * Android wants a rationale it shows one, and the positive button requests the permission.
	 * Otherwise it requests the permission directly. The request code is the ringtone command,
	 * which onRequestPermissionsResult maps back to a sound type.
	 */
	private void checkStoragePermission(final int ringtoneCmd, int ringtoneType) {

		pendingRequestCode = ringtoneCmd;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {

							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingRequestCode and not ringtoneCmd, since the dialog
								// can outlive this call; a cancel or negative answer resets both
								// fields.
								ActivityCompat.requestPermissions(Podcast28213.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

						}
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneCmd);
			}
		} else {
			// Commands 1, 2 and 3 map to ringtone, notification and alarm types; any other command
			// saves nothing, but still clears the pending values below.
			switch (ringtoneCmd) {
				default:
					break;
				case 1:
					saveAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					saveAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					saveAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * On connection the activity takes the service object from the binder. If the service has no
	 * playlist, it gets ours and is told to auto-play. If it already holds the same playlist, the
	 * activity adopts the service's instance, so index and state changes made by the service show
	 * in the list. A cache sync then runs, and a pending load plays track 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder<?> binder = (ServiceBinder<?>) service;
			// The null check below covers a reference that yields nothing.
			audioService = (AudioService)binder.serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else {
					// isSameAs compares playlists rather than objects, and a different playlist is
					// left alone in the service: the activity keeps its own, and isPlayingPlaylist
					// then stays false.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Re-syncs the cache statuses now that the player state is known.
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}

				if (playlistLoadPending) {
					playTrackAt(0);
					playlistLoadPending = false;
				}
			}

			// goto_current_track visibility depends on audioService, so the menu is prepared
			// again.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * On connection the cache service switches to this screen's cache file, gets the adapter as
	 * its cache store and starts a sync. The file also arrives later as a LOADED broadcast, which
	 * runs one more sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder<?> binder = (ServiceBinder<?>) service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchCache("Podcast28213_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					audioService.setAutoPlay(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(audioCacheService);
			}

			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		// Clears the adapter's store so the rows stop asking a disconnected service for status.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheList = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}
	};


	/**
	 * True only when the service exists and holds a playlist that isSameAs ours; it gates every
	 * AudioServiceReceiver action and decides whether prev and next go to the service or move the
	 * local index.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Android 6.0 (API 23) and later need the user to grant Settings.System write access; on
	 * earlier versions the check always passes.
	 */
	private boolean canWriteSettings() {
		boolean can;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		} else {
			can = true;
		}
		return can;
	}

	/**
	 * Stores the request, then asks the user; the positive button opens the system write-settings
	 * screen for this package with request code 50. onActivityResult then checks again and
	 * continues to the storage permission with the stored values. Negative, other buttons and
	 * cancel clear them.
	 */
	private void requestWriteSettingsPermission(final int ringtoneCmd, int ringtoneType) {
		pendingRequestCode = ringtoneCmd;
		pendingRingtoneType = ringtoneType;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {

					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
						startActivityForResult(settingsIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;

				}
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);

	}

	/**
	 * Each run flips the current time label between visible and invisible.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time label. A position of -1 is still given
	 * to the seek bar, but the label shows "0:00". The runnable posts itself again every 1000 ms
	 * only while the service is playing, so pausing ends the loop, as does onStop clearing
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(pos));
						}
					} else {
						seekBar.setProgress(pos);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Drops every broadcast unless the service is playing our playlist. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message in the
	 * track title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {

				if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {

					String state = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
					int type = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(pos));
						}
					}

				} else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {

					String msg = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
					if (msg != null) {
						setStatusText(msg);
					}
				}

			}
		}
	}

	/**
	 * Follows cache service events. Status changes redraw the rows, and a finished or
	 * already-cached download marked AUTOPLAY starts playing if its uri is in our playlist.
	 * Deletions of our tracks show a toast, and loading our cache file runs a new sync. Errors
	 * with a non-empty message show as a toast.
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

			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int index = -1;

					if (playlist != null) {
						index = playlist.indexOf(uri);
					}

					// indexOf gives -1 for a uri outside our playlist, which blocks playback; for
					// example, a uri at index 3 with AUTOPLAY true sends PLAY with TRACK_INDEX 3
					// and PLAYER_TYPE 2.
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false)) {
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
						}

						Intent serviceIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY",
								null, Podcast28213.this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
						startService(serviceIntent);

						// Binds only if neither bound nor already requested, so a repeat broadcast
						// does not bind twice.
						bindAudioService();
					}
				}

			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {

				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {

					if (playlist != null && playlist.indexOf(uri) != -1) {
						Toast toast = Toast.makeText(Podcast28213.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG);
						toast.show();
					}

				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
				// Only the file named in cacheConnection's switchCache triggers a resync; LOADED
				// for any other file is ignored.
				if (filename != null && filename.equals("Podcast28213_cache.dat")) {
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {

				String msg = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast toast = Toast.makeText(Podcast28213.this, msg, Toast.LENGTH_LONG);
					toast.show();
				}

			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR".equals(action)) {

			}

		}
	}

	/**
	 * Takes the manager's answers. LOADED and EXPANDED both adopt the manager's current playlist
	 * with repeat OFF and the shuffle mode from getPlaybackOrder, sync it into the service and
	 * redraw. LOADED also saves the playlist, while EXPANDED hides the spinner because the expand
	 * request asked the manager to save. NOT_LOADED falls back to expanding from resources, and an
	 * expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist is replaced, since it compares the service's
				// playlist with the old one; a service with no playlist counts as using ours. It
				// stays false without a service, so the later audioService calls never run on
				// null.
				boolean usingServicePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					usingServicePlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist pl = Podcast28213_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					// The manager's playlist gets this screen's repeat and shuffle settings before
					// anything else sees it.
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					savePlaylist();

					if (usingServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				expandPlaylist();

			} else if ("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean usingServicePlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					usingServicePlaylist = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist pl = Podcast28213_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (usingServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				hideRefreshSpinner();
			} else if ("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


			} else if ("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.ERROR".equals(action)) {

				String str = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
				if (str != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(str);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}

			}

		}
	}


	/**
	 * Both buttons share one listener, which tells them apart by whichButton; back or a touch
	 * outside the dialog reaches cancelListener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * False for a null path or for the uri stored in lastBadHtml, true for anything else.
	 */
	private boolean hasNewHtml(String path) {
		return path != null && !path.equals(lastBadHtml);
	}

	// Hands the loaded playlist to the audio service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// At both call sites playlist already refers to newPlaylist. When the service
				// holds an equal playlist, the index is left alone and only the playback state is
				// copied. A service playlist that is not isSameAs the new one makes the method
				// return without handing anything over.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the service's index when its item still matches the track being
					// played. Otherwise it finds that track in the new playlist, first by item and
					// then by uri. For example, the service is on index 4 playing X, and X sits at
					// 2 in the new list, so index becomes 2. No current item gives -1, which
					// isValidIndex rejects.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the state lets the context menu read playlist.playbackState without
				// asking the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to the main-thread handler.
	 * The task and the pendingTrack field are cleared at once. The runnable reads the parameter,
	 * which shadows that field and so still holds the item. A stream song title is appended under
	 * the item title after two line separators.
	 */
	void showTrackInfo(AudioItem pendingTrack, StreamMetadata metadata) {
		trackInfoTask = null;
		this.pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DLOG);
					// Compared by reference with what StreamMetadata.empty() returns; null or that
					// value leaves the station text empty and uses the plain title.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = pendingTrack.title + newline + newline
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = pendingTrack.title;
						}

						// A non-zero online flag picks the online string; listener counts, the
						// peak, the maximum and the bitrate follow, each on its own line.
						trackInfoShoutcast = (metadata.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newline + getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners,
								metadata.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners,
								metadata.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = pendingTrack.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are left empty here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingTrack.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DLOG);

					hasNewHtml(pendingTrack.uri);
				}
			});
		}
	}

	/**
	 * Negative positions are ignored. The playlist is published through the manager's static
	 * setter so the episode screen reads the same object, and the screen opens after the
	 * interstitial ad step.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position >= 0) {

			Intent intent = new Intent(this, Podcast28213_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast28213_PlaylistManager.setCurrentPlaylist(playlist);

			AdLoader.showInterstitial(this, new ActivityIntentAction(this, intent));
		}
	}

	/**
	 * The group id of each entry encodes its action and the item id carries the row position,
	 * which onContextItemSelected reads back: 11 download and play, 12 download, 13 cancel, 14
	 * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 info and 4 share. Without a
	 * cache service only info and share are offered.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		boolean isCurrent = true;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				// Remote downloadable tracks that are not cached get the download, stream and
				// player entries; local, cached or non-downloadable tracks take the branch further
				// down.
				if (item != null && item.isDownloadable() && !item.isLocal()
						&& !audioCacheService.isCached(item.uri)) {
					if (downloadsAllowed) {
						String path = item.uri;
						CacheItem.CacheStatus status;
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while it streams.
						boolean canDownload = audioCacheService != null
								&& (status = audioCacheService.getStatus(path)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					String path = item.uri;
					if (audioCacheService != null
							&& audioCacheService.getStatus(path) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					String streamPath = item.uri;
					CacheItem.CacheStatus status;
					// Stream is offered unless the track is streaming, downloading, downloaded or
					// playing.
					boolean canStream = audioCacheService != null
							&& (status = audioCacheService.getStatus(streamPath)) != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// isCurrent stays true only when the service plays our playlist and this row
					// is its current index, which also ensures audioService is non-null in the
					// checks below.
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
							|| !playlist.isCurrent(position)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSameAs(audioService.getPlaylist()))
							|| !playlist.isCurrent(position)) {
						isCurrent = false;
					}
					// Reads the state that syncServicePlaylist copied into the playlist. Play is
					// hidden only for the current row while it plays, and stop is shown for the
					// current row unless it is stopped.
					AudioService.PlaybackState state = playlist.playbackState;
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isCached(item.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Info and share are added for every valid row, whatever the cache or player state.
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	
	/**
	 * Stores the text for onSaveInstanceState and finds the title view lazily; onStop and
	 * playTrackAt drop the cached view so it is looked up again.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	
	/**
	 * Sets the playlist index, then takes the item from the adapter at the same position. Without
	 * a bound audio service, or without an item, only the index changes. The play intent carries
	 * the cache's saved position as SEEK_TO when it is 0 or more, so playback resumes where it
	 * stopped.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem pendingItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			pendingItem = (AudioItem) adapter.getItem(position);
		}
		if (pendingItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", position);
				if (audioCacheService != null) {
					int seekpos = audioCacheService.getProgress(pendingItem.uri);
					if (seekpos >= 0) {
						intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekpos);
					}
				}
				startService(intent);

				trackTitleView = null;
				if (!audioServiceBound) {
					audioBindRequested = true;
					// Binding with the play intent covers the case where onStart's bind has not
					// connected yet; the requested flag makes onStop unbind it.
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}


	/**
	 * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE in a
	 * private preferences file. A single Toast is reused, so quick taps replace its text instead
	 * of stacking. A null or empty message, as from the options menu, shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the track is not live; each failure shows its own toast. A phone type of PHONE_TYPE_NONE
	 * refuses only the ringtone type, while notification and alarm still go ahead. The work is
	 * done by SetRingtoneService with the item, playlist folder and type.
	 */
	private void saveAsSound(int itemIndex, int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {

			if (playlist != null) {
				AudioItem saveItem = null;
				if (playlist.isValidIndex(itemIndex)) {
					saveItem = playlist.getItem(itemIndex);
				}
				if (saveItem != null) {
					if (!saveItem.source.isLive()) {
						boolean isWifi = false;
						TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (tel != null) {
							isWifi = tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
						}
						if (!isWifi || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", saveItem);
							intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for anything but the three RingtoneManager types that
	 * saveAsSound receives.
	 */
	private String getSoundTypeName(int type) {
		String str;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				str = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				str = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				str = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return str;
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager with a playlist that holds this screen's key, origin, shuffle mode, repeat
	 * OFF and episode class, then sends the four track resource arrays and the JSON filename.
	 * SAVE_AFTER_EXPANDING makes the manager save the result. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast28213_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistKey = "Podcast28213/podcast_playlist_709073_245803_28213";
		builder.origin = Playlist.PlaylistOrigin.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev245803.app709073.Podcast28213_Episode";
		Podcast28213_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28213_track_files);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28213_track_titles);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28213_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28213_track_types);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28213_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved JSON playlist and passes maxAge through unchanged; the
	 * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand from
	 * resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.action.LOAD", null,
				this, Podcast28213_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28213_playlist.json");

		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {

		Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.action.SAVE", null,
				this, Podcast28213_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28213_playlist.json");

		// The manager reads the playlist through its static holder, so it is published before the
		// service starts.
		Podcast28213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and later only swaps its playlist and cache store. The list then
	 * scrolls to the row stored under "listIndex" by savePosition. A pending load starts track 0
	 * only if the service is preparing, or is paused on a different playlist; the flag is cleared
	 * in every case.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28213));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheStore(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int fv = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(fv);
				}
			}

			if (playlistLoadPending && playlist != null && audioService != null) {
				boolean servicePlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
				boolean waitingForService = audioService.isPreparing()
						|| (audioService.isPaused() && !servicePlaylistMatches);
				if (waitingForService) {
					playTrackAt(0);
				}
				playlistLoadPending = false;
			}
		}
	}

	
	/**
	 * Binds with a START intent for player type 2; the two flags stop a second bind while one is
	 * bound or waiting.
	 */
	private void bindAudioService() {
		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}


	/**
	 * Supplies the shuffle mode given to every playlist built, loaded or expanded by this screen.
	 */
	private Playlist.ShuffleMode getPlaybackOrder() {
		// Default to sequential order
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					order = audioService.getShuffleMode();
				} else {
					order = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return order;
	}

	
	/**
	 * Stores the first fully visible row, or 0 when none is, with the playback state name and the
	 * current index. onPause calls it, and so does refresh before expanding.
	 */
	private void savePosition() {
		if (layoutManager != null) {

			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
	 * Before onCreateOptionsMenu there is no refresh item to hold a spinner, so the request is
	 * kept in progressWhenReady and replayed there.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));

			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}



	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the key "material".
		return navigationHelper.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	// Activity events below

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
		// Keeps the status bar colour unless it is white.
		if (statusBarColor != Color.WHITE) {
			this.toolbarColor = statusBarColor;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast28213_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Play sends the service our playlist and the current index, or 0 without a playlist. Prev and
	 * next go to the service when it plays our playlist; otherwise they move the local index and
	 * redraw the rows. Repeat cycles through the modes in order.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {

				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {

				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (id == R.id.next) {

				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL ?
						Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;

				String message;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					message = getString(R.string.audio_shuffle_is_off);
				}

			} else if (id == R.id.indicator_repeat) {

				// A null repeat mode counts as OFF, so the first tap gives ONE_TRACK, then
				// ALL_TRACKS, then OFF again.
				Playlist.RepeatMode prevMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (prevMode) {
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

	/**
	 * Sets up the list and restores saved state. If the manager is idle, expandable resources
	 * trigger a load from the saved file, and plain ones are turned straight into a playlist and
	 * shown. If the manager is busy, its broadcast will bring the playlist, and a running expand
	 * shows the spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast28213_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ActivityRegistry.getThemeIndex(this);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress or an open dialog both mean track info must be rebuilt, which
			// changes the max age used below.
			gettingTrackInfo = pendingTrack != null || showingTrackInfo;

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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playlistLoadPending = false;

		if (!Podcast28213_PlaylistManager.isLoadingOrExpanding(this)) {
			// The assignment stores whether the resources need the manager before the branch tests
			// it.
			if (playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast28213_track_types,
					R.array.Podcast28213_track_files)) {
				refreshNeeded = true;

				// Allows a saved playlist up to one day old (86400000 ms) normally, and passes 0
				// when track info is being restored.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo
						? DateUtils.DAY_IN_MILLIS
						: 0L);
			} else {

				// Non-expandable resources are built in place, with the same key, mode and episode
				// settings that expandPlaylist sends the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.playlistKey = "Podcast28213/podcast_playlist_709073_245803_28213";
				Playlist.PlaylistExpander trackBuilder = builder
						.withResources(this,
								R.array.Podcast28213_track_files,
								R.array.Podcast28213_track_titles,
								R.array.Podcast28213_track_descriptions,
								R.array.Podcast28213_track_types);
				trackBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				trackBuilder.shuffleMode = getPlaybackOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.mivorio.dev245803.app709073.Podcast28213_Episode";
				playlist = trackBuilder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Recomputed only on a fresh start; after recreation the saved flags already hold
				// these values.
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this,
						R.array.Podcast28213_track_types,
						R.array.Podcast28213_track_files);
			}

			if (Podcast28213_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

	}

	/**
	 * Share stays in the menu only when shareOptionVisible is set. Refresh is kept, and remembered
	 * for the spinner, only when refreshNeeded is set. A spinner asked for before the menu existed
	 * is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareOptionVisible) {

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {

			menu.removeItem(R.id.share);

		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	/**
	 * Share text comes from the service's now-playing text, unless that equals no_track, followed
	 * by the current uri. Without an active service it comes from describeTrack on the playlist's
	 * current item, and the last fallback names the activity. Refresh saves the scroll position,
	 * then expands again. Unhandled items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				// Opens the episode screen only when the service plays our playlist and it has a
				// current index, the same test onPrepareOptionsMenu uses to show the item.
				if (playlist != null && audioService != null) {
					boolean matches = playlist.isSameAs(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (matches && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast28213_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast28213_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Cancelling the progress
	 * dialog cancels the running task with interrupt, clears the pending item and removes the
	 * dialog so it is built fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

			case TRACK_INFO_DLOG:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GETTING_TRACK_INFO_DLOG:
				ProgressDialog pDialog = new ProgressDialog(this);

				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);

				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(GETTING_TRACK_INFO_DLOG);
						}
					}
				});

				dialog = pDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each section's heading, divider and text are
	 * shown only when its string is non-empty and set GONE otherwise. For the progress dialog, it
	 * starts the fetch that suits the pending item: stream status for live tracks, asset metadata
	 * for assets, and a playlist load task for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DLOG) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (title != null) {

					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the text is laid out; before that
						// the ScrollView has no height to scroll.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DLOG) {
			final AudioItem item = pendingTrack;
			if (item != null) {
				if (item.source.isLive()) {
					// A live uri equal to lastBadHtml skips the network and shows the info with
					// empty metadata.
					if (hasNewHtml(item.uri)) {
						pendingTrack = item;
						CachedTrackInfoTask task = new CachedTrackInfoTask(new Podcast28213StreamStatusCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {

					pendingTrack = item;
					Podcast28213TrackInfoCallback listener = new Podcast28213TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String path = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// A folder of "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null
							// or empty folder uses the uri as it stands.
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// When the asset cannot be opened, the task is dropped and a basic
							// info view is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Podcast28213ShowBasicTrackInfo(this, item));
							}
						}
					} else {
						PlaylistLoadTask task = new PlaylistLoadTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// No pending item, for example after a cancel, posts an error message instead of a
				// fetch.
				if (handler != null) {
					handler.post(new Podcast28213ShowTrackInfoError(this));
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch so its callback does not reach a destroyed activity, and drops
		// the service reference.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	protected void onStart() {
		// Reads the default play mode, binds the audio and cache services and registers the four
		// receivers. Each null check prevents a second registration, and onStop unregisters and
		// nulls each receiver in turn.
		super.onStart();

		audioSourceType = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();

		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this,
							AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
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

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app709073.Podcast28213.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		// Saves the playlist unless the manager is already saving or expanding, then cancels the
		// sync and unbinds. The adapter loses its cache store before the cache service is unbound,
		// so rows stop querying it. Dropping seekBar ends progressUpdater.
		super.onStop();

		if (playlistExpandable) {
			if (!Podcast28213_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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

		hideRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onPause() {
		// Stores the scroll position each time the screen leaves the foreground.
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets the flag before the superclass hands over its retained object; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}



	@Override
	protected void onRestart() {
		// Only expandable playlists go back to the manager: EXPANDED expands again, SAVED loads
		// with a one-day limit, and other statuses do nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast28213_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match those read in onCreate; the dialog scroll is read from the live view only
		// while the info dialog is open.
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 save the pending item with the matching sound type when the first result is
		// granted; every code, granted or not, clears the pending values afterwards.
		switch (requestCode) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			case 1:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// resultCode is not read; canWriteSettings decides, and on success the stored request
		// moves on to the storage check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					checkStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;

		// Shows the jump-to-current entry only when the service plays our playlist and it has a
		// current index.
		MenuItem mi = menu.findItem(R.id.goto_current_track);

		if (mi != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {

				visible = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				visible = visible && currentIndex != -1;
			}
			mi.setVisible(visible);
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
	 * action; unknown groups go to the superclass. Stream and play both call playTrackAt. Pause
	 * and stop act only on the service's current row. Delete and download use the bound cache
	 * service, or send it an intent when it is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;

		int index = item.getItemId();
		if (index != -1) {

			Intent intent = null;
			switch (item.getGroupId()) {
				default:
					return super.onContextItemSelected(item);
				case 14:

					playTrackAt(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:

					playTrackAt(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case 13:

					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.uri;
							audioCacheService.cancelDownload(path);
						}
					}
					break;
				case 16:

					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrent(index)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// Deleting
				case 19:

					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								String path = audioItem.uri;

								audioCacheService.deleteCachedFile(path);
							} else {
								// Without a bound cache service the delete goes as an intent,
								// which also starts the service if needed.
								intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case 11:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String path;
							if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
								path = audioItem.uri;
								if (audioCacheService != null) {
									// An autoplay download ends in a DOWNLOADED broadcast, which
									// AudioCacheServiceReceiver turns into playback; the intent
									// fallback sends AUTOPLAY true, the same choice as the third
									// argument here.
									audioCacheService.download(path, false, true);
								} else {
									intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", path);
									intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
									startService(intent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String path;
							if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
								path = audioItem.uri;
								if (audioCacheService != null) {
									audioCacheService.download(path, false, false);
								} else {
									intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", path);
									intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 18:

					if (audioService != null && playlist != null) {
						boolean saved = false;
						// The current row is rewound in the player and its saved position reset.
						// Other rows only have their saved position set to 0, which needs the
						// cache service. The rows are redrawn only if one of these happened.
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrent(index)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							saved = true;
						} else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(index), 0);
							saved = true;
						}
						if (saved) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 17:

					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// Share
				case 4:

					if (shareMenuEnabled) {
						if (playlist != null) {

							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String trackId = describeTrack(audioItem);

								// describeTrack always returns listening_to text, so this fallback
								// is reached only if that text is empty.
								if (trackId.length() == 0) {
									String titleId = ActivityRegistry.getActivityName(this, themeColor);
									trackId = getString(R.string.listening_to, titleId);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackId);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Ringtones
				case 1:

					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							// The row index travels as the second argument and ends up as the
							// itemIndex that saveAsSound reads.
							checkStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:

					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:

					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				// Track Info
				case 6:

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean live = audioItem.source.isLive();
							// pendingTrack must be set before showDialog, since onPrepareDialog
							// reads it to pick and start the fetch.
							pendingTrack = audioItem;

							showDialog(GETTING_TRACK_INFO_DLOG);
						}
					}
					break;
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Runs in the background to make the cache entries agree with the disk and the player. It
	 * stops early once cancelled, and it reports whether any entry changed so the rows are redrawn
	 * only then. Without an audio service it only checks completed entries against their files.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		public CacheSyncTask() {}

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean changed = false;

			if (playlist != null && audioCacheService != null) {

				boolean enableDelete = CachePreferences.shouldDeleteUnused();
				boolean enableDownloads = CachePreferences.shouldDownloadQueued();

				if (audioService != null) {
					boolean serviceIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist the placeholder item is used, but
					// the checks below also test serviceIsPlayingPlaylist, so the placeholder
					// never decides an outcome.
					AudioItem currentItem = serviceIsPlayingPlaylist
							? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							boolean sameItem = item.isSameAs(currentItem);

							if (audioCacheService.contains(trackUri)) {

								CacheItem cacheItem = audioCacheService.getItem(trackUri);
								boolean deleted = false;
								// A completed entry keeps its flag only when the delete preference
								// is on and its file exists; otherwise the flag is cleared and the
								// entry counts as changed.
								if (cacheItem.completed) {

									if (enableDelete && audioCacheService != null
											&& trackUri != null && trackUri.length() > 0) {
										deleted = new File(
												audioCacheService.getFilePath(trackUri)).exists();
									}

									if (!deleted) {
										audioCacheService.setCompleted(trackUri, false);
										changed = true;
									}
								}

								CacheItem.CacheStatus downloadStatus = cacheItem.status;
								// With queued downloads enabled, a queued downloadable non-live
								// item is started; a playing or streaming entry that is not the
								// service's current track is set back to STOPPED.
								if (enableDownloads && downloadStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
										audioCacheService.download(item.uri, false, false);
									}
								} else if (downloadStatus == CacheItem.CacheStatus.PLAYING
										|| downloadStatus == CacheItem.CacheStatus.STREAMING) {
									if (!serviceIsPlayingPlaylist || !sameItem) {
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}

							// The service's current track gets STREAMING or PLAYING while playing,
							// and PAUSED while paused; other states leave its status alone.
							if (serviceIsPlayingPlaylist) {
								if (sameItem) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
											changed = true;
										} else {
											audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
											changed = true;
										}
									} else if (audioService.isPaused()) {
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {

					boolean deleted;
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							if (audioCacheService != null
									&& audioCacheService.contains(trackUri)) {

								CacheItem cacheItem = audioCacheService.getItem(trackUri);
								deleted = false;
								if (cacheItem.completed) {

									if (enableDelete && trackUri != null && trackUri.length() > 0) {
										deleted = new File(
												audioCacheService.getFilePath(trackUri)).exists();
									}

									if (!deleted) {
										audioCacheService.setCompleted(trackUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is always a Boolean, so the cast holds; nothing is redrawn if
			// the task was cancelled or nothing changed.
			boolean changed = ((Boolean) result).booleanValue();

			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

}
