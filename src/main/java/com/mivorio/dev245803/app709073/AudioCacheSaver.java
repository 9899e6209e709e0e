/*
 * Saves a download cache on the IntentService worker thread. The intent carries the file name and
 * the AudioCacheMap as a parcelable extra. onHandleIntent writes the map with
 * AudioCacheMap.writeTo into a ".tmp" file next to the target in the app's private files, renames
 * it over the target and broadcasts SAVED, CANCELLED or ERROR with the file name. AudioCacheLoader
 * reads the same format back. IntentService handles its intents one at a time, so two saves never
 * write at once.
 */
package com.mivorio.dev245803.app709073;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

// Writes an AudioCacheMap to a cache file in the app's files folder (e.g. Podcast28208_cache.dat)
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709073.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app709073.extra.AUDIO_CACHE";

    public static final String BROADCAST_SAVED = "com.mivorio.dev245803.app709073.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app709073.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709073.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set by onDestroy and checked after the write but before the rename, so a cancelled save
     * leaves the previous file as it was.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Any missing piece gives an ERROR broadcast, whose file name may itself be null.
        if (filename == null || filename.length() == 0 || cache == null) {
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        // Written to a temporary file first, so a failed save keeps the last good one
        File file = getFileStreamPath(filename);
        File tempFile = getFileStreamPath(filename + ".tmp");
        try {
            // openFileOutput takes a bare name, hence getName(). MODE_PRIVATE overwrites any temp
            // file that already exists.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempFile.getName(), Context.MODE_PRIVATE)));
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
            if (cancelled) {
                tempFile.delete();
                broadcast(BROADCAST_CANCELLED, filename);
            } else if (tempFile.renameTo(file)) {
                broadcast(BROADCAST_SAVED, filename);
            } else {
                tempFile.delete();
                broadcast(BROADCAST_ERROR, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            tempFile.delete();
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    /**
     * Unlike AudioCacheLoader, this attaches no map; receivers learn only which file and the
     * outcome.
     */
    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
}
