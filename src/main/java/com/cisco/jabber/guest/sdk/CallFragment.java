/*
 * Builds the in-call screen: a root layout that watches every touch, a view pager holding the
 * remote video page and, while a remote screen share runs, a data page, a draggable self view
 * snapped to one of four corners, mute badges, and a call bar that fades out after a delay.
 * Broadcasts from JabberGuestCall, received only between onResume and onPause, show the call bar,
 * animate mute badges, add or remove the share page and refresh the menu. Touches on the root
 * restart the fade timer, and the posted hide task checks canAutoHideCallBar before hiding
 * anything. The self view's corner and minimized state and the current pager page are written to
 * SharedPreferences, and onResume reads the page back when it rebuilds the share page.
 * onCreateView must run before the other methods, because it sets the view fields and mPreferences
 * that they use.
 */
package com.cisco.jabber.guest.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cisco.jabber.guest.sdk.statistics.CallStatisticActivity;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The UI for the call screen.
 */
public class CallFragment extends BaseFragment implements View.OnTouchListener {

    /**
     * Argument key; when true, showing and hiding the call bar also shows and hides the activity's
     * action bar. Read in onCreateView and false when absent.
     */
    public static final String ARG_AUTO_HIDE_ACTION_BAR = "auto-hide-action-bar";

    /**
     * Argument key for the fade delay in milliseconds; a value of 0 or less turns auto-hide off,
     * because resetFadeDelay then posts nothing.
     */
    public static final String ARG_CALL_BAR_FADE_DELAY = "call-bar-fade-delay";

    /**
     * Fade delay in milliseconds used when no argument is given, i.e. three seconds.
     */
    public static final int DEFAULT_HIDE_DELAY = 3000;

    /**
     * Name of the private SharedPreferences file that holds the three keys below.
     */
    private static final String PREF_JGSDK_CALL_FRAGMENT = "jgsdk-call-fragment";

    private static final String PREF_SELF_VIEW_MINIMIZED = "self-view-minimized";

    /**
     * Stored as the SelfViewPosition ordinal, so reordering the enum constants changes what a
     * stored value means.
     */
    private static final String PREF_SELF_VIEW_POSITION = "self-view-position";

    /**
     * Written in onPause and read in onResume only when the share page is being rebuilt.
     */
    private static final String PREF_VIEWPAGER_POSITION = "viewpager-position";

    /**
     * Pager index of the remote video page, which is the first page whenever the remote view
     * exists.
     */
    private static final int VIEW_PAGER_CHILD_REMOTE_VIEW = 0;

    /**
     * Pager index of the data page, which is inserted only while a remote screen share is active.
     */
    private static final int VIEW_PAGER_CHILD_DATA_VIEW = 1;

    /**
     * Duration in milliseconds of the badge slide in muteIconsAnimation.
     */
    private final int mutedIconsAnimationDuration = 300;

    private int mCallBarFadeDelay = DEFAULT_HIDE_DELAY;

    /**
     * Whether the call bar was last shown or hidden; adjustSelfViewMargins uses it to lift a
     * bottom self view clear of the bar.
     */
    private boolean mIsCallBarShowing = false;

    private boolean mAutoHideActionBar = false;

    /**
     * Runs both the delayed hide task and the show task posted by the root layout on touch down.
     */
    private Handler mHandler = new Handler();

    /**
     * Corner the self view snaps to; changed during a drag and persisted by positionSelfView.
     */
    private SelfViewPosition mSelfViewPosition = SelfViewPosition.bottomRight;

    /**
     * User choice to hide the self view; updateSelfViewMenuIcon turns it into GONE or VISIBLE.
     */
    private boolean mSelfViewMinimized = false;

    private SharedPreferences mPreferences;

