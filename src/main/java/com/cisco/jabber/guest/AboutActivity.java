/*
 * Shows the app's about screen with version text and buttons that open the privacy policy, EULA,
 * notices, licenses and feedback screens, while mirroring an ongoing call in the action bar.
 * onCreate wires the custom action bar, then loads the layout and fills in the version text.
 * onResume refreshes the mute button and, only when the shared JabberGuestCall is connecting or
 * connected, shows the action bar and registers mBroadcastReceiver; onPause unregisters it.
 * Incoming broadcasts are routed by action to process methods that update the title, chronometer,
 * visibility or mute button, and a tap on the action bar returns to MainActivity.
 */
package com.cisco.jabber.guest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cisco.jabber.guest.prt.PreferenceSendFeedback;
import com.cisco.jabber.guest.sdk.BaseActivity;
import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.util.VersionHelper;

/**
 * Displays the About activity
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The custom action bar (set by BaseActivity from getActionBarCustomView, so its chronometer is
     * the subtitle) is wired before setContentView. createActionBar looks up the mute button and
     * the title in it, not in activity_about.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createActionBar();

        setContentView(R.layout.activity_about);

        // The version text is set only when the loaded layout contains appTitleSubText; otherwise
        // the step is skipped.
        TextView textView = (TextView) findViewById(R.id.appTitleSubText);
        if (textView != null) {
            String versionString = VersionHelper.getVersion(this);
            textView.setText(versionString);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {                
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    @Override
    protected int getActionBarCustomView() {
        return R.layout.actionbar_custom_about;
    }

    protected void createActionBar() {
        // Makes this activity the click handler for the whole custom action bar view, so a tap on
        // it reaches onClick.
        getActionBar().getCustomView().setOnClickListener(this);

        // Add click listener
        Button muteAudio = (Button) findViewById(R.id.aboutMuteAudio);
        muteAudio.setOnClickListener(this);
        
        // Keeps the action bar's text1 view in the inherited mTitle field.
        mTitle = (TextView) findViewById(android.R.id.text1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Refreshed on each resume because call control broadcasts sent while this screen was
        // paused are not received.
        updateAudioMuteButton();

        // The receiver is registered only during a connecting or connected call; with no call the
        // action bar is hidden and no call broadcasts are handled.
        if (isCallActive()) {
            getActionBar().show();

            JabberGuestCall.registerReceiver (this.getApplicationContext(), mBroadcastReceiver);
        }
        else {
            getActionBar().hide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume so no call events reach this activity while it
        // is paused.
        JabberGuestCall.unregisterReceiver (mBroadcastReceiver);

        // Remove activity transitions (Disable animation)
        overridePendingTransition(0, 0);
    }

    /**
     * Returns true only for Connecting or Connected; a missing call instance gives a null state,
     * which matches neither and yields false.
     */
    private boolean isCallActive() {
        JabberGuestCall guestCall = JabberGuestCall.getInstance();
        JabberGuestCall.State callState = guestCall == null ? null : guestCall.getState();
        return callState == JabberGuestCall.State.GuestCallStateConnecting ||
                callState == JabberGuestCall.State.GuestCallStateConnected;
    }

    @Override
    public void onClick(View view) {
        // Handles both content buttons and action bar clicks; subclasses call this first and then
        // add their own ids, and ids not listed fall through with no effect.
        switch (view.getId()) {
        case R.id.backButton :
            finish();

            // Remove activity transitions (Disable animation)
            overridePendingTransition(0, 0);
            break;
        case R.id.privacyPolicyButton :
            // The privacy policy and EULA URLs come from string resources and open in whatever app
            // handles ACTION_VIEW for them.
            String privacyPolicyUrl = getString(R.string.url_privacy);
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(privacyPolicyUrl)));
            break;
        case R.id.sendFeedbackButton :
            Intent intent = new Intent(this, PreferenceSendFeedback.class);
            startActivity(intent);
            break;
        case R.id.EmergencyNumberNoticeButton :
            // Each notice screen is a NoticeActivity picked by the notice type passed to
            // getIntentForNotice.
            startActivity(NoticeActivity.getIntentForNotice(this, NoticeActivity.NOTICE_EMERGENCY_NUMBER));
            break;
        case R.id.strongEncryptionButton :
            startActivity(NoticeActivity.getIntentForNotice(this, NoticeActivity.NOTICE_STRONG_ENCRYPTION));
            break;
        case R.id.thirdPartyLicensesButton :
            startActivity(new Intent(this, ThirtyPartyNoticeActivity.class));
            break;
        case R.id.eulaButton:
            String eulaUrl = getString(R.string.url_eula);
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(eulaUrl)));
            break;
        case R.id.action_bar_custom_view:
        	// Return to call activity
            startActivity(new Intent(this, MainActivity.class));
            break;
        case R.id.aboutMuteAudio:
        	toggleAudioMute(view);
        	break;
        }
    }
    
    private void processCallStateChanged(Intent intent) {
        // The new state is taken from the broadcast's serializable extra, while the call instance
        // is fetched separately for the title.
        JabberGuestCall.State newState = (JabberGuestCall.State) intent.
                        getSerializableExtra(JabberGuestCall.ARG_CALL_STATE_VALUE);
        JabberGuestCall call = JabberGuestCall.getInstance();
        updateNewJabberGuestCallState(call, newState);
    }

    private void updateNewJabberGuestCallState(JabberGuestCall call, JabberGuestCall.State newState) {
        // Connecting and Disconnecting set the title and show the bar; Connected also starts the
        // chronometer; any other state hides the bar and clears the subtitle.
        switch(newState) {
        case GuestCallStateConnecting:
        case GuestCallStateDisconnecting:
            setTitle(getActionBarTitle(call));
            getActionBar().show();
            break;
        case GuestCallStateConnected:
            // update elapsed time for new connected calls
            long elapsedRealtimeAtStart = call.getStatistics().mElaspedRealtimeAtStart;
            startChronometer(elapsedRealtimeAtStart);
            setTitle(getActionBarTitle(call));
            getActionBar().show();
            break;

        default:
            getActionBar().hide();
            setSubtitle(null);
            break;
        }
    }

    /**
     * Any control event only refreshes the mute button; the intent contents are not read.
     */
    private void processCallControlEvent (Intent intent) {
    	updateAudioMuteButton();
    }
    
    private void processNewInstanceAvailable(Intent intent) {
        // request that name of remote party be displayed in action bar, if applicable
        JabberGuestCall call = JabberGuestCall.getInstance();
        if (call != null) {
            updateNewJabberGuestCallState(call, call.getState());
        }
    }
    
    private void processRemoteDisplayNameChanged() {
        JabberGuestCall call = JabberGuestCall.getInstance();
        if (call != null) {
            updateNewJabberGuestCallState(call, call.getState());
        }
    }
    
    private void processCallErrorEvent (Intent intent) {
    	// Call errors are ignored here
    }

    /**
     * Picks a format string by call state and fills its placeholder with the remote display name;
     * for example, in Connected the jgsdk_call_with format receives getToDisplayName(). A null
     * call, or a state other than the three listed, gives null.
     */
    private String getActionBarTitle(JabberGuestCall call) {
        if (call == null) {
            return null;
        }
        String title = null;
        // determine actionTitle based on call state
        switch(call.getState()) {
            case GuestCallStateConnected:
                title = getResources().getString(R.string.jgsdk_call_with);
                break;
            case GuestCallStateConnecting:
                title = getResources().getString(R.string.calling);
                break;
            case GuestCallStateDisconnecting:
                title = getResources().getString(R.string.ending);
                break;
            default:
                break;
        }
        // Formatting is skipped when no state string was chosen, so null is returned unchanged.
        if (!TextUtils.isEmpty(title)) {
            String partyName = call.getToDisplayName();
            title = String.format(title, partyName);
        }
        return title;
    }
    
    /**
     * Flips mute according to the call's current mute state, and does nothing with no call
     * instance. The button is not restyled here; updateAudioMuteButton runs on resume and on each
     * call control event.
     */
    private void toggleAudioMute(View view) {
    	JabberGuestCall call = JabberGuestCall.getInstance();
    	if (call != null && call.isAudioMuted()) {
    		call.unmuteAudio();
    	}
    	else if (call != null) {
    		call.muteAudio();
    	}
    }
    
    /**
     * Activated marks the muted look; with no call instance the button is shown as unmuted.
     */
    private void updateAudioMuteButton() {
    	Button muteAudioButton = (Button) findViewById(R.id.aboutMuteAudio);
    	JabberGuestCall call = JabberGuestCall.getInstance();
    	if (call != null && call.isAudioMuted()) {
    		muteAudioButton.setActivated(true);
    	}
    	else {
    		muteAudioButton.setActivated(false);
    	}
    }
    
    /**
     * One receiver instance per activity, and the same object must be passed to both
     * registerReceiver and unregisterReceiver.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the intent action; actions not listed are ignored.
            String action = intent.getAction();

            if (JabberGuestCall.ACTION_INSTANCE_AVAILABLE.equals(action)) {
                processNewInstanceAvailable(intent);
            }
            else if (JabberGuestCall.ACTION_CALL_STATE_CHANGED.equals(action)) {
                processCallStateChanged(intent);
            }
            else if (JabberGuestCall.ACTION_CALL_CONTROL_EVENT.equals(action)) {
                processCallControlEvent(intent);
            }
            else if (JabberGuestCall.ACTION_CALL_ERROR_EVENT.equals(action)) {
                processCallErrorEvent(intent);
            }
            else if (JabberGuestCall.ACTION_REMOTE_DISPLAY_NAME_CHANGED.equals(action)) {
                processRemoteDisplayNameChanged();
            }

        }
    };
}
