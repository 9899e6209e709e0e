package com.mivorio.dev245803.app709073;

/**
 * Kind of a playlist entry, as named in the Podcast282NN_track_types arrays.
 */
public enum TrackType {
    /** Bundled file under assets/&lt;playlist folder&gt;/. */
    ASSET,
    /** Audio file on a web server. */
    REMOTE,
    /** Live stream. */
    STREAM,
    /** RSS feed, expanded into its episodes by the playlist manager. */
    FEED;

    public boolean isLive() {
        return this == STREAM;
    }
}
