/*
 * Shows one podcast's episode list and lets the user play, download, stream, share or inspect each
 * episode. The playlist comes either from resource arrays built in place, or from
 * Podcast28217_PlaylistManager, which loads or expands it in a service and broadcasts the result.
 * The playlist object passes between components through the manager's static loaded-playlist slot.
 * onStart binds AudioService for playback and AudioCacheService for downloads and saved progress,
 * and registers four broadcast receivers; onStop undoes all of this. The receivers, the service
 * connections and a background sync task keep the list, the cache entries and the playing service
 * consistent. Context menu group ids encode the action and item ids carry the track index.
 */
package com.mivorio.dev245803.app709073;

import android.media.RingtoneManager;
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

import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays and manages a list of audio and streams.
 * optionally supports playback and background download of audio files.
 * All user interface action and dialog code for the Play All, 
 * Pause, Stop, prev and next buttons is done here
 */
public class Podcast28217 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; only isParentReachable uses it.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    protected RecyclerView recyclerView;
    /**
     * Kept so savePosition can read the first fully visible row and refreshList can scroll back to
     * it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet read. onCreate fills it once from ActivityRegistry.getThemeIndex. The share
     * actions use it to name the activity when no track label is available.
     */
    int accentColor = -1;
    /**
     * Holds a ringtone request while a permission prompt or the system settings screen is open; -1
     * means nothing is pending. The type uses this class's codes 1, 2 and 3 (ringtone,
     * notification, alarm), which also serve as permission request codes. They are not
     * RingtoneManager constants.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index of the pending ringtone request. Every result path resets it to -1 together with
     * pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    /**
     * The list on screen. It is null until a load finishes or onCreate builds it from resources.
     * It is replaced by PlaylistManagerReceiver, and by AudioServiceConnection when the service
     * already holds the same playlist. Most methods check it for null first.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onCreate loads from file, whether onStop saves and whether onRestart reloads. It
     * survives recreation through the saved instance state.
     */
    private boolean playlistIsExpandable;
    /**
     * Created once and reused, so repeated repeat-mode taps replace the message instead of queuing
     * several toasts.
     */
    private Toast statusToast = null;
    private int tempFlagsA = -536870913;
    private int tempFlagsB = -536870913;
    /**
     * Set when the refresh spinner is requested before onCreateOptionsMenu has created
     * refreshMenuItem; onCreateOptionsMenu then shows the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;

    /**
     * Bound means the connection callback has run. Binding means bindService was called and the
     * callback may still be pending. onStop unbinds when either flag is set, so a bind still in
     * progress is released too.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * One connection object per activity, so the same instance can be passed to both bindService
     * and unbindService.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same bound/binding pair as for the audio service, used for AudioCacheService.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Most recently started sync task. onStop cancels it so it stops walking the playlist once the
     * activity is hidden.
     */
    private Podcast28217.PlaylistCacheSyncTask cacheSyncTask;
    private CacheStore cacheSnapshot;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private MenuItem refreshMenuItem;

    /**
     * Gate the ringtone, notification, alarm and share entries in onContextItemSelected and
     * onCreateItemContextMenu. A selected entry whose flag is false is still reported as handled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareOptionEnabled = false;

    /**
     * Static, so it is shared by all instances. It gates the Download and Download-and-play
     * context entries.
     */
    private static boolean downloadEnabled = false;

    /**
     * Flipped by blinker on each run to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Looked up lazily by setStatusText. playTrack and onStop set it to null so the next status
     * update finds the view again.
     */
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * Set elsewhere; when non-null it receives POSITION_CHANGED broadcasts and positionUpdater
     * ticks. onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by id on first use, both in AudioServiceReceiver and in positionUpdater.
     */
    private TextView timeCurrentView;


    /**
     * Contents of the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog reads
     * them, and onSaveInstanceState/onCreate carry them across recreation so the dialog can be
     * shown again with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as the
     * "GettingTrackInfo" parcelable and cleared once a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Current background fetch for track info. The progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a stream uri. It is volatile because background callbacks may
     * touch it, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * When set, track 0 is started as soon as both the playlist and the audio service are
     * available. The flag is cleared only once both exist, so a later service connection can still
     * act on it.
     */
    private boolean pendingAutoPlay;

    private String statusText;

    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks
     * do their UI work on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;


    /**
     * Opens the episode screen for a tapped row; negative indexes are ignored. The playlist is
     * handed over through the manager's static slot rather than the intent, so the episode screen
     * works on the same object. FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen in the
     * back stack. The launch goes through AdLoader.showInterstitial, which is given the intent
     * wrapped in an ActivityIntentAction.
     */
    @Override
    public void onEpisodeClick(int index)
    {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast28217_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast28217_PlaylistManager.setLoadedPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityIntentAction(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id (Menu.FIRST + n) names the
     * action and its item id is the row index, which onContextItemSelected reads back. Nothing is
     * added when there is no playlist or the index is out of range. A remote, downloadable,
     * not-yet-cached item gets download and stream entries; any other item gets play controls and
     * delete. Both of these depend on a bound cache service. Track info and share are appended in
     * every case.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                boolean playingThis;
                boolean showDownload;
                boolean canDownload;
                boolean isCurrentPlaylist;
                AudioService.PlaybackState playbackState;
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    String title = item.title;
                    // A null item falls back to the generic menu title.
                    menu.setHeaderTitle(title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null) {
                    // Chooses the download/stream branch. Local files and files already in the
                    // cache take the play-controls branch instead.
                    if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.uri)) {
                        if (downloadEnabled) {
                            String uri = item.uri;
                            canDownload = false;
                            if (audioCacheService != null) {
                                CacheStatus cacheStatus = audioCacheService.getStatus(uri);
                                // Download is offered only when the item is not queued,
                                // downloading, downloaded or playing. For example, a STREAMING
                                // item passes this test and gets Download, but the next check
                                // withholds Download-and-play because it is already streaming.
                                if (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING &&
                                        cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING) {
                                    canDownload = true;
                                }
                            }
                            if (canDownload) {
                                if (audioCacheService.getStatus(item.uri) != CacheStatus.STREAMING) {
                                    menu.add(Menu.FIRST + 10, index, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(Menu.FIRST + 11, index, 0, R.string.audio_context_menu_download);
                            }
                        }

                        String uri = item.uri;
                        showDownload = false;
                        // Cancel is offered only while a transfer is actually running.
                        if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING) {
                            showDownload = true;
                        }
                        if (showDownload) {
                            menu.add(Menu.FIRST + 12, index, 0, R.string.audio_context_menu_cancel_download);
                        }

                        String itemUri = item.uri;
                        showDownload = false;
                        if (audioCacheService != null) {
                            CacheStatus cacheStatus = audioCacheService.getStatus(itemUri);
                            // Stream is offered unless the item is already streaming, downloading,
                            // downloaded or playing. A QUEUED item therefore shows Stream as well
                            // as Cancel-free download options.
                            if (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING &&
                                    cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING) {
                                showDownload = true;
                            }
                        }
                        if (showDownload) {
                            menu.add(Menu.FIRST + 13, index, 0, R.string.audio_context_menu_stream);
                        }

                        // Despite its name, isCurrentPlaylist ends up true only when the service
                        // holds this playlist and this row is its current track. Pause, Stop and
                        // Rewind for the live track ask the service directly.
                        playingThis = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                        isCurrentPlaylist = false;
                        if (playingThis && playlist.isCurrent(index)) {
                            isCurrentPlaylist = true;
                        }
                        if (isCurrentPlaylist && audioService.isPlaying()) {
                            menu.add(Menu.FIRST + 15, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(Menu.FIRST + 16, index, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(Menu.FIRST + 17, index, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // For a row that is not the live track, Rewind appears when the cache
                            // service has a saved position above 0 for it.
                            if (audioCacheService.getProgress(item.uri) > 0) {
                                menu.add(Menu.FIRST + 17, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Same current-track test as the other branch, but the Play, Pause and
                        // Stop choices here read the playlist's own playbackState instead of
                        // querying the service.
                        playingThis = audioService != null && playlist.isSameAs(audioService.getPlaylist());
                        isCurrentPlaylist = false;
                        if (playingThis && playlist.isCurrent(index)) {
                            isCurrentPlaylist = true;
                        }
                        playbackState = playlist.playbackState;
                        // Play is hidden only for the current track while it is in the Playing
                        // state. Every other row, and the current row when paused or stopped, can
                        // be started.
                        if (!isCurrentPlaylist || playbackState != AudioService.PlaybackState.Playing) {
                            menu.add(Menu.FIRST + 14, index, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrentPlaylist) {
                            // Preparing counts as playing for Pause, so a track can be paused
                            // while it is still buffering.
                            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                                menu.add(Menu.FIRST + 15, index, 0, R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(Menu.FIRST + 16, index, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                menu.add(Menu.FIRST + 17, index, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioCacheService.getProgress(item.uri) > 0) {
                                menu.add(Menu.FIRST + 17, index, 0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // Delete is offered only for files present in the cache.
                        if (item != null && audioCacheService.isCached(item.uri)) {
                            menu.add(Menu.FIRST + 18, index, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }

                // Appended for every valid row, regardless of cache or playback state.
                menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
                if (shareMenuEnabled) {
                    menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
                }

            }
        }

    }

    /**
     * Gets a Playlist.ShuffleMode value that reflects the correct shuffle mode to use. If the
     * currently associated audio playlist uses one, then use that. Otherwise, fall back to
     * the service's default mode or to sequential playback.
     * @return The Playlist.ShuffleMode value to use.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            // first check the associated playlist
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                // then check the currently attached playlist service
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // finally, fall back to sequential playback
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Generates the context menu text describing the audio track represented by item.
     * @param item The track to describe.
     * @return A localized string representing the input track.
     */
    private String buildTrackLabel(AudioItem item)
    {
        boolean hasAlbum;
        boolean hasYear;
        String label = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parentheses are added only if at least one of artist, album or date is
                // present. A title on its own is followed directly by the uri.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The same date formatting appears in all three branches, so the date
                            // looks the same whether it follows the artist, the album or stands
                            // alone.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The uri is appended so the shared text points to the episode itself.
                title += item.uri;
                label = title;
            } else {
                // An untitled item is described by its uri alone. With neither title nor uri, the
                // label stays empty inside the listening_to wrapper.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Records the request before anything else so the permission callbacks can finish it later.
     * Without storage write permission, it either shows a rationale dialog whose OK button asks
     * for the permission, or asks directly. Either way the answer arrives in
     * onRequestPermissionsResult. With the permission already granted, it maps the request code to
     * a RingtoneManager type, calls setTrackAsType and clears the pending request.
     */
    private void saveTrackAs(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type (1, 2 or 3), which is how
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Podcast28217.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request so a
                                // later permission result cannot act on stale values.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale dialog without pressing a button also drops the
                        // request.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // permission already granted
            switch (type) {
                // Translates this class's codes to RingtoneManager types. Code 3 becomes
                // TYPE_ALARM, whose value setTrackAsType and getRingtoneTypeLabel handle as 4.
                case 1:
                    setTrackAsType(index, RingtoneManager.TYPE_RINGTONE);
                break;

                case 2:
                    setTrackAsType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

                case 3:
                    setTrackAsType(index, RingtoneManager.TYPE_ALARM);
                break;

                default:
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id passed to
     * onClick. The separate cancel listener covers back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Settings.System.canWrite exists only from API 23. Earlier versions have no runtime grant for
     * this permission, so they report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request, then explains why settings access is needed. OK opens the system Manage
     * Write Settings screen for this package with request code 50. onActivityResult checks
     * canWriteSettings again and resumes saveTrackAs, which may then ask for storage permission as
     * well.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev245803.app709073"));
                        startActivityForResult(intent, 50);
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Binds to the audio service unless it is already bound or being bound.
     */
    private void bindAudioService()
    {
        // Checking both flags prevents a second bindService while the first is still connecting.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioServiceBound) {
            if (!audioServiceBinding) {
                audioServiceBinding = true;
                Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Load a playlist of audio tracks into the AudioService and start playback
     * @param index The index of the first track to play.
     */
    private void playTrack(int index)
    {
        // The playlist's current index is moved even when no item or service is available, so the
        // list highlights the chosen row in any case.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter rather than the playlist. With no adapter, item
            // stays null and nothing is started.
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null && audioService != null) {
            // The service receives the whole playlist, so next, previous and repeat work across
            // this list and not just the chosen track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.uri);
                // A negative progress leaves out SEEK_TO, and the service picks the start
                // position. A value of 0 or more resumes from the position stored in the cache.
                if (progress >=  0) {
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", progress);
                }
            }

            // startService keeps playback running on its own after the activity unbinds in onStop.
            // The binding only lets the activity query the service.
            startService(intent);
            if (trackTitleView != null) {
                trackTitleView = null;
            }
            // The play intent doubles as the bind intent, marking the bind as in progress so
            // onStop releases it.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the ringtone service to use the track at index as a ringtone,
     * notification sound or alarm sound.
     * @param index The index of the track in the playlist.
     * @param type The ringtone type (1 ringtone, 2 notification, 4 alarm).
     */
    private void setTrackAsType(int index, int type)
    {
        // All ringtone work requires mounted external storage. Otherwise a toast names the refused
        // sound type through getRingtoneTypeLabel.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone. Only a device
                        // reporting PHONE_TYPE_NONE blocks ringtones; notification and alarm
                        // sounds are still allowed there.
                        boolean noPhone = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                        if (noPhone && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work runs in SetRingtoneService, which receives the item, the
                            // playlist's asset folder and the RingtoneManager type. Its outcome is
                            // broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects RingtoneManager values: 1 ringtone, 2 notification, 4 alarm. Any other value,
     * including this class's own request code 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label;
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Returns true only for a non-null string that differs from lastBadHtml; null always gives
     * false. onPrepareDialog uses it with a stream uri to decide whether to fetch that stream's
     * status again.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Needs a bound cache service and a non-empty uri. It then checks whether the file at the
     * service's cache path is really on disk. PlaylistCacheSyncTask calls it from its worker
     * thread.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Generates the dialog that displays information retrieved from a stream or
     * a file.
     * @param item The AudioItem for which information was just obtained.
     * @param downloadResult Provides track information when retrieving a
     *                       file or the server status if the stream is a
     *                       Shoutcast server.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata downloadResult)
    {
        // The fetch is over, so these are cleared right away. This may run on a worker thread,
        // which is why the UI work below is posted to the main-thread handler.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Discards the progress dialog instead of just dismissing it, so the next
                    // request gets a fresh dialog and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    // Identity comparison with StreamMetadata.empty() catches the empty result
                    // that onPrepareDialog passes when it skips fetching stream status.
                    if (downloadResult != null && downloadResult != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the server reports a song, it is shown under the item title after a
                        // blank line. For example, item "Radio" with song "Live set" gives
                        // "Radio", an empty line, then "Live set".
                        if (downloadResult.getSongTitle().length() > 0) {
                            Podcast28217.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
                        } else {
                            Podcast28217.this.trackInfoTitle = item.title;
                        }
                        // A non-zero online field selects the online text. The lines that follow
                        // add current/unique, peak and maximum listener counts and the bitrate,
                        // joined by the platform line separator.
                        String status = downloadResult.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        Podcast28217.this.trackInfoShoutcast = status +
                                lineSeparator + getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, downloadResult.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        Podcast28217.this.trackInfoTitle = item.title;
                        Podcast28217.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are reset to empty here, so onPrepareDialog hides
                    // their sections for this dialog.
                    Podcast28217.this.trackInfoAlbum = "";
                    Podcast28217.this.trackInfoArtist = "";
                    Podcast28217.this.trackInfoYear = "";
                    Podcast28217.this.trackInfoDescription = item.description;
                    Podcast28217.this.trackInfoScrollY = 0;

                    // Must be set before showDialog(2), because onPrepareDialog fills the view
                    // only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the AudioService, keeping the current
     * track selected when the service already plays the same playlist.
     * @param newPlaylist The playlist that was just loaded or expanded.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.equals(playlist)) {
                    // A different list is kept away from the service, so loading this activity's
                    // playlist never interrupts another list's playback.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the service's playback state so rows and menus built from the playlist
                // show the real state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void startCacheSync()
    {
        // A fresh task is created on every call because an AsyncTask can run only once. It runs
        // when the cache service connects, when the audio service connects with a playlist, and
        // when this activity's cache file reports LOADED.
        cacheSyncTask = new PlaylistCacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Button click handler for the play, pause, stop, prev, and next buttons.
     * @param btn The View that was clicked.
     */
    @Override
    public void onClick(View btn)
    {
        if (btn != null) {
            int id = btn.getId();

            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current row, or row 0 when there is no playlist.
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    String eventName = getAnalyticsEventName();
                    String className = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, or none, previous only moves the
                // highlighted row locally.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL advance mode tells the playlist the move came from the user and
                        // not from a track ending.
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
                String message;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or a null repeat mode counts as OFF, so the first tap then chooses
                // ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles clicks on items of the track context menu.
     * @param item The selected MenuItem.
     * @return true if the click was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                case Menu.FIRST:
                    // Write-settings access is checked before storage permission, so the ringtone,
                    // notification and alarm paths may show two prompts in turn before the sound
                    // is set.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAs(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 1:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAs(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 2:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackAs(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 3:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackLabel = buildTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    // With no label from the track, the share text names the
                                    // activity through ActivityRegistry and the theme index.
                                    trackLabel = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The chooser is started only when an item was found; otherwise the toasts
                        // above explain why nothing happened.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 5:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Both branches only record the item and open progress dialog 3.
                            // onPrepareDialog chooses the fetch method based on whether the source
                            // is live.
                            if (audioItem.source.isLive()) {
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            } else {
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 10:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live sources and items that are not downloadable are ignored here as
                        // well as in the menu, because the menu can go stale while it is open.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                // When the cache service is not bound yet, an explicit DOWNLOAD
                                // intent starts it with the uri and AUTOPLAY true.
                                // AudioCacheServiceReceiver starts playback when DOWNLOADED or
                                // ALREADY_IN_CACHE arrives with AUTOPLAY set.
                                Intent dlIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                                startService(dlIntent);
                            }
                            String eventName = getAnalyticsEventName();
                            String className = getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // Plain download. The intent fallback below sends AUTOPLAY false,
                                // so the finished download does not start playback.
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 12:
                    // Cancel needs a bound cache service; it has no intent fallback like download
                    // and delete.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 13:
                    // Stream and Play both go through playTrack, which streams or plays from cache
                    // depending on what the service finds. Nothing starts while the audio service
                    // is unbound.
                    playTrack(index);
                    String eventName = getAnalyticsEventName();
                    String className = getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case Menu.FIRST + 14:
                    playTrack(index);
                    eventName = getAnalyticsEventName();
                    className = getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case Menu.FIRST + 15:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = false;
                        // Pause applies only to the service's current track in this same playlist.
                        // A stale menu for another row does nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            playingThis = true;
                        }
                        if (playingThis) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = false;
                        // Stop uses the same current-track test as pause.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            playingThis = true;
                        }
                        if (playingThis) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            playingThis = true;
                        }

                        boolean progressReset;
                        // For the playing track, the service seeks to 0 and the saved cache
                        // progress is also cleared, so a later resume does not jump back. Other
                        // rows only have their saved progress cleared, which needs the cache
                        // service.
                        if (playingThis) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            progressReset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                progressReset = true;
                            } else {
                                progressReset = false;
                            }
                        }
                        // Rows show saved progress, so the list is redrawn only when a reset
                        // happened.
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case Menu.FIRST + 18:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes through the bound service, or through a DELETE
                                // intent when unbound. Either way, the DELETED broadcast later
                                // shows a toast if the uri belongs to this list.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent dlIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", audioItem.uri);
                                startService(dlIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Gives "podcast_event": the type name lower-cased with a fixed suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Enables refresh of the playlist and fetching metadata for each item on
     * the list.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28217_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This key identifies the playlist. isSameAs comparisons elsewhere decide whether the
        // service plays "this" list, so it must not change between builds.
        expander.playlistKey = "Podcast28217/podcast_playlist_709073_245803_28217";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28217_Episode";

        Podcast28217_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28217_track_files);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28217_track_titles);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28217_track_descriptions);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28217_track_types);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28217_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playback state
     * name and current index, in this activity's private preferences. Only listIndex is read back,
     * by refreshList. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Attaches the playlist to the list adapter, restores the saved list
     * position and starts a pending automatic playback.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            // update this playlist
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast28217));
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                    if (audioCacheService != null) {
                        ((PlaylistAdapter) adapter).setCacheStore(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay) {
                if (playlist != null && audioService != null) {
                    boolean playingThis = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        playingThis = true;
                    }
                    // Track 0 starts only if the service is still preparing, or is paused on a
                    // different playlist. If this list is already paused in the service, it is
                    // left as it is.
                    if (audioService.isPreparing() || (audioService.isPaused() && !playingThis)) {
                        playTrack(0);
                    }
                    // Cleared only when both the playlist and the service were present. Otherwise
                    // AudioServiceConnection can still act on it when the service connects.
                    pendingAutoPlay = false;
                }
            }
        }
    }

    /**
     * Temporarily disable the playlist refresh action item and start the
     * progress animation.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Re-enable the playlist refresh action item and stop the progress
     * animation.
     */
    private void hideRefreshProgress()
    {
        // Restores the refresh icon and clears any delayed request, so a later menu rebuild does
        // not bring the spinner back.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True when the bound service holds a playlist that isSameAs this one. It does not check
     * whether audio is actually playing.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playingThis = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            playingThis = true;
        }

        return playingThis;
    }

    /**
     * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE in a
     * shared preferences file named after SoundBoardActivity. A toast is shown only for a
     * non-empty message; the options-menu paths pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app709073.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }


    /* Activity lifecycle methods */

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Binds both services and registers four receivers, one each for cache, playback, ringtone and
     * playlist-manager broadcasts. Each step is guarded by its bound flag or a null receiver
     * field, so a second onStart without onStop never binds or registers twice. onStop undoes each
     * step and resets the guards.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        bindAudioService();
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioCacheReceiver == null) {
            // Cache events covered: download finished, status change, already cached, deleted,
            // cache file loaded, cancelled and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            // Playback events covered: state, now-playing text, position, track change and error.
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
            // Playlist-manager events: loaded, not loaded, saved, expanded and error. Their action
            // strings carry this activity's name, so broadcasts meant for other podcast screens
            // are not received.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on the way out, unless the manager is busy saving or
        // expanding; starting a second save or load then is skipped.
        if (playlistIsExpandable) {
            boolean savingOrExpanding = Podcast28217_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // The adapter lets go of the cache store before the cache service is unbound, so list
        // redraws stop querying it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCacheStore((CacheStore) null);
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // Views are dropped here and looked up again when next needed.
        trackTitleView = null;
        seekBar = null;
        // Any spinner is removed because refresh results are not received while the receivers are
        // unregistered.
        hideRefreshProgress();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so a restart or recreation returns to the
        // same row.
        savePosition();
        retainingInstance = false;
    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the pending fetch item and the refresh and status flags
     * under the keys onCreate reads back. The dialog's scroll offset is read only while it is
     * shown and its view exists; otherwise the last known value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * @see com.mivorio.dev245803.app709073.MivorioActivity#setContentView()
     */
    @Override
    protected void setContentView()
    {
        // Supplies the layout for the base activity to install.
        setContentView(R.layout.audio_main);
    }

    /* (non-Javadoc)
     * @see com.mivorio.dev245803.app709073.MivorioActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * @see com.mivorio.dev245803.app709073.MivorioActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast28217_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is read only once per instance, when it is still at its -1 default.
        if (accentColor == -1) {
            accentColor = ActivityRegistry.getThemeIndex(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog from the previous instance counts as pending
            // track info, which changes the max age passed to loadPlaylist below.
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status message is shown again at once.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        pendingAutoPlay = false;

        // When no load or expand is running in the manager, this instance starts one, or builds
        // the list itself. An expandable list is loaded from file with a one-day max age, or with
        // 0L while track info is showing or pending. A non-expandable list is built straight from
        // the resource arrays and shown at once.
        if (!Podcast28217_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast28217_track_types, R.array.Podcast28217_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Podcast28217/podcast_playlist_709073_245803_28217";
                // Unlike expandPlaylist, this build includes the file, title, description and type
                // arrays, so the result is complete with no service round trip.
                expander = expander.withResources(this, R.array.Podcast28217_track_files,
						R.array.Podcast28217_track_titles,
						R.array.Podcast28217_track_descriptions,
						R.array.Podcast28217_track_types);
                expander.origin = Playlist.PlaylistOrigin.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev245803.app709073.Podcast28217_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A load or expand is already running, probably from a previous instance, so its
            // broadcast delivers the list. After recreation the expandable flag comes from the
            // saved state; otherwise it is recomputed here.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast28217_track_types, R.array.Podcast28217_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Shows the spinner again, so an expand started before recreation stays visible.
            if (Podcast28217_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Activity overrides volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the layout's ad container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog shown while track
     * info is fetched; cancelling it cancels the fetch and removes the dialog, so the next request
     * builds it anew. Id 2 is the info dialog. Its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // With no fetch running, cancel leaves the dialog cached. onPrepareDialog
                        // still runs on the next showDialog(3) and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, after onCreateDialog has run once. For id 2 it fills the title and
     * four optional sections; each section's heading, divider and text are visible only when its
     * value is non-empty. For id 3 it starts the fetch suited to the pending item. The result
     * comes back through a callback into showTrackInfo, or through a posted basic-info or error
     * runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title shows a placeholder, so the title line is
                        // always filled.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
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
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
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
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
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
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            // Scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Read into a local because the fetch paths below change pendingTrackItem.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream's status is fetched only when isNewHtml reports its uri as
                    // new. Otherwise the dialog shows at once with empty metadata, and
                    // showTrackInfo then leaves out the server section.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        Podcast28217StreamStatusCallback callback = new Podcast28217StreamStatusCallback(this, item);
                        CachedTrackInfoTask task = new CachedTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Podcast28217TrackInfoCallback callback = new Podcast28217TrackInfoCallback(this, item);
                    // Bundled asset files are read through an AssetFileDescriptor, because they
                    // have no path outside the APK.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            AssetFileDescriptor afd;
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = uri;
                            // A playlist folder becomes the asset path prefix. For example, folder
                            // "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a null or empty
                            // folder opens the uri as given.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            }

                            afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and only the
                            // fields the item already has are shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Podcast28217ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        // Non-asset files go through PlaylistLoadTask with the item's uri.
                        PlaylistLoadTask task = new PlaylistLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, an error runnable is posted
                // instead of a result.
                if (handler != null) {
                    handler.post(new Podcast28217ShowTrackInfoError(this));
                }
            }
        }
    }

    /**
     * Initializes the OptionsMenu and its submenus and retains their references.
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.share).setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // Clearing the reference keeps showRefreshProgress from touching an item that was
            // removed from the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, true);

        return handled;
    }

    /**
     * Go-to-current-track is visible only when the service holds this playlist and a current index
     * is set. The service connection and the playlist receivers call supportInvalidateOptionsMenu,
     * so this runs again when either changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean playingThis = false;
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    playingThis = true;
                }
                int currentTrack = playlist.getCurrentIndex();
                if (playingThis && currentTrack != -1) {
                    menuItem.setVisible(true);
                } else {
                    menuItem.setVisible(false);
                }
            } else {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchType)
    {
        // -1 means no colour was found, and the previous toolbar colour is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Called when an item in the {@link android.app.Activity#onCreateOptionsMenu(android.view.Menu)}
     * menu is clicked.
     * @param item The item that was clicked
     * @return True if the click was handled
     * @see android.app.Activity#onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
            {
                String trackLabel = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            trackLabel = buildTrackLabel(currentItem);
                        }
                    }
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, ActivityRegistry.getActivityName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            }

            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            // The repeat items need a playlist. Without one they are not handled here and fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThis = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        playingThis = true;
                    }
                    int currentTrack = playlist.getCurrentIndex();
                    if (playingThis && currentTrack != -1) {
                        // Opens the episode screen for the live track, handing the playlist over
                        // through the static slot as onEpisodeClick does, but without the
                        // interstitial.
                        Intent intent = new Intent(this, Podcast28217_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast28217_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can return to it when the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String className = getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        // Handled items stop here; any other item falls back to the base activity's handling.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * @see com.mivorio.dev245803.app709073.MivorioActivity#isDetailActivity()
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * @see com.mivorio.dev245803.app709073.MivorioActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * @see com.mivorio.dev245803.app709073.MivorioActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * @see com.mivorio.dev245803.app709073.MivorioActivity#getParentClassNamesArray()
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activities are listed as class names in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @see com.mivorio.dev245803.app709073.MivorioActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast28217_activity_title);
    }

    /**
     * @see com.mivorio.dev245803.app709073.MivorioActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * Request code 50 comes from the Manage Write Settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; canWriteSettings is asked
     * again, and a recorded request resumes through saveTrackAs, which may then ask for storage
     * permission. If access is still denied, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    saveTrackAs(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone type codes from saveTrackAs and are mapped to
     * RingtoneManager types here. The track comes from pendingTrackIndex. An empty result array,
     * meaning the request was cancelled, sets nothing. The pending request is cleared after every
     * result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            break;

            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast28217_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so the slot must be filled before the
     * SAVE intent is sent. The file name must match the one loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.action.SAVE", null, this, Podcast28217_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28217_playlist.json");

        Podcast28217_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the saved file, with the age limit passed as MAX_AGE_MILLISECS. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.action.LOAD", null, this, Podcast28217_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.FILENAME", "Podcast28217_playlist.json");
        intent.putExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Displays and saves a status message in the track title view.
     * @param text The message to show.
     */
    private void setStatusText(String text)
    {
        // Stored before display so onSaveInstanceState keeps it even while the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


/**
 * Inner, non-static task that reads the activity's playlist and services from a worker thread. It
 * matches cache entries to the playlist and the service's playback state: it clears completed
 * flags, starts queued downloads, stops stale play markers and marks the live track.
 * doInBackground returns a Boolean telling whether any entry changed; onPostExecute uses it to
 * redraw the list on the main thread.
 */
final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object>
{
	
	/**
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object[] params) 
	{
		Boolean needsListRefresh = Boolean.valueOf(false);
		if (playlist != null && audioCacheService != null) {
			// Both switches come from the cache preferences; the second allows queued downloads to
			// start during this pass.
			boolean deleteUnused = CachePreferences.shouldDeleteUnused();
			boolean onNetwork = CachePreferences.shouldDownloadQueued();
			if (audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// When the service plays another list, an empty item is compared instead, so no
				// row here is treated as the selected track.
				AudioItem currentTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				int size = playlist.size();
				// The loop also stops on cancel, which onStop requests.
				for (int i=0; i<size && !isCancelled(); ++i) {
					AudioItem track = playlist.getItem(i);
					if (track != null) {
						String testUri = track.uri;
						boolean selectedTrack = track.isSameAs(currentTrack);
						if (audioCacheService.contains(testUri)) {
							CacheItem cacheItem = audioCacheService.getItem(testUri);
							// A completed flag is cleared unless deleting unused files is on and
							// the cached file still exists. For example, with that preference off,
							// every completed entry loses its flag in this pass and the list is
							// marked for redraw.
							if (cacheItem.completed && !(deleteUnused && cachedFileExists(testUri))) {
								audioCacheService.setCompleted(testUri, false);
								needsListRefresh = Boolean.valueOf(true);
							}
							CacheStatus status = cacheItem.status;
							// Queued entries are downloaded only when queued downloads are
							// allowed, and only for downloadable, non-live tracks. The download is
							// started without autoplay.
							if (onNetwork && status == CacheStatus.QUEUED) {
								if (track.isDownloadable() && !track.source.isLive()) {
									audioCacheService.download(track.uri, false, false);
								}
							} else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING)
									&& (!samePlaylist || !selectedTrack)) {
								audioCacheService.setStatus(testUri, CacheStatus.STOPPED);
								needsListRefresh = Boolean.valueOf(true);
							}
						}
						// The live track's cache status is set from the service: STREAMING or
						// PLAYING while playing, PAUSED when paused. A stopped service leaves it
						// unchanged.
						if (samePlaylist && selectedTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(testUri, CacheStatus.STREAMING);
									needsListRefresh = Boolean.valueOf(true);
								} else {
									audioCacheService.setStatus(testUri, CacheStatus.PLAYING);
									needsListRefresh = Boolean.valueOf(true);
								}
							} else {
								if (audioService.isPaused()) {
									audioCacheService.setStatus(testUri, CacheStatus.PAUSED);
									needsListRefresh = Boolean.valueOf(true);
								}
							}
						}
					}
				}
			} else {
				// Without the audio service, only the completed flags can be reconciled.
				int size = playlist.size();
				for (int i=0; i<size && !isCancelled(); ++i) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						String testUri = audioItem.uri;
						if (audioCacheService.contains(testUri) && audioCacheService.getItem(testUri).completed
								&& !(deleteUnused && cachedFileExists(testUri))) {
							audioCacheService.setCompleted(testUri, false);
							needsListRefresh = Boolean.valueOf(true);
						}
					}
				}
			}
		} else {
			if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
		}
		return needsListRefresh;
	}
	
	/**
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	@Override
	protected void onPostExecute(Object result) 
	{
		Boolean r = (Boolean) result;
		// Redraws only if the task was not cancelled, something changed and the list view still
		// exists.
		if (!isCancelled() && r.booleanValue() && recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() 
	{
	}
	
}

/**
 * Handles cache-service broadcasts. Status changes redraw the list. A finished or already-cached
 * download carrying AUTOPLAY starts playback of that uri's row in this list. A deletion of a file
 * in this list shows a toast. A LOADED event for this activity's own cache file starts a sync, and
 * an error message is shown as a toast. A uri that is not in this playlist is ignored.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver 
{
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String fromUri;
		String method  = intent.getAction();
		if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(method)) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(method) || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(method)) {
			String downloadedUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
			if (downloadedUri != null && downloadedUri.length() > 0) {
				int index = -1;
				if (playlist != null) {
					index = playlist.indexOf(downloadedUri);
				}
				if (index != -1) {
					boolean autoPlay = false;
					if (intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false)) {
						autoPlay = true;
					}
					if (autoPlay) {
						Intent playIntent;
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
						}
						// The explicit PLAY action string is used instead of asking the service
						// for it, because the service may not be bound yet. bindAudioService then
						// connects if needed.
						playIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, Podcast28217.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						bindAudioService();
					}
				}
			}
		} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(method)) {
			fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1) {
				Toast.makeText(Podcast28217.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
		} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(method)) {
			fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
			// Only this activity's cache file, the same name switchCache loads, triggers a sync.
			// LOADED events for other screens' cache files are ignored.
			if (fromUri != null && fromUri.equals("Podcast28217_cache.dat")) {
				startCacheSync();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(method)) {
		} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(method)) {
			String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(Podcast28217.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}

/**
 * Handles playback broadcasts only while the service plays this list, so events from other lists
 * never touch these views. State changes redraw the rows, position updates move the seek bar and
 * time text when a seek bar exists, and errors appear in the status line.
 */
public class AudioServiceReceiver extends BroadcastReceiver 
{
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String method  = intent.getAction();
		if (isPlayingPlaylist()) {
			if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(method)) {
				String audioFile = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(method)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						// The seek position is shown as text through TimeFormatter, next to the
						// bar.
						timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(method)) {
			} else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(method)) {
			} else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(method)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}
}

public class SetRingtoneReceiver extends BroadcastReceiver 
{
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		if ("com.mivorio.dev245803.app709073.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.mivorio.dev245803.app709073.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}

/**
 * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the one
 * in the manager's slot, reset repeat to OFF, reapply the shuffle mode, sync the service and
 * rebuild the list; LOADED also saves it back. NOT_LOADED starts an expand. An ERROR with status
 * ERROR_EXPANDING removes the refresh spinner.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver 
{
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Playlist newPlaylist;
		String action = intent.getAction();
		if ("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean playingThis;
			if (audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Worked out before the field is replaced, so it describes the old list. A service
				// with no playlist at all counts as playing this one and receives the new list.
				if (servicePlaylist == null || servicePlaylist.isSameAs(Podcast28217.this.playlist)) {
					playingThis = true;
				} else {
					playingThis = false;
				}
			} else {
				playingThis = false;
			}
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode mode = getShuffleMode();
			newPlaylist = Podcast28217_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				Podcast28217.this.playlist = newPlaylist;
				Podcast28217.this.playlist.repeatMode = repeatMode;
				Podcast28217.this.playlist.shuffleMode = mode;
				syncServicePlaylist(Podcast28217.this.playlist);
				refreshList();
				savePlaylist();
				// The service gets the new object only if it had no list or the previous version
				// of this one; playback of another screen's list is not replaced.
				if (playingThis) {
					audioService.setPlaylist(Podcast28217.this.playlist);
					audioService.playerType = 2;
				}
				// The go-to-current-track visibility depends on the new list, so the options menu
				// is rebuilt.
				supportInvalidateOptionsMenu();
			}
			return;
		} else if ("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			expandPlaylist();
			return;
		} else if ("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playingThis;
			if (audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.isSameAs(Podcast28217.this.playlist)) {
					playingThis = true;
				} else {
					playingThis = false;
				}
			} else {
				playingThis = false;
			}
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode mode = getShuffleMode();
			newPlaylist = Podcast28217_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				Podcast28217.this.playlist = newPlaylist;
				Podcast28217.this.playlist.repeatMode = repeatMode;
				Podcast28217.this.playlist.shuffleMode = mode;
				syncServicePlaylist(Podcast28217.this.playlist);
				refreshList();
				if (playingThis) {
					audioService.setPlaylist(Podcast28217.this.playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
			}
			// The spinner is removed even when the manager's slot held no playlist, so a failed
			// expand does not leave it spinning.
			hideRefreshProgress();
			return;
		} else if ("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			return;
		} else if ("com.mivorio.dev245803.app709073.Podcast28217.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusValue = intent.getStringExtra("com.mivorio.dev245803.app709073.PlaylistManager.extra.STATUS");
			// PlaylistStatus.valueOf throws IllegalArgumentException for a name the enum does not
			// define.
			if (statusValue != null && PlaylistStatus.valueOf(statusValue) == PlaylistStatus.ERROR_EXPANDING) {
				hideRefreshProgress();
			}
		}
	}
}

final class AudioServiceConnection implements ServiceConnection 
{
	
	AudioServiceConnection() 
	{
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) 
	{
		// Takes the service object from the binder's serviceReference and marks the binding
		// complete.
		audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
		audioServiceBound = true;
		if (playlist != null && audioService != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			// A service with no playlist, or an empty one, receives this activity's list. If it
			// already holds the same list, the activity adopts the service's instance, so both
			// share one current index and one playback state.
			if (audioPlaylist == null || audioPlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			} else if (playlist.isSameAs(audioPlaylist)) {
				playlist = audioPlaylist;
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(audioPlaylist);
				}
			}
			// A sync runs on every connection that has a playlist, so cache markers match what the
			// service is doing now.
			startCacheSync();
			if (pendingAutoPlay) {
				playTrack(0);
				pendingAutoPlay = false;
			}
		}
		// Rebuilt even without a playlist, because go-to-current-track depends on the service.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		// Only the bound flag is cleared; the binding stays registered with the system and onStop
		// still unbinds it.
		audioServiceBound = false;
	}
}

final class AudioCacheServiceConnection implements ServiceConnection 
{
	
	AudioCacheServiceConnection() 
	{
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) 
	{
		// Takes the cache service from the binder. switchCache then points it at this activity's
		// cache file; the LOADED broadcast for that file later causes a further sync and redraw.
		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		cacheServiceBound = true;
		audioCacheService.switchCache("Podcast28217_cache.dat");
		// If the service already plays this list, autoplay is turned on for it.
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
			audioService.setAutoPlay(true);
		}
		// Lets the rows show download and progress state now that the cache can be queried.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter) adapter).setCacheStore(audioCacheService);
		}
		startCacheSync();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) 
	{
		cacheServiceBound = false;
		// The adapter is detached from the cache so rows stop reading it once it is gone.
		cacheSnapshot = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			((PlaylistAdapter) adapter).setCacheStore((CacheStore) null);
		}
	}
}

/**
     * Toggles the visibility of the current time text to make it blink.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Each run swaps visibility for the next run. With no time view nothing changes, and
            // the blink phase stays where it was.
            if (timeCurrentView != null) {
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
     * Periodically retrieves the position of the track being played by the
     * AudioService and advances any active SeekBar that tracks and displays
     * playback progress.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the bar and time text from the service's current position. -1 is shown as
            // "0:00". It schedules itself again on the seek bar after 1000 ms only while the
            // service is playing, so pausing, a missing seek bar or an unbound service ends the
            // loop until something posts it again.
            if(audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    seekBar.setProgress(seekPosition);
                    String text = "";
                    if (seekPosition != -1) {
                        text = TimeFormatter.formatTime(seekPosition);
                    } else {
                        text = "0:00";
                    }
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(text);
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
}
