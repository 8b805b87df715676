package com.cisco.jabber.guest.sdk;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cisco.jabber.guest.sdk.util.Log;

/**
 * A view for displaying audio/ video mute, keypad and End Call buttons.
 */
public class CallBarView extends LinearLayout implements View.OnClickListener {
    /**
     * Displays an Audio Mute/ Unmute button.
     */
    public static final int BUTTON_AUDIO = 0x1;
    /**
     * Displays a Video Mute/ Unmute button.
     */
    public static final int BUTTON_VIDEO = 0x2;
    /**
     * Displays a Keypad show/ hide button.
     */
    public static final int BUTTON_KEYPAD = 0x8;
    /**
     * Displays the End call button.
     */
    public static final int BUTTON_HOOK = 0x10;
    /**
     * Displays all the buttons.
     */
    public static final int BUTTON_ALL = 0xFF;
    /**
     * Keypad layout position unknown.
     */
    private static final int KEYPAD_POSITION_UNKNOWN = -1;
    /**
     * keypad layout position above the buttons.
     */
    private static final int KEYPAD_POSITION_ABOVE = 0;
    /**
     * keypad layout position below the buttons.
     */
    private static final int KEYPAD_POSITION_BELOW = 1;
    /**
     * Smallest scale at which the keypad may be displayed.
     */
    private final float KEYPAD_MIN_SCALE = 0.60f;
    /**
     * Screen height for above and below layouts.
     */
    private float mAvailableHeights[];
    /**
     * A {@link android.content.BroadcastReceiver} for receiving notifications when
     * information about the call changes.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every received broadcast refreshes button states; the action is not checked.
            updateButtonStates();
        }
    };
    /**
     * The keypad view.
     */
    private KeypadView mKeypadView;
    /**
     * The buttons to display.
     */
    private int mButtons;
    /**
     * In dp, converted to pixels where used. It is the gap between the bar and the keypad and also
     * the margin at the window edge.
     */
    private int mKeypadMarginDp = 9;
    /*
    If param set to true, then a dialog asking for confirmation will be displayed.
    */
    private boolean mEnableConfirmEndCallDialog = false;

    /**
     * Constructor for the {@link CallBarView}.
     * <p>
     * The default buttons displayed by the {@link CallBarView} are
     * {@link #BUTTON_AUDIO}, {@link #BUTTON_VIDEO}, {@link #BUTTON_KEYPAD}
     * and {@link #BUTTON_HOOK}.
     *
     * @param context The context for the {@link CallBarView}.
     */
    public CallBarView(Context context) {
        this(context, null);
    }

