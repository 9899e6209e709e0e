/*
 * Android service that tracks cached audio per URI and delegates the heavy work to three other
 * services: FileDownloader fetches files, AudioCacheSaver writes the whole cache map to a file,
 * and AudioCacheLoader reads one back. Each is started with startService, and each answers with a
 * broadcast that one of three receivers, registered in onCreate, turns into an AudioCache
 * broadcast for the rest of the app. The current map lives in one field, so every CacheStore call
 * forwards to it. savingFile, loadingFile and pendingFile track which cache file is in flight, so
 * switching files means saving the old one, then loading the new one once the saver answers.
 * Clients either bind through ServiceBinder or send action intents to onStartCommand.
 */
package com.mivorio.dev245803.app709073;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by forwarding each call to the current map, so bound clients and the
 * receivers act on one shared map.
 */
public class AudioCacheService extends Service implements CacheStore {
	
	/**
	 * Extra keys shared by the intents this service sends and the ones its receivers read;
	 * FROM_URI is the key that finds an item in the cache.
	 */
	private static final String EXTRA_FROM_URI = "com.mivorio.dev245803.app709073.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev245803.app709073.extra.TO_PATH";
	public static final String EXTRA_FILE = "com.mivorio.dev245803.app709073.extra.FILE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709073.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev245803.app709073.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app709073.extra.AUDIO_CACHE";
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app709073.extra.STATUS";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev245803.app709073.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev245803.app709073.extra.AUTOPLAY";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev245803.app709073.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev245803.app709073.extra.UNACCEPTABLE_MIME_TYPES";
	
	/**
	 * Single in-process observer; it gets the same status changes that go out as STATUS_CHANGE
	 * broadcasts, and setting a new one replaces the old.
	 */
	private CacheListener listener;
	/**
	 * Set when a load or save request is sent and cleared when its result or onCreate/onDestroy
	 * resets it.
	 */
	private boolean loading;
	private boolean saving;
	
	/**
	 * Name of the cache file whose map is now in use; empty means nothing loaded yet, which makes
	 * switchCache load directly instead of saving first.
	 */
	private String loadedFile = "";
	/**
	 * Names of the files with a request in flight; receivers drop results for any other name, and
	 * saveCache/loadCache drop a repeat request for the same name.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * File to load once the current save finishes; switchCache sets it and the saver receiver
	 * consumes it.
	 */
	private String pendingFile = "";
	
