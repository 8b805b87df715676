/*
 * Self-camera preview that keeps an avatar over the texture until the call's own video is actually
 * rendering. The texture view is bound to the call instance when a new instance is broadcast or
 * when the view is reset. Frame callbacks maintain two flags: whether a first frame has arrived
 * and whether frames are currently dropped. showAvatarOrPreview re-reads both after every event,
 * and onMeasure uses them to size the texture to the frame's aspect ratio only while frames flow.
 */
package com.cisco.jabber.guest.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class PreviewView extends BaseTextureViewLayout {

    private static final int LAYOUT = R.layout.jgsdk_preview_view;

    private View mAvatar;
    /**
     * Starts as no frame and frames dropped, so the avatar covers the preview from the start.
     */
    private boolean mFirstFrameReceived = false;
    private boolean mFramesDropped = true;
    /**
     * Cleared by showSpinnerOnStartCall when the call button is pressed.
     */
    private boolean mHideProgressBarOnFirstFrameReceived = true;

    public PreviewView(Context context) {
        super(context, LAYOUT);
        initAttributes(context, null, 0);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs, LAYOUT);
        initAttributes(context, attrs, 0);
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, LAYOUT);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Each constructor calls this after super has inflated LAYOUT, which is what lets findViewById
     * locate the avatar.
     */
    void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        mAvatar = findViewById(R.id.jgsdk_avatar);

        setBackgroundColor(Color.BLACK);

        showAvatarOrPreview();
    }

    @Override
    protected void processNewInstanceAvailable(Intent intent) {
        super.processNewInstanceAvailable(intent);

        JabberGuestCall jabberGuestCall = getJabberGuestCallFromReference();
        // The texture is handed to the new call with this view as its frame listener. The flags
        // are then reset because frames from any earlier instance no longer apply.
        jabberGuestCall.setSelfTextureView(getTextureView(), this);

        mFirstFrameReceived = false;
        mFramesDropped = true;

        showAvatarOrPreview();
    }

    @Override
    protected void processCallControlEvent(Intent i) {
        super.processCallControlEvent(i);

        showAvatarOrPreview();
    }

    @Override
    protected void processCallErrorEvent(Intent intent) {
        // Any call error puts the avatar back until a fresh first frame arrives.
        mFirstFrameReceived = false;
        mFramesDropped = true;

        showAvatarOrPreview();
    }

    @Override
    public void onFirstFrame() {
        super.onFirstFrame();

        mFirstFrameReceived = true;
        mFramesDropped = false;

        showAvatarOrPreview();
    }

    @Override
    public void onFramesDropped() {
        super.onFramesDropped();

        mFramesDropped = true;

        showAvatarOrPreview();
    }

    @Override
    public void onFramesResumed() {
        super.onFramesResumed();

        mFramesDropped = false;

        showAvatarOrPreview();
    }

    private void showAvatarOrPreview() {
        // 1. no self texture view? show the avatar
        // 2. not received the first frame? show the avatar
        // 3. frames are still dropped? show the avatar
        // otherwise hide it so the self camera preview shows

        JabberGuestCall jabberGuestCall = getJabberGuestCallFromReference();
        // Example: with an instance present, a first frame received and no drops, the avatar is
        // removed; if any one of these fails it stays visible.
        if (jabberGuestCall == null || !mFirstFrameReceived || mFramesDropped) {
            mAvatar.setVisibility(View.VISIBLE);
        }
        else {
            mAvatar.setVisibility(View.GONE);
            if (mHideProgressBarOnFirstFrameReceived) {
                mHideProgressBarOnFirstFrameReceived = true;
            }
        }
    }

    void showSpinnerOnStartCall() {
        mHideProgressBarOnFirstFrameReceived = false;
    }

    protected void resetSelfTextureView() {
        mAvatar.setVisibility(View.VISIBLE);
        mFirstFrameReceived = false;
        mFramesDropped = true;

        JabberGuestCall jabberGuestCall = getJabberGuestCallFromReference();
        // Re-binding needs both a call instance and a texture view; otherwise only the avatar and
        // flags are reset.
        if ((jabberGuestCall != null) && (getTextureView() != null)) {
            jabberGuestCall.setSelfTextureView(getTextureView(), this);
        }
    }

    @Override
    public void onFrameSizeChanged(int width, int height) {
        super.onFrameSizeChanged(width, height);
        // A new frame size forces a re-measure so onMeasure can refit the texture.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // While the avatar is shown, the texture keeps whatever layout params it already had.
        if (mFirstFrameReceived && !mFramesDropped) {
            measureTextureView(widthSize, heightSize);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void measureTextureView(int width, int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getTextureView().getLayoutParams();

        // find the intersection of what's available and the size of the rendered frame
        int availableWidth = width - getPaddingLeft() - getPaddingRight() - lp.rightMargin - lp.leftMargin;
        int availableHeight = height - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin;
        // Example: 1080x1920 available and a 640x480 frame give ratios 1.6875 and 4.0. The smaller
        // ratio, 1.6875, yields a 1080x810 texture centered vertically.
        float scaleRatio = Math.min((float)availableWidth / mFrameWidth, (float)availableHeight / mFrameHeight);

        // set the canvas size for the texture view to center the frame within the available space
        int newWidth = (int)(mFrameWidth * scaleRatio);
        int newHeight = (int)(mFrameHeight * scaleRatio);

        // The params are changed in place before super.onMeasure, so the child is measured with
        // the new size in this same pass.
        lp.width = newWidth;
        lp.height = newHeight;
        lp.gravity = Gravity.CENTER;
    }
}
