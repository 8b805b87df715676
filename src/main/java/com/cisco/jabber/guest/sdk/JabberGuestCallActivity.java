/*
 * Hosts a guest call screen. An incoming intent, holding either a dial link as its data or address
 * and server extras, becomes a dial Uri and a request for a call instance. The rest is driven by
 * JabberGuestCall broadcasts routed through one receiver. State changes choose between the preview
 * and call fragments, start the notification service, and play or pause a looping ringback. The
 * last dial intent is kept in a static field, so a launcher tap during an active call reattaches
 * instead of dialing again. onCreate handles the launching intent before registering the receiver,
 * so dial options are set when handlers run.
 */
package com.cisco.jabber.guest.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cisco.jabber.guest.sdk.JabberGuestCall.State;

public class JabberGuestCallActivity extends BaseActivity
{
	public static final String ARG_ADDRESS_TO_DIAL = "jgsdk-address-to-dial";
	public static final String ARG_DISPLAY_NAME_TO_DIAL = "jgsdk-display-name-to-dial";
	public static final String ARG_JABBER_GUEST_SERVER = "jgsdk-jabber-guest-server";
	public static final String ARG_SHOW_PREVIEW = "jgsdk-show-preview";
	public static final String ARG_REDIAL_AFTER_CALL = "jgsdk-redial-after-call";
	public static final String ARG_PLAY_RING_TONE = "jgsdk-play-ring-tone";
	public static final String ARG_ENABLE_END_CALL_CONFIRMATION_DIALOG_WHEN_SHARE = "jgsdk-enable-end-call-confirmation-dialog-when-share";
	private static final String ARG_RESUME_CALL_FROM_NOTIFICATION = "jgsdk-resume-call-from-notification";

	/**
	 * Static, so it outlives this activity instance. It is cleared in onStop only when the
	 * activity finishes with no active call.
	 */
	private static Intent mOriginalIntent;

	private Uri mUriToDial = null;
	/**
	 * Null means no state has been seen yet for the current call instance.
	 * onJabberGuestCallInstanceAvailable resets it so the first state is treated as a fresh call.
	 */
	private State mLastKnownState = null;

	private boolean mShowPreview = true;
	private boolean mRedialAfterCall = false;
	private boolean mPlayRingTone = true;
	private boolean mEnableConfirmEndCallDialog  = false;

	private MediaPlayer mMediaPlayer = null;

