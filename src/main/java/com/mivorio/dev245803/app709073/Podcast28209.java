/*
 * Shows the podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * saving, sharing and track-info dialogs for those episodes. The playlist is either built straight
 * from resource arrays in onCreate or, when entries need expanding, obtained from
 * Podcast28209_PlaylistManager through LOAD/EXPAND/SAVE intents whose results come back as
 * broadcasts. onStart binds AudioService and AudioCacheService and registers four broadcast
 * receivers, and onStop undoes all of it, so every service call here must cope with a null or
 * unbound service. The playlist field is shared with the audio service: once the service holds an
 * equivalent playlist, transport commands go to the service, otherwise they act on the local list.
 * A background CacheStatusTask keeps each item's cache status in step with the player.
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

import com.mivorio.dev245803.app709073.AudioService.PlaybackState;
import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;
import com.mivorio.dev245803.app709073.Playlist.AdvanceMode;
import com.mivorio.dev245803.app709073.Playlist.PlaylistOrigin;
import com.mivorio.dev245803.app709073.Playlist.RepeatMode;
import com.mivorio.dev245803.app709073.Playlist.ShuffleMode;
import com.mivorio.dev245803.app709073.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev245803.app709073.PlaylistAdapter.EpisodeClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Also serves as the adapter's click and context-menu listener, so list rows call back into
 * onEpisodeClick and onCreateItemContextMenu.
 */
public class Podcast28209 extends MivorioActivity implements View.OnClickListener, EpisodeClickListener, ContextMenuListener {
   /**
    * Read only by onCreateItemContextMenu, where it decides whether the "download and play" (group
    * 11) and "download" (group 12) entries are added.
    */
   private static boolean downloadEnabled = false;
   /**
    * Used by isParentReachable to decide, with the "material" key, whether the parent activity can
    * be navigated to.
    */
   private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
   /**
    * Obtained from the binder in onServiceConnected and cleared in onDestroy; almost every method
    * null-checks it because the bind is asynchronous and may not have completed.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * cacheBound is set once the connection arrives and cacheBindRequested as soon as bindService
    * is called; onStart binds only when both are false and onStop unbinds when either is true.
    */
   private boolean cacheBound;
   private boolean cacheBindRequested;
   /**
    * Bound cache service; it also acts as the adapter's CacheStore, so the adapter's store is
    * cleared whenever this service goes away.
    */
   private AudioCacheService cacheService;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Most recently started status task; replaced each time either service connects or this
    * activity's cache file finishes loading, and cancelled in onStop.
    */
   private CacheStatusTask cacheStatusTask;
   
   /**
    * Inflated once by onCreateDialog(2) and filled in each time by onPrepareDialog(2).
    */
   private View trackInfoView;
   /**
    * Scroll offset of the description in the track-info dialog, saved in onSaveInstanceState and
    * reapplied after layout so the dialog reopens at the same place after a configuration change.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are written by showTrackInfo, copied into onPrepareDialog's views, and
    * round-tripped through the saved instance state; an empty or null value hides that section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose information is being fetched; set before showDialog(3), read by
    * onPrepareDialog(3), cleared when the fetch finishes, fails or is cancelled, and saved as a
    * parcelable so a fetch can restart after recreation.
    */
   AudioItem pendingTrack;
   /**
    * The running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
    * it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * A live-stream URI equal to this value is not queried again; dialog 3 shows empty metadata for
    * it instead.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays need expanding through the playlist manager; it controls
    * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * Request to start the first track once both the playlist and the service are ready; consumed,
    * and reset, by onServiceConnected and updateList.
    */
   private boolean pendingAutoPlay;
   /**
    * Set while a non-configuration instance is being retained and cleared again in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The refresh action, kept so the spinner can be attached to it; null when the menu has not
    * been created or the action was removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu starts
    * the spinner when it sees this flag.
    */
   private boolean refreshSpinnerPending;
   /**
    * Whether the options menu keeps the refresh action; true only for expandable playlists.
    */
   private boolean needsRefreshAction;
   
   /**
    * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
    * clear it.
    */
   boolean showingTrackInfo;
   
   /**
    * The playlist shown in the list; it may be the same object the audio service uses when the two
    * are equivalent.
    */
   private Playlist playlist;
   private CacheStore cacheLookup;
   private SeekBar progressBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   /**
    * Last toolbar colour reported by onToolbarSwatchReady; -1 reports are ignored.
    */
   private int toolbarColor;
   /**
    * -1 means "not yet chosen"; onCreate replaces it with the theme index, which
    * ActivityRegistry.getActivityName also receives when building share text.
    */
   int accentColor = -1;
   /**
    * Current status line text, kept so it survives recreation through the saved instance state.
    */
   private String statusText;
   
   /**
    * Ringtone request waiting on a permission: type 1 is ringtone, 2 notification, 3 alarm, and
    * the item is the playlist position; -1 in either means nothing is pending.
    */
   private int pendingPermissionType = -1;
   private int pendingPermissionItem = -1;

   /**
    * serviceBound is true after onServiceConnected; serviceBindPending is true from bindService
    * until onStop, so the two together stop a second bind from being issued.
    */
   private boolean serviceBound = false;
   private boolean serviceBindPending = false;
   /**
    * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
    */
   private PlaybackMode playerType = PlaybackMode.STREAM;
   /**
    * Single toast reused by setRepeatMode so quick successive taps replace its text instead of
    * queueing new toasts.
    */
   private Toast toast = null;
   private int defaultTextColor = -536870913;
   private int defaultIconColor = -536870913;
   /**
    * onContextItemSelected acts on groups 1, 2 and 3 (ringtone, notification, alarm) only while
    * the matching flag is true.
    */
   private boolean ringtoneMenuShown = false;
   private boolean notificationMenuShown = false;
   private boolean alarmMenuShown = false;
   /**
    * Controls both the share entry (group 4) in the item context menu and whether that group's
    * selection is acted on.
    */
   private boolean shareEnabled = false;
   
   /**
    * When true the share action is forced into the toolbar; when false it is removed from the
    * inflated menu.
    */
   private boolean shareMenuVisible = false;
   
   /**
    * State the next blink will apply to the time text; flipped on every run.
    */
   private boolean blinkVisible = false;
   /**
    * Created on the main thread with the activity, so runnables posted to it from task callbacks
    * touch views on the UI thread.
    */
   private final Handler handler = new Handler();
   
   /**
    * Display rotation captured in onCreate; -1 if no display was available.
    */
   private int displayRotation = -1;
   
