package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's video (or screen share) statistics: the audio statistics' counters, one
 * packet per frame, and the frame figures; a share has no transmit side.
 */
public class JGVideoStatistics extends JGAudioStatistics {
    float receivedFramesPerSecond;
    float transmittedFramesPerSecond;
    int receiveFrameWidth;
    int receiveFrameHeight;
    int transmitFrameWidth;
    int transmitFrameHeight;

    JGVideoStatistics() {
    }

    public float getReceivedFramesPerSecond() {
        return receivedFramesPerSecond;
    }

    public int getReceiveFrameHeight() {
        return receiveFrameHeight;
    }

    public int getReceiveFrameWidth() {
        return receiveFrameWidth;
    }

    public float getTransmittedFramesPerSecond() {
        return transmittedFramesPerSecond;
    }

    public int getTransmitFrameHeight() {
        return transmitFrameHeight;
    }

    public int getTransmitFrameWidth() {
        return transmitFrameWidth;
    }
}
