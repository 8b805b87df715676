/*
 * Shows the preference screen and keeps three log level settings, LOGLEVEL, JCF_LOGLEVEL and
 * CPVE_LOGLEVEL, in step with the logger and with their displayed summaries. It listens for shared
 * preference changes only between onResume and onPause. A change to one of those keys pushes the
 * converted level into the matching Log setter, and every change rebuilds all three summaries,
 * with a missing value read as Warning.
 */
package com.cisco.jabber.guest;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.cisco.jabber.guest.sdk.util.Log;

/**
 * Handles the settings view
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Setup summaries on the current preferences
        updatePreferenceSummaries();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes are handled only while the fragment
        // is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().
        registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Set the logging level, if required
        if (key.equals("LOGLEVEL")) {

            String prefString = sharedPreferences.getString(key, "Warning");
            Log.setLogLevel(Log.convertLogLevelString(prefString));
        }
        else if (key.equals("JCF_LOGLEVEL")) {
            String prefString = sharedPreferences.getString(key, "Warning");
            Log.setJcfLogLevel(Log.convertLogLevelString(prefString));
        }
        else if (key.equals("CPVE_LOGLEVEL")) {
            String prefString = sharedPreferences.getString(key, "Warning");
            Log.setCpveLogLevel(Log.convertLogLevelString(prefString));
        }
        // Update the summaries
        updatePreferenceSummaries();
    }

    private void updatePreferenceSummaries() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Preference loggingPref = findPreference("LOGLEVEL");
        Preference jcfloggingPref = findPreference("JCF_LOGLEVEL");
        Preference cpveloggingPref = findPreference("CPVE_LOGLEVEL");
        String sdkLoggingPreference = prefs.getString("LOGLEVEL", "Warning");
        String jcfLoggingPreference = prefs.getString("JCF_LOGLEVEL", "Warning");
        String cpveLoggingPreference = prefs.getString("CPVE_LOGLEVEL", "Warning");
        // Summaries show the localized label, not the stored value.
        loggingPref.setSummary(convertPrefValueToUiString(sdkLoggingPreference));
        jcfloggingPref.setSummary(convertPrefValueToUiString(jcfLoggingPreference));
        cpveloggingPref.setSummary(convertPrefValueToUiString(cpveLoggingPreference));
    }

    /**
     * Starts from the warning label, so a value that matches none of the six names, such as Fatal,
     * is shown as warning. The checks are separate ifs, but the names all differ, so at most one
     * can match.
     */
    private String convertPrefValueToUiString(String prefValue) {
        String levelLabel = getActivity().getString(R.string.settings_level_warn);

        if (prefValue.equals("Error")) {
            levelLabel = getActivity().getString(R.string.settings_level_error);
        }

        if (prefValue.equals("Warning")) {
            levelLabel = getActivity().getString(R.string.settings_level_warn);
        }

        if (prefValue.equals("Info")) {
            levelLabel = getActivity().getString(R.string.settings_level_info);
        }

        if (prefValue.equals("Debug")) {
            levelLabel = getActivity().getString(R.string.settings_level_debug);
        }

        if(prefValue.equals("Verbose")) {
            levelLabel = getActivity().getString(R.string.settings_level_verbose);
        }

        if (prefValue.equals("Trace")) {
            levelLabel = getActivity().getString(R.string.settings_level_trace);
        }

        return levelLabel;
    }
}
