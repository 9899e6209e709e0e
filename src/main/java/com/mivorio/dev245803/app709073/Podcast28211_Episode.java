/*
 * Shows one episode of the current podcast playlist on a player screen, and plays and downloads it
 * through two bound services: an audio player service and an audio cache service. onStart loads
 * the playlist, shows the track taken from the saved index or the launching intent, binds both
 * services and registers three broadcast receivers; onStop saves the cache file, unbinds and
 * unregisters them. Buttons and menus call playTrack, pausePlayback or cache operations, while the
 * receivers turn player, downloader and cache events into seek bar, status text and menu updates.
 * The shared fields trackIndex, playlist, audioService and cacheService decide which file every
 * handler treats as current, through getCurrentUri.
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

import com.mivorio.dev245803.app709073.AudioService.PlaybackState;

import java.util.Date;

/**
 * Most UI work is driven by callbacks that can arrive in any order: service connections,
 * broadcasts and menu creation. So every helper re-checks for null services, a null playlist and
 * null menu items before using them, and widget lookups are repeated lazily.
 */
public class Podcast28211_Episode extends MivorioActivity
{
  /**
   * Reacts to cache service broadcasts. Apart from LOADED, every branch first compares the
   * broadcast's URI with getCurrentUri(), so events about other episodes of the playlist leave
   * this screen untouched.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
        // LOADED is matched against the same cache filename that cacheConnection passes to
        // switchCache and onStop passes to saveCache, so only loads of this screen's cache file
        // refresh the menu.
        if (filename != null && filename.equals("Podcast28211_cache.dat"))
        {
          // Refresh the download menu items.
          updateDownloadMenu();
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        // getCurrentUri returns an empty string when no track is shown, so requiring a non-empty
        // URI stops an empty extra from matching in that case.
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            updateDownloadMenu();
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            // Hide the progress bar.
            if (downloadProgress == null)
            {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null)
            {
              downloadProgress.setVisibility(View.GONE);
            }
            // Show the new menu item appearance.
            updateDownloadMenu();
            // Play the file.
            boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
            // AUTOPLAY defaults to false when the extra is absent. The options menu download sends
            // false, and context item 11 sends true when it has to go through the service intent.
            if (playAfterDownload)
            {
              // The PLAY intent carries the shown trackIndex, so the service plays the track on
              // screen. PLAYING is saved before the service starts, so saveStatus stores a
              // position only if this track is already current in the service; otherwise it stores
              // just the status.
              Intent i = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(),
                  AudioService.class);
              // Show playing status.
              setStatusText(CacheItem.CacheStatus.PLAYING);
              // Save progress with playing status.
              saveStatus(uri, CacheItem.CacheStatus.PLAYING);
              i.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
              i.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
              // Start and bind the service.
              startAndBindAudio(i);
            }
            else
            {
              // Show downloaded status.
              setStatusText(CacheItem.CacheStatus.DOWNLOADED);
              // Save progress with downloaded status.
              saveStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action))
      {
        // Let the user know what happened.
        String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            // Show deleted status.
            setStatusMessage(context.getString(R.string.status_deleted));

            // Fall back to the normal status after 4500 ms.
            if (handler != null)
            {
              // The delayed runnable reads the services when it runs, not when it is posted.
              // Player state wins over cache state: playing or paused comes from the audio
              // service, and otherwise the cache status is shown. If onStop has cleared both
              // services by then, only the menu refresh takes effect.
              handler.postDelayed(new Runnable()
              {
                public void run()
                {
                  if (audioService != null)
                  {
                    if (audioService.isPlaying())
                    {
                      setStatusText(CacheItem.CacheStatus.PLAYING);
                    }
                    else if (audioService.isPaused())
                    {
                      setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else
                    {
                      if (cacheService != null)
                      {
                        setStatusText(cacheService.getStatus(getCurrentUri()));
                      }
                    }
                  }
                  else
                  {
                    if (cacheService != null)
                    {
                      setStatusText(cacheService.getStatus(getCurrentUri()));
                    }
                  }
                  updateDownloadMenu();
                }
              }, 4500);
            }

            // The toast uses the activity as its context, while the receiver's context is only
            // used to look up strings.
            Toast.makeText(Podcast28211_Episode.this, context.getString(R.string.downloaded_file_deleted),
                Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            // Show cancelled status.
            setStatusText(CacheItem.CacheStatus.CANCELLED);
            updateDownloadMenu();
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
            // A non-empty error text is formatted into R.string.error_message; a missing or empty
            // one falls back to the generic ERROR display text.
            if (errorMessage != null && errorMessage.length() > 0)
            {
              // Show message with error message details.
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else
            {
              // Show error status.
              setStatusText(CacheItem.CacheStatus.ERROR);
            }
            updateDownloadMenu();
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        // STATUS_CHANGE carries the file in the FILE extra, unlike the other cache broadcasts,
        // which use FROM_URI.
        String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            String statusString = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
            if (statusString != null)
            {
              // Enum.valueOf needs the exact constant name; any other string throws
              // IllegalArgumentException out of onReceive.
              CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
              setStatusText(status);
              updateDownloadMenu();
            }
          }
        }
      }
    }
  }

  /**
   * Reacts to audio player broadcasts about playback state, position, track changes and errors,
   * and keeps the player controls in step with the track on screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");
        // State changes apply only when all of these hold: the player type is 2, this playlist's
        // current index is the shown track, and the broadcast item matches the playlist's current
        // item. Example: showing index 3 while the service moves to index 4 gives 4 != 3. In every
        // other case the controls are reset to idle: seek bar at zero, play button shown, blinking
        // stopped.
        if (playerType == 2 && playlist != null && currentItem != null &&
            playlist.getCurrentIndex() == trackIndex &&
            currentItem.isSameAs(playlist.getCurrentItem()))
        {
          // PlaybackState.valueOf throws if the STATE extra is missing or is not a constant name.
          // Only a transition into Playing rechecks the go-to-current menu item.
          onPlaybackStateChanged(PlaybackState.valueOf(stateName));
          if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
          {
            updateMenuVisibility();
          }
        }
        else
        {
          resetSeekBar();
          updatePlayButtons(false);
          stopBlink();
        }
      }
      else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action))
      {
        // Verify that the file in question is the right one.
        String broadcastUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
        // Position ticks for other files neither move this seek bar nor overwrite this episode's
        // saved progress.
        if (isCurrentFile(broadcastUri))
        {
          int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          if (cacheService != null)
          {
            // Each reported position is stored in the cache, so restoreSavedProgress can put the
            // seek bar back when the episode is shown again later.
            cacheService.setProgress(broadcastUri, position);
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Nothing to do for now-playing text changes.
      }
      else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action))
      {
        // If we're now playing a different track in the current playlist, show its info on the
        // player face.
        int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
        // The local trackIndex shadows the field, hence the qualified name. A broadcast for the
        // track already shown causes no redraw.
        if (trackIndex != Podcast28211_Episode.this.trackIndex)
        {
          showTrack(trackIndex);
        }
      }
      else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action))
      {
        // ERROR is shown only while bound to the audio service; with no service the broadcast has
        // no effect.
        if (audioService != null)
        {
          setStatusText(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Broadcast receiver used to listen for updates from the file downloader service for the
   * current file.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    /**
     * Handles the downloader's progress, cancel and error broadcasts, each filtered on FROM_URI
     * equal to the shown file. Progress keeps the status text and the horizontal progress bar up
     * to date; cancel and error hide the bar.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            long progress = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0);
            // TOTAL_BYTES defaults to 0 when the size is unknown. In that case only the byte count
            // so far is shown, and the progress bar is left as it was.
            if (totalBytes > 0)
            {
              setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes,
                  context.getString(R.string.downloading_x_of_y_bytesize)));
              // Both byte counts go through the same TimeFormatter.toProgressUnits conversion
              // before reaching the int-based ProgressBar, so max and progress stay on one scale.
              int currentProgress = TimeFormatter.toProgressUnits(progress);
              int maxProgress = TimeFormatter.toProgressUnits(totalBytes);
              if (downloadProgress == null)
              {
                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
              }
              if (downloadProgress != null)
              {
                downloadProgress.setMax(maxProgress);
                downloadProgress.setProgress(currentProgress);
                // The bar hides itself once progress reaches max, for example on a final broadcast
                // where progress equals the total size.
                downloadProgress.setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
              }
            }
            else
            {
              setStatusMessage(TimeFormatter.formatBytes(context, progress,
                  context.getString(R.string.downloading_x_bytesize)));
            }
            updateDownloadMenu();
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            setStatusText(CacheItem.CacheStatus.CANCELLED);
            // Hide the progress bar.
            if (downloadProgress == null)
            {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null)
            {
              downloadProgress.setVisibility(View.GONE);
            }
            // Show the new menu item appearance.
            updateDownloadMenu();
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (uri != null && uri.length() > 0)
        {
          if (uri.equals(getCurrentUri()))
          {
            String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
              // Show message with error message details.
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else
            {
              // Show error status.
              setStatusText(CacheItem.CacheStatus.ERROR);
            }
            // Hide the progress bar.
            if (downloadProgress == null)
            {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null)
            {
              downloadProgress.setVisibility(View.GONE);
            }
            updateDownloadMenu();
          }
        }
      }
    }
  }

  /**
   * Handles clicks on the play button.
   */
  private final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      // Plays in playbackSource, the default mode that onStart reads from the preferences, so a
      // plain tap follows the user's chosen play mode.
      playTrack(playbackSource);
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Handles clicks on the pause button.
   */
  private final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    }
  }

  /**
   * Stays -1 until onCreate looks it up by class name through ActivityRegistry.
   */
  int                    activityId = -1;

  // Information about the item that we're currently showing.
  private int trackIndex = -1;

  /**
   * Time labels are looked up lazily by setCurrentTime and setTotalTime and then reused.
   */
  private TextView timeCurrent;
  private TextView timeTotal;

  /**
   * Cleared in onStop and looked up again on the next status update, because the lookup is lazy.
   */
  private TextView statusText;

  /**
   * Cached by getSeekBar and resetSeekBar; syncPlaybackUi always looks it up again, and onStop
   * clears it.
   */
  private SeekBar seekBar;

  // Pause and play buttons.
  private ImageButton pauseButton;
  /**
   * The three button views are found lazily in onCreate or updatePlayButtons.
   */
  private ImageButton playButton;
  /**
   * The area around the buttons; its click listener is swapped so that tapping it acts as
   * whichever button is visible.
   */
  private View buttonsView;

  /**
   * The playlist this screen shows; trackIndex indexes into it. It may be replaced by the
   * service's instance on connection, or by a new one in onNewIntent.
   */
  private Playlist playlist;
  /**
   * While false, onCreateOptionsMenu removes the share item instead of promoting it to the action
   * bar.
   */
  private boolean showShare = false;

  /**
   * Flipped by each blink tick; its value decides whether the next tick shows or hides the current
   * time.
   */
  private boolean blinkOn;

  // Download progress bar - shown when a download is in progress.
  private ProgressBar downloadProgress;

  /**
   * Static, so it is shared by every instance. It gates the download entries of the options menu
   * in checkDownloadStatusAndSetVisibility and the download entries of the context menu.
   */
  private static boolean      downloadEnabled = false;

  /**
   * Set only when a toolbar swatch provides a body color other than -1.
   */
  private int toolbarColor;

  /**
   * Menu items captured in onCreateOptionsMenu. They stay null until the menu exists, which is why
   * every updater null-checks them.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem   downloadItem;
  private MenuItem   cancelDownloadItem;
  private MenuItem   deleteItem;

  /**
   * Set and cleared only by audioConnection and onStop. Null whenever the service is not
   * connected.
   */
  private AudioService      audioService;
  /**
   * audioBindRequested is set when bindService is called, and audioBound once the connection
   * arrives. onStop unbinds if either flag is set, because a requested but not yet connected
   * binding still needs unbindService.
   */
  private boolean          audioBound;
  private boolean          audioBindRequested;
  /**
   * Holds the cache service once cacheConnection connects; cleared on disconnect and in onStop.
   */
  private AudioCacheService cacheService;
  private boolean          cacheBound;
  private boolean          cacheBindRequested;

  /**
   * Each receiver field is non-null exactly while it is registered, from onStart to onStop, so the
   * null checks prevent double registration.
   */
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private FileDownloaderReceiver downloadReceiver;

  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that
   * constructs the activity. It is used for the delayed status reset after a delete.
   */
  private final Handler handler = new Handler();

  /**
   * Static, so a single checker is shared by all instances of this screen.
   */
  private static NavigationHelper parentChecker = new NavigationHelper();

  // Initialized to a translucent white so that it's never undefined.
  private int                  iconColor = 0xDFFFFFFF;

  /**
   * One instance of each listener is shared by the buttons and by buttonsView, so
   * updatePlayButtons can swap them without allocating.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Starts as STREAM and is replaced by the stored preference on every onStart.
   */
  private PlaybackMode playbackSource = PlaybackMode.STREAM;

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean isParentReachable()
  {
    // The parent screen counts as reachable when the shared checker accepts this activity with the
    // "material" key.
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Returns the seek bar, looking it up on first use.
   */
  private SeekBar getSeekBar()
  {
    // The lookup happens only while the field is null, so after onStop clears it the next call
    // finds the view again.
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Returns the resolved CacheItem.CacheStatus for a URI associated with this activity.
   * If the cache has a non-NONE status, returns it; otherwise returns the provided
   * fallback status, also when there is no cacheService available.
   */
  private CacheItem.CacheStatus resolveStatus(String uri, CacheItem.CacheStatus fallback)
  {
    // Example: a cache status of NONE with fallback PLAYING gives PLAYING, while a cache status of
    // DOWNLOADED overrides the fallback. With no cache service the result is always the fallback.
    CacheItem.CacheStatus cacheStatus = (cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE);
    return (cacheStatus == CacheItem.CacheStatus.NONE ? fallback : cacheStatus);
  }

  @Override
  protected void onToolbarSwatchReady(int bodyColor, int titleColor)
  {
    // A body color of -1 means the swatch has none, so the controls bar and the header keep their
    // colors; the title color is still applied in either case.
    if (bodyColor != -1)
    {
      toolbarColor = bodyColor;
      LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
      if (toolbar != null)
      {
        toolbar.setBackgroundColor(toolbarColor);
      }
      toolbar = (LinearLayout) findViewById(R.id.episode_header);
      if (toolbar != null)
      {
        toolbar.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(titleColor);
  }

  /**
   * Chooses iconColor and tints the play and pause icons and the five text views with it. With -1
   * the color comes from the toolbar theme's text color; if that theme attribute does not resolve,
   * iconColor keeps its previous value. SRC_IN replaces each icon's colors and keeps its alpha, so
   * the icon shapes stay intact.
   */
  private void applyToolbarColor(int titleColor)
  {
    // Resolve the title color from the toolbar theme when none is given.
    if (titleColor == -1)
    {
      int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
        iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
      }
    }
    else
    {
      iconColor = titleColor;
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null)
    {
      playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null)
    {
      pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    // Check for a time_current TextView.
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null)
    {
      timeView.setTextColor(iconColor);
    }
    // Status text.
    timeView = (TextView) findViewById(R.id.status_text);
    if (timeView != null)
    {
      timeView.setTextColor(iconColor);
    }
    // Time_total TextView.
    timeView = (TextView) findViewById(R.id.time_total);
    if (timeView != null)
    {
      timeView.setTextColor(iconColor);
    }
    // Track info line (sub-title-ish).
    timeView = (TextView) findViewById(R.id.track_text);
    if (timeView != null)
    {
      timeView.setTextColor(iconColor);
    }
    timeView = (TextView) findViewById(R.id.date_text);
    if (timeView != null)
    {
      timeView.setTextColor(iconColor);
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast28211_activity_title);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    // Item references are captured here and used by later updaters. onPrepareOptionsMenu sets
    // their visibility each time the menu is shown.
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // Keep references to the items whose visibility depends on the current state of the playlist.
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (showShare)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoCurrentItem != null)
    {
      if (playlist != null && audioService != null)
      {
        // The go-to-current item is visible only when the service holds this playlist, the
        // playlist has a current index, and that index is not the shown track. Example: showing
        // index 2 while the service plays index 5 makes it visible.
        boolean relevantPlaylist = playlist.isSameAs(audioService.getPlaylist());
        int playlistIndex = playlist.getCurrentIndex();
        gotoCurrentItem.setVisible(relevantPlaylist && playlistIndex != -1 && playlistIndex != trackIndex);
      }
      else
      {
        gotoCurrentItem.setVisible(false);
      }
    }
    checkDownloadStatusAndSetVisibility();

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean navigationDone;

    switch (item.getItemId())
    {

      case R.id.share:
        // Share a "listening to" message about the current track.
        String programTitle = "";
        // Builds text of the form "title (artist, album, date) uri" from the shown item, leaving
        // out empty parts. The date is added only if DateParser can parse it. Example: title "Ep",
        // artist "A", no album, date parsed gives "Ep (A, <formatted date>) <uri>". A date that
        // fails to parse with no artist or album gives "Ep () <uri>".
        programTitle = getTitle().toString();
        String trackTitle = "";
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null)
          {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String albumName = audioItem.album;
            String date = audioItem.date;
            boolean artistSet = false;
            if (artist != null && artist.length() > 0)
            {
              artistSet = true;
            }
            boolean albumSet = false;
            if (albumName != null && albumName.length() > 0)
            {
              albumSet = true;
            }
            boolean dateSet = false;
            if (date != null && date.length() > 0)
            {
              dateSet = true;
            }
            // The parenthesised part is added if any of artist, album or date is non-empty, even
            // when the date is later dropped because it cannot be parsed.
            if (artistSet || albumSet || dateSet)
            {
              title += " (";
              if (artistSet)
              {
                title += artist;
                if (albumSet)
                {
                  // Separate artist and album with comma.
                  title += ", " + albumName;
                }
                if (dateSet)
                {
                  Date d = DateParser.parse(date);
                  if (d != null)
                  {
                    // Separate album and date with comma.
                    title += ", " + DateUtils.formatDateTime(Podcast28211_Episode.this, d.getTime(),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (albumSet)
              {
                // We have an album but no artist. Use album instead.
                title += albumName;
                if (dateSet)
                {
                  Date d = DateParser.parse(date);
                  if (d != null)
                  {
                    // Separate album and date with comma.
                    title += ", " + DateUtils.formatDateTime(Podcast28211_Episode.this, d.getTime(),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (dateSet)
              {
                Date d = DateParser.parse(date);
                if (d != null)
                {
                  title += DateUtils.formatDateTime(Podcast28211_Episode.this, d.getTime(),
                      DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
              }
              title += ")";
            }
            trackTitle = title + " ";
            trackTitle += audioItem.uri;
          }
        }
        else
        {
          // With no playlist, the shared text falls back to the activity title.
          trackTitle = programTitle;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
        startActivity(shareIntent);
        navigationDone = true;
        break;

      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        navigationDone = true;
        break;

      case R.id.stop:
        // STOP is sent only when the service holds this playlist, whichever track it is on.
        if (isPlaylistPlaying())
        {
          intent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, this.getApplicationContext(),
              AudioService.class);
          startService(intent);
        }
        navigationDone = true;
        break;

      case R.id.goto_current_track:
        if (playlist != null)
        {
          int playlistIndex = playlist.getCurrentIndex();
          if (playlistIndex != -1)
          {
            showTrack(playlistIndex);
          }
          else
          {
            // Toast message: there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          // Toast message: there is no current playlist.
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        navigationDone = true;
        break;

      case R.id.rewind:
        if (isPlaylistPlaying())
        {
          // The rewind zeroes the saved progress of the playlist's current item, which may differ
          // from the shown track. The visible seek bar is reset only if the shown track is the one
          // in the service.
          audioService.seekTo(0);
          if (cacheService != null && playlist != null)
          {
            AudioItem currentTrack = playlist.getCurrentItem();
            if (currentTrack != null)
            {
              // Set to 0 in cache.
              cacheService.setProgress(currentTrack.uri, 0);
            }
          }
          if (this.getSeekBar() != null)
          {
            if (isCurrentTrackPlaying())
            {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        navigationDone = true;
        break;

      case R.id.download:
        if (cacheService != null)
        {
          // When bound, the service is called directly. Otherwise an intent starts the cache
          // service with the same URI and AUTOPLAY false, so the download also works before the
          // binding completes.
          cacheService.download(getCurrentUri(), false, false);
        }
        else
        {
          // Ask the service to download.
          intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, this
              .getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
          startService(intent);
        }
        navigationDone = true;
        break;

      case R.id.cancel_download:
        // Cancelling and deleting through the menu need the bound service. Delete also has an
        // intent fallback, but cancel does nothing while unbound.
        if (cacheService != null)
        {
          cacheService.cancelDownload(getCurrentUri());
        }
        navigationDone = true;
        break;

      case R.id.delete:
        if (cacheService != null)
        {
          cacheService.deleteCachedFile(getCurrentUri());
        }
        else
        {
          // Ask the service to delete.
          intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, this
              .getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        navigationDone = true;
        break;

      default:
        navigationDone = super.onOptionsItemSelected(item);
        break;
    }
    return navigationDone;
  }

  @Override
  public void onCreateContextMenu (
    ContextMenu   menu,
    View          view,
    ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    // The context menu is registered on the play button, the pause button and the buttons area,
    // and is rebuilt from the current state each time it opens. addMenuItemIfMissing stops
    // repeated ids from appearing twice.
    if (menu != null)
    {
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null)
        {
          AudioItem currentItem = playlist.getItem(trackIndex);
          // The download branch applies to downloadable items not yet cached; cached or
          // non-downloadable items get the plain play, pause and stop choices below.
          if (currentItem != null && currentItem.isDownloadable() && !cacheService.isCached(getCurrentUri()))
          {
            if (downloadEnabled && isDownloadable(getCurrentUri()))
            {
              addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
              addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentUri()))
            {
              addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            CacheItem.CacheStatus cacheStatus;
            String uri = getCurrentUri();
            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused. For example, a QUEUED or CANCELLED status still allows STREAM.
            boolean canStream = (cacheService != null && (
              (cacheStatus = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                && cacheStatus != CacheItem.CacheStatus.PLAYING
                && cacheStatus != CacheItem.CacheStatus.PAUSED));
            if (canStream)
            {
              addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause is offered only if the shown track is the service's current track and is
            // actually playing; stop is also offered while it is paused.
            if (isCurrentTrackPlaying() && audioService.isPlaying())
            {
              // Item is playing at this time; show PAUSE option.
              addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
              // Item is playing or paused; show STOP option.
              addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
          }
          else if (audioService != null)
          {
            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
            {
              // Item is not playing at this time; show PLAY option.
              addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying())
            {
              // Item is playing at this time; show PAUSE option.
              addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            {
              // Item is playing or paused; show STOP option.
              addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
          }
          else
          {
            // With no audio service, isCurrentTrackPlaying is false, so the condition
            // short-circuits and PLAY is always offered.
            if (!isCurrentTrackPlaying() || !audioService.isPlaying())
            {
              // Item is not playing at this time; show PLAY option.
              addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
          }
          // Reads the field directly, so rewind is offered only when the seek bar has been looked
          // up and shows a position above zero.
          if (seekBar != null && seekBar.getProgress() > 0)
          {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
          }

          // Show delete option if the file exists.
          if (cacheService.isCached(getCurrentUri()))
          {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
          }
        }
    }
  }

  private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleStringResourceId)
  {
    // Menu.findItem returns null for an unknown id, so an item is added only the first time its id
    // is requested.
    MenuItem item = menu.findItem(id);
    if (item == null)
    {
      menu.add(Menu.NONE, id, Menu.NONE, titleStringResourceId);
    }
  }

  @Override
  public boolean onContextItemSelected (final MenuItem item)
  {
    Intent intent;
    boolean navigationDone = true;
    // Ids 11 to 19 are the ones added in onCreateContextMenu: 11 download and play, 12 download,
    // 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Every other id goes
    // to the superclass.
    switch (item.getItemId())
    {
      case 11:
        // Download and play after the download.
        if (cacheService != null)
        {
          cacheService.download(getCurrentUri(), false, true);
        }
        else
        {
          // Ask the service to download.
          intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
          startService(intent);
        }
        getActivityTitleForAnalytics();
        break;

      case 12:
        // Download without playing.
        if (cacheService != null)
        {
          cacheService.download(getCurrentUri(), false, false);
        }
        else
        {
          // Ask the service to download.
          intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null,
            getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;

      case 13:
        if (cacheService != null)
        {
          cacheService.cancelDownload(getCurrentUri());
        }
        break;

      case 14:
        // STREAM
        playTrack(PlaybackMode.STREAM);
        getActivityTitleForAnalytics();
        break;

      case 15:
        // PLAY
        playTrack(playbackSource);
        getActivityTitleForAnalytics();
        break;

        // PAUSE
      case 16:
        // Pausing is guarded here as well, because pausePlayback is a no-op when another track is
        // current in the service.
        if (isCurrentTrackPlaying())
        {
          pausePlayback();
        }
        break;

        // STOP
      case 17:
        if (isPlaylistPlaying())
        {
          intent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, this.getApplicationContext(),
              AudioService.class);
          startService(intent);
        }
        break;

        // REWIND
      case 18:
        if (isPlaylistPlaying())
        {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null)
          {
            AudioItem currentTrack = playlist.getCurrentItem();
            if (currentTrack != null)
            {
              // Set to 0 in cache.
              cacheService.setProgress(currentTrack.uri, 0);
            }
          }
          if (this.getSeekBar() != null)
          {
            if (isCurrentTrackPlaying())
            {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        break;

        // DELETE
      case 19:
        if (cacheService != null)
        {
          cacheService.deleteCachedFile(getCurrentUri());
        }
        else
        {
          // Ask the service to delete.
          intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, this
              .getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        break;

      default:
        navigationDone = super.onContextItemSelected(item);
        break;
    }
    return navigationDone;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Both play and pause are wired and registered for long press, because updatePlayButtons shows
    // only one of them at a time.
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Podcast28211_activity_title);

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      registerForContextMenu(buttonsView);
    }
    if (activityId == -1)
    {
      activityId = ActivityRegistry.getActivityId(this, "com.mivorio.dev245803.app709073.Podcast28211");
    }

    if (savedInstanceState != null)
    {
      // The saved "Track" value restores trackIndex, so onStart, which shows any index other than
      // -1, reopens the same episode after the activity is recreated.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
      {
        showTrack(trackIndex);
      }
    }
    if (playlist != null && trackIndex == -1)
    {
      Intent i = getIntent();
      if (i != null)
      {
        int newTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast28211_PlaylistManager.getCurrentPlaylist();
        showTrack(newTrackIndex);
      }
    }
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Ensure that the volume level change uses MUSIC as the stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Applies theme-derived colors right away; onToolbarSwatchReady later overrides them if a
    // swatch is produced.
    applyToolbarColor(-1);
  }

  // Display details about the given track and remember it as the current track.
  private void showTrack(int newTrackIndex)
  {
    // An index with no item is ignored and the previous track stays shown. trackIndex is updated
    // before the later steps, because refreshStatus, restoreSavedProgress and getCurrentUri all
    // depend on it.
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(newTrackIndex);
      if (item != null)
      {
        trackIndex = newTrackIndex;
        String title = item.title;
        String description = item.description;
        String artist = "";
        String dateString = "";
        if (item.date != null && item.date.length() > 0)
        {
          Date d = DateParser.parse(item.date);
          Date now = new Date();
          // A parsed date is shown relative to now with minute resolution; a date that cannot be
          // parsed is shown as its raw string.
          if (d != null)
          {
            // Display using relative units, for example "2 weeks ago".
            dateString = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
          else
          {
            dateString = item.date;
          }
        }
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null)
        {
          textView.setText(title);
        }

        // Show the "Track N of M" text field.
        TextView trackDetailsView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
          // The shown position is 1-based: index 0 of a 12-item playlist produces the arguments 1
          // and 12.
          String trackDetails = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
          if (trackDetailsView != null)
          {
            trackDetailsView.setText(trackDetails);
            trackDetailsView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (trackDetailsView != null)
          {
            trackDetailsView.setVisibility(View.GONE);
          }
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        // The date line is hidden when there is no usable date.
        if (dateString != null && dateString.length() > 0)
        {
          if (dateView != null)
          {
            dateView.setText(dateString);
            dateView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (dateView != null)
          {
            dateView.setVisibility(View.GONE);
          }
        }

        if (description != null)
        {
          TextView descriptionView = (TextView) findViewById(R.id.description_text);
          if (descriptionView != null)
          {
            descriptionView.setText(description);
          }
        }
        else
        {
          TextView descriptionView = (TextView) findViewById(R.id.description_text);
          if (descriptionView != null)
          {
            descriptionView.setText(this.getString(R.string.no_description));
          }
        }

        // Show or hide the "Artist" text field.
        TextView artistTextLabel = (TextView) findViewById(R.id.artist_heading);
        View artistTextLine = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        // With an empty artist, the heading, divider line and text are hidden together, so no
        // empty label is shown.
        if (artist.length() > 0)
        {
          if (artistTextLabel != null)
          {
            artistTextLabel.setVisibility(View.VISIBLE);
          }
          if (artistTextLine != null)
          {
            artistTextLine.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null)
          {
            artistTextView.setText(artist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistTextLabel != null)
          {
            artistTextLabel.setVisibility(View.GONE);
          }
          if (artistTextLine != null)
          {
            artistTextLine.setVisibility(View.GONE);
          }
          if (artistTextView != null)
          {
            artistTextView.setVisibility(View.GONE);
          }
        }

        // Both calls need the cache service. If it is not yet bound they do nothing, and
        // cacheConnection repeats them for the shown item when it connects.
        refreshStatus(item.uri);

        // Check for this file's progress in cache.
        restoreSavedProgress(item.uri);

        // Duration is in seconds, while the seek bar works in milliseconds like the player
        // positions. Example: 1800 s gives a max of 1,800,000.
        if (item.duration > 0)
        {
          setTotalTime(TimeFormatter.formatSeconds(item.duration));
          if (getSeekBar() != null)
          {
            seekBar.setMax(item.duration * 1000);
          }
        }

        // Show/hide menu items as required by the current playlist.
        updateMenuVisibility();
        updateDownloadMenu();

        // Mirrors onPlaybackStateChanged, but takes the state from the service at the moment the
        // track is shown.
        if (audioService != null)
        {
          // Toggle playback buttons as required.
          updatePlayButtons(audioService.isPlaying());
          PlaybackState state = audioService.getPlaybackState();
          if (state == PlaybackState.Playing)
          {
            syncPlaybackUi();
            stopBlink();
            setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
          }
          else if (state == PlaybackState.Paused)
          {
            startBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
          }
          else if (state == PlaybackState.Stopped)
          {
            resetSeekBar();
            stopBlink();
            setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
          }
          else if (state == PlaybackState.Preparing)
          {
            stopBlink();
            // If not in cache, display a buffering message in the status field.
            if (playlist != null)
            {
              item = playlist.getItem(trackIndex);
              // This is only appropriate for online streaming files.
              if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri)))
              {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }
        }

        getActivityTitleForAnalytics();
        StringBuilder sb = new StringBuilder("Podcast (");
        sb.append(ActivityRegistry.getActivityName(this, activityId));
        sb.append(")");
      }
    }
  }

  // Updates the buttons, blinking and status text for a new playback state.
  private void onPlaybackStateChanged(PlaybackState state)
  {
    // Playing reloads the seek bar from the player and starts the one-second refresh. Paused makes
    // the current time blink, and Stopped returns the bar to zero. Playing and Stopped prefer a
    // non-NONE cache status, such as DOWNLOADED, over the generic text.
    updatePlayButtons(state == PlaybackState.Playing);
    if (state == PlaybackState.Playing)
    {
      syncPlaybackUi();
      stopBlink();
      // Example: a cached episode that starts playing can show its DOWNLOADED status rather than
      // PLAYING, because resolveStatus prefers the cache's value.
      setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
    }
    else if (state == PlaybackState.Paused)
    {
      startBlink();
      setStatusText(CacheItem.CacheStatus.PAUSED);
    }
    else if (state == PlaybackState.Stopped)
    {
      resetSeekBar();
      stopBlink();
      setStatusText(resolveStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
    }
    else if (state == PlaybackState.Preparing)
    {
      stopBlink();
      // If not in cache, display a buffering message in the status field.
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(trackIndex);
        // This is only appropriate for online streaming files.
        if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri)))
        {
          setStatusMessage(getString(R.string.buffering));
        }
      }
    }
  }

  // Saves the status for a file in the cache, together with the player position when one is known.
  private void saveStatus(String uri, CacheItem.CacheStatus status)
  {
    // The player position is known only while the shown track is the service's current one.
    // Otherwise -1 marks it unknown and only the status is written, so the stored progress is
    // kept.
    if (uri != null && cacheService != null && playlist != null)
    {
      int position;
      if (isCurrentTrackPlaying())
      {
        position = audioService.getPosition();
      }
      else
      {
        position = -1;
      }
      if (position != -1)
      {
        cacheService.setProgressStatus(uri, position, status);
      }
      else
      {
        cacheService.setStatus(uri, status);
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  private boolean isCurrentFile(String filename)
  {
    // Null and empty names never match, even when no track is shown and getCurrentUri returns an
    // empty string.
    return (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
  }

  private String getCurrentUri()
  {
    // Returns the shown item's URI, or an empty string when there is no playlist or no item at
    // trackIndex. Callers compare against this value, so it must never be null.
    AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
    return (item != null ? item.uri : "");
  }

  private boolean isPlaylistPlaying()
  {
    // This means only that the service holds this playlist; the service may be paused, stopped or
    // on another track.
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  private boolean isCurrentTrackPlaying()
  {
    // Stricter than isPlaylistPlaying: the service's current track must also be the shown one. It
    // still says nothing about whether audio is actually playing.
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService
        .currentTrackIndex == trackIndex);
  }

  // Shows the "go to current track" item only while another track of this playlist is playing.
  private void updateMenuVisibility()
  {
    // The menu is invalidated only when the visibility actually changes, avoiding a rebuild on
    // every state broadcast.
    if (gotoCurrentItem != null)
    {
      boolean pre = gotoCurrentItem.isVisible();
      // Visible when the service holds this playlist and its current index differs from the shown
      // track. Example: the service plays index 4 while index 1 is shown.
      boolean post = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
      if (pre != post)
      {
        gotoCurrentItem.setVisible(post);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Synchronizes the seek bar, times and play buttons with the player's current playback position.
   */
  private void syncPlaybackUi()
  {
    // Grab the progress control.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    // Does nothing until the audio service is connected; both connection callbacks and
    // startAndBindAudio call this again later.
    if (seekBar != null && audioService != null)
    {
      boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
      boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
      // Live values are used only when the player is prepared on this exact track. Otherwise the
      // cached progress of the shown item is shown, so browsing to another episode displays where
      // it was left.
      if (audioService.isPrepared() && samePlaylist && sameTrack)
      {
        // Set up the seekbar behavior.
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatTime(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        position = audioService.getDuration();
        if (position > 0)
        {
          setTotalTime(TimeFormatter.formatTime(position));
        }
        else
        {
          setTotalTime("0:00");
        }
        if (audioService.isPlaying())
        {
          // Start messages to update the seekbar.
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
      else
      {
        // Show the position saved in the cache for the shown track.
        AudioItem audioItem = null;
        if (playlist != null)
        {
          audioItem = playlist.getItem(trackIndex);
        }
        // Without a cache service or item only the bar is zeroed, and the time label keeps its
        // text.
        if (audioItem != null && cacheService != null)
        {
          int position = cacheService.getProgress(audioItem.uri);
          if (position > 0)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
      }
      // Only user drags act. Seeking is sent to the player only when it is on this track;
      // otherwise the new position is just shown and saved as cache progress, so a later playTrack
      // starts there through getSeekPosition.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        public void onProgressChanged(SeekBar bar, int newPosition, boolean fromUser)
        {
          if (fromUser)
          {
            if (audioService != null)
            {
              boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
              boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
              if (samePlaylist && sameTrack)
              {
                audioService.seekTo(newPosition);
              }
              setCurrentTime(TimeFormatter.formatTime(newPosition));
              if (cacheService != null)
              {
                cacheService.setProgress(getCurrentUri(), newPosition);
              }
            }
          }
        }

        public void onStartTrackingTouch(SeekBar bar)
        {
        }

        public void onStopTrackingTouch(SeekBar bar)
        {
        }
      });
      // samePlaylist and sameTrack are the values computed above, so the pause button appears only
      // when this exact track is playing.
      updatePlayButtons(audioService.isPlaying() && samePlaylist && sameTrack);
    }
  }

  /**
   * Starts playback of the shown track: from the cache, by streaming, or by downloading first,
   * depending on the item and the given mode.
   */
  private void playTrack(PlaybackMode playMode)
  {
    // Nothing happens for an index outside the playlist. When bound, the service is first pointed
    // at this playlist with player type 2 and autoplay, so the TRACK_INDEX sent next refers to
    // this playlist.
    if (playlist != null && playlist.isValidIndex(trackIndex))
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        // Local files and assets are played directly. A remote item is played only if it is
        // downloadable and not a live stream: from the cache if cached, by streaming in STREAM
        // mode, and otherwise by downloading first with autoplay.
        if (!item.isLocal() && !item.isAsset())
        {
          if (!item.isLiveStream() && item.isDownloadable())
          {
            if (cacheService != null)
            {
              if (cacheService.isCached(item.uri))
              {
                // Play the cached file.
                Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                // The seek bar position, in milliseconds, becomes both the start position and the
                // saved cache progress, so playback resumes where the bar shows.
                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", position);
                cacheService.setProgress(item.uri, position);
                // If the service is already streaming this same file, STREAMING is kept even
                // though a cached copy now exists.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                {
                  setStatusText(CacheItem.CacheStatus.STREAMING);
                }
                else
                {
                  setStatusText(CacheItem.CacheStatus.PLAYING);
                }
                startAndBindAudio(intent);
              }
              else if (playMode == PlaybackMode.STREAM)
              {
                // Stream the file.
                Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", position);
                cacheService.setProgress(item.uri, position);
                // The reverse case: if the service is already playing this file from the cache,
                // PLAYING is shown instead of STREAMING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                {
                  setStatusText(CacheItem.CacheStatus.PLAYING);
                }
                else
                {
                  setStatusText(CacheItem.CacheStatus.STREAMING);
                }
                startAndBindAudio(intent);
              }
              else if (isDownloadable(item.uri))
              {
                // Download the file and play it afterwards.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                  // Downloads need external storage. A false result from download() is reported as
                  // a failure to start, and the saved progress is written first so playback after
                  // the download can resume there.
                  if (CachePreferences.isExternalStorageAvailable())
                  {
                    cacheService.setProgress(item.uri, getSeekPosition());
                    if (!cacheService.download(uri, false, true))
                    {
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                  }
                  else
                  {
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
          }
        }
        else
        {
          // Play the local file directly.
          Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
          int position = getSeekPosition();
          intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", position);
          if (cacheService != null)
          {
            cacheService.setProgress(item.uri, position);
          }
          setStatusText(CacheItem.CacheStatus.PLAYING);
          startAndBindAudio(intent);
        }
      }
    }
  }

  private void pausePlayback()
  {
    // Same test as isCurrentTrackPlaying. PAUSED is written to the cache before the PAUSE intent,
    // so the stored status is already updated when the service reacts; for any other track nothing
    // is sent.
    boolean isPlayingCurrentTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    if (isPlayingCurrentTrack)
    {
      if (cacheService != null)
      {
        cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
      }

      Intent i = new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null, this.getApplicationContext(),
          AudioService.class);
      startService(i);
    }
  }

  private void checkDownloadStatusAndSetVisibility()
  {
    // Runs from onPrepareOptionsMenu and sets visibility without comparing or invalidating. With
    // downloads disabled, no cache service or no playlist, all three items are hidden.
    if (downloadEnabled && cacheService != null && playlist != null)
    {
      String uri = getCurrentUri();
      AudioItem audioItem = playlist.getItem(trackIndex);
      // Download and cancel appear only for downloadable items that are not cached yet; delete
      // appears only once the item is cached, so delete and download are never visible together.
      boolean showOptions = (audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(uri));
      if (downloadItem != null)
      {
        downloadItem.setVisible(showOptions && isDownloadable(uri));
      }
      if (cancelDownloadItem != null)
      {
        // Cancel covers both QUEUED and DOWNLOADING here, while updateDownloadMenu shows it only
        // for DOWNLOADING.
        cancelDownloadItem.setVisible(showOptions && this.isQueuedOrDownloading(uri));
      }
      if (deleteItem != null)
      {
        deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && cacheService.isCached(uri));
      }
    }
    else
    {
      if (downloadItem != null)
      {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null)
      {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null)
      {
        deleteItem.setVisible(false);
      }
    }
  }

  private boolean isDownloadable(String uri)
  {
    // False while unbound. Otherwise true for any status other than QUEUED, DOWNLOADING,
    // DOWNLOADED or PLAYING, for example CANCELLED or ERROR.
    boolean isDownloadable = false;
    if (cacheService != null)
    {
      CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
      isDownloadable = (cacheStatus != CacheItem.CacheStatus.QUEUED
          && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
          && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
          && cacheStatus != CacheItem.CacheStatus.PLAYING);
    }
    return isDownloadable;
  }

  private boolean isQueuedOrDownloading(String uri)
  {
    boolean isQueued = false;
    if (cacheService != null)
    {
      CacheItem.CacheStatus cacheStatus = cacheService.getStatus(uri);
      isQueued =
          cacheStatus == CacheItem.CacheStatus.QUEUED
          || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }
    return isQueued;
  }

  private int getSeekPosition()
  {
    // Position in milliseconds taken from the seek bar, or 0 when the bar cannot be found.
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  private void setCurrentTime(String text)
  {
    if (timeCurrent == null)
    {
      timeCurrent = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrent != null)
    {
      timeCurrent.setText(text);
    }
  }

  private void setTotalTime(String text)
  {
    if (timeTotal == null)
    {
      timeTotal = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotal != null)
    {
      timeTotal.setText(text);
    }
  }

  private void setStatusText(CacheItem.CacheStatus status)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      // STOPPED and READY show as empty text; every other status shows its own display text.
      if (status != CacheItem.CacheStatus.STOPPED
        && status != CacheItem.CacheStatus.READY)
      {
              statusText.setText(status.getDisplayText(this));
      }
      else
      {
        statusText.setText("");
      }
    }
  }

  private void setStatusMessage(String text)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      // Free text such as progress, errors or "buffering". It stays until the next status update
      // overwrites it.
      statusText.setText(text);
    }
  }

  private void refreshStatus(String uri)
  {
    // Show cached status if relevant.
    if (cacheService != null)
    {
      // Shows the cache's status for the URI; while unbound the status field is left unchanged.
      CacheItem.CacheStatus status = cacheService.getStatus(uri);
      setStatusText(status);
    }
  }

  /**
   * Checks for a cached position for the given file and shows it.
   */
  private void restoreSavedProgress(String uri)
  {
    if (cacheService != null)
    {
      // Only positions above zero are applied, so a zero or missing progress leaves the bar where
      // it is.
      int position = cacheService.getProgress(uri);
      if (position > 0 && getSeekBar() != null)
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatTime(position));
      }
    }
  }

  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    // The time label is reset even if the seek bar cannot be found.
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void updatePlayButtons(boolean playing)
  {
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }
    // Exactly one of play and pause is visible, and taps on the surrounding area do what that
    // visible button does.
    if (buttonsView != null)
    {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }
    if (playButton != null)
    {
      playButton.setVisibility(playing? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(playing? View.VISIBLE : View.GONE);
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Stored under "Track", the key onCreate reads back.
    super.onSaveInstanceState(outState);
    // Save the current track index.
    outState.putInt("Track", trackIndex);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Steps run in order: load the playlist and show a track, read the play mode, bind both
    // services, register the receivers, then sync the controls. Binding is asynchronous, so the
    // connection callbacks repeat the sync once the services arrive.
    if (playlist == null)
    {
      playlist = Podcast28211_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast28211_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null)
    {
      // A remembered index takes precedence; otherwise the launching intent's TRACK_INDEX is used,
      // and -1 shows nothing.
      if (trackIndex != -1)
      {
        showTrack(trackIndex);
      }
      else
      {
        Intent i = getIntent();
        if (i != null)
        {
          int newTrackIndex = i.getIntExtra("TRACK_INDEX", -1);
          if (newTrackIndex != -1)
          {
            showTrack(newTrackIndex);
          }
        }
      }
    }

    // Re-read on every start, so a change made in PodcastPreferences applies when the user comes
    // back.
    playbackSource = PodcastPreferences.getDefaultPlayMode(this);

    // The requested flags stop a second bind while one is still pending; onStop resets them so the
    // next start binds again.
    if (!audioBound && !audioBindRequested)
    {
      audioBindRequested = true;
      Intent i = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, getApplicationContext(), AudioService.class);
      i.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
      // BIND_AUTO_CREATE creates the service if needed, and the START action and player type
      // travel with the bind intent.
      bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;

      Intent i = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Register required broadcast receivers.
    if (audioReceiver == null)
    {
      // Register intent filters for responding to audio player broadcasts.
      IntentFilter filterAudio = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
      filterAudio.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filterAudio.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
      filterAudio.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
      filterAudio.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
      // Every registered action is added to a filter and dispatched by action name in its
      // receiver's onReceive.
      filterAudio.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
      {
        registerReceiver(audioReceiver, filterAudio);
      }
    }
    if (downloadReceiver == null)
    {
      IntentFilter filterDownload = new IntentFilter("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
      filterDownload.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
      filterDownload.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
      filterDownload.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
      filterDownload.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null)
      {
        registerReceiver(downloadReceiver, filterDownload);
      }
    }
    if (cacheReceiver == null)
    {
      IntentFilter filterCacheDownloader = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
      filterCacheDownloader.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
      filterCacheDownloader.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
      filterCacheDownloader.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
      filterCacheDownloader.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
      filterCacheDownloader.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
      filterCacheDownloader.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
      filterCacheDownloader.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
      filterCacheDownloader.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
      {
        registerReceiver(cacheReceiver, filterCacheDownloader);
      }
    }
    // Also installs the seek bar listener once the audio service is connected.
    syncPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The cache is saved under the same filename while the service is still bound; when it is not
    // bound, a SAVE_CACHE intent asks the service to save instead. This must come before the
    // unbinding below, which clears cacheService.
    if (cacheService != null)
    {
      cacheService.saveCache("Podcast28211_cache.dat");
    }
    else
    {
      Intent i = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      i.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME", "Podcast28211_cache.dat");
      startService(i);
    }

    // Unbind from the audio service.
    if (audioBound || audioBindRequested)
    {
      // Services are cleared right after unbinding, so any callback or delayed runnable that runs
      // later sees null services and skips service calls.
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheBound || cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }
    // Unregister broadcast receivers.
    if (audioReceiver != null)
    {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null)
    {
      unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }
    if (cacheReceiver != null)
    {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Clear class-level widget references.
    statusText = null;
    // Cleared with statusText so the next start looks the views up again.
    seekBar = null;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    // The new intent replaces the stored one, so onStart reads its TRACK_INDEX later. The playlist
    // is replaced only when the manager currently has one.
    if (intent != null)
    {
      setIntent(intent);
      // Check for a new playlist.
      Playlist newPlaylist = Podcast28211_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
      {
        playlist = newPlaylist;
      }
      int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1)
      {
        showTrack(newTrackIndex);
      }
    }
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  /** Updates the seek bar and current time from the audio service once a second while playing. */
  private Runnable progressRunnable = new Runnable()
  {
    // Runs once a second through postDelayed on the seek bar. The views change only while the
    // service is on this playlist and track, but the loop keeps rescheduling while anything plays
    // and ends after one final update once playback is paused or stopped.
    public void run()
    {
      if (seekBar != null && audioService != null)
      {
        if (audioService.isPlaying() || audioService.isPaused())
        {
          boolean samePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
          boolean sameTrack = (audioService.currentTrackIndex == trackIndex);
          // A paused track still gets one position update, so the bar shows exactly where pausing
          // stopped.
          if (samePlaylist && sameTrack)
          {
            // Update the progress bar and time_current TextView.
            int position = audioService.getPosition();
            if (position > 0)
            {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.formatTime(position));
            }
            else
            {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
          if (audioService.isPlaying())
          {
            // Repeat this Runnable after 1 second, whether or not we are the current track.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Makes the time_current TextView blink.
   */
  private BlinkHelper blinkTask = new BlinkHelper(new Runnable()
  {
    // Each run flips the visibility of the current time. It does nothing until timeCurrent has
    // been looked up by setCurrentTime.
    public void run()
    {
      if (timeCurrent != null)
      {
        if (blinkOn)
        {
          timeCurrent.setVisibility(View.VISIBLE);
        }
        else
        {
          timeCurrent.setVisibility(View.INVISIBLE);
        }
        // Switch blinkOn for next time.
        blinkOn = !blinkOn;
      }
    }
  });

  private void startBlink()
  {
    // BlinkHelper is given the runnable above; start and stop control when it runs.
    if (blinkTask != null)
    {
      // Start blink timer.
      blinkTask.start();
    }
  }

  private void stopBlink()
  {
    if (blinkTask != null && timeCurrent != null)
    {
      // Stop blink timer and leave the time visible.
      blinkTask.stop();
      timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  private void startAndBindAudio(Intent audioIntent)
  {
    // startService keeps the service running beyond the binding. A new bind is made only while
    // unbound; when already bound, no connection callback will follow, so the controls are synced
    // here directly.
    startService(audioIntent);
    if (!audioBound)
    {
      audioBindRequested = true;
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      syncPlaybackUi();
    }
  }

  /**
   * Connection to the audio service.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service is taken from the binder's serviceReference, and a null result leaves the
      // activity unbound.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      if (audioService != null)
      {
        audioBound = true;
        syncPlaybackUi();
        if (playlist != null)
        {
          // Synchronize.
          Playlist servicePlaylist = audioService.getPlaylist();
          // Reconciles playlists. The same playlist means adopting the service's instance, so
          // current index and state are shared. An empty service, or one idle on another playlist,
          // is given this playlist. A service preparing, playing or paused on another playlist is
          // left alone.
          if (servicePlaylist != null && servicePlaylist.size() != 0)
          {
            if (playlist.isSameAs(servicePlaylist))
            {
              playlist = servicePlaylist;
            }
            else if (servicePlaylist.playbackState != PlaybackState.Preparing && servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
          else
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // Invalidate the options menu so that playlist-dependent items will be shown.
          supportInvalidateOptionsMenu();
          // The current time starts blinking when the service is already paused on the shown
          // track.
          if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
            {
              startBlink();
            }
          }
        }
        else
        {
          // Take over the service's playlist if it was set up by this activity.
          Playlist servicePlaylist = audioService.getPlaylist();
          // With no playlist of its own, the activity adopts the service's playlist, provided the
          // player type is 2 and the playlist names this activity's class, and then shows the
          // service's current track.
          if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
          {
            String calledFrom = Podcast28211_Episode.this.getClass().getName();
            if (calledFrom.equals(servicePlaylist.itemClassName) || calledFrom.contains(servicePlaylist.classNamePart))
            {
              playlist = servicePlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioBound = false;
      audioService = null;
    }
  };

  /**
   * Connection to the audio cache service.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // cacheBound is set before the null check, so onStop still unbinds even if the reference was
      // empty.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      if (cacheService != null)
      {
        // Switching to this screen's cache file must happen before any status or progress lookup,
        // so the values come from this podcast's cache.
        cacheService.switchCache("Podcast28211_cache.dat");
        if (playlist != null)
        {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null)
          {
            refreshStatus(currentItem.uri);
            // Don't restore the saved progress if this track is the one in the service.
            boolean playing = false;
            // When the service is on this track, the live position from syncPlaybackUi wins over
            // the saved one.
            if (audioService != null)
            {
              boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
              playing = (samePlaylist && audioService.currentTrackIndex == trackIndex);
            }
            if (!playing)
            {
              restoreSavedProgress(currentItem.uri);
            }
          }
          updateDownloadMenu();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheService = null;
    }
  };

  private void updateDownloadMenu()
  {
    boolean update = false;
    // Unlike checkDownloadStatusAndSetVisibility, this compares old and new visibility and
    // invalidates the menu only when something changed, because the receivers call it on every
    // progress broadcast.
    if (cacheService != null && playlist != null)
    {
      String uri = getCurrentUri();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean showOptions = (audioItem != null && audioItem.isDownloadable() && !cacheService.isCached(uri));
      if (downloadItem != null)
      {
        if (downloadItem.isVisible() != (showOptions && isDownloadable(uri)))
        {
          update = true;
          downloadItem.setVisible(showOptions && isDownloadable(uri));
        }
      }
      if (cancelDownloadItem != null)
      {
        // Only an active download shows cancel here; a merely queued file does not.
        boolean downloading = (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
        if (cancelDownloadItem.isVisible() != (showOptions && downloading))
        {
          update = true;
          cancelDownloadItem.setVisible(showOptions && downloading);
        }
      }
      if (deleteItem != null)
      {
        boolean showDelete = (audioItem != null && audioItem.isDownloadable() && cacheService.isCached(uri));
        if (deleteItem.isVisible() != showDelete)
        {
          update = true;
          deleteItem.setVisible(showDelete);
        }
      }
    }
    else
    {
      if (downloadItem != null && downloadItem.isVisible())
      {
        downloadItem.setVisible(false);
        update = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        update = true;
      }
      if (deleteItem != null && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        update = true;
      }
    }
    if (update)
    {
      supportInvalidateOptionsMenu();
    }
  }

}
