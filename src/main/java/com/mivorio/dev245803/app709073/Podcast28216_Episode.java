/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart fetches the playlist from Podcast28216_PlaylistManager,
 * loads the track chosen by saved state or the TRACK_INDEX extra, binds the audio and cache
 * services and registers three broadcast receivers; onStop saves the cache file and undoes each of
 * those steps. Commands go out as direct calls on a bound service when one is connected, and as
 * startService intents otherwise. State comes back through the service-connection callbacks and
 * through broadcasts filtered to the displayed track's URI. The fields playlist, trackIndex,
 * audioService and audioCache are the shared state that every handler null-checks before touching
 * the views.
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

import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast28216_Episode extends MivorioActivity
{
	/**
	 * While this is false, onPrepareOptionsMenu hides the download, cancel and delete items, and
	 * onCreateContextMenu leaves out the download entries 11 and 12. It is static, so one value
	 * covers every instance of the screen.
	 */
	private static boolean canDownload = false;
	/**
	 * A single checker shared by all instances; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static NavigationHelper parentChecker = new NavigationHelper();
	
	private Playlist playlist;
	/**
	 * Index of the displayed episode in playlist, with -1 meaning none is loaded. Apart from state
	 * restore in onCreate, only loadTrack assigns it, and only after playlist.getItem returned an
	 * item. onSaveInstanceState keeps it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * The four menu item fields are captured in onCreateOptionsMenu and stay null until then, so
	 * every updater checks them for null first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView statusText;
	/**
	 * Flipped on every blinker tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn;
	private boolean shareEnabled = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Each tick toggles the current-time label. Nothing happens until setCurrentTime has looked
	 * the label up, because the runnable skips a null currentTimeText.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the current time text on each tick so it blinks
			if( currentTimeText != null )
			{
				if( blinkOn )
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * The STREAM default is replaced in onStart by the stored preference. The play button and
	 * context item 15 use this value, while item 14 always passes STREAM.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Created on the main thread, so the delayed status restore posted after a deletion runs where
	 * it may touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Used as the control tint until applyToolbarColor replaces it; it is kept when the theme
	 * lookup finds no toolbar theme.
	 */
	private int textColor = 0xDFFFFFFF;

	/**
	 * Resolved once in onCreate from ActivityRegistry; -1 means it has not been resolved yet.
	 */
	int podcastId = -1;
	private int toolbarSwatchColor;

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The manager is asked only when no playlist is held, so a playlist adopted from the
		// service or set by onNewIntent survives a stop/start cycle.
		if( playlist == null )
		{
			playlist = Podcast28216_PlaylistManager.getLoadedPlaylist();
			playlist = Podcast28216_PlaylistManager.getLoadedPlaylist();
		}
		if( playlist != null )
		{
			// An index already held (retained or restored in onCreate) takes precedence; the
			// intent's TRACK_INDEX is used only when nothing was loaded yet.
			if( trackIndex != -1 )
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if( intent != null )
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if( trackIndex != -1 )
					{
						loadTrack(trackIndex);
					}
				}
			}
		}
		
		// Re-read on each start, so a change made in PodcastPreferences takes effect when the user
		// returns here.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// The binding flag is set before bindService, so a second onStart before the connection
		// arrives does not bind twice. onStop also checks it, so it unbinds even when the
		// connection never completed.
		if( !audioServiceBound && !audioServiceBinding )
		{
			audioServiceBinding = true;
			Intent start = new Intent("com.mivorio.dev245803.app709073.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the value this screen uses throughout: it is assigned to
			// audioService.playerType and required on STATE_CHANGED broadcasts before they update
			// the controls.
			start.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
			bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if( !cacheServiceBound && !cacheServiceBinding )
		{
			cacheServiceBinding = true;
			Intent start = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(start, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// clears the field, so each start/stop pair registers exactly once.
		if( audioReceiver == null )
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev245803.app709073.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if( audioReceiver != null ) registerReceiver(audioReceiver, audioFilter);
		}
		
		if( downloadReceiver == null )
		{
			IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if( downloadReceiver != null ) registerReceiver(downloadReceiver, downloadFilter);
		}
		
		if( cacheReceiver == null )
		{
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if( cacheReceiver != null ) registerReceiver(cacheReceiver, cacheFilter);
		}
		
		// No service is connected yet at this point, so this call only finds the seek bar. The
		// full refresh happens again in onServiceConnected.
		refreshPlaybackUi();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Read back under the same key in onCreate; onStart then loads that track once the
		// playlist is available.
		bundle.putInt("Track", trackIndex);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Podcast28216_activity_title);

		// The play and pause buttons and their container get click listeners and also open the
		// episode context menu on long press.
		if( playButton == null ) playButton = (ImageButton)findViewById(com.mivorio.dev245803.app709073.R.id.play);
		if( playButton != null )
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if( pauseButton == null ) pauseButton = (ImageButton)findViewById(com.mivorio.dev245803.app709073.R.id.pause);
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if( buttonsView == null ) buttonsView = findViewById(com.mivorio.dev245803.app709073.R.id.buttons);
		if( buttonsView != null )
		{
			registerForContextMenu(buttonsView);
		}
		
		if( this.podcastId == -1 )
		{
			this.podcastId = ActivityRegistry.getActivityId(this, "com.mivorio.dev245803.app709073.Podcast28216");
		}

		// Only the index is restored here. playlist is normally still null at this point, so
		// onStart's trackIndex branch does the actual load.
		if( savedInstanceState != null )
		{
			trackIndex = savedInstanceState.getInt("Track");
			if( playlist != null && trackIndex != -1 )
			{
				loadTrack(trackIndex);
			}
		}
		
		if( playlist != null && trackIndex == -1 )
		{
			Intent intent = getIntent();
			if( intent != null )
			{
				int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast28216_PlaylistManager.getLoadedPlaylist();
				loadTrack(newIndex);
			}			
		}
		
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Hardware volume keys change the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// White is the sentinel that makes applyToolbarColor fall back to the toolbar theme's text
		// color until the palette swatch arrives.
		applyToolbarColor(0xFFFFFFFF);
	}
	
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int titleColor)
	{
		// A white muted color is ignored, so the controls and header keep their layout background.
		// Any other value tints both areas to match the toolbar.
		if( mutedColor != 0xffffffff )
		{
			this.toolbarSwatchColor = mutedColor;
			
			LinearLayout controlsDiv = (LinearLayout)findViewById(R.id.music_controls);
			if( controlsDiv != null )
			{
				controlsDiv.setBackgroundColor(toolbarSwatchColor);
			}
			
			LinearLayout headerDiv = (LinearLayout)findViewById(R.id.episode_header);
			if( headerDiv != null )
			{
				headerDiv.setBackgroundColor(toolbarSwatchColor);
			}
		}
		
		applyToolbarColor(titleColor);
	}
	
	/**
	 * Picks the foreground color for the controls and then applies it to the play and pause icons
	 * (SRC_IN tint) and to the time, status, track and date labels. Passing white means "use the
	 * toolbar theme's text color". If the theme attribute resolves to 0, the previous textColor is
	 * kept. For example, applyToolbarColor(0xFF202020) tints everything with that value directly.
	 */
	private void applyToolbarColor(int color)
	{
		if( color == 0xffffffff )
		{
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if( themeRes != 0 )
			{
				int themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				this.textColor = themeColor;
			}
		}
		else
		{
			this.textColor = color;
		}
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if( imageView != null ) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView)findViewById(R.id.pause);
		if( imageView != null ) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.time_current);
		if( textView != null ) textView.setTextColor(textColor);
		
		textView = (TextView)findViewById(R.id.status_text);
		if( textView != null ) textView.setTextColor(textColor);
		
		textView = (TextView)findViewById(R.id.time_total);
		if( textView != null ) textView.setTextColor(textColor);

		textView = (TextView)findViewById(R.id.track_text);
		if( textView != null ) textView.setTextColor(textColor);

		textView = (TextView)findViewById(R.id.date_text);
		if( textView != null ) textView.setTextColor(textColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev245803.app709073.R.menu.podcast_episode_options_menu, menu);

		// Captured so that updateGotoTrackItem and updateDownloadMenu can toggle visibility later
		// without holding the Menu.
		gotoTrackItem = menu.findItem(com.mivorio.dev245803.app709073.R.id.goto_current_track);
		downloadItem = menu.findItem(com.mivorio.dev245803.app709073.R.id.download);
		cancelDownloadItem = menu.findItem(com.mivorio.dev245803.app709073.R.id.cancel_download);
		deleteItem = menu.findItem(com.mivorio.dev245803.app709073.R.id.delete);
		
		// When sharing is enabled the share item is forced onto the toolbar with its icon;
		// otherwise it is removed from the menu entirely.
		if( shareEnabled )
		{
			MenuItem item = menu.findItem(com.mivorio.dev245803.app709073.R.id.share);
			if( item != null )
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( item != null )
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.mivorio.dev245803.app709073.R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch( item.getItemId() )
		{
			// Jumps the display to the playlist's current index, which the audio service advances
			// during playback. A toast explains why nothing happened when there is no current
			// track or no playlist.
			case com.mivorio.dev245803.app709073.R.id.goto_current_track:
				if( this.playlist != null )
				{
					int trackIndex = playlist.getCurrentIndex();
					if( trackIndex != -1 )
					{
						loadTrack(trackIndex);
					}
					else
					{
						Toast.makeText(this, com.mivorio.dev245803.app709073.R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, com.mivorio.dev245803.app709073.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			// Queues a download without autoplay. When the cache service is not bound, the same
			// request is sent as a DOWNLOAD intent carrying the URI, which starts the service.
			case com.mivorio.dev245803.app709073.R.id.download:
				if( audioCache != null )
				{
					audioCache.download(getCurrentUri(), false, false);
				}
				else
				{
					Intent download = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
					download.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
					startService(download);
				}
				return true;

			// Cancelling needs the bound cache service; without it the selection is consumed and
			// nothing happens.
			case com.mivorio.dev245803.app709073.R.id.cancel_download:
				if( audioCache != null )
				{
					audioCache.cancelDownload(getCurrentUri());
				}
				return true;

			case com.mivorio.dev245803.app709073.R.id.delete:
				if( audioCache != null )
				{
					audioCache.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent delete = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					delete.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
					startService(delete);
				}
				return true;

			case com.mivorio.dev245803.app709073.R.id.stop:
				if( isPlayingThisPlaylist() )
				{
					Intent stopPlayback = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopPlayback);
				}
				return true;

			// Acts only when the service holds this playlist. The saved progress that gets reset
			// belongs to the playlist's current item, which need not be the displayed track. The
			// seek bar is cleared only when the displayed track is the one playing.
			case com.mivorio.dev245803.app709073.R.id.rewind:
				if( isPlayingThisPlaylist() )
				{
					audioService.seekTo(0);
					if( audioCache != null && playlist != null )
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if( audioItem != null )
						{
							audioCache.setProgress(audioItem.uri, 0);
						}
					}
					if( getSeekBar() != null && isPlayingCurrentTrack() )
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// Builds "title (album, artist, date) uri" and leaves out empty parts. For example,
			// title "Ep 5" with album "Show", no artist and a parseable date gives "Ep 5 (Show,
			// <abbreviated date>) <uri>". The whole text is then wrapped in the listening_to
			// string.
			case com.mivorio.dev245803.app709073.R.id.share:
			{
				String detailText = "";
				String titleText = this.getTitle().toString();
				if( this.playlist != null )
				{
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if( audioItem != null )
					{
						final String title = audioItem.title;
						final String subTitle = audioItem.album;
						final String artist = audioItem.artist;
						final String dateString = audioItem.date;
						
						detailText = title;
						boolean hasSubtitle = subTitle != null && subTitle.length() > 0;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasDate = dateString != null && dateString.length() > 0;
						
						// The opening parenthesis is added only when at least one detail exists.
						// If the only detail is a date that fails to parse, the result is "title
						// ()".
						if( hasSubtitle || hasArtist || hasDate )
						{
							detailText = detailText + " (";
							if( hasSubtitle )
							{
								detailText = detailText + subTitle;
								if( hasArtist ) detailText += ", " + artist;
								if( hasDate )
								{
									Date date = DateParser.parse(dateString);
									if( date != null )
									{
										detailText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if( hasArtist )
							{
								detailText = detailText + artist;
								if( hasDate )
								{
									Date date = DateParser.parse(dateString);
									if( date != null )
									{
										detailText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if( hasDate )
							{
								Date date = DateParser.parse(dateString);
								if( date != null )
								{
									detailText = detailText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							detailText = detailText + ")";
						}
						
						detailText = detailText + " " + audioItem.uri;
					}
				}
				else
				{
					// Without a playlist, the activity title is shared instead of episode details.
					detailText = titleText;
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, detailText));
				startActivity(shareIntent);
				return true;
			}

			case com.mivorio.dev245803.app709073.R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if( gotoTrackItem != null )
		{
			if( this.playlist != null && this.audioService != null )
			{
				// The goto item is visible only when the service plays this same playlist, its
				// current index is set, and that index differs from the displayed one. For
				// example, with current index 3 and displayed track 5 it is shown; with both at 5
				// it is hidden.
				boolean isPlayingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
				int playingTrack = this.playlist.getCurrentIndex();
				
				gotoTrackItem.setVisible(isPlayingThis && playingTrack != -1 && playingTrack != this.trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Download is offered when the item can be downloaded, is not cached, and is not already
		// queued, downloading, downloaded or playing. Cancel needs a queued or active download,
		// and delete needs a cached file.
		if( canDownload && audioCache != null && playlist != null )
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(this.trackIndex);
			boolean downloadable = item != null && item.isDownloadable() && !audioCache.isCached(uri);
			if( downloadItem != null )
			{
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible(downloadable && isDownloadQueued(uri));
			}
			if( deleteItem != null )
			{
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isCached(uri));
			}
		}
		else
		{
			if( downloadItem != null )
			{
				downloadItem.setVisible(false);
			}
			if( cancelDownloadItem != null )
			{
				cancelDownloadItem.setVisible(false);
			}
			if( deleteItem != null )
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// These ids are the ones onCreateContextMenu adds with addMenuItem; the title passed there
		// tells what each one does.
		switch( item.getItemId() )
		{
			// Item 14 forces streaming regardless of the preferred mode; item 15 plays with the
			// preference read in onStart.
			case 14:
				playItem(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				return true;

			case 15:
				playItem(playbackMode);
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pausing is only sent when the service's current track is the displayed one, so a
				// long press here cannot pause some other episode.
				if( isPlayingCurrentTrack() )
				{
					pausePlayback();
				}
				return true;

			case 17:
				if( isPlayingThisPlaylist() )
				{
					Intent stopPlayback = new Intent("com.mivorio.dev245803.app709073.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopPlayback);
				}
				return true;

			// Item 18 repeats the options-menu rewind: seek the service to 0, clear the cached
			// progress of the playlist's current item, and reset the bar only when the displayed
			// track is playing.
			case 18:
				if( isPlayingThisPlaylist() )
				{
					audioService.seekTo(0);
					if( audioCache != null && playlist != null )
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if( audioItem != null )
						{
							audioCache.setProgress(audioItem.uri, 0);
						}
					}
					if( getSeekBar() != null && isPlayingCurrentTrack() )
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// Item 11 downloads with autoplay set. When the cache later broadcasts DOWNLOADED with
			// AUTOPLAY true, AudioCacheServiceReceiver starts playback of trackIndex.
			case 11:
				if( audioCache != null )
				{
					audioCache.download(getCurrentUri(), false, true);
				}
				else
				{
					Intent download = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
					download.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", true);
					startService(download);
				}
				getActivityTitleForAnalytics();
				return true;

			// Item 12 is the same download without autoplay, matching the options-menu download
			// item.
			case 12:
				if( audioCache != null )
				{
					audioCache.download(getCurrentUri(), false, false);
				}
				else
				{
					Intent download = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
					download.putExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
					startService(download);
				}
				return true;

			case 13:
				if( audioCache != null )
				{
					audioCache.cancelDownload(getCurrentUri());
				}
				return true;

			case 19:
				if( audioCache != null )
				{
					audioCache.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent delete = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					delete.putExtra("com.mivorio.dev245803.app709073.extra.FROM_URI", getCurrentUri());
					startService(delete);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * The entries depend on cache state. A downloadable but uncached item gets download, cancel,
	 * stream, pause and stop entries as they apply. A cached or non-downloadable item gets play,
	 * pause and stop. Rewind and delete are added last for either case. Nothing is added until
	 * both playlist and the cache service are present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if( menu != null )
		{
			menu.setHeaderTitle(com.mivorio.dev245803.app709073.R.string.audio_context_menu_title);
			if( audioCache != null && playlist != null )
			{
				AudioItem item = playlist.getItem(trackIndex);
				boolean downloadable = item != null && item.isDownloadable() && !audioCache.isCached(getCurrentUri());
				if( downloadable )
				{
					if( canDownload )
					{
						if( isDownloadable(getCurrentUri()) )
						{
							addMenuItem(menu, 11, com.mivorio.dev245803.app709073.R.string.audio_context_menu_download_and_play);
							addMenuItem(menu, 12, com.mivorio.dev245803.app709073.R.string.audio_context_menu_download);
						}
					}
					if( isDownloadQueued(getCurrentUri()) )
					{
						addMenuItem(menu, 13, com.mivorio.dev245803.app709073.R.string.audio_context_menu_cancel_download);
					}
					// The stream entry is left out while the cache reports streaming, downloading,
					// downloaded, playing or paused for this URI.
					if( isCacheDownloadable(getCurrentUri()) )
					{
						addMenuItem(menu, 14, com.mivorio.dev245803.app709073.R.string.audio_context_menu_stream);
					}
					if( isPlayingCurrentTrack() && audioService.isPlaying() )
					{
						addMenuItem(menu, 16, com.mivorio.dev245803.app709073.R.string.audio_context_menu_pause);
					}
					if( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) )
					{
						addMenuItem(menu, 17, com.mivorio.dev245803.app709073.R.string.audio_context_menu_stop);
					}
				}
				else if( audioService != null )
				{
					// Play appears unless this very track is playing, so a paused or stopped
					// episode can be resumed from here.
					if( !isPlayingCurrentTrack() || !audioService.isPlaying() )
					{
						addMenuItem(menu, 15, com.mivorio.dev245803.app709073.R.string.audio_context_menu_play);
					}
					if( isPlayingCurrentTrack() && audioService.isPlaying() )
					{
						addMenuItem(menu, 16, com.mivorio.dev245803.app709073.R.string.audio_context_menu_pause);
					}
					if( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) )
					{
						addMenuItem(menu, 17, com.mivorio.dev245803.app709073.R.string.audio_context_menu_stop);
					}
				}
				else if( !isPlayingCurrentTrack() || !audioService.isPlaying() )
				{
					// Reached only with audioService null. isPlayingCurrentTrack is then false, so
					// the condition holds without dereferencing the service and play is always
					// offered.
					addMenuItem(menu, 15, com.mivorio.dev245803.app709073.R.string.audio_context_menu_play);
				}
				
				// Rewind is offered only when the bar shows a position past zero, whether that
				// came from live playback or from progress saved in the cache.
				if( seekBar != null && seekBar.getProgress() > 0 )
				{
					addMenuItem(menu, 18, com.mivorio.dev245803.app709073.R.string.audio_context_menu_rewind);
				}
				
				if( audioCache.isCached(getCurrentUri()) )
				{
					addMenuItem(menu, 19, com.mivorio.dev245803.app709073.R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Adds an entry unless one with the same id exists, so a path that would add an entry twice
	 * still shows it once. The group and order are 0, so entries appear in insertion order.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId)
	{
		if( menu.findItem(itemId) == null )
		{
			menu.add(0, itemId, 0, titleId);
		}
	}

	/**
	 * True only for QUEUED or DOWNLOADING. Without a bound cache service the answer is false.
	 */
	private boolean isDownloadQueued(String uri)
	{
		if( audioCache != null )
		{
			CacheStatus status = audioCache.getStatus(uri);
			if( status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING ) return true;
		}
		return false;
	}

	/**
	 * True when the cache service is bound and the status is not streaming, downloading,
	 * downloaded, playing or paused. Unbound means false, so the stream entry needs a connection.
	 */
	private boolean isCacheDownloadable(String uri)
	{
		if( audioCache != null )
		{
			CacheStatus status = audioCache.getStatus(uri);
			if( status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED )
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Differs from isCacheDownloadable: QUEUED blocks a new download here, while STREAMING and
	 * PAUSED do not. For example, a paused stream can still be downloaded.
	 */
	private boolean isDownloadable(String uri)
	{
		if( audioCache != null )
		{
			CacheStatus status = audioCache.getStatus(uri);
			if( status == CacheStatus.QUEUED ||
					status == CacheStatus.DOWNLOADING ||
					status == CacheStatus.DOWNLOADED ||
					status == CacheStatus.PLAYING )
				return false;
			return true;
		}
		return false;
	}

	private void setStatusText(String text)
	{
		if( this.statusText == null ) statusText = (TextView)findViewById(com.mivorio.dev245803.app709073.R.id.status_text);
		if( this.statusText != null ) this.statusText.setText(text);
	}

	/**
	 * STOPPED and READY clear the label instead of showing text; every other status shows its own
	 * display text.
	 */
	private void showCacheStatus(CacheStatus status)
	{
		if( this.statusText == null ) statusText = (TextView)findViewById(com.mivorio.dev245803.app709073.R.id.status_text);
		if( this.statusText != null )
		{
			if( (status == CacheStatus.STOPPED || status == CacheStatus.READY) )
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getDisplayText(this));
			}
		}
	}

	/**
	 * Halts the blinker and forces the time label visible, and does nothing until the label has
	 * been looked up. It is called for the playing, stopped and preparing states.
	 */
	private void startBlink()
	{
		if( this.blinker != null )
		{
			if( currentTimeText != null )
			{
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts the blinker so the time label flashes; it is called for the paused state.
	 */
	private void stopBlink()
	{
		if( this.blinker != null )
		{
			blinker.start();
		}
	}

	/**
	 * An empty or null URI never matches. This matters because getCurrentUri returns "" when no
	 * track is loaded, and without the check two empty values would compare equal.
	 */
	private boolean isCurrentUri(String uri)
	{
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}

	/**
	 * Falls back to an empty string instead of null, so callers can pass the result straight to
	 * the cache service and to equals.
	 */
	private String getCurrentUri()
	{
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.uri : "";
	}

	private AudioService audioService;
	/**
	 * Bound means onServiceConnected delivered a service; binding means bindService was called and
	 * onStop still has to unbind, even before the connection arrives.
	 */
	private boolean audioServiceBound;
	private boolean audioServiceBinding;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheService audioCache;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheServiceReceiver cacheReceiver;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service object. If that reference is already
			// empty, nothing is marked bound and the UI is not refreshed.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if( audioService != null )
			{
				audioServiceBound = true;
				
				refreshPlaybackUi();

				if( playlist != null )
				{
					Playlist playingPlaylist = audioService.getPlaylist();
					// Reconciles playlists. An empty or missing service playlist takes ours. An
					// equal one replaces our copy, so both sides share one current index. A
					// different one is replaced only when it is not preparing, playing or paused,
					// so active playback of another list is not interrupted.
					if( playingPlaylist == null || playingPlaylist.size() == 0 )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					else
					{
						if( playlist.isSameAs(playingPlaylist) )
						{
							playlist = playingPlaylist;
						}
						else
						{
							if( playingPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
									playingPlaylist.playbackState != AudioService.PlaybackState.Playing &&
									playingPlaylist.playbackState != AudioService.PlaybackState.Paused )
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					}
					supportInvalidateOptionsMenu();
					if( audioService != null )
					{
						// After reconciling, a paused service positioned on the displayed episode
						// starts the blinker so the paused time flashes. The item comparison
						// confirms it is really the same episode.
						int serviceTrack = playlist.getCurrentIndex();
						AudioService.PlaybackState serviceState = audioService.state;
						if( serviceTrack == trackIndex && serviceState == AudioService.PlaybackState.Paused )
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if( currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()) )
							{
								stopBlink();
							}
						}
					}
				}
				else
				{
					// Without a playlist of our own (for example a launch with no loaded list),
					// the service's playlist is adopted when it was created by player type 2 and
					// names this activity's class. The display then jumps to its current track.
					Playlist playingPlaylist = audioService.getPlaylist();
					if( playingPlaylist != null && playingPlaylist.size() > 0 && audioService.getPlayerType() == 2 )
					{
						final String activityName = Podcast28216_Episode.this.getClass().getName();
						if( activityName.equals(playingPlaylist.itemClassName) || activityName.contains(playingPlaylist.classNamePart) )
						{
							playlist = playingPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Called when the service process dies unexpectedly; clearing the reference makes
			// every handler fall back to its no-service path.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Unlike the audio connection, this one marks itself bound before checking the
			// reference. A null service still counts as bound, so onStop unbinds it.
			audioCache = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			if( audioCache != null )
			{
				// Selects this podcast's cache file so later status, progress and isCached lookups
				// refer to these episodes. onStop saves under the same name.
				audioCache.switchCache("Podcast28216_cache.dat");
				
				if( playlist != null )
				{
					AudioItem item = playlist.getItem(trackIndex);
					if( item != null )
					{
						updateCacheStatus(item.uri);
						
						// Saved progress is applied only when the service is not on this track.
						// Otherwise the live position from the service would be overwritten by an
						// older cached value.
						boolean currentTrack = false;
						if( audioService != null )
						{
							Playlist playingPlaylist = audioService.getPlaylist();
							currentTrack = playlist.isSameAs(playingPlaylist) && audioService.currentTrackIndex == trackIndex;
						}
						
						if( !currentTrack )
						{
							updateProgressFromCache(item.uri);
						}
					}
					
					updateDownloadMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			audioCache = null;
		}
	};

	/**
	 * Moves the seek bar to the service position, then re-posts itself every 1000 ms while
	 * playback continues. The chain ends once the service is paused, stopped or gone, or the seek
	 * bar is null. Positions from another track are not shown, but the chain keeps running while
	 * the service plays.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if( seekBar != null )
			{
				if( audioService != null )
				{
					if( audioService.isPlaying() || audioService.isPaused() )
					{
						boolean currentTrack = false;
						if( playlist != null )
						{
							currentTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
						}
						if( currentTrack )
						{
							int currentPosition = audioService.getPosition();
							if( currentPosition > 0 )
							{
								seekBar.setProgress(currentPosition);
								setCurrentTime(TimeFormatter.formatTime(currentPosition));
							}
							else
							{
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}
						if( audioService.isPlaying() )
						{
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		}
	};

	/**
	 * Chooses how to start playback. Local and asset items play directly. Cached downloadable
	 * items play from cache. Uncached ones stream in STREAM mode, or otherwise get downloaded with
	 * autoplay. Each direct play sends the seek bar position as SEEK_TO and stores it as cached
	 * progress, so playback resumes where the bar points.
	 */
	private void playItem(PlaybackMode playbackMode)
	{
		if( playlist != null && playlist.isValidIndex(trackIndex) )
		{
			if( audioService != null )
			{
				// The service is handed this playlist and autoplay before any PLAY intent, so the
				// TRACK_INDEX in that intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if( item != null )
			{
				if( item.isLocal() || item.isAsset() )
				{
					Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
					// The bar's position is in the same units as the service's positions, so a bar
					// at 90000 resumes there.
					int progressTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", progressTo);
					if( audioCache != null )
					{
						audioCache.setProgress(item.uri, progressTo);
					}
					
					showCacheStatus(CacheStatus.PLAYING);
					startAudioService(intent);
				}
				else if( !item.isLiveStream() && item.isDownloadable() )
				{
					// Non-local items that are live streams or not downloadable fall through both
					// branches without starting anything.
					if( audioCache != null )
					{
						if( audioCache.isCached(item.uri) )
						{
							Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
							int progressTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", progressTo);
							audioCache.setProgress(item.uri, progressTo);

							// The status label reflects what the service is already doing for this
							// URI: a track streaming right now shows STREAMING even though a
							// cached copy now exists.
							if( audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming() )
							{
								showCacheStatus(CacheStatus.STREAMING);
							}
							else
							{
								showCacheStatus(CacheStatus.PLAYING);
							}
							startAudioService(intent);
						}
						else
						{
							if( playbackMode == PlaybackMode.STREAM )
							{
								Intent intent = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
								int progressTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev245803.app709073.extra.SEEK_TO", progressTo);
								audioCache.setProgress(item.uri, progressTo);
								
								// The reverse of the cached case: a track the service is already
								// playing from cache keeps showing PLAYING even in STREAM mode.
								if( audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() )
								{
									showCacheStatus(CacheStatus.PLAYING);
								}
								else
								{
									showCacheStatus(CacheStatus.STREAMING);
								}
								startAudioService(intent);
							}
							else if( isDownloadable(item.uri) )
							{
								String uri = item.uri;
								if( uri != null && uri.length() > 0 )
								{
									// A download needs external storage. The seek position is
									// stored first, so autoplay after the download can resume from
									// the cached progress.
									if( CachePreferences.isExternalStorageAvailable() )
									{
										audioCache.setProgress(item.uri, getSeekPosition());
										if( !audioCache.download(uri, false, true) )
										{
											Toast.makeText(this, com.mivorio.dev245803.app709073.R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, com.mivorio.dev245803.app709073.R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						Toast.makeText(this, com.mivorio.dev245803.app709073.R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Sends the command first, then binds with the same intent when not yet bound, so the first
	 * play also creates the connection. When already bound, the UI is refreshed at once instead of
	 * waiting for the connection.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		if( !audioServiceBound )
		{
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	/**
	 * Falls back to 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Requires the same playlist and the same index. isPlayingThisPlaylist below needs only the
	 * playlist, so stop and rewind work even while another episode of the list plays.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The cache status is set to PAUSED before the PAUSE intent, so the label is already correct
	 * when the STATE_CHANGED broadcast arrives.
	 */
	private void pausePlayback()
	{
		if( audioService != null && playlist != null )
		{
			boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if( currentTrack )
			{
				if( audioCache != null )
				{
					audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				Intent pauseIntent = new Intent("com.mivorio.dev245803.app709073.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	private void refreshPlaybackUi()
	{
		// Re-found on every call, because onStop clears the field. Everything after this needs a
		// connected audio service.
		seekBar = (SeekBar)findViewById(com.mivorio.dev245803.app709073.R.id.seekbar);
		if( seekBar != null && audioService != null )
		{
			boolean currentTrack = false;
			if( playlist != null )
			{
				currentTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			}

			boolean playing = false;
			// Live values are used only when the service is prepared and on the displayed track.
			// The bar's max comes from the service duration, and a duration of 0 shows "0:00".
			if( audioService.isPrepared() && currentTrack )
			{
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if( currentPosition > 0 )
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int totalTime = audioService.getDuration();
				if( totalTime > 0 )
				{
					setTotalTime(TimeFormatter.formatTime(totalTime));
				}
				else
				{
					setTotalTime("0:00");
				}

				playing = audioService.isPlaying();
				if( playing )
				{
					// This post and the one inside progressUpdater are the only places the
					// one-second update chain starts.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if( playlist != null )
				{
					item = playlist.getItem(trackIndex);
				}
				// When the service is on another track or not prepared, the bar shows the cached
				// resume point instead. For example, a stored 125000 puts the bar there and
				// formats the time from it.
				if( audioCache != null && item != null )
				{
					int progressValue = audioCache.getProgress(item.uri);
					if( progressValue > 0 )
					{
						seekBar.setProgress(progressValue);
						setCurrentTime(TimeFormatter.formatTime(progressValue));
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

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onStartTrackingTouch(SeekBar seekBar)
				{

				}

				public void onStopTrackingTouch(SeekBar seekBar)
				{

				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags act. The service seeks only when this is its current track,
					// while the label and cached progress always follow the drag. That way a later
					// play resumes at the chosen point.
					if( fromUser )
					{
						if( audioService != null )
						{
							boolean currentTrack = false;
							if( playlist != null )
							{
								currentTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
							}
							if( currentTrack )
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
							if( audioCache != null )
							{
								audioCache.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}
			});

			// The pause button shows only while the service plays this very track.
			updatePlayPauseButtons(audioService.isPlaying() && currentTrack);
		}
	}

	private final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			playItem(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Shows exactly one of play and pause, and redirects clicks on the whole button area to the
	 * matching listener. Views are looked up lazily because this can run before onCreate's lookups
	 * have found them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if( playButton == null ) playButton = (ImageButton)findViewById(com.mivorio.dev245803.app709073.R.id.play);
		if( pauseButton == null ) pauseButton = (ImageButton)findViewById(com.mivorio.dev245803.app709073.R.id.pause);
		if( buttonsView == null ) buttonsView = findViewById(com.mivorio.dev245803.app709073.R.id.buttons);
		if( buttonsView != null )
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if( playButton != null ) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if( pauseButton != null ) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Clears both the bar and the time label; used when the service reports STOPPED or is not on
	 * this track.
	 */
	private void resetProgress()
	{
		if( seekBar == null ) seekBar = (SeekBar)findViewById(com.mivorio.dev245803.app709073.R.id.seekbar);
		if( seekBar != null ) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private SeekBar getSeekBar()
	{
		if( seekBar == null ) seekBar = (SeekBar)findViewById(com.mivorio.dev245803.app709073.R.id.seekbar);
		return seekBar;
	}

	private void setCurrentTime(String time)
	{
		if( this.currentTimeText == null ) currentTimeText = (TextView)findViewById(com.mivorio.dev245803.app709073.R.id.time_current);
		if( this.currentTimeText != null ) this.currentTimeText.setText(time);
	}

	private void setTotalTime(String time)
	{
		if( this.totalTimeText == null ) totalTimeText = (TextView)findViewById(com.mivorio.dev245803.app709073.R.id.time_total);
		if( this.totalTimeText != null ) this.totalTimeText.setText(time);
	}

	/**
	 * Switches the screen to the item at newIndex. An index with no item changes nothing, not even
	 * trackIndex. The method fills title, position, relative date and description, restores cache
	 * status and progress, and sets the bar range from the item duration. It then mirrors the
	 * service's playback state on the controls and status label.
	 */
	private void loadTrack(int newIndex)
	{
		if( playlist != null )
		{
			AudioItem item = playlist.getItem(newIndex);
			if( item != null )
			{
				trackIndex = newIndex;

				final String title = item.title;
				final String fileSubtitle = item.description;
				String dateString = item.date;
				// Dates become relative spans with minute resolution measured from now, such as an
				// abbreviated "2 days ago". An unparseable date keeps its raw text.
				if( dateString != null && dateString.length() > 0 )
				{
					Date date = DateParser.parse(dateString);
					Date now = new Date();
					if( date != null )
					{
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
				}
				else
				{
					dateString = "";
				}

				TextView textView = (TextView)findViewById(R.id.title_text);
				if( textView != null ) textView.setText(title);

				textView = (TextView)findViewById(R.id.track_text);
				if( trackIndex != -1 && playlist != null )
				{
					// Shown one-based: trackIndex 0 in a 12-item list displays with arguments 1
					// and 12.
					String textValue = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
					if( textView != null )
					{
						textView.setText(textValue);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView)findViewById(R.id.date_text);
				if( dateString != null && dateString.length() > 0 )
				{
					if( textView != null )
					{
						textView.setText(dateString);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else if( textView != null )
				{
					textView.setVisibility(View.GONE);
				}

				textView = (TextView)findViewById(R.id.description_text);
				if( textView != null )
				{
					// A null description shows the no_description string; an empty one is shown as
					// empty text.
					if( fileSubtitle != null )
					{
						textView.setText(fileSubtitle);
					}
					else
					{
						textView.setText(getString(R.string.no_description));
					}
				}

				boolean hasArtistDetails = false;
				TextView artistTextView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				textView = (TextView)findViewById(R.id.artist_text);

				String artistValue = "";
				
				hasArtistDetails = artistValue.length() > 0;
				if( hasArtistDetails )
				{
					if( artistTextView != null )
					{
						artistTextView.setVisibility(View.VISIBLE);
					}
					if( artistLineView != null )
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if( textView != null )
					{
						textView.setText(artistValue);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( artistTextView != null )
					{
						artistTextView.setVisibility(View.GONE);
					}
					if( artistLineView != null )
					{
						artistLineView.setVisibility(View.GONE);
					}
					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);
				updateProgressFromCache(item.uri);
				// item.duration is taken in seconds: formatSeconds formats it, and the bar max is
				// that value times 1000. For example, 1800 gives a max of 1,800,000, matching the
				// positions used elsewhere.
				final int runningTime = item.duration;
				if( runningTime > 0 )
				{
					setTotalTime(TimeFormatter.formatSeconds(runningTime));
					if( getSeekBar() != null )
					{
						seekBar.setMax(runningTime * 1000);
					}
				}
				updateGotoTrackItem();
				updateDownloadMenu();

				// The pause button here follows only isPlaying, not whether this is the service's
				// track. The later STATE_CHANGED and refresh paths narrow it to the current track.
				if( audioService != null )
				{
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if( state == AudioService.PlaybackState.Playing )
					{
						refreshPlaybackUi();
						startBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if( state == AudioService.PlaybackState.Paused )
					{
						stopBlink();
						showCacheStatus(CacheStatus.PAUSED);
					}
					else if( state == AudioService.PlaybackState.Stopped )
					{
						resetProgress();
						startBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if( state == AudioService.PlaybackState.Preparing )
					{
						startBlink();
						// During preparation, a downloadable item that is not cached is being
						// fetched, so the label says buffering. Cached or local items keep their
						// existing status text.
						AudioItem fileItem = playlist.getItem(trackIndex);
						if( fileItem != null && fileItem.isDownloadable() )
						{
							Boolean cached = false;
							if( audioCache != null ) cached = audioCache.isCached(fileItem.uri);
							if( !cached )
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				
				getActivityTitleForAnalytics();
				String location = "Podcast ("+ ActivityRegistry.getActivityName(this, podcastId) + ")";
			}
		}
	}

	/**
	 * Changes the item only when its visibility must flip, and then invalidates the menu. Without
	 * that check every track load would rebuild the menu. It hides the item when the playlist's
	 * current index equals the displayed track.
	 */
	private void updateGotoTrackItem()
	{
		if( this.gotoTrackItem != null )
		{
			boolean visible = this.gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist();
			shouldBeVisible = shouldBeVisible && (this.playlist != null && this.playlist.getCurrentIndex() == trackIndex ? false : true);
			if( visible != shouldBeVisible )
			{
				this.gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu to the captured items, without
	 * needing the Menu. The menu is invalidated only when something changed. Without a cache
	 * service or playlist, all three items are hidden.
	 */
	private void updateDownloadMenu()
	{
		if( audioCache != null && playlist != null )
		{
			boolean menuChanged = false;
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && item.isDownloadable() && !audioCache.isCached(uri);
			if( downloadItem != null )
			{
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = downloadable && isDownloadable(uri);
				if( visible != shouldBeVisible )
				{
					menuChanged = true;
					downloadItem.setVisible(shouldBeVisible);
				}
			}
			if( cancelDownloadItem != null )
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Here only an active DOWNLOADING status shows the cancel item.
				boolean shouldBeVisible = downloadable && (audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING);
				if( visible != shouldBeVisible )
				{
					menuChanged = true;
					cancelDownloadItem.setVisible(shouldBeVisible);
				}
			}
			if( deleteItem != null )
			{
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isDownloadable() && audioCache.isCached(uri);
				if( visible != shouldBeVisible )
				{
					menuChanged = true;
					deleteItem.setVisible(shouldBeVisible);
				}
			}
			if( menuChanged )
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			boolean menuChanged = false;
			if( downloadItem != null && downloadItem.isVisible() )
			{
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
			{
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if( deleteItem != null && deleteItem.isVisible() )
			{
				deleteItem.setVisible(false);
				menuChanged = true;
			}
			if( menuChanged )
			{
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies only a positive saved position. A zero or missing value leaves the bar as it was, so
	 * a just-loaded track may keep the previous bar value until something resets it.
	 */
	private void updateProgressFromCache(String uri)
	{
		if( audioCache != null )
		{
			int progress = audioCache.getProgress(uri);
			if( progress > 0 )
			{
				if( getSeekBar() != null )
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	private void updateCacheStatus(String uri)
	{
		if( audioCache != null )
		{
			CacheStatus status = audioCache.getStatus(uri);
			showCacheStatus(status);
		}
	}

	/**
	 * NONE from the cache, or having no cache service at all, yields the caller's fallback. For
	 * example, an uncached track that starts playing shows PLAYING, while a cached one shows
	 * whatever status the cache keeps for it.
	 */
	private CacheStatus resolveCacheState(String fileUri, CacheStatus alternateState)
	{
		CacheStatus status = audioCache != null ? audioCache.getStatus(fileUri) : CacheStatus.NONE;
		return status == CacheStatus.NONE ? alternateState : status;
	}

	/**
	 * Mirrors audio service broadcasts onto the controls. State changes apply only when they
	 * concern this screen's player type and the displayed episode. Position updates apply only to
	 * the current URI. A track change reloads the screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "com.mivorio.dev245803.app709073.broadcast.STATE_CHANGED".equals(action) )
			{
				final String state = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709073.extra.CURRENT_ITEM");

				// All conditions must hold: player type 2, the playlist's current index equal to
				// the displayed index, and the broadcast item equal to the playlist's current
				// item. Any other state change resets the controls below.
				if( playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()) )
				{
					AudioService.PlaybackState status = Enum.valueOf(AudioService.PlaybackState.class, state);
					updatePlayPauseButtons(status == AudioService.PlaybackState.Playing);

					if( status == AudioService.PlaybackState.Playing )
					{
						refreshPlaybackUi();
						startBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
					}
					else if( status == AudioService.PlaybackState.Paused )
					{
						stopBlink();
						showCacheStatus(CacheStatus.PAUSED);
					}
					else if( status == AudioService.PlaybackState.Stopped )
					{
						resetProgress();
						startBlink();
						showCacheStatus(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
					}
					else if( status == AudioService.PlaybackState.Preparing )
					{
						startBlink();
						AudioItem item = playlist.getItem(trackIndex);
						if( item != null && item.isDownloadable() )
						{
							Boolean cached = false;
							if( audioCache != null ) cached = audioCache.isCached(item.uri);
							if( !cached )
							{
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					if( AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing )
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					// A state change for another track or player clears the bar, shows play and
					// halts the blinker, so this screen never shows a position that belongs to
					// something else.
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if( "com.mivorio.dev245803.app709073.broadcast.POSITION_CHANGED".equals(action) )
			{
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
				// Positions are matched by URI instead of index. Each matching update is also
				// written to the cache, so the resume point survives when the service later stops.
				if( isCurrentUri(fileName) )
				{
					int progressValue = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.SEEK_POSITION", 0);
					if( getSeekBar() != null )
					{
						seekBar.setProgress(progressValue);
						setCurrentTime(TimeFormatter.formatTime(progressValue));
					}
					if( audioCache != null )
					{
						audioCache.setProgress(fileName, progressValue);
					}
				}
			}
			else if( "com.mivorio.dev245803.app709073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				// Now-playing text is not shown on this screen.
			}
			else if( "com.mivorio.dev245803.app709073.broadcast.TRACK_CHANGED".equals(action) )
			{
				int currentTrack = intent.getIntExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", -1);
				// Following the service to its new track keeps the screen on the playing episode.
				// A repeat broadcast for the displayed index is ignored.
				if( currentTrack != trackIndex )
				{
					loadTrack(currentTrack);
				}
			}
			else if( "com.mivorio.dev245803.app709073.broadcast.ERROR".equals(action) )
			{
				// Playback errors are shown only while connected to the service.
				if( audioService != null )
				{
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reflects file-download progress, cancellation and errors for the displayed URI only;
	 * broadcasts for other URIs return early.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "com.mivorio.dev245803.app709073.FileDownloader.broadcast.PROGRESS".equals(action) )
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if( uri == null || uri.length() == 0 || !uri.equals(getCurrentUri()) ) return;

				long progress = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.mivorio.dev245803.app709073.extra.TOTAL_BYTES", 0);
				// With a known total the label shows "x of y" and the progress bar tracks both
				// values, scaled by toProgressUnits. The bar hides once progress reaches the
				// total. Without a total only the byte count is shown.
				if( totalBytes > 0 )
				{
					setStatusText(TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
					int progressValue = TimeFormatter.toProgressUnits(progress);
					int totalValue = TimeFormatter.toProgressUnits(totalBytes);
					if( downloadProgress == null ) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if( downloadProgress != null )
					{
						downloadProgress.setMax(totalValue);
						downloadProgress.setProgress(progressValue);
						downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
					}
				}
				else
				{
					setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}

				updateDownloadMenu();
			}
			else if( "com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action) )
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if( uri == null || uri.length() == 0 || !uri.equals(getCurrentUri()) ) return;

				showCacheStatus(CacheStatus.CANCELLED);
				if( downloadProgress == null ) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				if( downloadProgress != null )
				{
					downloadProgress.setVisibility(View.GONE);
				}
				updateDownloadMenu();
			}
			else if( "com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action) )
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if( uri == null || uri.length() == 0 || !uri.equals(getCurrentUri()) ) return;

				// A message from the downloader is shown verbatim inside error_message; without
				// one, the generic ERROR status text is used.
				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
				if( errorMessage != null && errorMessage.length() > 0 )
				{
					setStatusText(context.getString(R.string.error_message, errorMessage));
				}
				else
				{
					showCacheStatus(CacheStatus.ERROR);
				}

				if( downloadProgress == null ) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				if( downloadProgress != null )
				{
					downloadProgress.setVisibility(View.GONE);
				}
				updateDownloadMenu();
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts. Except for LOADED, which checks the cache file name,
	 * each branch first requires the broadcast URI to equal the displayed one.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if( "com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED".equals(action) )
			{
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILENAME");
				// Only this podcast's cache file counts as loaded. Another screen's cache load
				// does not refresh this menu.
				if( fileName != null && fileName.equals("Podcast28216_cache.dat") )
				{
					updateDownloadMenu();
				}
			}
			else if( "com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING".equals(action) )
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if( uri == null || uri.length() == 0 || !uri.equals(getCurrentUri()) ) return;

				updateDownloadMenu();
			}
			else if( "com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if( uri == null || uri.length() == 0 || !uri.equals(getCurrentUri()) ) return;

				if( downloadProgress == null ) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
				if( downloadProgress != null )
				{
					downloadProgress.setVisibility(View.GONE);
				}
				updateDownloadMenu();
				final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev245803.app709073.extra.AUTOPLAY", false);
				// With AUTOPLAY set (item 11 or playItem's download path), a finished or
				// already-cached download starts playback of the displayed track. Otherwise it is
				// only marked DOWNLOADED.
				if( autoPlay )
				{
					Intent play = new Intent("com.mivorio.dev245803.app709073.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					CacheStatus statusToSet = CacheStatus.PLAYING;
					showCacheStatus(statusToSet);
					if( uri != null && audioCache != null && playlist != null )
					{
						// If the service is already on this track, its live position is stored
						// together with the new status so the resume point is kept. Otherwise only
						// the status changes.
						int playPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if( playPosition != -1 )
						{
							audioCache.setProgressStatus(uri, playPosition, statusToSet);
						}
						else
						{
							audioCache.setStatus(uri, statusToSet);
						}
					}
					// No SEEK_TO is added here, unlike in playItem.
					play.putExtra("com.mivorio.dev245803.app709073.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev245803.app709073.extra.PLAYER_TYPE", 2);
					startAudioService(play);
				}
				else
				{
					CacheStatus statusToSet = CacheStatus.DOWNLOADED;
					showCacheStatus(statusToSet);
					if( uri != null && audioCache != null && playlist != null )
					{
						int playPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
						if( playPosition != -1 )
						{
							audioCache.setProgressStatus(uri, playPosition, statusToSet);
						}
						else
						{
							audioCache.setStatus(uri, statusToSet);
						}
					}
				}
			}
			else if( "com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED".equals(action) )
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if( uri == null || uri.length() == 0 || !uri.equals(getCurrentUri()) ) return;

				setStatusText(context.getString(R.string.status_deleted));
				// The "deleted" text stays for 4500 ms. After that the runnable replaces it with
				// the service's playing or paused state, or the cache status, and refreshes the
				// download menu.
				if( handler != null )
				{
					final Runnable r = new Runnable()
					{
						public void run()
						{
							if( audioService != null )
							{
								if( audioService.isPlaying() )
								{
									showCacheStatus(CacheStatus.PLAYING);
								}
								else if( audioService.isPaused() )
								{
									showCacheStatus(CacheStatus.PAUSED);
								}
								else if( audioCache != null )
								{
									showCacheStatus(audioCache.getStatus(getCurrentUri()));
								}
							}
							else if( audioCache != null )
							{
								showCacheStatus(audioCache.getStatus(getCurrentUri()));
							}
							updateDownloadMenu();
						}
					};

					handler.postDelayed(r, 4500);
				}
				Toast.makeText(Podcast28216_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
			else if( "com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED".equals(action) )
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if( uri == null || uri.length() == 0 || !uri.equals(getCurrentUri()) ) return;

				showCacheStatus(CacheStatus.CANCELLED);
				updateDownloadMenu();
			}
			else if( "com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR".equals(action) )
			{
				String uri = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FROM_URI");
				if( uri == null || uri.length() == 0 || !uri.equals(getCurrentUri()) ) return;

				String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE");
				if( errorMessage != null && errorMessage.length() > 0 )
				{
					setStatusText(context.getString(R.string.error_message, errorMessage));
				}
				else
				{
					showCacheStatus(CacheStatus.ERROR);
				}
				updateDownloadMenu();
			}
			else if( "com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
			{
				String fileName = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.FILE");
				if( fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri()) )
				{
					String statusString = intent.getStringExtra("com.mivorio.dev245803.app709073.extra.STATUS");
					if( statusString != null )
					{
						// The STATUS extra must be the exact name of a CacheStatus constant for
						// valueOf to succeed.
						CacheStatus status = Enum.valueOf(CacheStatus.class, statusString);
						showCacheStatus(status);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Saves the cache while the service is still bound, and sends a SAVE_CACHE intent when it is
	 * not. Then it releases every connection and receiver taken in onStart. The view fields are
	 * cleared so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if( audioCache != null )
		{
			audioCache.saveCache("Podcast28216_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev245803.app709073.extra.FILENAME", "Podcast28216_cache.dat");
			startService(intent);
		}

		// Unbinding also covers a binding still in progress. Clearing both flags lets the next
		// onStart bind again.
		if( audioServiceBound || audioServiceBinding )
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		if( cacheServiceBound || cacheServiceBinding )
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}
		
		if( audioReceiver != null )
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if( downloadReceiver != null )
		{
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if( cacheReceiver != null )
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// statusText and seekBar are looked up again on first use after the next start.
		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * Adopts the manager's current playlist when one exists, and keeps the old one otherwise. A
	 * missing or -1 TRACK_INDEX leaves the displayed episode unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if( intent != null )
		{
			setIntent(intent);
			Playlist newPlaylist = Podcast28216_PlaylistManager.getLoadedPlaylist();
			if( newPlaylist != null )
			{
				playlist = newPlaylist;
			}
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if( newIndex != -1 )
			{
				loadTrack(newIndex);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(com.mivorio.dev245803.app709073.R.layout.audio_episode_main);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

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
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast28216_activity_title);
	}

	/**
	 * finish is called before the superclass handles back, so the screen always closes even if the
	 * base class would do something else.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	/**
	 * The "material" argument is passed through to the shared NavigationHelper.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
