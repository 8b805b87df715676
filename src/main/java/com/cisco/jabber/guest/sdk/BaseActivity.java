/*
 * Base activity for the SDK screens. It styles the action bar with a custom view that holds a
 * title TextView and a Chronometer subtitle, asks for missing runtime permissions on Android M and
 * later, and applies log levels from default shared preferences once per process. The title and
 * colour overrides copy their changes onto the custom view, and the Chronometer serves either as a
 * static subtitle or as a running call timer. A call error dialog is built from intent extras,
 * shown one at a time, and dismissed in onPause.
 */
package com.cisco.jabber.guest.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.cisco.jabber.guest.sdk.util.Log;
import com.cisco.jabber.guest.sdk.util.PermissionUtils;

public abstract class BaseActivity extends Activity {

    /**
     * Dismissed and cleared in onPause, so a paused activity keeps no dialog reference.
     */
    protected AlertDialog mErrorDialog = null;
    protected TextView mTitle;
    private Chronometer mSubtitle;
    /**
     * The flag is static, so log levels are read only by the first BaseActivity created in the
     * process. Later preference changes take effect only after the process restarts.
     */
    private static boolean initialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: this assigns mTitle and mSubtitle, and the setTitle, setSubtitle,
        // setTitleColor and startChronometer overrides use both.
        styleActionBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Marshmallow permissions, show the runtime permissions dialog to end users for the missing permissions
            if (!PermissionUtils.ensureAllMustPermissionsGrant(this)) {
                // Request code 2 must match the check in onRequestPermissionsResult.
                PermissionUtils.requestPermissions(this, 2,
                        PermissionUtils.getUnGrantPermissions(this).toArray(new String[0]));
            }
        }

        if (!initialized) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing key falls back to "Warning", which convertLogLevelString then turns into a
            // level.
            com.cisco.jabber.guest.sdk.util.Log.setLogLevel(com.cisco.jabber.guest.sdk.util.Log.convertLogLevelString(pref.getString("LOGLEVEL", "Warning")));
            com.cisco.jabber.guest.sdk.util.Log.setJcfLogLevel(com.cisco.jabber.guest.sdk.util.Log.convertLogLevelString(pref.getString("JCF_LOGLEVEL", "Warning")));
            com.cisco.jabber.guest.sdk.util.Log.setCpveLogLevel(com.cisco.jabber.guest.sdk.util.Log.convertLogLevelString(pref.getString("CPVE_LOGLEVEL", "Warning")));
            initialized = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if ((2 == requestCode)) {
            // If any required permission is still missing after the user answers, the activity
            // closes.
            if (!PermissionUtils.ensureAllMustPermissionsGrant(this)) {
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }

        // Cleared even when not showing, so the next displayCallErrorDialog builds a fresh dialog.
        mErrorDialog = null;
    }

    /**
     * Returns a resource id for an action bar custom view.
     */
    protected int getActionBarCustomView() {
        // A subclass layout must hold a TextView at android.R.id.text1 and a Chronometer at
        // android.R.id.text2, because styleActionBar casts both.
        return R.layout.jgsdk_actionbar_custom_view;
    }

    private void styleActionBar() {
        // The activity theme must supply an action bar, because the result is used without a null
        // check.
        ActionBar actionBar = getActionBar();
        if (!actionBar.isShowing()) {
            actionBar.show();
        }

        actionBar.setCustomView(getActionBarCustomView());
        View v = actionBar.getCustomView();

        mTitle = (TextView) v.findViewById(android.R.id.text1);
        mTitle.setText(getTitle());

        mSubtitle = (Chronometer) v.findViewById(android.R.id.text2);
        // The subtitle starts hidden and stopped.
        setSubtitle(null);
    }

    @Override
    public void setTitle(int title) {
        super.setTitle(title);
        // Reads back getTitle(), so the custom view shows the resolved string rather than the
        // resource id.
        mTitle.setText(getTitle());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitle.setText(getTitle());
    }

    public void setSubtitle(CharSequence subtitle) {
        // A null or empty subtitle hides the view. stop() halts any running timer so ticking does
        // not overwrite the static text.
        mSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        mSubtitle.stop();
        mSubtitle.setText(subtitle);
    }

    @Override
    public void setTitleColor(int color) {
        super.setTitleColor(color);
        mTitle.setTextColor(color);
        mSubtitle.setTextColor(color);
    }

    public void startChronometer(long base) {
        mSubtitle.setVisibility(View.VISIBLE);
        // The base uses the SystemClock.elapsedRealtime timebase. For example, a base of
        // elapsedRealtime() minus 65000 shows 01:05.
        mSubtitle.setBase(base);
        mSubtitle.start();
    }

    /**
     * Determines the user message that should be displayed in any error dialogs.
     */
    protected String getErrorMessage(Bundle bundle) {
        String errorMessage = null;
        if (bundle != null && bundle.containsKey(JabberGuestCall.ARG_USER_MESSAGE_LABEL)) {
            // The extra holds a string resource id, not text, so it is resolved through getString.
            errorMessage = getString(bundle.getInt(JabberGuestCall.ARG_USER_MESSAGE_LABEL));
        }
        return errorMessage;
    }

    /**
     * Determines the user title that should be displayed in any error dialogs.
     */
    protected String getErrorTitle(Bundle bundle) {
        String errorTitle = null;
        if (bundle != null && bundle.containsKey(JabberGuestCall.ARG_USER_TITLE_LABEL)) {
            errorTitle = getString(bundle.getInt(JabberGuestCall.ARG_USER_TITLE_LABEL));
        }
        return errorTitle;
    }

    /**
     * Displays an error dealing with the current Jabber Guest Call.
     *
     * @param intent  Intent extras should contain the keys "userMessage" and "userTitle".
     * @param okListener  Specify what should happen when dialog OK button press is detected.
     */
    protected void displayCallErrorDialog(Intent intent, DialogInterface.OnClickListener okListener) {
        String errorMsg = getErrorMessage(intent.getExtras());
        String errorTitle = getErrorTitle(intent.getExtras());
        // Nothing is shown unless both the title and the message are non-empty.
        if (!TextUtils.isEmpty(errorTitle) && !TextUtils.isEmpty(errorMsg)) {
            if (mErrorDialog != null && mErrorDialog.isShowing()) {
                // A dialog that is already showing wins, and the new error is dropped.
                return;
            }
            mErrorDialog = new AlertDialog.Builder(this, R.style.jgsdk_dialog_theme).setMessage(errorMsg)
                    .setTitle(errorTitle).setPositiveButton(android.R.string.ok, okListener).setCancelable(false)
                    .create();

            mErrorDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            mErrorDialog.show();
            // The button is styled after show(), because AlertDialog creates its buttons only when
            // shown.
            mErrorDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.jgsdk_error_dialog_btn_background);
        }
    }
}
