/*
 * Shows the third-party license screen on top of AboutActivity's action bar and call handling.
 * onClick passes every click to the parent first, then opens the H.264 notice or the open source
 * licenses URL for its own two buttons.
 */
package com.cisco.jabber.guest;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Displays third party notice.
 */
public class ThirtyPartyNoticeActivity extends AboutActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the about layout set by the parent onCreate.
        setContentView(R.layout.activity_about_thirdparty_lic_agreement);
    }

    @Override
    public void onClick(View view) {
        // The parent handles the back, mute and action bar ids that this layout shares, and
        // ignores the two ids handled below.
        super.onClick(view);

        switch (view.getId()) {
            case R.id.h264LicenseButton:
                startActivity(NoticeActivity.getIntentForNotice(this, NoticeActivity.NOTICE_H264_LICENSE));
                break;

            case R.id.openSourceLicensesNoticesButton:
                String thirdPartyLicensesUrl = getString(R.string.url_third_party_licenses);
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(thirdPartyLicensesUrl)));
                break;
        }
    }
}
