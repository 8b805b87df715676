package com.cisco.jabber.guest.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

/**
 * Shares the app's own files with other apps through the FileProvider declared in the manifest
 * with the authority "&lt;package&gt;.fileprovider".
 */
public class FileUtils {
    private static final String AUTHORITY_SUFFIX = ".fileprovider";

    private FileUtils() {
    }

    /**
     * The file must lie in a directory that the provider's paths declare, or this throws
     * IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + AUTHORITY_SUFFIX, file);
    }

    /**
     * Adds flags to the intent and grants them on uri to every activity that can handle it, so the
     * app the user picks can open the file.
     */
    public static void grantUriPermission(Context context, Intent intent, Uri uri, int flags) {
        intent.addFlags(flags);
        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, flags);
        }
    }
}
