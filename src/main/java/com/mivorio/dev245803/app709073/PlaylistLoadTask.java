/*
 * Reads the metadata tags of one audio URL on a background thread and hands a TrackInfo to a
 * listener on the main thread. doInBackground uses only the first URL. A RuntimeException while
 * reading yields TrackInfo.empty(), so the listener gets a result either way. onPostExecute
 * delivers it only if the task was not cancelled, and onCancelled drops the listener.
 */
package com.mivorio.dev245803.app709073;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (MediaMetadataRetriever fetches what it needs of it).
 */
public final class PlaylistLoadTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private TrackInfoListener listener;

    public PlaylistLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This overload takes request headers along with the URL; the map is empty, so no
            // extra headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Artist falls back to album artist: a file with only an album artist tag gets that
            // value, and one with both keeps the artist tag.
            return new TrackInfo.Builder()
                    .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            try {
                // Runs after success and after failure, so the retriever is released either way.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener stops the task from holding a reference to it after cancellation.
        listener = null;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // isCancelled also covers a cancel that lands after doInBackground has already finished.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfoReady(trackInfo);
        }
    }
}
