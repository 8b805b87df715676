/*
 * Launcher entry screen that is also the call screen inherited from JabberGuestCallActivity. A
 * launcher start with no active call gets a welcome layout with version text, an About link and,
 * in debuggable builds, a debug dialer; any other start keeps the inherited call UI. The debug
 * dialer saves its address and server to private preferences and restarts MainActivity with call
 * extras, so the new intent takes the call path. Options menu items are visible only in the call
 * layout once the server config is prepared, and onJabberGuestServerConfigPrepared invalidates the
 * menu so that is re-checked.
 */
package com.cisco.jabber.guest;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.cisco.jabber.guest.prt.PreferenceSendFeedback;
import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.JabberGuestCallActivity;
import com.cisco.jabber.guest.util.VersionHelper;

public class MainActivity extends JabberGuestCallActivity implements View.OnClickListener {
    /**
     * Keys for the debug dialer's last address and server in the jabberguest-debug preferences.
     */
    private static final String PREF_ADDRESS = "address";
    private static final String PREF_SERVER = "server";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that views inflated from then on use it.
        setTheme(R.style.AppTheme_Main);

        setEnableConfirmEndCallDialog(true);

        super.onCreate(savedInstanceState);

        // The welcome layout replaces the content that super.onCreate set, and only for a launcher
        // start with no active call.
        if (shouldUseNonCallLayout())
            setNonCallLayout();

