/*
 * Shows the local camera preview in a framed container, with a switch-camera button, a "video
 * stopped" label and a progress bar shown while cameras switch. Call events arrive as Intents
 * through the base-class hooks; each hook re-reads the current JabberGuestCall and refreshes the
 * button and label state, and once the call is connecting or connected the texture view is handed
 * to the call as its self view. During measuring, the texture view is sized to the frame's aspect
 * ratio, clamped between the suggested minimum and mMaxWidth/mMaxHeight less all paddings and
 * margins, and the view's own spec is then capped at the resulting content size. A tap on the
 * switch button puts the view into the switching state until a cameraSwitched event clears it.
 */
package com.cisco.jabber.guest.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SelfView extends BaseTextureViewLayout implements View.OnClickListener
{
    /**
     * Each constructor passes this layout to the base class, and initAttributes then looks up its
     * children by id.
     */
    private final static int LAYOUT = R.layout.jgsdk_self_view;

    /**
     * Starts true so the button works before a call reports; it is refreshed from
     * call.canSwitchCamera() and gates both onClick and setSwitchingCameras.
     */
    private boolean mCanSwitchCamera = true;
    /**
     * Mirrors call.isVideoMuted() and decides whether the stopped label is visible.
     */
    private boolean mVideoStopped = false;
    private ImageView mSwitchCamera;
    private TextView mStoppedText;
    private FrameLayout mMainContainer;
    private ProgressBar mProgressBar = null;

    public SelfView(Context context)
    {
        super(context, LAYOUT);
        initAttributes(context, null, 0);
    }

    public SelfView(Context context, AttributeSet attrs)
    {
        super(context, attrs, LAYOUT);
        initAttributes(context, attrs, 0);
    }

    public SelfView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, LAYOUT);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Runs after the super constructor so that findViewById can find the inflated children; the
     * attrs and defStyle arguments are not read.
     */
    void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        mMainContainer = (FrameLayout)findViewById(R.id.mainContainer);
        mMainContainer.setBackgroundResource(R.drawable.jgsdk_bkgd_self_view);

        mStoppedText = (TextView)findViewById(R.id.jgsdk_video_stopped_text);
        mSwitchCamera = (ImageView)findViewById(R.id.jgsdk_switch_camera);
        mProgressBar = (ProgressBar)findViewById(R.id.jgsdk_selfview_progressbar);

        // Routes button taps to onClick, which is matched by view id.
        mSwitchCamera.setOnClickListener(this);

        // Give the view an initial default size.
        onFrameSizeChanged(174,233);
    }

    /**
     * Copies the new call's capabilities into the view, then reuses processCallStateChanged so the
     * texture is bound even if the state event came before this view was listening.
     */
    @Override
    protected void processNewInstanceAvailable(Intent intent)
    {
        super.processNewInstanceAvailable(intent);
        JabberGuestCall call = getJabberGuestCallFromReference();
        if (call == null)
        {
            return; //JabberGuestCall may have been destroyed by the time we get here,
        }

        mCanSwitchCamera = call.canSwitchCamera();
        updateSwitchCameraVisibility();

        mVideoStopped = call.isVideoMuted();
        updateVideoStoppedVisibility();

        // In case we've missed the call state changed event,
        // lets update the ourself view to reflect its current state.
        processCallStateChanged(intent);
    }

    @Override
    protected void processCallControlEvent(Intent intent)
    {
        super.processCallControlEvent(intent);

        // The intent must carry this extra, because a switch on a null enum throws
        // NullPointerException.
        JabberGuestCall.CallControlEvent callControlEventValue = (JabberGuestCall.CallControlEvent)intent.getSerializableExtra(JabberGuestCall.ARG_CALL_CONTROL_EVENT_VALUE);
        switch (callControlEventValue)
        {
            case cameraSwitched:
            {
                setSwitchingCameras(false); //update UI to hide progress bar
                return;
            }
            // Audio events also trigger a re-read of isVideoMuted, so the label follows the call's
            // actual state whichever mute changed.
            case audioMuted:
            case audioUnmuted:
            case videoMuted:
            case videoUnmuted:
            {
                JabberGuestCall call = getJabberGuestCallFromReference();
                if (call == null)
                {
                    return; //JabberGuestCall may have been destroyed by the time we get here,
                }

                mVideoStopped = call.isVideoMuted();
                updateVideoStoppedVisibility();
                return;
            }
            default:
                return;
        }
    }

    @Override
    protected void processCallStateChanged(Intent intent)
    {
        super.processCallStateChanged(intent);

        JabberGuestCall call = getJabberGuestCallFromReference();
        if (call == null)
        {
            return; //JabberGuestCall may have been destroyed by the time we get here,
        }

        // Only the connecting and connected states bind the texture view; other states leave the
        // binding untouched.
        JabberGuestCall.State callState = call.getState();
        // Set rendering view bound
        if (callState == JabberGuestCall.State.GuestCallStateConnecting ||
                callState == JabberGuestCall.State.GuestCallStateConnected)
        {
            call.setSelfTextureView(getTextureView(), this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.jgsdk_switch_camera) {
            if (!mCanSwitchCamera) {
                return;
            }

            // The selected state flips on every tap, even when no call instance exists.
            view.setSelected(!view.isSelected());

            // setSwitchingCameras(true) is undone only by the cameraSwitched event in
            // processCallControlEvent.
            if (JabberGuestCall.getInstance() != null) {
                setSwitchingCameras(true);
                JabberGuestCall.getInstance().switchCamera();
            }
        }
    }

    /**
     * INVISIBLE keeps the label's space in the layout, whereas the switch button uses GONE when
     * switching is unavailable.
     */
    public void updateVideoStoppedVisibility()
    {
        if (mStoppedText != null)
        {
            mStoppedText.setVisibility(mVideoStopped ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void updateSwitchCameraVisibility()
    {
        mSwitchCamera.setVisibility(mCanSwitchCamera ? View.VISIBLE : View.GONE);
    }

    /**
     * While switching, the button is disabled and hidden and the progress bar is shown; if
     * switching is not allowed, the button is left as it is (GONE).
     */
    private void setSwitchingCameras(boolean isSwitching)
    {
        if (mCanSwitchCamera) {
            mSwitchCamera.setEnabled(!isSwitching);
            mSwitchCamera.setVisibility(isSwitching ? View.INVISIBLE : View.VISIBLE);
        }

        if (mProgressBar != null) {
            mProgressBar.setVisibility(isSwitching ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * requestLayout starts a new measure pass, in which measureTextureView resizes the texture
     * from mFrameWidth and mFrameHeight.
     */
    @Override
    public void onFrameSizeChanged(int frameWidth, int frameHeight)
    {
        super.onFrameSizeChanged(frameWidth,frameHeight);
        requestLayout();
    }

    @Override
    protected void onMeasure(int originalWidthMeasureSpec, int originalHeightMeasureSpec)
    {
        // Runs first so the texture's layout params hold the current frame size before
        // getMeasuredMaxWidth and getMeasuredMaxHeight read them.
        measureTextureView();
        int widthSpecMode = View.MeasureSpec.getMode(originalWidthMeasureSpec);
        int heightSpecMode = View.MeasureSpec.getMode(originalHeightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(originalWidthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(originalHeightMeasureSpec);

        int widthMeasureSpec = originalWidthMeasureSpec;
        int heightMeasureSpec = originalHeightMeasureSpec;
        int maxWidth = getMeasuredMaxWidth();
        int maxHeight = getMeasuredMaxHeight();
        // Only specs that are not EXACTLY and are larger than the content are lowered; for
        // example, AT_MOST 1080 with content width 200 becomes AT_MOST 200, while EXACTLY 1080
        // stays unchanged.
        if (widthSpecMode != MeasureSpec.EXACTLY && widthSize > maxWidth)
        {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        }
        if (heightSpecMode != MeasureSpec.EXACTLY && heightSize > maxHeight)
        {
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Sets the texture view's layout params: its bottom margin, and for wrap_content its width and
     * height.
     */
    private void measureTextureView()
    {
        int unspecifiedMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // An UNSPECIFIED spec returns the button's natural size, independent of this view's
        // current bounds.
        mSwitchCamera.measure(unspecifiedMeasureSpec, unspecifiedMeasureSpec);

        FrameLayout.LayoutParams tvLayoutParams = (FrameLayout.LayoutParams)getTextureView().getLayoutParams();
        // Reserves the button's height below the video, so the later height budget and
        // getMeasuredMaxHeight both count it.
        tvLayoutParams.bottomMargin = mSwitchCamera.getMeasuredHeight();

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        FrameLayout.LayoutParams flLayoutParams = (FrameLayout.LayoutParams)mMainContainer.getLayoutParams();
        // The space left for the video is the maximum size minus the padding and margins of this
        // view, the container and the texture view.
        int availableWidth = mMaxWidth - getPaddingRight() - getPaddingLeft() - flLayoutParams.rightMargin - flLayoutParams.leftMargin - mMainContainer.getPaddingLeft() - mMainContainer.getPaddingRight() - tvLayoutParams.rightMargin - tvLayoutParams.leftMargin;
        int availableHeight = mMaxHeight - getPaddingTop() - getPaddingBottom() - flLayoutParams.topMargin - flLayoutParams.bottomMargin - mMainContainer.getPaddingTop() - mMainContainer.getPaddingBottom() - tvLayoutParams.topMargin - tvLayoutParams.bottomMargin;
        // If neither dimension is wrap_content, the texture's width and height are left as set
        // elsewhere.
        if (layoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT || layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT)
        {
            int frameWidth = mFrameWidth;
            int frameHeight = mFrameHeight;
            int minWidth = getSuggestedMinimumWidth();
            int minHeight = getSuggestedMinimumHeight();
            float scale;
            // Scaling both sides by the same factor keeps the aspect ratio; for example, a 100x200
            // frame with minWidth 150 scales by 1.5 to 150x300.
            if (frameWidth < minWidth)
            {
                scale = (float)minWidth / (float)frameWidth;
                frameWidth *= scale;
                frameHeight *= scale;
            }
            if (frameHeight < minHeight)
            {
                scale = (float)minHeight / (float)frameHeight;
                frameWidth *= scale;
                frameHeight *= scale;
            }

            // The maximum checks run after the minimum checks, so the available space wins; for
            // example, 100x200 with availableHeight 150 scales by 0.75 to 75x150. The compound
            // assignment truncates, so a side can end one pixel short.
            if (frameWidth > availableWidth)
            {
                scale = (float)availableWidth / (float)frameWidth;
                frameWidth *= scale;
                frameHeight *= scale;
            }
            if (frameHeight > availableHeight)
            {
                scale = (float)availableHeight / (float)frameHeight;
                frameWidth *= scale;
                frameHeight *= scale;
            }

            tvLayoutParams.width = frameWidth;
            tvLayoutParams.height = frameHeight;
        }
    }

    /**
     * Reverses the subtraction in measureTextureView: texture width plus every horizontal margin
     * and padding out to this view's edge.
     */
    private int getMeasuredMaxWidth()
    {
        FrameLayout.LayoutParams textureViewLayoutParams = (FrameLayout.LayoutParams)getTextureView().getLayoutParams();

        //Offset
        FrameLayout.LayoutParams flLayoutParams = (FrameLayout.LayoutParams)mMainContainer.getLayoutParams();
        return textureViewLayoutParams.width +
                textureViewLayoutParams.leftMargin +
                textureViewLayoutParams.rightMargin +
                mMainContainer.getPaddingLeft() +
                mMainContainer.getPaddingRight() +
                flLayoutParams.leftMargin +
                flLayoutParams.rightMargin +
                getPaddingLeft() +
                getPaddingRight();
    }

    /**
     * Includes the texture's bottomMargin, which measureTextureView set to the switch button's
     * height.
     */
    private int getMeasuredMaxHeight()
    {
        FrameLayout.LayoutParams textureViewLayoutParams = (FrameLayout.LayoutParams)getTextureView().getLayoutParams();

        //Offset
        FrameLayout.LayoutParams flLayoutParams = (FrameLayout.LayoutParams)mMainContainer.getLayoutParams();
        return textureViewLayoutParams.height +
                textureViewLayoutParams.topMargin +
                textureViewLayoutParams.bottomMargin +
                mMainContainer.getPaddingTop() +
                mMainContainer.getPaddingBottom() +
                flLayoutParams.topMargin +
                flLayoutParams.bottomMargin +
                getPaddingTop() +
                getPaddingBottom();
    }

}
