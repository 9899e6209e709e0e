package com.flurry.android;

/**
 * Stands in for the Flurry SDK's FlurryAgentListener (see a.java).
 */
public interface b {
    // The session has started
    void a();
}
