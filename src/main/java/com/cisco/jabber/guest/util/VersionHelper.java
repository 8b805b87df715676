package com.cisco.jabber.guest.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cisco.jabber.guest.R;

/**
 * The app version, as read from the package manager.
 */
public class VersionHelper {
    private VersionHelper() {
    }

    /**
     * The version line for display, R.string.version formatted with the version name.
     */
    public static String getVersion(Context context) {
        return context.getString(R.string.version, getVersionNumber(context));
    }

    /**
     * The versionName of this package, or an empty string if it cannot be read.
     */
    public static String getVersionNumber(Context context) {
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName == null ? "" : versionName;
    }
}
