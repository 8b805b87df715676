package com.cisco.jabber.guest.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.cisco.jabber.guest.sdk.util.Log;

import java.lang.ref.WeakReference;

/**
 * A base class for interacting with remote media streams. It is associated to
 * a {@link TextureView} for rendering remote media video streams. The class
 * is responsible for establishing communication with the
 * {@link com.cisco.jabber.guest.sdk.JabberGuestCall} instance.
 */
public abstract class BaseTextureViewLayout extends FrameLayout implements RenderCallbacks {
    /**
     * Weak so this view does not keep the call alive. It stays null until an instance-available
     * broadcast arrives, and its referent may later be collected.
     */
    protected WeakReference<JabberGuestCall> mJabberCallReference = null;

    /**
     * Routes the four SDK broadcast actions to overridable hooks and ignores any other action. It
     * is registered only while the view is attached to a window.
     */
    protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (JabberGuestCall.ACTION_INSTANCE_AVAILABLE.equals(action)) {
                processNewInstanceAvailable(intent);
            } else if (JabberGuestCall.ACTION_CALL_STATE_CHANGED.equals(action)) {
                processCallStateChanged(intent);
            } else if (JabberGuestCall.ACTION_CALL_CONTROL_EVENT.equals(action)) {
                processCallControlEvent(intent);
            } else if (JabberGuestCall.ACTION_CALL_ERROR_EVENT.equals(action)) {
                processCallErrorEvent(intent);
            }
        }
    };

    protected TextureView mTextureView = null;
    protected int mFrameWidth = 0;
    protected int mFrameHeight = 0;
    protected int mMaxWidth = Integer.MAX_VALUE;
    protected int mMaxHeight = Integer.MAX_VALUE;

    /**
     * Creates a new TextureViewLayout and inflates the given layout resource into it.
     * <p>
     * The layout resource must contain exactly one {@link android.view.TextureView} whose id is {@link com.cisco.jabber.guest.sdk.R.id#jgsdk_texture}.
     * </p>
     *
     * @param context         The Context the view is running in, through which it can
     *                        access the current theme, resources, etc.
     * @param resourceLayout  The id of the layout resource for the view.
     *                        This must include one {@link android.view.TextureView}.
     */
    public BaseTextureViewLayout(Context context, int resourceLayout) {
        super(context);
        init(context, null, 0, resourceLayout);
    }

    /**
     * Creates a new TextureViewLayout with the given attributes and inflates the
     * given layout resource into it.
     * <p>
     * The layout resource must contain exactly one {@link android.view.TextureView} whose id is {@link com.cisco.jabber.guest.sdk.R.id#jgsdk_texture}.
     * </p>
     *
     * @param context        The context used for initializing the object, which is
     *                       also used to access the resources.
     * @param attrs          The attribute collection of this view.
     * @param resourceLayout The id of the layout resource for the view.
     *                       This must include one {@link android.view.TextureView}.
     */
    public BaseTextureViewLayout(Context context, AttributeSet attrs, int resourceLayout) {
        super(context, attrs);
        init(context, attrs, 0, resourceLayout);
    }

    /**
     * Creates a new TextureViewLayout with the given attributes and style and inflates
     * the given layout resource into it.
     * <p>
     * The layout resource must contain exactly one {@link android.view.TextureView} whose id is {@link com.cisco.jabber.guest.sdk.R.id#jgsdk_texture}.
     * </p>
     *
     * @param context             The context used for initializing the object, which is
     *                            also used to access the resources.
     * @param attrs               The attribute collection of this view.
     * @param defStyleAttr        The default style of the object to use (only used
     *                            when "defStyle" is not specified in the attrs).
     * @param resourceLayout The id of the layout resource for the view.
     *                            This must include one {@link android.view.TextureView}.
     */
    public BaseTextureViewLayout(Context context, AttributeSet attrs, int defStyleAttr, int resourceLayout) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, resourceLayout);
    }

    /**
     * Gets the inner {@link TextureView} so you can apply your custom properties.
     *
     * @return The inner {@link TextureView} used for rendering the remote video.
     */
    public TextureView getTextureView() {
        return mTextureView;
    }

    void init(Context context, AttributeSet attrs, int defStyleAttr, int resourceLayout) {
        // The current field values serve as defaults, so an absent maxWidth or maxHeight keeps
        // Integer.MAX_VALUE, meaning no limit.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseTextureViewLayout, defStyleAttr, 0);
        mMaxWidth = a.getDimensionPixelSize(R.styleable.BaseTextureViewLayout_maxWidth, mMaxWidth);
        mMaxHeight = a.getDimensionPixelSize(R.styleable.BaseTextureViewLayout_maxHeight, mMaxHeight);
        a.recycle();
        // Inflation must come before the lookup. Without a view with id jgsdk_texture in the
        // layout, mTextureView stays null.
        inflate(getContext(), resourceLayout, this);
        mTextureView = (TextureView) findViewById(R.id.jgsdk_texture);
    }

    protected void processNewInstanceAvailable(Intent intent) {
        // Replaces any earlier reference with the current singleton and registers this view's
        // context with it.
        mJabberCallReference = new WeakReference<JabberGuestCall>(JabberGuestCall.getInstance());
        mJabberCallReference.get().registerContext(getContext());
    }

    /**
     * Empty hooks for subclasses to override.
     */
    protected void processCallStateChanged(Intent intent) {

    }

    protected void processCallControlEvent(Intent intent) {

    }

    protected void processCallErrorEvent(Intent intent) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so broadcasts reach the hooks only
        // while attached.
        JabberGuestCall.registerReceiver(getContext(), mBroadcastReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        JabberGuestCall.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Null both before any instance is announced and after the referenced call is collected;
     * callers must check.
     */
    protected JabberGuestCall getJabberGuestCallFromReference() {
        return null != mJabberCallReference ? mJabberCallReference.get() : null;
    }

    @Override
    public void onFramesDropped() {
        Log.d(JabberGuestCall.TAG, String.format("%s onFramesDropped", this.getClass().getSimpleName()));
    }

    @Override
    public void onFramesResumed() {
        Log.d(JabberGuestCall.TAG, String.format("%s onFramesResumed", this.getClass().getSimpleName()));
    }

    @Override
    public void onFrameSizeChanged(int width, int height) {
        // Keeps the latest frame size for subclasses to read.
        mFrameWidth = width;
        mFrameHeight = height;
        Log.d(JabberGuestCall.TAG, String.format("%s onFrameSizeChanged %d, %d", this.getClass().getSimpleName(), width, height));
    }

    @Override
    public void onFirstFrame() {
        Log.d(JabberGuestCall.TAG, String.format("%s onFirstFrame", this.getClass().getSimpleName()));
    }
}
