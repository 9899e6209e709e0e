/*
 * Shows one episode from the loaded podcast playlist and controls its playback and offline caching
 * through two bound services. onStart takes the playlist from Podcast28217_PlaylistManager and
 * loads the chosen track into the views. It then binds AudioService and AudioCacheService and
 * registers three broadcast receivers; onStop saves the cache file, unbinds both services and
 * unregisters the receivers. The play and pause buttons, the context menu and the options menu
 * call the bound service objects directly, or send start-service intents when no binding is
 * present. The receivers turn service and downloader broadcasts into seek bar, status text, button
 * and menu updates. The playlist and trackIndex fields are the state that nearly every path reads
 * to decide which episode an event refers to.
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
import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast28217_Episode extends MivorioActivity {
    /**
     * serviceBinding is set as soon as bindService is requested, before onServiceConnected
     * arrives; serviceBound is set only once the binder yields a live AudioService. onStart checks
     * both so it never binds twice, and onStop unbinds if either is set.
     */
    private boolean serviceBinding;
    private boolean serviceBound;

    /**
     * May be replaced by the service's own Playlist instance when playerConnection finds the two
     * are the same list, so getCurrentIndex here then reports the service's current track.
     */
    private Playlist playlist;

    /**
     * Both references come from the ServiceBinder and are nulled on disconnect and in onStop, so
     * every use is guarded and several actions fall back to sending an intent when they are null.
     */
    private AudioService audioService;
    private AudioCacheService audioCache;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Kept from onCreateOptionsMenu so that visibility can be toggled later from receivers and
     * updateMenuItems without re-inflating the menu.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Same bound/binding pair as serviceBound and serviceBinding, but for the cache service
     * connection.
     */
    private boolean cacheBinding;
    private boolean cacheBound;

    /**
     * Progress and max are in milliseconds: loadTrack sets max to item.duration * 1000, so a
     * 125-second episode gives a max of 125000. The field is nulled in onStop and looked up again
     * by getSeekBar or syncWithService.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView totalTimeText;

    /**
     * -1 means the id has not been looked up yet; onCreate resolves it once through
     * ActivityRegistry.
     */
    int podcastId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Created with the activity, so delayed runnables posted to it run on the same thread that
     * owns the views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * While this is false, onPrepareOptionsMenu hides the download, cancel and delete items, and
     * the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled = false;
    private static NavigationHelper parentChecker = new NavigationHelper();
    /**
     * Passed to switchCache when the cache service connects and to saveCache in onStop; it is also
     * matched against the FILENAME extra of LOADED broadcasts, so only loads of this file refresh
     * the menu.
     */
    private static final String CACHE_FILENAME = "Podcast28217_cache.dat";

    /**
     * -1 means no track is shown. The value is saved under "Track" in onSaveInstanceState, and
     * onStart prefers it over the launch intent's TRACK_INDEX extra.
     */
    private int trackIndex = -1;
    private TextView currentTimeText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast28217_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private boolean shareEnabled = false;
    /**
     * Replaced in onStart by the user's default from PodcastPreferences; the play button and the
     * context menu "play" entry both use it, while the "stream" entry forces STREAM.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Picks how to start the displayed track. Local and asset items go straight to the service.
     * Live streams and non-downloadable items do nothing. Already cached items play from the
     * cache. STREAM mode streams. Any other mode starts a download instead, and playback begins
     * later when the cache broadcasts DOWNLOADED with AUTOPLAY set. Every playing path records the
     * seek bar position in the cache and sends it as SEEK_TO.
     */
    private void play(PlaybackMode mode) {
        int seekTo;
        Intent intent;

        // Returns quietly when nothing is loaded, for example while trackIndex is still -1 before
        // any track has been shown.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service gets this playlist before the PLAY intent arrives, so the TRACK_INDEX extra
        // refers to this list. Player type 2 is the same value that AudioServiceReceiver and
        // playerConnection later check for.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        //If an item is local or playable it can be played directly
        if (item.isLocal() || item.isAsset()) {
            intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
            seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
            // Storing the start position lets restoreDownloadProgress and syncWithService show the
            // same point if the screen is reopened before the service reports a position.
            if (audioCache != null) audioCache.setProgress(item.uri, seekTo);
            setStatusText(CacheStatus.PLAYING);
            startAndBind(intent);
            return;
        }

        //Some items cannot be streamed or downloaded
        if (item.isLiveStream()) return;

        //An item that cannot be cached cannot be downloaded
        if (!item.isDownloadable()) return;

        String uri;

        if (audioCache != null) {
            //If the file is already cached, play it from the cache
            if (audioCache.isCached(item.uri)) {
                intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
                audioCache.setProgress(item.uri, seekTo);
                // A cached file is labelled STREAMING if the service is already streaming this
                // same URI, so the label does not flip to PLAYING just because a copy finished
                // downloading meanwhile.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    setStatusText(CacheStatus.STREAMING);
                } else {
                	setStatusText(CacheStatus.PLAYING);
                }
                startAndBind(intent);
                return;
            }

            // The reverse of the cached case: streaming is requested, but if the service is
            // already playing this URI from the cache the label shows PLAYING.
            if (mode == PlaybackMode.STREAM) {
                intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
                audioCache.setProgress(item.uri, seekTo);
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                    setStatusText(CacheStatus.PLAYING);
                } else {
                	setStatusText(CacheStatus.STREAMING);
                }
                startAndBind(intent);
                return;
            }

            // canDownload refuses when the item is queued, downloading, downloaded or playing, so
            // repeated taps do not queue the same file twice. The third download argument lines up
            // with the AUTOPLAY extra that the fallback intents in onContextItemSelected send:
            // true here, as for "download and play".
            if (canDownload(item.uri)) {
                uri = item.uri;
                if (uri == null || uri.length() <= 0) return;
                if (CachePreferences.isExternalStorageAvailable()) {
                    audioCache.setProgress(item.uri, getSeekPosition());
                    // A false result means the cache service did not accept the download, which
                    // the user sees only through this toast.
                    if (!audioCache.download(uri, false, true)) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_external_storage_not_available,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // With no bound cache, this path shows an error instead of sending a fallback intent,
            // unlike the menu handlers below.
            Toast.makeText(this,
                    R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Flipped on every tick of blinkTimer, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    //Toggles the current time on and off while blinking
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) currentTimeText.setVisibility(View.VISIBLE);
                else currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Single shared listener instances, so updatePlaybackControls can swap the buttons container's
     * click listener between them.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pausePlayer = new PauseClickListener();

    private int swatchColor;
    /**
     * Default tint, kept until applyColors replaces it with the theme text color or the swatch
     * title color.
     */
    private int toolbarColor = -536870913;
    /**
     * A color of -1 means "use the theme": it resolves the toolbar_theme attribute and reads its
     * text color, keeping the previous value when the attribute is missing (0). Play and pause
     * icons are tinted with SRC_IN, which keeps each icon's shape and alpha but replaces its
     * color; the time, status, track and date texts take the same color.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else toolbarColor = color;

        ImageView view;

       	view = (ImageView)findViewById(R.id.play);
    	if ( view != null ) view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
       	view = (ImageView)findViewById(R.id.pause);
    	if ( view != null ) view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

    	TextView textView = (TextView)findViewById(R.id.time_current);
    	if ( textView != null ) textView.setTextColor(toolbarColor);
    	
       	textView = (TextView)findViewById(R.id.status_text);
    	if ( textView != null ) textView.setTextColor(toolbarColor);

    	textView = (TextView)findViewById(R.id.time_total);
    	if ( textView != null ) textView.setTextColor(toolbarColor);
    	
    	textView = (TextView)findViewById(R.id.track_text);
    	if ( textView != null ) textView.setTextColor(toolbarColor);
    	
    	textView = (TextView)findViewById(R.id.date_text);
    	if ( textView != null ) textView.setTextColor(toolbarColor);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no swatch color is available, so the control and header backgrounds keep their
        // layout colors; titleColor is still applied, with -1 again falling back to the theme.
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout view;
            view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) view.setBackgroundColor(swatchColor);
            view = (LinearLayout)findViewById(R.id.episode_header);
            if (view != null) view.setBackgroundColor(swatchColor);
        }
        applyColors(titleColor);
    }

    /**
     * startService keeps the player running after this screen unbinds. The bind is made only once;
     * when already bound, onServiceConnected will not fire again, so syncWithService refreshes the
     * seek bar and buttons immediately instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else syncWithService();
    }

    /**
     * Returns false when the cache service is not bound, which hides every download option that
     * depends on it.
     */
    private boolean canDownload(String uri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            return (status != CacheStatus.QUEUED
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING);
        }
        return false;
    }

    /**
     * Skips ids that are already in the menu, so an entry is never listed twice if the menu is
     * built again.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int resId) {
        MenuItem menuItem;
        menuItem = contextMenu.findItem(id);
        if (menuItem == null) contextMenu.add(Menu.NONE, id, Menu.NONE, resId);
    }

    /**
     * Makes index the displayed track and fills every view from its AudioItem. An index that
     * getItem rejects leaves trackIndex and the views unchanged. Parsed dates become a relative
     * span at minute resolution with abbreviated month and relative words; a date that DateParser
     * cannot parse is shown as the raw string.
     */
    private void loadTrack(int index) {
        AudioItem item;

        if (playlist == null) return;
        item = playlist.getItem(index);
        if (item != null) {
            trackIndex = index;
            String title = item.title;
            String description = item.description;
            String pubDate;
            if (item.date != null && item.date.length() > 0) {
                Date date = DateParser.parse(item.date);
                Date now = new Date();
                if (date != null) {
                    pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                            .toString();
                } else pubDate = item.date;
            } else pubDate = "";
            String artist = "";
            TextView v;

            v = (TextView) findViewById(R.id.title_text);
            if (v != null) v.setText(title);
            v = (TextView) findViewById(R.id.track_text);
            // For example, index 2 in a 10-item playlist passes 3 and 10 to the x_of_y string;
            // with no track the text is empty and the view is collapsed.
            String trackText = trackIndex == -1 || playlist == null ? "" :
                    getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (v != null) {
                if (trackText != null && trackText.length() > 0) {
                    v.setText(trackText);
                    v.setVisibility(View.VISIBLE);
                } else v.setVisibility(View.GONE);
            }
            v = (TextView) findViewById(R.id.date_text);
            if (pubDate != null && pubDate.length() > 0) {
                if (v != null) {
                    v.setText(pubDate);
                    v.setVisibility(View.VISIBLE);
                }
            } else {
                if (v != null) v.setVisibility(View.GONE);
            }
            v = (TextView) findViewById(R.id.description_text);
            if (v != null) {
                if (description != null) {
                    v.setText(description);
                } else v.setText(getString(R.string.no_description));
            }

            TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artists = (TextView)findViewById(R.id.artist_text);
            // All three artist views are shown only for a non-empty artist string; otherwise they
            // are collapsed together so no empty heading remains.
            if (artist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artists != null) {
                    artists.setText(artist);
                    artists.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artists != null) artists.setVisibility(View.GONE);
            }

        	// The cached status and stored position are applied first; if the service is playing
        	// this track, syncWithService below overwrites them with the live position.
        	updateCacheStatus(item.uri);
            restoreDownloadProgress(item.uri);

            // Duration is in seconds and the bar works in milliseconds: 90 seconds sets a max of
            // 90000. A duration of 0 leaves the previous max and total time untouched.
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(item.duration));
                if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
            }

            updateGotoTrackItem();
            updateMenuItems();
            // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a newly loaded track
            // shows the same controls and label a broadcast would give it. In the playing and
            // stopped cases a known cache status takes priority over the default label.
            if (audioService != null) {
                updatePlaybackControls(audioService.isPlaying());
                PlaybackState playState = audioService.getPlaybackState();
                if (playState == PlaybackState.Playing) {
                    syncWithService();
                    stopBlinking();
                    setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
                } else if (playState == PlaybackState.Paused) {
                    startBlinking();
                    setStatusText(CacheStatus.PAUSED);
                } else if (playState == PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();
                    setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
                } else if (playState == PlaybackState.Preparing) {
                    stopBlinking();
                    AudioItem audioItem = null;
                    if (playlist != null) audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // "Buffering" appears only for downloadable items that are not yet cached,
                        // since local and cached files start without a network fetch.
                        if (audioItem.isDownloadable() && (audioCache == null || !audioCache.isCached(audioItem.uri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

			String activityTitle = getActivityTitleForAnalytics();
			String screenName = "Podcast (" + ActivityRegistry.getActivityName(this, podcastId) + ")";
        }
    }

    /**
     * True when the service's playlist is this screen's list, whatever track it is on; stop and
     * rewind use this so they never act on audio started from another list.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null) return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setToolbarTitle(R.string.Podcast28217_activity_title);

        if ( playButton == null ) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if ( pauseButton == null ) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null) {
            pauseButton.setOnClickListener(pausePlayer);
            registerForContextMenu(pauseButton);
        }

        if ( buttonsView == null ) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) registerForContextMenu(buttonsView);

        if (podcastId == -1) {
            // The registry id feeds the screen name built in loadTrack.
            podcastId = ActivityRegistry.getActivityId(this, "com.mivorio.dev245803.app709073.Podcast28217");
        }

        //Reset track in case activity was destroyed and recreated
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28217_PlaylistManager.getLoadedPlaylist();
                loadTrack(track);
            }
        }
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Makes the hardware volume keys change the music stream while this screen is shown, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling, so the activity closes even if the
        // base class would handle back differently.
        finish();
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ContextMenu contextMenu = menu;
        if (contextMenu == null) return;

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // With no bound cache or no playlist the menu shows only its header title.
        if ( audioCache == null || playlist == null ) return;

        AudioItem item = playlist.getItem(trackIndex);
    	if ( item != null && item.isDownloadable()
    		&& !audioCache.isCached(getCurrentUri()) ) {
    		//Offer the download options
            if (downloadEnabled && canDownload(getCurrentUri())) {
                addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
            }
    		if ( isQueuedOrDownloading(getCurrentUri())) {
                addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
            }
    		boolean canStream = false;
    		String uri = getCurrentUri();
            if (audioCache != null) {
                CacheStatus status = audioCache.getStatus(uri);
                canStream = status != CacheStatus.STREAMING
                        && status != CacheStatus.DOWNLOADING
                        && status != CacheStatus.DOWNLOADED
                        && status != CacheStatus.PLAYING
                        && status != CacheStatus.PAUSED;
            }
    		if ( canStream ) {
                addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
    		}
            // isCurrentTrackActive already returns false without a bound service, so the following
            // audioService calls only run when it is bound.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
            }
    	} else if ( audioService != null ) {
    		if ( !isCurrentTrackActive() || !audioService.isPlaying() ) {
                addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
    		}
    		if ( isCurrentTrackActive() && audioService.isPlaying() ) {
                addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
    		}
    		if ( isCurrentTrackActive() && ( audioService.isPlaying() || audioService.isPaused() ) ) {
                addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
    		}
    	} else {
    		if ( !isCurrentTrackActive() || !audioService.isPlaying() ) {
                addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
    		}
    	}
    	// Rewind is offered only once the bar has moved past 0.
    	if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
        }
    	// audioCache cannot be null here because of the early return above.
    	if ( audioCache.isCached(getCurrentUri()) ) {
            addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
    	}
    }
    
    /**
     * Forces the time text visible after stopping the timer, so it is never left hidden halfway
     * through a blink.
     */
    private void stopBlinking() {
        if ( blinkTimer != null && currentTimeText != null) {
        	blinkTimer.stop();
        	currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if ( blinkTimer != null ) {
        	blinkTimer.start();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
			case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(intent);
                }
				return true;
			case 11:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, true);
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                    startService(intent);
                }
				getActivityTitleForAnalytics();
				return true;
			case 13:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
                }
				return true;
			case 15:
				play(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 14:
				play(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 16:
                // Pausing is only sent when the service is on the track shown here; pausePlayback
                // repeats the same check.
                if ( isCurrentTrackActive() ) {
                    pausePlayback();
                }
				return true;
			case 17:
				if (isPlayingPlaylist()) {
					Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlayingPlaylist()) {
					// Resets the service position first. The cached progress that is cleared
					// belongs to the playlist's current item, which can differ from the displayed
					// track; the seek bar is reset only when the two match.
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) audioCache.setProgress(audioItem.uri, 0);
					}
					if ( getSeekBar() != null && isCurrentTrackActive() ) { 
						seekBar.setProgress(0);
				        setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
                if (audioCache != null) {
                    // The fallback DELETE intent lets the file be removed even while the cache
                    // service is unbound; the DELETED broadcast then refreshes this screen.
                    audioCache.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
				return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	
    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    	gotoTrackItem = menu.findItem(R.id.goto_current_track);
    	downloadItem = menu.findItem(R.id.download);
    	cancelDownloadItem = menu.findItem(R.id.cancel_download);
    	deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			
			Playlist playlist = Podcast28217_PlaylistManager.getLoadedPlaylist();
			if (playlist != null) this.playlist = playlist;
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) loadTrack(track);
		}
	}

    /**
     * Runs on the seek bar's thread and posts itself again every 1000 ms while the service is
     * playing; once playback pauses or stops it stops rescheduling. It updates the bar only when
     * the service is on the displayed track, using the position in milliseconds.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar == null) return;
				if (audioService == null) return;
				if (!(audioService.isPlaying() || audioService.isPaused())) return;
                boolean isCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                        && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                	int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
	                	setCurrentTime("0:00");
                    }
                }

                //Post again for next update if still playing
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.share:
				// Builds the text to share. With a title of "Ep 5", no artist, an album of "Show"
				// and no date, the result is "Ep 5 (Show) " followed by the item's URI, wrapped in
				// the listening_to string. With no playlist the activity title is shared; if the
				// item cannot be found the shared text is empty.
				String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String composer = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasComposer = composer != null && composer.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasComposer || hasPubDate) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(itemTitle).append(" (");
                            if (hasArtist) {
                                builder.append(artist);
                                if (hasComposer) builder.append(", ").append(composer);
                                if (hasPubDate) {
                                    // Dates are added only when DateParser succeeds, formatted as
                                    // an abbreviated date without time.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) builder.append(", ")
                                            .append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            } else if (hasComposer) {
                                builder.append(composer);
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) builder.append(", ")
                                            .append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                            builder.append(")");
                            itemTitle = builder.toString();
                        }
                        shareText = itemTitle + " ";
                        shareText += audioItem.uri;
                    }
                } else shareText = title;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(shareIntent);
				return true;
            case R.id.stop:
				if (isPlayingPlaylist()) {
					intent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
            	return true;
			case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                } else {
                    intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(intent);
                }
				return true;
			case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUri());
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Because playerConnection may adopt the service's playlist instance, this
					// index is the service's current track, and loading it moves the screen to
					// what is actually playing.
					int track = playlist.getCurrentIndex();
					if (track != -1) loadTrack(track);
					else Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else Toast.makeText( this,  R.string.error_no_playlist,  Toast.LENGTH_LONG).show();
				return true;
			case R.id.rewind:
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) audioCache.setProgress(audioItem.uri, 0);
					}
					if ( getSeekBar() != null && isCurrentTrackActive() ) { 
						seekBar.setProgress(0);
				        setCurrentTime("0:00");
					}
				}
            	return true;
			case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
				return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ( gotoTrackItem != null) {
            if ( playlist != null && audioService != null) {
				boolean currentPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
	    		gotoTrackItem.setVisible(currentPlaylistLoaded
	                     && currentTrackIndex != -1 
	                     && currentTrackIndex != trackIndex);
            } else {
				gotoTrackItem.setVisible(false);
            }
			
		}
        if ( !downloadEnabled || audioCache == null || playlist == null ) {
    		if ( downloadItem != null ) downloadItem.setVisible(false);
    		if ( cancelDownloadItem != null ) cancelDownloadItem.setVisible(false);
    		if ( deleteItem != null ) deleteItem.setVisible(false);
        } else {
            String uri = getCurrentUri();
	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean isDownloadable = item != null && item.isDownloadable() && !audioCache.isCached(uri);
	
			if ( downloadItem != null ) downloadItem.setVisible( isDownloadable && canDownload(uri));
			if ( cancelDownloadItem != null ) cancelDownloadItem.setVisible( isDownloadable && isQueuedOrDownloading(uri) );
			if ( deleteItem != null ) deleteItem.setVisible( item != null && item.isDownloadable() && audioCache.isCached(uri) );
    	} 

		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * False when the cache is unbound; covers both the waiting and the active states of a
     * download.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCache == null) return false;
        CacheStatus status = audioCache.getStatus(uri);
        return (status == CacheStatus.QUEUED
                || status == CacheStatus.DOWNLOADING);
    }

    /**
     * True only when the service is playing from this list and its current index equals the
     * displayed track; most UI updates for position and pause depend on this.
     */
    private boolean isCurrentTrackActive() {
        if (audioService == null) return false;
        if (playlist == null) return false;
        return playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * An empty or null URI never matches, and getCurrentUri returns "" when no track is loaded, so
     * broadcasts without a FILE extra are ignored.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0
                && uri.equals(getCurrentUri());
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    // Read back in onCreate under the same key.
	    savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (playlist == null) {
			playlist = Podcast28217_PlaylistManager.getLoadedPlaylist();
			playlist = Podcast28217_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			// A retained trackIndex wins over the launch intent, so returning to the screen keeps
			// a track reached through TRACK_CHANGED or goto_current_track instead of going back to
			// the one first opened.
			if ( trackIndex != -1 ) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if ( intent != null ) {
						int track = intent.getIntExtra("TRACK_INDEX", -1);
						if ( track != -1 ) {
							loadTrack(track);
						}
					}
			}
		}
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        Intent intent;
		// The START intent is used only for binding; serviceBinding is set first so a second
		// onStart before the callback does not bind again.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		
        if ( !cacheBound && !cacheBinding ) {
            cacheBinding = true;
            intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE);
		}

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so a register and an unregister always pair up.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) registerReceiver(audioReceiver, filter);
        }
        
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerReceiver(downloaderReceiver, filter);
        }
        
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) registerReceiver(cacheReceiver, filter);
        }

        syncWithService();
	}

    @Override
    protected void onStop() {
    	super.onStop();
    	
		if ( audioCache != null ) {
	    	audioCache.saveCache(CACHE_FILENAME);
		} else {
            Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
	    	intent.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME", CACHE_FILENAME);
	    	startService(intent);
		}

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if ( cacheBound || cacheBinding ) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
    	super.onDestroy();
	}
	
    /**
     * On connect it loads this screen's cache file with switchCache, then shows the displayed
     * track's cache status. The stored position is restored only if the service is not playing
     * that track, because the live position from syncWithService should not be overwritten.
     * Finally it refreshes the cache menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCache = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            
			if(audioCache != null) {
                audioCache.switchCache(CACHE_FILENAME);

				if ( playlist != null ) {
	            	AudioItem audioItem = playlist.getItem(trackIndex);
	            	if ( audioItem != null ) {
			        	updateCacheStatus(audioItem.uri);
	
						//Restore any progress on this track if it's not playing
		                boolean isCurrentTrack = audioService != null 
		                		&& (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
		                		&& audioService.currentTrackIndex == trackIndex;
	                	if (!isCurrentTrack) restoreDownloadProgress(audioItem.uri); 
	            	}
	            	updateMenuItems();
				}
			}
		}

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Clearing audioCache makes the guarded paths fall back to intents until the next
        	// bind.
        	cacheBound = false;
        	audioCache = null;
        }
    };

    /**
     * Returns "" rather than null when nothing is loaded, so equals comparisons against broadcast
     * extras are always safe to call and never match an empty extra that length checks reject.
     */
    private String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.uri : "";
    }

    private SeekBar getSeekBar() {
    	if ( seekBar == null ) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }

    /**
     * Clears the bar and the time to the start, looking up the seek bar if onStop cleared it.
     */
    private void resetProgress() {
    	if ( seekBar == null ) seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if ( seekBar != null ) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

	/**
	 * On connect it reconciles the two playlists. An empty service list gets this one. An equal
	 * list is adopted, so indexes agree. A different list replaces the service's list only while
	 * that list is not preparing, playing or paused, so other audio is never interrupted. With no
	 * local playlist, it adopts the service's list when it uses player type 2 and its class names
	 * match this activity, then shows its current track.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService != null) {
                serviceBound = true;
                syncWithService();

                if (playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSameAs(svcPlaylist)) {
                    	playlist = svcPlaylist;
                    } else if ( svcPlaylist.playbackState != PlaybackState.Preparing
                    		&& svcPlaylist.playbackState != PlaybackState.Playing
                    		&& svcPlaylist.playbackState != PlaybackState.Paused ) { 
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // When the service is paused on the displayed item, blinking resumes so the
                    // paused state is visible straight after connecting.
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null
                                && audioItem.isSameAs(audioService.getCurrentItem()))
                            startBlinking();
                    }
                } else {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String activityName = Podcast28217_Episode.this.getClass().getName();
                        if (activityName.equals(svcPlaylist.itemClassName)
                                || activityName.contains(svcPlaylist.classNamePart)) {
                            playlist = svcPlaylist;
                            loadTrack(playlist.getCurrentIndex());
						} 
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBinding is left as is, so onStop still calls unbindService for the connection
            // that was requested.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Turns player broadcasts into UI changes for this screen. Only STATE_CHANGED and
     * POSITION_CHANGED are filtered to the displayed track; TRACK_CHANGED makes the screen follow
     * the service to its new track, and ERROR marks the status whenever the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state;
			if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action)) {
            	state = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
            	int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
            	AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");
            	// The state applies only when it comes from player type 2, the playlist's current
            	// index is the displayed track and the broadcast item matches it; otherwise the
            	// shown track is treated as not playing and its controls are reset.
            	if (playerType == 2
                        && playlist != null
            			&& currentItem != null 
            			&& playlist.getCurrentIndex() == trackIndex
            			&& currentItem.isSameAs(playlist.getCurrentItem())) {

	            	// The STATE extra must be the name of a PlaybackState constant, since
	            	// Enum.valueOf rejects any other string.
	            	PlaybackState svcState = PlaybackState.valueOf(state);
	            	updatePlaybackControls(svcState == PlaybackState.Playing);
	                if (svcState == PlaybackState.Playing) {
	                	syncWithService();
	                	stopBlinking();
	                    setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
	                } else if (svcState == PlaybackState.Paused) { 
	                	startBlinking();
	                	setStatusText(CacheStatus.PAUSED);
	                } else if (svcState == PlaybackState.Stopped) {
	                	resetProgress();
	                	stopBlinking();
	                	setStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
	                } else if (svcState == PlaybackState.Preparing) {
	                	stopBlinking();
	                	AudioItem audioItem = null;
	                	if (playlist != null) audioItem = playlist.getItem(trackIndex);
	                	if ( audioItem != null ) {
	                		if ( audioItem.isDownloadable() 
	                				&& (audioCache == null || !audioCache.isCached(audioItem.uri)) )
	                			setStatusMessage(getString(R.string.buffering));
	                	}
	                }

	                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoTrackItem();
					}
	            } else {
	            	//Our current track is not being played
	            	resetProgress();
	            	updatePlaybackControls(false);
	            	stopBlinking();
	            }
            } else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action)) {
            	String file = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
            	if (isCurrentFile(file)) {
            		// The position is in milliseconds and is also stored as cached progress, so
            		// reopening the screen resumes the bar at the last reported point.
            		int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
			        	setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCache != null) audioCache.setProgress(file, position);
            	}
            } else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	//Now playing text is not shown on this screen
            }
            else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action)) {
            	int track = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
            	// Following the service's track changes keeps the screen on the episode that is
            	// actually playing as the playlist advances.
            	if (track != trackIndex)
            		loadTrack(track);
            } else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action)
                    && audioService != null) {
                setStatusText(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Apart from LOADED, which is filtered by cache file name,
     * each branch acts only when FROM_URI or FILE equals the displayed track's URI, then updates
     * the status label and the cache menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
				if (filename != null && filename.equals(CACHE_FILENAME)) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& from.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& from.equals(getCurrentUri())) {
					// The download bar is hidden once the file is complete or was already cached.
					if ( downloadProgress == null ) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress); 
					}
					if ( downloadProgress != null ) downloadProgress.setVisibility(View.GONE);
					
					updateMenuItems();
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
					// The AUTOPLAY flag set when the download was requested decides whether
					// playback starts now. The status is also saved in the cache together with the
					// position, if the service is on this track.
					if ( autoPlay ) {
						Intent svcIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheStatus.PLAYING);
						saveCacheStatus(from, CacheStatus.PLAYING);
						svcIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
						svcIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
					    startAndBind(svcIntent);
			        } else {
                        setStatusText(CacheStatus.DOWNLOADED);
			        	saveCacheStatus(from, CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& from.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The "deleted" message stays for 4500 ms; then the label is rebuilt from the
                    // service state when playing or paused, or else from the cache status, and the
                    // menu items are refreshed.
                    if (uiHandler != null) {
                        //After a short delay, refresh the status text and menu items
                        uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if (audioCache != null) {
                                        setStatusText(audioCache.getStatus(getCurrentUri()));
                                    }
                                } else if (audioCache != null) {
                                    setStatusText(audioCache.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
							}
						}, 4500);
                    }
                    Toast.makeText(Podcast28217_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG)
							.show();
                } 
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& from.equals(getCurrentUri())) {
                    setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& from.equals(getCurrentUri())) {
					String msg = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown inside the error_message string; without
					// one the generic ERROR label is used.
					if ( msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    }
					else setStatusText(CacheStatus.ERROR);

					updateMenuItems();
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
            	if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
            		String tmp = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
            		if ( tmp != null ) {
                        // The STATUS extra must be the name of a CacheStatus constant for valueOf
                        // to accept it.
                        CacheStatus status = CacheStatus.valueOf(tmp);
                        setStatusText(status);
                        updateMenuItems();
            		}
            	}
            }
		}
	};
	
    /**
     * Shows download progress for the displayed track. A total of 0 means the size is unknown, so
     * only the received byte count is shown. Otherwise both a text and the progress bar are
     * updated, and the bar hides itself once progress reaches the total.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
            if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& from.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(
                                context,
                                progress,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values pass through the same toProgressUnits conversion so the
                        // bar's max and progress stay in one unit.
                        int rate = TimeFormatter.toProgressUnits(progress);
                        int max = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(rate);
                            // The bar stays visible only while the converted progress is below the
                            // max.
                            downloadProgress.setVisibility(rate < max ? View.VISIBLE : View.GONE);
                        }
                    } else
                        setStatusMessage(TimeFormatter.formatBytes(
                                context,
                                progress,
                                context.getString(R.string.downloading_x_bytesize)));

                    updateMenuItems();
				}
            } else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancelled or failed transfer hides the progress bar so it does not stay at a
				// partial value.
				String from = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& from.equals(getCurrentUri())) {
                    setStatusText(CacheStatus.CANCELLED);
					if ( downloadProgress == null ) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress); 
					}
					if ( downloadProgress != null ) downloadProgress.setVisibility(View.GONE);
					
					updateMenuItems();
				}
            } else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if (from != null && from.length() > 0
						&& from.equals(getCurrentUri())) {
					String msg = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
					if ( msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    }
					else setStatusText(CacheStatus.ERROR);
					if ( downloadProgress == null ) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress); 
					}
					if ( downloadProgress != null ) downloadProgress.setVisibility(View.GONE);

					updateMenuItems();
				}
            }
		}
	};

	/**
	 * Exactly one of play and pause is visible, and the container's click listener matches it, so
	 * tapping anywhere on the controls toggles playback.
	 */
	private void updatePlaybackControls(boolean playing) {
		if ( playButton == null ) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
		if ( pauseButton == null ) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( buttonsView == null ) {
        	buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) buttonsView.setOnClickListener(playing ? pausePlayer : playListener);
		if ( playButton != null ) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if ( pauseButton != null ) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

    private void setTotalTime(String time) {
    	if ( totalTimeText == null ) {
    		totalTimeText = (TextView)findViewById(R.id.time_total);
    	}
    	if ( totalTimeText != null ) {
    		totalTimeText.setText(time);
    	}
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

	/**
	 * STOPPED and READY clear the label instead of showing text; every other status uses its own
	 * display text.
	 */
	private void setStatusText(CacheStatus status) {
		if ( statusText == null ) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
                statusText.setText("");
            else statusText.setText(status.getDisplayText(this));
        }
	}

	private void setStatusMessage(String msg) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) statusText.setText(msg);
	}

    /**
     * A known cache status takes priority over the caller's default; NONE or an unbound cache
     * gives the default. For example, a playing track whose status is DOWNLOADED is labelled
     * DOWNLOADED rather than PLAYING.
     */
    private CacheStatus resolveCacheState(String uri, CacheStatus defaultStatus) {
        CacheStatus status = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
        return status == CacheStatus.NONE ? defaultStatus : status;
    }

    //Stores the status in the cache, together with the playback position when it is known
    private void saveCacheStatus(String uri, CacheStatus status) {
        if (uri != null && audioCache != null && playlist != null) {
            int position = -1;
            if (isCurrentTrackActive()) position = audioService.getPosition();
            if (position != -1) {
                audioCache.setProgressStatus(uri, position, status);
            } else {
                audioCache.setStatus(uri, status);
            }
        }
    }

	/**
	 * Reads the saved playback position for the URI, in milliseconds, and shows it; a value of 0
	 * or less leaves the bar and time as they are.
	 */
	private void restoreDownloadProgress(String uri) {
		if ( audioCache != null ) {
			int progress = audioCache.getProgress(uri); 
			if ( progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
		        setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Returns 0 when no seek bar is found, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void updateCacheStatus(String uri) {
		if ( audioCache != null ) {
            CacheStatus status = audioCache.getStatus(uri);
            setStatusText(status);
		}
	}

    /**
     * The menu is invalidated only when the visibility actually changes, which avoids rebuilding
     * it on every state broadcast.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null
                    && trackIndex != -1
                    && isPlayingPlaylist()
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (currentVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Hides every cache item while the cache or the playlist is missing; otherwise it recomputes
     * each item's visibility. The menu is invalidated once at the end, and only if some item
     * changed.
     */
    private void updateMenuItems() {
    	boolean downloadItemDirty = false;
    	if ( audioCache == null || playlist == null ) {
    		//Hide all the cache menu items
        	if (downloadItem != null && downloadItem.isVisible()) {
        		downloadItem.setVisible(false);
        		downloadItemDirty = true;
        	}
        	if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
        		downloadItemDirty = true;
        	}
			if ( deleteItem != null && deleteItem.isVisible() )  {
				deleteItem.setVisible(false);
        		downloadItemDirty = true;
			}
    	} else {
	    	String uri = getCurrentUri();
	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean isDownloadable = item != null && item.isDownloadable() && !audioCache.isCached(uri);
	
	        if ( downloadItem != null ) {
                boolean currentVisibility = downloadItem.isVisible();
            	boolean newVisibility = isDownloadable && canDownload(uri);
            	if ( currentVisibility != newVisibility ) {
	                downloadItem.setVisible(newVisibility);
	        		downloadItemDirty = true;
	        	}
            }
            if ( cancelDownloadItem != null ) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, this shows cancel only while the status is
                // DOWNLOADING, not while QUEUED.
                boolean newVisibility = isDownloadable && audioCache != null
                        && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
	            if ( currentVisibility != newVisibility ) {
	                cancelDownloadItem.setVisible(newVisibility);
	        		downloadItemDirty = true;
	            }
            }
	        if ( deleteItem != null ) {
	        	boolean currentVisibility = deleteItem.isVisible();
	        	boolean newVisibility = item != null && item.isDownloadable() && audioCache.isCached(uri);
	        	if ( currentVisibility != newVisibility ) {
	        		deleteItem.setVisible(newVisibility);
	        		downloadItemDirty = true;
	        	}
	        }
    	}
    	if ( downloadItemDirty ) {
			supportInvalidateOptionsMenu();
    	}
    }

    /**
     * Looks the seek bar up on every call, since onStop clears the field. When the service is
     * prepared on the displayed track, it shows the live position and duration and starts
     * progressUpdater if playing; otherwise it shows the cached position for the track. It returns
     * early until both the bar and the service are available.
     */
    private void syncWithService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        boolean isCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                && audioService.currentTrackIndex == trackIndex;

        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) setTotalTime(TimeFormatter.formatTime(duration));
            else setTotalTime("0:00");

            //Finally, start a runnable to update the seek bar progress if still playing
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        } else {
            AudioItem item = null;
            if (playlist != null) item = playlist.getItem(trackIndex);
            if (audioCache != null && item != null) {
                int progress = audioCache.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else seekBar.setProgress(0);
        }
        // The listener is installed again on each sync, replacing the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBarSender, int progress, boolean fromUser) {
                // Only user drags count. On a track that is not playing, the drag still stores
                // cached progress: dragging to 60000 makes the next play send SEEK_TO 60000
                // through getSeekPosition.
                if (fromUser && audioService != null) {
                    boolean isCurrentTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                            && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (audioCache != null) {
                        audioCache.setProgress(getCurrentUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBarSender) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBarSender) {
            }
        });

        // The pause button is shown only when the service is playing and on the displayed track.
        updatePlaybackControls(audioService.isPlaying() && isCurrentTrack);
	}

    /**
     * Marks the cache entry PAUSED before sending PAUSE through startService, so the status is
     * already stored when the service's STATE_CHANGED broadcast arrives; any other track is left
     * untouched.
     */
    private void pausePlayback() {
        boolean isCurrentTrack = audioService != null
        		&& playlist != null
        		&& (playlist.isSameAs(audioService.getPlaylist()))
        		&& audioService.currentTrackIndex == trackIndex;

        if ( isCurrentTrack ) {
            if ( audioCache != null ) {
            	audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
        	Intent svcIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null, getApplicationContext(), AudioService.class); 
			startService(svcIntent);
        }
    }

    /**
     * Plays in the preferred mode; this is the listener the container uses while nothing is
     * playing.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
    		play(playMode);
			getActivityTitleForAnalytics();
       	}
    }

    /**
     * Pauses only if the service is on the displayed track, as pausePlayback checks.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
}
