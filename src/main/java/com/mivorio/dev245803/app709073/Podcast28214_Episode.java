/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart binds both services and
 * registers three broadcast receivers, and onStop saves the cache file, unbinds the services and
 * unregisters the receivers, so that state exists only while the activity is started. showTrack
 * fills the views for the episode at trackIndex, then refreshes the status text, seek position,
 * menu visibility and play/pause buttons. User actions call the bound services directly when
 * connected and otherwise send action intents through startService. Broadcasts from the services
 * update the status line, seek bar and download progress, filtered to the displayed episode's URI.
 */
package com.mivorio.dev245803.app709073;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast28214_Episode extends MivorioActivity {
  /**
   * Bound audio player. It is set in onServiceConnected and cleared on disconnect and in onStop,
   * so code that uses it checks for null first or goes through a helper such as
   * isCurrentTrackPlaying that does.
   */
  private AudioService audioService;
  private boolean serviceBound;
  /**
   * Set as soon as bindService is called, before the connection arrives. onStart uses it to avoid
   * a second bind, and onStop unbinds when either this flag or serviceBound is set.
   */
  private boolean audioBindRequested;
  private Playlist playlist;
  /**
   * Looked up once in onCreate through ActivityRegistry; -1 means it has not been looked up yet.
   */
  int podcastId = -1;
  /**
   * Index of the displayed episode in playlist, -1 when none. showTrack assigns it only after
   * finding an item at the index, and onSaveInstanceState stores it under "Track".
   */
  private int trackIndex = -1;
  /**
   * Decides how startPlayback treats an uncached downloadable episode: STREAM plays it at once,
   * and any other mode downloads it with autoplay. onStart replaces this default with the user's
   * preference.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  private MenuItem gotoCurrentTrackItem;
  private ProgressBar downloadProgressBar;
  private SeekBar seekBar;
  private TextView statusText;
  /**
   * Used to delay restoring the status text after a cached file is deleted.
   */
  private final Handler handler = new Handler();
  /**
   * Tint for the play and pause icons and for the time, status, track and date texts. setAccent
   * replaces it with the toolbar theme's color or the swatch title color.
   */
  private int accentColor = 0xdfffffff;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private int swatchColor;
  private boolean showShare = false;
  /**
   * Flipped by each blink tick so the current-time text alternates between visible and invisible.
   */
  private boolean blinkOn;
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Static, so one value is shared by every instance of this activity. It gates the options-menu
   * download, cancel and delete items and the context menu's two download entries.
   */
  private static boolean downloadEnabled = false;
  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private boolean cacheServiceBindRequested;
  /**
   * Static helper shared across instances, consulted only to decide whether the parent screen is
   * reachable.
   */
  private static NavigationHelper navigationHelper = new NavigationHelper();
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast28214_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Parent activities are named by a string array resource rather than in code.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Reachability is decided by the shared helper for the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  /**
   * Finishes the activity before the default back handling runs.
   */
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Podcast28214_activity_title);
    // Buttons are cached in fields and looked up only while still null, the same lazy pattern
    // updatePlayPauseButtons uses, so both work on the same view objects. Each button found gets
    // its click listener and is registered for the context menu, so a long press opens
    // onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    // The buttons container is only registered for the context menu here; updatePlayPauseButtons
    // sets its click listener later, according to the playing state.
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
  
    // podcastId is used only by showTrack, to name the podcast in a report string.
    if (podcastId == -1) {
      podcastId = ActivityRegistry.getActivityId(this, "com.mivorio.dev245803.app709073.Podcast28214");
    }
    // A restored index is shown here only when a playlist is already present. Otherwise onStart
    // loads the playlist and shows the restored index then.
    if (savedInstanceState != null) {
        trackIndex = savedInstanceState.getInt("Track");
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }
    // When a playlist exists but no index was restored, the launching intent's TRACK_INDEX extra
    // picks the episode. The local index shadows the field, and showTrack copies it into the field
    // only if the playlist holds an item there.
    if (playlist != null) {
        if (trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
              int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
              playlist = Podcast28214_PlaylistManager.getCurrentPlaylist();
              showTrack(trackIndex);
            }
        }
    }
    // Hardware volume keys adjust the music stream while this screen is in front, and -1 asks
    // setAccent to take its color from the toolbar theme.
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setAccent(-1);
  }

  /**
   * The new intent replaces the stored one so later getIntent calls see it. The playlist manager's
   * current playlist is adopted only when non-null, and an index of -1 leaves the display
   * unchanged.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist playlist = Podcast28214_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
         this.playlist = playlist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }

  /**
   * Menu item references are kept so that onPrepareOptionsMenu, updateGotoMenuItem and
   * updateCacheMenuItems can later toggle their visibility without searching the menu again.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    // With showShare set, the share item is pinned to the action bar with its icon. Otherwise it
    // is removed from the menu, so the R.id.share case below runs only when sharing is shown.
    if (showShare) {
        MenuItem shareItem = menu.findItem(R.id.share);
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

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Runs whenever the menu is shown or invalidated, and recomputes visibility from live service
   * state.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoCurrentTrackItem != null) {
        // Go-to-current is offered only when the service plays this same playlist and the
        // playlist's current index is a real track other than the displayed one. Example:
        // displaying index 2 while the current index is 5 shows the item; a current index of 2 or
        // -1 hides it.
        if (playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            int currentIndex = playlist.getCurrentIndex();
            gotoCurrentTrackItem.setVisible((samePlaylist && currentIndex != -1 && currentIndex != trackIndex));
        }
        else {
            gotoCurrentTrackItem.setVisible(false);
        }
    }
        
    // shouldDownOrDel marks a downloadable episode that is not yet cached. Download shows when no
    // download is queued or running, cancel shows only while one is, and delete shows only for a
    // cached file, so at most one of the three is visible at a time.
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String fromUri = getCurrentUri();
      boolean shouldDownOrDel = false;
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isDownloadable() && !audioCacheService.isCached(fromUri)) {
        shouldDownOrDel = true;
      }
      if (downloadItem != null) {
        downloadItem.setVisible(shouldDownOrDel && isDownloadable(fromUri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(shouldDownOrDel && isQueuedOrDownloading(fromUri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(fromUri));
      }
    }
    else {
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

  @SuppressWarnings("deprecation")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every listed case sets handled, so only ids that are not listed fall through to the base
    // class at the end.
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;
      // Rewind acts only while the service holds this playlist. It seeks the player to 0 and
      // zeroes the stored progress of the playlist's current item. That is the track the service
      // is on, which may differ from the displayed one. The seek bar and time text are reset only
      // when the displayed track is the playing one.
      case R.id.rewind:
        handled = true;
        if (audioService != null && isPlayingPlaylist()) {
           audioService.seekTo(0);
           if (audioCacheService != null && playlist != null) {
              AudioItem audioItem = playlist.getCurrentItem();
              if (audioItem != null) {
                audioCacheService.setProgress(audioItem.uri, 0);
              }
           }
           if (getSeekBar() != null && isCurrentTrackPlaying()) {
             seekBar.setProgress(0);
             setCurrentTime("0:00");
           }
       }
        break;
     case R.id.stop:
        handled = true;
        // Stop is sent to the audio service as a STOP action intent rather than as a direct call.
        if (audioService != null && isPlayingPlaylist()) {
          Intent audioIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(audioIntent);
        }
        break;
      case R.id.goto_current_track:
        handled = true;
        // Jumps the display to the playlist's current track, with a toast when there is no current
        // track or no playlist.
        if (playlist != null) {
           int trackIndex = playlist.getCurrentIndex();
           if (trackIndex != -1) {
             showTrack(trackIndex);
           }
           else {
             Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
           }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // When the cache service is bound, the download starts directly with autoplay off. Otherwise
      // a DOWNLOAD action intent starts the cache service, carrying the URI and AUTOPLAY false as
      // extras.
      case R.id.download:
        handled = true;
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false, false);
        }
        else {
          intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      case R.id.cancel_download:
        handled = true;
       // Cancelling needs the bound cache service; with none bound, this item does nothing.
       if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
        break;
     // Delete follows the same bound-or-intent pattern as download, using the DELETE action.
     case R.id.delete:
        handled = true;
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUri());
        }
        else {
          intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);  
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          startService(intent);        
        }
        break;
      // Builds "title (artist, album, date) uri" from the displayed episode and leaves out empty
      // parts. With artist A, no album and a date that parses, the text is the title, then " (A, "
      // plus the formatted date and ")", then a space and the URI. A date that does not parse is
      // dropped. Without a playlist, only the activity title is shared.
      case R.id.share:
        handled = true;
        String shareText = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean useArtist = (artist != null && artist.length() > 0);
            boolean useAlbum = (album != null && album.length() > 0);
            boolean useDate = (date != null && date.length() > 0);
            if (useArtist || useAlbum || useDate) {
                title += " (";
                if (useArtist) {
                  title += artist;
                  if (useAlbum) {
                    title += ", " + album;
                  }
                  if (useDate) {
                    Date d = DateParser.parse(date);
                    if (d != null) {
                      CharSequence cs = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                      title += ", " + cs;
                    }
                  }                
                }
                else {
                  if (useAlbum) {
                    title += album;
                    if (useDate) {
                      Date d = DateParser.parse(date);
                      if (d != null) {
                        CharSequence cs = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title += ", " + cs;
                      }
                    }
                  }
                }
                // the date alone, when neither artist nor album already carried it
                if (useDate && !useArtist && !useAlbum) {
                  Date d = DateParser.parse(date);
                  if (d != null) {
                    CharSequence cs = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    title += cs;
                  }
                }
                title += ")";
            }
            title += " ";
            title += audioItem.uri;
            shareText = title;
          }
        }
        else {
          shareText = title;
        }
        // The text is sent as an implicit plain-text ACTION_SEND intent, wrapped in the
        // listening_to format string.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
        startActivity(sendIntent);
      break;
   }

    if (!handled) {
        handled = super.onOptionsItemSelected(item);
     }

    return handled;
  }

  /**
   * Looks the seek bar up only while the field is null. onStop clears the field, so the first use
   * after a restart finds the bar again.
   */
  private SeekBar getSeekBar() {
     if (seekBar == null) {
       seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Prefers the cache service's status for the URI and uses fallback when the service is unbound
   * or reports NONE. Example: while unbound, resolveCacheState(uri, PLAYING) yields PLAYING; when
   * bound and the file is DOWNLOADED, it yields DOWNLOADED.
   */
  private CacheStatus resolveCacheState(String fromUri, CacheStatus fallback) {
    CacheStatus cacheState = CacheStatus.NONE;
    if (audioCacheService != null) {
      cacheState = audioCacheService.getStatus(fromUri);
    }
    if (cacheState == CacheStatus.NONE) {
      cacheState = fallback;
    }
    return cacheState;
  }

  /**
   * -1 means the color is derived from the toolbar theme's text color. If that theme attribute
   * does not resolve, accentColor keeps its earlier value. The color then tints the play and pause
   * icons with SRC_IN, which keeps each icon's shape and replaces its color, and recolors five
   * text views.
   */
  private void setAccent(int color) {
    if (color == -1) {
      int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (resId != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
      }
    }
    else {
      accentColor = color;
    }

    ImageView audioIcon = (ImageView) findViewById(R.id.play);
    if (audioIcon != null) {
      audioIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    audioIcon = (ImageView) findViewById(R.id.pause);
    if (audioIcon != null) {
      audioIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }
    
    TextView itemText = (TextView) findViewById(R.id.time_current);
    if (itemText != null) {
      itemText.setTextColor(accentColor);
    }

    itemText = (TextView) findViewById(R.id.status_text);
    if (itemText != null) {
      itemText.setTextColor(accentColor);
    }

    itemText = (TextView) findViewById(R.id.time_total);
    if (itemText != null) {
      itemText.setTextColor(accentColor);
    }

    itemText = (TextView) findViewById(R.id.track_text);
    if (itemText != null) {
      itemText.setTextColor(accentColor);
    }

    itemText = (TextView) findViewById(R.id.date_text);
    if (itemText != null) {
      itemText.setTextColor(accentColor);
    }
  }

  /**
   * Built on each long press of the play button, pause button or buttons container. Items use
   * fixed ids 11 to 19, which onContextItemSelected matches, and addMenuItemIfAbsent keeps an id
   * from being added twice.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Without a bound cache service or a playlist, the menu keeps only its header and whatever
      // the base class added.
      if (audioCacheService != null && playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        // First branch: a downloadable episode that is not yet cached gets download, cancel,
        // stream, pause and stop entries, each as its own condition allows.
        if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentUri())) {
          // Download entries need downloadEnabled and a status that allows a new download; cancel
          // needs a queued or running download.
          if (downloadEnabled && isDownloadable(getCurrentUri())) {
            addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
          }
          if (isQueuedOrDownloading(getCurrentUri())) {
            addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
          }
          String uri = getCurrentUri();
          CacheStatus status;
          // Streaming is offered unless the cache reports the file as already streaming,
          // downloading, downloaded, playing or paused.
          boolean streamingOK = true;
          if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
            if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
              streamingOK = false;
            }
          }
          if (streamingOK) {
            addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
          }
          // isCurrentTrackPlaying is false when audioService is null, so the && stops before
          // audioService is dereferenced.
          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
          }
        }
        else if (audioService != null) {
          // Second branch, for cached or non-downloadable episodes while the player is bound: play
          // unless this track is already playing, pause while it plays, and stop while it plays or
          // is paused.
          if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
          }
          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
          }
        }
        else if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
        }
        // Rewind appears only when the bar shows a position past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isCached(getCurrentUri())) {
          addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  /**
   * Adds a title-only item under the given id unless the menu already has one with that id.
   */
  private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleRes) {
    MenuItem item = menu.findItem(id);
    if (item == null) {
      menu.add(0, id, 0, titleRes);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Every listed id counts as handled even when its action is skipped; unknown ids go to the
    // base class.
    boolean handled = true;
    switch (item.getItemId()) {
      // Id 11 downloads with autoplay on. When the cache service later broadcasts DOWNLOADED or
      // ALREADY_IN_CACHE for this URI with AUTOPLAY true, AudioCacheServiceReceiver starts
      // playback.
      case 11:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false, true);
        }
        else {
          Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
          startService(intent);
        }
        getActivityTitleForAnalytics();
      break;
      case 12:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentUri(), false, false);
        }
        else {
          Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
          startService(intent);
        }
      break;
      case 13:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentUri());
        }
      break;

      // Id 14 streams regardless of the preferred mode, while id 15 plays with the mode read from
      // preferences in onStart.
      case 14:
        startPlayback(PlaybackMode.STREAM);
        getActivityTitleForAnalytics();
      break;
      case 15:
        startPlayback(playbackMode);
        getActivityTitleForAnalytics();
        break;
      // Pause acts only if the service is still on the displayed track when the item is chosen.
      case 16:
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        break;
      case 17:
        if (isPlayingPlaylist()) {
          Intent audioIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(audioIntent);
        }
        break;
      // Same rewind steps as the options menu; isPlayingPlaylist guarantees audioService is
      // non-null before seekTo.
      case 18:
         if (isPlayingPlaylist()) {
             audioService.seekTo(0);
             if (audioCacheService != null && playlist != null) {
                AudioItem audioItem = playlist.getCurrentItem();
                if (audioItem != null) {
                  audioCacheService.setProgress(audioItem.uri, 0);
                }
             }
             if (getSeekBar() != null && isCurrentTrackPlaying()) {
               seekBar.setProgress(0);
               setCurrentTime("0:00");
             }
         }
         break;
      case 19:
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(getCurrentUri());
        }
        else {
          Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);  
          intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        break;
      default:
           handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * True when the bound service's playlist is the same as this activity's, whichever track the
   * service is on.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Does nothing unless trackIndex is valid for the playlist. When bound, the service first
   * receives this playlist, player type 2 and autoplay, so the PLAY intent's TRACK_INDEX refers to
   * this playlist. Local and asset items play at once. Downloadable non-live items play from the
   * cache, stream, or download with autoplay, depending on cache state and playbackMode.
   */
  private void startPlayback(PlaybackMode playbackMode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (item.isLocal() || item.isAsset()) {
          Intent audioIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
          audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
          // Playback starts from the seek bar's position, which may come from saved progress or a
          // user drag, and the same value is stored as the item's cache progress.
          int seekTo = getSeekPosition();
          audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
          if (audioCacheService != null) {
            audioCacheService.setProgress(item.uri, seekTo);
          }
          setStatusState(CacheStatus.PLAYING);
          startAudioService(audioIntent);
        }
        else if (!item.isLiveStream() && item.isDownloadable()) {
          if (audioCacheService != null) {
            if (audioCacheService.isCached(item.uri)) {
              Intent audioIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
              audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
              int seekTo = getSeekPosition();
              audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
              audioCacheService.setProgress(item.uri, seekTo);

              // A cached file is labelled STREAMING when the service is already streaming this
              // same file, and PLAYING otherwise.
              if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                  setStatusState(CacheStatus.STREAMING);
              }
              else {
                  setStatusState(CacheStatus.PLAYING);
              }
              startAudioService(audioIntent);
            }
            else {
              // Uncached in STREAM mode: play straight from the network. The label is PLAYING if
              // the service is already on this file and reading it from the cache.
              if (playbackMode == PlaybackMode.STREAM) {
                Intent audioIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2); 
                int seekTo = getSeekPosition();
                audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);

                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                    setStatusState(CacheStatus.PLAYING);
                }
                else {
                    setStatusState(CacheStatus.STREAMING);
                }
                startAudioService(audioIntent);
              }
              else {
                // Any other mode downloads first with autoplay, after saving the seek position as
                // progress. This needs a status that allows a new download, a non-empty URI and
                // available external storage. A refused download or missing storage shows a toast.
                if (isDownloadable(item.uri)) {
                  String fromUri = item.uri;
                  if (fromUri != null && fromUri.length() > 0) {
                    if (CachePreferences.isExternalStorageAvailable()) {
                      audioCacheService.setProgress(item.uri, getSeekPosition());
                      if (!audioCacheService.download(fromUri, false, true)) {
                          Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();          
                      }
                    }
                    else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                  }
                }
              }
            }
          }
          else {
            // Downloadable episodes need the cache service even to stream, because the cached
            // check and the progress saving both go through it.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();          
          }
        }
      }
    }
  }

  /**
   * startService keeps the audio service running apart from this activity's binding, which onStop
   * releases. If the activity is not yet bound, a bind is requested and onServiceConnected syncs
   * the views; if it is already bound, the views sync now.
   */
  private void startAudioService(Intent audioIntent) {
      startService(audioIntent);
      if (!serviceBound) {
        audioBindRequested = true;
        bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        syncPlaybackUi();
      }
  }

  /**
   * Seek bar position, or 0 when the bar is not in the layout.
   */
  private int getSeekPosition() {
    return (getSeekBar() != null ? seekBar.getProgress() : 0);
  }

  /**
   * Compares the old and new visibility and invalidates the menu only on a change, so frequent
   * broadcasts do not rebuild the menu each time.
   */
  private void updateGotoMenuItem() {
    if (gotoCurrentTrackItem != null) {
        boolean oldState = gotoCurrentTrackItem.isVisible();
        boolean newState = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && (playlist != null && playlist.getCurrentIndex() != trackIndex));
        if (oldState != newState) {
          gotoCurrentTrackItem.setVisible(newState);
          supportInvalidateOptionsMenu();
        }
    }
  }

  /**
   * Works out whether the download, cancel or delete item needs to change and, if any does,
   * invalidates the menu. Invalidation makes the framework rebuild the menu and run
   * onPrepareOptionsMenu, whose rules then set the final visibility, including the downloadEnabled
   * check.
   */
  private void updateCacheMenuItems() {
    boolean invalidate = false;
    if (audioCacheService != null && playlist != null) {
      String fromUri = getCurrentUri();
      boolean shouldDownOrDel = false;
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isDownloadable() && !audioCacheService.isCached(fromUri)) {
        shouldDownOrDel = true;
      }
      if (downloadItem != null) {
        boolean status = downloadItem.isVisible();
        boolean newStatus = (shouldDownOrDel && isDownloadable(fromUri));
        if (status != newStatus) {
          downloadItem.setVisible(newStatus);
          invalidate = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean status = cancelDownloadItem.isVisible();
        boolean newStatus = (shouldDownOrDel && audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING);
        if (status != newStatus) {
          cancelDownloadItem.setVisible(newStatus);
          invalidate = true;          
        }
      }
      if (deleteItem != null) {
        boolean status = deleteItem.isVisible();
        boolean newStatus = (item != null && item.isDownloadable() && audioCacheService.isCached(fromUri));
        if (status != newStatus) {
          deleteItem.setVisible(newStatus);
          invalidate = true;          
        }
      }
    }
    else {
      // With no cache service or no playlist, any visible cache item is hidden.
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        invalidate = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        invalidate = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        invalidate = true;
      }
    }
    if (invalidate) {
        supportInvalidateOptionsMenu();
    }
  }

  /**
   * False while the cache service is unbound. Otherwise true for any status except QUEUED,
   * DOWNLOADING, DOWNLOADED and PLAYING, so, for example, a CANCELLED or ERROR file can be
   * downloaded again.
   */
  private boolean isDownloadable(String uri) {
    boolean downloadable = false;
    if (audioCacheService != null) {
      CacheStatus cacheState = audioCacheService.getStatus(uri);
      if (cacheState != CacheStatus.QUEUED && cacheState != CacheStatus.DOWNLOADING && 
          cacheState != CacheStatus.DOWNLOADED && cacheState != CacheStatus.PLAYING) {
        downloadable = true;
      }
    }
    return downloadable;
  }

  /**
   * True only when a bound cache service reports QUEUED or DOWNLOADING for the URI.
   */
  private boolean isQueuedOrDownloading(String uri) {
    boolean downloading = false;
    if (audioCacheService != null) {
      CacheStatus cacheState = audioCacheService.getStatus(uri);
      if (cacheState == CacheStatus.QUEUED || cacheState == CacheStatus.DOWNLOADING) {
        downloading = true;
      }
    }
    return downloading;
  }

  /**
   * Null or empty names never match. Broadcasts without a file name therefore match nothing, and
   * neither does anything while no episode is shown, because getCurrentUri then returns "".
   */
  private boolean isCurrentFile(String filename) {
    return (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
  }

  /**
   * True whenever the service holds this playlist at the displayed index, whether that track is
   * playing, paused or stopped.
   */
  private boolean isCurrentTrackPlaying() {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
  }

  /**
   * Acts only when the service is on the displayed track, and marks the file PAUSED in the cache
   * before sending the PAUSE action.
   */
  private void pausePlayback() {
    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
      if (audioCacheService != null) {
        audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
      }
      Intent audioIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(audioIntent);
    }
  }

  /**
   * View fields filled lazily by onCreate and updatePlayPauseButtons.
   */
  private View buttonsView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  
  /**
   * A tap starts playback in the preferred mode.
   */
  private final class PlayClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
      startPlayback(playbackMode);
      getActivityTitleForAnalytics();
    }
  }
 
  private PlayClickListener playClickListener = new PlayClickListener();
  private final class PauseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
      pausePlayback();
    }
  }

  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Shows either play or pause and points the buttons container's click at the matching listener,
   * so a tap anywhere on the container toggles playback. Example: isPlaying true hides play, shows
   * pause, and a tap on the container then pauses.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  private void stopBlinking() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }
  
  /**
   * Starts the blink timer and shows the time text at once. Nothing happens until setCurrentTime
   * has looked up that text view, since that is where currentTimeText is assigned.
   */
  private void startBlinking() {
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Tick action run by BlinkHelper: shows the time text when blinkOn is set, hides it otherwise,
   * then flips the flag. INVISIBLE keeps the text's space in the layout, so nothing shifts while
   * it blinks.
   */
  private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeText != null) {
        if (blinkOn) {
          currentTimeText.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Refreshes the seek bar from the best source: the service's live position when the player is
   * prepared on the displayed track, otherwise the cache's stored progress for the episode. It
   * finds the bar again on each call, attaches the drag listener and updates the play/pause
   * buttons. Without the bar or a bound service it does nothing.
   */
  private void syncPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
       boolean trackMatch = ((playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
       if (audioService.isPrepared() && trackMatch) {
         // The bar takes the service's duration as its max, so positions map directly onto it.
         // Example: a duration of 180000 and a position of 45000 place the thumb at one quarter.
         seekBar.setMax(audioService.getDuration());
         int position = audioService.getPosition();
         if (position > 0) {
           seekBar.setProgress(position);
           setCurrentTime(TimeFormatter.formatTime(position));
         } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
         }
         int dur = audioService.getDuration();
         if (dur > 0) {
           setTotalTime(TimeFormatter.formatTime(dur));
         }
         else {
           setTotalTime("0:00");
         }
         // Starts the once-a-second progressUpdater while playing; it reschedules itself until
         // playback stops.
         if (audioService.isPlaying()) {
           seekBar.postDelayed(progressUpdater, 1000);
         } 
       }
       else {
         // Not on this track: restore the stored progress. A stored 0 or an unbound cache resets
         // the bar to 0.
         AudioItem item = null;
         if (playlist != null) {
             item = playlist.getItem(trackIndex);
         }
         if (audioCacheService != null && item != null) {
            int position = audioCacheService.getProgress(item.uri);
            if (position > 0) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.formatTime(position));
             } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
         }
         else {
            seekBar.setProgress(0);
         }
       }
       seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        // Only user drags act. On the playing track the player seeks; on any other track only the
        // time text and stored progress change, and startPlayback later starts from that position
        // through getSeekPosition.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser) {
              if (audioService != null) {
                boolean trackMatch = ((playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
                if (trackMatch) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatTime(progress));
                if (audioCacheService != null) {
                  audioCacheService.setProgress(getCurrentUri(), progress);
                }
              } 
            }
        }
      });
       // audioService is known to be non-null here; the buttons show pause only when it is playing
       // the displayed track.
       updatePlayPauseButtons(audioService.isPlaying() && trackMatch);
    }
  }

  /**
   * The time text view is looked up on first use and kept; startBlinking and the blink tick rely
   * on this field.
   */
  private void setCurrentTime(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  /**
   * Zeroes the bar and the time text; used when playback stops or another track's state arrives.
   */
  private void resetPlaybackPosition() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * URI of the displayed episode, or "" when there is no playlist or no item. Broadcast handlers
   * compare against it only after checking that their own URI is non-empty.
   */
  private String getCurrentUri() {
      AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
      return (item != null ? item.uri : "");
  }

  /**
   * Refreshes the bar once a second while the service plays, and stops rescheduling itself when
   * playback pauses or stops; syncPlaybackUi starts it again. Positions are applied only while the
   * service is on the displayed track.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
          if (audioService.isPlaying() || audioService.isPaused()) {
            boolean trackMatch = ((playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
            if (trackMatch) {
              int position = audioService.getPosition();
              if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
              } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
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
   * Handles the audio service binding. The binder carries a reference whose get() may return null,
   * and in that case the activity stays unbound.
   */
  private final ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      if (audioService != null) {
        serviceBound = true;
        syncPlaybackUi();
        // Reconciles the two playlists. An empty service takes this one; an equal one replaces the
        // local instance, so both share its state; a different one is replaced only when it is not
        // preparing, playing or paused.
        if (playlist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist == null || servicePlaylist.size() == 0) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
          }
          else if (playlist.isSameAs(servicePlaylist)) {
              playlist = servicePlaylist;
          }
          else if (servicePlaylist.playbackState != PlaybackState.Preparing && 
                           servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          // The menu is rebuilt because the go-to-current item and the cache items depend on the
          // service's playlist.
          supportInvalidateOptionsMenu();
          // If the service is paused on the displayed track and the items agree, blinking stops,
          // as the Paused broadcast handler also does.
          if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
            AudioItem item = playlist.getCurrentItem();
            AudioItem serviceItem = audioService.getCurrentItem();
            if (item != null && item.isSameAs(serviceItem)) {
              stopBlinking();
            }
          }
        }
        else {
          // Without a local playlist, the service's playlist is adopted when it is non-empty, has
          // player type 2 and is tied to this activity by its item class name or a class name
          // part; its current track is then shown.
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() > 0) {
              if (audioService.getPlayerType() == 2) {
                  String className = Podcast28214_Episode.this.getClass().getName();
                  if (className.equals(servicePlaylist.itemClassName) || (className.contains(servicePlaylist.classNamePart))) {
                      playlist = servicePlaylist;
                      showTrack(playlist.getCurrentIndex());
                  }
              }
          }
        }
      }
    }
 
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
      audioService = null;
    }
  };
 
  /**
   * Handles the cache service binding. It selects this podcast's cache file and shows the
   * episode's cache status. Unless the player is on the displayed track, it restores the stored
   * progress; otherwise it leaves the live position from syncPlaybackUi in place.
   */
  private final ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
        audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        cacheServiceBound = true;
        if (audioCacheService != null) {
          audioCacheService.switchCache("Podcast28214_cache.dat");
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              updateCacheStatus(item.uri);
              boolean syncProgress = false;
              if (audioService != null) {
                 boolean sameFile = (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                 if (!sameFile) {
                     syncProgress = true;
                 }
                 else {
                     syncProgress = false;
                 }
              }
              else {
                syncProgress = true;
              }
              if (syncProgress) {
                restoreCachedProgress(item.uri);
              }
            }
            updateCacheMenuItems();
          }
        }
    }
 
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };
 
  /**
   * Shows the cache's status for the URI, or leaves the text as it is while unbound.
   */
  private void updateCacheStatus(String uri) {
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(uri);
      setStatusState(status);
    }
  }

  /**
   * Only a positive stored progress moves the bar; 0 leaves both the bar and the time text
   * untouched.
   */
  private void restoreCachedProgress(String uri) {
    if (audioCacheService != null) {
      int progress = audioCacheService.getProgress(uri);
      if (progress > 0 && getSeekBar() != null) {
        seekBar.setProgress(progress);
        setCurrentTime(TimeFormatter.formatTime(progress));
      }
    }
  }

  /**
   * STOPPED and READY clear the status line; any other status shows its display text.
   */
  private void setStatusState(CacheStatus status) {
    if (statusText == null) {
        statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
        statusText.setText("");
      }
      else {
          statusText.setText(status.getDisplayText(this));
      }
    }
  }

  /**
   * Writes free text to the status line; used for buffering, progress and error messages.
   */
  private void setStatusMessage(String message) {
    if (statusText == null) {
        statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
        statusText.setText(message);
    }
  }

  /**
   * Reflects the audio service's broadcasts for the displayed episode.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");
        // State changes apply only when they come from player type 2 and concern the displayed
        // track, which must be the playlist's current index and match the broadcast item. Any
        // other state change resets the bar, shows the play button and starts blinking.
        if (playerType == 2 && (playlist != null) && (currentItem != null) &&
              (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem())) {
          // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
          // throws for a null or unknown name.
          PlaybackState playbackState = PlaybackState.valueOf(state);
          updatePlayPauseButtons(playbackState == PlaybackState.Playing);
           // Playing resyncs the bar and shows the cache status or PLAYING. Paused shows PAUSED.
           // Stopped zeroes the bar and shows the cache status or STOPPED. Preparing shows
           // buffering for an uncached downloadable episode.
           if (playbackState == PlaybackState.Playing) {
              syncPlaybackUi();
              startBlinking();
              setStatusState(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
           } else if (playbackState == PlaybackState.Paused) {
              stopBlinking();
              setStatusState(CacheStatus.PAUSED);
          } else if (playbackState == PlaybackState.Stopped) {
              resetPlaybackPosition();
              startBlinking();
              setStatusState(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
          } else if (playbackState == PlaybackState.Preparing) {
              startBlinking();
              if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable()) {
                  if (audioCacheService == null || !audioCacheService.isCached(item.uri)) {
                    setStatusMessage(getString(R.string.buffering));
                  }
                }
              }
          }
 
          // The go-to-current item is refreshed only when the new state is Playing.
          PlaybackState playbackState2 = PlaybackState.valueOf(state);
          if (playbackState2 == PlaybackState.Playing) {
            updateGotoMenuItem();
          } 
        }
        else {
           resetPlaybackPosition();
           updatePlayPauseButtons(false);
           startBlinking();
        }
      }
      else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates for the displayed file move the bar and time text and are also stored
        // as the file's cache progress, which syncPlaybackUi and restoreCachedProgress read back
        // later.
        String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
        if (isCurrentFile(filename)) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatTime(seekPosition));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(filename, seekPosition);
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

      }
      else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
        // A track change from the service switches the display to the new index unless that index
        // is already shown.
        int trackIndex = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
        if (trackIndex != (Podcast28214_Episode.this.trackIndex)) {
          showTrack(trackIndex);
        }
      }
      else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
        // Player errors are shown only while the player is bound.
        if (audioService != null) {
          setStatusState(CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Reflects the cache service's broadcasts. LOADED is matched on this podcast's cache file name,
   * and every other action on the displayed episode's URI.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
        if (fileName != null && fileName.equals("Podcast28214_cache.dat")) {
          updateCacheMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          updateCacheMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // Finished or already cached: hides the download bar and refreshes the menu. It then
        // either starts playback, when the broadcast asks for autoplay, or marks the file
        // DOWNLOADED.
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          if (downloadProgressBar == null) {
            downloadProgressBar = ((ProgressBar) findViewById(R.id.download_progress));
          }
          if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
          }
          updateCacheMenuItems();
          boolean shouldPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
          if (shouldPlay) {
              Intent audioIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              setStatusState(CacheStatus.PLAYING);

              if (fromUri != null && audioCacheService != null && playlist != null) {
                // -1 means the service is not on the displayed track, so only the status is
                // written and any stored progress is kept. Otherwise the live position is stored
                // together with the new status.
                int position = -1;
                if (isCurrentTrackPlaying()) {
                  position = audioService.getPosition();
                }
                if (position != -1) {
                  audioCacheService.setProgressStatus(fromUri, position, CacheStatus.PLAYING);
                }
                else {
                   audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
                }
              }
              audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
              audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
              startAudioService(audioIntent);
          }
          else {
              setStatusState(CacheStatus.DOWNLOADED);
              if (fromUri != null && audioCacheService != null && playlist != null) {
                int position = -1;
                if (isCurrentTrackPlaying()) {
                  position = audioService.getPosition();
                }
                if (position != -1) {
                  audioCacheService.setProgressStatus(fromUri, position, CacheStatus.DOWNLOADED);
                }
                else {
                   audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                }
              }
          }
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
        // Shows a deleted message, then after 4500 ms replaces it with the current state and
        // refreshes the menu. That state is PLAYING or PAUSED from the player, or otherwise the
        // cache's status.
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                  if (audioService != null) {
                      if (audioService.isPlaying()) {
                        setStatusState(CacheStatus.PLAYING);
                      }
                      else
                      if (audioService.isPaused()) {
                        setStatusState(CacheStatus.PAUSED);
                      }
                      else {
                        if (audioCacheService != null) {
                          setStatusState(audioCacheService.getStatus(getCurrentUri()));
                        }
                      }
                   }
                   else {
                        if (audioCacheService != null) {
                          setStatusState(audioCacheService.getStatus(getCurrentUri()));
                        }
                   }
                   updateCacheMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast28214_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
        // A cancelled download shows CANCELLED and refreshes the menu.
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          setStatusState(CacheStatus.CANCELLED);
          updateCacheMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
        // A non-empty ERROR_MESSAGE extra is shown inside the error_message format; otherwise the
        // generic ERROR display text appears.
        String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else {
            setStatusState(CacheStatus.ERROR);
          }
          updateCacheMenuItems();
        }
      }
      else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String forFile = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
        if (forFile != null && forFile.length() > 0 && forFile.equals(getCurrentUri())) {
          String status = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
          if (status != null) {
            // The STATUS extra must name a CacheStatus constant exactly, since valueOf throws
            // otherwise.
            CacheStatus cacheStatus = CacheStatus.valueOf(status);
            setStatusState(cacheStatus);
            updateCacheMenuItems();
          }
        }
      }
    }
  }

  /**
   * Shows progress, cancellation and errors from file downloader broadcasts for the displayed
   * episode's URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
       if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action)) {
         String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
         if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
           long progress = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES",  0);
           long size = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0);
            // With a known size, the status shows progress against the total and the bar is
            // updated. Both byte counts are longs, so TimeFormatter.toProgressUnits converts them
            // to int for the ProgressBar. The bar hides once the converted progress reaches the
            // converted size. With a size of 0, only the bytes received so far are shown.
            if (size > 0) {
                setStatusMessage(TimeFormatter.formatProgress(context, progress, size, context.getString(R.string.downloading_x_of_y_bytesize)));
                int progressInt = TimeFormatter.toProgressUnits(progress);
                int sizeInt = TimeFormatter.toProgressUnits(size);
                if (downloadProgressBar == null) {
                  downloadProgressBar = ((ProgressBar) findViewById(R.id.download_progress));
                }
                if (downloadProgressBar != null) {
                  downloadProgressBar.setMax(sizeInt);
                  downloadProgressBar.setProgress(progressInt);
                  downloadProgressBar.setVisibility(progressInt < sizeInt ? View.VISIBLE : View.GONE);
                }
            }
            else {
               setStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
            }
            updateCacheMenuItems();
          }
        }
        else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action)) {
          // Cancellation and errors both hide the download bar and refresh the menu.
          String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            setStatusState(CacheStatus.CANCELLED);
            if (downloadProgressBar == null) {
              downloadProgressBar = ((ProgressBar) findViewById(R.id.download_progress));
            }
            if (downloadProgressBar != null) {
              downloadProgressBar.setVisibility(View.GONE);
            }
            updateCacheMenuItems();
          }
        }
        else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action)) {
          String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, errorMessage));
            }
            else {
              setStatusState(CacheStatus.ERROR);
            }
            if (downloadProgressBar == null) {
              downloadProgressBar = ((ProgressBar) findViewById(R.id.download_progress));
            }
            if (downloadProgressBar != null) {
              downloadProgressBar.setVisibility(View.GONE);
            }
            updateCacheMenuItems();
          }
        }
      }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Saves the displayed index; onCreate reads it back under the same key.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("Track", trackIndex);
  }

   @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
  }

   /**
    * Loads the playlist and the display, reads the play-mode preference, binds both services and
    * registers the receivers; onStop undoes the binding and the registration.
    */
   @Override
   protected void onStart() {
      super.onStart();

      if (playlist == null) {
        playlist = Podcast28214_PlaylistManager.getCurrentPlaylist();
        playlist = Podcast28214_PlaylistManager.getCurrentPlaylist();
      }
      // A known trackIndex, whether restored or kept from an earlier start, wins over the intent's
      // TRACK_INDEX extra.
      if (playlist != null) {
        if (trackIndex != -1) {
          showTrack(trackIndex);
        }
        else {
          Intent intent = getIntent();
          if (intent != null) {
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
              showTrack(trackIndex);
            }
          }
        }
      }
      // Read again at each start, so a change made in the preferences screen applies on return.
      playbackMode = PodcastPreferences.getDefaultPlayMode(this);
      // Binding is requested at most once per start. audioConnection then syncs the views and
      // reconciles the playlists; the START action and the player type extra travel with the bind
      // intent.
      if (!serviceBound && !audioBindRequested) {
        audioBindRequested = true;
        Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, getApplicationContext(), AudioService.class);
        intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);      
      }
      if (!cacheServiceBound && !cacheServiceBindRequested) {
        cacheServiceBindRequested = true;
        Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);  
        bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);        
      }
      // Receivers are created only while their fields are null. onStop unregisters and clears
      // them, so each start registers one of each.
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
      if (fileDownloaderReceiver == null) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        fileDownloaderReceiver = new FileDownloaderReceiver();
        if (fileDownloaderReceiver != null) {
          registerReceiver(fileDownloaderReceiver, filter);
        }
      }
      if (audioCacheServiceReceiver == null) {
        IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
        filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
        filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
        filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
        if (audioCacheServiceReceiver != null) {
          registerReceiver(audioCacheServiceReceiver, filter);
        }
      }
     
      // Before the audio service connects, this call leaves the bar unchanged; onServiceConnected
      // calls it again once bound.
      syncPlaybackUi();
    }

   /**
    * Saves the cache file, directly or through a SAVE_CACHE intent, then releases both bindings
    * and all three receivers so that no broadcast reaches a stopped activity. The cached status
    * and seek bar views are dropped, so they are looked up again after a restart.
    */
   @Override
    protected void onStop() {
      super.onStop();
      if (audioCacheService != null) {
        audioCacheService.saveCache("Podcast28214_cache.dat");
      }
      else {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);  
        intent.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME", "Podcast28214_cache.dat");
        startService(intent);
      }
        // Unbinds even if the bind was requested but never connected, since bindService registered
        // the connection either way.
        if (serviceBound || audioBindRequested) {
        unbindService(audioConnection);
        serviceBound = false;
        audioBindRequested = false;
        audioService = null;
      }
      if (cacheServiceBound || cacheServiceBindRequested) {
        unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheServiceBindRequested = false;
        audioCacheService = null;
      }
      if (audioServiceReceiver != null) {
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
      }
      if (fileDownloaderReceiver != null) {
        unregisterReceiver(fileDownloaderReceiver);
        fileDownloaderReceiver = null;
      }
      if (audioCacheServiceReceiver != null) {
        unregisterReceiver(audioCacheServiceReceiver);
        audioCacheServiceReceiver = null;
      }
      statusText = null;
      seekBar = null;
   }

   /**
    * -1 means no swatch color, which leaves the backgrounds as they are. The accent is reapplied
    * from the title color on every call, and a title color of -1 makes setAccent use the theme's
    * toolbar text color.
    */
   @Override
   protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
      if (swatch != -1) {
       swatchColor = swatch;
        LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
        if (musicControls != null) {
          musicControls.setBackgroundColor(swatchColor);
        }
        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.episode_header);
        if (titleLayout != null) {
          titleLayout.setBackgroundColor(swatchColor);
        }
      }
      setAccent(titleTextColor);
    }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Displays the episode at the given index and refreshes everything tied to it. An index with no
   * item leaves both the view and trackIndex untouched.
   */
  private void showTrack(int trackIndex) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;

        String info = "";
        // The date is shown relative to now, at minute resolution and abbreviated. If it fails to
        // parse, the raw string is shown; with no date, the date line is hidden.
        if (item.date != null && item.date.length() > 0) {
          Date d = DateParser.parse(item.date);
          Date now = new Date();
          if (d != null) {
            CharSequence cs = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
            info = cs.toString();
          }
          else {
              info = item.date;
          }
        }
        
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(title);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
          // The track label is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
          // x_of_y string.
          String trackMsg = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
          if (textView != null) {
            textView.setText(trackMsg);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (info != null && info.length() > 0) {
          if (textView != null) {
            textView.setText(info);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
          // A null description shows the no_description text instead.
          if (description != null) {
            textView.setText(description);
          }
          else {
            textView.setText(getString(R.string.no_description)); 
          }

        }
              
        TextView textHeader = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView textContent = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist != null && artist.length() > 0) {
          if (textHeader != null) {
            textHeader.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);              
          }
          if (textContent != null) {
            textContent.setText(artist);
            textContent.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (textHeader != null) {
            textHeader.setVisibility(View.GONE);
          }
          if (line != null) {
            line.setVisibility(View.GONE);              
          }
          if (textContent != null) {
             textContent.setVisibility(View.GONE);
          }
        }
        updateCacheStatus(item.uri);
        restoreCachedProgress(item.uri);
        // The seek bar max is item.duration times 1000, so a duration of 90 gives a max of 90000,
        // while TimeFormatter.formatSeconds formats the total-time text. A duration of 0 or less
        // leaves the previous total and max in place.
        if (item.duration > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.duration));
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }
        updateGotoMenuItem();
        updateCacheMenuItems();
        // With the player bound, the buttons, blink and status follow the service's playback
        // state, using the same mapping as the STATE_CHANGED handler.
        if (audioService != null) {
          updatePlayPauseButtons(audioService.isPlaying());
           PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == PlaybackState.Playing) {
              syncPlaybackUi();
              startBlinking();
              String fromUri=  getCurrentUri();
              setStatusState(resolveCacheState(fromUri, CacheStatus.PLAYING));
           } else if (playbackState == PlaybackState.Paused) {
              stopBlinking();
              setStatusState(CacheStatus.PAUSED);
          } else if (playbackState == PlaybackState.Stopped) {
              resetPlaybackPosition();
              startBlinking();
              String fromUri = getCurrentUri();
              setStatusState(resolveCacheState(fromUri, CacheStatus.STOPPED));
          }
          else if (playbackState == PlaybackState.Preparing) {
              startBlinking();
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(this.trackIndex);
                if (audioItem != null && audioItem.isDownloadable()) {
                  if (audioCacheService == null || !audioCacheService.isCached(audioItem.uri)) {
                    setStatusMessage(getString(R.string.buffering));
                  }
                }
              }
          }
        }
        String currentShowName = getActivityTitleForAnalytics();
        String currentShowReport = "Podcast (" + ActivityRegistry.getActivityName(this, podcastId) + ")";
      }
    }
  }
}
