package com.cisco.jabber.guest.sdk;

/**
 * Rendering status of one video stream. The callbacks arrive on the main thread.
 */
public interface RenderCallbacks {
    /**
     * No frame has arrived for two seconds or more.
     */
    void onFramesDropped();

    /**
     * Frames arrive again after onFramesDropped.
     */
    void onFramesResumed();

    void onFrameSizeChanged(int width, int height);

    void onFirstFrame();
}
