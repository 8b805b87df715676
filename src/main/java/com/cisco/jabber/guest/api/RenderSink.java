/*
 * Receives video frames through the JGRenderSink render callback and draws them onto a
 * TextureView. Each frame's region of interest is converted from YUV in native memory to ARGB
 * through the native libyuvI420ToARGB call. The frame is then letterboxed to fit the view, or for
 * the self view stretched to fill it and optionally mirrored. Surface availability is tracked
 * through the SurfaceTextureListener callbacks, which share the object lock with render. Render
 * stamps each frame time and posts work on the listener's Handler. The posted mCheckFrameState
 * moves between before-first, receiving and dropping and raises listener events, and
 * PostOnFrameSizeChanged reports a changed region size.
 */
package com.cisco.jabber.guest.api;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.SystemClock;
import android.view.TextureView;

import com.cisco.jabber.jcf.JGRenderSink;
import com.cisco.jabber.jcf.JGRenderType;
import com.cisco.jabber.jcf.JGVideoLayout;

public class RenderSink implements JGRenderSink, TextureView.SurfaceTextureListener {
    private static final String TAG = RenderSink.class.getSimpleName();
    /**
     * Milliseconds without a frame after which receiving turns into dropping; also the longest
     * wait between checks while receiving.
     */
    private final long DROPPED_FRAMES_THRESHOLD = 2000;
    private Handler mHandler;
    /**
     * Reused ARGB pixel buffer of roiWidth*roiHeight ints, reallocated only when that pixel count
     * changes.
     */
    private int[] mFrameBuffer = null;
    private boolean mMirrorImage;
    private boolean mSurfaceTextureAvailable;
    private TextureView mTextureView;
    private long mLastFrameTime = 0;
    private Runnable mCheckFrameState;
    private RenderSinkListener mRenderSinkListener;
    private FrameState mFrameState = FrameState.beforeFirst;
    /**
     * Last region size reported to the listener; zero makes the first frame always report its
     * size.
     */
    private int mRoiHeight = 0;
    private int mRoiWidth = 0;

    private enum FrameState {beforeFirst, receiving, dropping};

    public static native void setenv(String value);

    public static native void libyuvI420ToARGB(long srcY, int srcStrideY, long srcU, int srcStrideU, long srcV, int srcStrideV, int[] dstArgb, int dstStrideArgb, int width, int height);

    /**
     * Expects tightly packed I420, with chroma subsampled 2x2 so the region offsets are halved for
     * U and V. Example: 640x480 gives yLen 307200, cStride 320, U at yPlane+307200 and V 76800
     * bytes after U, both carrying the same region offset. The output row stride is roiWidth*4
     * bytes because each int holds one ARGB pixel.
     */
    private static void I420ToARGB(long yPlane, int[] argbBuffer, int width, int height, int top, int left, int bottom, int right) {
        int roiWidth = right - left + 1;
        int yLen = width * height;
        int cStride = width / 2;
        long uPlane = yPlane + yLen;
        uPlane += top / 2 * cStride + left / 2;
        long vPlane = uPlane + yLen / 4;
        libyuvI420ToARGB(yPlane + top * width + left, width, uPlane, cStride, vPlane, cStride, argbBuffer, roiWidth * 4, roiWidth, bottom - top + 1);
    }

    // Padded layout: stride aligned to 128, chroma planes side by side below the aligned luma plane.
    private static void LangleyToARGB(long yPlane, int[] argbBuffer, int width, int height, int top, int left, int bottom, int right) {
        // Example: width 640 gives stride (640+64+127)&~127 = 768, and height 480 gives
        // alignedHeight (480+48+15)&~15 = 528. U then starts 528 rows plus top/2 rows below
        // yPlane, shifted left by hMargin and right by left/2, and V starts half a stride to its
        // right. Both chroma planes advance a full stride per row.
        int roiWidth = right - left + 1;
        int padding = 32;
        int vMargin = 16;
        int hMargin = 16;
        int strideAlign = 128;
        int heightAlign = 16;
        int stride = (width + 2 * padding + strideAlign - 1) & ~(strideAlign - 1);
        int alignedHeight = (height + 3 * vMargin + heightAlign - 1) & ~(heightAlign - 1);
        long uPlane = (alignedHeight + top / 2) * stride + yPlane - hMargin + (left >> 1);
        long vPlane = uPlane + stride / 2;
        libyuvI420ToARGB(yPlane + top * stride + left, stride, uPlane, stride, vPlane, stride, argbBuffer, roiWidth * 4, roiWidth, bottom - top + 1);
    }

