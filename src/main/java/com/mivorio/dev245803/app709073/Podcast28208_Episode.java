/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * onStart fetches the playlist, loads the shown track, binds an audio playback service and an
 * audio cache service, and registers three broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. Button clicks, context menu entries and options
 * menu items call the bound services directly, or send start intents to the services when they are
 * not bound yet. Incoming broadcasts about playback state, position, downloads and cache status
 * are matched against the shown track's index or URI and then update the seek bar, time labels,
 * status text and menu item visibility. Every playback request and state check uses player type 2.
 */
package com.mivorio.dev245803.app709073;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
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

public class Podcast28208_Episode extends MivorioActivity
{
    /**
     * Shared by all instances of the activity and read only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    /**
     * While this is false, onPrepareOptionsMenu hides the download, cancel and delete items and
     * onCreateContextMenu leaves out both download entries.
     */
    private static boolean downloadEnabled = false;
    /**
     * Starts at -1 so that onCreate resolves it once through the registry; loadTrack passes it to
     * a registry name lookup.
     */
    int analyticsId = -1;
    /**
     * Position of the shown episode in playlist, with -1 meaning no track is loaded yet. It is
     * saved under the key "Track" and compared with the service's current track index to decide
     * whether the shown track is the one playing.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Fetched from the playlist manager in onStart or onNewIntent, and replaced by the service's
     * own instance in onServiceConnected when the two describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Reloaded from the preferences on each onStart; playWithSource uses it to choose between
     * streaming and downloading an uncached internet item.
     */
    private PlaybackMode playSource = PlaybackMode.STREAM;
    /**
     * Set only once onServiceConnected has a service, while serviceStarting marks a bind request
     * that is still outstanding. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a pending bind is released too.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Same pair of flags as serviceBound and serviceStarting, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Null until the matching connection delivers a service, and null again after onStop or a
     * disconnect.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created and registered in onStart only while null, then unregistered and set back to null in
     * onStop, so each receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Phase of the blinking current-time label; the blink task flips it on every tick.
     */
    private boolean blinkVisible;
    private int toolbarColor;

