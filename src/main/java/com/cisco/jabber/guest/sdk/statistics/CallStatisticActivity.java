/*
 * Shows the statistics of the current JabberGuestCall in a tab bar kept in step with a swipeable
 * pager, and lets the user copy them or send them by mail. Choosing a tab moves the pager through
 * onTabChanged, and swiping the pager selects the matching tab through onPageSelected. Copy and
 * send both build one text from the helper's per-media strings, in pager order. Sending writes
 * that text to a cache file on a background task, then opens a mail chooser with the file
 * attached. onDestroy deletes that cache file.
 */
package com.cisco.jabber.guest.sdk.statistics;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.R;
import com.cisco.jabber.guest.sdk.util.FileUtils;

import java.io.File;

public class CallStatisticActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    /**
     * Tab tags: onTabChanged compares tabId against these to pick a page, so they must match the
     * tags given to newTabSpec in initTabHost.
     */
    private static final String VIDEO = "video";
    private static final String AUDIO = "audio";
    private static final String PRESENTATION = "presentation";

    private TabHost mTabHost;
    private ViewPager mViewPager;
    private CallStatisticsPagerAdapter mCallStatisticsPagerAdapter;
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        setTitle(R.string.jgsdk_call_statistics_title);
        setContentView(R.layout.jgsdk_call_statistic_activity);
        // The pager and its adapter are set up before the tab host, because the tab change
        // listener reads both of them.
        initViewPager();
        initTabHost();
        initSendButton();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the statistics file at the same cache path that sendViaMail writes to, so the
        // file is removed once this screen is destroyed.
        CallStatisticsHelper.deleteFile(this.getCacheDir()+ File.separator+CallStatisticsHelper.STATISTIC_FILE_PATH);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.jgsdk_call_statistic_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Copy is reported as handled. Up (home) finishes the activity but leaves handled false.
        // Every other item goes to the superclass.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.copy) {
            copyStatistics2Clipboard();
            handled = true;
        } else if (id == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * For each pager position in order, asks the adapter for its media type and appends a dashed
     * separator line, that type's text from the helper, and a blank line. Unknown types add
     * nothing. With pages video, audio and presentation this gives three blocks in that order. The
     * statistics object and display name are fetched once and passed to every helper call.
     */
    private String getAllMediaStatistics() {
        JabberGuestCall guestCall = JabberGuestCall.getInstance();
        JabberGuestCall.CallStatistics statistics = guestCall.getStatistics();
        String toDisplayName = guestCall.getToDisplayName();
        StringBuilder builder = new StringBuilder();
        int count = mCallStatisticsPagerAdapter.getCount();
        for (int i = 0; i < count; i++) {
            int type = mCallStatisticsPagerAdapter.getItemTypeByPosition(i);
            switch (type) {
                case CallStatisticsFragment.ID_VIDEO_FRAGMENT:
                    builder.append("--------------------------------------------\n");
                    builder.append(CallStatisticsHelper.getVideoMediaStatistics(this, statistics, toDisplayName));
                    builder.append("\n");
                    builder.append("\n");
                    break;
                case CallStatisticsFragment.ID_AUDIO_FRAGMENT:
                    builder.append("--------------------------------------------\n");
                    builder.append(CallStatisticsHelper.getAudioMediaStatistics(this, statistics, toDisplayName));
                    builder.append("\n");
                    builder.append("\n");
                    break;
                case CallStatisticsFragment.ID_PRESENTATION_FRAGMENT:
                    builder.append("--------------------------------------------\n");
                    builder.append(CallStatisticsHelper.getPresentationMediaStatistics(this, statistics, toDisplayName));
                    builder.append("\n");
                    builder.append("\n");
                    break;
                default:
                    break;
            }
        }
        return builder.toString();
    }

    private void copyStatistics2Clipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The text is rebuilt at the moment of copying, so it reflects the statistics as they are
        // now. The clip has no label.
        ClipData clip = ClipData.newPlainText(null, getAllMediaStatistics());
        clipboard.setPrimaryClip(clip);

        Toast.makeText(this, R.string.jgsdk_call_statistics_toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * The text is built here on the UI thread; only the file write runs in the background. The
     * path is the same one onDestroy deletes.
     */
    private void sendViaMail() {
        Toast.makeText(this, R.string.jgsdk_call_statistics_progress, Toast.LENGTH_SHORT).show();
        GenerateMediaStatisticsFileTask task = new GenerateMediaStatisticsFileTask();
        task.context = this;
        task.execute(this.getCacheDir()+ File.separator+CallStatisticsHelper.STATISTIC_FILE_PATH, this.getAllMediaStatistics());
    }


    /**
     * Builds an rfc822 send intent carrying the subject string. If filePath is null or empty, as
     * when the task failed to write the file, the chooser opens with no attachment. Otherwise the
     * file is shared as a URI from FileUtils, with read permission granted on that URI to the
     * intent.
     */
    private static void sendMediaStatistic(Activity activity, String filePath) {
        final String title = activity.getString(R.string.jgsdk_call_statistics_email_subject);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            Uri uri = FileUtils.getUriForFile(activity, file);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            FileUtils.grantUriPermission(activity, emailIntent, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        final String chooserTitle = activity.getString(R.string.jgsdk_call_statistics_send_button);
        // The chooser lets the user pick the mail app; its title reuses the send button text.
        activity.startActivity(Intent.createChooser(emailIntent, chooserTitle));
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The adapter uses the support fragment manager. Registering this activity as page listener
     * lets swipes update the selected tab.
     */
    private void initViewPager() {
        mCallStatisticsPagerAdapter = new CallStatisticsPagerAdapter(getSupportFragmentManager());

        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mCallStatisticsPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    private void initSendButton () {
        Button sendBtn = (Button) findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendViaMail();
            }
        });
    }

    /**
     * The lint warning is suppressed because the tab indicators are inflated without a parent
     * view. Each of the three tabs uses the same indicator layout with its own label text.
     */
    @SuppressLint("InflateParams")
    private void initTabHost() {
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();

        final LayoutInflater inflater = LayoutInflater.from(this);
        findViewById(R.id.tabs_group).setVisibility(View.VISIBLE);

        RelativeLayout videoIndicator = (RelativeLayout) inflater.inflate(R.layout.jgsdk_tab_indicator, null);
        TextView videoTab = (TextView)videoIndicator.findViewById(R.id.tv_text);
        videoTab.setText(R.string.jgsdk_call_statistics_tab_video);
        // The order of addTab calls fixes the tab indices at 0, 1 and 2. onPageSelected uses the
        // pager position as the tab index, so the pager order must match this tab order.
        mTabHost.addTab(mTabHost.newTabSpec(VIDEO).setIndicator(videoIndicator).setContent(new DummyTabContent(this)));

        RelativeLayout audioIndicator = (RelativeLayout) inflater.inflate(R.layout.jgsdk_tab_indicator, null);
        TextView audioTab = (TextView)audioIndicator.findViewById(R.id.tv_text);
        audioTab.setText(R.string.jgsdk_call_statistics_tab_audio);
        mTabHost.addTab(mTabHost.newTabSpec(AUDIO).setIndicator(audioIndicator).setContent(new DummyTabContent(this)));

        RelativeLayout presentationIndicator = (RelativeLayout) inflater.inflate(R.layout.jgsdk_tab_indicator, null);
        TextView presentationTab = (TextView)presentationIndicator.findViewById(R.id.tv_text);
        presentationTab.setText(R.string.jgsdk_call_statistics_tab_screenshare);
        mTabHost.addTab(mTabHost.newTabSpec(PRESENTATION).setIndicator(presentationIndicator).setContent(new DummyTabContent(this)));

        // The listener is attached only after all three tabs exist, so adding the tabs does not
        // call onTabChanged.
        mTabHost.setOnTabChangedListener(this);
    }

    /**
     * Returns a blank view for every tag. TabHost needs content for each tab, but the statistics
     * are shown by the pager's fragments, not by the tabs.
     */
    public class DummyTabContent implements TabHost.TabContentFactory {
        private final Context mContext;

        public DummyTabContent(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            return new View(mContext);
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The page position is used directly as the tab index, for example page 1 selects the
        // second tab, which is audio.
        mTabHost.setCurrentTab(position);
    }

    @Override
    public void onTabChanged(String tabId) {
        // Maps the tab tag to a media type, then asks the adapter for that type's page position.
        // An unrecognized tag leaves the pager where it is.
        if(VIDEO.equals(tabId)) {
            mViewPager.setCurrentItem(mCallStatisticsPagerAdapter.getPositionByType(CallStatisticsFragment.ID_VIDEO_FRAGMENT));
        } else if(AUDIO.equals(tabId)) {
            mViewPager.setCurrentItem(mCallStatisticsPagerAdapter.getPositionByType(CallStatisticsFragment.ID_AUDIO_FRAGMENT));
        } else if(PRESENTATION.equals(tabId)) {
            mViewPager.setCurrentItem(mCallStatisticsPagerAdapter.getPositionByType(CallStatisticsFragment.ID_PRESENTATION_FRAGMENT));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Takes the file path and the file text as its two parameters and returns the path, or null
     * when the file was not written. context must be set before execute, because onPostExecute
     * uses it to start the chooser.
     */
    class GenerateMediaStatisticsFileTask extends AsyncTask<String, Integer, String>{
        /**
         * Set by sendViaMail before execute.
         */
        private Activity context;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the file path and params[1] the text. The path is returned only when
            // writeFile reports success; otherwise null is returned.
            return CallStatisticsHelper.writeFile(params[0], params[1]) ? params[0] : null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after the write. A null result still opens the chooser, only
            // without an attachment.
            CallStatisticActivity.sendMediaStatistic(context, result);
        }
    }
}