    /**
     * Drops every pending callback on the handler so an old check or size post cannot fire for the
     * new listener. The state and size are reset so the next frame raises onFirstFrame and
     * onFrameSizeChanged again. The handler must not be null.
     */
    public void setRenderSinkListener(Handler handler, RenderSinkListener listener) {
        this.mHandler = handler;
        handler.removeCallbacksAndMessages(null);
        this.mRenderSinkListener = listener;
        this.mFrameState = FrameState.beforeFirst;
        this.mRoiHeight = 0;
        this.mRoiWidth = 0;
    }

    public synchronized void render(JGRenderType renderType, JGVideoLayout videoLayout, int width, int height, int top, int left, int bottom, int right, long addressOfYPlane, int frameSize) {
        int roiWidth = right - left + 1;
        int roiHeight = bottom - top + 1;
        this.mLastFrameTime = SystemClock.uptimeMillis();
        if (this.mHandler != null && this.mRenderSinkListener != null) {
            // In before-first or dropping the check loop has stopped, so it is restarted here;
            // removing first avoids queuing it twice. While receiving, the loop reschedules
            // itself.
            if (this.mFrameState == FrameState.beforeFirst || this.mFrameState == FrameState.dropping) {
                this.mHandler.removeCallbacks(this.mCheckFrameState);
                this.mHandler.post(this.mCheckFrameState);
            }

            if (roiWidth != this.mRoiWidth || roiHeight != this.mRoiHeight) {
                this.mRoiWidth = roiWidth;
                this.mRoiHeight = roiHeight;
                this.mHandler.post(new PostOnFrameSizeChanged(roiWidth, roiHeight));
            }
        }

        if (this.mTextureView != null && this.mSurfaceTextureAvailable) {
            int pixelCount = roiWidth * roiHeight;
            if (this.mFrameBuffer == null || this.mFrameBuffer.length != pixelCount) {
                this.mFrameBuffer = new int[pixelCount];
            }

            // Only a packed I420 frame is exactly 1.5 bytes per pixel (640x480 is 460800 bytes);
            // any other size is read as the padded layout.
            if (frameSize == width * height * 1.5F) {
                I420ToARGB(addressOfYPlane, this.mFrameBuffer, width, height, top, left, bottom, right);
            } else {
                LangleyToARGB(addressOfYPlane, this.mFrameBuffer, width, height, top, left, bottom, right);
            }

            // A null canvas leaves the converted frame undrawn.
            Canvas canvas = this.mTextureView.lockCanvas();
            if (canvas != null) {
                canvas.drawARGB(255, 0, 0, 0);
                int availContentWidth = this.mTextureView.getWidth();
                int availContentHeight = this.mTextureView.getHeight();
                float widthFactor = (float) availContentWidth / (float) roiWidth;
                float heightFactor = (float) availContentHeight / (float) roiHeight;
                // Fit-inside scale: a 640x480 region in a 1080x1920 view gives factors 1.6875 and
                // 4.0, so scale 1.6875. The translation is then (540-540, 960-405) = (0, 555),
                // centring the image vertically.
                float videoViewScale = Math.min(widthFactor, heightFactor);
                int saveCount = canvas.save();
                // The self view is stretched per axis to fill the whole view, so aspect is not
                // kept. A mirror flips it around the view centre.
                if (renderType == JGRenderType.Self) {
                    float sx = this.mMirrorImage ? -1.0F : 1.0F;
                    canvas.scale(sx, 1.0F, (float) (availContentWidth / 2), (float) (availContentHeight / 2));
                    canvas.scale(widthFactor, heightFactor);
                } else {
                    float px = (float) (availContentWidth / 2);
                    float py = (float) (availContentHeight / 2);
                    canvas.translate(px - (float) roiWidth * videoViewScale / 2.0F, py - (float) roiHeight * videoViewScale / 2.0F);
                    canvas.scale(videoViewScale, videoViewScale);
                }

                canvas.drawBitmap(this.mFrameBuffer, 0, roiWidth, 0.0F, 0.0F, roiWidth, roiHeight, false, null);
                // Undoes the transforms before posting, so the canvas state from save is not
                // carried further.
                canvas.restoreToCount(saveCount);
                this.mTextureView.unlockCanvasAndPost(canvas);
            }

        }
    }

