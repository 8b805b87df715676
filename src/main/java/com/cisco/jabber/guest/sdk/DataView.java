/*
 * Displays a remote screen share in a texture view, sized to fit the view while keeping the
 * frame's aspect ratio, and lets the user pan, pinch-zoom between 1x and 3x and double-tap to 2x.
 * Call control events and frame callbacks show and dismiss a waiting dialog; while an activity of
 * the application is paused, those requests are only recorded in flags and replayed on the next
 * resume. onMeasure fixes the default origin, the extra space and the center, which the gesture
 * handlers, the inner-rect math and getCurrentVisibleEdges then share. Every onDraw puts the view
 * back to scale 1 at the default origin.
 */
package com.cisco.jabber.guest.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cisco.jabber.guest.sdk.util.Log;

import java.util.EnumSet;

public class DataView extends BaseTextureViewLayout {

    private static final int LAYOUT = R.layout.jgsdk_data_view;

    /**
     * Edges of the zoomed content that currently line up with or lie inside this view, as reported
     * by getCurrentVisibleEdges.
     */
    public enum VisibleEdges {
        LEFT, TOP, RIGHT, BOTTOM
    }

    /**
     * Pinch zoom is clamped to the range 1.0 to 3.0; a double tap jumps straight from 1.0 to 2.0.
     */
    private static final float MIN_OVERALL_SCALE_FACTOR = 1.0f;
    private static final float MAX_OVERALL_SCALE_FACTOR = 3.0f;
    private static final float MAX_DOUBLE_TAP_SCALE_FACTOR = 2.0f;