        // Disable video license activation
        JabberGuestCall.disableVideoLicenseActivation(getApplicationContext());
    }

    @Override
    protected void onPause() {
        super.onPause();

        JabberGuestCall call = JabberGuestCall.getInstance();

        // Leaving the screen during a connected call shows a short toast; connecting and other
        // states do not.
        if (call != null && call.getState() == JabberGuestCall.State.GuestCallStateConnected) {
            Toast.makeText(this, R.string.toast_on_call, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every item is hidden unless the call layout is in use and the server config is prepared;
        // for example, a launcher start with no call hides all items even after the config
        // arrives.
        final boolean isCallLayout = !shouldUseNonCallLayout();
        final JabberGuestCall call = JabberGuestCall.getInstance();
        final boolean serverConfigPrepared = call != null && call.isServerConfigPrepared();

        final int N = menu.size();
        for (int i = 0; i < N; i++) {
            menu.getItem(i).setVisible(isCallLayout && serverConfigPrepared);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_about :
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        case R.id.action_report :
            startActivity(new Intent(this, PreferenceSendFeedback.class));
            return true;
        case R.id.action_settings :
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        default :
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // AboutButton and the debug dial button are wired only in setNonCallLayout, so these cases
        // fire only on the welcome screen.
        case R.id.AboutButton :
            startActivity(new Intent(this, AboutActivity.class));
            break;
        case R.id.debugDialerDialButton :
            debugDial();
            break;
        }
    }

    private void setNonCallLayout() {
        setContentView(R.layout.activity_main);

        // The null check covers the case of no action bar; the welcome screen is shown without
        // one.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        Button aboutButton = (Button) findViewById(R.id.AboutButton);
        aboutButton.setOnClickListener(this);

        // Underlines the About label from index 0 to its full length so the button reads as a
        // link.
        SpannableString aboutText = new SpannableString(getString(R.string.about));
        UnderlineSpan underline = new UnderlineSpan();
        aboutText.setSpan(underline, 0, aboutText.length(), 0);
        aboutButton.setText(aboutText);

        TextView textView = (TextView) findViewById(R.id.version);
        if (textView != null) {
            String versionString = VersionHelper.getVersion(this);
            textView.setText(versionString);
        }

        // The debug dialer is enabled only when the FLAG_DEBUGGABLE bit is set in the application
        // info.
        boolean isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebuggable) {
            ViewSwitcher debugDialerSwitcher = (ViewSwitcher) findViewById(R.id.debugDialerSwitcher);
            // Child 1 of the switcher holds the debug dialer; otherwise the switcher keeps showing
            // its first child.
            debugDialerSwitcher.setDisplayedChild(1);

            View debugDialerDialButton = findViewById(R.id.debugDialerDialButton);
            debugDialerDialButton.setOnClickListener(this);

            SharedPreferences prefs = getDebugPreferences();
            TextView debugDialerAddress = (TextView) findViewById(R.id.debugDialerAddress);
            // Prefills the fields from the last dial, with empty text on first use.
            debugDialerAddress.setText(prefs.getString(PREF_ADDRESS, ""));
            TextView debugDialerServer = (TextView) findViewById(R.id.debugDialerServer);
            debugDialerServer.setText(prefs.getString(PREF_SERVER, ""));

            TextView debugDialerRedialSwitch = (TextView) findViewById(R.id.debugDialerRedial);
            // The switch labels are set to the option names as literal text.
            debugDialerRedialSwitch.setText("jgsdk-redial-after-call");

            TextView debugDialerShowPreview = (TextView) findViewById(R.id.debugDialerShowPreview);
            debugDialerShowPreview.setText("jgsdk-show-preview");

            TextView debugDialerPlayRingback = (TextView) findViewById(R.id.debugDialerPlayRingback);
            debugDialerPlayRingback.setText("jgsdk-play-ring-tone");

            TextView debugDialerEnableConfirmEndCallDialog = (TextView) findViewById(R.id.debugEnableConfirmEndCallDialog);
            debugDialerEnableConfirmEndCallDialog.setText("jgsdk-enable-end-call-confirmation-dialog-when-share");
        }
    }

    /**
     * True only when the intent has the launcher category and there is no active call; for
     * example, a launcher start during an active call still keeps the call layout.
     */
    private boolean shouldUseNonCallLayout() {
        JabberGuestCall call = JabberGuestCall.getInstance();
        boolean active = call != null && call.getState().isActive();
        Intent intent = getIntent();
        boolean launchedFromLauncher = intent != null && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
        return !active && launchedFromLauncher;
    }

    @Override
    protected void onJabberGuestCallInstanceAvailable() {
        // The inherited handling is skipped while the welcome layout is in use.
        if (!shouldUseNonCallLayout()) {
            super.onJabberGuestCallInstanceAvailable();
        }
    }

    @Override
    protected void onJabberGuestServerConfigPrepared() {
        super.onJabberGuestServerConfigPrepared();

        // call invalidateOptionsMenu() so that onCreateOptionsMenu() is
        // called and the actionbar UI is update based on the result
        invalidateOptionsMenu();
    }

    private SharedPreferences getWelcomeScreenPreferences() {
        return getSharedPreferences("jabberguest-welcome", MODE_PRIVATE);
    }

    private SharedPreferences getDebugPreferences() {
        return getSharedPreferences("jabberguest-debug", MODE_PRIVATE);
    }

    /**
     * Reads the dialer fields and switches, saves the address and server for next time, then
     * starts MainActivity with them as call extras. The new intent has no launcher category, so
     * shouldUseNonCallLayout returns false in the started activity and it keeps the call UI.
     */
    private void debugDial() {
        TextView debugDialerAddress = (TextView) findViewById(R.id.debugDialerAddress);
        String address = debugDialerAddress.getText().toString();

        TextView debugDialerServer = (TextView) findViewById(R.id.debugDialerServer);
        String server = debugDialerServer.getText().toString();

        Switch debugDialerRedial = (Switch) findViewById(R.id.debugDialerRedial);
        boolean redialAfterCall = debugDialerRedial.isChecked();

        Switch debugDialerShowPreview = (Switch) findViewById(R.id.debugDialerShowPreview);
        boolean showPreview = debugDialerShowPreview.isChecked();

        Switch debugDialerPlayRingback = (Switch) findViewById(R.id.debugDialerPlayRingback);
        boolean playRingback = debugDialerPlayRingback.isChecked();

        Switch debugDialerEnableCheckDialog = (Switch) findViewById(R.id.debugEnableConfirmEndCallDialog);
        boolean enableConfirmDialog = debugDialerEnableCheckDialog.isChecked();

        SharedPreferences.Editor editor = getDebugPreferences().edit();
        editor.putString(PREF_ADDRESS, address);
        editor.putString(PREF_SERVER, server);
        // commit writes synchronously, so the values are stored before the next activity starts.
        editor.commit();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(ARG_ADDRESS_TO_DIAL, address);
        intent.putExtra(ARG_JABBER_GUEST_SERVER, server);
        intent.putExtra(ARG_REDIAL_AFTER_CALL, redialAfterCall);
        intent.putExtra(ARG_SHOW_PREVIEW, showPreview);
        intent.putExtra(ARG_PLAY_RING_TONE, playRingback);
        intent.putExtra(ARG_ENABLE_END_CALL_CONFIRMATION_DIALOG_WHEN_SHARE, enableConfirmDialog);

        // replace the content with a solid black view while the main activity is started
        View view = new FrameLayout(this);
        view.setBackgroundColor(Color.BLACK);

        setContentView(view);

        // call invalidateOptionsMenu() so that onCreateOptionsMenu() is called and remove all the action bar items
        invalidateOptionsMenu();

        startActivity(intent);
    }
}