    /**
     * Reads isAvailable because the surface may already exist when the listener is attached. A
     * null view throws.
     */
    public synchronized void setTextureView(TextureView textureView) {
        this.mTextureView = textureView;
        this.mTextureView.setSurfaceTextureListener(this);
        this.mSurfaceTextureAvailable = this.mTextureView.isAvailable();
    }

    public void setMirrorImage(boolean mirrorImage) {
        this.mMirrorImage = mirrorImage;
    }

    public void invalidate() {
        if (this.mTextureView != null) {
            this.mTextureView.invalidate();
        }

    }

    public synchronized void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.mSurfaceTextureAvailable = true;
    }

    public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Clears the flag only for the view's current surface, so destroying an older surface does not
     * stop drawing to a new one. Returning true lets TextureView release the SurfaceTexture.
     */
    public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.mTextureView.getSurfaceTexture() == surface) {
            this.mSurfaceTextureAvailable = false;
        }

        return true;
    }

    public synchronized void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public RenderSink() {
        // Before-first and dropping switch straight to receiving, since render posted the check on
        // a fresh frame. Receiving turns to dropping only after a gap of at least the threshold.
        // While receiving, it reposts itself for the remaining time: a frame 300 ms ago means a
        // check in 1700 ms. After dropping the loop ends until render restarts it. Listener
        // callbacks run while the lock is held.
        this.mCheckFrameState = new Runnable() {
            public void run() {
                // Takes the lock that render holds, so frame time and state change together.
                synchronized (RenderSink.this) {
                    long frameInterval = SystemClock.uptimeMillis() - RenderSink.this.mLastFrameTime;
                    boolean bDroppedFrame = frameInterval >= DROPPED_FRAMES_THRESHOLD;
                    if (RenderSink.this.mFrameState == RenderSink.FrameState.beforeFirst) {
                        RenderSink.this.mFrameState = RenderSink.FrameState.receiving;
                        RenderSink.this.mRenderSinkListener.onFirstFrame();
                    } else if (RenderSink.this.mFrameState == RenderSink.FrameState.dropping) {
                        RenderSink.this.mFrameState = RenderSink.FrameState.receiving;
                        RenderSink.this.mRenderSinkListener.onFramesResumed();
                    } else if (RenderSink.this.mFrameState == RenderSink.FrameState.receiving && bDroppedFrame) {
                        RenderSink.this.mFrameState = RenderSink.FrameState.dropping;
                        RenderSink.this.mRenderSinkListener.onFramesDropped();
                    }

                    if (RenderSink.this.mFrameState == RenderSink.FrameState.receiving) {
                        long delay = DROPPED_FRAMES_THRESHOLD - frameInterval;
                        RenderSink.this.mHandler.postDelayed(this, delay);
                    }
                }
            }
        };
    }

    /**
     * Carries the size captured when posted, so later frames changing mRoiWidth and mRoiHeight do
     * not alter what is reported.
     */
    class PostOnFrameSizeChanged implements Runnable {
        int mWidth;
        int mHeight;

        public PostOnFrameSizeChanged(int width, int height) {
            this.mWidth = width;
            this.mHeight = height;
        }

        public void run() {
            RenderSink.this.mRenderSinkListener.onFrameSizeChanged(this.mWidth, this.mHeight);
        }
    }

    public interface RenderSinkListener {
        void onFramesDropped();

        void onFramesResumed();

        void onFrameSizeChanged(int width, int height);

        void onFirstFrame();
    }
}