    /**
     * Waiting dialog with a transparent window background that a touch outside does not close; it
     * is removed through dismissScreenShareDialog.
     */
    public static class LaunchScreenShareDialogFragment extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.jgsdk_launch_screen_share_dialog_fragment, container, false);
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            getDialog().setCanceledOnTouchOutside(false);
            return v;
        }
    }

    /**
     * Current zoom of the texture view, kept within MIN_OVERALL_SCALE_FACTOR and
     * MAX_OVERALL_SCALE_FACTOR by handleScaleGesture.
     */
    private float mScaleFactor = MIN_OVERALL_SCALE_FACTOR;
    /**
     * Moves opposite to the texture view's translation, so it tracks which part of the content
     * sits at the middle: when it equals the inner rect's right edge, the content's right edge has
     * been reached.
     */
    private PointF mTVCenter = new PointF();
    /**
     * Position of the unzoomed, centered texture view, set by measureTextureView and restored by
     * resetTextureView.
     */
    private PointF mDefaultTVOrigin = new PointF();
    private boolean mIsCurrentlyScaling;
    /**
     * Width and height of this view minus the fitted content size, i.e. the letterbox space; it
     * shrinks how far the zoomed content may be panned.
     */
    private float mHorizontalExtraSpace;
    private float mVerticalExtraSpace;
    /**
     * Set on pause and cleared on resume of any activity in the application; while set, dialog
     * show and dismiss are only deferred.
     */
    private boolean mIsAppInBackground;
    private boolean mDeferShowScreenShareDialog = false;
    private boolean mDeferDismissScreenShareDialog = false;

    private DataViewActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    private class DataViewActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        /**
         * A deferred dismiss runs first, since a dismiss queued while paused is the later state of
         * the share.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            mIsAppInBackground = false;

            if (mDeferDismissScreenShareDialog) {
                dismissScreenShareDialog();

                // A deferred dismiss overrides a deferred show, so the screen share
                // dialog is not shown.
                if (mDeferShowScreenShareDialog) {
                    mDeferShowScreenShareDialog = false;

                }
            } else if (mDeferShowScreenShareDialog) {
                showScreenShareDialog();
            }
        }

        /**
         * Only this flag changes here; nothing is shown or dismissed until onActivityResumed.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            mIsAppInBackground = true;

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    private LaunchScreenShareDialogFragment mScreenShareDialog;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    public DataView(Context context) {
        super(context, LAYOUT);
        initAttributes(context);
    }

    public DataView(Context context, AttributeSet attrs) {
        super(context, attrs, LAYOUT);
        initAttributes(context);
    }

    public DataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, LAYOUT);
        initAttributes(context);
    }

    /**
     * The dialog fragment is created once per view and reused, so showScreenShareDialog must check
     * whether it is already added before showing it again.
     */
    private void initAttributes(Context context) {
        setWillNotDraw(false); // this makes onDraw() get called

        mScreenShareDialog = new LaunchScreenShareDialogFragment();
        mScreenShareDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        mGestureDetector = new GestureDetector(context, new DataViewGestureListener());
        mScaleGestureDetector = new ScaleGestureDetector(context, new DataViewScaleGestureListener());
    }

    /**
     * The scale detector sees the event first so mIsCurrentlyScaling is set before the gesture
     * listener checks it. The gesture detector call sits on the left of the OR, so it gets every
     * event even when scaling already handled it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mScaleGestureDetector.onTouchEvent(event);
        handled = mGestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    /**
     * The context must be an Activity, otherwise the cast throws. The same callbacks instance is
     * kept so onDetachedFromWindow can unregister it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        Application app = ((Activity) getContext()).getApplication();
        mActivityLifecycleCallbacks = new DataViewActivityLifecycleCallbacks();
        app.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Activity activity = (Activity) getContext();
        activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    /**
     * Hands this view's texture view to the current call for remote screen share output, then
     * shows the waiting dialog until frames arrive; with no call there is nothing to bind.
     */
    @Override
    protected void processNewInstanceAvailable(Intent intent) {
        super.processNewInstanceAvailable(intent);

        JabberGuestCall jgc = getJabberGuestCallFromReference();

        if (null == jgc) {
            return;
        }

        jgc.setRemoteScreenShareTextureView(getTextureView(), this);

        // Show the dialog
        showScreenShareDialog();
    }

    @Override
    protected void processCallControlEvent(Intent intent) {
        super.processCallControlEvent(intent);
        JabberGuestCall.CallControlEvent callControlEvent = (JabberGuestCall.CallControlEvent) intent
            .getSerializableExtra(JabberGuestCall.ARG_CALL_CONTROL_EVENT_VALUE);
        // Only the start and end of a remote screen share matter here; other call control events
        // fall through to the base class handling above.
        switch (callControlEvent) {
        case remoteScreenShareStarted:
            Log.d(JabberGuestCall.TAG, String.format("%s remoteScreenShareStarted", getClass().getSimpleName()));
            showScreenShareDialog();
            break;
        case remoteScreenShareEnded:
            Log.d(JabberGuestCall.TAG, String.format("%s remoteScreenShareEnded", getClass().getSimpleName()));
            dismissScreenShareDialog();
            break;
        default:
            break;
        }
    }

    @Override
    public void onFirstFrame() {
        super.onFirstFrame();

        // Auto dismiss dialog as soon as we get first frame
        dismissScreenShareDialog();
    }

    @Override
    public void onFramesResumed() {
        super.onFramesResumed();

        // Auto dismiss dialog as soon as remote starts sharing again
        dismissScreenShareDialog();
    }

    /**
     * A new frame size changes the fitted texture size and aspect, so a new layout pass reruns
     * measureTextureView.
     */
    @Override
    public void onFrameSizeChanged(int width, int height) {
        super.onFrameSizeChanged(width, height);

        // This will force MeasureSpecs to be calculated again, followed eventually shortly by onDraw()
        requestLayout();
    }

    /**
     * measureTextureView divides by the frame size, so it is skipped while either dimension is
     * still 0. It runs before super.onMeasure so the children are measured with the updated layout
     * parameters.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Take maximum available size
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Resize only, if we know the framesize
        if ((mFrameWidth != 0) && (mFrameHeight != 0)) {
            // Resize texture view
            measureTextureView(w,h);
        }

        // Forward measuring event to base class
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Each draw undoes any pan or zoom, so the texture view starts from the layout computed in
     * onMeasure.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Call staff from base class
        super.onDraw(canvas);

        // Reset scale and position of the texture view
        resetTextureView();
    }

    /**
     * An axis whose zoomed size fits in the view reports both of its edges. Otherwise an edge is
     * visible only when mTVCenter exactly equals the inner rect's edge, which the trimming in
     * handleScrollGesture produces by landing the center on that edge.
     */
    public EnumSet<VisibleEdges> getCurrentVisibleEdges() {
        EnumSet<VisibleEdges> ret = EnumSet.noneOf(VisibleEdges.class);

        // Get exact current bounds information
        TextureView textureView = getTextureView();
        RectF innerRect = getBoundedInnerCenterOfTextureView(textureView);

        // Check for top and bottom visible
        float scaledTextureHeight = textureView.getHeight() * mScaleFactor; // account for scaling
        if (scaledTextureHeight <= getHeight()) {
            ret.add(VisibleEdges.TOP);
            ret.add(VisibleEdges.BOTTOM);
        } else if (mTVCenter.y == innerRect.bottom) {
            ret.add(VisibleEdges.BOTTOM);
        } else if (mTVCenter.y == innerRect.top) {
            ret.add(VisibleEdges.TOP);
        }

        // Check for left and right visible
        float scaledTextureWidth = textureView.getWidth() * mScaleFactor; // account for scaling
        if (scaledTextureWidth <= getWidth()) {
            ret.add(VisibleEdges.LEFT);
            ret.add(VisibleEdges.RIGHT);
        } else if (mTVCenter.x == innerRect.right) {
            ret.add(VisibleEdges.RIGHT);
        } else if (mTVCenter.x == innerRect.left) {
            ret.add(VisibleEdges.LEFT);
        }

        return ret;
    }

    public boolean getIsCurrentlyScaling() {
        return mIsCurrentlyScaling;
    }

    /**
     * onDown returns true so that onTouchEvent reports the down event as handled and the view
     * keeps receiving the rest of the gesture, which scroll and double-tap detection need.
     */
    private class DataViewGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Gesture is only valid if fully inside the content view
            if (! motionEventInsideTextureView(e1) || ! motionEventInsideTextureView(e2) || mIsCurrentlyScaling) {
                return false;
            }
            handleScrollGesture(e1, e2, distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Gesture is only valid if fully inside the content view
            if (! motionEventInsideTextureView(e) || mIsCurrentlyScaling) {
                return false;
            }
            handleDoubleTapGesture(e);
            return true;
        }

    }

    /**
     * The begin and end callbacks bracket mIsCurrentlyScaling, which blocks scroll and double tap
     * during a pinch.
     */
    private class DataViewScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mIsCurrentlyScaling = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            handleScaleGesture(detector);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mIsCurrentlyScaling = false;
        }
    }

    /**
     * Fits the frame into the space left after padding and margins, using the smaller of the two
     * ratios. For example, with w 1080, h 1920, no padding or margins and a 1280x720 frame, the
     * ratios are 0.84375 and 2.667. The content becomes 1080x607, the origin (0, 656.5), the extra
     * space 0 horizontally and 1313 vertically, and the center (540, 960).
     */
    private void measureTextureView(int w, int h) {
        // Layout parameters of the texture view
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getTextureView().getLayoutParams();

        // Calculate maximum size
        int maxChildWidth = w - getPaddingLeft() - getPaddingRight() - layoutParams.rightMargin - layoutParams.leftMargin;
        int maxChildHeight = h - getPaddingTop() - getPaddingBottom() - layoutParams.topMargin - layoutParams.bottomMargin;

        // Calculate scaled size to fit in
        float matchingScaleWidth = (float) maxChildWidth / (float) mFrameWidth;
        float matchingScaleHeight = (float) maxChildHeight / (float) mFrameHeight;
        float matchingScaleFactor = Math.min(matchingScaleWidth, matchingScaleHeight);
        int newContentWidth = (int) (mFrameWidth * matchingScaleFactor);
        int newContentHeight = (int) (mFrameHeight * matchingScaleFactor);

        // Modify layout parameters
        float horizontalPadding = (maxChildWidth - newContentWidth) / 2.0f;
        float verticalPadding = (maxChildHeight - newContentHeight) / 2.0f;
        layoutParams.width = newContentWidth;
        layoutParams.height = newContentHeight;
        layoutParams.gravity = Gravity.CENTER;

        mDefaultTVOrigin.set(horizontalPadding, verticalPadding);
        mVerticalExtraSpace = h - newContentHeight;
        mHorizontalExtraSpace = w - newContentWidth;
        mTVCenter.set(mDefaultTVOrigin.x + newContentWidth / 2.0f, mDefaultTVOrigin.y + newContentHeight / 2.0f);
    }

    /**
     * The dialog is shown only during a connected call; while the app is in the background the
     * request is recorded in mDeferShowScreenShareDialog and replayed by onActivityResumed.
     */
    private void showScreenShareDialog() {
        final JabberGuestCall jabberGuestCall = JabberGuestCall.getInstance();

        // Only call connected show
        if ((jabberGuestCall == null)
            || (jabberGuestCall.getState() != JabberGuestCall.State.GuestCallStateConnected)) {
            return;
        }

        if (mScreenShareDialog == null) {
            return;
        }

        // The isShowing check keeps the same fragment from being added twice. A show that is not
        // committed yet has no dialog, but has already given the fragment its manager.
        if (mScreenShareDialog.getFragmentManager() == null
                && ((mScreenShareDialog.getDialog() == null) || (!mScreenShareDialog.getDialog().isShowing()))) {
            if (!mIsAppInBackground) {
                FragmentManager fm = ((Activity) getContext()).getFragmentManager();
                mScreenShareDialog.show(fm, "SCREEN_SHARE_DIALOG_TAG");
                mDeferShowScreenShareDialog = false;
            } else {
                mDeferShowScreenShareDialog = true;
            }
        }
    }

    private void dismissScreenShareDialog() {
        if (mScreenShareDialog == null) {
            return;
        }

        // A show held back for the background is dropped. Nothing is deferred unless the dialog is
        // actually showing.
        mDeferShowScreenShareDialog = false;
        // A dismiss that arrives while the app is in the background sets
        // mDeferDismissScreenShareDialog, and the flag is cleared only after a real dismiss.
        if ((mScreenShareDialog.getDialog() != null) && (mScreenShareDialog.getDialog().isShowing())) {
            if (!mIsAppInBackground) {
                mScreenShareDialog.dismiss();
                mDeferDismissScreenShareDialog = false;
            } else {
                mDeferDismissScreenShareDialog = true;
            }
        }
    }

    /**
     * Restores scale 1 at the default origin and recomputes the center from the texture view's
     * actual size, which is also the starting state that handleDoubleTapGesture checks for.
     */
    private void resetTextureView() {
        TextureView textureView = getTextureView();
        mScaleFactor = MIN_OVERALL_SCALE_FACTOR;
        textureView.setScaleX(mScaleFactor);
        textureView.setScaleY(mScaleFactor);
        textureView.setX(mDefaultTVOrigin.x);
        textureView.setY(mDefaultTVOrigin.y);
        mTVCenter.set(mDefaultTVOrigin.x + textureView.getWidth() / 2.0f,
            mDefaultTVOrigin.y + textureView.getHeight() / 2.0f);
    }

    /**
     * View scaling pivots on the view's center, so the zoomed bounds spread (scale - 1) / 2 of the
     * size past each side. For example, a 1080 wide view at x 0 with scale 2 spans from -540 to
     * 1620.
     */
    private boolean motionEventInsideTextureView(MotionEvent event) {
        TextureView textureView = getTextureView();
        Rect textureRect = new Rect();
        float scaledTextureHeight = textureView.getHeight() * mScaleFactor; // account for scaling
        float scaledTextureWidth = textureView.getWidth() * mScaleFactor; // account for scaling
        float textureLeft = textureView.getX() - textureView.getWidth() * (mScaleFactor - 1) * 0.5f; // account for scaling
        float textureTop = textureView.getY() - textureView.getHeight() * (mScaleFactor - 1) * 0.5f; // account for scaling
        textureRect.set((int) textureLeft, (int) textureTop, (int) (textureLeft + scaledTextureWidth), (int) (textureTop + scaledTextureHeight));

        return textureRect.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * distanceX and distanceY are the previous minus the current finger position. A step that
     * would carry the center past an inner rect edge is shortened to land exactly on it. For
     * example, with left 0, center 30 and distanceX -50, the step becomes -30 and the center ends
     * at 0.
     */
    private void handleScrollGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        TextureView textureView = getTextureView();
        RectF innerRect = getBoundedInnerCenterOfTextureView(getTextureView());

        // Trim distances if they end up an alteration center point within boundaries

        if ((distanceX < 0) && (innerRect.left < mTVCenter.x) && (innerRect.left > (mTVCenter.x + distanceX))) {
            distanceX = innerRect.left - mTVCenter.x;
        } else if ((distanceX > 0) && (innerRect.right > mTVCenter.x) && (innerRect.right < (mTVCenter.x + distanceX))) {
            distanceX = innerRect.right - mTVCenter.x;
        }

        if ((distanceY < 0) && (innerRect.top < mTVCenter.y) && (innerRect.top > (mTVCenter.y + distanceY))) {
            distanceY = innerRect.top - mTVCenter.y;
        } else if ((distanceY > 0) && (innerRect.bottom > mTVCenter.y)
                   && (innerRect.bottom < (mTVCenter.y + distanceY))) {
            distanceY = innerRect.bottom - mTVCenter.y;
        }

        // The three branches try movement on both axes, then horizontal only, then vertical only.
        // An axis moves only if the zoomed content is larger than this view on that axis and the
        // new center stays within the inner rect.
        PointF newTVCenter = new PointF(mTVCenter.x + distanceX, mTVCenter.y + distanceY);
        // Allow movement in all directions
        if (isPointContainedOrOnBoundaryOfRect(newTVCenter.x, newTVCenter.y, innerRect)
            && (textureView.getHeight() * mScaleFactor > getHeight()) && (textureView.getWidth() * mScaleFactor > getWidth())) {
            textureView.setX(textureView.getX() - distanceX);
            textureView.setY(textureView.getY() - distanceY);
            mTVCenter.set(newTVCenter);
        }
        // Allow left-right movement
        else if (isPointContainedOrOnBoundaryOfRect(newTVCenter.x, mTVCenter.y, innerRect)
                 && (textureView.getWidth() * mScaleFactor > getWidth())) {
            textureView.setX(textureView.getX() - distanceX);
            mTVCenter.set(newTVCenter.x, mTVCenter.y);
        }
        // Allow up-down movement
        else if (isPointContainedOrOnBoundaryOfRect(mTVCenter.x, newTVCenter.y, innerRect)
                 && (textureView.getHeight() * mScaleFactor > getHeight())) {
            textureView.setY(textureView.getY() - distanceY);
            mTVCenter.set(mTVCenter.x, newTVCenter.y);
        }
    }

    /**
     * A double tap toggles between scale 1 and 2. Zooming in moves the center to the tap clamped
     * into the inner rect. For example, with origin (0, 656.5), content 1080x607 and a tap at
     * (200, 900), the rect is 0 to 1080 by 959.5 to 960.5. The closest point is (200, 959.5) and
     * the view moves to (340, 657), so content x 200 stays at screen x 200.
     */
    private void handleDoubleTapGesture(MotionEvent e) {
        TextureView textureView = getTextureView();
        float tapX = e.getX();
        float tapY = e.getY();

        // Scale up or down?
        if (mScaleFactor == MIN_OVERALL_SCALE_FACTOR) {
            mScaleFactor = MAX_DOUBLE_TAP_SCALE_FACTOR;
            textureView.setScaleX(mScaleFactor);
            textureView.setScaleY(mScaleFactor);

            // determine new translation
            RectF innerRect = getBoundedInnerCenterOfTextureView(textureView);
            PointF closestPoint = findClosestPointInRect(tapX, tapY, innerRect);

            // we're scaling up, we want to find the new TextureView center that the point closestPoint is on to
            PointF newCenter = new PointF(mDefaultTVOrigin.x + textureView.getWidth() / 2.0f, mDefaultTVOrigin.y + textureView.getHeight() / 2.0f);
            float xDiff = closestPoint.x - newCenter.x;
            float yDiff = closestPoint.y - newCenter.y;

            // now determine how much we should translate this to get the correct apparent transaltion
            float tvX = mDefaultTVOrigin.x - xDiff;
            float tvY = mDefaultTVOrigin.y - yDiff;

            // set it
            textureView.setX(tvX);
            textureView.setY(tvY);
            mTVCenter.set(closestPoint);
        } else {
            // Reset TV
            resetTextureView();
        }
    }

    /**
     * A pinch already at a limit that pushes further is ignored entirely, including recentering.
     * One that would cross a limit is clamped to it. For example, 2.8 times 1.2 gives 3.36, which
     * becomes 3.0; after that, any factor above 1 is dropped.
     */
    private void handleScaleGesture(ScaleGestureDetector detector) {
        TextureView textureView = getTextureView();

        // set scale bounds
        float nextScaleFactor = mScaleFactor * detector.getScaleFactor();
        if (((mScaleFactor == MIN_OVERALL_SCALE_FACTOR) && (nextScaleFactor < MIN_OVERALL_SCALE_FACTOR))
            || ((mScaleFactor == MAX_OVERALL_SCALE_FACTOR) && (nextScaleFactor > MAX_OVERALL_SCALE_FACTOR))) {
            return;
        } else {
            if ((mScaleFactor > MIN_OVERALL_SCALE_FACTOR) && (nextScaleFactor < MIN_OVERALL_SCALE_FACTOR)) {
                // we're sneaking to 1.0f from above, clamp it
                nextScaleFactor = MIN_OVERALL_SCALE_FACTOR;
            } else if ((mScaleFactor < MAX_OVERALL_SCALE_FACTOR) && (nextScaleFactor > MAX_OVERALL_SCALE_FACTOR)) {
                // we're sneaking to MAX_OVERALL_SCALE_FACTOR from below, clamp it
                nextScaleFactor = MAX_OVERALL_SCALE_FACTOR;
            }

            mScaleFactor = nextScaleFactor;
            textureView.setScaleX(mScaleFactor);
            textureView.setScaleY(mScaleFactor);
        }

        // store this off for the new center calculation
        PointF newCenter = getScaleNewCenter(detector.getFocusX(), detector.getFocusY());

        float transX = newCenter.x - mTVCenter.x;
        float transY = newCenter.y - mTVCenter.y;

        textureView.setX(textureView.getX() - transX);
        textureView.setY(textureView.getY() - transY);
        mTVCenter.set(mTVCenter.x + transX, mTVCenter.y + transY);
    }

    /**
     * Maps the focus linearly across the unzoomed content onto the allowed center range. For
     * example, with width 1080, origin x 0, scale 2 and no extra space, deltaX is 540 and a focus
     * at x 270 gives center x 270. When an axis has no pan room, deltaX is 0.5 and the focus is
     * forced to the middle, so the offset is 0.
     */
    private PointF getScaleNewCenter(float focusX, float focusY) {
        TextureView textureView = getTextureView();

        float tvOldHeight = textureView.getHeight();
        float tvOldWidth = textureView.getWidth();

        PointF oldCenter = new PointF(mDefaultTVOrigin.x + tvOldWidth / 2.0f, mDefaultTVOrigin.y + tvOldHeight / 2.0f);

        // sweep x distance from -dx / 2 to dx / 2
        // sweep y distance from -dy / 2 to dy / 2
        float deltaX = (tvOldWidth * ((mScaleFactor - 1) * 0.5f)) - (mHorizontalExtraSpace * 0.5f);
        if (deltaX < 0.5f) {
            // catch rounding just above zero, force to 0.5 and center if we're close
            deltaX = 0.5f;
            focusX = oldCenter.x;
        }

        float deltaTranslatedX = ((focusX - mDefaultTVOrigin.x) / tvOldWidth * 2.0f * deltaX) - deltaX;

        float deltaY = (tvOldHeight * ((mScaleFactor - 1) * 0.5f)) - (mVerticalExtraSpace * 0.5f);
        if (deltaY < 0.5f) {
            // catch rounding just above zero, force to 0.5 and center if we're close
            deltaY = 0.5f;
            focusY = oldCenter.y;
        }

        float deltaTranslatedY = ((focusY - mDefaultTVOrigin.y) / tvOldHeight * 2.0f * deltaY) - deltaY;

        return (new PointF(oldCenter.x + deltaTranslatedX, oldCenter.y + deltaTranslatedY));
    }

    /**
     * Returns the rectangle the center may move within: half the zoom growth minus half the
     * letterbox space around the default center. For example, 607 high content at scale 2 with
     * 1313 extra space gives -353, raised to 0.5. The floor keeps the rect one pixel wide or tall,
     * so contains checks can still succeed.
     */
    private RectF getBoundedInnerCenterOfTextureView(TextureView textureView) {
        float textureHeight = textureView.getHeight();
        float textureWidth = textureView.getWidth();

        PointF oldCenter = new PointF(mDefaultTVOrigin.x + textureWidth / 2.0f, mDefaultTVOrigin.y + textureHeight / 2.0f);

        // calculate the adjustment for scale to get upper left and lower right
        float deltaX = ((textureWidth) * ((mScaleFactor - 1) * 0.5f)) - (mHorizontalExtraSpace * 0.5f);
        if (deltaX < 0.5f) {
            // catch rounding just above zero, force it to always be at least .5
            deltaX = 0.5f;
        }

        float deltaY = (textureHeight * ((mScaleFactor - 1) * 0.5f)) - (mVerticalExtraSpace * 0.5f);
        if (deltaY < 0.5f) {
            // catch rounding just above zero, force it to always be at least .5f
            deltaY = 0.5f;
        }

        return (new RectF(oldCenter.x - deltaX, oldCenter.y - deltaY, oldCenter.x + deltaX, oldCenter.y + deltaY));
    }

    /**
     * RectF.contains excludes the right and bottom edges, so the extra clauses accept points
     * exactly on any edge or corner. For example, (1080, 960) lies on the right edge of a rect
     * spanning 0 to 1080 and counts as inside, which the edge-landing trims rely on.
     */
    private boolean isPointContainedOrOnBoundaryOfRect(float x, float y, RectF rect) {
        if (rect.contains(x, y)
            || (rect.left < x && x < rect.right && (y == rect.top || y == rect.bottom))
            || (rect.top < y && y < rect.bottom && (x == rect.left || x == rect.right))
            || ((x == rect.left || x == rect.right) && (y == rect.top || y == rect.bottom))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clamps each coordinate into the rect separately. For example, a tap at (1200, 900) against a
     * rect of 0 to 1080 by 959.5 to 960.5 falls right of and above it, giving (1080, 959.5).
     */
    private PointF findClosestPointInRect(float x, float y, RectF rect) {
        PointF newTapLocation = new PointF(x, y);

        if(isPointContainedOrOnBoundaryOfRect(x, y, rect)) {
            // already inside
        } else if (x >= rect.left && x <= rect.right) {
            if (y < rect.top) {
                // above
                newTapLocation.set(x, rect.top);
            } else {
                // below
                newTapLocation.set(x, rect.bottom);
            }
        } else if (y >= rect.top && y <= rect.bottom) {
            if (x < rect.left) {
                // left of
                newTapLocation.set(rect.left, y);
            } else {
                // right of
                newTapLocation.set(rect.right, y);
            }
        } else if (x < rect.left) {
            if (y < rect.top) {
                newTapLocation.set(rect.left, rect.top);
            } else {
                newTapLocation.set(rect.left, rect.bottom);
            }
        } else {
            if (y < rect.top) {
                newTapLocation.set(rect.right, rect.top);
            } else {
                newTapLocation.set(rect.right, rect.bottom);
            }
        }

        return (newTapLocation);
    }

}
