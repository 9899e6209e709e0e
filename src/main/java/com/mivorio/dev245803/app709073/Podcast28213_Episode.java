/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download
 * and delete it. The activity binds to AudioService for playback and to AudioCacheService for
 * cached files, saved positions and per-file status. It registers three broadcast receivers whose
 * callbacks update the status text, seek bar, play/pause buttons and download menu items, but only
 * for the episode on screen. trackIndex selects that episode; getCurrentFile turns it into a uri,
 * and incoming broadcasts are compared against that uri or against the service's track index.
 * onStart binds and registers, and onStop saves the cache and undoes both, so the service and
 * receiver fields are non-null only between those two calls.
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

import java.util.Date;

public class Podcast28213_Episode extends MivorioActivity {

    /**
     * Registry id of this screen, with -1 meaning it has not been looked up yet; onCreate fills it
     * once and showTrack uses it to build its label.
     */
    int registryId = -1;

    /**
     * Index into playlist of the episode on screen, with -1 meaning none has been chosen. It is
     * saved under "Track" and compared with AudioService.currentTrackIndex to decide whether
     * playback events concern this screen.
     */
    private int trackIndex = -1;
    /**
     * Loaded from the playlist manager, or swapped for the AudioService's own instance when the
     * two describe the same list, so the current index the service moves is then seen here as
     * well.
     */
    private Playlist playlist;
    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is
     * inflated, so every method that toggles their visibility checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    /**
     * Looked up lazily by the first download broadcast that needs it, then reused.
     */
    private ProgressBar downloadProgressBar;
    /**
     * Phase flag for the blinker runnable: each tick shows or hides the current-time view
     * according to this flag and then inverts it.
     */
    private boolean blinkVisible;

    private View buttonsView;

    /**
     * Shared by every instance and not assigned anywhere in this class; while it is false,
     * onPrepareOptionsMenu hides the download, cancel and delete items and the context menu omits
     * the two download entries.
     */
    private static boolean downloadsAllowed = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toolbar swatch colour last received in onToolbarSwatchReady and painted behind the music
     * controls and episode header.
     */
    private int swatchColor;
    /**
     * Read only by onCreateOptionsMenu: true pins the share item to the action bar, false removes
     * it from the menu.
     */
    private boolean shareEnabled = false;

    /**
     * Mode used by the Play button and the Play context item. It is reloaded from preferences in
     * each onStart, while the Stream context item passes STREAM explicitly.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Bound service plus two flags. Binding is set just before bindService and Bound in
     * onServiceConnected; onStart binds only when both are false, so a bind still in flight is not
     * repeated.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioServiceBinding;

    /**
     * Same pattern as the audio fields, for the cache service that holds download status and saved
     * positions per uri.
     */
    private AudioCacheService audioCache;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * One static helper shared by all instances, used only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Handler used to post delayed status updates.
     */
    private final Handler handler = new Handler();

    /**
     * Colour applied to the play/pause icons and to the time, status, track and date texts;
     * applyTint overwrites it.
     */
    private int tintColor = -536870913;

