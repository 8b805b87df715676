/*
 * Turns a call's media statistics into readable text reports for the audio, video and presentation
 * streams, and writes such text to a file. Each public report method picks a row list and passes
 * it to getMediaStatisticsByItems. That method asks getItemValues for a transmit/receive pair per
 * row, labels each value with a localized tag from getTagNameByType, and stacks all transmit lines
 * above all receive lines. getItemValues sends each row to a per-media extractor that adds units
 * and percent signs. It then replaces a value with "-" when there is no call instance, the stream
 * is muted or inactive, or the value is empty.
 */
package com.cisco.jabber.guest.sdk.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.R;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;

public class CallStatisticsHelper {
    private static final String STATISTIC_FILE_DIR = "JabberGuest";
    private static final String STATISTIC_FILE_NAME = "ConnectionStatistic.txt";
    /**
     * The path is relative and not anchored to any storage root, so callers must prefix it with a
     * directory; it has the parent component that writeFile needs.
     */
    public static final String STATISTIC_FILE_PATH = STATISTIC_FILE_DIR + File.separator + STATISTIC_FILE_NAME;
    /**
     * Placeholder shown for any value that is missing, empty, or suppressed because its stream is
     * muted or inactive.
     */
    public static final String STATISTIC_ITEM_DEFAULT_VALUE = "-";

    /**
     * The media kind chooses both the extractor in getItemValues and which mute or active checks
     * the validators apply.
     */
    public enum STATISTICS_MEDIA_TYPE {
        VIDEO,
        AUDIO,
        PRESENTATION
    }

    /**
     * The order of constants here does not set the report order; the arrays returned by
     * getAudioItems and getVideoAndPresentationItems do. Each constant needs a case in
     * getTagNameByType, or its label lookup gets id 0.
     */
    public enum STATISTICS_DATA_ITEM_TYPE {
        Protocol,
        Resolution,
        FrameRate,
        Packets,
        TotalPercentPacketLoss,
        CurrentPercentPacketLoss,
        Jitter,
        ChannelRate,
        RoundTrip
    }


    /**
     * Audio reports have no Resolution or FrameRate rows; the array order is the row order in the
     * output, and a new array is built on every call.
     */
    static STATISTICS_DATA_ITEM_TYPE[] getAudioItems() {
        STATISTICS_DATA_ITEM_TYPE[] items = new STATISTICS_DATA_ITEM_TYPE[]{
                STATISTICS_DATA_ITEM_TYPE.Protocol,
                STATISTICS_DATA_ITEM_TYPE.Packets,
                STATISTICS_DATA_ITEM_TYPE.TotalPercentPacketLoss,
                STATISTICS_DATA_ITEM_TYPE.CurrentPercentPacketLoss,
                STATISTICS_DATA_ITEM_TYPE.Jitter,
                STATISTICS_DATA_ITEM_TYPE.ChannelRate,
                STATISTICS_DATA_ITEM_TYPE.RoundTrip};
        return items;
    }

    /**
     * Used for both video and presentation: the audio rows plus Resolution and FrameRate inserted
     * right after Protocol.
     */
    static STATISTICS_DATA_ITEM_TYPE[] getVideoAndPresentationItems() {
        STATISTICS_DATA_ITEM_TYPE[] items = new STATISTICS_DATA_ITEM_TYPE[]{
                STATISTICS_DATA_ITEM_TYPE.Protocol,
                STATISTICS_DATA_ITEM_TYPE.Resolution,
                STATISTICS_DATA_ITEM_TYPE.FrameRate,
                STATISTICS_DATA_ITEM_TYPE.Packets,
                STATISTICS_DATA_ITEM_TYPE.TotalPercentPacketLoss,
                STATISTICS_DATA_ITEM_TYPE.CurrentPercentPacketLoss,
                STATISTICS_DATA_ITEM_TYPE.Jitter,
                STATISTICS_DATA_ITEM_TYPE.ChannelRate,
                STATISTICS_DATA_ITEM_TYPE.RoundTrip};
        return items;
    }


