package com.mivorio.dev245803.app709073;

public interface CacheStore {

    interface CacheListener {
        void onItemChanged(String key, CacheItem.CacheStatus cacheStatus);
    }

    String getCurrentKey();

    void setListener(CacheListener cacheListener);

    void putInt(String key, int i);

    void putWithType(String key, CacheItem.CacheStatus cacheType);

    void putIntWithType(String key, int index, CacheItem.CacheStatus cacheType);

    void putString(String key, String value);

    void putBoolean(String key, boolean b);

    boolean contains(String key);

    boolean isExpired(String key);

    int getInt(String key);

    CacheItem.CacheStatus getType(String key);

    String getString(String key);

    String getPath(String key);

    String getUrl(String key);

    CacheItem get(String key);

}
