/*
 * Base fragment for the SDK call screens. While resumed, it registers a certificate callback with
 * JabberGuestCall that opens a decline/accept dialog. The pending certificate data sits in a
 * static field, so a dialog dismissed by onPause is shown again on the next onResume until the
 * user answers. onResume also updates the audio route icon from the AudioRouteManager's active
 * route. The action provider of mAudioRouteItem must be an AudioOutputActionProvider.
 */
package com.cisco.jabber.guest.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;

import com.cisco.jabber.guest.sdk.JabberGuestCall.AudioRouteType;
import com.cisco.jabber.guest.sdk.JabberGuestCall.JabberGuestInvalidCertificateCallback;

import java.util.List;

abstract class BaseFragment extends Fragment {

	protected Activity mActivity;
	protected MenuItem mAudioRouteItem = null;
	protected boolean mEnableConfirmEndCallDialog = false;
	protected JabberGuestInvalidCertificateCallback mInvalidCertCallback;
	private AlertDialog mDialog;
	/**
	 * Being static, this survives fragment recreation and is shared by all instances. Only
	 * decline, cancel or accept clears it.
	 */
	private static InvalidCertDialogData mInvalidCertDialogData;

	private class InvalidCertDialogData {
		String referenceId;
		String certificateData;
		boolean allowUserToAccept = false;

		InvalidCertDialogData(String referenceId, String certificateData, boolean allowUserToAccept) {
			this.referenceId = referenceId;
			this.certificateData = certificateData;
			this.allowUserToAccept = allowUserToAccept;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Volume keys change the voice call stream while this activity is in front.
		getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	}

	protected void setAudioRoute(AudioRouteType audioType) {
		AudioOutputActionProvider provider;

		// Null is ignored, and the icon changes only when the menu item and its provider both
		// exist.
		if(audioType == null) return;
		if (mAudioRouteItem != null){
			provider = (AudioOutputActionProvider) mAudioRouteItem.getActionProvider();
			if(provider != null) {
				provider.updateAudioIcon(audioType);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Paired with the registration in onResume, so certificate callbacks arrive only while the
		// fragment is visible. The dialog is dismissed but its data is kept.
		JabberGuestCall.unregisterInvalidCertificateHandler(mInvalidCertCallback);
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		JabberGuestCall.registerInvalidCertificateHandler(mInvalidCertCallback);

		if(mInvalidCertDialogData != null) {
			showInvalidCertDialog(mInvalidCertDialogData);
		}

		AudioRouteManager manager = JabberGuestCall.getAudioRouteManager();
		if(manager != null) {
			// Picks up any route change that happened while paused.
			setAudioRoute(manager.getActiveAudioRouteType());
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Created in onAttach so it already exists when the first onResume registers it.
		mInvalidCertCallback = new JabberGuestInvalidCertificateCallback() {

			@Override
			public void onInvalidCertificate(String realm, String subjectName, String subjectAltName, String referenceId, List<String> reasons,
					String certificateData, List<String> alternateNames, boolean allowUserToAccept) {

				mInvalidCertDialogData = new InvalidCertDialogData(referenceId, certificateData,
						allowUserToAccept);
				showInvalidCertDialog(mInvalidCertDialogData);
			}
		};
	}

	private void showInvalidCertDialog(final InvalidCertDialogData data) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.jgsdk_dialog_theme);

		// The message names the authority of the current call's destination URI.
		builder.setMessage(String.format(getString(R.string.jgsdk_certificate_warn_message), JabberGuestCall.getInstance().getToUri().getAuthority()))
		.setTitle(R.string.jgsdk_certificate_warn_title)
		.setNegativeButton(R.string.jgsdk_decline, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				mInvalidCertDialogData = null;

				JabberGuestCall instance = JabberGuestCall.getInstance();
				if(instance != null) {
					instance.rejectInvalidCertificate();
				}

				// Declining and cancelling both reject the certificate and close the activity.
				mActivity.finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				mInvalidCertDialogData = null;

				JabberGuestCall instance = JabberGuestCall.getInstance();
				if (instance != null) {
					instance.rejectInvalidCertificate();
				}

				mActivity.finish();
			}
		});

		// The accept button is offered only when the callback allows it; otherwise the user can
		// only decline.
		if(data.allowUserToAccept) {
			builder.setPositiveButton(R.string.jgsdk_accept, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					mInvalidCertDialogData = null;

					// Hands the callback's reference id and certificate data back to the call. The
					// activity stays open.
					JabberGuestCall.getInstance().acceptInvalidCertificate(data.referenceId, data.certificateData);
				}
			});
		}

		mDialog = builder.create();
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// Touches outside the dialog are ignored; the back key still cancels it through the
		// listener above.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	protected void setEnableConfirmEndCallDialog(boolean enableFlag) {
		mEnableConfirmEndCallDialog = enableFlag;
	}

	protected void refreshOptionsMenu() {
		android.app.Activity activity = getActivity();
		if (activity != null) {
			// Makes the activity rebuild its options menu, which picks up state that subclasses
			// changed. Skipped while detached.
			activity.invalidateOptionsMenu();
		}
	}
}
