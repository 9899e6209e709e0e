/*
 * Holds one track's cache state: its status, whether the download completed, a progress value and
 * the local file path. empty() gives a fresh item with status NONE.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;

public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED;

        // Texts in res/values/cache.xml, in the order of the constants
        public String getDisplayText(Context context) {
            // The array needs at least one entry per constant, or a later constant throws
            // ArrayIndexOutOfBoundsException.
            return context.getResources().getStringArray(R.array.cache_status_texts)[ordinal()];
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean completed;
    public int progress;
    public String filePath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
