/*
 * Holds the per-uri download state and implements CacheStore over a LinkedHashMap, which keeps
 * entries in insertion order in both serialized forms. Setters create an entry on first use
 * through obtain. Getters never create one and fall back to defaults: status NONE, progress 0, an
 * empty path or CacheItem.empty(). Status changes notify the single registered CacheListener after
 * the lock is released. The map is stored as a versioned binary file through writeTo and readFrom,
 * and passed between components as a Parcelable.
 */
package com.mivorio.dev245803.app709073;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev245803.app709073.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

// The download cache's entries by audio uri: status, progress, local file and whether the download completed
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * A single shared instance that has no entries until a setter is called on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written as the first int of the file; readFrom rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Holds only one listener: setListener replaces any earlier one, and null stops notifications.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Its callers either hold the map's lock or, like readFrom and the parcel creator, fill a map
     * that no other thread can see yet.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheStatus status) {
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public String getCacheDirPath() {
        return CachePreferences.getCacheDirPath();
    }

    @Override
    public void setListener(CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        // Only the write runs under the lock. The listener is called after the lock is released,
        // so a listener that calls back into the map does not run while holding it.
        synchronized (this) {
            obtain(uri).status = status;
        }
        notifyStatus(uri, status);
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(uri, status);
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        obtain(uri).filePath = path;
    }

    @Override
    public synchronized void setCompleted(String uri, boolean completed) {
        obtain(uri).completed = completed;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    // A download of the uri has completed (its file may since have gone)
    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.completed;
    }

    @Override
    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : 0;
    }

    @Override
    public synchronized CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheStatus.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri gives an empty string rather than null.
        return item != null ? item.filePath : "";
    }

    // The cache file name for a uri: its last path segment, prefixed by the uri's hash so that equal names do not clash
    @Override
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // A uri with no path, or one that ends in '/', has no last segment, so the name "audio" is
        // used.
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // The hash prints as 8 lowercase hex digits, and a negative hash prints unsigned (-1 gives
        // ffffffff). Any character other than a letter, digit, dot, underscore or hyphen becomes
        // '_', so "ep 1.mp3" becomes "ep_1.mp3".
        return String.format("%08x_%s", uri.hashCode(), name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    @Override
    public String createFilePath(String uri) {
        // Not synchronized, because it reads no entries: only the cache directory from
        // CachePreferences and the derived name.
        return new File(getCacheDirPath(), getFileName(uri)).getPath();
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // For a known uri this returns the stored entry itself; an unknown uri gets
        // CacheItem.empty(), so callers need no null check.
        return item != null ? item : CacheItem.empty();
    }

    // The cache file format (AudioCacheSaver / AudioCacheLoader)
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        // Layout: the version, the entry count, then for each entry in map order its uri, status
        // name, completed flag, progress and path. readFrom must read the fields in exactly this
        // order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.completed);
            out.writeInt(item.progress);
            // writeUTF cannot take null, so a missing path is stored as "" and reads back as ""
            // rather than null.
            out.writeUTF(item.filePath != null ? item.filePath : "");
        }
    }

    /**
     * Not synchronized, because the map it fills stays local until it is returned. If the file
     * holds a uri twice, obtain merges both into one entry that keeps the later values.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.obtain(in.readUTF());
            try {
                // An unknown status name becomes an IOException, so AudioCacheLoader sends ERROR.
                item.status = CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e.getMessage());
            }
            item.completed = in.readBoolean();
            item.progress = in.readInt();
            item.filePath = in.readUTF();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Same field order as the file format, without the version. completed is written as 1 or
        // 0, and the path may be null here because writeString accepts null.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.completed ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                // The reads must mirror writeToParcel field for field; changing the order in one
                // requires the same change in the other.
                CacheItem item = map.obtain(source.readString());
                item.status = CacheStatus.valueOf(source.readString());
                item.completed = source.readInt() != 0;
                item.progress = source.readInt();
                item.filePath = source.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