	/**
	 * Starts as an empty map, is replaced whole by the map in a LOADED broadcast, and is null
	 * after onDestroy.
	 */
	private CacheStore cache = new AudioCacheMap();
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The filename check drops results from loads that are no longer the current
				// request.
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					// The loaded map replaces the current one, so any unsaved changes to the old
					// map are lost unless they were saved first, which switchCache arranges.
					cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					// The new map comes without the listener onCreate attached, so it is attached
					// again here; without it, status changes on the loaded map would reach neither
					// broadcasts nor the listener.
					cache.setListener(new CacheListener() {
						@Override
						public void onStatusChanged(String uri, CacheStatus status) {
							broadcastStatus(uri, status);
							if (listener != null) {
								listener.onStatusChanged(uri, status);
							}
						}
					});	
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {					
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFile)) {
					// The no-argument form sends ERROR with an empty FROM_URI, since a load error
					// concerns no single item.
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * Every save outcome, including cancel and error, releases the pending load, so a switch
	 * finishes even if saving failed. Example: loadedFile "a.dat", switchCache("b.dat") sets
	 * pendingFile "b.dat" and saves a.dat; on SAVED, savingFile clears and loadCache("b.dat")
	 * runs.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {					
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						// loadCache clears pendingFile only when the names match; this clears it
						// in every case.
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {					
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev245803.app709073.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Download results for URIs absent from the current map are ignored, for example downloads
	 * started before the cache was switched.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// Changing the status also fires the map's listener, so a STATUS_CHANGE
					// broadcast goes out as well as the DOWNLOADING one.
					cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// The completed flag is set before the status, so anything reacting to the
					// DOWNLOADED status change already sees it set.
					cache.setCompleted(fromUri, true);
					cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					// The autoplay flag from the original request comes back from the downloader
					// and is passed on to receivers.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(fromUri, toPath, autoplay);
				}
			} else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			} else if ("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheStatus.ERROR);
					// With a non-empty message the ERROR broadcast carries it; otherwise only the
					// URI is sent.
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null && message.length() > 0) {
						broadcastError(fromUri, message);
					} else {
						broadcastError(fromUri);
					}
				}
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * These CacheStore methods forward to the map; after onDestroy nulls it they return defaults:
	 * an empty item, "", false, -1 progress or NONE status.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}
	
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;	
	}
	
	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}
	
	@Override
	public final void setProgressStatus(String uri, int progress, CacheStatus status) {
		if (cache != null) {
			cache.setProgressStatus(uri, progress, status);
		}
	}
	
	@Override
	public final void setStatus(String uri, CacheStatus status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}
	
	@Override
	public final void setFilePath(String uri, String path) {
		if (cache != null) {
			cache.setFilePath(uri, path);
		}
	}
	
	@Override
	public final void setCompleted(String uri, boolean isCompleted) {
		if (cache != null) {
			cache.setCompleted(uri, isCompleted);
		}
	}
	
	@Override
	public final boolean contains(String uri) {
		return cache != null ? cache.contains(uri) : false;
	}
	
	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}
	
	@Override
	public final int getProgress(String uri) {
		return cache != null ? cache.getProgress(uri) : -1;
	}
	
	@Override
	public final CacheStatus getStatus(String uri)  {
		return cache != null ? cache.getStatus(uri) : CacheStatus.NONE;
	}
	
	@Override
	public final String getFilePath(String uri)  {
		return cache != null ? cache.getFilePath(uri) : "";
	}
	
	@Override
	public final String getFileName(String uri)  {
		return cache != null ? cache.getFileName(uri) : "";
	}
	
	@Override
	public final String createFilePath(String uri)  {
		return cache != null ? cache.createFilePath(uri) : "";
	}
	
	/**
	 * Returns true if the file is already cached on disk or a download request was sent, false for
	 * a null or empty uri, a null map or unavailable external storage. Progress and the result
	 * arrive later through the downloader receiver.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay) {
		if (cache != null && uri != null && uri.length() > 0) {
			// A cached item whose file has gone missing falls through and is downloaded again;
			// with overwrite set, the cached file is never reused.
			if (!overwrite && cache.isCached(uri)) {
				String toPath = cache.getFilePath(uri);
				if (new File(toPath).exists()) {
					cache.setStatus(uri, CacheStatus.READY);
					broadcastAlreadyInCache(uri, toPath, autoplay);
					return true;
				}
			}	
			// Status goes to QUEUED first so cancelDownload can stop the request before the
			// downloader reports DOWNLOADING.
			if (CachePreferences.isExternalStorageAvailable()) {
				cache.setStatus(uri, CacheStatus.QUEUED);
				// The cache directory is created before the path is built, so the downloader can
				// write to it.
				new File(cache.getCacheDirPath()).mkdirs();
				String filePath = cache.createFilePath(uri);
				cache.setFilePath(uri, filePath);
				Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				intent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> mimes = new ArrayList<String>();
				mimes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimes);
				startService(intent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sends the whole map as a parcelable extra; the cast requires the current map to be an
	 * AudioCacheMap. The result arrives in AudioCacheSaverReceiver.
	 */
	final void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
			intent.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFile = filename;
			startService(intent);
		}
	}
	
	/**
	 * Only the filename is sent; the loaded map comes back in the LOADED broadcast handled by
	 * AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFile = filename;
			startService(intent);
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Returns true once the item is cached and storage is available, before deletion finishes; the
	 * result arrives later as a DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String uri) {
		if (cache != null && uri != null && uri.length() > 0 && CachePreferences.isExternalStorageAvailable() && cache.isCached(uri)) {
			final String path = cache.getFilePath(uri);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						public void onDeleted(boolean success) {
							// On success the item stays in the map as READY with completed
							// cleared, so it can be downloaded again.
							if (success) {
								cache.setCompleted(uri, false);
								cache.setStatus(uri, CacheStatus.READY);
								broadcastDeleted(uri, path);
							} else {
								broadcastError(uri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					// A file already gone from disk resets the item at once and sends no DELETED
					// broadcast.
					cache.setCompleted(uri, false);
					cache.setStatus(uri, CacheStatus.READY);
				}
			}
			return true;
		}	
		return false;
	}
	
	// Saves the current cache first when a different cache file is requested; the new one is loaded once saving ends.
	public final void switchCache(String filename) {
		// Three cases: nothing loaded means load directly; a different file means save, then load;
		// the same file drops any switch still pending.
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);			
			} else if (!filename.equals(loadedFile)) {
				pendingFile = filename;
				saveCache(loadedFile);
			} else {
				// Asking again for the file already in use cancels an earlier switch. Example:
				// loaded "a.dat", switchCache("b.dat"), then switchCache("a.dat") before the save
				// ends, so nothing is loaded afterwards.
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled; the status becomes CANCELLED only when the
	 * downloader broadcasts CANCELLED back.
	 */
	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheStatus status = cache.getStatus(uri);
			if (status == CacheStatus.QUEUED  ||  status == CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev245803.app709073.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				startService(intent);
			}
		}
	}
	
	/**
	 * Each broadcast below is an app-wide sendBroadcast with CATEGORY_DEFAULT.
	 */
	final void broadcastAlreadyInCache(String uri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(String uri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String uri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	/**
	 * The status goes out as its enum name, and the URI under EXTRA_FILE rather than
	 * EXTRA_FROM_URI.
	 */
	final void broadcastStatus(String uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, uri);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloading(String fromUrl, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUrl);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	
	
	final void broadcastError(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		sendBroadcast(intent);
	}
	
	/**
	 * Used both for download failures with a server message and for failed deletes with a
	 * localized text.
	 */
	final void broadcastError(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app709073.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FROM_URI, uri);
		sendBroadcast(intent);
	}
	
	final void broadcastError() {
		broadcastError("");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this service as a CacheStore.
		return new ServiceBinder<CacheStore>(this);
	}
	
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate() {
		// An empty sentinel map is replaced so status changes have a real map to work on.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String uri, CacheStatus status) {
				broadcastStatus(uri, status);
				if (listener != null) {
					listener.onStatusChanged(uri, status);
				}
			}
		});	
		// Each receiver is registered only while its field is null, so a second onCreate doesn't
		// register twice; onDestroy nulls the fields.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709073.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				// In-flight flags are reset, because no result sent before registration can arrive
				// here.
				saving = false;
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app709073.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev245803.app709073.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * On API 33 and later the receiver is registered as not exported, so only this app and the
	 * system can reach it.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so results for the final save below are never handled
		// by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			// Clearing savingFile here keeps the final save from being dropped as a repeat of a
			// save still in flight.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Must run before the map is nulled, as saveCache reads it; with loadedFile empty,
		// saveCache does nothing.
		saveCache(loadedFile);
		if (cache != null) {
			// Detaching the listener stops the map from calling back into the destroyed service.
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action; SAVE_CACHE and LOAD_CACHE fall back to a default filename when
		// none is given, and START and SET_ITEM only ensure the service runs.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev245803.app709073.AudioCache.action.START")) {
			;			
		} else if (action.equals("com.mivorio.dev245803.app709073.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			saveCache(filename != null && filename.length() > 0 ? filename : "com.mivorio.dev245803.app709073_cache.dat");
		} else if (action.equals("com.mivorio.dev245803.app709073.AudioCache.action.LOAD_CACHE")) {	
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			loadCache(filename != null && filename.length() > 0 ? filename : "com.mivorio.dev245803.app709073_cache.dat");
		} else if (action.equals("com.mivorio.dev245803.app709073.AudioCache.action.SET_ITEM")) {	
			;		
		} else if (action.equals("com.mivorio.dev245803.app709073.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(fromUri, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev245803.app709073.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true; 
	}

}