    /**
     * Created on the thread that constructs the activity, so the delayed status restore posted
     * after a delete runs on that thread.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Replaced by applyTintColor and used for the play and pause icons and the time, status, track
     * and date labels.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * One instance of each listener is kept so updatePlayPauseButtons can swap them on the buttons
     * container without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Captured in onCreateOptionsMenu and null before that, so updateGotoItem and
     * updateDownloadItems skip them until the menu exists.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Views looked up lazily on first use and cached; onStop clears statusText and seekBar so the
     * next start looks them up again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Callers check this result for null and then use the seekBar field directly, which is valid
     * because this call has just filled it.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Asks the cache service for the URI's status and returns the fallback when the service is
     * unbound or reports NONE. With the cache reporting STREAMING and fallback PLAYING the result
     * is STREAMING; with NONE the result is PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fromUri, CacheItem.CacheStatus fallback)
    {
        CacheItem.CacheStatus status = (audioCacheService != null)
                ? audioCacheService.getStatus(fromUri)
                : CacheItem.CacheStatus.NONE;

        return (status == CacheItem.CacheStatus.NONE) ? fallback : status;
    }

    private void applyTintColor(int color)
    {
        // -1 takes the color from the toolbar theme.
        if (color == 0xFFFFFFFF)
        {
            // If the toolbar theme attribute resolves to 0, tintColor keeps its previous value and
            // the views below are repainted with that value.
            final int tintAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (tintAttr != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tintAttr));
            }
        }
        else
        {
            tintColor = color;
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its color with tintColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(tintColor);

        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Starting the service as well as binding it lets it keep running after this activity unbinds
     * in onStop.
     */
    private void startAndBindService(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            // Marks the bind as pending so onStart does not bind a second time and onStop still
            // unbinds if the connection has not arrived yet.
            serviceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            // An already bound service produces no new onServiceConnected callback, so the seek
            // bar and buttons are refreshed here instead.
            refreshPlaybackUi();
        }
    }

    /**
     * Adds an entry only when no item with this id is present, so the same id is never added to
     * the context menu twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status field; every other status shows its own display text.
     */
    private void updateStatusText(CacheItem.CacheStatus cacheStatus)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(cacheStatus.getDisplayText(this));
            }
        }
    }

    /**
     * Does nothing without a playlist or when trackIndex is not a valid index. The playlist is
     * handed to the service before the PLAY intent, so the TRACK_INDEX extra refers to this
     * playlist. Local and asset items play at once; internet items that are downloadable and not
     * live play from the cache, stream, or start a download, depending on cache state and mode;
     * other items get no action.
     */
    private void playWithSource(PlaybackMode mode)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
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
                    if (item.isLocal() || item.isAsset())
                    {
                        // Local items are played directly without downloading.
                        Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                        // The seek bar is in milliseconds, so a bar at 90000 asks the service to
                        // start 90 seconds in; the same position is stored with the cache service
                        // so it is restored when the track is shown again.
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(item.uri, seekTo);
                        }
                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                        startAndBindService(intent);
                    }
                    else if (!item.isLiveStream() && item.isDownloadable())
                    {
                        // Internet item; play the downloaded copy, stream it or download it.
                        if (audioCacheService != null)
                        {
                            // A cached copy is played in either mode, so mode only matters for
                            // items that are not in the cache yet.
                            if (audioCacheService.isCached(item.uri))
                            {
                                Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                // If the service is already streaming this same file, the label
                                // keeps saying STREAMING rather than switching to PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                {
                                    updateStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                else
                                {
                                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                startAndBindService(intent);
                            }
                            else if (mode == PlaybackMode.STREAM)
                            {
                                Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(item.uri, seekTo);
                                // If the service is already playing this file from the cache, the
                                // label keeps saying PLAYING rather than STREAMING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                {
                                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                                }
                                else
                                {
                                    updateStatusText(CacheItem.CacheStatus.STREAMING);
                                }
                                startAndBindService(intent);
                            }
                            else if (isDownloadable(item.uri))
                            {
                                if (item.uri != null && item.uri.length() > 0)
                                {
                                    // Downloads need external storage.
                                    if (CachePreferences.isExternalStorageAvailable())
                                    {
                                        // The current seek position is stored before the download
                                        // starts so playback can resume from it once the file
                                        // arrives.
                                        audioCacheService.setProgress(item.uri, getSeekPosition());
                                        // The third argument matches the AUTOPLAY extra used on
                                        // the intent path of the download-and-play menu entry, so
                                        // playback starts once the download completes; a false
                                        // return means the download could not be started.
                                        if (!audioCacheService.download(item.uri, false, true))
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
            }
        }
    }

    /**
     * Plays the shown track using the preferred source read in onStart.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playWithSource(playSource);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the shown track is the one the service is playing; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the buttons container at the
     * matching listener so a click on it does the opposite of the current state.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        View.OnClickListener listener = (playing)
                ? pauseClickListener
                : playClickListener;

        // A click anywhere on the controls toggles playback.
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(listener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only while the cache service is bound and the URI's status is none of queued,
     * downloading, downloaded or playing; an unbound cache service gives false, so no download is
     * offered.
     */
    private boolean isDownloadable(String fromUri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            return (status != CacheItem.CacheStatus.QUEUED
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING);
        }
        return false;
    }

    /**
     * Ignores the call when there is no playlist or no item at index, leaving trackIndex as it
     * was. trackIndex is set before any view is filled, because the helpers called later read the
     * shown track through it.
     */
    private void loadTrack(int index)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;

                String titleText = item.title;
                String descriptionText = item.description;
                String dateText;
                // An empty or missing date hides the date label; a date the parser cannot read is
                // shown as its raw text.
                if (item.date != null && item.date.length() > 0)
                {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null)
                    {
                        // Formats the gap to now with minute resolution and abbreviated units and
                        // months, so a date three days back reads as a relative phrase like "3
                        // days ago" instead of a full date.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        dateText = item.date;
                    }
                }
                else
                {
                    dateText = "";
                }

                // Load the text fields.
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(titleText);
                }

                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The position is shown one-based, so index 0 in a playlist of 12 fills the
                    // string with 1 and 12.
                    String trackText = getString(R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());
                    if (textView != null)
                    {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }
                textView = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null)
                {
                    textView.setVisibility(View.GONE);
                }

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null)
                {
                    if (descriptionText != null)
                    {
                        textView.setText(descriptionText);
                    }
                    else
                    {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final TextView artistText = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status text and saved position are refreshed for the new URI so nothing from the
                // previous track remains on screen.
                updateCacheStatus(item.uri);
                restoreDownloadProgress(item.uri);

                // The item's duration is in seconds while the seek bar counts milliseconds, so a
                // 90-second item gets a maximum of 90000; refreshPlaybackUi later replaces it with
                // the service's duration when this track is prepared.
                if (item.duration > 0)
                {
                    String totalTime = TimeFormatter.formatSeconds(item.duration);
                    setTotalTimeText(totalTime);
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoItem();
                updateDownloadItems();

                // Brings the buttons, blinking and status in line with the service's current
                // state, the same way AudioServiceReceiver does on STATE_CHANGED.
                if (audioService != null)
                {
                    updatePlayPauseButtons(audioService.isPlaying());
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        refreshPlaybackUi();
                        stopBlinking();
                        // A cache status such as STREAMING or DOWNLOADED takes the place of the
                        // generic PLAYING label when the cache reports one.
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isDownloadable())
                            {
                                // Internet streams are the only "preparing" items shown in the status field.
                                if (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))
                                {
                                    // Buffering is shown only for downloadable items that are not
                                    // cached; local and cached items prepare without a label.
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                String formatTitle = getActivityTitleForAnalytics();
                String activityTitle = "Podcast (" + ActivityRegistry.getActivityName(this, analyticsId) + ")";
            }
        }
    }

    /**
     * True when the service holds this playlist, whichever of its tracks it is on.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True while the URI is queued or downloading; false when the cache service is unbound.
     */
    private boolean isDownloadPending(String fromUri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
        }
        return false;
    }

    /**
     * True only when the service holds this playlist and its current track index equals the shown
     * one.
     */
    private boolean isCurrentTrackActive()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * A null or empty URI never matches, so a broadcast without a file extra is not taken for the
     * shown track even when no track is loaded and getCurrentFileUri returns an empty string.
     */
    private boolean isCurrentFile(String fileUri)
    {
        return ((fileUri != null && fileUri.length() > 0) && fileUri.equals(getCurrentFileUri()));
    }

    private void pausePlayback()
    {
        // Only pause when the shown track is the one being played.
        if (audioService != null && playlist != null)
        {
            if (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
            {
                if (audioCacheService != null)
                {
                    // The cache entry is marked PAUSED before the PAUSE intent is sent; the
                    // buttons change later, when the service's STATE_CHANGED broadcast arrives.
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    private void setStatusText(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(text);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts at the beginning.
     */
    private int getSeekPosition()
    {
        int progress = 0;
        if (getSeekBar() != null)
        {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void updateCacheStatus(String fromUri)
    {
        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            updateStatusText(status);
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at trackIndex,
     * so the equals calls on it stay valid.
     */
    private String getCurrentFileUri()
    {
        AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
        return (item != null) ? item.uri : "";
    }

    /**
     * Only a positive saved position moves the seek bar; a saved 0 leaves the bar and time label
     * as they were.
     */
    private void restoreDownloadProgress(String fromUri)
    {
        if (audioCacheService != null)
        {
            int startPosition = audioCacheService.getProgress(fromUri);
            if (startPosition > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(startPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(startPosition));
                }
            }
        }
    }

    /**
     * The goto item is wanted when the service is on this playlist but its current index differs
     * from the shown track. The menu is invalidated only when the visibility actually changes, to
     * avoid redrawing on every broadcast.
     */
    private void updateGotoItem()
    {
        if (goToCurrentItem != null)
        {
            boolean visible = goToCurrentItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex));
            if (visible != shouldBeVisible)
            {
                goToCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    /**
     * Recomputes the download, cancel and delete items from cache state and invalidates the menu
     * at most once, only if any of them changed. Without a bound cache service or a playlist all
     * three are hidden.
     */
    private void updateDownloadItems()
    {
        boolean needsInvalidation = false;
        if (audioCacheService != null && playlist != null)
        {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Only downloadable items that are not yet cached can show download or cancel; a
            // cached item can only show delete.
            boolean needsDownload = (item != null && item.isDownloadable() && !audioCacheService.isCached(uri));

            if (downloadItem != null)
            {
                boolean showDownload = downloadItem.isVisible();
                boolean shouldShown = (needsDownload && isDownloadable(uri));

                if (showDownload != shouldShown)
                {
                    downloadItem.setVisible(shouldShown);
                    needsInvalidation = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean showCancel = cancelDownloadItem.isVisible();
                boolean shouldCancel = false;

                if (needsDownload)
                {
                    if (audioCacheService != null)
                    {
                        // Cancel is shown here only while the status is DOWNLOADING, not while
                        // QUEUED.
                        shouldCancel = (audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);
                    }
                }
                if (showCancel != shouldCancel)
                {
                    cancelDownloadItem.setVisible(shouldCancel);
                    needsInvalidation = true;
                }
            }
            if (deleteItem != null)
            {
                boolean showDelete = deleteItem.isVisible();
                boolean shouldDelete = (item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
                if (showDelete != shouldDelete)
                {
                    deleteItem.setVisible(shouldDelete);
                    needsInvalidation = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needsInvalidation = true;
            }
        }
        if (needsInvalidation)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    /**
     * Unlike getSeekBar this fills the cached field itself; the time label is reset even when no
     * seek bar is found.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on each call. For the active, prepared track it copies duration
     * and position from the service and starts the once-a-second updater while playing; otherwise
     * it shows the position saved in the cache service. It returns early while the audio service
     * is unbound.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean activePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
            boolean activeTrack = (activePlaylist &&
                    audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && activeTrack)
            {
                // Both the maximum and the position come from the service, so they share its time
                // unit.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int total = audioService.getDuration();
                if (total > 0)
                {
                    setTotalTimeText(TimeFormatter.formatTime(total));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Starts the positionUpdater loop, which reposts itself while the service
                    // keeps playing.
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
            else
            {
                AudioItem item = null;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null)
                {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // Replaces any earlier listener on each refresh. Only drags by the user act: the
            // service seeks only when this is the active track, but the position is saved either
            // way so a later play of an inactive track starts from it through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public void onProgressChanged(SeekBar seekBarChanged, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean activePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                        boolean activeTrack = (activePlaylist &&
                                audioService.currentTrackIndex == trackIndex);

                        if (activeTrack)
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBarChanged)
                {

                }

                public void onStopTrackingTouch(SeekBar seekBarChanged)
                {

                }
            });

            boolean isPlaying = audioService.isPlaying();
            // The pause button appears only when the service is playing and the track it plays is
            // the shown one.
            updatePlayPauseButtons(isPlaying && activeTrack);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Does nothing until the current-time label has been looked up; after stopping it forces
        // the label visible so a stop during a hidden phase does not leave it hidden.
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the visibility of the current time on each tick.
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        // Does nothing until the current-time label has been looked up, so blinking has no effect
        // before then.
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs while the service is playing or paused, but reposts itself only while playing, so a
     * pause ends the loop after one last update; refreshPlaybackUi starts it again. The seek bar
     * is moved only when the service is on the shown track.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean activePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
                    boolean activeTrack = (activePlaylist &&
                            audioService.currentTrackIndex == trackIndex);

                    if (activeTrack)
                    {
                        int position = audioService.getPosition();
                        if (position > 0)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // finish is called before the base class handles the back press.
        finish();
        super.onBackPressed();
    }

    /**
     * Context menu ids map as 11 download and play, 12 download, 13 cancel download, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind and 19 delete. Each handled id returns true; other ids go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        // The item ids are the ones added in onCreateContextMenu().
        switch (item.getItemId())
        {
            case 14:
            {
                // Streams even when the preferred source is download.
                playWithSource(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case 12:
            {
                // With the cache service unbound, the same download is requested by starting the
                // service with the URI and AUTOPLAY false.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;
            }

            case 13:
            {
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                result = true;
                break;
            }

            case 11:
            {
                if (audioCacheService != null)
                {
                    // Download-and-play: both paths ask the cache service to start playback when
                    // the download finishes.
                    audioCacheService.download(getCurrentFileUri(), false, true);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
                    startService(intent);
                }

                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case 15:
            {
                playWithSource(playSource);

                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case 16:
            {
                // Only pause when the shown track is the one being played.
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                result = true;
                break;
            }

            case 17:
            {
                // Stops the active playlist, whichever of its tracks is playing.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;
            }

            case 18:
            {
                if (isPlaylistActive())
                {
                    // Seeks the service's current track, which can differ from the shown one; the
                    // saved progress is reset for the playlist's current item for the same reason.
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null)
                            {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    // If the current track is shown, reset the seek bar.
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }
                }
                result = true;
                break;
            }

            case 19:
            {
                // With the cache service unbound the delete is requested through a DELETE intent
                // carrying the URI.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                result = true;
                break;
            }
        }

        if (!result)
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Podcast28208_activity_title);

        // Long presses on the play button, pause button and buttons container open the context
        // menu built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Resolved once per instance; the -1 check keeps a later onCreate call on the same
        // instance from looking it up again.
        if (analyticsId == -1)
        {
            analyticsId = ActivityRegistry.getActivityId(this, "com.mivorio.dev245803.app709073.Podcast28208");
        }

        if (savedInstanceState != null)
        {
            // The restored index stays in trackIndex, and onStart loads it once the playlist has
            // been fetched.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28208_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyTintColor take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyTintColor(0xFFFFFFFF);
    }

    /**
     * Adds only the header unless the cache service is bound and a playlist is loaded. Uncached
     * downloadable items offer download, cancel, stream, pause and stop according to cache status
     * and playback state; other items offer play, pause and stop.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null)
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null && playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                boolean needsDownload = (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFileUri()));
                if (needsDownload)
                {
                    // Download entries also require that the status is none of queued,
                    // downloading, downloaded or playing.
                    if (downloadEnabled && isDownloadable(getCurrentFileUri()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloadPending(getCurrentFileUri()))
                    {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String fromUri = getCurrentFileUri();
                    CacheItem.CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;

                    // Stream is offered only when the status shows the item is not already
                    // streaming, downloading, downloaded, playing or paused.
                    boolean showPlay = (status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED);
                    if (showPlay)
                    {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying())
                    {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else
                {
                    if (audioService != null)
                    {
                        // Play appears unless the shown track is the one the service is playing
                        // right now.
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying())
                        {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else
                    {
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                        {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }

                // Rewind is offered once the seek bar has moved from 0.
                if (seekBar != null && seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any cached URI.
                if (audioCacheService.isCached(getCurrentFileUri()))
                {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These items are kept so updateGotoItem and updateDownloadItems can change their
        // visibility later without the menu.
        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Without sharing the share item is removed entirely rather than hidden.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // Replacing the intent lets later getIntent calls in onStart see the new TRACK_INDEX.
            setIntent(intent);
            Playlist currentPlaylist = Podcast28208_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            // An intent without TRACK_INDEX keeps the shown track, though the playlist may still
            // have been replaced above.
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
            {
                loadTrack(index);
            }
        }
    }

    /**
     * Mirrors the context menu actions for the options menu ids and adds preferences, goto current
     * track and share; unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.rewind:
            {
                // Same rewind rules as context menu id 18: only when the service holds this
                // playlist, and the seek bar is reset only when the shown track is the active one.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null)
                            {
                                audioCacheService.setProgress(audioItem.uri, 0);
                            }
                        }
                    }

                    // If the current track is shown, reset the seek bar.
                    if (getSeekBar() != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                result = true;
                break;
            }

            case R.id.stop:
            {
                // Stops the active playlist, whichever of its tracks is playing.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false, false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.cancel_download:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // Loads the playlist's current track; an index of -1 means nothing is current and
                // only a message is shown.
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        loadTrack(currentIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }

            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.share:
            {
                // Builds "title (album, artist, date) uri" from the shown item, leaving out empty
                // parts. With album "42:10", empty artist and a readable date this gives "title
                // (42:10, <date>) uri"; with only a date that cannot be parsed the parentheses
                // stay empty.
                String message = "";

                String title = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String episodeTitle = audioItem.title;
                        String episodeDuration = audioItem.album;
                        String episodeBitRate = audioItem.artist;
                        String episodePubDate = audioItem.date;
                        boolean hasDuration = (episodeDuration != null && episodeDuration.length() > 0);
                        boolean hasBitRate = (episodeBitRate != null && episodeBitRate.length() > 0);
                        boolean hasPubDate = (episodePubDate != null && episodePubDate.length() > 0);

                        if (hasDuration || hasBitRate || hasPubDate)
                        {
                            episodeTitle += " (";
                            if (hasDuration)
                            {
                                episodeTitle += episodeDuration;
                                if (hasBitRate)
                                {
                                    episodeTitle += ", " + episodeBitRate;
                                }
                                if (hasPubDate)
                                {
                                    Date date = DateParser.parse(episodePubDate);
                                    if (date != null)
                                    {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasBitRate)
                            {
                                episodeTitle += episodeBitRate;
                                if (hasPubDate)
                                {
                                    Date date = DateParser.parse(episodePubDate);
                                    if (date != null)
                                    {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }

                            if (hasPubDate && !hasDuration && !hasBitRate)
                            {
                                Date date = DateParser.parse(episodePubDate);
                                if (date != null)
                                {
                                    episodeTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle += ")";
                        }
                        message = episodeTitle + " ";
                        message += audioItem.uri;
                    }
                }
                else
                {
                    // Without a playlist the activity title is shared; with a playlist but no item
                    // at trackIndex the message stays empty.
                    message = title;
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The message is placed into the listening_to string before being handed to any
                // app that accepts plain text.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(shareIntent);

                result = true;
                break;
            }
        }
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Recomputed each time the menu is prepared. The local trackIndex is the playlist's
        // current index and this.trackIndex the shown one; goto is visible when the service holds
        // this playlist, has a current track, and that track is not the shown one.
        if (goToCurrentItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                goToCurrentItem.setVisible((activePlaylist && trackIndex != -1 && trackIndex != this.trackIndex));
            }
            else
            {
                goToCurrentItem.setVisible(false);
            }
        }

        // Download items appear only when downloads are enabled and the cache service and playlist
        // are present; cancel here covers both queued and downloading URIs through
        // isDownloadPending.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean needsDownload = (item != null && item.isDownloadable() && !audioCacheService.isCached(uri));

            if (downloadItem != null)
            {
                downloadItem.setVisible(needsDownload && isDownloadable(uri));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(needsDownload && isDownloadPending(uri));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate from the saved state bundle.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The playlist is fetched only when none is held, so a playlist adopted from the service
        // stays in place across restarts.
        if (playlist == null)
        {
            playlist = Podcast28208_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast28208_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            // A track restored from saved state takes priority over the TRACK_INDEX extra of the
            // intent.
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        loadTrack(index);
                    }
                }
            }
        }

        // Reads the play mode each time the screen starts, so preference changes apply on return
        // from the preferences screen.
        playSource = PodcastPreferences.getDefaultPlayMode(this);
        // Binds only when neither bound nor pending; the flag is set before bindService so a
        // repeated onStart before the connection arrives does not bind again.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache connection uses its own pair of flags and the same rule as the audio service
        // bind.
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback state, now-playing text, position, track changes and errors from the audio
        // service.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Progress, completion, cancel and error broadcasts from the file downloader.
        if (fileDownloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Cache status, download, load, delete, cancel and error broadcasts from the cache
        // service.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Returns early while the audio service is not connected; onServiceConnected calls it
        // again once it is.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (audioCacheService != null)
        {
            // Uses the same file name that cacheConnection loads and that the LOADED broadcast is
            // filtered on; when unbound the save is requested with a SAVE_CACHE intent.
            audioCacheService.saveCache("Podcast28208_cache.dat");
        }
        else
        {
            Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME", "Podcast28208_cache.dat");
            startService(intent);
        }

        if (serviceBound || serviceStarting)
        {
            // The service fields are cleared here because unbinding does not deliver
            // onServiceDisconnected.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int statusColor)
    {
        // A header color of -1 leaves the backgrounds unchanged, while a status color of -1 makes
        // applyTintColor take the tint from the theme.
        if (headerColor != 0xFFFFFFFF)
        {
            toolbarColor = headerColor;

            final LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null)
            {
                mediaControls.setBackgroundColor(toolbarColor);
            }
            final LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(statusColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Podcast28208_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Applies state changes only when they come from player type 2, name the playlist's current
     * item, and that item is the shown track; any other state change resets the seek bar, shows
     * play and stops blinking. Position updates are matched by file URI and track changes by
     * index.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action))
            {
                // The current state for the current player.
                String stateName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // valueOf throws IllegalArgumentException when the STATE extra names no
                    // constant, and NullPointerException when it is missing.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    if (playbackState == AudioService.PlaybackState.Playing)
                    {
                        refreshPlaybackUi();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable())
                            {
                                // Internet streams are the only "preparing" items shown in the status field.
                                if (audioCacheService == null || !audioCacheService.isCached(item.uri))
                                {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto item is updated only when playback starts, since that is when the
                    // service's current index settles.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        updateGotoItem();
                    }
                }
                else
                {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action))
            {
                // Current position in the stream; shown if it belongs to the current track.
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
                boolean isCurrentFile = isCurrentFile(fileUri);
                if (isCurrentFile)
                {
                    // The position is in milliseconds, like the seek bar, and is also saved with
                    // the cache service so it survives leaving the screen.
                    int position = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now-playing text is not shown here.
            }
            else if ("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action))
            {
                // Fires when moving to a new track.
                int index = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
                // A new index is loaded only when it differs from the shown track, so the screen
                // follows the service through the playlist.
                if (index != trackIndex)
                {
                    loadTrack(index);
                }
            }
            else if ("com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action))
            {
                // Indicate the error in the status field.
                if (audioService != null)
                {
                    // The error is shown only while the audio service is bound.
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts only for the shown track's URI, updating status text, the
     * download progress bar and the download menu items.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean matchesCurrentFile = fromUri.equals(getCurrentFileUri());
                    if (matchesCurrentFile)
                    {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0);
                        // With a known total the status shows "x of y" and the bar fills in the
                        // units returned by toProgressUnits; the bar hides once progress reaches
                        // the total. With an unknown total only the byte count is shown.
                        if (totalBytes > 0)
                        {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            int prog = TimeFormatter.toProgressUnits(progressBytes);
                            int total = TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null)
                            {
                                downloadProgress = (ProgressBar)Podcast28208_Episode.this.findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null)
                            {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(prog);
                                downloadProgress.setVisibility((prog < total) ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            setStatusText(TimeFormatter.formatBytes(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateDownloadItems();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean matchesCurrentFile = fromUri.equals(getCurrentFileUri());
                    if (matchesCurrentFile)
                    {
                        // A cancelled download shows CANCELLED and hides the progress bar.
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)Podcast28208_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean matchesCurrentFile = fromUri.equals(getCurrentFileUri());
                    if (matchesCurrentFile)
                    {
                        String error = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                        // A non-empty error message from the downloader is shown in full;
                        // otherwise the generic ERROR status text is used.
                        if (error != null && error.length() > 0)
                        {
                            setStatusText(context.getString(R.string.error_message, error));
                        }
                        else
                        {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)Podcast28208_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts for the shown track's URI, except LOADED, which is matched
     * on the cache file name. Each handled case refreshes the download menu items; a finished
     * download either starts playback or is marked DOWNLOADED.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String fileUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
                if (fileUri != null && fileUri.length() > 0)
                {
                    boolean matchesCurrentFile = fileUri.equals(getCurrentFileUri());
                    if (matchesCurrentFile)
                    {
                        String statusText = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
                        if (statusText != null)
                        {
                            // valueOf throws IllegalArgumentException when the STATUS extra names
                            // no CacheStatus constant.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                            updateStatusText(status);
                            updateDownloadItems();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean matchesCurrentFile = fromUri.equals(getCurrentFileUri());
                    if (matchesCurrentFile)
                    {
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)Podcast28208_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateDownloadItems();

                        // AUTOPLAY is set by download-and-play requests; without it the file is
                        // only marked as downloaded.
                        boolean autoStartPlaying = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
                        if (autoStartPlaying)
                        {
                            Intent startPlaybackIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, Podcast28208_Episode.this.getApplicationContext(), AudioService.class);

                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                            if (fromUri != null && audioCacheService != null && playlist != null)
                            {
                                // -1 means the shown track is not the active one, so only the
                                // status is stored and any saved position is left alone.
                                int position = -1;
                                if (isCurrentTrackActive())
                                {
                                    position = audioService.getPosition();
                                }
                                if (position != -1)
                                {
                                    audioCacheService.setProgressStatus(fromUri, position, CacheItem.CacheStatus.PLAYING);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                            }

                            startPlaybackIntent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
                            startPlaybackIntent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);

                            // Starts playback of the shown track through the same start-and-bind
                            // path as playWithSource.
                            startAndBindService(startPlaybackIntent);
                        }
                        else
                        {
                            updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                            if (fromUri != null && audioCacheService != null && playlist != null)
                            {
                                int position = -1;
                                if (isCurrentTrackActive())
                                {
                                    position = audioService.getPosition();
                                }
                                if (position != -1)
                                {
                                    audioCacheService.setProgressStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean matchesCurrentFile = fromUri.equals(getCurrentFileUri());
                    if (matchesCurrentFile)
                    {
                        // The "deleted" text stays up for 4.5 seconds, after which the status
                        // reflects playback (playing, then paused) or, failing both, the cache
                        // status with NONE as the fallback. With neither service bound the text is
                        // left as it is.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Restore status appropriately.
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.NONE));
                                        }
                                    }
                                    else
                                    {
                                        if (audioCacheService != null)
                                        {
                                            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.NONE));
                                        }
                                    }
                                    updateDownloadItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast28208_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean matchesCurrentFile = fromUri.equals(getCurrentFileUri());
                    if (matchesCurrentFile)
                    {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean matchesCurrentFile = fromUri.equals(getCurrentFileUri());
                    if (matchesCurrentFile)
                    {
                        String error = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                        {
                            setStatusText(context.getString(R.string.error_message, error));
                        }
                        else
                        {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
                // Only the load of this screen's own cache file refreshes the download items.
                if (filename != null && filename.equals("Podcast28208_cache.dat"))
                {
                    // Update the download buttons.
                    updateDownloadItems();
                }
            }
            else if ("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean matchesCurrentFile = fromUri.equals(getCurrentFileUri());
                    if (matchesCurrentFile)
                    {
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    /**
     * Connection to the audio service; it reconciles this screen's playlist with the one the
     * service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // If the binder's reference yields no service, serviceBound stays false while
            // serviceStarting stays true, so onStart does not bind again until onStop clears both.
            audioService = (AudioService)binder.serviceReference.get();

            if (audioService != null)
            {
                serviceBound = true;
                refreshPlaybackUi();

                if (playlist != null)
                {
                    Playlist currentAudioServicePlaylist = audioService.getPlaylist();
                    if (currentAudioServicePlaylist != null && currentAudioServicePlaylist.size() != 0)
                    {
                        // The same playlist is swapped for the service's instance so both share
                        // one current index. A different playlist replaces the service's only when
                        // that one is not preparing, playing or paused; an empty or missing
                        // service playlist is always replaced.
                        if (playlist.isSameAs(currentAudioServicePlaylist))
                        {
                            playlist = currentAudioServicePlaylist;
                        }
                        else if (currentAudioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                currentAudioServicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                currentAudioServicePlaylist.playbackState != AudioService.PlaybackState.Paused)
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

                    supportInvalidateOptionsMenu();

                    if (audioService != null)
                    {
                        // When the service is paused on the shown track, the time label starts
                        // blinking to show the pause.
                        if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                        {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null)
                            {
                                if (item.isSameAs(audioService.getCurrentItem()))
                                {
                                    startBlinking();
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no playlist of its own the screen adopts the service's playlist only if
                    // it belongs to player type 2 and names this activity's class, either in full
                    // or through classNamePart, then shows the service's current track.
                    Playlist currentAudioServicePlaylist = audioService.getPlaylist();
                    if (currentAudioServicePlaylist != null && currentAudioServicePlaylist.size() > 0)
                    {
                        if (audioService.getPlayerType() == 2)
                        {
                            String className = Podcast28208_Episode.this.getClass().getName();
                            boolean matchesListScreen = (className.equals(currentAudioServicePlaylist.itemClassName) ||
                                    className.contains(currentAudioServicePlaylist.classNamePart));

                            if (matchesListScreen)
                            {
                                playlist = currentAudioServicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Connection to the cache service; it loads this screen's cache file and refreshes status,
     * saved position and download items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            // cacheBound is set even when the reference yields no service, so later calls still
            // see audioCacheService as null.
            cacheBound = true;
            if (audioCacheService != null)
            {
                // The cache file is loaded before any status is read, so the checks below see the
                // saved entries.
                audioCacheService.loadCache("Podcast28208_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        updateCacheStatus(item.uri);
                        if (audioService != null)
                        {
                            boolean activePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                            boolean activeTrack = (activePlaylist &&
                                    audioService.currentTrackIndex == trackIndex);

                            // For the active track the position comes from the audio service, so
                            // the saved progress is applied only to tracks that are not playing.
                            if (!activeTrack)
                            {
                                restoreDownloadProgress(item.uri);
                            }
                        }
                        else
                        {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    updateDownloadItems();
                }
            }
        }
    };
}
