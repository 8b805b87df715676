/*
 * Checks how CallStatisticsHelper.getItemValues formats a transmit and receive pair for one media
 * type and item. It covers units and decimals, whole kbps, and a dash for an empty codec, a side
 * with no value, an inactive media or a muted transmit side. The statistics object of a connected
 * call is filled in by hand, so each expected string follows from the numbers set here.
 */
package com.cisco.jabber.guest.sdk.statistics;

import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE.ChannelRate;
import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE.CurrentPercentPacketLoss;
import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE.FrameRate;
import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE.Jitter;
import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE.Protocol;
import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE.RoundTrip;
import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE.TotalPercentPacketLoss;
import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_MEDIA_TYPE.AUDIO;
import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_MEDIA_TYPE.PRESENTATION;
import static com.cisco.jabber.guest.sdk.statistics.CallStatisticsHelper.STATISTICS_MEDIA_TYPE.VIDEO;
import static org.junit.Assert.assertEquals;

import com.cisco.jabber.guest.Phone;
import com.cisco.jabber.guest.sdk.InCall;
import com.cisco.jabber.guest.sdk.JabberGuestCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallStatisticsHelperTest {
    @After
    public void endCall() throws Exception {
        InCall.end();
    }

    private static String values(CallStatisticsHelper.STATISTICS_MEDIA_TYPE type, JabberGuestCall.CallStatistics statistics,
            CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE item) {
        String[] values = CallStatisticsHelper.getItemValues(type, statistics, item);
        // Index 0 is the transmit value and index 1 the receive value.
        return values[0] + " | " + values[1];
    }

    @Test
    public void valuesCarryTheirUnitsAndShowADashWhereMissingMutedOrInactive() {
        InCall.connect(InCall.ALICE);
        JabberGuestCall call = JabberGuestCall.getInstance();
        JabberGuestCall.CallStatistics s = call.getStatistics();
        // An empty codec name shows as a dash, while the receive side keeps the PCMU the call
        // reported.
        s.audioTransmitCodecName = "";
        s.audioTransmitCumPercentLost = 1.5f;
        s.audioReceiveCumPercentLost = 0;
        s.audioTransmitJitter = 12;
        s.audioReceiveJitter = 7;
        // Bit rates show as whole kbps of 1024 bits per second, truncated: 66559 / 1024 is 64.99,
        // shown as 64, and 1023 shows as 0.
        s.audioTransmitBitrate = 65536 + 1023;
        s.audioReceiveBitrate = 1023;
        s.audioTransmitRoundTrip = 30;
        s.videoTransmitPercentLost = 0.25f;
        s.videoReceivePercentLost = 10;
        s.videoTransmitFramesPerSecond = 29.5f;
        s.videoReceiveFramesPerSecond = 15;
        s.videoTransmitBitrate = 2048;
        s.videoReceiveBitrate = 4096;
        s.shareReceiveBitrate = 8192;

        assertEquals("- | PCMU", values(AUDIO, s, Protocol));
        assertEquals("1.50% | 0.00%", values(AUDIO, s, TotalPercentPacketLoss));
        assertEquals("12 ms | 7 ms", values(AUDIO, s, Jitter));
        assertEquals("64 kbps | 0 kbps", values(AUDIO, s, ChannelRate));
        // Round trip has a value on the transmit side only; the receive side is a dash.
        assertEquals("30 ms | -", values(AUDIO, s, RoundTrip));
        assertEquals("0.25% | 10.00%", values(VIDEO, s, CurrentPercentPacketLoss));
        // Frame rates keep one decimal, loss percentages two.
        assertEquals("29.5 fps | 15.0 fps", values(VIDEO, s, FrameRate));
        // Both sides are expected as dashes although shareReceiveBitrate is set.
        assertEquals("- | -", values(PRESENTATION, s, ChannelRate));

        // Muting changes only the transmit side: audio transmit jitter and video transmit rate
        // turn into dashes, while received values stay, 4096 / 1024 giving 4 kbps.
        call.muteAudio();
        call.muteVideo();
        Phone.settle();
        assertEquals("- | 7 ms", values(AUDIO, s, Jitter));
        assertEquals("- | 4 kbps", values(VIDEO, s, ChannelRate));
    }
}
