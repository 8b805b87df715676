/*
 * Shows one notice chosen by an int extra and reuses AboutActivity's action bar and call handling.
 * Callers build the intent with getIntentForNotice; onCreate replaces the about layout with
 * activity_notice and fills its title and text from the matching string resources.
 */
package com.cisco.jabber.guest;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Displays notices: the emergency number notice, the strong encryption export notice
 * and the H.264 license notice
 */
public class NoticeActivity extends AboutActivity implements View.OnClickListener {

    /**
     * Extra key for the notice type; the expected values are the three NOTICE_ constants below.
     */
    private static final String ARGS_NOTICE_TYPE = "notice-type";
    public static final int NOTICE_EMERGENCY_NUMBER = 0;
    public static final int NOTICE_STRONG_ENCRYPTION = 1;
    public static final int NOTICE_H264_LICENSE = 2;

    public static Intent getIntentForNotice(Context context, int noticeType) {
        Intent intent = new Intent(context, NoticeActivity.class);
        intent.putExtra(ARGS_NOTICE_TYPE, noticeType);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent onCreate sets up the action bar and activity_about first, and the next line
        // replaces that layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);

        TextView appTitleText = (TextView) findViewById(R.id.appTitleText);
        TextView noticeText = (TextView) findViewById(R.id.noticeTextView);

        // A missing extra reads as -1, which matches no case, so the activity finishes without
        // showing a notice; any other unknown value, such as 3, does the same.
        int noticeType = getIntent().getIntExtra(ARGS_NOTICE_TYPE, -1);
        switch (noticeType) {
        case NOTICE_EMERGENCY_NUMBER :
            appTitleText.setText(R.string.emergency_number_notice_title);
            noticeText.setText(R.string.emergency_number_notice_text);
            break;
        case NOTICE_STRONG_ENCRYPTION :
            appTitleText.setText(R.string.encryption_notice);
            noticeText.setText(R.string.strong_encryption_notice_text);
            break;
        case NOTICE_H264_LICENSE:
            appTitleText.setText(R.string.h264_notice_title);
            noticeText.setText(R.string.h264_notice_text);
            break;
        default :
            finish();
            break;
        }
    }

}
