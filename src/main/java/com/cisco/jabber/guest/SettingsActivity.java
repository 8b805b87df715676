package com.cisco.jabber.guest;

import android.app.Activity;
import android.os.Bundle;

/**
 * Displays the settings
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate so the theme applies to every view created
        // afterwards.
        setTheme(R.style.AppTheme_Settings);

        super.onCreate(savedInstanceState);
        setTitle(R.string.jabber_guest_settings);

        // After a configuration change the framework restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