    public static String getAudioMediaStatistics(Context context, JabberGuestCall.CallStatistics statistics, String title) {
        STATISTICS_DATA_ITEM_TYPE[] items = getAudioItems();
        // The localized title resource is a format pattern that takes the caller's title as its
        // argument; the result is that line, a newline, then the transmit and receive blocks.
        return String.format(context.getString(R.string.jgsdk_call_statistics_copy_audio_title), title)
                + "\n" + getMediaStatisticsByItems(context, statistics, STATISTICS_MEDIA_TYPE.AUDIO, items);
    }

    public static String getVideoMediaStatistics(Context context, JabberGuestCall.CallStatistics statistics, String title) {
        STATISTICS_DATA_ITEM_TYPE[] items = getVideoAndPresentationItems();
        return String.format(context.getString(R.string.jgsdk_call_statistics_copy_video_title), title)
                + "\n" + getMediaStatisticsByItems(context, statistics, STATISTICS_MEDIA_TYPE.VIDEO, items);
    }

    public static String getPresentationMediaStatistics(Context context, JabberGuestCall.CallStatistics statistics, String title) {
        STATISTICS_DATA_ITEM_TYPE[] items = getVideoAndPresentationItems();
        return String.format(context.getString(R.string.jgsdk_call_statistics_screen_share_title), title)
                + "\n" + getMediaStatisticsByItems(context, statistics, STATISTICS_MEDIA_TYPE.PRESENTATION, items);
    }


    /**
     * Fills two blocks in a single pass over the rows, each line shaped as "<direction label>
     * <tag>: <value>". For example, an audio Jitter row with a transmit jitter of 12 gives
     * "<transmit label>    <jitter tag>: 12 ms" in the first block. Every line ends in a newline,
     * so the extra "\n" at the end leaves one blank line between the transmit block and the
     * receive block.
     */
    private static String getMediaStatisticsByItems(Context context, JabberGuestCall.CallStatistics statistics, STATISTICS_MEDIA_TYPE type, STATISTICS_DATA_ITEM_TYPE[] items) {
        StringBuilder statsBuilder = new StringBuilder();
        StringBuilder statsReceiveBuilder = new StringBuilder();
        String[] itemValues = null;
        for (STATISTICS_DATA_ITEM_TYPE item : items) {
            itemValues = getItemValues(type, statistics, item);
            statsBuilder.append(context.getString(R.string.jgsdk_call_statistics_transmit));
            statsBuilder.append("    ");
            statsBuilder.append(context.getString(getTagNameByType(item)))
                    .append(": ").append(itemValues[0]).append("\n");
            statsReceiveBuilder.append(context.getString(R.string.jgsdk_call_statistics_receive));
            statsReceiveBuilder.append("    ");
            statsReceiveBuilder.append(context.getString(getTagNameByType(item)))
                    .append(": ").append(itemValues[1]).append("\n");
        }

        return statsBuilder + "\n" + statsReceiveBuilder;
    }

    /**
     * Returns {transmit, receive}. An item the chosen extractor does not handle keeps nulls, which
     * validation turns into "-", so the array never holds null on return.
     */
    public static String[] getItemValues(STATISTICS_MEDIA_TYPE type, JabberGuestCall.CallStatistics statistics, STATISTICS_DATA_ITEM_TYPE item) {
        String[] itemValues = new String[2];
        switch (type) {
            case AUDIO:
                itemValues = getAudioItemValues(statistics, item);

                break;
            case VIDEO:
                itemValues = getVideoItemValues(statistics, item);
                break;
            case PRESENTATION:
                itemValues = getPresentationItemValues(statistics, item);
                break;
            default:
                break;
        }
        // Validation must run after extraction so that mute or inactive state overrides real
        // numbers; transmit and receive use different state checks.
        itemValues[0] = validateTransmitValue(type, itemValues[0]);
        itemValues[1] = validateReceiveValue(type, itemValues[1]);
        return itemValues;

    }


