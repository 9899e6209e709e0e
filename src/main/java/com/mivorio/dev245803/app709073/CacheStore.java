/*
 * Contract for a store of cached items addressed by a string key. For each key it tracks a
 * progress value, a CacheItem.CacheStatus, a file path and a completed flag, and it reports status
 * changes to one CacheListener set through setListener.
 */
package com.mivorio.dev245803.app709073;

public interface CacheStore {

    interface CacheListener {
        void onStatusChanged(String key, CacheItem.CacheStatus cacheStatus);
    }

    String getCacheDirPath();

    void setListener(CacheListener cacheListener);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgressStatus(String key, int progress, CacheItem.CacheStatus status);

    void setFilePath(String key, String value);

    void setCompleted(String key, boolean completed);

    boolean contains(String key);

    boolean isCached(String key);

    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String createFilePath(String key);

    CacheItem getItem(String key);

}
