package com.mivorio.dev245803.app709073;

import android.os.Environment;

import java.io.File;

// Settings of the download cache
public final class CachePreferences {

    // Completed downloads are kept while their file is there (otherwise they are marked for downloading again)
    private static final boolean DELETE_UNUSED = true;
    // Items left QUEUED are downloaded when the playlist screen syncs the cache
    private static final boolean DOWNLOAD_QUEUED = true;

    private CachePreferences() {
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean shouldDeleteUnused() {
        return DELETE_UNUSED;
    }

    public static boolean shouldDownloadQueued() {
        return DOWNLOAD_QUEUED;
    }

    // The folder that holds the downloaded audio files
    public static String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev245803.app709073/files/audio_cache").getPath();
    }
}