    /**
     * With no call instance every value becomes "-". Audio is hidden when the local audio is
     * muted, and video when the local video is muted. Presentation transmit has no state check
     * here, but its extractor always supplies "", which the empty check below turns into "-".
     */
    private static String validateTransmitValue(STATISTICS_MEDIA_TYPE type, String value) {
        if (JabberGuestCall.getInstance() == null) {
            value = STATISTIC_ITEM_DEFAULT_VALUE;
        } else if (type == STATISTICS_MEDIA_TYPE.AUDIO && JabberGuestCall.getInstance().isAudioMuted()) {
            value = STATISTIC_ITEM_DEFAULT_VALUE;
        } else if (type == STATISTICS_MEDIA_TYPE.VIDEO && JabberGuestCall.getInstance().isVideoMuted()) {
            value = STATISTIC_ITEM_DEFAULT_VALUE;
        }
        // Runs last, so a null codec name or an empty value still shows "-" even when the stream
        // is unmuted.
        if (TextUtils.isEmpty(value)) {
            value = STATISTIC_ITEM_DEFAULT_VALUE;
        }
        return value;
    }

    /**
     * Audio receive values are never gated on call state. Video needs remote video to be active,
     * and presentation needs remote screen share to be active; otherwise the value becomes "-".
     */
    private static String validateReceiveValue(STATISTICS_MEDIA_TYPE type, String value) {
        if (JabberGuestCall.getInstance() == null) {
            value = STATISTIC_ITEM_DEFAULT_VALUE;
        } else if (type == STATISTICS_MEDIA_TYPE.VIDEO && !JabberGuestCall.getInstance().isRemoteVideoActive()) {
            value = STATISTIC_ITEM_DEFAULT_VALUE;
        } else if (type == STATISTICS_MEDIA_TYPE.PRESENTATION && !JabberGuestCall.getInstance().isRemoteScreenShareActive()) {
            value = STATISTIC_ITEM_DEFAULT_VALUE;
        }
        if (TextUtils.isEmpty(value)) {
            value = STATISTIC_ITEM_DEFAULT_VALUE;
        }
        return value;
    }

    /**
     * Builds {transmit, receive} for one audio row. Resolution and FrameRate have no case here, so
     * both entries stay null and later show "-".
     */
    private static String[] getAudioItemValues(JabberGuestCall.CallStatistics statistics, STATISTICS_DATA_ITEM_TYPE item) {
        String[] itemValues = new String[2];

        switch (item) {
            case Protocol:
                itemValues[0] = statistics.audioTransmitCodecName;
                itemValues[1] = statistics.audioReceiveCodecName;
                break;
            case Packets:
                itemValues[0] = String.valueOf(statistics.audioTransmitSentPackets);
                itemValues[1] = String.valueOf(statistics.audioReceivePacketsReceived);
                break;
            case TotalPercentPacketLoss:
                itemValues[0] = createPercentString(statistics.audioTransmitCumPercentLost);
                itemValues[1] = createPercentString(statistics.audioReceiveCumPercentLost);
                break;
            case CurrentPercentPacketLoss:
                itemValues[0] = createPercentString(statistics.audioTransmitPercentLost);
                itemValues[1] = createPercentString(statistics.audioReceivePercentLost);
                break;
            case Jitter:
                itemValues[0] = String.valueOf(statistics.audioTransmitJitter) + getItemUnit(item);
                itemValues[1] = String.valueOf(statistics.audioReceiveJitter) + getItemUnit(item);
                break;
            case ChannelRate:
                // Bitrate is divided by 1024 before " kbps" is appended, so 65536 is shown as 64.
                itemValues[0] = String.valueOf(statistics.audioTransmitBitrate / 1024) + getItemUnit(item);
                itemValues[1] = String.valueOf(statistics.audioReceiveBitrate / 1024) + getItemUnit(item);
                break;
            case RoundTrip:
                itemValues[0] = String.valueOf(statistics.audioTransmitRoundTrip) + getItemUnit(item);
                // There is no receive-side round trip, so the placeholder is set directly.
                itemValues[1] = STATISTIC_ITEM_DEFAULT_VALUE;
                break;
            default:
                break;
        }

        return itemValues;
    }