   /**
    * Receives the AudioService binding and reconciles the service's playlist with this activity's.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName className, final IBinder service) {
         // The binder carries a reference to the service; if the reference is already cleared
         // audioService stays null and the reconciliation below is skipped.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;

         // Reconciliation needs both a playlist and a live service; otherwise only the menu is
         // refreshed.
         if ((playlist != null) && (null != audioService)) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            // A null or empty service playlist is treated as "no playlist", so the activity's own
            // playlist is handed over in the else branch.
            if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
               // Ensure that the service's playlist matches this activity's playlist
               if (playlist.isSameAs(currentPlaylist)) {
                  // Adopting the service's instance means later changes to the current index or
                  // playback state are seen by both the list and the service.
                  playlist = currentPlaylist;
                  audioService.playerType = 2;
                  audioService.setAutoPlay(true);

                  // The adapter has to be pointed at the adopted instance too, or rows would keep
                  // showing the old object's state.
                  final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(currentPlaylist);
                  }
               }
            } else {
               // Service has no playlist so use this activity's playlist
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setAutoPlay(true);
            }

            // Start a task to update the cache
            cacheStatusTask = new CacheStatusTask();
            if (null != cacheStatusTask) {
               cacheStatusTask.execute();
            }
            
            // A deferred auto-play request starts the first track as soon as the service is
            // available, and is cleared so it runs only once.
            if (pendingAutoPlay) {
               playTrack(0);
               pendingAutoPlay = false;
            }
         }
         
         // Forces onPrepareOptionsMenu to run again so "go to current track" can appear now that
         // audioService is set.
         supportInvalidateOptionsMenu();
      }

      @Override
      public final void onServiceDisconnected(final ComponentName className) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };
   
   /**
    * Receives the AudioCacheService binding, selects this activity's cache file and shares the
    * service with the adapter.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(final ComponentName className, final IBinder service) {
         cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;

         // Loading this file leads to a LOADED broadcast naming it, which
         // AudioCacheServiceReceiver uses to refresh the list.
         cacheService.switchCache("Podcast28209_cache.dat");

         // Re-enables auto-play on the service only when it is already using an equivalent
         // playlist.
         if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
            audioService.setAutoPlay(true);
         }
         
         // The adapter reads download and progress state from the service through its CacheStore
         // interface.
         final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheStore(cacheService);
         }
         
         // Start a task to update the cache
         cacheStatusTask = new CacheStatusTask();
         if (null != cacheStatusTask) {
            cacheStatusTask.execute();
         }
      }

      @Override
      public final void onServiceDisconnected(final ComponentName className) {
         // Drop every reference that would reach into the lost service; the adapter stops showing
         // cache state until the next connection.
         cacheBound = false;
         cacheLookup = null;
         
         final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheStore((CacheStore)null);
         }
      }
   };
   
   /**
    * Each run flips timeCurrentView between visible and invisible; nothing happens until the time
    * view has been looked up by setTimeText.
    */
   private BlinkHelper blinkRunnable = new BlinkHelper(new Runnable() {
      @Override
      public final void run() {
         if (null != timeCurrentView) {
            if (blinkVisible) {
               timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Shows the player position once and, while the service is playing, reposts itself every 1000
    * ms; it stops when playback stops, the service is gone or the progress bar has been dropped in
    * onStop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (null != audioService) {
            if (null != progressBar) {
               final int seekPosition = audioService.getPosition();
               // A position of -1 means the player has none, so the bar gets -1 and the label
               // reads "0:00" instead of a formatted time.
               if(seekPosition != -1) {
                  progressBar.setProgress(seekPosition);
                  setTimeText(TimeFormatter.formatTime(seekPosition));
               } else {
                  progressBar.setProgress(seekPosition);
                  setTimeText("0:00");
               }

               // Loop until the service is no longer playing
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast28209_activity_title);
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

   /**
    * Delegates to the shared navigation helper so the up button is offered only when the parent
    * can be reached.
    */
   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }
   
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   
   /**
    * Request code 50 is the write-settings page opened by requestWriteSettingsPermission; on
    * return the pending ringtone request is either continued or discarded.
    */
   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      switch (requestCode) {
         case 50:  // On return from the write settings page
            if (canWriteSettings()) {
               // Both pending values must still be set; a cancelled dialog resets them to -1
               // before this point.
               if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                  saveRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
               }
            } else {
               // Permission still missing, so the pending request is dropped rather than retried
               // later.
               pendingPermissionType = -1;
               pendingPermissionItem = -1;
            }
            break;

         default:
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Handles the transport and mode buttons; ids not listed here are ignored.
    */
   @Override
   public void onClick(final View v) {
      if (null != v) {
         final int id = v.getId();
         if (id == R.id.play) {
            // Play hands the activity's playlist to the service first, so the index sent in the
            // intent refers to the same list.
            if (null != audioService) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;

               final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // With no playlist the service is asked to play index 0.
               final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
               intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
               this.startService(intent);
               
               // Play event details
               final String category = getEventName();
               final String action = getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            // Pause and stop are plain service commands; nothing happens until the service is
            // bound.
            if (null != audioService) {
                  final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  this.startService(intent);
            }
         } else if (id == R.id.stop) {
            if (null != audioService) {
                  final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  this.startService(intent);
            }
         } else if (id == R.id.prev) {
            // When the service is using this playlist, skipping is the service's job; otherwise
            // only the local selection moves and the list is redrawn to show it.
            if (isPlaylistActive()) {
               final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               this.startService(intent);
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  // Skipping needs a playlist to move through, so the user is told there is none.
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  toast.show();
               }
            }
         } else if (id == R.id.next) {
            // Same split as previous: service command when the playlist is shared, local advance
            // otherwise.
            if (isPlaylistActive()) {
               final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               this.startService(intent);
            } else {
               if (playlist != null) {
                  playlist.advance(AdvanceMode.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                  toast.show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            ShuffleMode order = getPlaybackOrder();
            String text;
            if (order == ShuffleMode.SEQUENTIAL) {
               order = ShuffleMode.SHUFFLE;
               text = getString(R.string.audio_shuffle_is_on);
            } else {
               order = ShuffleMode.SEQUENTIAL;
               text = getString(R.string.audio_shuffle_is_off);
            }
         } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF, so the first tap then selects ONE_TRACK.
            RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }
   
   /**
    * The group id picks the action and the item id is the playlist position that
    * onCreateItemContextMenu put there, so the two methods must keep their group numbers in step.
    */
   @Override
   public boolean onContextItemSelected(final MenuItem item) {
      boolean handled = true;
      final int itemId = item.getItemId();
      
      // An item id of -1 carries no position, so the framework handles it.
      if (itemId != -1) {
         switch (item.getGroupId()) {
            // Saving a ringtone needs the system write-settings permission first; without it the
            // request is parked and the settings page is offered.
            case 1:  // Set ringtone
               if (ringtoneMenuShown) {
                  if (canWriteSettings()) {
                     saveRingtoneWithPermission(1, itemId);
                  } else {
                     requestWriteSettingsPermission(1, itemId);
                  }
               }
               break;
                  
            case 2:  // Set notification
               if (notificationMenuShown) {
                  if (canWriteSettings()) {
                     saveRingtoneWithPermission(2, itemId);
                  } else {
                     requestWriteSettingsPermission(2, itemId);
                  }
               }
               break;
                  
            case 3:  // Set alarm
               if (alarmMenuShown) {
                  if (canWriteSettings()) {
                     saveRingtoneWithPermission(3, itemId);
                  } else {
                     requestWriteSettingsPermission(3, itemId);
                  }
               }
               break;
                  
            case 4:  // Share
               if (shareEnabled) {
                  String text = null;
                  Intent sendIntent = null;

                  // The shared text describes the chosen item, not whatever is currently playing.
                  if (playlist != null) {
                     AudioItem track = playlist.getItem(itemId);
                     if (track != null) {
                        text = buildNowPlayingText(track);
                        
                        // Falls back to naming the activity when no track text could be built.
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, accentColor));
                        }

                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast toast = Toast.makeText(Podcast28209.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                        toast.show();
                     }
                  } else {
                     Toast toast = Toast.makeText(Podcast28209.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                     toast.show();
                  }
               
                  if (null != sendIntent) {
                     startActivity(sendIntent);
                  }
               }
               break;
                  
            case 6:  // Show track info
               // Only records the item and opens the progress dialog; onPrepareDialog(3) then
               // starts the matching info task.
               if (null != playlist) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     boolean isLiveStream = audioItem.source.isLive();
                     pendingTrack = audioItem;
                     showDialog(3);
                  }
               }
               break;
                  
            // The third download argument, like the AUTOPLAY extra, asks for playback once the
            // file arrives; AudioCacheServiceReceiver starts it on the DOWNLOADED broadcast.
            case 11:	// Download and play
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(itemId);
                  // Only downloadable, non-live items can be cached.
                  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true);
                     } else {
                        final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                     final String category = getEventName();
                     final String action = getActivityTitleForAnalytics();
                  }
               }
               break;
                  
            case 12:	// Download
               // Same as "download and play" but with auto-play off, so the file is only cached.
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(itemId);
                  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, false);
                     } else {
                        final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
               break;

            case 13:	// Cancel download
               // Cancelling requires the bound service; there is no intent fallback for it.
               if ((null != playlist) && (null != cacheService)) {
                  final AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.uri);
                  }
               }
               break;
                  
            case 14:  // Stream
               // Stream and play share playTrack, which resumes from any saved cache progress.
               playTrack(itemId);
               
               {
                  // Play event details
                  final String category = getEventName();
                  final String action = getActivityTitleForAnalytics();
               }

               break;
                  
            case 15:  // Play
               playTrack(itemId);

               {
                  // Play event details
                  final String category = getEventName();
                  final String action = getActivityTitleForAnalytics();
               }

               break;

            case 16:	// Pause
               // Pause and stop apply only when the item is the current one in the service's
               // playlist; for any other row they do nothing.
               if ((audioService != null) && (playlist != null)) {
                  boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                  if (samePlaylist && playlist.isCurrent(itemId)) {
                     audioService.playerType = 2;
                     audioService.setAutoPlay(true);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;

            case 17:	// Stop
               if ((audioService != null) && (playlist != null)) {
                  boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                  if (samePlaylist && playlist.isCurrent(itemId)) {
                     audioService.playerType = 2;
                     audioService.setAutoPlay(true);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
               break;

            case 18:	// Rewind
               // Rewinding the current track seeks the player to 0 and clears its saved progress;
               // for any other row only the saved progress is cleared, which needs the cache
               // service.
               if ((audioService != null) && (playlist != null)) {
                  boolean updateList = false;
                  boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                  if (samePlaylist && playlist.isCurrent(itemId)) {
                     audioService.playerType = 2;
                     audioService.setAutoPlay(true);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                     }
                     updateList = true;
                  } else if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(itemId), 0);
                     updateList = true;
                  }
                  // The list is redrawn only when something was actually reset.
                  if (updateList) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            case 19:	// Delete
               // Deleting goes to the bound service directly or, when unbound, through a DELETE
               // intent; the DELETED broadcast then reports it.
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                     } else {
                        final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                     }
                  }
               }
               break;

            default:
               // Groups not handled here belong to the superclass menu.
               handled = super.onContextItemSelected(item);
               break;
         }
         
      } else {
         handled = super.onContextItemSelected(item);
      }
      
      return handled;
   }

   /**
    * Builds the list, restores saved state and either builds the playlist directly or asks the
    * playlist manager for it.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Podcast28209_activity_title);
      
      this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(layoutManager);
      // Theme index is looked up once; a value already set is kept.
      if (this.accentColor == -1) {
         this.accentColor = ActivityRegistry.getThemeIndex(this);
      }
        
      boolean getInitialInfo = false;
      // Restores the track-info dialog state, status text and refresh flags written by
      // onSaveInstanceState; the key strings must match there exactly.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A visible dialog or an unfinished fetch means the user is mid-task, which changes the
         // maximum age passed to the load request below.
         getInitialInfo = showingTrackInfo || (null != pendingTrack);
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         
         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null) {
            setStatusText(statusText);
         }
         refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Auto-play is never requested at creation.
      pendingAutoPlay = false;

      // Check if the playlist needs to be expanded
      if (!Podcast28209_PlaylistManager.isLoadingOrExpanding(this)) {
         // Check if there are directories in the playlist
         playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28209_track_types, R.array.Podcast28209_track_files);
         if (playlistExpandable) {
            // Playlist needs to be expanded
            needsRefreshAction = true;
            // Sends one day (86,400,000 ms) as the maximum age on a normal start and 0 when a
            // track-info dialog was being restored.
            this.requestPlaylistLoad(((!showingTrackInfo) && (!getInitialInfo)) ? DateUtils.DAY_IN_MILLIS : 0);
         } else {
            // All items have a valid file name so build the playlist
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            
            expander.playlistKey = "Podcast28209/podcast_playlist_709073_245803_28209";
            
            final Playlist.PlaylistExpander builder =  expander.withResources(this, R.array.Podcast28209_track_files, R.array.Podcast28209_track_titles, R.array.Podcast28209_track_descriptions, R.array.Podcast28209_track_types);
            builder.origin = PlaylistOrigin.MANUAL;
            builder.shuffleMode = getPlaybackOrder();
            builder.repeatMode = RepeatMode.OFF;
            builder.itemClassName = "com.mivorio.dev245803.app709073.Podcast28209_Episode";
            playlist = builder.build();

            // Notify the list adapter
            updateList();
         }
      } else {
         // On a fresh start the flags are recomputed; after recreation the restored values are
         // kept.
         if (savedInstanceState == null) {
            // Show the refresh button if refreshing is enabled
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast28209_track_types, R.array.Podcast28209_track_files);
            needsRefreshAction = playlistExpandable;
         }
         
         // If the menu is not built yet, showRefreshSpinner only sets the pending flag and
         // onCreateOptionsMenu starts it later.
         if (Podcast28209_PlaylistManager.isExpanding(this)) {
            showRefreshSpinner();
         }
      }
      
      // Hardware volume keys adjust the music stream while this activity is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdLoader.loadBanner(this, contentAdLayout);
      
      final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      final Display display = windowManager.getDefaultDisplay();
      if (null != display) {
         displayRotation = display.getRotation();
      }
   }
   
   /**
    * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while the info
    * is fetched; other ids go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog dialog;
      
      switch(id){
         case 2: {
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // Closing the dialog either way clears the flag, so it is not reopened after
                  // recreation.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }).create();
            break;
         }
            
         case 3:
            final ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling stops the task and forgets the pending item; removeDialog makes the
                  // next showDialog(3) build a fresh dialog.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrack = null;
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
   
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater menuInflater = getMenuInflater();
      
      // Optional actions are removed from the inflated menu according to the current flags.
      menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
      
      // Configure the share menu
      if (shareMenuVisible) {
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

      // Configure the refresh action
      if (needsRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshSpinnerPending) {
            showRefreshSpinner();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(menuInflater, menu, true);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      
      // A task still fetching track info is cancelled so it cannot report back into a destroyed
      // activity.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      
      pendingTrack = null;
      audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(final MenuItem menuItem) {
      boolean handled = true;
      
      switch(menuItem.getItemId()) {
         // If the service is active the text is its now-playing text plus the current item's URI;
         // for example now-playing "Episode 3" and URI "ep3.mp3" give the formatted listening_to
         // text followed by " ep3.mp3".
         case R.id.share: {
            String listeningTo = "";
            String trackName;
            if ((audioService != null) && audioService.isActive()) {
               trackName = audioService.getNowPlayingText();
               // The no_track placeholder is not worth sharing, so only the URI is used then.
               if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                  listeningTo = getString(R.string.listening_to, trackName);
               }
               AudioItem currentTrack = audioService.getCurrentItem();
               if (currentTrack != null) {
                  if (listeningTo.length() > 0) {
                     listeningTo += " ";
                  }
                  listeningTo += currentTrack.uri;
               }
            } else {
               // With no active service the playlist's current item is described instead, provided
               // one is selected.
               if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                  listeningTo = buildNowPlayingText(playlist.getCurrentItem());
               }
            }
            // Nothing describable, so the activity's own name is shared.
            if (listeningTo.length() == 0) {
               listeningTo = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, accentColor));
            }

            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(sendIntent);
            break;
         }
            
         case R.id.preferences: {
            final Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
         }
            
         case R.id.stop: {
            if (null != audioService) {
               final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               this.startService(intent);
            }
            break;
         }

         case R.id.refresh: {
            // Save the list index
            savePlaylistState();
            refreshPlaylist();
            
            // Refresh event details
            final String category = getEventName();
            final String action = getActivityTitleForAnalytics();
            break;
         }

         case R.id.shuffle_mode_on: {
            final ShuffleMode order = ShuffleMode.SHUFFLE;
            handled = false;
            break;
         }
            
         case R.id.shuffle_mode_off: {
            final ShuffleMode order = ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
         }
            
         case R.id.repeat_mode_off:
            // A null message makes setRepeatMode skip its toast, since the menu entry already
            // shows the choice.
            if (null != playlist) {
               setRepeatMode(RepeatMode.OFF, null);
            } else {
               handled = false;
            }
            break;
            
         case R.id.repeat_mode_single:
            if (null != playlist) {
               setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
               handled = false;
            }
            break;
            
         case R.id.repeat_mode_all:
            if (null != playlist) {
               setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
               handled = false;
            }
            break;
            
         case R.id.goto_current_track:
            // Only meaningful when the service uses this playlist and has a current track; the
            // episode screen reads the playlist through the manager's static setter.
            boolean sameTrack = false;
            int currentTrackIndex = -1;
            if ((playlist != null) && (audioService != null)) {
               sameTrack = playlist.isSameAs(audioService.getPlaylist());
               currentTrackIndex = playlist.getCurrentIndex();
            }
            if (sameTrack && (currentTrackIndex != -1)) {
               final Intent intent = new Intent(Podcast28209.this, Podcast28209_Episode.class);
               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.putExtra("TRACK_INDEX", currentTrackIndex);
               Podcast28209_PlaylistManager.setCurrentPlaylist(playlist);
               startActivity(intent);
            } else {
               Toast toast = Toast.makeText(Podcast28209.this, R.string.no_current_track, Toast.LENGTH_LONG);
               toast.show();
            }
            break;
            
         default:
            handled = false;
            break;
      }
      
      // The superclass sees only items this method did not handle.
      return handled || super.onOptionsItemSelected(menuItem);
   }

   @Override
   protected void onPause() {
      super.onPause();
      
      // Scroll position and playback state are stored every time the activity leaves the
      // foreground.
      savePlaylistState();
      
      retainingInstance = false;
   }
   
   /**
    * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the task that fetches them.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      
      if (id == 2) {
         // Each of the five sections follows one rule: a null or empty value hides its heading,
         // rule line and text with GONE, otherwise all three are shown.
         if (showingTrackInfo && (null != trackInfoView)) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                  titleText.setText(trackInfoTitle);
               } else {
                  // An empty title still gets a visible placeholder rather than being hidden.
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }
            
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if(artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if(yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if(shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if(descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the description has been laid out;
                  // scrolling an unmeasured view would have no effect.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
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
               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // Dialog 3 chooses a task by item kind: live streams get stream metadata, assets are read
         // through a file descriptor and everything else is loaded by URI.
         final AudioItem currentTrack = pendingTrack;
         if (null != currentTrack) {
            if (currentTrack.source.isLive()) {
               boolean differentFromLastBad = isDifferentFromLastBad(currentTrack.uri);
               // A live URI equal to lastBadHtml is not queried again and the dialog falls
               // straight through to empty metadata.
               if (differentFromLastBad) {
                  pendingTrack = currentTrack;
                  final Podcast28209StreamStatusCallback listener = new Podcast28209StreamStatusCallback(this, currentTrack);
                  final CachedTrackInfoTask cachedTask = new CachedTrackInfoTask(listener);
                  trackInfoTask = cachedTask;
                  cachedTask.execute(new String[]{currentTrack.uri});
               } else {
                  showTrackInfo(currentTrack, StreamMetadata.empty());
               }
            } else {
               pendingTrack = currentTrack;
               final Podcast28209TrackInfoCallback listener = new Podcast28209TrackInfoCallback(this, currentTrack);

               if (currentTrack.isAsset()) {
                  // The pending file is a track in the assets folder
                  final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                  trackInfoTask = assetTask;
                  
                  try {
                     final String filename = currentTrack.uri;
                     final String folder = (playlist != null) ? playlist.folder : null;
                     // Asset paths are relative to the playlist folder; for example folder "audio"
                     // and URI "ep1.mp3" open "audio/ep1.mp3", while a null or empty folder opens
                     // "ep1.mp3".
                     final String fullAssetName = ((folder != null) && !("".equals(folder))) ? folder + "/" + filename : filename;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullAssetName)});
                  } catch(final IOException e) {
                     // If the asset cannot be opened the fetch state is cleared and basic info is
                     // shown, posted so it runs on the UI thread after this method returns.
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrack = null;
                     
                     if (handler != null) {
                        handler.post(new Podcast28209ShowBasicTrackInfo(this, currentTrack));
                     }
                  }
               } else {
                  final PlaylistLoadTask loadTask = new PlaylistLoadTask(listener);
                  trackInfoTask = loadTask;
                  loadTask.execute(new String[]{currentTrack.uri});
               }
            }
         } else {
            if (handler != null) {
               handler.post(new Podcast28209ShowTrackInfoError(this));
            }
         }
      }
   }
   
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      // "Go to current track" is offered only when the service uses this playlist and a track is
      // selected in it.
      final MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      if (gotoCurrentTrackItem != null) {
         if ((playlist != null) && (audioService != null)) {
            boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
            int index = playlist.getCurrentIndex();
            gotoCurrentTrackItem.setVisible(sameTrack && (index != -1));
         } else {
            gotoCurrentTrackItem.setVisible(false);
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      // The request code is the ringtone type that saveRingtoneWithPermission passed in, so 1, 2
      // and 3 map to ringtone, notification and alarm.
      switch (requestCode) {
         case 1:  // Set ringtone
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               saveToRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:  // Set notification
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               saveToRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:  // Set alarm
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               saveToRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      
      // The pending request is cleared whatever the outcome, so a later grant cannot act on a
      // stale item.
      pendingPermissionType = -1;
      pendingPermissionItem = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      
      // Only expandable playlists are refreshed: an EXPANDED status re-expands, a SAVED status
      // reloads with a one-day maximum age.
      if (playlistExpandable) {
         AdLoader.onActivityRestart();
         final PlaylistStatus status = Podcast28209_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            refreshPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(final Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }
   
   @SuppressWarnings("deprecation")
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that a configuration change is keeping an instance; onPause clears the mark.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   public void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);
      
      // Only written when a fetch is in progress, so onCreate reads null otherwise.
      if (pendingTrack != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrack);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing; otherwise
      // the last stored value is not saved.
      if (showingTrackInfo && (trackInfoView != null)) {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
      outState.putBoolean("NeedRefreshAction", needsRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();
      
      // Play mode is read on every start so preference changes made elsewhere are picked up.
      playerType = PodcastPreferences.getDefaultPlayMode(this);
      
      bindAudioService();

      // Connect to the audio cache service
      if (!cacheBound && !cacheBindRequested) {
         cacheBindRequested = true;

         final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this, AudioCacheService.class);
         bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Register to be notified by the AudioCacheService
      if (null == audioCacheServiceReceiver) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
         intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
         intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         if (null != audioCacheServiceReceiver) {
            registerReceiver(audioCacheServiceReceiver, intentFilter);
         }
      }

      // Register to be notified by the AudioService
      if (null == audioServiceReceiver) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (null != audioServiceReceiver) {
            registerReceiver(audioServiceReceiver, intentFilter);
         }
      }

      // Register to be notified by the SetRingtoneService
      if (null == ringtoneReceiver) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (null != ringtoneReceiver) {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      // Register to be notified by the PlaylistManager
      if (null == playlistReceiver) {
         IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (null != playlistReceiver) {
            registerReceiver(playlistReceiver, intentFilter);
         }
      }
   }

   @Override
   protected void onStop() {
      // Tears down in a fixed order: save, cancel background work, unbind both services,
      // unregister receivers, then drop cached views.
      super.onStop();

      // Saves only when the manager is not already saving or expanding, and does not wait for the
      // PLAYLIST_SAVED reply.
      if (playlistExpandable && !Podcast28209_PlaylistManager.isSavingOrExpanding(this)) {
         // Save the playlist, but don't wait for a reply
         savePlaylist();
      }

      // Cancel the status task
      if (null != cacheStatusTask) {
         cacheStatusTask.cancel(true);
         cacheStatusTask = null;
      }

      // Unbinding also covers a bind still pending, so no connection can arrive after stop.
      if (serviceBound || serviceBindPending) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindPending = false;
      }

      // The adapter must stop using the cache service before it is unbound.
      final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setCacheStore((CacheStore)null);
      }

      if (cacheBound || cacheBindRequested) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
         cacheBindRequested = false;
      }
      
      // Unregister
      if (null != audioCacheServiceReceiver) {
         unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }
      if (null != audioServiceReceiver) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (null != ringtoneReceiver) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (null != playlistReceiver) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      
      // These views are looked up again lazily the next time text is set.
      trackTitleView = null;
      progressBar = null;

      // Any spinner is removed; a running expansion is signalled again by onCreate or a later
      // broadcast.
      hideRefreshSpinner();
   }
   
   @Override
   protected void onToolbarSwatchReady(final int color, final int textColor) {
      // A colour of -1 carries no swatch and is ignored.
      if (color != -1) {
         toolbarColor = color;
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
    * Receive confirmation that a ringtone has been saved
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         if ("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Respond to PlaylistManager broadcasts
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      /**
       * Reacts to the playlist manager's load, expand and error results; PLAYLIST_SAVED needs no
       * action.
       */
      @Override
      public void onReceive(final Context context, final Intent intent) {
         boolean serviceUsesPlaylist;
         final String action = intent.getAction();
         if ("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Create a new playlist by loading the saved version
            serviceUsesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
            // A freshly loaded playlist always starts with repeat off and the current shuffle
            // order.
            final RepeatMode repeatMode = RepeatMode.OFF;
            final ShuffleMode playbackOrder = getPlaybackOrder();
            final Playlist newPlaylist = Podcast28209_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playbackOrder;  // Shuffle order might have changed
               // Lets the service keep its current track inside the new list where possible.
               updateServicePlaylist(playlist);
               
               updateList();
               
               // Save the new playlist
               savePlaylist();

               if (serviceUsesPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               
               supportInvalidateOptionsMenu();
            }
         } else if ("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Unloadable playlist so start expanding
            refreshPlaylist();
         } else if ("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Update the GUI to display the expanded playlist
            serviceUsesPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
            final RepeatMode repeatMode = RepeatMode.OFF;
            final ShuffleMode playbackOrder = getPlaybackOrder();
            final Playlist newPlaylist = Podcast28209_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playbackOrder;  // Shuffle order might have changed
               updateServicePlaylist(playlist);
               
               updateList();

               if (serviceUsesPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
            hideRefreshSpinner();
         } else if ("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Do nothing
         } else if ("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String errorString = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
            if (null != errorString) {
               // The extra holds a PlaylistStatus constant name; valueOf throws
               // IllegalArgumentException for any other string.
               final PlaylistStatus error = PlaylistStatus.valueOf(errorString);
               switch (error) {
                  case ERROR_EXPANDING:
                     // Only an expansion failure changes the display, by stopping the refresh
                     // spinner.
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
    * Respond to AudioCacheService broadcasts
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      /**
       * Keeps the list in step with download, delete and cache-load events.
       */
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();
         // Any status change can alter a row's badges, so the whole list is redrawn.
         if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // A file has been downloaded, but the cache has not yet been reloaded
            String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
            if ((filename != null) && (filename.length() > 0)) {
               // See if this filename is in the playlist
               int index = (playlist != null) ? playlist.indexOf(filename) : -1;
               // Playback starts only if the download was requested with auto-play.
               if ((index != -1) && intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false)) {
                  // Start playing immediately
                  if (audioService != null) {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 2;
                     audioService.setAutoPlay(true);
                  }

                  // Uses the explicit PLAY action and class so it works even when audioService is
                  // null, then binds so the activity can follow playback.
                  final Intent audioIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, Podcast28209.this, AudioService.class);
                  audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
                  audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                  startService(audioIntent);
                  bindAudioService();
               }
            }

         } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
            // A file has been deleted, but the cache has not yet been reloaded
            String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
            // The deletion toast appears only for files belonging to this playlist.
            if ((filename != null) && (filename.length() > 0) && (playlist != null) && (playlist.indexOf(filename) != -1)) {
               Toast toast = Toast.makeText(Podcast28209.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
               toast.show();
            }
         } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
            // A cache has been loaded
            String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
            // Only the cache file this activity selected in switchCache triggers a status refresh
            // and a full redraw.
            if ((filename != null) && filename.equals("Podcast28209_cache.dat")) {
               // Update the cache status
               cacheStatusTask = new CacheStatusTask();
               if (null != cacheStatusTask) {
                  cacheStatusTask.execute();
               }
               
               // Rebuild the entire list
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Nothing to do
         } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
            // Error text from the cache service is shown as-is; null or empty messages are
            // dropped.
            if ((errorMessage != null) && errorMessage.length() > 0) {
               Toast toast = Toast.makeText(Podcast28209.this, errorMessage, Toast.LENGTH_LONG);
               toast.show();
            }
         }
      }
   }

   /**
    * Respond to AudioService broadcasts
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * All of this service's broadcasts are ignored unless the service is using this activity's
       * playlist.
       */
      @Override
      public void onReceive(final Context context, final Intent intent) {
         final String action = intent.getAction();

         // Respond to messages only if this activity's playlist is the service's playlist
         if (isPlaylistActive()) {
            if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
               intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
               intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
               // A state change can move the playing marker, so every row is redrawn.
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (null != adapter) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
               // Update the progress bar
               if (null != progressBar) {
                  // A missing position extra reads as 0, displayed as a formatted zero time.
                  int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
                  progressBar.setProgress(position);
                  setTimeText(TimeFormatter.formatTime(position));
               }

            } else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
               // Show the error
               String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
               // Playback errors replace the status line text.
               if (null != errorMessage) {
                  setStatusText(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Runs off the UI thread to bring each playlist item's cache record in line with the player and
    * download settings, returning true when any record was changed so onPostExecute redraws the
    * list.
    */
   final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

      public CacheStatusTask() {
      }
      
      @Override
      protected final Boolean doInBackground(final Void[] params) {
         boolean cacheUpdated = false;

         // Nothing to reconcile without both a playlist and the cache service.
         if ((playlist != null) && (cacheService != null)) {
            boolean keepDownloadedFiles = CachePreferences.shouldDeleteUnused();
            boolean downloadAutomatically = CachePreferences.shouldDownloadQueued();
            
            if (audioService != null) {
               boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is compared instead of
               // its current item.
               AudioItem currentTrack = sameTrack ? audioService.getCurrentItem() : AudioItem.empty();

               // Since this app has a playlist, make sure all cache items have the correct status
               int size = playlist.size();
               // The loop checks for cancellation on every item so onStop can end it early.
               for (int position = 0; (position < size) && !isCancelled(); ++position) {
                  AudioItem item = playlist.getItem(position);
                  if (item != null) {
                     String currentUri = item.uri;
                     boolean currentTrackMatches = item.isSameAs(currentTrack);
                     if (cacheService.contains(currentUri)) {
                        CacheItem cacheItem = cacheService.getItem(currentUri);
                        
                        // A completed download is reset unless it is kept and its file still exists
                        if (cacheItem.completed && !(keepDownloadedFiles && downloadedFileExists(currentUri))) {
                           cacheService.setCompleted(currentUri, false);
                           cacheUpdated = true;
                        }
                        
                        // See if this cached item needs to be started
                        CacheStatus oldStatus = cacheItem.status;
                        
                        // Queued items start downloading only when automatic downloading is on and
                        // the item is downloadable and not live.
                        if (downloadAutomatically && (oldStatus == CacheStatus.QUEUED)) {
                           if (item.isDownloadable() && !item.source.isLive()) {
                              cacheService.download(item.uri, false, false);
                           }
                        } else if ((oldStatus == CacheStatus.PLAYING) || (oldStatus == CacheStatus.STREAMING)) {
                           // The current media player no longer has this track
                           if (!sameTrack || !currentTrackMatches) {
                              cacheService.setStatus(currentUri, CacheStatus.STOPPED);
                              cacheUpdated = true;
                           }
                        }
                     }
                     
                     // The service's current item gets STREAMING, PLAYING or PAUSED from the
                     // player's live state; a stopped player leaves its record unchanged.
                     if (sameTrack && currentTrackMatches) {
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              cacheService.setStatus(currentUri, CacheStatus.STREAMING);
                              cacheUpdated = true;
                           } else {
                              cacheService.setStatus(currentUri, CacheStatus.PLAYING);
                              cacheUpdated = true;
                           }
                        } else if (audioService.isPaused()) {
                           cacheService.setStatus(currentUri, CacheStatus.PAUSED);
                           cacheUpdated = true;
                        }
                     }
                  }
               }
            } else {
               // Without the audio service only the completed flag is reconciled.
               int size = playlist.size();
               for (int position = 0; (position < size) && !isCancelled(); ++position) {
                  AudioItem item = playlist.getItem(position);
                  if (item != null) {
                     String currentUri = item.uri;
                     if (cacheService.contains(currentUri) && cacheService.getItem(currentUri).completed
                           && !(keepDownloadedFiles && downloadedFileExists(currentUri))) {
                        cacheService.setCompleted(currentUri, false);
                        cacheUpdated = true;
                     }
                  }
               }
            }
         }
         
         return new Boolean(cacheUpdated);
      }

      @Override
      protected final void onCancelled() {
      }
      
      @Override
      protected final void onPostExecute(final Boolean changed) {
         // The list is redrawn only when a change was made and the task was not cancelled in the
         // meantime.
         if (!isCancelled() && changed && (null != recyclerView)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

   }
   
   /**
    * Check that a new podcast url is different from one that previously had a bad response
    */
   private boolean isDifferentFromLastBad(final String url) {
      return (url != null) && !url.equals(lastBadHtml);
   }

   /**
    * May be called from a task callback; it clears the fetch state at once and posts the dialog
    * work to the UI thread.
    */
   void showTrackInfo(final AudioItem currentTrack, final StreamMetadata result) {
      trackInfoTask = null;
      pendingTrack = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // The progress dialog is removed before the info dialog is built.
               removeDialog(3);
               
               // StreamMetadata.empty() is compared by reference; both it and null mean no stream
               // data.
               if ((result != null) && (result != StreamMetadata.empty())) {
                  String linebreak = System.getProperty("line.separator");
                  if (result.getSongTitle().length() > 0) {
                     // A live stream's current song is appended below the track title after a
                     // blank line, e.g. "Morning Show", blank line, "Song A".
                     trackInfoTitle = currentTrack.title + linebreak + linebreak + result.getSongTitle();
                  } else {
                     trackInfoTitle = currentTrack.title;
                  }
                  // The stream section is five lines: online or offline status, current and unique
                  // listeners, peak listeners, maximum listeners and bitrate.
                  trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + linebreak +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + linebreak +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + linebreak +
                        getString(R.string.metadata_max_listeners, result.maxListeners) + linebreak +
                        getString(R.string.metadata_bitrate, result.bitrate);
               } else {
                  trackInfoTitle = currentTrack.title;
                  trackInfoShoutcast = "";
               }

               // Only title, stream section and description are filled here; the other sections
               // are emptied so they are hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = currentTrack.description; 
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               // Resets the scroll and shows dialog 2, which onPrepareDialog fills from these
               // fields.
               showDialog(2);
               
               isDifferentFromLastBad(currentTrack.uri);
            }
         });
      }
   }

   /**
    * Hand a newly loaded playlist to the audio service, keeping the service's current track where possible
    */
   private void updateServicePlaylist(final Playlist newPlaylist) {
      // Does nothing without a service or a new playlist.
      if ((audioService != null) && (newPlaylist != null)) {
         final Playlist currentPlaylist = audioService.getPlaylist();
         if (currentPlaylist != null) {
            // If the service already holds this playlist the index is left alone; a different,
            // non-equivalent service playlist means the service is playing something else and is
            // not touched.
            if (!currentPlaylist.equals(playlist)) {
               if (!currentPlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               // See if the audio service is currently playing a track in the new playlist
               int currentTrackIndex = currentPlaylist.getCurrentIndex();
               // The service's index is trusted only if it still points at the service's current
               // item; otherwise the item is searched for in the new list, first as an item and
               // then by URI.
               if ((currentTrackIndex == -1) || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                  // Try to find the current audio item in the new playlist
                  final AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     currentTrackIndex = newPlaylist.indexOf(currentTrack);
                     if (currentTrackIndex == -1) {
                        // Try to find a track with the same name as the current track
                        currentTrackIndex = newPlaylist.indexOf(currentTrack.uri);
                     }
                  } else {
                     currentTrackIndex = -1;
                  }
               }

               // An index of -1 or outside the list leaves the new playlist's own current index in
               // place.
               if (newPlaylist.isValidIndex(currentTrackIndex)) {
                  newPlaylist.setCurrentIndex(currentTrackIndex);
               }
            }
            // The new list inherits the service's playback state so rows show the correct play
            // marker.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }

         // Update the service playlist
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   /**
    * Return true if the downloaded file for a cached item exists
    */
   private boolean downloadedFileExists(final String uri) {
      // False for an unbound service or a null or empty URI; otherwise checks the path the cache
      // service reports for that URI.
      return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
   }
   
   /**
    * Return the current playback order for the current playlist or service
    */
   private ShuffleMode getPlaybackOrder() {
      ShuffleMode playbackOrder = ShuffleMode.SEQUENTIAL;

      if (playbackOrder == null) {
         if (null != playlist) {
            playbackOrder = playlist.shuffleMode;
         } else if (audioService != null) {
            playbackOrder = audioService.getShuffleMode();
         } else {
            playbackOrder = ShuffleMode.SEQUENTIAL;
         }
      }
      
      return playbackOrder;
   }

   /**
    * Save the list position and the playback state
    */
   private void savePlaylistState() {
      // Stores the first fully visible row, falling back to 0 when none is fully visible, in
      // activity-private preferences that updateList reads back.
      if (null != layoutManager) {
         int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (newIndex == -1) {  // No item is completely visible
            newIndex = 0;
         }
         
         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               // Save the list position
               editor.putInt("listIndex", newIndex);

               // Save the playback state
               if (playlist != null) {
                  // The playback state name and current index are stored alongside the position.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               
               // commit writes synchronously, so the values are stored before the activity can be
               // killed after pausing.
               editor.commit();
            }
         }
      }
   }
   
   /**
    * Return true if the current playlist is shared between this app and the audio service
    */
   private boolean isPlaylistActive() {
      // True only when the service's playlist is equivalent to this one; transport buttons and
      // service broadcasts rely on this test.
      return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Below API 23 the write-settings permission is granted at install time, so it is treated as
      // available.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   private void savePlaylist() {
      final Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.action.SAVE", null, this, Podcast28209_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28209_playlist.json");
      // The manager reads the playlist through this static setter, so it must be set before the
      // SAVE intent is sent.
      Podcast28209_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Bind to the audio service if it is not already bound
    */
   private void bindAudioService() {
      // The flag stops a second bind while the first is in flight; onServiceConnected or onStop
      // settles it.
      if (!serviceBound && !serviceBindPending) {
         serviceBindPending = true;
         final Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
   }

   @Override
   public final void onEpisodeClick(int position) {
      // Negative positions are ignored; otherwise the episode screen opens after the interstitial
      // step, with the playlist shared through the manager.
      if (position >= 0) {
         final Intent intent = new Intent(this, Podcast28209_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", position);
         Podcast28209_PlaylistManager.setCurrentPlaylist(playlist);
         AdLoader.showInterstitial(this, new ActivityIntentAction(this, intent));
      }
   }
      
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Builds the per-row menu; each entry's group id is the action onContextItemSelected
      // dispatches on and its item id is this row's position.
      if ((playlist != null) && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         
         if (cacheService != null) {
            // First branch: remote, downloadable items not yet cached get download, cancel, stream
            // and transport entries.
            if ((item != null) && item.isDownloadable() && !item.isLocal() && !cacheService.isCached(item.uri)) {
               if (downloadEnabled) {
                  String currentUri = item.uri;
                  boolean canDownload = false;
                  if (cacheService != null) {
                     CacheStatus status = cacheService.getStatus(currentUri);
                     // Downloading is offered only when the item is not already queued,
                     // downloading, downloaded or playing, so an idle or stopped item qualifies.
                     canDownload = (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) &&
                        (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
                  }
                  if (canDownload) {
                     // Offer "download and play" only if not already streaming
                     if (cacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
                        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                  }
               }
               
               // Allow downloads to be cancelled
               String fromUri = item.uri;
               boolean isDownloading = (cacheService != null) && (cacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING);
               if (isDownloading) {
                  menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
               }
               
               String streamUri = item.uri;
               boolean canStream = false;
               if (cacheService != null) {
                  CacheStatus status = cacheService.getStatus(streamUri);
                  // Streaming is offered only when the item is not streaming, downloading,
                  // downloaded or playing.
                  canStream = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) &&
                     (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
               }
               if (canStream) {
                  menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
               }
               
               // True when this row is the current item in the service's playlist.
               boolean isPlaying = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
               if (isPlaying && audioService.isPlaying()) {
                  menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
               }
               if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                  menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                  // Show "Rewind" only if the player has a position
                  if (audioService != null && audioService.getPosition() > 0) {
                     menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               } else if (cacheService.getProgress(item.uri) > 0) {
                  menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
               }
            } else {
               // Second branch: local, non-downloadable or already cached items, driven by the
               // playlist's playback state.
               boolean isPlaying = (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
               PlaybackState state = playlist.playbackState;
               // Play is offered unless this row is current and actively playing.
               boolean playNow = !isPlaying || (state != PlaybackState.Playing);
               if (playNow) {
                  menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
               }
               if (isPlaying) {
                  // Pause applies while the track plays or is still preparing; stop applies in any
                  // state except stopped.
                  if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
                     menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                  }
                  if (state != PlaybackState.Stopped) {
                     menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                  }
                  // Show "Rewind" only if the player has a position
                  if (audioService != null && audioService.getPosition() > 0) {
                     menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               } else {
                  if (cacheService.getProgress(item.uri) > 0) {
                     menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               }
               if (item != null) {
                  // Only cached files can be deleted.
                  if (cacheService.isCached(item.uri)) {
                     menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                  }
               }
            }
         }
            
         // Track info is offered for every valid row, and share only when enabled.
         menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
         if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }
   
   /**
    * Set the repeat mode and store it in the preferences
    */
   private void setRepeatMode(final RepeatMode mode, final String message) {
      // The mode is applied to the service and the playlist and stored under REPEAT_MODE, so all
      // three agree.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      
      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity", MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      
      if ((message != null) && (message.length() > 0)) {
         if ((message != null) && (message.length() > 0)) {
            // The toast is created once and reused for later messages.
            if (toast == null) {
               toast = Toast.makeText(Podcast28209.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(message);
               toast.show();
            }
         }
      }
   }

   private void setStatusText(final String text) {
      this.statusText = text;
      // The view is looked up lazily because onStop drops the reference.
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private void setTimeText(final String text) {
      // Looked up once and cached; the blink runnable uses the same field.
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   /**
    * Start playing a selected track
    */
   private void playTrack(final int index) {
      // The index is set on the playlist before the service receives it, so both agree on the
      // current track.
      if (null != playlist) {
         playlist.setCurrentIndex(index);
      }

      AudioItem track = null;
      // Get the track from the adapter, not the original playlist
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         // The track comes from the adapter at the same index, and nothing is sent unless both it
         // and the service exist.
         track = (AudioItem)adapter.getItem(index);
      }
      
      if ((track != null) && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setAutoPlay(true);

         final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
         
         if (cacheService != null) {
            // A saved cache position of 0 or more is passed as the starting offset, so a track
            // resumes where it stopped.
            int seekTo = cacheService.getProgress(track.uri);
            if (seekTo >= 0) {
               intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
            }
         }
         this.startService(intent);
         // Forces the status view to be looked up again next time.
         trackTitleView = null;

         // If the service is not bound yet the same play intent is used to bind it, so the
         // activity can follow the playback it started.
         if (!serviceBound) {
            serviceBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }
   
   /**
    * Ask the SetRingtoneService to save the selected item as a ringtone, notification or alarm sound
    */
   private void saveToRingtoneType(final int index, final int ringtoneType) {
      // Saving needs mounted external storage; otherwise a toast names the requested sound type.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         AudioItem track = null;
         if (playlist != null) {
            // Invalid indexes and missing items give the "could not get selected item" toast.
            boolean isValidIndex = playlist.isValidIndex(index);
            if (isValidIndex) {
               track = playlist.getItem(index);
            }
            if (track != null) {
               // Live streams cannot become ringtones, notifications or alarms.
               if (track.source.isLive()) {
                  Toast toast = Toast.makeText(Podcast28209.this,
                        getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)),
                        Toast.LENGTH_LONG);
                  toast.show();
               } else {
                  TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                  // Counts as a phone unless a TelephonyManager exists and reports
                  // PHONE_TYPE_NONE; such a device can still save notification and alarm sounds
                  // but not a ringtone.
                  boolean isDataNetwork = !((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE));
                  if (!isDataNetwork && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                     Toast toast = Toast.makeText(Podcast28209.this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG);
                     toast.show();
                  } else {
                     // The item, its folder and the ringtone type go to SetRingtoneService, which
                     // reports back through SetRingtoneReceiver.
                     Intent ringtoneIntent = new Intent(Podcast28209.this, SetRingtoneService.class);
                     ringtoneIntent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", track);
                     ringtoneIntent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     ringtoneIntent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(ringtoneIntent);
                  }
               }
            } else {
               Toast.makeText(Podcast28209.this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Podcast28209.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(Podcast28209.this, getString(R.string.unable_to_set_no_external_storage,
               typeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Request permission from the user to save a ringtone
    */
   private void saveRingtoneWithPermission(int type, int item) {
      // The request is recorded first so either permission route can resume it later.
      pendingPermissionType = type;
      pendingPermissionItem = item;

      // Without storage permission the user is asked, with the type as request code, and
      // onRequestPermissionsResult resumes the save.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // Request the necessary permission and explain why it is needed, if necessary
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation
            showPermissionDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                   switch (whichButton) {
                       case DialogInterface.BUTTON_NEGATIVE:  // Cancel button
                           pendingPermissionType = -1;
                           pendingPermissionItem = -1;
                           break;

                       case DialogInterface.BUTTON_POSITIVE:  // OK button
                           // The pending type serves as request code, matching the cases in
                           // onRequestPermissionsResult.
                           ActivityCompat.requestPermissions(
                                   Podcast28209.this,
                                   new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                   pendingPermissionType);
                           break;

                       default:
                           pendingPermissionType = -1;
                           pendingPermissionItem = -1;
                           break;
                   }
                }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingPermissionItem = -1;
               }
            });
         } else {
             // No explanation needed; request the permission
             ActivityCompat.requestPermissions(this,
                     new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                     type);

             // The callback method gets the result of the request
         }
      } else {
         // Permission has already been granted
         switch (type) {
            // Permission is already held, so the save runs at once and the pending request is
            // cleared.
            case 1:  // Set ringtone
               saveToRingtoneType(item, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:  // Set notification
               saveToRingtoneType(item, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:  // Set alarm
               saveToRingtoneType(item, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingPermissionType = -1;
         pendingPermissionItem = -1;
      }
   }

   /**
    * Explain why the write settings permission is needed and open the system settings page
    */
   private void requestWriteSettingsPermission(int type, int item) {
      // Records the request so onActivityResult can resume it when the user returns from settings.
      pendingPermissionType = type;
      pendingPermissionItem = item;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
             switch (whichButton) {
                 case DialogInterface.BUTTON_NEGATIVE:  // Cancel button
                     pendingPermissionType = -1;
                     pendingPermissionItem = -1;
                     break;

                 case DialogInterface.BUTTON_POSITIVE: {  // OK button
                     // The settings page for this package opens with request code 50, handled in
                     // onActivityResult.
                     final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
                     startActivityForResult(intent, 50);
                     break;
                 }

                 default:
                     pendingPermissionType = -1;
                     pendingPermissionItem = -1;
                     break;
             }
          }
      },
      new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
         }
      });
   }

   private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
         final DialogInterface.OnCancelListener cancelListener) {
      // One click listener serves both buttons and tells them apart by the button constant it
      // receives.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   private void requestPlaylistLoad(long maxAge) {
      // Asks the manager to load the saved playlist file if it is not older than maxAge; the
      // result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
      final Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.action.LOAD", null, this, Podcast28209_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28209_playlist.json");
      intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   private void refreshPlaylist() {
      final Intent expandIntent = new Intent("com.mivorio.dev245803.app709073.Podcast28209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28209_PlaylistManager.class);
      // A resource-free playlist with the fixed key and current modes is published first; the
      // manager fills it from the resource ids passed below.
      final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      expander.playlistKey = "Podcast28209/podcast_playlist_709073_245803_28209";

      expander.origin = PlaylistOrigin.MANUAL;
      expander.shuffleMode = getPlaybackOrder();
      expander.repeatMode = RepeatMode.OFF;
      expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28209_Episode";
      Podcast28209_PlaylistManager.setCurrentPlaylist(expander.build());

      // The expand and store steps will be performed asynchronously
      expandIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28209_track_files);
      expandIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28209_track_titles);
      expandIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28209_track_descriptions);
      expandIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28209_track_types);
      expandIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28209_playlist.json");
      // Expanding also saves the result, which is why the PLAYLIST_EXPANDED handler does not save
      // again.
      expandIntent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(expandIntent);

      // The spinner stays until PLAYLIST_EXPANDED, an expansion error or onStop hides it.
      showRefreshSpinner();
   }

   private void showRefreshSpinner() {
      // With the menu item available a progress bar replaces its icon; otherwise the request is
      // parked for onCreateOptionsMenu.
      if (null != refreshMenuItem) {
         refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
         refreshSpinnerPending = false;
      } else {
         // Start the spinner when the action is ready
         refreshSpinnerPending = true;
      }
   }

   private void hideRefreshSpinner() {
      if (null != refreshMenuItem) {
         refreshMenuItem.setActionView(null);
      }
      // Clearing the flag also cancels a spinner request made before the menu existed.
      refreshSpinnerPending = false;
   }

   /**
    * Update the adapter for the current playlist
    */
   private void updateList() {
      if (null != recyclerView) {
         // The adapter is created once and then only repointed at the current playlist and cache
         // service.
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, cacheService, R.layout.podcast_list_row_podcast28209));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
               if (cacheService != null) {
                  adapter.setCacheStore(cacheService);
               }
            }
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (null != preferences) {
            // Scrolls back to the position savePlaylistState stored, or to the top if none was
            // saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (null != layoutManager) {
               layoutManager.scrollToPosition(listIndex);
            }
         }

         // Start playing if necessary
         if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
            boolean sameTrack = playlist.isSameAs(audioService.getPlaylist());
            // Auto-play starts the first track when the service is stopped, or when it is paused
            // on a different playlist; a service paused on this playlist is left alone.
            if (audioService.isStopped()) {
               // Not playing anything so start the first track
               playTrack(0);
            } else if (audioService.isPaused() && !sameTrack) {
               // Update the service with this playlist and start with the first item
               playTrack(0);
            }
            pendingAutoPlay = false;
         }
      }
   }

   /**
    * Return the singular name for a type
    */
   private String typeName(int type) {
      String typeName = null;
      
      // Maps a RingtoneManager type to its display name; any other type throws
      // IllegalArgumentException.
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      
      return typeName;
   }

   private static String getEventName() {
      // Always yields "podcast_event".
      return "Podcast".toLowerCase() + "_event";
   }
   
   /**
    * Build the "listening to" text for an item
    */
   private String buildNowPlayingText(AudioItem item) {
      // Builds "title (album, artist, date) uri" and wraps it in the listening_to string; with no
      // album or artist the bracket holds only the present parts, e.g. title "Ep 1" and date only
      // give "Ep 1 (<formatted date>) ep1.mp3".
      String text = "";
      if (null != item) {
         String title = item.title;
         if ((title != null) && (title.length() > 0)) {
            String composer = item.album;
            String genre = item.artist;
            String date = item.date;
            boolean hasComposer = (composer != null) && (composer.length() > 0);
            boolean hasGenre = (genre != null) && (genre.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);
            if (hasComposer || hasGenre || hasDate) {
               title += " (";
               if (hasComposer) {
                  title += composer;
                  if (hasGenre) {
                     title += ", " + genre;
                  }
                  if (hasDate) {
                     // The stored date is parsed and reformatted as an abbreviated date in the
                     // device's locale.
                     title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasGenre) {
                  title += genre;
                  if (hasDate) {
                     title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                           DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
               } else if (hasDate) {
                  title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
               }
               title += ")";
            }
            text = ((title.length() > 0) ? title + " " : title) + item.uri;
         } else if ((item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
         } else  {
            text = "";
         }
      }
      return getString(R.string.listening_to, text);
   }
   
}
