/*
 * Shows the self-camera preview before a call and lets the user start it, then replaces itself
 * with a CallFragment once the call is connecting or an automatic call fires. Call events arrive
 * as broadcasts to a receiver that is registered in onResume and unregistered in onPause. The
 * receiver sends each action to a process method that updates the call button, the options menu or
 * the auto-call countdown dialog. The call button stays hidden behind a connecting indicator until
 * the current call instance reports its server configuration prepared. Pausing ends a call that is
 * not yet active and hides the countdown, which onResume shows again if seconds remain.
 */
package com.cisco.jabber.guest.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class PreviewFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 
     * @return An instance of PreviewFragment
     */
    public static PreviewFragment createInstance() {
        // No arguments are set here; whatever arguments the caller attaches are later passed
        // unchanged to the CallFragment that replaces this one.
        return new PreviewFragment();
    }

    private PreviewView mPreviewView;

    private Button mCallButton;
    private LinearLayout mCheckConnectLinear;

    private MenuItem mMuteVideoItem;
    private View mTextViewVideoMuted;
    
    //if we start call manually then it is false, otherwise it is true
    private boolean mAutoTransactionToCallFragment;

    /**
     * Each action goes to its matching process method, and display-name changes are received but
     * ignored. Because the receiver is registered only between onResume and onPause, broadcasts
     * sent while the fragment is paused never reach these handlers.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (JabberGuestCall.ACTION_INSTANCE_AVAILABLE.equals(action)) {
                processNewInstanceAvailable(intent);
            } else if (JabberGuestCall.ACTION_SERVER_CONFIGURATION_PREPARED.equals(action)) {
                processServerConfigPrepared(intent);
            } else if (JabberGuestCall.ACTION_CALL_STATE_CHANGED.equals(action)) {
                processCallStateChanged(intent);
            } else if (JabberGuestCall.ACTION_CALL_CONTROL_EVENT.equals(action)) {
                processCallControlEvent(intent);
            } else if (JabberGuestCall.ACTION_CALL_ERROR_EVENT.equals(action)) {
                processCallErrorEvent(intent);
            } else if (JabberGuestCall.ACTION_AUTO_CALL_EVENT.equals(action)) {
                processAutoCallEvent(intent);
            } else if (JabberGuestCall.ACTION_REMOTE_DISPLAY_NAME_CHANGED.equals(action)) {
                // nothing to do
            }
        }
    };

    /**
     * Held in a field so the OK button's listener can dismiss the same dialog it belongs to.
     */
    private AlertDialog mErrorDialog = null;

    /**
     * Null when no countdown is running; it is kept through pause and resume so onResume can show
     * it again.
     */
    private AutoCallDialog mAutoCallDialog = null;

    public PreviewFragment() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering first means no broadcast reaches this fragment while it is paused.
        JabberGuestCall.unregisterReceiver(mBroadcastReceiver);

        // End the call while it isn't active
        JabberGuestCall currentCall = JabberGuestCall.getInstance();
        if (currentCall != null) {
            // A call that never became active, such as one still at the preview stage, is ended
            // when leaving the screen; an active call keeps running.
            if (!currentCall.getState().isActive()) {
                currentCall.end();
            }
        }

        if (mAutoCallDialog != null) {
            // Only hidden, not cleared: its Handler keeps counting down, so onResume's show()
            // reflects the seconds still left.
            mAutoCallDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        JabberGuestCall.registerReceiver(getActivity().getApplicationContext(), mBroadcastReceiver);

        //This ensures a surface/TextureView is re-initialized
        if (mPreviewView != null) {
            // Re-binds the self texture view to the current call and puts the avatar back until a
            // new first frame arrives.
            mPreviewView.resetSelfTextureView();
        }

        if (mAutoCallDialog != null) {
            // show() does nothing and returns false if the countdown already reached zero while
            // paused.
            mAutoCallDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jgsdk_preview_fragment, container, false);

        mCheckConnectLinear = (LinearLayout)view.findViewById(R.id.jgsdk_check_connecting_linear);
        mCallButton = (Button)view.findViewById(R.id.jgsdk_call_button);
        mCallButton.setOnClickListener(this);

        mTextViewVideoMuted = view.findViewById(R.id.jgsdk_text_video_stopped);
        mPreviewView = (PreviewView)view.findViewById(R.id.jgsdk_preview_view);
        // Without this, onCreateOptionsMenu is never called and the menu item fields used by
        // onPrepareOptionsMenu stay null.
        setHasOptionsMenu(true);

        return view;
    }

    @SuppressWarnings("deprecation")
    private void updateCallBtn() {
        
        // Broadcasts can arrive before onCreateView has built the views, so the update is skipped
        // until they exist.
        if (mCallButton == null)
            return;

        JabberGuestCall currentCall = JabberGuestCall.getInstance();

        boolean isServerConfigPrepared = (currentCall != null && currentCall.isServerConfigPrepared());

        // With no call instance, or one whose server configuration is not ready, the connecting
        // indicator shows and the button is removed from layout; once prepared they swap.
        if (!isServerConfigPrepared) {
            mCheckConnectLinear.setVisibility(View.VISIBLE);
            mCallButton.setVisibility(View.GONE);
        } else {
            mCheckConnectLinear.setVisibility(View.GONE);
            mCallButton.setVisibility(View.VISIBLE);
        }
    }

    private void processNewInstanceAvailable(Intent intent) {

        JabberGuestCall currentCall = JabberGuestCall.getInstance();

        // A new instance can already carry a prepared auto-call. In that case the countdown starts
        // here with the instance's own delay instead of waiting for a PREPARED auto-call event.
        if (currentCall != null && currentCall.isAutoCallPrepared()) {
            mAutoCallDialog = new AutoCallDialog(getActivity(), currentCall.getAutoCallDelayTime());
            mAutoCallDialog.show();
        }
        updateCallBtn();
        refreshOptionsMenu();
    }

    private void processServerConfigPrepared(Intent intent) {
        updateCallBtn();
        refreshOptionsMenu();
    }

    @SuppressWarnings("deprecation")
    private void processCallStateChanged(Intent intent) {
        JabberGuestCall.State state = (JabberGuestCall.State)intent.getSerializableExtra(JabberGuestCall.ARG_CALL_STATE_VALUE);

        // Only Connecting matters here. The flag is true only when onClick itself called start(),
        // so a call that a subclass handled in onCallClick, or one this fragment never started,
        // does not trigger navigation from here.
        switch (state) {
            case GuestCallStateConnecting:
                if (mAutoTransactionToCallFragment) {
                    CallFragment callFragment = new CallFragment();
                    if (mEnableConfirmEndCallDialog) {
                        callFragment.setEnableConfirmEndCallDialog(true);
                    }
                    callFragment.setArguments(getArguments());
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    // Replaces into the container this fragment itself occupies, whereas
                    // showCallFragment replaces the activity's content root.
                    transaction.replace(getId(), callFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }
                break;
            default:
                break;
        }
    }

    private void processCallErrorEvent(Intent intent) {
    }

    private void processCallControlEvent(Intent intent) {
        Bundle extras = intent.getExtras();
        JabberGuestCall.CallControlEvent event = (JabberGuestCall.CallControlEvent)intent.getSerializableExtra(
                                                    JabberGuestCall.ARG_CALL_CONTROL_EVENT_VALUE);

        switch (event) {
            case videoControlEnabled:
            case videoControlDisabled:
                refreshOptionsMenu();
                break;
            case audioRouteUpdated:
                // An audio route update without extras or without a route value leaves the route
                // unchanged.
                if (extras != null) {
                    JabberGuestCall.AudioRouteType route = (JabberGuestCall.AudioRouteType)extras.getSerializable(JabberGuestCall.ARG_AUDIO_ROUTE_UPDATE_LABEL);
                    if (route != null) {
                        setAudioRoute(route);
                    }
                }
                break;
        }
    }

    private void processAutoCallEvent(Intent intent) {

        JabberGuestCall.AutoCallEvent event = (JabberGuestCall.AutoCallEvent)intent.getSerializableExtra(JabberGuestCall.ARG_AUTO_CALL_EVENT_VALUE);

        switch (event) {
            case PREPARED:
                // The delay arrives as a string extra and is parsed to an int; a value of zero or
                // less starts no countdown dialog.
                int delaySecs = Integer.parseInt(intent.getStringExtra(JabberGuestCall.ARG_AUTO_CALL_DELAY_SECS));
                if (delaySecs > 0) {
                    mAutoCallDialog = new AutoCallDialog(getActivity(), delaySecs);
                    mAutoCallDialog.show();
                }
                break;
            case EXECUTED:
                // The countdown is torn down before navigating, and the CallFragment is shown
                // whatever the click flag says.
                if (mAutoCallDialog != null) {
                    mAutoCallDialog.dismiss();
                    mAutoCallDialog = null;
                }
                showCallFragment();
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        int btnId = v.getId();

        // The button disables itself on the first click, so repeated taps cannot start a second
        // call until resetUI re-enables it.
        if (!v.isEnabled()) {
            return; // nothing more to do
        }

        if (btnId == R.id.jgsdk_call_button) {

            mPreviewView.showSpinnerOnStartCall();
            v.setEnabled(false);

            // A subclass returning true takes over starting the call; the button stays disabled
            // and the flag false, so no automatic navigation happens on Connecting.
            if (onCallClick()) {
                mAutoTransactionToCallFragment = false;
                return;
            }

            if (hasNetworkConnectivity() == false) {
                mErrorDialog = new AlertDialog.Builder(mActivity, R.style.jgsdk_dialog_theme)
                    .setMessage(getResources().getString(R.string.jgsdk_error_no_network_connection_comment))
                    .setTitle(getResources().getString(R.string.jgsdk_error_no_network_connection))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mErrorDialog.dismiss();
                        }})
                    .setCancelable(false).create();
                // Lets the themed dialog layout supply its own background instead of the default
                // window frame.
                mErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mErrorDialog.show();

                // The button is styled after show() because an AlertDialog's buttons are only
                // available once the dialog has been created by showing it.
                mErrorDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setBackgroundResource(R.drawable.jgsdk_error_dialog_btn_background);

                // Need to reset the UI with this connectivity failure since the call state doesn't change
                resetUI();

                return;
            }

            // Set before start() so the Connecting broadcast that start() leads to sees it as
            // true. If start() returns false the button is re-enabled so the user can retry.
            mAutoTransactionToCallFragment = true;
            if (!JabberGuestCall.getInstance().start()) {
                resetUI();
            }
        }
    }

    public boolean hasNetworkConnectivity() {
        ConnectivityManager manager = (ConnectivityManager)getActivity().getSystemService(
                                                          Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Requires an active network that is both available and connected; a null result means
        // there is no active network at all.
        return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
    }

    /**
     * Subclass hook run on each call-button click after the spinner and disable; returning true
     * skips the network check and start().
     */
    protected boolean onCallClick() {
        // Override this method in sub classes to provide special processing. 
        return false; // return true to skip starting the call here
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.jgsdk_preview_fragment, menu);
        mAudioRouteItem = menu.findItem(R.id.jgsdk_item_audio_output);
        mMuteVideoItem = menu.findItem(R.id.jgsdk_item_videostopped);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();

        boolean serverConfigPrepared = false;
        if (jabberGuestCall != null) {
            serverConfigPrepared = jabberGuestCall.isServerConfigPrepared();
        }

        boolean canVideo = false;
        if (jabberGuestCall != null) {
            canVideo = jabberGuestCall.isVideoControlEnabled();
        }

        // Both items stay hidden until the server configuration is prepared, and the video toggle
        // is disabled unless video control is enabled.
        mAudioRouteItem.setVisible(serverConfigPrepared);
        mMuteVideoItem.setVisible(serverConfigPrepared);

        mMuteVideoItem.setEnabled(canVideo);

        //shown as muted unless video control is enabled and video is unmuted
        boolean muted = true;
        // canVideo can only be true when the call instance is non-null, so isVideoMuted is never
        // reached with no instance. For example, canVideo false gives muted = true and the stopped
        // icon.
        if (canVideo && !jabberGuestCall.isVideoMuted()) {
            muted = false;
        }

        updateVideoMuteMenuIcon(muted);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.jgsdk_item_videostopped){
            JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();

            // Reads the current mute state and flips it; the icon is then set to the new state,
            // which is the inverse of what was read.
            boolean mute = jabberGuestCall.isVideoMuted();

            if (mute) {
                jabberGuestCall.unmuteVideo();
            } else {
                jabberGuestCall.muteVideo();
            }

            updateVideoMuteMenuIcon(!mute);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // keep the "Video stopped" text below the action bar
        Activity activity = getActivity();
        // Resolves the theme's action bar height in pixels, defaulting to 0 if the attribute is
        // missing, and recycles the TypedArray as it requires.
        TypedArray ta = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        int actionBarSize = (int )ta.getDimension(0, 0);
        ta.recycle();
        // Fresh params with a top margin equal to the action bar height, so after rotation the
        // label sits just below the action bar, whose height may differ between orientations.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
                                                      RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, actionBarSize, 0, 0);
        mTextViewVideoMuted.setLayoutParams(lp);
    }

    private void updateVideoMuteMenuIcon(boolean mute) {
        if (mMuteVideoItem == null) {
            return;
        }

        if (mute) {
            mMuteVideoItem.setIcon(R.drawable.jgsdk_ic_menu_videostopped_selected);
        } else {
            mMuteVideoItem.setIcon(R.drawable.jgsdk_ic_menu_videostopped_normal);
        }

        // The "video stopped" label appears only when the toggle is visible and muted, so it stays
        // hidden before the server configuration is prepared.
        if (mMuteVideoItem.isVisible() && mute) {
            mTextViewVideoMuted.setVisibility(View.VISIBLE);
        } else {
            mTextViewVideoMuted.setVisibility(View.GONE);            
        }
    }

    /**
     * Undoes the click-time disable so another start attempt is possible; it is public so callers
     * outside this class can restore the button after a failed start.
     */
    public void resetUI() {
        if (mCallButton != null) {
            mCallButton.setEnabled(true);
        }
    }

    /**
     * Countdown alert for an automatic call. The constructor posts the first tick, and each tick
     * one second later decrements the count, rewrites the message and posts again until the count
     * hits zero, then dismisses. The cancel button asks the call instance to cancel the auto-call.
     */
    private static class AutoCallDialog {

        private static final long DELAY_MILLIS = 1000;
        /**
         * A Handler made with no arguments posts to the Looper of the thread that constructed the
         * dialog.
         */
        private final Handler mHandler = new Handler();
        private final Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // With a delay of 3, the message reads 3, then 2 after one second, 1 after two,
                // and 0 after three, at which point postUpdate dismisses the dialog.
                mDelaySecs--;
                mAlertDialog.setMessage(mContext.getString(R.string.jgsdk_auto_call_message,
                                        JabberGuestCall.getInstance().getToDisplayName(), mDelaySecs));
                postUpdate();
            }
        };

        private final AlertDialog mAlertDialog;
        private final Context mContext;
        private int mDelaySecs;

        public AutoCallDialog(Context context, int delaySecs) {
            mContext = context;
            mDelaySecs = delaySecs;

            mAlertDialog = new AlertDialog.Builder(mContext).setTitle(R.string.jgsdk_auto_call_title)
                                           .setMessage(mContext.getString(R.string.jgsdk_auto_call_message, 
                                                JabberGuestCall.getInstance().getToDisplayName(),
                                                                          mDelaySecs))
                                           .setNegativeButton(R.string.jgsdk_auto_call_cancel,
                                             new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                   JabberGuestCall.getInstance().cancelAutoCall();
                                                }
                                             }).create();
           // Only outside touches are blocked from closing it; closing by other means does not
           // call cancelAutoCall.
           mAlertDialog.setCanceledOnTouchOutside(false);
           // Counting starts at construction, not at show(), so the remaining time keeps dropping
           // even while the dialog is hidden.
           postUpdate();
       }

       private void postUpdate() {
           if (mDelaySecs > 0) {
               mHandler.postDelayed(mRunnable, DELAY_MILLIS);
           } else {
               dismiss();
           }
       }
        
       public boolean show() {
           // Reports whether it was shown, so a finished countdown is never redisplayed.
           if (mDelaySecs > 0) {
               mAlertDialog.show();
               return true;
           }
           return false;
       }
    

       public void dismiss() {
           mAlertDialog.dismiss();
       }
    }
    
    /**
     * Replaces the whole activity content root rather than this fragment's container.
     * commitAllowingStateLoss lets the switch happen even if the activity's state has already been
     * saved.
     */
    private void showCallFragment() {
        CallFragment callFragment = new CallFragment();
        if (mEnableConfirmEndCallDialog) {
            callFragment.setEnableConfirmEndCallDialog(true);
        }
        callFragment.setArguments(getArguments());
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(android.R.id.content, callFragment);
        transaction.commitAllowingStateLoss();
    }
}
