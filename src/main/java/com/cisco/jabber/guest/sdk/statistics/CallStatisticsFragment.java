/*
 * Shows one media type's call statistics in a list and refreshes them every 500 ms while the call
 * is connected. The type comes from the arguments set by newInstance. onActivityCreated builds the
 * list adapter from the current statistics and posts the first refresh. Each refresh either pushes
 * fresh statistics into the adapter and reposts itself, or, once the call is missing or not
 * connected, stops and shows a dialog whose OK button finishes the activity. onDestroy removes any
 * pending refresh and dismisses the dialog.
 */
package com.cisco.jabber.guest.sdk.statistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.R;

/***
 * Lists the statistics of one media type, refreshed while the call is connected.
 */
public class CallStatisticsFragment extends ListFragment {
    /**
     * The type ids are stored under the "fragmentType" argument and are used by the activity and
     * pager adapter to pick a media type.
     */
    static final int ID_VIDEO_FRAGMENT = 0;
    static final int ID_AUDIO_FRAGMENT = 1;
    static final int ID_PRESENTATION_FRAGMENT = 2;
    /**
     * The refresh runnable is posted to this handler and removed from it in onDestroy.
     */
    private Handler mHandler = new Handler();
    private int mFragmentType;
    /**
     * Kept so a second dialog is not stacked while one is showing, and so onDestroy can dismiss
     * it.
     */
    private Dialog mAlertDialog;


    static CallStatisticsFragment newInstance(int type) {
        CallStatisticsFragment fragment = new CallStatisticsFragment();

        // Supply the fragment type as an argument.
        Bundle args = new Bundle();
        args.putInt("fragmentType", type);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the fragment has no arguments, it falls back to showing video.
        mFragmentType = (getArguments() != null) ? getArguments().getInt("fragmentType") : ID_VIDEO_FRAGMENT;
    }

    @Override
    public void onDestroy() {
        // Removes any pending refresh so it cannot run after destruction and touch the list
        // adapter or the activity.
        mHandler.removeCallbacks(mUpdateStatistics);
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jgsdk_fragment_call_statistics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        JabberGuestCall call = JabberGuestCall.getInstance();
        JabberGuestCall.CallStatistics statistics = call.getStatistics();
        CallStatisticsListAdapter listAdapter = new CallStatisticsListAdapter(mFragmentType, getActivity(), statistics);
        setListAdapter(listAdapter);

        // The first refresh runs 500 ms after the adapter is set.
        mHandler.postDelayed(mUpdateStatistics, 500);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    protected Runnable mUpdateStatistics = new Runnable() {
        public void run() {
            JabberGuestCall call = JabberGuestCall.getInstance();
            if (call == null || !isCallActive(call)) {
                // There is no repost on this path, so the refresh loop ends here.
                showNoStatisticsDialog();
            } else {
                JabberGuestCall.CallStatistics statistics = call.getStatistics();
                ((CallStatisticsListAdapter) getListAdapter()).updateCallStatistics(statistics);

                // Reposting only on the connected path keeps the refresh going every 500 ms for as
                // long as the call stays connected.
                mHandler.postDelayed(this, 500);
            }
        }
    };

    private boolean isCallActive(JabberGuestCall call) {
        return (call != null) && call.getState() == JabberGuestCall.State.GuestCallStateConnected;
    }

    private void showNoStatisticsDialog() {
        // A new dialog is built only when none exists or the last one is no longer showing.
        if (mAlertDialog == null || !mAlertDialog.isShowing()) {
            mAlertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.jgsdk_call_statistics_alert_dialog_title)
                    .setMessage(R.string.jgsdk_call_statistics_alert_dialog_message)
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishActivity();
                        }
                    })
                    .create();
            // Touching outside the dialog does not close it, so the usual way out is OK, which
            // finishes the host activity.
            mAlertDialog.setCanceledOnTouchOutside(false);
            mAlertDialog.show();
        }
    }

    private void finishActivity() {
        Activity activity = this.getActivity();
        activity.finish();
    }

}
