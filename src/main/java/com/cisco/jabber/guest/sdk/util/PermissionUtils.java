package com.cisco.jabber.guest.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks for the permissions a call cannot do without. Each of them must also
 * be declared in the manifest.
 */
public class PermissionUtils {
    /**
     * Camera and microphone for the media, phone state to follow incoming phone calls.
     */
    private static final String[] MUST_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE};

    private PermissionUtils() {
    }

    public static boolean ensureAllMustPermissionsGrant(Activity activity) {
        return getUnGrantPermissions(activity).isEmpty();
    }

    /**
     * The result arrives in the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * The must-have permissions not granted yet, in a fixed order. Empty when all are granted.
     */
    public static List<String> getUnGrantPermissions(Activity activity) {
        List<String> permissions = new ArrayList<String>();
        for (String permission : MUST_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        return permissions;
    }
}