    /**
     * Starts a drag on ACTION_DOWN over the self view, passing the view itself as local state; the
     * root's mDragListener then moves it between corners. Other actions return false so they are
     * not consumed.
     */
    View.OnTouchListener mDraggableTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            view.invalidate();
            return view.startDrag(null, new View.DragShadowBuilder(view), view, 0);
        }
    };

    private CallBarView mCallBarView;

    private ImageView mImageTagVideoMuted;

    private ImageView mImageTagAudioMuted;

    private ViewPagerWithDisableSwipe mViewPager;

    private View mSelfView;

    /**
     * Assigned in onCreateOptionsMenu; null until then, which updateSelfViewMenuIcon checks for.
     */
    private MenuItem mSelfViewMenuItem = null;

    /**
     * Saved when the data page is selected so the remote page can restore the user's choice on
     * return.
     */
    private boolean mSelfViewMinimizedBeforeSwitchToShare;

    private RemoteView mRemoteView;

    /**
     * Null whenever no share page exists; onResume and createShareView use null to mean the page
     * must be built.
     */
    private DataView mDataView;

    /**
     * Attached to the root layout; while a drag moves, maps the pointer to the quadrant of the
     * root it is in and moves the self view only when the quadrant changes. Example: root 1000 by
     * 600, pointer at (700, 200): 200 < 300 is top, 700 < 500 is false, so topRight.
     */
    View.OnDragListener mDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View view, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_LOCATION:
                    SelfViewPosition pos = SelfViewPosition.valueOf(event.getY() < view.getHeight() / 2,
                        event.getX() < view.getWidth() / 2);
                    if (pos != mSelfViewPosition) {
                        positionSelfView(pos);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Re-applies the current corner without changing it, so rules, badges and
                    // margins are refreshed once the drag ends.
                    positionSelfView(null);
                    break;
            }
            // Returning true for every event, including ACTION_DRAG_STARTED, is what keeps Android
            // delivering the later location and end events of the drag to this view.
            return true;
        }
    };

    public int getCallBarFadeDelay() {
        return mCallBarFadeDelay;
    }

    public void setCallBarFadeDelay(final int callBarFadeDelay) {
        mCallBarFadeDelay = callBarFadeDelay;
    }

    /**
     * Cancels any pending auto-hide first, fades the bar to alpha 0 and only then makes it
     * INVISIBLE, and finally re-applies the self view corner so its margin can drop the call bar
     * lift.
     */
    public void hideCallBar() {
        mHandler.removeCallbacks(mHideControlsRunnable);
        mIsCallBarShowing = false;
        mCallBarView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCallBarView.setVisibility(View.INVISIBLE);
            }
        });
        // The action bar follows the call bar only when the ARG_AUTO_HIDE_ACTION_BAR argument was
        // true.
        Activity activity = getActivity();
        if (activity != null && mAutoHideActionBar) {
            activity.getActionBar().hide();
        }
        positionSelfView(null);
    }

    /**
     * Rechecks the hide conditions at the moment it fires; if they block hiding it does not
     * reschedule itself, so the bar stays until the next showCallBar or touch release posts it
     * again.
     */
    private Runnable mHideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            if (canAutoHideCallBar()) {
                hideCallBar();
            }
        }
    };

    /**
     * Removing before posting leaves at most one pending hide, so each call restarts the
     * countdown. Example: with a 3000 ms delay and a finger lifted at t = 2000, the bar hides at t
     * = 5000.
     */
    private void resetFadeDelay() {
        mHandler.removeCallbacks(mHideControlsRunnable);
        if (mCallBarFadeDelay > 0) {
            mHandler.postDelayed(mHideControlsRunnable, mCallBarFadeDelay);
        }
    }

    public void showCallBar() {
        resetFadeDelay();
        mCallBarView.setVisibility(View.VISIBLE);
        // Clearing the listener matters because a ViewPropertyAnimator keeps its listener across
        // animate() calls; the one left by hideCallBar would otherwise make the bar invisible when
        // this fade-in ends.
        mCallBarView.animate().alpha(1f).setListener(null);
        mIsCallBarShowing = true;
        // Re-applies the corner so a bottom self view can be lifted above the now-visible bar.
        positionSelfView(null);
        Activity activity = getActivity();
        if (activity != null && mAutoHideActionBar) {
            activity.getActionBar().show();
        }
    }

    public boolean isKeypadOpen() {
        return mCallBarView.isKeypadOpen();
    }

    /**
     * Auto-hide is refused while the root view does not exist, a touch is held, the keypad is
     * open, remote video is inactive or remote frames are dropping, so the controls stay reachable
     * in those states. The cast requires the fragment root to be an InterceptingRelativeLayout, as
     * onCreateView also requires.
     */
    public boolean canAutoHideCallBar() {
        InterceptingRelativeLayout v = (InterceptingRelativeLayout)getView();
        if (v == null) {
            return false;
        }
        if (v.isTouchEventInProgress()) {
            return false;
        }
        if (isKeypadOpen()) {
            return false;
        }
        if (!isRemoteVideoActive()) {
            return false;
        }
        return !mRemoteView.areFramesDropping();
    }

    /**
     * Check whether remote video is active
     * 
     * @return true if remote video is active
     */
    public boolean isRemoteVideoActive() {
        // Stays false unless a call instance exists and is in the connected state; only then is
        // the call's own flag read.
        boolean isRemoteVideoActive = false;
        JabberGuestCall call = JabberGuestCall.getInstance();
        if (null != call) {
            JabberGuestCall.State guestCallState = call.getState();
            if (JabberGuestCall.State.GuestCallStateConnected == guestCallState) {
                isRemoteVideoActive = call.isRemoteVideoActive();
            }
        }
        return isRemoteVideoActive;
    }
    
    /**
     * Dispatches on the intent action; any action not listed is ignored, as are the three whose
     * handlers are empty.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (JabberGuestCall.ACTION_INSTANCE_AVAILABLE.equals(action)) {
                processNewInstanceAvailable(intent);
            } else if (JabberGuestCall.ACTION_SERVER_CONFIGURATION_PREPARED.equals(action)) {
                processServerConfigPrepared(intent);
            } else if (JabberGuestCall.ACTION_CALL_STATE_CHANGED.equals(action)) {
                processCallStateChanged(intent);
            } else if (JabberGuestCall.ACTION_CALL_CONTROL_EVENT.equals(action)) {
                processCallControlEvent(intent);
            } else if (JabberGuestCall.ACTION_CALL_ERROR_EVENT.equals(action)) {
                processCallErrorEvent(intent);
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here and registered again in onResume, so events while paused are missed
        // and onResume resyncs the audio badge and share page.
        JabberGuestCall.unregisterReceiver(mBroadcastReceiver);
        // Persist current viewpager position
        final int currentPosition = mViewPager.getCurrentItem();
        final SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(PREF_VIEWPAGER_POSITION, currentPosition);
        // commit writes the value synchronously before onPause returns.
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with the application context rather than the activity itself.
        JabberGuestCall.registerReceiver(getActivity().getApplicationContext(), mBroadcastReceiver);
        updateAudioMuteButton();
        JabberGuestCall call = JabberGuestCall.getInstance();
        ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter)mViewPager.getAdapter();
        // The indicator row is looked up through the activity, not the fragment root.
        LinearLayout pageIndicator = (LinearLayout)mActivity
                .findViewById(R.id.jgsdk_viewpager_indicators);
        // Show the share view if a remote screen share is already active
        if (call != null && call.getState() == JabberGuestCall.State.GuestCallStateConnected
                && call.isRemoteScreenShareActive() && mDataView == null) {
            // createShareView selects the data page; the saved page then overrides that, falling
            // back to the remote page when nothing was stored.
            createShareView(viewPagerAdapter, pageIndicator);
            int position = mPreferences.getInt(PREF_VIEWPAGER_POSITION,
                    VIEW_PAGER_CHILD_REMOTE_VIEW);
            mViewPager.setCurrentItem(position);
        } else if (call != null && call.getState() == JabberGuestCall.State.GuestCallStateConnected
                && mDataView != null && !call.isRemoteScreenShareActive()) {
            // Remove a share view whose remote screen share has ended
            destroyShareView(viewPagerAdapter, pageIndicator);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so the activity calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
        View fragmentRootView = inflater.inflate(R.layout.jgsdk_call_fragment, null);
        ((InterceptingRelativeLayout)fragmentRootView).setCallFragment(this);
        mSelfView = fragmentRootView.findViewById(R.id.jgsdk_self_view);
        mRemoteView = (RemoteView)fragmentRootView.findViewById(R.id.jgsdk_remote_view);
        mViewPager = (ViewPagerWithDisableSwipe)fragmentRootView
                .findViewById(R.id.jgsdk_call_fragment_view_pager);
        mCallBarView = (CallBarView)fragmentRootView.findViewById(R.id.jgsdk_call_bar_view);
        mImageTagVideoMuted = (ImageView)fragmentRootView.findViewById(R.id.jgsdk_tag_mute_video);
        mImageTagAudioMuted = (ImageView)fragmentRootView.findViewById(R.id.jgsdk_tag_mute_audio);
        // Opened before anything below calls positionSelfView or setSelfViewMinimized, which write
        // to it.
        mPreferences = inflater.getContext().getSharedPreferences(PREF_JGSDK_CALL_FRAGMENT,
                Context.MODE_PRIVATE);

        Bundle args = getArguments();
        // An empty bundle makes both argument reads fall back to their defaults.
        if (args == null) {
            args = new Bundle();
        }
        // Get the call bar fade delay from the passed in arguments. Default is
        // DEFAULT_HIDE_DELAY milliseconds
        int callBarFadeTime = args.getInt(ARG_CALL_BAR_FADE_DELAY, DEFAULT_HIDE_DELAY);
        setCallBarFadeDelay(callBarFadeTime);

        mAutoHideActionBar = args.getBoolean(ARG_AUTO_HIDE_ACTION_BAR, false);

        // Handle drag on main view
        fragmentRootView.setOnDragListener(mDragListener);
        mSelfView.setOnTouchListener(mDraggableTouchListener);

        // Initialise viewpager & add remote view
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(viewPagerAdapter);

        // Viewpager page change listener, to actually update the indicator
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateViewPagerIndicators(position);

                if (position == VIEW_PAGER_CHILD_DATA_VIEW) {
                    // Remember selfview state before switching to share tab so
                    // that it can be restored
                    // when the user returns to the remote preview tab.
                    mSelfViewMinimizedBeforeSwitchToShare = mSelfViewMinimized;

                    // Automatically hide the self view during data share
                    setSelfViewMinimized(true);
                } else if (position == VIEW_PAGER_CHILD_REMOTE_VIEW) {
                    // Return the selfview to its original state
                    if (mSelfViewMinimized) {
                        setSelfViewMinimized(mSelfViewMinimizedBeforeSwitchToShare);
                    } else {
                        setSelfViewMinimized(false);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // The paging flag lets InterceptingRelativeLayout avoid disabling swipe while a
                // page change is already under way.
                if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING) {
                    mViewPager.setIsCurrentlyPaging(true);
                } else {
                    mViewPager.setIsCurrentlyPaging(false);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        mViewPager.setCurrentItem(VIEW_PAGER_CHILD_REMOTE_VIEW);
        
        JabberGuestCall call = JabberGuestCall.getInstance();
        // Badges start in the call's current mute state with no animation.
        mImageTagVideoMuted.setVisibility((null != call && call.isVideoMuted()) ? View.VISIBLE
                : View.INVISIBLE);
        mImageTagAudioMuted.setVisibility((null != call && call.isAudioMuted()) ? View.VISIBLE
                : View.INVISIBLE);
        // mEnableConfirmEndCallDialog is passed on only when true, leaving the call bar's own
        // default otherwise.
        if (mEnableConfirmEndCallDialog) {
            mCallBarView.setEnableConfirmEndCallDialog(true);
        }
        // Shows the controls at creation, which also starts the first fade countdown.
        showCallBar();
        return fragmentRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.jgsdk_call_fragment, menu);
        mSelfViewMenuItem = menu.findItem(R.id.jgsdk_item_show_self_view);
        mAudioRouteItem = menu.findItem(R.id.jgsdk_item_audio_output);
    }

    /**
     * The self view, audio route and statistics items are shown only while a call exists and is
     * connected.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        JabberGuestCall call = JabberGuestCall.getInstance();
        JabberGuestCall.State state = null;
        if (call != null) {
            state = call.getState();
        }
        // Made visible before updateSelfViewMenuIcon, which does nothing while the item is hidden.
        mSelfViewMenuItem.setVisible(null != call
                && state == JabberGuestCall.State.GuestCallStateConnected);
        updateSelfViewMenuIcon();
        mAudioRouteItem.setVisible(null != call
                && state == JabberGuestCall.State.GuestCallStateConnected);
        menu.findItem(R.id.jgsdk_item_call_statistics).setVisible(null != call
                && state == JabberGuestCall.State.GuestCallStateConnected);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.jgsdk_item_show_self_view) {
            // Toggles: a visible self view becomes minimized, a hidden one is restored.
            setSelfViewMinimized(mSelfView.getVisibility() == View.VISIBLE);
            return true;
        } else if (item.getItemId() == R.id.jgsdk_item_call_statistics) {
            showCallStatistic();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void processNewInstanceAvailable(final Intent intent) {
    }

    private void processServerConfigPrepared(final Intent intent) {
    }

    /**
     * invalidateOptionsMenu leads to onPrepareOptionsMenu, so menu items follow the new call
     * state.
     */
    private void processCallStateChanged(final Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
        showCallBar();
    }

    private void processCallErrorEvent(final Intent intent) {
    }

    /**
     * Persists the choice, then updateSelfViewMenuIcon sets the view's visibility, and only then
     * positionSelfView runs, because it skips all work while the self view is not visible.
     */
    private void setSelfViewMinimized(final boolean minimized) {
        mSelfViewMinimized = minimized;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREF_SELF_VIEW_MINIMIZED, mSelfViewMinimized);
        editor.commit();
        updateSelfViewMenuIcon();
        positionSelfView(null);
    }

    private void processCallControlEvent(final Intent intent) {
        Bundle data = intent.getExtras();
        // The switch below needs a non-null event extra.
        JabberGuestCall.CallControlEvent event = (JabberGuestCall.CallControlEvent)intent
                .getSerializableExtra(JabberGuestCall.ARG_CALL_CONTROL_EVENT_VALUE);
        // Showing call bar on every call control event
        showCallBar();
        ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter)mViewPager.getAdapter();
        LinearLayout pageIndicator = (LinearLayout)mActivity
                .findViewById(R.id.jgsdk_viewpager_indicators);
        // Muting makes a badge visible and slides it in; unmuting starts the slide out and then
        // sets the badge invisible.
        switch (event) {
            case audioMuted:
                mImageTagAudioMuted.setVisibility(View.VISIBLE);
                muteIconsAnimation(event, mImageTagAudioMuted);
                break;

            case audioUnmuted:
                muteIconsAnimation(event, mImageTagAudioMuted);
                mImageTagAudioMuted.setVisibility(View.INVISIBLE);
                break;

            case videoMuted:
                mImageTagVideoMuted.setVisibility(View.VISIBLE);
                muteIconsAnimation(event, mImageTagVideoMuted);
                break;

            case videoUnmuted:
                muteIconsAnimation(event, mImageTagVideoMuted);
                mImageTagVideoMuted.setVisibility(View.INVISIBLE);
                break;

            case audioRouteUpdated:
                // The new route is read from the extras and passed on only when both the bundle
                // and the value are present.
                if (data != null) {
                    JabberGuestCall.AudioRouteType audioRoute =
                        (JabberGuestCall.AudioRouteType)data.getSerializable(JabberGuestCall.ARG_AUDIO_ROUTE_UPDATE_LABEL);
                    if (audioRoute != null) {
                        setAudioRoute(audioRoute);
                    }
                }
                break;

            case remoteScreenShareStarted:
                createShareView(viewPagerAdapter, pageIndicator);
                break;

            case remoteScreenShareEnded:
                destroyShareView(viewPagerAdapter, pageIndicator);
                break;

            // The self view item's enabled state and icon depend on video control, so the menu is
            // rebuilt.
            case videoControlEnabled:
                // Self view menu item depends on video control state
                refreshOptionsMenu();
                break;

            case videoControlDisabled:
                refreshOptionsMenu();
                break;

            default:
                break;
        }
    }

    /**
     * Selects the remote page before the data page is removed, so the current item is never past
     * the end of the shrinking list. notifyDataSetChanged rebuilds every page because
     * getItemPosition returns POSITION_NONE; clearing mDataView makes the next share build a new
     * view.
     */
    private void destroyShareView(ViewPagerAdapter viewPagerAdapter, LinearLayout pageIndicator) {
        mViewPager.setCurrentItem(VIEW_PAGER_CHILD_REMOTE_VIEW);
        // Remove the data view from view pager
        if (mDataView != null) {
            viewPagerAdapter.removeView(mDataView, VIEW_PAGER_CHILD_DATA_VIEW);
        }
        viewPagerAdapter.notifyDataSetChanged();
        pageIndicator.setVisibility(View.INVISIBLE);
        mDataView = null;
    }

    /**
     * Reuses an existing data view or creates one, inserts it at index 1, then selects it and
     * shows the page indicators.
     */
    private void createShareView(ViewPagerAdapter viewPagerAdapter, LinearLayout pageIndicator) {
        if (mDataView == null) {
            mDataView = new DataView(mActivity);
        }
        viewPagerAdapter.addView(mDataView, VIEW_PAGER_CHILD_DATA_VIEW);
        viewPagerAdapter.notifyDataSetChanged();
        mViewPager.setCurrentItem(VIEW_PAGER_CHILD_DATA_VIEW);
        pageIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the two indicator images so the selected page shows the present icon; both image views
     * are found through the activity.
     */
    private void updateViewPagerIndicators(int position) {
        ImageView previewIndicator = (ImageView)mActivity
                .findViewById(R.id.jgsdk_viewpager_remote_indicator);
        ImageView shareIndicator = (ImageView)mActivity
                .findViewById(R.id.jgsdk_viewpager_data_indicator);
        if (position == VIEW_PAGER_CHILD_REMOTE_VIEW) {
            previewIndicator.setImageResource(R.drawable.jgsdk_ic_viewpager_present);
            shareIndicator.setImageResource(R.drawable.jgsdk_ic_viewpager_preview);
        } else {
            previewIndicator.setImageResource(R.drawable.jgsdk_ic_viewpager_preview);
            shareIndicator.setImageResource(R.drawable.jgsdk_ic_viewpager_present);
        }
    }

    /**
     * Slides a badge horizontally by its own width. A badge whose x is beyond its width counts as
     * right-docked and moves toward +width, otherwise toward -width. Example: width 40 at x = 600,
     * muting slides from +40 to 0 and unmuting from 0 to +40. Any other event returns without
     * animating.
     */
    private void muteIconsAnimation(JabberGuestCall.CallControlEvent event, View view) {
        Animation animation = null;
        if (event == JabberGuestCall.CallControlEvent.audioMuted
                || event == JabberGuestCall.CallControlEvent.videoMuted) {
            animation = new TranslateAnimation(view.getX() > view.getWidth() ? view.getWidth()
                    : -view.getWidth(), 0, 0, 0);
        } else if (event == JabberGuestCall.CallControlEvent.audioUnmuted
                || event == JabberGuestCall.CallControlEvent.videoUnmuted) {
            animation = new TranslateAnimation(0, view.getX() > view.getWidth() ? view.getWidth()
                    : -view.getWidth(), 0, 0);
        } else {
            return;
        }
        animation.setDuration(mutedIconsAnimationDuration);
        animation.setInterpolator(new LinearInterpolator());
        view.startAnimation(animation);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the self view corner by enum name under a fixed key.
        outState.putString("mSelfViewPosition", mSelfViewPosition.name());
    }

    /**
     * Computes the self view's vertical translation. Top corners move down by the action bar
     * height only when the bar is showing and the theme overlays it. Bottom corners, while the
     * call bar shows and the self view is wider than the gap right of the bar, move up by the
     * bar's distance from the parent bottom. Example: parent 800 by 1280, bar right 700, gap 100,
     * self view 240 wide, bar top 1150, so margin -130.
     */
    private void adjustSelfViewMargins() {

        float newMargin = 0;

        // At the top the self view does not compete with the call bar, only
        // with an overlaid action bar
        if (mSelfViewPosition == SelfViewPosition.topLeft
                || mSelfViewPosition == SelfViewPosition.topRight) {
            // Shift down only while an overlaid action bar is showing
            Activity activity = getActivity();
            if (activity != null) {
                // Reads windowActionBarOverlay from the activity theme; the array is recycled
                // after use.
                TypedArray arr = activity.obtainStyledAttributes(new int[] {
                    android.R.attr.windowActionBarOverlay
                });

                if (activity.getActionBar().isShowing()
                        && arr.getBoolean(0, false)) {
                    newMargin = activity.getActionBar().getHeight();
                }
                arr.recycle();
            }
        } else if (mIsCallBarShowing) {
            View parent = (View)mCallBarView.getParent();
            int rightEdge = parent.getWidth()
                    - mCallBarView.getRight();

            if (mSelfView.getWidth() > rightEdge) {
                int bottomEdge = parent.getHeight() - mCallBarView.getTop();

                newMargin = -bottomEdge;
            }
        }

        float oldMargin = mSelfView.getTranslationY();
        // Margins of opposite sign: jump to the new margin without animation
        if (newMargin * oldMargin < 0) {
            mSelfView.setTranslationY(newMargin);
        }
        else if (newMargin != oldMargin) {
            mSelfView.animate().translationY(newMargin)
                    .setInterpolator(new DecelerateInterpolator());
        }

    }

    /**
     * Each corner pairs the RelativeLayout vertical and horizontal align-parent rules that
     * positionSelfView applies.
     */
    private enum SelfViewPosition {
        topLeft(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT),
        topRight(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT),
        bottomLeft(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT),
        bottomRight(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);

        public int verticalAlign;

        public int horizontalAlign;

        SelfViewPosition(int verticalAlign, int horizontalAlign) {
            this.verticalAlign = verticalAlign;
            this.horizontalAlign = horizontalAlign;
        }

        /**
         * Overload of the built-in valueOf(String) that picks the corner from two half-of-the-view
         * tests.
         */
        public static SelfViewPosition valueOf(boolean top, boolean left) {
            SelfViewPosition pos;
            if (top) {
                if (left) {
                    pos = topLeft;
                } else {
                    pos = topRight;
                }
            } else {
                if (left) {
                    pos = bottomLeft;
                } else {
                    pos = bottomRight;
                }
            }
            return pos;
        }
    }

    /**
     * A non-null position becomes the current corner and is persisted; null just re-applies the
     * current one. All four rules are cleared before two are set, since leftover rules would
     * combine, and both top and bottom together would stretch the view.
     */
    private void positionSelfView(SelfViewPosition position) {
        if (position != null) {
            mSelfViewPosition = position;
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(PREF_SELF_VIEW_POSITION, mSelfViewPosition.ordinal());
            editor.commit();
        }
        // A hidden self view is neither moved nor has its badges repositioned, though a new corner
        // is still stored.
        if (mSelfView.getVisibility() != View.VISIBLE) {
            return;
        }

        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mSelfView.getLayoutParams();
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        p.addRule(mSelfViewPosition.verticalAlign, RelativeLayout.TRUE);
        p.addRule(mSelfViewPosition.horizontalAlign, RelativeLayout.TRUE);
        // The layout pass this requests reaches the root's onLayout, which recomputes margins and
        // the self view hit rect.
        mSelfView.requestLayout();
        positionMuteBadges();
    }

    /**
     * Changes nothing while the item is null or hidden. With video control disabled the item is
     * disabled and the self view is forced GONE whatever the minimized flag says.
     */
    private void updateSelfViewMenuIcon() {
        if (mSelfViewMenuItem != null && mSelfViewMenuItem.isVisible()) {
            boolean videoControlEnabled = false;
            JabberGuestCall call = JabberGuestCall.getInstance();
            if (null != call && call.isVideoControlEnabled()) {
                videoControlEnabled = true;
            }
            mSelfViewMenuItem.setEnabled(videoControlEnabled);
            if (videoControlEnabled) {
                mSelfViewMenuItem
                        .setIcon(mSelfViewMinimized ? R.drawable.jgsdk_ic_menu_toggle_selfview_default
                                : R.drawable.jgsdk_ic_menu_toggle_selfview_selected);
                mSelfView.setVisibility(mSelfViewMinimized ? View.GONE : View.VISIBLE);
            } else {
                mSelfViewMenuItem.setIcon(R.drawable.jgsdk_ic_menu_toggle_selfview_default);
                mSelfView.setVisibility(View.GONE);
            }
        }
    }

    private void positionMuteBadges() {
        // Badges go to the side opposite the self view
        boolean leftAlign = mSelfViewPosition.horizontalAlign == RelativeLayout.ALIGN_PARENT_RIGHT;
        View[] overlays = new View[2];
        overlays[0] = mImageTagAudioMuted;
        overlays[1] = mImageTagVideoMuted;

        // Both badges get the same horizontal rule and a matching docklet background;
        // setLayoutParams makes the changed rules take effect.
        for (View view : overlays) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)view.getLayoutParams();
            // Any value but 0 sets the rule (RelativeLayout.TRUE is -1), and 0 removes it.
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, leftAlign ? 1 : 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, leftAlign ? 0 : 1);
            view.setLayoutParams(p);

            if (leftAlign) {
                view.setBackgroundResource(R.drawable.jgsdk_bkgd_docklet_left);
            } else {
                view.setBackgroundResource(R.drawable.jgsdk_bkgd_docklet_right);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v != mSelfView) {
            showCallBar();
        }
        return false;
    }

    /**
     * Resyncs the audio badge on resume using the same show and hide order as the broadcast
     * handler.
     */
    private void updateAudioMuteButton() {
        JabberGuestCall call = JabberGuestCall.getInstance();
        if (null != call && call.isAudioMuted()) {
            mImageTagAudioMuted.setVisibility(View.VISIBLE);
            muteIconsAnimation(JabberGuestCall.CallControlEvent.audioMuted, mImageTagAudioMuted);
        } else {
            muteIconsAnimation(JabberGuestCall.CallControlEvent.audioUnmuted, mImageTagAudioMuted);
            mImageTagAudioMuted.setVisibility(View.INVISIBLE);
        }
    }

    private void showCallStatistic() {
        final Intent callStatistics =
                new Intent(getActivity(), CallStatisticActivity.class);
        // Brings an existing statistics activity to the front instead of stacking another.
        callStatistics.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getActivity().startActivity(callStatistics);
    }

    /**
     * Root layout that sees every touch first through onInterceptTouchEvent, feeds it to its own
     * onTouchEvent and returns false so children still receive it. It tracks whether a touch is
     * held, shows the call bar on a press outside the self view, decides on the data page whether
     * the pager may swipe, and restarts the fade timer once a touch ends.
     */
    public static class InterceptingRelativeLayout extends RelativeLayout {

        private CallFragment mCallFragment;

        /**
         * Self view bounds in this layout's coordinates, refreshed on each layout and used to
         * ignore presses on the self view.
         */
        private Rect mSelfViewRect = new Rect();

        private boolean mTouchEventInProgress = false;

        // Last move position, used to decide whether the view pager may swipe
        // while the data view is shown
        private float mPreviousActionMoveX = -1;

        /**
         * -1 means no move has been recorded since the last up or cancel.
         */
        private float mPreviousActionMoveY = -1;

        public InterceptingRelativeLayout(Context context) {
            super(context);
        }

        public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        void setCallFragment(CallFragment callFragment) {
            mCallFragment = callFragment;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            onTouchEvent(event);
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mCallFragment == null) {
                // call not initialized
                return false;
            }

            // Only events whose action index is 0 are examined, so secondary pointers going down
            // or up are ignored.
            if (event.getActionIndex() == 0) {

                int action = event.getActionMasked();
                // Held for every action but up and cancel; canAutoHideCallBar reads this.
                mTouchEventInProgress = action != MotionEvent.ACTION_UP
                        && action != MotionEvent.ACTION_CANCEL;
                if (action == MotionEvent.ACTION_DOWN
                        && !mSelfViewRect.contains((int)event.getX(), (int)event.getY())) {
                    // only runs post when outside of selfview
                    mCallFragment.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallFragment.showCallBar();
                        }
                    });
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Gesture finished; forget the last move position
                    mPreviousActionMoveX = -1;
                    mPreviousActionMoveY = -1;
                } else if (action == MotionEvent.ACTION_MOVE
                        && mCallFragment.mViewPager
                        .getCurrentItem() == VIEW_PAGER_CHILD_DATA_VIEW) {
                    /*
                     * Only applies while the view pager shows the data view.
                     */
                    if (mPreviousActionMoveX != -1 && mPreviousActionMoveY != -1) {
                        EnumSet<DataView.VisibleEdges> visibleEdges = mCallFragment.mDataView
                                .getCurrentVisibleEdges();
                        // The pager may swipe only when the finger moves right with the data
                        // view's left edge showing and no scaling; otherwise swipe is turned off
                        // unless a page change is already under way. The flag keeps its last value
                        // after the gesture ends. Example: previous x 300, now 320, left edge
                        // visible, not scaling: swiping allowed.
                        if (event.getX() > mPreviousActionMoveX
                                && visibleEdges.contains(DataView.VisibleEdges.LEFT)
                                && mCallFragment.mDataView.getIsCurrentlyScaling() == false) {
                            // Moving right with the left edge visible and not
                            // scaling: let the view pager swipe
                            mCallFragment.mViewPager.setIsSwipingAllowed(true);
                        } else {
                            // If the viewpager is not already paging
                            // intercept the gesture to stop paging
                            if (!mCallFragment.mViewPager.getIsCurrentlyPaging()) {
                                mCallFragment.mViewPager.setIsSwipingAllowed(false);
                            }
                        }
                    }
                    // Set the previous x and y values prior to exiting
                    mPreviousActionMoveX = event.getX();
                    mPreviousActionMoveY = event.getY();
                }
            }
            // After up or cancel the countdown restarts, so the bar hides the fade delay after the
            // finger lifts.
            if (!mTouchEventInProgress) {
                mCallFragment.resetFadeDelay();
            }
            // Claims the gesture so this layout keeps getting its events when no child consumed
            // it.
            return true;
        }

        public boolean isTouchEventInProgress() {
            return mTouchEventInProgress;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Margins depend on the measured sizes of the call bar and self view, so they are
            // recomputed after every layout; setCallFragment must have been called before the
            // first layout.
            mCallFragment.adjustSelfViewMargins();
            mCallFragment.mSelfView.getHitRect(mSelfViewRect);
        }
    }

    /**
     * List-backed adapter whose page objects are the views themselves, matched by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        private ArrayList<View> views;

        public ViewPagerAdapter() {
            views = new ArrayList<View>();
            // Add the remote view
            if (mRemoteView != null) {
                // The remote page always sits at index 0 when present.
                views.add(VIEW_PAGER_CHILD_REMOTE_VIEW, mRemoteView);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void addView(View v, int position) {
            views.add(position, v);
        }

        /**
         * Removes only when the view at that index is the same object. Example: list [remote,
         * data], removeView(data, 1) returns true and leaves [remote]; an index past the end
         * returns false.
         */
        public boolean removeView(View v, int position) {
            if (position >= views.size()) {
                return false;
            }
            if (isViewFromObject(views.get(position), v)) {
                return views.remove(v);
            } else {
                return false;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed by view, since earlier removals shift the container's child indexes.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and rebuild every page on
            // notifyDataSetChanged, so pages shifted by an add or remove reappear at their new
            // indices.
            return POSITION_NONE;
        }
    }

    /**
     * ViewPager whose swiping can be switched off, in which case it neither intercepts nor handles
     * touches and the page's view gets them. The paging flag is only stored here; the fragment's
     * scroll-state listener sets it.
     */
    private static class ViewPagerWithDisableSwipe extends ViewPager {

        private boolean mSwipingAllowed = true;

        private boolean mIsCurrentlyPaging = false;

        public ViewPagerWithDisableSwipe(Context context) {
            super(context);
        }

        public ViewPagerWithDisableSwipe(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Lets the caller choose the initial swipe state instead of the default true.
         */
        public ViewPagerWithDisableSwipe(Context context, AttributeSet attrs,
                boolean isSwipingAllowed) {
            super(context, attrs);
            mSwipingAllowed = isSwipingAllowed;
        }

        public void setIsSwipingAllowed(boolean isSwipingAllowed) {
            mSwipingAllowed = isSwipingAllowed;
        }

        public boolean getIsSwipingAllowed() {
            return mSwipingAllowed;
        }

        public void setIsCurrentlyPaging(boolean isPaging) {
            mIsCurrentlyPaging = isPaging;
        }

        public boolean getIsCurrentlyPaging() {
            return mIsCurrentlyPaging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Swallow IllegalArgumentException thrown by ViewPager touch handling
            if (mSwipingAllowed) {
                try {
                    return super.onTouchEvent(event);
                } catch (IllegalArgumentException exception) {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Same guard for interception: when disabled, children such as the data view keep the
            // whole gesture.
            if (mSwipingAllowed) {
                try {
                    return super.onInterceptTouchEvent(event);
                } catch (IllegalArgumentException exception) {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