    /**
     * Single listener instances, so updateButtons can point the buttons container at whichever one
     * matches the current playing state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Wires the play, pause and container views to their click listeners and to the context menu,
     * looks up the registry id, then picks the episode to show from saved state or the launch
     * intent. Loading the playlist and showing a track are repeated in onStart, which fetches the
     * playlist first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast28213_activity_title);

        // Lookups run only while the field is null, so updateButtons and applyTint later act on
        // these same views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering all three views means a long press on play, pause or the container opens
            // the audio menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The registry lookup runs once per instance, because registryId keeps its value after the
        // first successful call.
        if (registryId == -1) {
            registryId = ActivityRegistry.getActivityId(this, "com.mivorio.dev245803.app709073.Podcast28213");
        }

        // Restores the episode index saved by onSaveInstanceState; it is shown here only if a
        // playlist is already present.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Runs only when no index was restored. It reads TRACK_INDEX from the launch intent, with
        // -1 when the extra is absent, reloads the shared playlist and shows that item; showTrack
        // does nothing when getItem returns null.
        if (playlist != null && trackIndex == -1) {
            // No saved instance state. See if an Intent was provided that says what item to display.
            Intent intent = getIntent();
            if (intent != null) {

                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast28213_PlaylistManager.getCurrentPlaylist();

                showTrack(index);
            }
        }

        // Initialize the ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTint take the text colour from the toolbar theme, because the swatch
        // callback has not supplied one yet.
        applyTint(-1);

    }

    /**
     * A swatchColorId of -1 means no swatch: backgrounds stay unchanged but the controls are still
     * retinted. If titleTextColor is -1 as well, applyTint falls back to the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColorId, int titleTextColor) {
        if (swatchColorId != -1) {
            swatchColor = swatchColorId;
            // Set the background color of the Header
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(swatchColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(swatchColor);
            }
        }
        applyTint(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The parent is reachable only if the helper finds a route for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28213_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * finish is called before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles a new intent sent to an instance that is already running. setIntent makes later
     * getIntent calls in onStart see the new extras. The playlist is replaced only when the
     * manager has one, and an index of -1 keeps the episode already on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast28213_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    /**
     * Inflates the menu and keeps the items that onPrepareOptionsMenu, updateDownloadMenu and
     * updateGotoItem show or hide later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the action bar with its own icon; with
        // sharing off it is removed so it cannot be selected.
        if (shareEnabled) {
            // Share is enabled, always show it on the action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Share is turned off, remove item from menu
            menu.removeItem(R.id.share);
        }

        // The result of the base class's three-argument overload is returned as this menu's
        // result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Every case it handles returns true; unknown ids go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                result = true;
                break;

            // Builds "title (artist, album, date) uri" from whichever parts are present. For
            // example, a title "Ep 5" with artist "Ann" and album "Show" and no date gives "Ep 5
            // (Ann, Show) " followed by the episode uri. A date that DateParser cannot parse is
            // left out.
            case R.id.share:
                String shareText = "";

                String title = getTitle().toString();

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;

                        String artistName = audioItem.artist;
                        String albumName = audioItem.album;
                        String dateString = audioItem.date;

                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasDate = dateString != null && dateString.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";

                            if (hasArtist) {
                                trackTitle += artistName;
                                if (hasAlbum) {
                                    trackTitle += ", " + albumName;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += albumName;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateString);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle += ")";
                        }
                        shareText = trackTitle + " ";

                        shareText += audioItem.uri;
                    }
                } else {
                    // Without a playlist the activity title is shared instead; with a playlist but
                    // no item at trackIndex, shareText stays empty.
                    shareText = title;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string before it is sent as plain text
                // through an ACTION_SEND chooser target.
                String message = getString(R.string.listening_to, shareText);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                result = true;
                break;

            // STOP is sent only when the service holds this playlist, so playback started from
            // another list is not stopped from here.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;

            // Starts a download without autoplay. If the cache service is not bound yet, the same
            // request goes as a DOWNLOAD intent with AUTOPLAY false.
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;

            // Cancelling needs the bound cache service; when it is unbound the item is consumed
            // without any effect.
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                result = true;
                break;

            // Jumps to the playlist's current index. An index of -1 means nothing is current and
            // shows a toast, as does a missing playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(Podcast28213_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast28213_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            // Seeks the service to 0 and clears the saved position of the playlist's current item,
            // which may differ from the episode on screen. The seek bar is reset only when the
            // episode on screen is the one playing.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Update the cache
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;

            // Deletes the cached copy, directly through the bound service or otherwise by a DELETE
            // intent carrying the uri.
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Pauses only when the service holds this playlist and is on the displayed track. The cache
     * status is set to PAUSED before the PAUSE intent goes out, so the status text changes at
     * once, before the service's own state broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentTrackPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrackPlaying) {
                // Set the cached status to PAUSED right away to provide immediate feedback to the user
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                final Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Recomputes item visibility each time the menu is shown. Goto shows when the service holds
     * this playlist and its current index is set and differs from trackIndex. Download shows for
     * an uncached downloadable item whose status is not QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. Cancel shows while it is QUEUED or DOWNLOADING, and Delete shows when the file is
     * cached.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(activePlaylist && (index != -1) && (index != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // With downloads off, or with the cache or playlist missing, all three download items are
        // hidden.
        if (downloadsAllowed) {
            if (audioCache != null && playlist != null) {
                final String currentFile = getCurrentFile();

                boolean canCache = false;

                AudioItem item = playlist.getItem(trackIndex);
                boolean inCache = false;
                if (item != null) {
                    if (item.isDownloadable()) {
                        inCache = audioCache.isCached(
                                currentFile);
                        // We can cache if it's a remote item and it's not already in the cache
                        canCache = !inCache;
                    }
                }

                if (downloadItem != null) {
                    downloadItem.setVisible(canCache && isDownloadable(currentFile));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(canCache && isDownloading(currentFile));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(inCache);
                }
            } else {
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
        } else {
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the displayed index so onCreate can restore the same episode after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only delegates; the saved index is read back in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Loads the playlist if needed and shows the saved or requested episode. It then reloads the
     * play mode, starts binding both services, registers the three receivers and syncs the seek
     * bar. Each step is guarded, so a second onStart without an onStop in between does not bind or
     * register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast28213_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast28213_PlaylistManager.getCurrentPlaylist();
        }

        // A kept trackIndex wins over the intent, so returning to the screen keeps the episode the
        // user was on.
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                // No saved instance state. See if an Intent was provided that says what item to display.
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Load the play mode preference
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent carries player type 2, the value this class also puts on PLAY intents
        // and requires on state broadcasts before acting on them.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // Bind the common AudioService
            final Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, getApplicationContext(), AudioService.class);
            // This extra value tells it what kind of player it is
            intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
            bindService(
                    intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            // Bind the common AudioCacheService
            final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(
                    intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for the service's state, now-playing text, position, track
        // and error broadcasts; AudioServiceReceiver dispatches on the action string.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        // Register a FileDownloaderReceiver to receive downloading messages
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        // Register an AudioCacheServiceReceiver to receive cache messages
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                this.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Binding completes asynchronously, so audioService may still be null here, in which case
        // this call changes nothing; onServiceConnected calls it again once the service is
        // available.
        syncWithService();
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
     * Saves the cache under the same file name that cacheConnection switches to. It uses a
     * SAVE_CACHE intent when the cache service is not bound. It then releases both bindings,
     * including any still pending, unregisters the receivers and drops statusView and seekBar so
     * they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache
        if (audioCache != null) {
            audioCache.saveCache("Podcast28213_cache.dat");
        } else {
            // Ask the cache service to save it
            final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME", "Podcast28213_cache.dat");
            startService(intent);
        }

        // If we are still bound to a Service let it go
        if (audioServiceBound || audioServiceBinding) {
            // Clearing the flags and the reference here lets onStart bind afresh, and makes every
            // other method treat the service as absent until it reconnects.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Connection to the playback service. The binder exposes the service through serviceReference;
     * if get returns null nothing is marked bound and audioServiceBinding stays true.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService != null) {
                audioServiceBound = true;
                syncWithService();

                // Reconciles the two playlists. An empty or missing service playlist receives
                // ours. A matching one replaces ours, so both share one object. A different one is
                // replaced only when it is not Preparing, Playing or Paused, so active playback of
                // another list is left alone.
                if (playlist != null) {
                    Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                    if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
                        // The service has no playlist yet, so give it ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(serviceCurrentPlaylist)) {
                        // Use the Service's copy of the same playlist
                        playlist = serviceCurrentPlaylist;
                    } else if (serviceCurrentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            serviceCurrentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            serviceCurrentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Otherwise, if the service is idle, put the current playlist in the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating the menu makes onPrepareOptionsMenu re-evaluate the goto item,
                    // now that the service is known.
                    supportInvalidateOptionsMenu();
                    // If the service is paused on the very item shown here, the time text starts
                    // blinking to mark the paused state.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentlyPlaying = playlist.getCurrentItem();
                            if (currentlyPlaying != null && currentlyPlaying.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                } else {
                    // With no local playlist, the service's list is adopted only if it came from
                    // player type 2 and its item class name equals this class name or contains
                    // classNamePart. The screen then shows the service's current track.
                    Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                    if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String activityClassName = getClass().getName();
                        if (activityClassName.equals(serviceCurrentPlaylist.itemClassName) || activityClassName.contains(serviceCurrentPlaylist.classNamePart)) {
                            // Pick up the current AudioService playlist data
                            playlist = serviceCurrentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the bound flag and the reference are cleared here; audioServiceBinding keeps its
        // value until onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service. It switches the service to this screen's cache file before
     * reading anything, then refreshes status, position and download items for the displayed
     * episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Bound is set even when the reference yields null, so onStop still unbinds this
            // connection.
            audioCacheBound = true;

            if (audioCache != null) {
                audioCache.switchCache("Podcast28213_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // The saved position is applied only when the service is not on this
                        // track, because a track that is playing gets its position from
                        // syncWithService and the seek updater instead.
                        if (audioService != null) {
                            Playlist playingPlaylist = audioService.getPlaylist();
                            boolean playing = playlist.isSameAs(playingPlaylist) && (audioService.currentTrackIndex == trackIndex);
                            if (!playing) {
                                updateProgressFor(item.uri);
                            }
                        } else {
                            updateProgressFor(item.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Mirrors AudioService broadcasts onto this screen, acting only on events that belong to the
     * displayed episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
                // A state change is applied only when it comes from player type 2, the displayed
                // index is the playlist's current index, and the broadcast item matches that
                // current item. Any other state change falls to the reset branch below.
                final String newState = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");

                // Get the player type
                final int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
                // Get the current item the AudioService is playing when the state change occurred
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");
                // See if it matches the local playlist's current item
                if (playerType == 2 &&
                        playlist != null && item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem())) {
                    // newState must be the name of a PlaybackState constant; Enum.valueOf throws
                    // for any other string, including null.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                    updateButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        // While playing, a status stored in the cache, such as DOWNLOADED, is
                        // shown in place of PLAYING; see resolveStatus.
                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped clears the position display. The cache status, or a blank for
                        // STOPPED, replaces the text.
                        resetProgress();
                        stopBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing shows "buffering" only for a downloadable item not yet cached;
                        // local or cached items keep their current status text.
                        stopBlinking();

                        // If the item is being streamed display the message "Buffering"
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                // Only show buffering if the item isn't in the cache
                                if (audioCache == null || !audioCache.isCached(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // Once this episode plays, the goto item can be hidden, since the current
                    // track and the displayed one are now the same.
                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // Reset
                    resetProgress();
                    updateButtons(false);
                    stopBlinking();
                }

            } else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only when the broadcast's FILE matches the displayed uri.
                // Each one moves the seek bar and time text and is stored in the cache, so the
                // position survives leaving the screen.
                final String file = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
                if (isCurrentFile(file)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCache != null) {
                        audioCache.setProgress(file, seekPosition);
                    }
                }

            } else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to show for this action

            } else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change elsewhere moves this screen to the new index; a missing extra
                // gives -1, for which showTrack finds no item and changes nothing.
                int newIndex = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex) {
                    showTrack(newIndex);
                }

            } else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)) {
                // Ignore the error message
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts. Each branch first checks that the broadcast names
     * this screen's cache file or the displayed uri, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
                // Once this screen's cache file has loaded, cached state is known and the download
                // items can be recomputed.
                if (fileName != null && fileName.equals("Podcast28213_cache.dat")) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fileURL = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0 && fileURL.equals(getCurrentFile())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                final String fileURL = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                // A finished or already-present download hides the progress bar and updates the
                // menu. It then plays the file when AUTOPLAY was requested, or marks it DOWNLOADED
                // otherwise.
                if (fileURL != null && fileURL.length() > 0 && fileURL.equals(getCurrentFile())) {
                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }
                    updateDownloadMenu();
                    if (intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false)) {
                        // Start the audio service
                        final Intent audioIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        setStatusText(CacheItem.CacheStatus.PLAYING);

                        // If this track is already playing, its live position is stored with the
                        // new status. For example, a service position of 42000 stores progress
                        // 42000 with PLAYING. Otherwise seekTo stays -1 and only the status
                        // changes.
                        if (fileURL != null && audioCache != null && playlist != null) {
                            int seekTo = -1;
                            if (isCurrentTrackPlaying()) {
                                seekTo = audioService.getPosition();
                            }
                            if (seekTo != -1) {
                                audioCache.setProgressStatus(fileURL, seekTo, CacheItem.CacheStatus.PLAYING);
                            } else {
                                audioCache.setStatus(fileURL, CacheItem.CacheStatus.PLAYING);
                            }
                        }
                        // The PLAY intent names the displayed index and player type 2 so the
                        // service picks the right item and the state broadcasts pass this screen's
                        // filter.
                        audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);

                        launchAudioService(audioIntent);
                    } else {
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (fileURL != null && audioCache != null && playlist != null) {
                            int seekTo = -1;
                            if (isCurrentTrackPlaying()) {
                                seekTo = audioService.getPosition();
                            }
                            if (seekTo != -1) {
                                audioCache.setProgressStatus(fileURL, seekTo, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCache.setStatus(fileURL, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
                final String fileURL = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0 && fileURL.equals(getCurrentFile())) {
                    // Shows a "deleted" message for 4500 ms and then puts back the real status:
                    // PLAYING or PAUSED from the service if it is in either state, otherwise the
                    // cache status. The menu refresh is also delayed until then.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCache != null) {
                                        setStatusText(audioCache.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCache != null) {
                                    setStatusText(audioCache.getStatus(getCurrentFile()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    // Also show a Toast message
                    Toast.makeText(Podcast28213_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fileURL = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0 && fileURL.equals(getCurrentFile())) {
                    // A cancelled download shows CANCELLED and lets the download item reappear.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
                final String fileURL = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0 && fileURL.equals(getCurrentFile())) {
                    // Get the error message if there is one to show
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                    // A non-empty error message from the cache is shown inside the error_message
                    // string; without one the generic ERROR status text is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other cache actions, this one names the file in the FILE extra. The
                // status must be a CacheStatus constant name, since valueOf throws for any other
                // value.
                final String url = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentFile())) {
                    final String status = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
                    if (status != null) {
                        final CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        setStatusText(cacheStatus);

                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Reacts to FileDownloader broadcasts for the displayed uri by updating the status line and
     * the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fileURL = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0 && fileURL.equals(getCurrentFile())) {
                    long fileProgress = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0);
                    // When the total size is known, it shows "x of y" and sizes the bar in the
                    // units returned by toProgressUnits. The bar is hidden once both counts
                    // convert to the same number of units. With a total of 0 or a missing extra,
                    // only the bytes received so far are shown.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, fileProgress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int fileProgressKb = TimeFormatter.toProgressUnits(fileProgress);
                        int fileSizeKb = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(fileSizeKb);
                            downloadProgressBar.setProgress(fileProgressKb);
                            downloadProgressBar.setVisibility((fileProgressKb < fileSizeKb) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, fileProgress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Called on every progress broadcast, but updateDownloadMenu invalidates the
                    // menu only when an item's visibility actually changes.
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileURL = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0 && fileURL.equals(getCurrentFile())) {
                    // Cancelling and errors hide the progress bar, because no more progress
                    // broadcasts follow for this download.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);

                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }

                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileURL = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fileURL != null && fileURL.length() > 0 && fileURL.equals(getCurrentFile())) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setVisibility(View.GONE);
                    }

                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Returns the cached status for fileUrl, or defaultStatus when the cache is unbound or reports
     * NONE. For example, a file the cache marks DOWNLOADED shows DOWNLOADED even when PLAYING is
     * passed.
     */
    private CacheItem.CacheStatus resolveStatus(String fileUrl, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status;
        if (audioCache != null) {
            // Use the status saved in the cache if there is one
            status = audioCache.getStatus(fileUrl);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status == CacheItem.CacheStatus.NONE) {
            // Nothing known from the cache, fall back to the given status
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Sends the command with startService, so the service runs beyond this binding. It binds with
     * the same intent if not yet bound, or else syncs the seek bar with the existing binding.
     */
    private void launchAudioService(Intent audioIntent) {
        startService(audioIntent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            // Bind to the Audio Service
            bindService(
                    audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncWithService();
        }
    }

    /**
     * Lazy lookup; callers check the return value and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cached Seek Bar.
     */
    private SeekBar seekBar;

    /**
     * Re-reads the seek bar and, when the service is prepared on this track, takes its maximum
     * from the duration and its progress from the live position. Otherwise it shows the cache's
     * saved position, or 0. It also installs a new change listener on each call and sets the
     * play/pause buttons at the end.
     */
    private void syncWithService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            Playlist playingPlaylist = audioService.getPlaylist();

            boolean playing = playlist != null && playlist.isSameAs(playingPlaylist) && (audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && playing) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();

                // A position of zero or less shows as "0:00" rather than going through the
                // formatter.
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalPosition = audioService.getDuration();
                if (totalPosition > 0) {
                    setTotalTime(TimeFormatter.formatTime(totalPosition));
                } else {
                    setTotalTime("0:00");
                }

                // The one-second updater is started only while audio is actually playing; a paused
                // track keeps a static position.
                if (audioService.isPlaying()) {
                    // Start the updater
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCache != null && item != null) {
                    int savedPosition = audioCache.getProgress(item.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setCurrentTime(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Reacts to user drags only. It seeks the service when this track is playing, and it
            // always updates the time text and the cached position. A drag on a stopped episode
            // therefore sets where the next play starts, because playCurrentItem reads the bar
            // through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        Playlist playingPlaylist = audioService.getPlaylist();
                        boolean playing = playlist != null && playlist.isSameAs(playingPlaylist) && (audioService.currentTrackIndex == trackIndex);
                        if (playing) {
                            // Direct the service to seek to the new position
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        // Also update the cache
                        if (audioCache != null) {
                            audioCache.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Show the play or pause button based on the Service's current state
            updateButtons(audioService.isPlaying() && playing);
        }
    }

    /**
     * Updates the SeekBar with the current playback position.
     */
    private Runnable seekUpdater = new Runnable() {
        // Refreshes the bar from the service when it holds this track, then posts itself again
        // after 1000 ms while the service keeps playing. The loop ends once playback pauses or
        // stops, or once onStop sets seekBar to null.
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
                    if (playing) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Start the updater
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Does nothing if the playlist has no item at index. Otherwise it makes index the displayed
     * track, fills the text views, restores status and position from the cache, applies the item's
     * duration, refreshes both menus and finally mirrors the service's playback state.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String headline = item.description;

                String dateString = "";
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date currentDate = new java.util.Date();
                    if (date != null) {
                        // A parsable date shows relative to now with a minute as the smallest
                        // unit, such as "5 min. ago"; an unparsable string is shown as it is.
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateString = item.date;
                    }
                }

                // artistName stays empty, so the artist heading, divider and text are set to GONE
                // below.
                String artistName = "";

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView) findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: trackIndex 2 in a playlist of 10 gives x_of_y
                    // with 3 and 10.
                    String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackString);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateString);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }
                TextView headlineView = (TextView) findViewById(R.id.description_text);
                if (headlineView != null) {
                    if (headline != null) {
                        headlineView.setText(headline);
                    } else {
                        headlineView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);

                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistName);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(item.uri);
                updateProgressFor(item.uri);

                // Duration is multiplied by 1000 for the bar's maximum, so 90 gives a maximum of
                // 90000. A duration of zero or less leaves the total time and maximum as they
                // were.
                if (item.duration > 0) {
                    // Use the item's own duration for the total time and the SeekBar range
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoItem();
                updateDownloadMenu();

                if (audioService != null) {
                    // The buttons start from the service's isPlaying alone; in the Playing branch,
                    // syncWithService then narrows that to this track.
                    updateButtons(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getPlaybackState();

                    if (state == AudioService.PlaybackState.Playing) {
                        syncWithService();
                        stopBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        // If the item is being streamed display the message "Buffering"
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                // Only show buffering if the item isn't in the cache
                                if (audioCache == null || !audioCache.isCached(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                final String activityTitle = getActivityTitleForAnalytics();
                final String label = "Podcast (" + ActivityRegistry.getActivityName(this, registryId) + ")";
            }
        }
    }

    /**
     * Needs timeCurrentView to have been looked up; it stops the blinker and leaves the view
     * visible, because a stop could land on an invisible phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            // Stop blinking and leave the Play Time View visible
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Lazy lookup of the current-time view; the blinker and stopBlinking rely on this field once
     * it is set.
     */
    private void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its own display text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getDisplayText(this));
            }
        }
    }

    /**
     * Shows free text; the next setStatusText or setStatusMessage replaces it.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Get the URL of the episode being displayed.
     */
    private String getCurrentFile() {
        // Returns "" when there is no playlist or no item at trackIndex. Receivers reject empty
        // uris before comparing, so an empty result matches no broadcast.
        String currentFile = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentFile = item.uri;
            }
        }
        return currentFile;
    }

    /**
     * An empty or null url is never treated as the displayed file, even when getCurrentFile itself
     * returns "".
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 &&
                url.equals(getCurrentFile());
    }

    /**
     * True when the service holds this playlist, whatever track it is on; isCurrentTrackPlaying
     * also requires the service's track index to equal trackIndex.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                         playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void updateStatusFor(String fileUrl) {
        if (audioCache != null) {
            setStatusText(audioCache.getStatus(fileUrl));
        }
    }

    /**
     * Only a positive saved position moves the bar; 0 leaves whatever the bar already shows.
     */
    private void updateProgressFor(String fileUrl) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(fileUrl);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Counts QUEUED as downloading, so the cancel option also appears for a download that is
     * waiting to start.
     */
    private boolean isDownloading(String fileUrl) {
        boolean result = false;
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
            result = status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING;
        }
        return result;
    }

    /**
     * Returns false while the cache is unbound, which hides download options until it connects.
     */
    private boolean isDownloadable(String fileUrl) {
        boolean downloadable = false;
        if (audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getStatus(fileUrl);
            downloadable = !(status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING ||
                    status == CacheItem.CacheStatus.DOWNLOADED ||
                    status == CacheItem.CacheStatus.PLAYING);
        }
        return downloadable;
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu, except that cancel shows only for
     * DOWNLOADING here. It invalidates the menu only when at least one item changed, so frequent
     * progress broadcasts do not rebuild it each time.
     */
    private void updateDownloadMenu() {
        boolean updateMenu = false;

        if (audioCache != null && playlist != null) {
            final String currentFile = getCurrentFile();

            boolean canCache = false;

            AudioItem item = playlist.getItem(trackIndex);
            boolean inCache = false;
            if (item != null && item.isDownloadable()) {
                // We can cache if it's a remote item and it's not already in the cache
                inCache = audioCache.isCached(currentFile);
                canCache = !inCache;
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();

                boolean newVisible = canCache && isDownloadable(currentFile);
                if (visible != newVisible) {
                    updateMenu = true;
                    downloadItem.setVisible(newVisible);
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();

                boolean newVisible = canCache && audioCache.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING;
                if (visible != newVisible) {
                    updateMenu = true;
                    cancelDownloadItem.setVisible(newVisible);
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();

                boolean newVisible = inCache;
                if (visible != newVisible) {
                    updateMenu = true;
                    deleteItem.setVisible(newVisible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateMenu = true;
            }
        }
        if (updateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Goto shows only when the service holds this playlist and its current index differs from a
     * chosen trackIndex. The menu is rebuilt only when that visibility flips.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();

            boolean newVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    ((playlist != null && playlist.getCurrentIndex() != trackIndex));

            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Gives the service this playlist with autoplay on, then chooses by item kind. Local and asset
     * files play directly and live streams start nothing. Downloadable items play from the cache
     * when cached, stream in STREAM mode, and otherwise start a download with autoplay.
     */
    private void playCurrentItem(PlaybackMode mode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    // Update the audio service to use the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                final Intent intent;

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Each PLAY intent carries the seek bar's position as SEEK_TO and stores it in
                    // the cache, so playback resumes where the bar shows.
                    if (item.isLocal() || item.isAsset()) {
                        // The file is already on the device. Play it directly
                        intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                        intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);

                        // Pass the seek position shown in the UI to the service
                        final int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);

                        if (audioCache != null) {
                            audioCache.setProgress(item.uri, seekTo);
                        }

                        setStatusText(CacheItem.CacheStatus.PLAYING);

                        launchAudioService(intent);
                    } else if (item.isLiveStream()) {
                        // Nothing to play

                    } else if (item.isDownloadable()) {
                        // The URL is an Internet link
                        if (audioCache != null) {

                            boolean inCache = audioCache.isCached(item.uri);
                            if (inCache) {
                                // The file is in the cache. Tell the AudioService to play it
                                intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);

                                // Pass the seek position shown in the UI to the service
                                final int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);

                                audioCache.setProgress(item.uri, seekTo);

                                // If the service is already streaming this same uri, the status
                                // reads STREAMING even though a cached copy exists.
                                boolean isCurrentFileDone = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                                if (isCurrentFileDone && audioService.isStreaming()) {
                                    // The desired item is already being streamed
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                } else {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                }

                                launchAudioService(intent);
                            }else if (mode == PlaybackMode.STREAM) {
                                // Play the stream
                                intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);

                                // Pass the seek position shown in the UI to the service
                                final int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);

                                audioCache.setProgress(item.uri, seekTo);

                                boolean isCurrentFileDone = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                                // The mirror case: if the service is already playing this uri from
                                // the cache, PLAYING is shown in place of STREAMING.
                                if (isCurrentFileDone && audioService.isPlayingFromCache()) {
                                    // The desired item is already being played from the cache
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                } else {
                                    setStatusText(CacheItem.CacheStatus.STREAMING);
                                }

                                launchAudioService(intent);
                            } else if (isDownloadable(item.uri)) {
                                // Attempt to initiate a download
                                String urlString = item.uri;
                                if (urlString != null && urlString.length() > 0) {
                                    if (CachePreferences.isExternalStorageAvailable()) {
                                        // Update the seek position
                                        audioCache.setProgress(item.uri,
                                                getSeekPosition());
                                        // Start a download
                                        final boolean result = audioCache.download(urlString, false, true);
                                        if (!result) {
                                            Toast.makeText(Podcast28213_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast28213_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Downloadable items cannot be handled without the cache service,
                            // because cached state decides between playing, streaming and
                            // downloading.
                            Toast.makeText(Podcast28213_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the SeekBar and the time text to "0:00".
     */
    private void resetProgress() {
        // Looks the seek bar up only if it is not cached, so this works after onStop cleared it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Displays the Play Button and hides the Pause Button (or vice versa) based on whether or not audio is playing.
     *
     * @param playing whether audio is playing
     */
    private void updateButtons(boolean playing) {
        // Views are looked up only if they are still missing. The container's click follows the
        // visible button, so tapping anywhere on it pauses while playing and plays otherwise.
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the audio context menu only when the cache service is bound and a playlist is loaded,
     * using ids 11 to 19 that onContextItemSelected maps back to actions. Uncached downloadable
     * items get download, stream and control entries; other items get Play, Pause and Stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean inCache = false;
                if (item != null && item.isDownloadable()) {
                    inCache = audioCache.isCached(
                            getCurrentFile());
                }

                // canCache requires a downloadable item that is not cached. Cached and local items
                // go to the plain Play, Pause and Stop branch.
                boolean canCache = item != null && item.isDownloadable() && !inCache;
                if (canCache) {
                    if (downloadsAllowed && isDownloadable(getCurrentFile())) {
                        // Only add one each of these menu items to the menu
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(getCurrentFile())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String url = getCurrentFile();
                    boolean canStream = false;
                    if (audioCache != null) {
                        // Streaming is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused, so one file is not fetched in two ways at
                        // once.
                        CacheItem.CacheStatus status = audioCache.getStatus(url);
                        // Allow streaming unless the item is already streaming, downloading, downloaded, playing or paused
                        canStream = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING &&
                                status != CacheItem.CacheStatus.PAUSED;
                    }
                    if (canStream) {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // Display the Pause item if the correct file is playing
                    if (isCurrentTrackPlaying() &&
                            audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    // Display the Stop item if the correct file is playing
                    if (isCurrentTrackPlaying() &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Display the default Play item
                    if (audioService != null) {
                        // Don't allow play if the correct file is playing
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                        // Display the Pause item if the correct file is playing
                        if (isCurrentTrackPlaying() &&
                                audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }
                        // Display the Stop item if the correct file is playing
                        if (isCurrentTrackPlaying() &&
                                (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // Don't allow play if the correct file is playing
                        if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Rewind appears only when the bar, if already looked up, shows a position past
                // zero.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCache.isCached(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Adds an item only if its id is not present yet, so no id appears twice in the menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int text) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, text);
        }
    }

    /**
     * Maps the context ids set in onCreateContextMenu to actions: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case 11:
                // Like the options Download, but with autoplay, so the cache's DOWNLOADED
                // broadcast starts playback.
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, true);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                    startService(intent);
                }

                getActivityTitleForAnalytics();
                result = true;
                break;

            case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentFile(), false, false);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;

            case 13:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                result = true;
                break;

            case 14:
                // Forces streaming regardless of the preferred play mode.
                playCurrentItem(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();
                result = true;
                break;

            case 15:
                // Uses the preferred mode, so an uncached item may download first instead of
                // streaming.
                playCurrentItem(playMode);

                getActivityTitleForAnalytics();
                result = true;
                break;

            case 16:
                // pausePlayback repeats this check; both require the service to be on the
                // displayed track.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                result = true;
                break;

            case 17:
                if (isPlaylistActive()) {
                    final Intent stopIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                result = true;
                break;

            case 18:
                // Same rewind as the options item: the playlist's current item loses its saved
                // position, and the bar resets only for the displayed playing track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Update the cache
                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCache.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;

            case 19:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentFile());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Returns the bar's position, or 0 when the layout has no seek bar, so playback then starts
     * from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Starts playback of the displayed item.
     */
    private final class PlayClickListener implements
            android.view.View.OnClickListener {

        @Override
        public final void onClick(View v) {

            // Plays with the mode loaded from preferences in onStart.
            playCurrentItem(playMode);

            final String activityTitle = getActivityTitleForAnalytics();
        }

    }

    /**
     * Pauses playback of the displayed item.
     */
    private final class PauseClickListener implements
            android.view.View.OnClickListener {

        @Override
        public final void onClick(View v) {

            // pausePlayback does nothing unless the service is on this playlist and this track.
            pausePlayback();
        }
    }

    /**
     * BlinkHelper for the Play Time Text View.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        // Each tick the BlinkHelper runs toggles the current-time view between visible and
        // invisible; it stays idle until the view has been looked up.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Blink the View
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
     * A textColor of -1 means take the text colour of the toolbar theme; if that theme attribute
     * resolves to 0, the previous tintColor is kept. SRC_IN recolours the play and pause icons
     * while keeping their shapes, and the time, status, track and date texts get the same colour.
     */
    private void applyTint(int textColor) {
        if (textColor == -1) {
            // Derive the color from the Toolbar theme
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            tintColor = textColor;
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playText = (TextView) findViewById(R.id.time_current);
        if (playText != null) {
            playText.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(tintColor);
        }

        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(tintColor);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(tintColor);
        }
    }
}
