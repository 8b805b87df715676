package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's video sink interface: the engine hands each frame to render(). The
 * bounds are inclusive, addressOfYPlane points at the Y plane and frameSize is the frame's size in bytes.
 */
public interface JGRenderSink {
    void render(JGRenderType renderType, JGVideoLayout videoLayout, int width, int height, int top, int left,
                int bottom, int right, long addressOfYPlane, int frameSize);
}
