package com.cisco.jabber.guest.sdk.statistics;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.R;

/**
 * Rows of one media type's statistics: a title row with the transmit and receive column labels,
 * then one row per item with its name, transmit value and receive value, in the order of the
 * copied statistics text.
 */
public class CallStatisticsListAdapter extends BaseAdapter {
    private static final int VIEW_TYPE_TITLE = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final CallStatisticsHelper.STATISTICS_MEDIA_TYPE mMediaType;
    private final CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE[] mItems;
    private JabberGuestCall.CallStatistics mStatistics;

    /**
     * fragmentType is one of the CallStatisticsFragment ids. An unknown id shows video.
     */
    public CallStatisticsListAdapter(int fragmentType, Context context, JabberGuestCall.CallStatistics statistics) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mStatistics = statistics;
        switch (fragmentType) {
            case CallStatisticsFragment.ID_AUDIO_FRAGMENT:
                mMediaType = CallStatisticsHelper.STATISTICS_MEDIA_TYPE.AUDIO;
                mItems = CallStatisticsHelper.getAudioItems();
                break;
            case CallStatisticsFragment.ID_PRESENTATION_FRAGMENT:
                mMediaType = CallStatisticsHelper.STATISTICS_MEDIA_TYPE.PRESENTATION;
                mItems = CallStatisticsHelper.getVideoAndPresentationItems();
                break;
            case CallStatisticsFragment.ID_VIDEO_FRAGMENT:
            default:
                mMediaType = CallStatisticsHelper.STATISTICS_MEDIA_TYPE.VIDEO;
                mItems = CallStatisticsHelper.getVideoAndPresentationItems();
                break;
        }
    }

    /**
     * Shows the new figures; the rows stay the same.
     */
    public void updateCallStatistics(JabberGuestCall.CallStatistics statistics) {
        mStatistics = statistics;
        notifyDataSetChanged();
    }

    /**
     * The title row comes first, so there is one row more than items.
     */
    @Override
    public int getCount() {
        return mItems.length + 1;
    }

    /**
     * The item type of a row, or null for the title row.
     */
    @Override
    public Object getItem(int position) {
        return position == 0 ? null : mItems[position - 1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_TITLE : VIEW_TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItemViewType makes the list hand back only a view of the same layout.
        boolean isTitle = getItemViewType(position) == VIEW_TYPE_TITLE;
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(isTitle ? R.layout.jgsdk_item_call_statistics_list_title_item
                    : R.layout.jgsdk_item_call_statistics_list_item, parent, false);
        }

        TextView tagName = (TextView) view.findViewById(R.id.tag_name);
        TextView transmitValue = (TextView) view.findViewById(R.id.transmit_value);
        TextView receiveValue = (TextView) view.findViewById(R.id.receive_value);
        if (isTitle) {
            tagName.setText("");
            transmitValue.setText(R.string.jgsdk_call_statistics_transmit);
            receiveValue.setText(R.string.jgsdk_call_statistics_receive);
        } else {
            CallStatisticsHelper.STATISTICS_DATA_ITEM_TYPE item = mItems[position - 1];
            String[] itemValues = CallStatisticsHelper.getItemValues(mMediaType, mStatistics, item);
            tagName.setText(mContext.getString(CallStatisticsHelper.getTagNameByType(item)));
            transmitValue.setText(itemValues[0]);
            receiveValue.setText(itemValues[1]);
        }
        return view;
    }
}
