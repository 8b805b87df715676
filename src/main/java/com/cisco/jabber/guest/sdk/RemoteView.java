/*
 * Far-end video view that shows an avatar unless the call is connected, remote video is active and
 * frames are not dropping. It also fades in a logo at the lower-left corner of the rendered frame.
 * Instance, state and control broadcasts, along with frame drop and resume callbacks, each
 * re-evaluate the avatar. Changes in frame or view size recompute the rectangle the scaled frame
 * occupies, which positions the logo. The logo animation starts only the first time a rectangle is
 * computed while the view is visible.
 */
package com.cisco.jabber.guest.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class RemoteView extends BaseTextureViewLayout {

    private static final int LAYOUT = R.layout.jgsdk_remote_view;

    /**
     * Stays null until the view and the frame both have nonzero width and height.
     */
    private Rect mFrameRegion = null;
    private boolean mFramesDropping = false;
    /**
     * Never reset in this class, so the logo fades in at most once per view instance.
     */
    private boolean mLogoShown;

    private View mLogoView;
    private View mAvatar;

    public RemoteView(Context context) {
        super(context, LAYOUT);
        initAttributes(context, null, 0);
    }

    public RemoteView(Context context, AttributeSet attrs) {
        super(context, attrs, LAYOUT);
        initAttributes(context, attrs, 0);
    }

    public RemoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, LAYOUT);
        initAttributes(context, attrs, defStyle);
    }

    void initAttributes(Context context, AttributeSet attrs, int defStyle) {

        mLogoView = findViewById(R.id.jgsdk_remote_view_logo);

        mAvatar = findViewById(R.id.jgsdk_avatar);
        // Hidden until the first broadcast or frame callback decides between avatar and texture.
        mAvatar.setVisibility(View.GONE);
    }

    @Override
    protected void processNewInstanceAvailable(Intent intent) {
        super.processNewInstanceAvailable(intent);

        JabberGuestCall jabberGuestCall = getJabberGuestCallFromReference();
        // With no call instance, the texture is not bound and the avatar is left as it was.
        if (jabberGuestCall == null) {
            return;
        }

        jabberGuestCall.setRemoteTextureView(getTextureView(), this);

        showAvatarOrTexture();
    }

    @Override
    protected void processCallStateChanged(Intent intent) {
        super.processCallStateChanged(intent);

        showAvatarOrTexture();
    }

    @Override
    protected void processCallControlEvent(Intent i) {
        super.processCallControlEvent(i);

        showAvatarOrTexture();
    }

    public boolean areFramesDropping() {
        return mFramesDropping;
    }

    @Override
    public void onFramesDropped() {
        super.onFramesDropped();

        // show avatar when frames are not being drawn

        mFramesDropping = true;
        showAvatarOrTexture();
    }

    @Override
    public void onFramesResumed() {
        super.onFramesResumed();

        // hide avatar when frames are drawing

        mFramesDropping = false;
        showAvatarOrTexture();
    }

    @Override
    public void onFrameSizeChanged(int width, int height) {
        super.onFrameSizeChanged(width, height);
        updateFrameRegion();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFrameRegion();
    }

    private void showAvatarOrTexture() {
        // 1. frames are being dropped? show the avatar
        // 2. call connected and remote video active? hide the avatar
        // otherwise show the avatar

        JabberGuestCall jabberGuestCall = getJabberGuestCallFromReference();

        boolean showAvatar = true;

        if (!mFramesDropping && jabberGuestCall != null) {

            // Example: connected but with remote video inactive, the avatar still shows; while
            // frames are dropping it shows whatever the state.
            if (jabberGuestCall.getState() == JabberGuestCall.State.GuestCallStateConnected
                                    && jabberGuestCall.isRemoteVideoActive()) {
                showAvatar = false;
            }
        }

        mAvatar.setVisibility(showAvatar ? View.VISIBLE : View.GONE);
    }

    private void updateFrameRegion() {
        // Locate the logo within the visible region of the remote view so it is always
        // visible when the remote view is active.

        int width = getWidth();
        int height = getHeight();
        // Any zero size clears the region and leaves the logo where it was.
        if (width == 0 || height == 0 || mFrameWidth == 0 || mFrameHeight == 0) {
            mFrameRegion = null;
        } else {
            // Example: a 1920x1080 view and a 640x480 frame give ratios 3.0 and 2.25. Scaling by
            // 2.25 gives 1440x1080, so the region is Rect(240, 0, 1680, 1080).
            float renderScale = Math.min((float)width / mFrameWidth, (float)height / mFrameHeight);
            int region_w = (int)(mFrameWidth * renderScale);
            int region_h = (int)(mFrameHeight * renderScale);
            mFrameRegion = new Rect(
                    width / 2 - region_w / 2,
                    height /2 - region_h / 2,
                    width / 2 + region_w / 2,
                    height /2 + region_h / 2);

            showLogo();
        }
    }

    private void animateLogoOut() {
        mLogoView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @SuppressWarnings("deprecation")
            @Override
            public void onAnimationEnd(Animator animator) {
                // Set to GONE only after the fade completes, so the logo stops taking part in
                // layout once invisible.
                mLogoView.setVisibility(GONE);
            }
        });
    }

    private void animateLogoIn() {

        // fade in the view and also animate the out after a while

        mLogoView.setAlpha(0f);
        mLogoView.setVisibility(VISIBLE);

        mLogoView.animate().alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Once fully faded in, the logo stays 5 seconds before fading out.
                mLogoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateLogoOut();
                    }
                }, 5000);
            }
        });
    }

    private void showLogo() {

        mLogoView.setX(mFrameRegion.left);
        // Aligns the logo's bottom edge with the frame's bottom using its measured height, which
        // is 0 if the logo has not been measured yet.
        mLogoView.setY(mFrameRegion.bottom - mLogoView.getMeasuredHeight());

        if (getVisibility() == View.VISIBLE && mLogoView != null && mFrameRegion != null) {
            if (!mLogoShown) {
                mLogoShown = true;
                // Waits 500 ms before starting the fade-in.
                mLogoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateLogoIn();
                    }
                }, 500);
            }
        }
    }
}
