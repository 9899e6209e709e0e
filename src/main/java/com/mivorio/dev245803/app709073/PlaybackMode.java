package com.mivorio.dev245803.app709073;

// How an episode plays by default: streamed from its URL, or downloaded into the cache first.
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