    /**
     * Same field mapping as audio, plus the two video-only rows.
     */
    private static String[] getVideoItemValues(JabberGuestCall.CallStatistics statistics, STATISTICS_DATA_ITEM_TYPE item) {
        String[] itemValues = new String[2];

        switch (item) {
            case Protocol:
                itemValues[0] = statistics.videoTransmitCodecName;
                itemValues[1] = statistics.videoReceiveCodecName;
                break;
            case Packets:
                itemValues[0] = String.valueOf(statistics.videoTransmitSentPackets);
                itemValues[1] = String.valueOf(statistics.videoReceivePacketsReceived);
                break;
            case TotalPercentPacketLoss:
                itemValues[0] = createPercentString(statistics.videoTransmitCumPercentLost);
                itemValues[1] = createPercentString(statistics.videoReceiveCumPercentLost);
                break;
            case CurrentPercentPacketLoss:
                itemValues[0] = createPercentString(statistics.videoTransmitPercentLost);
                itemValues[1] = createPercentString(statistics.videoReceivePercentLost);
                break;
            case Jitter:
                itemValues[0] = String.valueOf(statistics.videoTransmitJitter) + getItemUnit(item);
                itemValues[1] = String.valueOf(statistics.videoReceiveJitter) + getItemUnit(item);
                break;
            case ChannelRate:
                itemValues[0] = String.valueOf(statistics.videoTransmitBitrate / 1024) + getItemUnit(item);
                itemValues[1] = String.valueOf(statistics.videoReceiveBitrate / 1024) + getItemUnit(item);
                break;
            case RoundTrip:
                itemValues[0] = String.valueOf(statistics.videoTransmitRoundTrip) + getItemUnit(item);
                itemValues[1] = STATISTIC_ITEM_DEFAULT_VALUE;
                break;
            case Resolution:
                int videoTransmitFrameWidth = statistics.videoTransmitFrameWidth;
                int videoTransmitFrameHeight = statistics.videoTransmitFrameHeight;
                int videoReceiveWidth = statistics.videoReceiveFrameWidth;
                int videoReceiveHeight = statistics.videoReceiveFrameHeight;
                // Resolution is "width x height" without spaces or a unit, e.g. 1280 and 720 give
                // "1280x720". Zero sizes show "0x0" rather than "-", because the string is not
                // empty.
                itemValues[0] = videoTransmitFrameWidth + "x" + videoTransmitFrameHeight;
                itemValues[1] = videoReceiveWidth + "x" + videoReceiveHeight;
                break;
            case FrameRate:
                itemValues[0] = String.valueOf(statistics.videoTransmitFramesPerSecond) + getItemUnit(item);
                itemValues[1] = String.valueOf(statistics.videoReceiveFramesPerSecond) + getItemUnit(item);
                break;
            default:
                break;
        }

        return itemValues;
    }

    /**
     * A presentation is only received, so each row fills only the receive slot.
     */
    private static String[] getPresentationItemValues(JabberGuestCall.CallStatistics statistics, STATISTICS_DATA_ITEM_TYPE item) {
        String[] itemValues = new String[2];
        // The transmit slot is always empty, which validateTransmitValue turns into "-".
        itemValues[0] = "";
        switch (item) {
            case Protocol:
                itemValues[1] = statistics.shareReceiveCodecName;
                break;
            case Packets:
                itemValues[1] = String.valueOf(statistics.shareReceivePacketsReceived);
                break;
            case TotalPercentPacketLoss:
                itemValues[1] = createPercentString(statistics.shareReceiveCumPercentLost);
                break;
            case CurrentPercentPacketLoss:
                itemValues[1] = createPercentString(statistics.shareReceivePercentLost);
                break;
            case Jitter:
                itemValues[1] = String.valueOf(statistics.shareReceiveJitter) + getItemUnit(item);
                break;
            case ChannelRate:
                itemValues[1] = String.valueOf(statistics.shareReceiveBitrate / 1024) + getItemUnit(item);
                break;
            case RoundTrip:
                // Round trip is not reported for presentation.
                itemValues[1] = STATISTIC_ITEM_DEFAULT_VALUE;
                break;
            case Resolution:
                itemValues[1] = statistics.shareReceiveFrameWidth + "x" + statistics.shareReceiveFrameHeight;
                break;
            case FrameRate:
                itemValues[1] = String.valueOf(statistics.shareReceiveFramesPerSecond) + getItemUnit(item);
                break;
            default:
                break;
        }

        return itemValues;
    }

