package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's audio statistics (and the base of its video ones): a snapshot of the
 * stand-in's own counters. Nothing is lost and there is no jitter or round trip, so those read 0.
 */
public class JGAudioStatistics {
    JGCodecStatistics receiveCodec;
    JGCodecStatistics transmitCodec;
    int receivedPackets;
    int sentPackets;
    int receiveBitrate;
    int transmitBitrate;

    JGAudioStatistics() {
    }

    public JGCodecStatistics getReceiveCodec() {
        return receiveCodec;
    }

    public int getReceivedPackets() {
        return receivedPackets;
    }

    public int getReceivePacketsLost() {
        return 0;
    }

    public float getReceivePercentLost() {
        return 0;
    }

    public float getReceiveCumPercentLost() {
        return 0;
    }

    public int getReceiveBitrate() {
        return receiveBitrate;
    }

    public int getReceiveJitter() {
        return 0;
    }

    public JGCodecStatistics getTransmitCodec() {
        return transmitCodec;
    }

    public int getSentPackets() {
        return sentPackets;
    }

    public int getTransmitPacketsReceived() {
        return sentPackets;
    }

    public int getTransmitPacketsLost() {
        return 0;
    }

    public float getTransmitPercentLost() {
        return 0;
    }

    public float getTransmitCumPercentLost() {
        return 0;
    }

    public int getTransmitBitrate() {
        return transmitBitrate;
    }

    public int getTransmitJitter() {
        return 0;
    }

    public int getTransmitRoundTrip() {
        return 0;
    }
}