	/**
	 * Maps each JabberGuestCall broadcast action to an overridable handler. Control events are
	 * received but deliberately dropped.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(JabberGuestCall.ACTION_INSTANCE_AVAILABLE.equals(action)) {
				onJabberGuestCallInstanceAvailable();
			} else if(JabberGuestCall.ACTION_SERVER_CONFIGURATION_PREPARED.equals(action)) {
				onJabberGuestServerConfigPrepared();
			} else if(JabberGuestCall.ACTION_CALL_STATE_CHANGED.equals(action)) {
				onJabberGuestCallStateChanged();
			} else if(JabberGuestCall.ACTION_CALL_CONTROL_EVENT.equals(action)) {
				// ignore
			} else if(JabberGuestCall.ACTION_CALL_ERROR_EVENT.equals(action)) {
				onJabberGuestCallError(intent);
			} else if (JabberGuestCall.ACTION_REMOTE_DISPLAY_NAME_CHANGED.equals(action)) {
				onJabberGuestDisplayNameChanged();
			}
		}
	};

	/**
	 * Hook for subclasses; it does nothing by default.
	 */
	protected void onJabberGuestServerConfigPrepared() {}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null)
			onNewIntent(intent);

		JabberGuestCall.registerReceiver(this, mBroadcastReceiver);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		JabberGuestCall call = JabberGuestCall.getInstance();
		// Forget the stored intent only when leaving for good with no live call; while a call
		// runs, a launcher relaunch must still find it.
		if(call != null && !call.getState().isActive() && isFinishing())
			JabberGuestCallActivity.mOriginalIntent = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Releasing here means a later ringback creates a new player.
		if(mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		JabberGuestCall call = JabberGuestCall.getInstance();
		// An idle call is ended when the screen leaves the foreground, while an active call is
		// left running.
		if(call != null && !call.getState().isActive())
			call.end();
	}

	@Override
	protected void onDestroy() {
		JabberGuestCall.unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	@SuppressLint("MissingPermission")
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if(intent == null)
			return;

		JabberGuestCall call = JabberGuestCall.getInstance();

		boolean resumeCall = false;

		boolean launcherIntent = intent.hasCategory(Intent.CATEGORY_LAUNCHER);
		// A launcher tap replays the stored call intent, and it resumes rather than redials when
		// that call is still active.
		if(launcherIntent && JabberGuestCallActivity.mOriginalIntent != null) {
			resumeCall = (call != null ? call.getState().isActive() : false);
			intent = JabberGuestCallActivity.mOriginalIntent;
		}

		Uri uri = intent.getData();

		if(uri == null) {
			String address = intent.getStringExtra(ARG_ADDRESS_TO_DIAL);
			String displayName = intent.getStringExtra(ARG_DISPLAY_NAME_TO_DIAL);
			String host = intent.getStringExtra(ARG_JABBER_GUEST_SERVER);
			if(!TextUtils.isEmpty(address) && !TextUtils.isEmpty(host))
				uri = JabberGuestCall.createUri(host, address, displayName);
		}

		// The "uri" query parameters are compared null-safely. A different target shows a toast
		// and returns with nothing changed, so the running call is kept. The same target only
		// reattaches.
		if(uri != null && call != null && call.getState().isActive()) {
			// See if it is the same call
			String requestedUri = uri.getQueryParameter("uri");
			String activeUri = call.getToUri().getQueryParameter("uri");
			if(requestedUri == null ? activeUri != null : !requestedUri.equals(activeUri)) {
				Toast.makeText(this, R.string.jgsdk_finish_started_call, Toast.LENGTH_LONG).show();
				return;
			}

			resumeCall = true;
		}

		// Stored as the activity intent, which getPendingIntentForNotification copies, and
		// statically for launcher relaunches.
		setIntent(intent);
		JabberGuestCallActivity.mOriginalIntent = intent;

		mUriToDial = uri;

		mShowPreview = intent.getBooleanExtra(ARG_SHOW_PREVIEW, true);
		mRedialAfterCall = intent.getBooleanExtra(ARG_REDIAL_AFTER_CALL, false);
		mPlayRingTone = intent.getBooleanExtra(ARG_PLAY_RING_TONE, true);
		// The default is the current value, so an earlier setEnableConfirmEndCallDialog call
		// survives intents without this extra.
		mEnableConfirmEndCallDialog = intent.getBooleanExtra(ARG_ENABLE_END_CALL_CONFIRMATION_DIALOG_WHEN_SHARE, mEnableConfirmEndCallDialog);
		// Set by the notification intent, so tapping the notification attaches to the existing
		// call instead of creating a new instance. It is taken off the stored intent, so a later
		// relaunch after the call has ended dials again.
		resumeCall |= intent.getBooleanExtra(ARG_RESUME_CALL_FROM_NOTIFICATION, false);
		intent.removeExtra(ARG_RESUME_CALL_FROM_NOTIFICATION);

		// The new instance is announced later by ACTION_INSTANCE_AVAILABLE, which resets state and
		// shows the first screen.
		if(mUriToDial != null && !resumeCall)
			createJabberGuestCallInstance();
	}

	/**
	 * The notification's intent copies the current dial link and extras and adds the resume flag.
	 * With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent exists per activity class, and
	 * its extras are overwritten each time.
	 */
	protected PendingIntent getPendingIntentForNotification() {
		Intent intent = new Intent(this, getClass());
		intent.setData(getIntent().getData());
		intent.putExtras(getIntent());
		intent.putExtra(ARG_RESUME_CALL_FROM_NOTIFICATION, true);
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected void onJabberGuestDisplayNameChanged(){
		JabberGuestCall call = JabberGuestCall.getInstance();
		if(call != null) {
			updateActionBar(call);
		}
	}

	protected void onJabberGuestCallError(Intent intent)
	{
		// The error's state decides what happens after dismissal. For example, Connected with
		// redial enabled keeps the screen open, while Connecting or any inactive state finishes
		// it.
		final State errorState = (State)intent.getSerializableExtra(JabberGuestCall.ARG_CALL_STATE_VALUE);

		displayCallErrorDialog(intent, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				if (mErrorDialog != null)
					mErrorDialog.dismiss();
				mErrorDialog = null;

				// Stay open only when a redial follows an established call
				if (!errorState.isActive() || errorState == State.GuestCallStateConnecting || !mRedialAfterCall)
					finish();
			}
		});
	}

	@SuppressLint("MissingPermission")
	protected void onJabberGuestCallStateChanged()
	{
		JabberGuestCall call = JabberGuestCall.getInstance();

		State state = null;
		if(call != null)
			state = call.getState();

		// With no call or no state there is nothing to show, so the screen closes.
		if(call == null || state == null) {
			Log.e(JabberGuestCall.TAG, "Notified of new JabberGuestCall state, but it is null. Finishing.");
			finish();
			return;
		}

		updateActionBar(call);

		// The first idle state of a new instance shows the preview, or goes straight to the call
		// when preview is off. A drop from active to inactive either redials with preview forced
		// back on, or finishes unless an error dialog is up; that dialog then decides. Every other
		// case, including an active first state, runs the call branch.
		if(mLastKnownState == null && !state.isActive()) {
			if(mShowPreview)
				showPreviewFragment();
			else {
				showCallFragment();
				call.start();
			}
		} else if(!state.isActive() && mLastKnownState.isActive()) {
			if(mRedialAfterCall) {
				mShowPreview = true;
				createJabberGuestCallInstance();
			} else if(mErrorDialog == null)
				finish();
		} else {
			// Restarted on each such state change, so the notification's PendingIntent carries the
			// current extras.
			Intent intent = new Intent(this, CallService.class);
			intent.putExtra(CallService.ARG_PENDING_INTENT_FOR_NOTIFICATION, getPendingIntentForNotification());
			startService(intent);

			showCallFragment();

			// Ringback plays only while Connecting. Other states pause it, and the player is kept
			// for reuse until onPause.
			if (state == State.GuestCallStateConnecting) {
				playRingBack();
			} else {
				stopRingBack();
			}
		}

		// Recorded so the next change can detect the active-to-inactive transition.
		mLastKnownState = state;
	}

	@RequiresPermission(Manifest.permission.READ_PHONE_STATE)
	private void createJabberGuestCallInstance()
	{
		JabberGuestCall.createInstance(this, mUriToDial);
	}

	protected void onJabberGuestCallInstanceAvailable()
	{
		JabberGuestCall call = JabberGuestCall.getInstance();
		if(call == null) {
			Log.e(JabberGuestCall.TAG, "Notified of new JabberGuestCall instance, but it is null. Finishing.");
			finish();
			return;
		}

		// The call is given this context only when checkActivation passes.
		if (JabberGuestCall.checkActivation(getBaseContext())) {
			call.registerContext(this);
		}
		mLastKnownState = null;
		onJabberGuestCallStateChanged();
	}

	public void setEnableConfirmEndCallDialog(boolean enableConfirmEndCallDialog){
		this.mEnableConfirmEndCallDialog = enableConfirmEndCallDialog;
	}

	private void showCallFragment()
	{
		// Skipped when a CallFragment is already shown, so repeated state changes do not recreate
		// it.
		if(!(getContentFragment() instanceof CallFragment)) {
			CallFragment fragment = new CallFragment();
			if(this.mEnableConfirmEndCallDialog){
				fragment.setEnableConfirmEndCallDialog(true);
			}
			fragment.setArguments(getFragmentArgs());
			replaceContentFragment(fragment);
		}
	}

	private void showPreviewFragment()
	{
		if(!(getContentFragment() instanceof PreviewFragment)) {
			PreviewFragment fragment = new PreviewFragment();
			if(this.mEnableConfirmEndCallDialog){
				fragment.setEnableConfirmEndCallDialog(true);
			}
			fragment.setArguments(getFragmentArgs());
			replaceContentFragment(fragment);
		}
	}

	protected void updateActionBar(JabberGuestCall call)
	{
		Configuration configuration = this.getApplicationContext().getResources().getConfiguration();

		// Titles follow the call state. In the Disconnected state, portrait screens smaller than
		// large get the short ready title.
		switch(call.getState()) {
			case GuestCallStateDisconnecting:
				setTitle(R.string.jgsdk_call_ending);
				setSubtitle(call.getToDisplayName());
				break;

			case GuestCallStateDisconnected:
				getActionBar().show();
				if (!configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE) &&
						configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
					setTitle(R.string.jgsdk_call_ready_short);
				else
					setTitle(R.string.jgsdk_call_ready);
				setSubtitle(call.getToDisplayName());
				break;

			case GuestCallStateConnecting:
				setTitle(R.string.jgsdk_call_calling);
				setSubtitle(call.getToDisplayName());
				break;

			case GuestCallStateConnected:
				setTitle(call.getToDisplayName());
				// The chronometer counts from the elapsed-realtime value recorded when the call
				// started.
				startChronometer(call.getStatistics().mElaspedRealtimeAtStart);
				break;

			default:
				break;
		}

		// The background and white title are applied for every state, including unlisted ones.
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.jgsdk_actionbar_call_background));
		setTitleColor(Color.WHITE);
	}

	private Bundle getFragmentArgs()
	{
		Bundle args = new Bundle(1);
		args.putBoolean(CallFragment.ARG_AUTO_HIDE_ACTION_BAR, true);
		return args;
	}

	private Fragment getContentFragment()
	{
		return getFragmentManager().findFragmentById(android.R.id.content);
	}

	private void replaceContentFragment(Fragment frag)
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, frag);
		// State changes arrive by broadcast, possibly after onSaveInstanceState, where a plain
		// commit would throw.
		ft.commitAllowingStateLoss();
	}

	private void playRingBack()
	{
		if (!mPlayRingTone)
			return;

		// Created lazily and set to loop. It is reused across Connecting periods because
		// stopRingBack only pauses.
		if (mMediaPlayer == null) {
			// create the media player
			mMediaPlayer = MediaPlayer.create(this, R.raw.jgsdk_ringback);
			mMediaPlayer.setLooping(true);
		}

		mMediaPlayer.start();
	}

	private void stopRingBack()
	{
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		JabberGuestCall call = JabberGuestCall.getInstance();
		if(call != null)
			updateActionBar(call);
	}
}
