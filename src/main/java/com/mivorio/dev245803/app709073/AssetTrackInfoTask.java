/*
 * Reads tag metadata from an asset's file descriptor on a background thread and returns it as a
 * TrackInfo. doInBackground delegates to parseMetadata, and onPostExecute then hands the result to
 * the listener on the main thread. onCancelled drops the listener, so a cancelled task never calls
 * back even if its result arrives.
 */
package com.mivorio.dev245803.app709073;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first descriptor is read. A null first entry yields TrackInfo.empty(), and so does
     * any runtime failure while reading; IllegalArgumentException is caught first, though it is
     * itself a RuntimeException.
     */
    private static TrackInfo parseMetadata(AssetFileDescriptor... assetFiles) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        if (assetFiles[0] != null) {
            try {
                AssetFileDescriptor afd = assetFiles[0];
                // Offset and length limit reading to the asset's own slice, because an asset
                // descriptor can point into a larger file.
                metadataRetriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // extractMetadata gives null for an absent tag. Artist falls back to album artist
                // when the artist tag is null, and other missing tags stay null in the TrackInfo.
                return new TrackInfo.Builder()
                        .setTitle(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The finally block runs on the success path too, after the return value is
                    // built, so the retriever is released on every path.
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return TrackInfo.empty();
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor[] descriptors) {
        return parseMetadata(descriptors);
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo trackInfo) {
        // Both checks are needed: isCancelled covers a result that arrives after cancel, and a
        // null listener is skipped.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfoReady(trackInfo);
        }
    }
}