    /**
     * Constructor for the {@link CallBarView}.
     *
     * @param context The context for the {@link CallBarView}.
     * @param attrs   The attribute set for the {@link CallBarView}.
     */
    public CallBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor for the {@link CallBarView}.
     *
     * @param context      The context for the {@link CallBarView}.
     * @param attrs        The attribute set for the {@link CallBarView}.
     * @param defStyleAttr The style definition for the {@link CallBarView}.
     */
    public CallBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CallBarView, 0, 0);
        try {
            // Missing attribute means BUTTON_ALL; bits that match no button are ignored.
            mButtons = a.getInteger(R.styleable.CallBarView_buttons, BUTTON_ALL);
        } finally {
            a.recycle();
        }

        // Created once and reused; it is added to the root view only when first shown.
        mKeypadView = new KeypadView(getContext());
        addButtons();

        JabberGuestCall.getInstance().registerContext(context);
    }

    /**
     * Sets which buttons are displayed for the {@link CallBarView}.
     *
     * @param buttons Specifies the buttons to display.
     */
    public void setButtons(int buttons) {
        mButtons = buttons;
        addButtons();
    }

    /**
     * True when any bit of the flag is set in mButtons.
     */
    private boolean isButtonDesired(int button) {
        return (mButtons & button) != 0;
    }

    private void addButton(int button) {
        int layout = R.layout.jgsdk_call_control_button;
        int buttonText = 0;
        int buttonIcon = 0;

        switch (button) {
            case BUTTON_AUDIO:
                layout = R.layout.jgsdk_call_control_button;
                buttonText = R.string.jgsdk_control_bar_mute;
                buttonIcon = R.drawable.jgsdk_ic_ccb_mute;
                break;
            case BUTTON_VIDEO:
                layout = R.layout.jgsdk_call_control_button;
                buttonText = R.string.jgsdk_call_statistics_tab_video;
                buttonIcon = R.drawable.jgsdk_ic_ccb_stop;
                break;
            case BUTTON_KEYPAD:
                layout = R.layout.jgsdk_call_control_button;
                buttonText = R.string.jgsdk_control_bar_keypad;
                buttonIcon = R.drawable.jgsdk_ic_ccb_keypad;
                break;
            case BUTTON_HOOK:
                layout = R.layout.jgsdk_call_control_imagebutton;
                buttonText = R.string.jgsdk_control_bar_end;
                buttonIcon = R.drawable.jgsdk_ic_ccb_end;
                break;
        }

        // Inflating with this as parent appends the new view as the last child, which is why the
        // next line takes the child at count - 1.
        inflate(getContext(), layout, this);
        View view = getChildAt(getChildCount() - 1);

        // The hook layout inflates an ImageView and the others a Button; these casts depend on
        // those layouts.
        if (button != BUTTON_HOOK) {
            Button buttonView = (Button) view;
            buttonView.setCompoundDrawablesWithIntrinsicBounds(0, buttonIcon, 0, 0);
            buttonView.setText(buttonText);
        } else {
            ImageView imageView = (ImageView) view;
            imageView.setImageResource(buttonIcon);
        }

        // The flag value doubles as the view id. onClick, updateButtonStates and
        // findViewById(BUTTON_KEYPAD) all rely on it, so the flags must stay distinct and nonzero.
        view.setId(button);
        view.setOnClickListener(this);
    }

    /**
     * Only audio and video reflect call state, with activated meaning muted. With no call instance
     * the current states are left unchanged.
     */
    private void updateButtonStates() {
        int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            int view_id = v.getId();

            JabberGuestCall call = JabberGuestCall.getInstance();

            switch (view_id) {
                case BUTTON_AUDIO:
                    if (call != null) {
                        v.setActivated(call.isAudioMuted());
                    }
                    break;
                case BUTTON_VIDEO:
                    if (call != null) {
                        v.setEnabled(call.isVideoControlEnabled());
                        v.setActivated(call.isVideoMuted());
                    }
                    break;
            }
        }
    }

    private void addButtons() {
        // Rebuilt from scratch on every call. The fixed order audio, video, keypad, hook decides
        // which button receives the start and end backgrounds.
        removeAllViews();

        if (isButtonDesired(BUTTON_AUDIO)) {
            addButton(BUTTON_AUDIO);
        }
        if (isButtonDesired(BUTTON_VIDEO)) {
            addButton(BUTTON_VIDEO);
        }
        if (isButtonDesired(BUTTON_KEYPAD)) {
            addButton(BUTTON_KEYPAD);
        }
        if (isButtonDesired(BUTTON_HOOK)) {
            addButton(BUTTON_HOOK);
        }

        // One button gets the full background. Otherwise the first gets start, the last gets end
        // and the rest get middle, so three buttons give start, middle, end. With no children
        // nothing is set.
        int childCount = getChildCount();
        if (childCount == 1) {
            setBackgroundResourceWithPadding(getChildAt(0), R.drawable.jgsdk_ccb_background);
        } else if (childCount > 1) {
            for (int i = 0; i < childCount; i++) {
                if (i == 0) {
                    setBackgroundResourceWithPadding(getChildAt(i), R.drawable.jgsdk_ccb_background_start);
                } else if (i == childCount - 1) {
                    setBackgroundResourceWithPadding(getChildAt(i), R.drawable.jgsdk_ccb_background_end);
                } else {
                    setBackgroundResourceWithPadding(getChildAt(i), R.drawable.jgsdk_ccb_background_middle);
                }
            }
        }

        updateButtonStates();
    }

    /**
     * Setting a background can replace the view's padding with the drawable's padding. Saving and
     * restoring it keeps the padding from the button layout.
     */
    private void setBackgroundResourceWithPadding(View view, int backgroundResId) {
        int paddingLeft = view.getPaddingLeft();
        int paddingTop = view.getPaddingTop();
        int paddingRight = view.getPaddingRight();
        int paddingBottom = view.getPaddingBottom();

        view.setBackgroundResource(backgroundResId);

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void onClick(View v) {
        JabberGuestCall call = JabberGuestCall.getInstance();

        switch (v.getId()) {
            case BUTTON_AUDIO:
                // Disabled buttons ignore clicks. Mute or unmute is chosen from the call's current
                // state, and nothing happens without a call instance.
                if (v.isEnabled()) {
                    if (call != null && call.isAudioMuted()) {
                        call.unmuteAudio();
                    } else if (call != null) {
                        call.muteAudio();
                    }
                }
                break;
            case BUTTON_VIDEO:
                if (v.isEnabled()) {
                    if (call != null && call.isVideoMuted()) {
                        call.unmuteVideo();
                    } else if (call != null) {
                        call.muteVideo();
                    }
                }
                break;
            case BUTTON_KEYPAD:
                toggleShowKeypad();
                // Activated mirrors whether the keypad is open after the toggle.
                v.setActivated(isKeypadOpen());
                break;
            case BUTTON_HOOK:
                // Check if the call has remote screenshare activate
                if( null != call && call.isRemoteScreenShareActive() && mEnableConfirmEndCallDialog) {
                    showRemoteScreenShareEndDialog();
                } else if (call != null) {
                    call.end();
                }
                break;
        }
    }

    private void showRemoteScreenShareEndDialog() {
        RemoteScreenShareDialog dialog = new RemoteScreenShareDialog();

        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Requires the view's context to be an Activity, as the cast shows.
        dialog.show(((Activity) getContext()).getFragmentManager(), "EndRemoteShare");
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After the 100 ms delay an open keypad is placed again, without animation, using the
        // positions measured at that time.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isKeypadOpen()) {
                    showKeypad(false);
                }
            }
        }, 100);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        JabberGuestCall.registerReceiver(getContext(), mBroadcastReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        JabberGuestCall.unregisterReceiver(mBroadcastReceiver);
        // Detaching also removes the keypad from the root view, so it does not stay in the
        // hierarchy without the bar.
        removeKeypad();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the bar also hides an open keypad and clears the keypad button's activated state.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            if (isKeypadOpen()) {
                hideKeypad();
                Button keypadButton = (Button) findViewById(BUTTON_KEYPAD);
                keypadButton.setActivated(false);
            }
        }
    }

    /**
     * Show the keypad view.
     */
    protected void showKeypad() {
        showKeypad(true);
    }

    /**
     * Show the keypad view.
     */
    protected void showKeypad(boolean animated) {
        // If the keypad is already shown, translation is reset and it is hidden before being
        // placed again.
        if (isKeypadOpen()) {
            setTranslationY(0);
            hideKeypad();
        }

        int[] location = new int[2];
        getLocationInWindow(location);

        Rect visibleFrame = new Rect();
        getWindowVisibleDisplayFrame(visibleFrame);

        mKeypadView.setDigitsTextViewVisibility(View.VISIBLE);

        mKeypadView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int bestAvailableSpacePosition;
        float measuredHeight = mKeypadView.getMeasuredHeight();
        float keypadScale = 1.0f;
        mAvailableHeights = availableHeight();

        bestAvailableSpacePosition = determineKeypadLocation((int) measuredHeight);

        // determine the keypad scale
        if (bestAvailableSpacePosition != KEYPAD_POSITION_UNKNOWN) {
            // Scale is available space over natural height, capped at 1. Example: 300 available
            // for a 400 px keypad gives 0.75. Below KEYPAD_MIN_SCALE no position is returned, so
            // this line is skipped.
            keypadScale = (float) Math.min(mAvailableHeights[bestAvailableSpacePosition] / measuredHeight, 1.0);
        }

        Log.d(JabberGuestCall.TAG, "keypad scale = " + keypadScale);
        // The keypad is only ever added to a FrameLayout root view; with any other root nothing is
        // shown.
        if (getRootView() instanceof FrameLayout) {
            FrameLayout rootView = (FrameLayout) getRootView();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            // Scale the dp value to pixels.
            float marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mKeypadMarginDp, getResources().getDisplayMetrics());

            // Determine the best place to place the keypad and adjust the layout params appropriately.
            if (bestAvailableSpacePosition == KEYPAD_POSITION_ABOVE) {
                mKeypadView.setPivotY(0);
                // Pivot at the top keeps the scaled keypad's top at topMargin, so its bottom lands
                // marginPx above the bar. Example: bar top 1000, margin 27 px, height 400, scale
                // 0.75 gives 1000-27-300 = 673.
                params.topMargin = (int) (location[1] - marginPx - (keypadScale * measuredHeight));
            } else if (bestAvailableSpacePosition == KEYPAD_POSITION_BELOW) {
                mKeypadView.setPivotY(measuredHeight);
                // Pivot at the bottom makes scaling shrink the keypad from the top, so the top
                // margin is raised by the unscaled part to keep the visible top marginPx below
                // the bar. Example: bar top 200, height 100, margin 27, height 400, scale 0.75
                // gives 200+100+27-100 = 227, and the visible top is 227+100 = 327.
                params.topMargin = (int) (location[1] + getHeight() + marginPx - ((1 - keypadScale) * measuredHeight));
            } else {
                Button keypadButton = (Button) findViewById(BUTTON_KEYPAD);
                keypadButton.setActivated(false);
                Log.e(JabberGuestCall.TAG, "Unable to determinate the best fit position of keypad. Failed to show the Keypad view.");
                return;
            }

            params.gravity = Gravity.TOP | Gravity.CENTER;

            // Set the keypad layout params, scale and position.
            mKeypadView.setLayoutParams(params);
            mKeypadView.setScaleX(keypadScale);
            mKeypadView.setScaleY(keypadScale);
            // Horizontal pivot at the centre keeps the scaled keypad centred under CENTER gravity.
            mKeypadView.setPivotX((mKeypadView.getMeasuredWidth() / 2));

            if (animated) {
                // When animated, the keypad starts at zero scale and grows to the target scale
                // over 150 ms.
                mKeypadView.setScaleX(0f);
                mKeypadView.setScaleY(0f);
                mKeypadView.animate()
                        .setDuration(150)
                        .scaleY(keypadScale)
                        .scaleX(keypadScale);
            }
            // Add keypad to the view hierarchy
            if (mKeypadView.getParent() == null) {
                rootView.addView(mKeypadView);
            }
            mKeypadView.setVisibility(View.VISIBLE);
        }
    }

    private void removeKeypad() {
        ViewGroup parent = (ViewGroup) mKeypadView.getParent();
        if (parent != null) {
            parent.removeView(mKeypadView);
        }
    }

    private void hideKeypad() {
        // GONE leaves the keypad in the hierarchy; removeKeypad is what detaches it.
        mKeypadView.setVisibility(View.GONE);
    }

    /**
     * Toggles the visibility of the keypad.
     */
    protected void toggleShowKeypad() {
        if (isKeypadOpen()) {
            // Closing resets translation to 0 over 150 ms and clears typed digits; hiding by other
            // paths keeps them.
            animate()
                    .translationY(0)
                    .setDuration(150);
            hideKeypad();
            mKeypadView.clearDisplayedDigits();
        } else {
            showKeypad();
        }
    }

    /**
     * Check if the keypad is open.
     *
     * @return {@code true} if the keypad is visible.
     */
    public boolean isKeypadOpen() {
        // Open means created, attached to a parent, and VISIBLE; a hidden keypad that is still
        // attached counts as closed.
        return mKeypadView != null && mKeypadView.getParent() != null && mKeypadView.getVisibility() == View.VISIBLE;
    }

    /**
     * Set the {@code enableConfirmEndCallDialog} flag to display confirm dialog or not.
     * @param enableConfirmEndCallDialog boolean flag.
     * */
    public void setEnableConfirmEndCallDialog(boolean enableConfirmEndCallDialog) {
        mEnableConfirmEndCallDialog = enableConfirmEndCallDialog;
    }
    /*
     * Measure available height above and below the view with respect to the its window.
     */
    private float [] availableHeight() {
        float[] availableHeight = new float[2];
        int[] location = new int[2];
        getLocationInWindow(location);

        Rect visibleFrame = new Rect();
        getWindowVisibleDisplayFrame(visibleFrame);
        float spaceAbove;
        float spaceBelow;
        float marginPx;

        // Scale the dp value to pixels.
        marginPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mKeypadMarginDp, getResources().getDisplayMetrics());

        // Calculate the amount of space that is available from the top of the visible
        // window frame to the top of the view, with the allotted margin considered.
        spaceAbove = (location[1] - visibleFrame.top) - marginPx - marginPx;

        // Calculate the amount of space that is available from the bottom of the view
        // to the bottom of the visible window frame, with the allotted margin considered.
        spaceBelow = (visibleFrame.bottom - location[1]) - getHeight() - marginPx - marginPx;
        availableHeight[0] = spaceAbove;
        availableHeight[1] = spaceBelow;
        return availableHeight;
    }

    /*
    Determine the best position for displaying the keypad, by comparing available heights.
     */
    private int determineKeypadLocation(int measuredHeight) {
        int ret = KEYPAD_POSITION_UNKNOWN;

        float aboveKeypadScale = mAvailableHeights[KEYPAD_POSITION_ABOVE] / measuredHeight;
        float belowKeypadScale = mAvailableHeights[KEYPAD_POSITION_BELOW] / measuredHeight;

        // The full height of the keypad (at scale 1.0) fits in one of the available regions.
        if (mAvailableHeights[KEYPAD_POSITION_ABOVE] >= measuredHeight) {
            ret = KEYPAD_POSITION_ABOVE;
        } else if (mAvailableHeights[KEYPAD_POSITION_BELOW] >= measuredHeight) {
            ret = KEYPAD_POSITION_BELOW;
        } else if (aboveKeypadScale >= belowKeypadScale && aboveKeypadScale >= KEYPAD_MIN_SCALE) {
            // The keypad will be able to fit above or below as long as it is scaled down.
            // Select the position where the keypad will be largest when at its smallest possible size.
            ret = KEYPAD_POSITION_ABOVE;
        } else if (belowKeypadScale >= aboveKeypadScale && belowKeypadScale >= KEYPAD_MIN_SCALE) {
            ret = KEYPAD_POSITION_BELOW;
        } else {
            Log.e(JabberGuestCall.TAG, "There is no space available to display the keypadview");
        }
        Log.d(JabberGuestCall.TAG, "Keypad will be display in position " + ret);
        return ret;
    }

    /**
     * A dialog asking for confirmation to End remote Screen share.
     */
    public static class RemoteScreenShareDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Not attached here; the DialogFragment attaches the returned view itself.
            View rootView = inflater.inflate(R.layout.jgsdk_end_screen_share_dialog, container, false);

            // Hide the dialog background.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Only the two buttons close the dialog; outside touches do not.
            getDialog().setCanceledOnTouchOutside(false);
            Button cancelButton = (Button) rootView.findViewById(R.id.jgsdk_dialog_remote_share_end_cancel_button);

            if (null != cancelButton) {
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog().dismiss(); // Dismiss the dialog.
                    }
                });
            }

            Button okButton = (Button) rootView.findViewById(R.id.jgsdk_dialog_remote_share_end_ok_button);
            if (null != okButton) {
                okButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before ending; with no call instance it only dismisses.
                        getDialog().dismiss();
                        JabberGuestCall call = JabberGuestCall.getInstance();
                        if (null != call) {
                            call.end();
                        }
                    }
                });
            }
            return rootView;
        }
    }
}
