/*
 * Runs a podcast episode list screen that keeps a local playlist in step with a bound audio
 * playback service and a bound audio cache service. The playlist either comes straight from
 * resource arrays or goes through a playlist manager service that loads or expands it and answers
 * by broadcast. onStart binds both services and registers four receivers, and onStop saves,
 * cancels, unbinds and unregisters in the reverse direction. Service connections and broadcasts
 * rebuild the adapter, mirror playback position, and run a background task that reconciles cache
 * entries with what the audio service is playing. Context menu group ids act as command codes that
 * onContextItemSelected dispatches to playback, download, share, track-info and ringtone flows.
 */
package com.mivorio.dev245803.app709073;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

public class Podcast28214	extends
		MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by every instance of this screen; used only to answer isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();
	/**
	 * Static flag that gates the two download entries of the item context menu; while it is false
	 * those entries are never added.
	 */
	private static boolean downloadEnabled = false;
	/**
	 * Request code of a ringtone, notification or alarm request waiting on a permission answer; -1
	 * means nothing is pending. Kept in a field because the answer arrives in a later callback.
	 */
	private int pendingRequestCode;
	/**
	 * Playlist index that goes with pendingRequestCode; reset to -1 together with it on every
	 * cancel, deny or completion path.
	 */
	private int pendingItemIndex;
	private AudioService audioService;
    private AudioCacheService cacheService;
	private Playlist playlist;
    private CacheStore playlistDataSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
    /**
     * Set only by the service connection callbacks, so it is true only once the audio service is
     * actually attached.
     */
    private boolean audioBound;
    private boolean cacheBound;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStop unbinds even
     * when the service never connected and a second bind is not issued meanwhile.
     */
    private boolean audioBindStarted;
    private boolean cacheBindStarted;
	/**
	 * Request to start the first track once both the playlist and the audio service exist;
	 * consumed by whichever of updatePlaylistView or the audio connection sees both first.
	 */
	private boolean playPending;
	/**
	 * Set when the activity is kept across a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int rotation;
	private int themeIndex;
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	 int trackInfoScrollY;
	 String trackInfoTitle;
	 String trackInfoAlbum;
	 String trackInfoArtist;
	 String trackInfoYear;
	 String trackInfoShoutcast;
	 String trackInfoDescription;
	 AudioItem trackInfoItem;
	 TrackInfoTask trackInfoTask;
	 /**
	  * Stream uri that isNewBadHtml compares against; when a live item has this uri, track info
	  * skips the network fetch and shows empty stream metadata. Saved and restored with instance
	  * state.
	  */
	 volatile String lastBadHtml;
	 /**
	  * True while the track info dialog is on screen; cleared by its OK button or cancel, and used
	  * on re-creation to force a fresh playlist load.
	  */
	 boolean showingTrackInfo;
	/**
	 * Remembers a spinner request made before the options menu created refreshItem, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * Decides whether the refresh item survives onCreateOptionsMenu; true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean alarmPending;
	private boolean notificationPending;
	private boolean ringtonePending;
	private boolean shareEnabled;
	private boolean shareInActionBar;
	private boolean blinkVisible;
	/**
	 * savedPosition and savedDuration start at a fixed sentinel set in the constructor.
	 */
	private int savedPosition;
	private int savedDuration;
	/**
	 * Created in the constructor, so posted runnables run on the thread that built the activity.
	 */
	private final Handler handler;
	private PlaybackMode streamMode;
	/**
	 * One toast is reused so repeated messages replace the text instead of queueing new toasts.
	 */
	private android.widget.Toast toast;
	private int toolbarColor;
	/**
	 * Flips the current-time label between visible and invisible on each run, so repeated runs
	 * make it blink.
	 */
	private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
		public final void run() {
		boolean nextVisible = false;
		if (Podcast28214.this.currentTimeView != null) {
			if (Podcast28214.this.blinkVisible)
				Podcast28214.this.currentTimeView.setVisibility(View.VISIBLE);
			else
				Podcast28214.this.currentTimeView.setVisibility(View.INVISIBLE);
			// nextVisible starts false, so the stored flag becomes the inverse of what was just
			// applied.
			if (!Podcast28214.this.blinkVisible)
				nextVisible = true;
			Podcast28214.this.blinkVisible = nextVisible;
		}
		}
	});
	/**
	 * Pulls the playback position from the audio service into the seek bar and time label, then
	 * reposts itself after one second while the service is still playing, so the refresh loop
	 * stops by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
	     public final void run() {
		    if (Podcast28214.this.audioService == null)
		    	return;
			if (Podcast28214.this.seekBar != null) {
				int position = Podcast28214.this.audioService.getPosition();
				// -1 is the service's "no position" value; the bar still receives it, but the
				// label shows 0:00 instead of a formatted time.
				if (position != -1) {
					Podcast28214.this.seekBar.setProgress(position);
					if (Podcast28214.this.currentTimeView == null)
						Podcast28214.this.currentTimeView = ((TextView)Podcast28214.this.findViewById(R.id.time_current));
					if (Podcast28214.this.currentTimeView != null)
						Podcast28214.this.currentTimeView.setText(TimeFormatter.formatTime(position));
				}
				else
				{
					Podcast28214.this.seekBar.setProgress(position);
					if (Podcast28214.this.currentTimeView == null)
						Podcast28214.this.currentTimeView = ((TextView)Podcast28214.this.findViewById(R.id.time_current));
					if (Podcast28214.this.currentTimeView != null)
						Podcast28214.this.currentTimeView.setText("0:00");
				}
				if (Podcast28214.this.audioService.isPlaying())
					Podcast28214.this.seekBar.postDelayed(Podcast28214.this.progressUpdater, 1000L);
			}
	     	  }
	};
    /**
     * Every flag starts false and every index or request code starts at -1, which the rest of the
     * class reads as "nothing pending" or "not known yet".
     */
    public Podcast28214() {
		this.themeIndex = -1;
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
		this.playlist = null;
		// Default play mode until onStart reads the user's preference.
		this.streamMode = PlaybackMode.STREAM;
		this.seekBar = null;
		this.currentTimeView = null;
		this.trackTitleView = null;
		this.toast = null;
		this.savedPosition = -536870913;
		this.savedDuration = -536870913;
		this.cacheService = null;
		this.audioBound = false;
        this.cacheBound = false;
		this.audioBindStarted = false;
        this.cacheBindStarted = false;
		this.playPending = false;
		this.ringtonePending = false;
		this.notificationPending = false;
		this.alarmPending = false;
		this.shareEnabled = false;
		this.shareInActionBar = false;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.rotation = -1;
	}

    /**
     * Reacts to the audio service attaching: if the service holds no playlist it is handed this
     * one; if it already holds the same playlist, the screen adopts the service's instance so
     * index and playback state match what is playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
       public void onServiceConnected(ComponentName name, IBinder binder)
       {
          // The binder only holds a reference to the service, which is read out here.
          Podcast28214.this.audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
          Podcast28214.this.audioBound = true;
          Playlist servicePlaylist;
          if ((Podcast28214.this.playlist != null) && (Podcast28214.this.audioService != null))
          {
              servicePlaylist = Podcast28214.this.audioService.getPlaylist();
              // An empty service playlist counts as none, so this screen's list takes over
              // playback.
              if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
              {
                  Podcast28214.this.audioService.setPlaylist(Podcast28214.this.playlist);
                  Podcast28214.this.audioService.playerType = 2;
                  Podcast28214.this.audioService.setAutoPlay(true);
              }
              else
              {
                  if (Podcast28214.this.playlist.isSameAs(servicePlaylist))
                  {
                      // The local reference is replaced, so later index changes go to the very
                      // object the service plays from.
                      Podcast28214.this.playlist = servicePlaylist;
                      Podcast28214.this.audioService.playerType = 2;
                      Podcast28214.this.audioService.setAutoPlay(true);
                      PlaylistAdapter adapter = (PlaylistAdapter)Podcast28214.this.recyclerView.getAdapter();
                      if (adapter != null)
                      {
                          adapter.setPlaylist(servicePlaylist);
                      }
                  }
              }
              // Cache state depends on what the service is now playing, so the reconciliation task
              // runs again after each connect.
              Podcast28214.this.cacheSyncTask = (Podcast28214.CacheSyncTask) (new Podcast28214.CacheSyncTask());
              if (Podcast28214.this.cacheSyncTask != null)
              {
                  Podcast28214.this.cacheSyncTask.execute(new Void[0]);
              }
              // A play request made before the service was ready starts track 0 now and is
              // consumed.
              if (Podcast28214.this.playPending)
              {
                  Podcast28214.this.playTrack(0);
                  Podcast28214.this.playPending = false;
              }
          }
          // Runs whether or not a playlist exists, so menu items that depend on the service are
          // re-evaluated.
          Podcast28214.this.supportInvalidateOptionsMenu();
       }

       public void onServiceDisconnected(ComponentName name)
       {
          Podcast28214.this.audioBound = false;
       }
    };

    /**
     * Reacts to the cache service attaching by pointing it at this screen's cache file, giving the
     * adapter the cache store, and starting a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name,
                                       IBinder binder)
        {
            Podcast28214.this.cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
            Podcast28214.this.cacheBound = true;
            // Selects the cache data file for this screen before any lookups; a LOADED broadcast
            // naming the same file triggers another sync later.
            Podcast28214.this.cacheService.switchCache("Podcast28214_cache.dat");
            // Auto-play is only switched on when the service is already playing this same
            // playlist.
            if ((Podcast28214.this.audioService != null)
                    && (Podcast28214.this.playlist != null)
                    && (Podcast28214.this.playlist.isSameAs(Podcast28214.this.audioService.getPlaylist())))
            {
                Podcast28214.this.audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast28214.this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(Podcast28214.this.cacheService);
            }
            Podcast28214.this.cacheSyncTask = (Podcast28214.CacheSyncTask) (new Podcast28214.CacheSyncTask());
            if (Podcast28214.this.cacheSyncTask != null)
            {
                Podcast28214.this.cacheSyncTask.execute(new Void[0]);
            }
        }

        // Drops the adapter's cache store so rows stop reading from a service that is gone.
        public void onServiceDisconnected(ComponentName name)
        {
            Podcast28214.this.cacheBound = false;
            Podcast28214.this.playlistDataSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)Podcast28214.this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheStore(null);
            }
        }
    };

    /**
     * Builds the share text for an item. With a title it is title, then the non-empty artist,
     * album and formatted date in parentheses, then the uri; without a title it is the uri alone.
     * The result is always wrapped by the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem item)
	{
		String text="";
        String artist, album, year, trackTitle;
        boolean hasArtist, hasAlbum, hasYear;
		if (item != null)
		{
            trackTitle = item.title;
			if ((trackTitle != null) && (trackTitle.length() > 0))
			{
				text = trackTitle;
                artist = item.artist;
                album = item.album;
                year = item.date;
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                // Example: title "Ep 1", artist "Ann", no album, no date, uri "u" gives "Ep 1
                // (Ann) u"; with no artist, album or date it is "Ep 1 u".
                if (hasArtist || hasAlbum || hasYear)
				{
					text = text + " (";
					if (hasArtist)
					{
						text = text + artist;
						if (hasAlbum)
							text = text + ", " + album;
						if (hasYear)
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					else if (hasAlbum)
					{
						text = text + album;
						if (hasYear)
                            text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
                    else if (hasYear)
						text = text + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					text = text + ")";
				}
				// Text already holds the title here, so a space always separates it from the uri.
				if (text.length() > 0)
					text = text + " ";
				text = text + item.uri;
			}
			else
			{
				// A null or empty title falls back to the uri; if that is also empty the text
				// stays empty.
				trackTitle = item.uri;
				if ((trackTitle != null) && (trackTitle.length() > 0))
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, new Object[] { text });
	}
	/**
	 * Saves a ringtone, notification or alarm request once storage write permission is present.
	 * Request codes 1, 2 and 3 mean ringtone, notification and alarm. Without permission it asks,
	 * optionally after a rationale dialog, and the answer comes back through
	 * onRequestPermissionsResult using the stored pending values.
	 */
	private void checkStoragePermissionAndSave(int requestCode, int itemIndex)
	{
		// Stored first because every later step, including the dialog callbacks and the permission
		// result, reads the pending pair rather than the arguments.
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog is shown only when the system says an explanation is due;
			// otherwise the permission is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				String permissionRequestMsg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
				{
					public final void onClick(DialogInterface dialog, int which)
					{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// The request code is the pending code, so the permission result can
							// tell which sound type to set.
							ActivityCompat.requestPermissions(Podcast28214.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast28214.this.pendingRequestCode);
						}
						break;
						// Negative and any other button clear the pending request, so a later
						// permission result does nothing stale.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							Podcast28214.this.pendingRequestCode = -1;
							Podcast28214.this.pendingItemIndex = -1;
						}
						break;
					  }
					}
				};
				DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
				{
					public final void onCancel(DialogInterface dialog)
					{
						Podcast28214.this.pendingRequestCode = -1;
						Podcast28214.this.pendingItemIndex = -1;
					}
				};
				showPermissionDialog(permissionRequestMsg, callback, cancelCallback);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
		else
		{
			// Permission already held: the sound is set right away and the pending pair is
			// cleared.
			switch (requestCode)
			{
				case 1:
					 setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
					 setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
					 setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}
	/**
	 * Asks the playlist manager service to load the saved playlist JSON; maxAgeMillis bounds how
	 * old the saved copy may be. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter triggers an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.action.LOAD", null, this, Podcast28214_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28214_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Receives a finished track info lookup. The task and item are cleared at once so a saved
	 * state will not restart the fetch, and the dialog swap is posted to the handler's thread.
	 */
	void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata)
	{
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null)
			this.handler.post(new Runnable()
			{
			public final void run()
			{
				// The progress dialog is removed rather than dismissed, so the next showDialog(3)
				// builds a fresh one.
				Podcast28214.this.removeDialog(3);
				// No metadata, or the empty instance, shows only the item title and leaves the
				// stream section empty so onPrepareDialog hides it.
				if (metadata == null || metadata == StreamMetadata.empty())
				{
					Podcast28214.this.trackInfoTitle = item.title;
					Podcast28214.this.trackInfoShoutcast = "";
				}
				else
				{
					String lineSeparator = System.getProperty("line.separator");
					// A known song title is put below the item title after a blank line.
					if (metadata.getSongTitle().length() > 0)
						Podcast28214.this.trackInfoTitle = (item.title + lineSeparator +
								lineSeparator + metadata.getSongTitle());
					else
						Podcast28214.this.trackInfoTitle = item.title;
					// Stream status text: online or offline, then current and unique listeners,
					// peak, maximum and bitrate, one per line.
					Podcast28214.this.trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) });
				}
				// Artist, album and year are always emptied here, so those sections are hidden for
				// this kind of result.
				Podcast28214.this.trackInfoArtist = "";
				Podcast28214.this.trackInfoAlbum = "";
				Podcast28214.this.trackInfoYear = "";
				Podcast28214.this.trackInfoDescription = item.description;
				Podcast28214.this.trackInfoScrollY = 0;
				Podcast28214.this.showingTrackInfo = true;
				// showDialog(2) leads to onPrepareDialog, which copies these fields into the
				// dialog views.
				Podcast28214.this.showDialog(2);
				Podcast28214.this.isNewBadHtml(item.uri);
			}
		  });
	}
	/**
	 * Applies a repeat mode to both the service and the local playlist, persists its enum name
	 * under REPEAT_MODE in a private preferences file, and shows message when it is non-empty.
	 * Passing null skips the toast, as the options menu does.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(repeatMode);
		if (this.playlist != null)
			this.playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the value is stored before this method returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			if (message != null && message.length() > 0)
			{
				// The toast is created once and reused.
				if (this.toast == null)
					this.toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (this.toast != null)
				{
					this.toast.setText(message);
					this.toast.show();
				}
			}
	}
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or
	 * outside touch goes to onCancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClick).setNegativeButton(R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
	}
	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri always yields false.
	 */
	private boolean isNewBadHtml(String streamUrl)
	{
		boolean mayHave = false;
		if ((streamUrl != null) && (!streamUrl.equals(this.lastBadHtml)))
			mayHave = true;
		return mayHave;
	}
	/**
	 * False whenever the cache service is not bound or the uri is null or empty; otherwise checks
	 * that the service's file path for the uri exists on disk.
	 */
	private boolean cachedFileExists(String uri)
	{
		return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getFilePath(uri)).exists());
	}
	/**
	 * statusText is kept so onSaveInstanceState can restore the label after re-creation.
	 */
	private void showTrackTitle(String text)
	{
		this.statusText = text;
		if (this.trackTitleView == null)
			this.trackTitleView = ((TextView)findViewById(R.id.track_title));
		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}
	/**
	 * Explains why system write-settings access is needed and, on OK, opens the system screen for
	 * this package with request code 50; onActivityResult then re-checks access and resumes the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestCode,final int pendingItemIndex)
	{
		this.pendingRequestCode=pendingRequestCode;
		this.pendingItemIndex=pendingItemIndex;
		String text = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener()
		{
			public final void onClick(DialogInterface dialog, int which)
			{  switch (which)
			{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					// The package scheme limits the settings screen to this application.
					intent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
					Podcast28214.this.startActivityForResult(intent, 50);
				}
				break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
				{
					Podcast28214.this.pendingRequestCode = -1;
					Podcast28214.this.pendingItemIndex = -1;
				}
				break;
			}
		  }
		};
		DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
		{
			public final void onCancel(DialogInterface dialog)
			{
				Podcast28214.this.pendingRequestCode = -1;
				Podcast28214.this.pendingItemIndex = -1;
			}
		};
		showPermissionDialog(text, callback, cancelCallback);
	}
	/** Brings the service's current track into the given playlist and hands that playlist to the service. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist musicPlaylist = this.audioService.getPlaylist();
			if (musicPlaylist != null) {
				// When the service already plays the current list, the index copy is skipped and
				// only playback state is carried over.
				if (!musicPlaylist.equals(this.playlist)) {
					// A different, unrelated playlist in the service is left untouched and nothing
					// is handed over.
					if (!musicPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = musicPlaylist.getCurrentIndex();
					// The service playlist's own index is trusted only when its item there matches
					// the service's current item; otherwise the current item is looked up in the
					// new list, first by item and then by uri. Example: service index 3 holding
					// the playing item is kept as 3; a mismatch searches the new list instead.
					if ((trackIndex == -1) || (!AudioItem.areSame(musicPlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))) {
						AudioItem musicTrack = this.audioService.getCurrentItem();
						if (musicTrack != null) {
							trackIndex = newPlaylist.indexOf(musicTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(musicTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or past the end leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Playback state follows the service whenever it has any playlist.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Reached also when the service has no playlist, so the new list always becomes the
			// service's list here.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 2;
		}
	}
	/**
	 * Starts playback of a playlist index through the audio service. The index is set on the
	 * playlist first, even when playback then cannot start for lack of an item or service.
	 */
	private void playTrack(int index)
	{
		PlaylistAdapter adapter;
		AudioItem item;

		if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
		adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        item = null;
		if (adapter != null) {
			// The item is read through the adapter, so an index the adapter cannot supply stops
			// here.
			item = (AudioItem)adapter.getItem(index);
        }
		if ((item == null) || (this.audioService == null))
			return;
		this.audioService.setPlaylist(this.playlist);
		this.audioService.playerType = 2;
		this.audioService.setAutoPlay(true);
		// The service supplies its own play action and class, so the intent targets whatever
		// service is bound.
		Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
        int seekPosition;
		if (this.cacheService != null)
		{
			// A non-negative stored progress makes playback resume at that position; negative
			// means none is stored.
			seekPosition = this.cacheService.getProgress(item.uri);
			if (seekPosition >= 0)
				intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekPosition);
		}
		startService(intent);
		// Cleared so the title view is looked up again on next use.
		this.trackTitleView = null;
		if (!this.audioBound)
		{
			this.audioBindStarted = true;
			// The same play intent is used to bind, and audioBindStarted keeps onStop's unbind
			// matched.
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
	}
	/**
	 * Checks in turn: external storage mounted, playlist present, valid item, not a live stream,
	 * and for ringtones that the device has a phone radio; each failure shows a toast. On success
	 * SetRingtoneService receives the item, playlist folder and type.
	 */
	private void setItemAsSound(int itemIndex, int soundType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (this.playlist.isValidIndex(itemIndex))
					item = this.playlist.getItem(itemIndex);
				if (item != null)
				{
					if (item.source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
					else
					{
						// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE
						// marks a device without phone service.
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
						boolean isPhone = true;
						if (telephonyManager != null)
						{
							if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
								isPhone = false;
						}
						if ((!isPhone) && (soundType == RingtoneManager.TYPE_RINGTONE))
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
	}
	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + soundType);
	}
	private static String getAnalyticsEventName()
	{
          return "Podcast".toLowerCase() + "_event";
	}
	/**
	 * Rebuilds the playlist from resource arrays through the playlist manager service. A seed
	 * playlist with the key, origin, shuffle and repeat mode is placed in the manager's static
	 * slot, and the intent carries the resource ids of files, titles, descriptions and track
	 * types. The result comes back as PLAYLIST_EXPANDED, which hides the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28214_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Podcast28214/podcast_playlist_709073_245803_28214";
		expander.origin = Playlist.PlaylistOrigin.MANUAL;
		expander.shuffleMode = getPlayOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28214_Episode";
		Podcast28214_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28214_track_files);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28214_track_titles);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28214_track_descriptions);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28214_track_types);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28214_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED handler does not
		// save itself.
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}
	/**
	 * Creates the list adapter on first use or feeds the current playlist and cache store to the
	 * existing one, scrolls to the saved list position, and honours a pending play request.
	 */
	private void updatePlaylistView()
	{
		if (this.recyclerView != null)
		{
			if (this.recyclerView.getAdapter() == null)
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast28214));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
					if (this.cacheService != null)
						adapter.setCacheStore(this.cacheService);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Position stored by savePlaybackState; 0 when none was saved.
				int index = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(index);
			}
			if ((this.playPending) && (this.playlist != null) && (this.audioService != null)) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Track 0 starts only if the service is stopped, or paused on another playlist; a
				// pause on this same list is left as is. The request is consumed either way.
				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
					playTrack(0);
				this.playPending = false;
			}
    	  }
	}
	/**
	 * Shuffle mode used for expanded and freshly loaded playlists.
	 */
	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (this.playlist != null)
				shuffleMode = this.playlist.shuffleMode;
			else
       	    if (this.audioService != null)
				shuffleMode = this.audioService.getShuffleMode();
      	    else
       	      shuffleMode= Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * Stores the first fully visible row, the playlist's playback state name and its current index
	 * in the activity's private preferences. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible; 0 is stored instead so the later scroll target is
			// valid.
			if (pos == -1)
				pos = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private boolean isPlayingThisPlaylist()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	/**
	 * Before Android 6.0 writing system settings needs no runtime grant, so it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings=true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWriteSettings = Settings.System.canWrite(this);
		return canWriteSettings;
	}
	/**
	 * Swaps the refresh item for a progress bar, or defers the request via refreshSpinnerPending
	 * until the menu has created refreshItem.
	 */
	private void showRefreshSpinner() {
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
			this.refreshSpinnerPending=false;
		}
		else
			this.refreshSpinnerPending=true;
	}
	/**
	 * Clears the pending flag even without a menu item, so a spinner request cannot reappear after
	 * a hide.
	 */
	private void hideRefreshSpinner() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.refreshSpinnerPending= false;
	}
	/**
	 * The manager receives the playlist through its static slot, then writes it to the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.action.SAVE", null, this, Podcast28214_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28214_playlist.json");
		Podcast28214_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}
	/**
	 * The two flags make repeated calls a no-op until onStop or a lost connection resets them.
	 */
	private void bindAudioService() {
		if ((!this.audioBound) && (!this.audioBindStarted))
		{
			this.audioBindStarted = true;
			Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this, AudioService.class);
			// The player type extra goes with the start action so the service knows which player
			// kind is asking.
			intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
			bindService(intent, Podcast28214.this.audioConnection, Context.BIND_AUTO_CREATE);
		}
	}
	/**
	 * Opens the episode screen for a row; negative positions are ignored. The playlist is
	 * published first so the episode screen can read it, and the launch goes through the ad
	 * loader's interstitial step.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position >= 0)
		{
			Intent intent = new Intent(this, Podcast28214_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast28214_PlaylistManager.setCurrentPlaylist(this.playlist);
			AdLoader.showInterstitial(this, new ActivityIntentAction(this, intent));
        }
	}
	/**
	 * Builds the context menu for the row whose playlist index is id. Group ids encode the command
	 * (11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18
	 * rewind, 19 delete, 6 info, 4 share) and the item id carries the index back to
	 * onContextItemSelected.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id) {
		boolean isCurrentTrack = true;
		AudioItem audioItem = null;
		if ((this.playlist != null) && (this.playlist.isValidIndex(id)))
		{
			audioItem = this.playlist.getItem(id);
			if (audioItem == null)
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			else
	     	   menu.setHeaderTitle(audioItem.title);
			// Without a bound cache service only the info and share entries are offered.
			if (cacheService != null)
			{
                // Remote, downloadable items not yet cached get download and stream choices;
                // everything else goes to the play, pause, stop branch.
                if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.isLocal()) && (!cacheService.isCached(audioItem.uri)))
				{
					if (downloadEnabled)
					{
						boolean canDownload = false;
						if (cacheService != null)
						{
							CacheItem.CacheStatus downloadStatus = cacheService.getStatus(audioItem.uri);
							// Download is offered only when the item is not already queued,
							// downloading, downloaded or playing.
							if ((downloadStatus != CacheItem.CacheStatus.QUEUED)
									&& (downloadStatus != CacheItem.CacheStatus.DOWNLOADING)
									&& (downloadStatus != CacheItem.CacheStatus.DOWNLOADED)
									&& (downloadStatus != CacheItem.CacheStatus.PLAYING))
								canDownload = true;
						}
						if (canDownload)
						{
							// Download-and-play is hidden while the item is streaming, but plain
							// download stays.
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, id, 0, R.string.audio_context_menu_download);
						}
					}
					if ((cacheService != null) && (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING))
						menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
					boolean canStream = false;
					if (cacheService != null)
					{
						CacheItem.CacheStatus cacheStatus=cacheService.getStatus(audioItem.uri);
					    // Streaming is offered only when the item is in none of the streaming,
					    // downloading, downloaded or playing states.
					    if (cacheStatus != CacheItem.CacheStatus.STREAMING)
					    {
					    	if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
					        {
					    	  if (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
					          {
					        	if (cacheStatus != CacheItem.CacheStatus.PLAYING)
						        	canStream = true;
					          }
					        }
					    }
					}
					if (canStream)
						menu.add(14, id, 0, R.string.audio_context_menu_stream);
					// A row is current only when the service plays this same playlist and the row
					// is its current index.
					if ((this.audioService == null) || (!playlist.isSameAs(audioService.getPlaylist())) || (!playlist.isCurrent(id)))
						isCurrentTrack = false;
					if ((isCurrentTrack) && (this.audioService.isPlaying()))
						menu.add(16, id, 0, R.string.audio_context_menu_pause);
					if ((isCurrentTrack) && ((this.audioService.isPlaying()) || (this.audioService.isPaused())))
					{
						menu.add(17, id, 0, R.string.audio_context_menu_stop);
						// Rewind needs a position past 0 for the current track, or a stored cache
						// progress above 0 for any other track.
						if ((this.audioService != null) && (this.audioService.getPosition() > 0))
							menu.add(18, id, 0, R.string.audio_context_menu_rewind);
					}
		            else if (cacheService.getProgress(audioItem.uri) > 0)
						menu.add(18, id, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					if ((this.audioService == null) || (!playlist.isSameAs(audioService.getPlaylist())) || (!playlist.isCurrent(id)))
						isCurrentTrack = false;
					AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered for any row except the current one while it is playing.
					if ((!isCurrentTrack)|| (playbackState != AudioService.PlaybackState.Playing))
						menu.add(15, id, 0, R.string.audio_context_menu_play);
					if (isCurrentTrack)
					{
						// Pause appears for the current track while playing or preparing; stop for
						// any state except stopped.
						if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing))
							menu.add(16, id, 0, R.string.audio_context_menu_pause);
						if (playbackState != AudioService.PlaybackState.Stopped)
							menu.add(17, id, 0, R.string.audio_context_menu_stop);
						if ((this.audioService != null) && (this.audioService.getPosition() > 0))
							menu.add(18, id, 0, R.string.audio_context_menu_rewind);
					}
                    else if (cacheService.getProgress(audioItem.uri) > 0)
						menu.add(18, id, 0, R.string.audio_context_menu_rewind);
					// Delete appears only for items that already have a cached copy.
					if ((audioItem != null) && (cacheService.isCached(audioItem.uri)))
						menu.add(19, id, 0, R.string.audio_context_menu_delete);
				}
      	     }
			menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
			if (this.shareEnabled)
				menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28214_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
          return "Podcast";
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		return helper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
   	  return true;
    }
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; on
	 * return the pending request resumes if access is now granted and is dropped otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both pending values must be set, since a cancel elsewhere may already have
				// cleared them.
				if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1))
					checkStoragePermissionAndSave(this.pendingRequestCode, this.pendingItemIndex);
			}
			else
			{
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
    }
	/**
	 * Handles the transport buttons. Play, pause and stop go to the service; previous and next use
	 * the service only when it plays this playlist, otherwise they move the local index and redraw
	 * the list; repeat cycles through its modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 2;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// With no playlist the play request names track 0.
					intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null)
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			} else if (viewId == R.id.stop) {
				if (this.audioService != null)
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or mode starts from OFF.
				Playlist.RepeatMode repeatMode = ((this.playlist != null) && (this.playlist.repeatMode != null)) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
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
	 * Dispatches context menu commands by group id, with the item id as playlist index; an item id
	 * of -1 and unknown groups go to the superclass. Groups 1 to 3 run only while their matching
	 * pending flag is set, and go through the write-settings check before the storage check.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		if (id == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			handled = true;
			switch (item.getGroupId()) {
				case 1:
					if (this.ringtonePending)
						if (canWriteSettings())
							checkStoragePermissionAndSave(1, id);
						else
							requestWriteSettingsPermission(1, id);
					break;
				case 2:
					if (this.notificationPending)
						if (canWriteSettings())
							checkStoragePermissionAndSave(2, id);
						else
							requestWriteSettingsPermission(2, id);
					break;
				case 3:
					if (this.alarmPending)
						if (canWriteSettings())
							checkStoragePermissionAndSave(3, id);
						else
							requestWriteSettingsPermission(3, id);
					break;
				case 4:
					if (this.shareEnabled) {
						Intent intent = null;
						AudioItem audioItem;
						String sharedText;
						if (this.playlist != null) {
							audioItem = this.playlist.getItem(id);
							if (audioItem != null) {
								sharedText = buildNowPlayingText(audioItem);
								if (sharedText.length() == 0)
									sharedText = getString(R.string.listening_to, new Object[]{ActivityRegistry.getActivityName(this, this.themeIndex)});
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", sharedText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				case 6:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							// Info for any item starts by storing it and showing the progress
							// dialog; onPrepareDialog then chooses the lookup.
							audioItem.source.isLive();
							this.trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						// With the cache service bound the download is started directly; otherwise
						// a DOWNLOAD intent starts the service with the uri and the auto-play
						// flag. Live streams are never downloaded.
						if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.source.isLive() != true)) {
							if (this.cacheService != null) {
								// The last argument asks for playback when done; the DOWNLOADED
								// broadcast then starts the track in AudioCacheServiceReceiver.
								this.cacheService.download(audioItem.uri, false, true);
							} else {
                                Intent service = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
								service.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
								startService(service);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (audioItem.source.isLive() != true)) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.uri, false, false);
							} else {
                                Intent service = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
								service.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
								startService(service);
							}
						}
					}
					break;
				case 13:
					if ((this.playlist != null) && (this.cacheService != null)) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null)
							this.cacheService.cancelDownload(audioItem.uri);
					}
					break;
				case 14:
				// Stream and play both start the track through playTrack, which resumes from
				// stored cache progress.
				case 15:
					playTrack(id);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only on the current track of this playlist, so a stale
					// menu for another row does nothing.
					if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(id))) {
						this.audioService.playerType = 2;
						this.audioService.setAutoPlay(true);
						startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 17:
					if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(id))) {
						this.audioService.playerType = 2;
						this.audioService.setAutoPlay(true);
						startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
					break;
				case 18:
					// Rewind seeks the playing track to 0 and zeroes its stored progress, or for
					// any other track only zeroes the stored progress; rows are redrawn when
					// something was reset.
					if ((this.audioService != null) && (this.playlist != null)) {
						int resetCount = 0;
						if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrent(id))) {
							resetCount = 1;
							this.audioService.playerType = 2;
							this.audioService.setAutoPlay(true);
							this.audioService.seekTo(0);
							if (this.cacheService != null)
								this.cacheService.setProgress(this.playlist.getUri(id), 0);
						} else if (this.cacheService != null) {
							resetCount += 1;
							this.cacheService.setProgress(this.playlist.getUri(id), 0);
						}
						if (resetCount > 0) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null)
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(audioItem.uri);
							} else {
                                Intent service = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
								startService(service);
							}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		return handled;
	}
	/**
	 * Sets up the list, restores dialog and spinner state, then obtains the playlist. If the
	 * manager is idle, an expandable playlist is loaded from its saved file and a fixed one is
	 * built at once from resources; if the manager is busy, the answer is awaited by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast28214_activity_title);
		this.recyclerView = ((RecyclerView)this.findViewById(R.id.recycler));
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		boolean wasShowingTrackInfo=false;
		if (this.themeIndex == -1)
			this.themeIndex = ActivityRegistry.getThemeIndex(this);
		if (savedInstanceState != null) {
          // A restored track info dialog, or a pending info fetch, marks track info as showing so
          // a fresh playlist is requested below.
          wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		  lastBadHtml=savedInstanceState.getString("LastBad7Html");
		  trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		  if ( trackInfoItem !=null)
		    wasShowingTrackInfo= true;
		  trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		  trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		  trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		  trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		  trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		  trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		  trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		  statusText = savedInstanceState.getString("StatusText");
		  if (statusText != null)
			 showTrackTitle(statusText);
		  refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		  needRefreshAction =savedInstanceState.getBoolean("NeedRefreshAction");
		  playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Play requests never survive re-creation.
		playPending=false;
		if (!Podcast28214_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28214_track_types, R.array.Podcast28214_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				// While track info is being restored, a maximum age of 0 asks for a fresh load
				// instead of a saved copy up to one day old.
				if ((wasShowingTrackInfo) || (this.showingTrackInfo))
					maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
			}
			else
			{
				Playlist.PlaylistExpander expander= new Playlist.PlaylistExpander(this);
				expander.playlistKey="Podcast28214/podcast_playlist_709073_245803_28214";
				// withResources fills the playlist from the same four arrays that expansion uses,
				// so no service round trip is needed.
				expander=expander.withResources(this, R.array.Podcast28214_track_files, R.array.Podcast28214_track_titles, R.array.Podcast28214_track_descriptions, R.array.Podcast28214_track_types);
				expander.origin=Playlist.PlaylistOrigin.MANUAL;
				expander.shuffleMode=getPlayOrder();
				expander.repeatMode=Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28214_Episode";
				this.playlist=expander.build();
				updatePlaylistView();
			}
		}
		else
		{
			// State flags are recomputed only on a cold start, because a restored bundle already
			// carries them.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28214_track_types, R.array.Podcast28214_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// The spinner is shown only while an expansion runs, not for a plain load.
			if (Podcast28214_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotation = defaultDisplay.getRotation();
		}
	}
	/**
	 * Builds the two managed dialogs: id 2 shows track info from an inflated layout, and id 3 is
	 * an indeterminate progress dialog shown while info is fetched. Their contents are filled in
	 * onPrepareDialog each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll position.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int id) {
						Podcast28214.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						Podcast28214.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running fetch, forgets the item, and
				// removes the dialog so a fresh one is built next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						if (Podcast28214.this.trackInfoTask != null) {
							Podcast28214.this.trackInfoTask.cancel(true);
							Podcast28214.this.trackInfoTask = null;
							Podcast28214.this.trackInfoItem = null;
							Podcast28214.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
	/**
	 * Inflates the options menu, keeps or drops share by shareInActionBar and refresh by
	 * needRefreshAction, and replays a deferred spinner once the refresh item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshSpinnerPending)
			   showRefreshSpinner();
		} else {
			// refreshItem is cleared so spinner calls defer instead of touching a removed item.
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass receives the inflater and a flag alongside the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	/**
	 * Cancels any running track info fetch so its result cannot reach a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Handles options menu commands; anything not handled here, including both shuffle entries,
	 * falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			case R.id.share:
				String shareText = "";
				// While the service is active the share text is its now-playing text, skipped when
				// it equals the no_track string, followed by the current item's uri.
				if ((this.audioService != null) && (this.audioService.isActive())) {
					String trackTitle = this.audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
						shareText = getString(R.string.listening_to, new Object[]{ trackTitle });
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.uri;
					}
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					shareText = buildNowPlayingText(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, new Object[]{ActivityRegistry.getActivityName(this, this.themeIndex)});
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			case R.id.stop:
				if (this.audioService != null)
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				break;
			case R.id.refresh:
				// The list position is saved before expanding so the rebuilt list can scroll back
				// to it.
				savePlaybackState();
				expandPlaylist();
				Podcast28214.getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled=false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled=false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled=false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled=false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled=false;
				}
				break;
			case R.id.goto_current_track:
				if ((this.playlist != null) && (this.audioService != null)) {
					boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					int currentTrackIndex = this.playlist.getCurrentIndex();
					// The episode screen opens only when the service plays this playlist and an
					// index is set.
					if ((!currentPlaylist) || (currentTrackIndex == -1)) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, Podcast28214_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast28214_PlaylistManager.setCurrentPlaylist(this.playlist);
						startActivity(intent);
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				handled=false;
		}

		return (handled) || (super.onOptionsItemSelected(item));
	}
	/**
	 * Saves list position and playback state every time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.configChanging = false;
	}
	/**
	 * Fills the managed dialogs before each show. For id 2 each of title, artist, album, year,
	 * stream status and description shows its heading, divider and text when non-empty and hides
	 * all three otherwise. For id 3 it starts the lookup that fits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows a placeholder instead of a blank line.
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0))
						textView.setText(this.trackInfoTitle);
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the text height
							// is known; scrolling earlier would be clipped.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, Podcast28214.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}

		} else if (id == 3) {
			AudioItem item = this.trackInfoItem;
			if (item != null) {
				// Live streams query stream status unless their uri is the one stored in
				// lastBadHtml, in which case empty metadata is shown at once.
				if (item.source.isLive()) {
					if (isNewBadHtml(item.uri)) {
						this.trackInfoItem = item;
						Podcast28214StreamStatusCallback callback = new Podcast28214StreamStatusCallback(this, item);
						CachedTrackInfoTask cachedTrackInfoTask = new CachedTrackInfoTask(callback);
						this.trackInfoTask = cachedTrackInfoTask;
						String[] path = new String[1];
						path[0] = item.uri;
						cachedTrackInfoTask.execute(path);
					} else {
						onTrackInfoLoaded(item, StreamMetadata.empty());
					}
				} else {
					this.trackInfoItem = item;
					Podcast28214TrackInfoCallback callback = new Podcast28214TrackInfoCallback(this, item);
					// Packaged assets are read from the playlist folder, when one is set, joined
					// to the item uri.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
						this.trackInfoTask = assetTrackInfoTask;
						try {
							String itemFileName = item.uri;
							String finalFilePath = itemFileName;
							String audioFolder = (this.playlist != null) ? this.playlist.folder : null;
							if ((audioFolder != null) && (!"".equals(audioFolder))) {
								finalFilePath = audioFolder + "/" + itemFileName;
							}

							AssetFileDescriptor fileDescriptor = getAssets().openFd(finalFilePath);
							assetTrackInfoTask.execute(new AssetFileDescriptor[]{ fileDescriptor });
						}
						catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Podcast28214ShowBasicTrackInfo(this, item));
							}
						}
					} else {
						// Other items have their uri passed to a load task that reports through
						// the same callback.
						PlaylistLoadTask task = new PlaylistLoadTask(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{ item.uri });
					}
				}
			} else if (this.handler != null)
				this.handler.post(new Podcast28214ShowTrackInfoError(this));
		}
	}

	/**
	 * The go-to-current-track entry is visible only when the service plays this playlist and an
	 * index is set.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean visible=false;
		MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoTrackItem != null)
		{
			if ((this.playlist != null) &&  (this.audioService != null))
			{
				boolean currentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				int trackIndex = this.playlist.getCurrentIndex();
				gotoTrackItem.setVisible(currentPlaylist && trackIndex != -1);
			}
			else gotoTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4 (ringtone, notification,
	 * alarm); the sound is set only when the first result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
			case 2:
			    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				 setItemAsSound(this.pendingItemIndex, 2);
			break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setItemAsSound(this.pendingItemIndex, 4);
			break;
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setItemAsSound(this.pendingItemIndex, 1);
			break;
		}
		// The pending pair is cleared on every outcome, including unrelated request codes.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}
	/**
	 * For expandable playlists, returning to the screen re-expands when the manager last reported
	 * EXPANDED and reloads a copy up to one day old when it reported SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
          if (this.playlistExpandable) {
          AdLoader.onActivityRestart();
          PlaylistStatus status = Podcast28214_PlaylistManager.readStatus(this);
          if (status == PlaylistStatus.EXPANDED)
			expandPlaylist();
		 else
		   if (status == PlaylistStatus.SAVED)
			 loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	/**
	 * Marks a configuration change in progress; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Writes every track info field and spinner flag, with keys matching the reads in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A fetch still in progress is saved so onCreate can reopen it.
		if (this.trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// Scroll position is read from the live dialog only while it is showing; otherwise the
		// stored key is left out and onCreate falls back to 0.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
    /**
     * Reads the default play mode, binds the audio and cache services, and registers the four
     * receivers. Every step is guarded, so a second call without onStop in between does nothing
     * twice.
     */
    @Override
   protected void onStart()
    {
       super.onStart();
       this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
       bindAudioService();

       if (!this.cacheBound)
       {
          if (!this.cacheBindStarted)
          {
             this.cacheBindStarted = true;
             // cacheBindStarted is set before binding so onStop unbinds even if the connection
             // never arrives.
             bindService(new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
          }
       }
       if (this.cacheServiceReceiver == null)
       {
          IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
          filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
          filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
          filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
          filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
          filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
          filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          this.cacheServiceReceiver = new Podcast28214.AudioCacheServiceReceiver();
          if (this.cacheServiceReceiver != null)
             registerReceiver(this.cacheServiceReceiver, filter);
       }
       if (this.audioServiceReceiver == null)
       {
          IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
          filter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
          filter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
          filter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
          filter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          this.audioServiceReceiver = new Podcast28214.AudioServiceReceiver();
          if (this.audioServiceReceiver != null)
             registerReceiver(this.audioServiceReceiver, filter);
       }
       if (this.ringtoneReceiver == null)
       {
          IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET");
          filter.addAction("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          this.ringtoneReceiver = new Podcast28214.SetRingtoneReceiver();
          if (this.ringtoneReceiver != null)
             registerReceiver(this.ringtoneReceiver, filter);
       }
       if (this.playlistReceiver == null)
       {
          IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_LOADED");
          filter.addAction("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          filter.addAction("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_SAVED");
          filter.addAction("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          filter.addAction("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.ERROR");
          filter.addCategory("android.intent.category.DEFAULT");
          this.playlistReceiver = new Podcast28214.PlaylistManagerReceiver();
          if (this.playlistReceiver != null)
             registerReceiver(this.playlistReceiver, filter);
       }
    }
	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds both services, unregisters all receivers, and
	 * drops cached view references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if ((this.playlistExpandable) && (!Podcast28214_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.audioBound || this.audioBindStarted) {
			unbindService(this.audioConnection);
			this.audioBound = false;
			this.audioBindStarted = false;
		}
		// The adapter loses its cache store before the cache service is unbound, so rows do not
		// read from a detached service.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheStore(null);
		if (this.cacheBound || this.cacheBindStarted) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
            this.cacheBindStarted = false;
		}
		if (this.cacheServiceReceiver != null) {
			unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// View references are dropped so the next use looks them up again.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshSpinner();
	}
	@Override
	protected void onToolbarSwatchReady(int color, int profile) {
		if (color != -1)
			this.toolbarColor = color;
	}
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for the ringtone service's set and error broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev245803.app709073.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace the local playlist with the
	 * manager's copy, reset repeat to OFF, apply the shuffle mode, sync it into the service and
	 * redraw. NOT_LOADED starts an expansion, and an ERROR of kind ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playlistIsPlaying;
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it reflects whether the service
				// held no list or the old one; only then is the new list pushed to it again below.
				playlistIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist currentPlaylist;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				currentPlaylist = Podcast28214_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					// A loaded list is saved back at once; EXPANDED skips this because expansion
					// was requested with save-after-expanding.
					savePlaylist();
					if (playlistIsPlaying == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

			} else {
				if ("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else if ("com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					playlistIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist currentPlaylist;
					Playlist.ShuffleMode shuffleMode = getPlayOrder();
					currentPlaylist = Podcast28214_PlaylistManager.getCurrentPlaylist();
					if (currentPlaylist != null) {
						playlist = currentPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						updatePlaylistView();

						if (playlistIsPlaying == true) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}

						supportInvalidateOptionsMenu();
					}
					// The spinner is hidden even when the manager returned no playlist.
					hideRefreshSpinner();
				} else {
					if (!"com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
							&& "com.mivorio.dev245803.app709073.Podcast28214.PlaylistManager.broadcast.ERROR".equals(action)) {
						String playlistStatus = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
						if (playlistStatus != null) {
							// valueOf throws IllegalArgumentException for a status name that is
							// not a PlaylistStatus constant.
							PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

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
		}
	}

	/**
	 * Handles cache service broadcasts: status changes redraw rows, a finished or already cached
	 * download with auto-play starts that track, deletion of a listed file and errors show toasts,
	 * and a load of this screen's cache file triggers a reconciliation pass.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0)){
					int itemIndex;
					if (playlist != null)
						itemIndex = playlist.indexOf(fileUri);
					else
						itemIndex = -1;
					if (itemIndex != -1) {
						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY",false);
						if (autoPlay == true) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setAutoPlay(true);
							}
							// The play intent starts the service even when it is not bound yet,
							// and bindAudioService then attaches to it.
							Intent playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY",null,Podcast28214.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							bindAudioService();
						}
					}
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if ((fileUri != null) && (fileUri.length() > 0) && ((playlist != null) &&(playlist.indexOf(fileUri) != -1)))
					Toast.makeText(Podcast28214.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
				// Only the cache file chosen in the cache connection triggers a sync; other
				// screens' cache loads are ignored.
				if ((fileName != null) && (fileName.equals("Podcast28214_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute(new Void[0]);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
				if ((errorText != null) && (errorText.length() > 0))
					Toast.makeText(Podcast28214.this, errorText, Toast.LENGTH_LONG).show();
			}
		}
  }


	/**
	 * Mirrors audio service broadcasts into the list, seek bar and title, but only while the
	 * service plays this same playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
					intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra moves the bar to 0.
						int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);

						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.formatTime(position));
						}
					}
				}
				else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
					String errorText = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
					if (errorText != null) {
						showTrackTitle(errorText);
					}
				}
			}
		}
	}

    /**
     * Reconciles cache entries with the playlist on a background thread and reports whether
     * anything changed; onPostExecute redraws the list only for a change in a pass that was not
     * cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
       public CacheSyncTask() {}

       protected final Object doInBackground(Object[] params)
       {
          boolean modified = false;
          if ((Podcast28214.this.playlist != null) && (Podcast28214.this.cacheService != null))
          {
             // Completed entries are marked incomplete when the shouldDeleteUnused preference is
             // false or their file is missing from disk.
             boolean isTrackCachingEnabled = CachePreferences.shouldDeleteUnused();
             boolean autoResumeDownloads = CachePreferences.shouldDownloadQueued();
             if (Podcast28214.this.audioService != null)
             {
                boolean sameTrackQueued = Podcast28214.this.playlist.isSameAs(Podcast28214.this.audioService.getPlaylist());
                // When the service plays another list, an empty item stands in so no playlist row
                // matches it.
                AudioItem queuedMusicItem = sameTrackQueued ? Podcast28214.this.audioService.getCurrentItem() : AudioItem.empty();

                for (int i=0; i<Podcast28214.this.playlist.size();i++)
                {
                   // Cancellation is checked once per item, so onStop's cancel ends the pass
                   // between items.
                   if (isCancelled()) {
                      break;
                   }
                   AudioItem playlistItem = Podcast28214.this.playlist.getItem(i);
                   if (playlistItem != null) {
                      String fileUri = playlistItem.uri;
                      boolean sameTrack = playlistItem.isSameAs(queuedMusicItem);

                      if (Podcast28214.this.cacheService.contains(fileUri)) {
                         CacheItem cacheItem = Podcast28214.this.cacheService.getItem(fileUri);
                         if (cacheItem.completed) {
                            if ((!isTrackCachingEnabled) || (!Podcast28214.this.cachedFileExists(fileUri))) {

                               Podcast28214.this.cacheService.setCompleted(fileUri, false);
                               modified = true;
                            }
                         }
                         CacheItem.CacheStatus status = cacheItem.status;
                         // With shouldDownloadQueued set, queued entries for downloadable,
                         // non-live items are restarted.
                         if ((autoResumeDownloads) && (status == CacheItem.CacheStatus.QUEUED)) {
                            if ((playlistItem.isDownloadable()) && (!playlistItem.source.isLive())) {
                               Podcast28214.this.cacheService.download(playlistItem.uri, false, false);
                            }
                         }
                         else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!sameTrackQueued) || (!sameTrack))) {

                            Podcast28214.this.cacheService.setStatus(fileUri, CacheItem.CacheStatus.STOPPED);
                            modified = true;
                         }
                      }

                      // The service's current track gets streaming, playing or paused to match the
                      // service; any other state leaves its entry unchanged.
                      if ((sameTrackQueued) && (sameTrack)) {
                         if (Podcast28214.this.audioService.isPlaying()) {

                            if (Podcast28214.this.audioService.isStreaming()) {
                               Podcast28214.this.cacheService.setStatus(fileUri, CacheItem.CacheStatus.STREAMING);
                               modified = true;
                            } else {
                               Podcast28214.this.cacheService.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
                               modified = true;
                            }
                         } else if (Podcast28214.this.audioService.isPaused()) {

                            Podcast28214.this.cacheService.setStatus(fileUri, CacheItem.CacheStatus.PAUSED);
                            modified = true;
                         }
                      }
                   }
                }
             }
             else
             {
                // Without an audio service only the completion check runs; playback statuses are
                // not touched.
                for (int i=0; i<Podcast28214.this.playlist.size();i++)
                {
                   if (isCancelled()) {
                      break;
                   }
                   AudioItem playlistItem = Podcast28214.this.playlist.getItem(i);
                   if (playlistItem != null) {
                      String fileUri = playlistItem.uri;

                      if (Podcast28214.this.cacheService.contains(fileUri)) {
                         CacheItem cacheItem = Podcast28214.this.cacheService.getItem(fileUri);
                         if (cacheItem.completed) {
                            if ((isTrackCachingEnabled) && (Podcast28214.this.cachedFileExists(fileUri))) {
                            } else {
                               Podcast28214.this.cacheService.setCompleted(fileUri, false);
                               modified = true;
                            }
                         }
                      }
                   }
                }
             }
          }
          return new Boolean(modified);
       }

       protected final void onCancelled()
       {
       }

       /**
        * A null result would fail the unboxing in the condition, and doInBackground always returns
        * a Boolean.
        */
       protected final void onPostExecute(Object result)
       {
          Boolean modified = (Boolean)result;
          if ((!isCancelled()) && (modified) && (Podcast28214.this.recyclerView != null))
          {
             RecyclerView.Adapter adapter = Podcast28214.this.recyclerView.getAdapter();
             if (adapter != null) {
                adapter.notifyDataSetChanged();
             }
          }
       }
    }
}
