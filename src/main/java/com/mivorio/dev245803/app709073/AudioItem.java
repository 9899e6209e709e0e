/*
 * Describes one playable track and carries it between components as a Parcelable. Two items are
 * the same track when uri and source type match (isSameAs, areSame); title and the other metadata
 * are not compared. The predicates tell AudioService where to load a track from. The uri prefix
 * decides local files and web files, and the TrackType decides assets and live streams.
 */
package com.mivorio.dev245803.app709073;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String date;
    public String album;
    public String artist;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    /**
     * May be null, as in empty(); isAsset, isDownloadable and isLiveStream then return false.
     */
    public TrackType source;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the source travels as its enum name
     * or as null.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        date = in.readString();
        album = in.readString();
        artist = in.readString();
        duration = in.readInt();
        String type = in.readString();
        // valueOf throws if the name is not a TrackType constant.
        source = type != null ? TrackType.valueOf(type) : null;
    }

    /**
     * Uri and title are empty rather than null, so AudioService can read currentItem.uri before
     * any track loads.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", null, null);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals treats two null uris as equal.
        return other != null && TextUtils.equals(uri, other.uri) && source == other.source;
    }

    /** True when uri is a file on this device. */
    public boolean isLocal() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True for an audio file on a web server (not a live stream). */
    public boolean isDownloadable() {
        return source == TrackType.REMOTE && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLiveStream() {
        return source != null && source.isLive();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeInt(duration);
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
