/*
 * Loads a saved download cache on the IntentService worker thread and reports the result by
 * broadcast. The request names the file through EXTRA_FILENAME. onHandleIntent opens that file
 * from the app's private files and decodes it with AudioCacheMap.readFrom. It then broadcasts
 * LOADED with the map as a parcelable extra, CANCELLED if the service was destroyed meanwhile, or
 * ERROR on a missing name or a failed read. Every broadcast carries the file name back, so a
 * receiver can match the result to its request.
 */
package com.mivorio.dev245803.app709073;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Reads an AudioCacheMap from a cache file in the app's files folder; a file not yet written gives an empty cache
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev245803.app709073.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev245803.app709073.extra.AUDIO_CACHE";

    public static final String BROADCAST_LOADED = "com.mivorio.dev245803.app709073.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev245803.app709073.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app709073.AudioCacheLoader.broadcast.ERROR";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile. It is
     * checked only after the read has finished, so a cancel throws the result away rather than
     * stopping the read.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null or empty name cannot be opened; the ERROR broadcast then carries that same null
        // or empty name.
        if (filename == null || filename.length() == 0) {
            broadcast(BROADCAST_ERROR, filename, null);
            return;
        }
        AudioCacheMap cache;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                cache = AudioCacheMap.readFrom(in);
            } finally {
                // Closing in finally frees the file even when readFrom throws, for example on a
                // version mismatch.
                in.close();
            }
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, null);
            return;
        }
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename, null);
        } else {
            broadcast(BROADCAST_LOADED, filename, cache);
        }
    }

    /**
     * Only LOADED passes a map; the other outcomes pass null, so no cache extra is added.
     */
    private void broadcast(String action, String filename, AudioCacheMap cache) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        if (cache != null) {
            intent.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(intent);
    }
}
