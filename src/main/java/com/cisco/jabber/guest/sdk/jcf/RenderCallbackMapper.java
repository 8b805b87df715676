/*
 * Adapts RenderSink.RenderSinkListener to RenderCallbacks by passing each of the four events on,
 * with its arguments unchanged.
 */
package com.cisco.jabber.guest.sdk.jcf;

import com.cisco.jabber.guest.api.RenderSink;
import com.cisco.jabber.guest.sdk.RenderCallbacks;

/**
 * Forwards the render sink events to the SDK's RenderCallbacks. A null target drops them.
 */
class RenderCallbackMapper implements RenderSink.RenderSinkListener {
    /**
     * Set once in the constructor and possibly null, so each method's check gives the same answer
     * for the life of the mapper.
     */
    private final RenderCallbacks mCallbacks;

    RenderCallbackMapper(RenderCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void onFramesDropped() {
        if (null != mCallbacks) {
            mCallbacks.onFramesDropped();
        }
    }

    @Override
    public void onFramesResumed() {
        if (null != mCallbacks) {
            mCallbacks.onFramesResumed();
        }
    }

    @Override
    public void onFrameSizeChanged(int width, int height) {
        if (null != mCallbacks) {
            mCallbacks.onFrameSizeChanged(width, height);
        }
    }

    @Override
    public void onFirstFrame() {
        if (null != mCallbacks) {
            mCallbacks.onFirstFrame();
        }
    }
}
