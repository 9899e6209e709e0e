package com.mivorio.dev245803.app709073;

/**
 * A running track info task that the screen can cancel (AsyncTask's own cancel).
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