    /**
     * Every unit starts with a space so it can be appended directly to a number. Count, codec and
     * resolution rows get no unit, and percent rows get "%" from createPercentString instead.
     */
    private static String getItemUnit(STATISTICS_DATA_ITEM_TYPE item) {
        String unit = "";
        switch (item) {
            case Protocol:

                break;
            case Packets:

                break;
            case TotalPercentPacketLoss:

                break;
            case CurrentPercentPacketLoss:

                break;
            case Jitter:
                unit = " ms";
                break;
            case ChannelRate:
                unit = " kbps";
                break;
            case RoundTrip:
                unit = " ms";
                break;
            case Resolution:

                break;
            case FrameRate:
                unit = " fps";
                break;
            default:
                break;
        }

        return unit;
    }

    /**
     * Always shows two decimals, e.g. 1.5 gives "1.50%" and 0 gives "0.00%". DecimalFormat uses
     * the default locale's symbols, so the decimal separator can be a comma.
     */
    private static String createPercentString(float data) {
        DecimalFormat df = new DecimalFormat("0.00");

        return df.format(data) + "%";
    }

    /**
     * Maps each row kind to its label's string resource id. Every current constant has a case; the
     * default branch would return 0, which is not a valid resource id for Context.getString.
     */
    public static int getTagNameByType(STATISTICS_DATA_ITEM_TYPE type) {
        int strId = 0;
        switch (type) {
            case Protocol:
                strId = R.string.jgsdk_call_statistics_item_procotol;
                break;
            case Resolution:
                strId = R.string.jgsdk_call_statistics_item_resolution;
                break;
            case FrameRate:
                strId = R.string.jgsdk_call_statistics_item_framerate;
                break;
            case Packets:
                strId = R.string.jgsdk_call_statistics_item_packets;
                break;
            case TotalPercentPacketLoss:
                strId = R.string.jgsdk_call_statistics_item_total_packet_loss;
                break;
            case CurrentPercentPacketLoss:
                strId = R.string.jgsdk_call_statistics_item_current_packet_loss;
                break;
            case Jitter:
                strId = R.string.jgsdk_call_statistics_item_jitter;
                break;
            case ChannelRate:
                strId = R.string.jgsdk_call_statistics_item_channel_rate;
                break;
            case RoundTrip:
                strId = R.string.jgsdk_call_statistics_item_roundtrip;
                break;
            default:
                break;
        }

        return strId;
    }

    /**
     * Replaces any existing file with content instead of appending. savePath must have a parent
     * component, because the parent File is used outside the try. Returns false when the file
     * could not be created or opened.
     */
    public static boolean writeFile(String savePath, String content) {
        // Declared outside the try so the finally block can close whatever writer was opened.
        PrintWriter printWriter = null;
        File file = new File(savePath);
        File dir = file.getParentFile();
        // The result of mkdirs is ignored; if the directory cannot be made, createNewFile throws,
        // and the catch returns false.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        try {
            // Any old file is deleted first, so the content fully replaces it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            printWriter = new PrintWriter(file);

            // PrintWriter does not throw from write and only records errors for checkError, so
            // true means the file was opened, not that every character was stored.
            printWriter.write(content);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // close runs after the return value is chosen and flushes the buffered content; errors
            // from close are swallowed.
            try {
                if (printWriter != null) {
                    printWriter.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns true only if the file existed and was deleted; a missing file gives false.
     */
    public static boolean deleteFile(String path) {
        boolean ret = false;
        File file = new File(path);
        if (file.exists()) {
            if (file.delete()) {
                ret = true;
            }
        }
        return ret;
    }
}
