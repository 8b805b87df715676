package com.cisco.jabber.jcf;

/**
 * Stand-in for the engine's codec description in call statistics. The stand-in's media: audio
 * "PCMU" (payload type 0, 8000 Hz), video raw "I420" (payload type 96, 90000 Hz); type 0 is audio,
 * 1 video.
 */
public class JGCodecStatistics {
    static final JGCodecStatistics AUDIO = new JGCodecStatistics("PCMU", 0, 0, 8000);
    static final JGCodecStatistics VIDEO = new JGCodecStatistics("I420", 1, 96, 90000);

    private final String mName;
    private final int mType;
    private final int mPayloadType;
    private final int mClockRate;

    JGCodecStatistics(String name, int type, int payloadType, int clockRate) {
        mName = name;
        mType = type;
        mPayloadType = payloadType;
        mClockRate = clockRate;
    }

    public String getName() {
        return mName;
    }

    public int getType() {
        return mType;
    }

    public int getPayloadType() {
        return mPayloadType;
    }

    public int getClockRate() {
        return mClockRate;
    }
}
