/*
 * Callback that receives the TrackInfo of one audio file.
 */
package com.mivorio.dev245803.app709073;

public interface TrackInfoListener {
    void onTrackInfoReady(TrackInfo trackInfo);
}
