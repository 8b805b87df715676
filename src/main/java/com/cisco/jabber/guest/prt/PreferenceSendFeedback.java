/*
 * Activity without a UI that, on creation, builds an ACTION_SEND_MULTIPLE email intent and then
 * finishes. The intent has a subject and a body with the app version and feedback text, and it
 * attaches a fresh logcat dump and the app log file from the cache directory. Each attachment is
 * turned into a URI from FileUtils with read permission granted through the intent, and an email
 * chooser is started.
 */
package com.cisco.jabber.guest.prt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.StringBuilderPrinter;

import com.cisco.jabber.guest.R;
import com.cisco.jabber.guest.sdk.util.FileUtils;
import com.cisco.jabber.guest.util.VersionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PreferenceSendFeedback extends Activity {
    static final String MAIL_LIST = "";

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Finishing right after starting the chooser leaves only the chooser on screen.
        this.sendIntent();
        this.finish();
    }

    private void sendIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.feedback_subject));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{MAIL_LIST});
        StringBuilder builder = new StringBuilder();
        StringBuilderPrinter printer = new StringBuilderPrinter(builder);
        printer.println(String.format("%s %s", this.getResources().getString(R.string.version_with_colon), VersionHelper.getVersionNumber(this)));
        printer.println(this.getResources().getString(R.string.feedback));
        printer.println(MAIL_LIST);
        intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
        intent.setType("text/plain");
        Uri logcat = this.getLogcat();
        Uri log = this.getLog();
        // With no file to attach, no chooser is shown and the activity just finishes.
        if (logcat == null && log == null) {
            return;
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (logcat != null) {
            // Turns the file path into the URI returned by FileUtils.getUriForFile and grants read
            // access on the intent, so the receiving app can open the attachment.
            Uri logcatUri = FileUtils.getUriForFile(this, new File(logcat.getPath()));
            uris.add(logcatUri);
            FileUtils.grantUriPermission(this, intent, logcatUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        if (log != null) {
            Uri logUri = FileUtils.getUriForFile(this, new File(log.getPath()));
            uris.add(logUri);
            FileUtils.grantUriPermission(this, intent, logUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        String title = "Send email";
        Intent chooserIntent = Intent.createChooser(intent, title);
        this.startActivity(chooserIntent);
    }

    private Uri getLog() {
        File file = new File(this.getCacheDir(), "jabberguest.log");
        return file.exists() ? Uri.fromFile(file) : null;
    }

    private Uri getLogcat() {
        File dir = this.getCacheDir();
        if (dir != null && dir.isDirectory()) {
            File logCatFile = new File(dir, "logcat_jabberguest.txt");
            // Replaces any earlier dump so no old content remains; a failed creation is only
            // printed.
            if (logCatFile.isFile()) {
                logCatFile.delete();

                try {
                    logCatFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Dumps the current log buffer and exits (-d), with timestamps (-v time), into the
            // file (-f). A URI is returned even when the command fails.
            String command = "logcat -d -v time -f " + logCatFile.getAbsolutePath();

            try {
                // Waits for the dump, so the file is complete before it is attached.
                Runtime.getRuntime().exec(command).waitFor();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return Uri.fromFile(logCatFile);
        } else {
            return null;
        }
    }
}
