/*
 * Shows USB camera frames in a view through OpenGL on a shared render thread, with pinch-zoom,
 * one-finger panning and tap handling. A camera or an external renderer writes into a proxy
 * Surface whose SurfaceTexture feeds the camera texture. Each new frame queues a render-thread
 * task that latches the frame and draws it onto an EGL window surface made from the child
 * SurfaceView. onLayout turns the zoom and pan state into a clamped position, places the
 * SurfaceView over the visible part only, and computes a normalized clip rectangle that the draw
 * uses to crop the texture. mLockObject guards the frame size, callbacks, clip region and surface
 * state shared by the UI and render threads.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import io.qualetor.otgcamera.util.RenderThread;

import java.nio.FloatBuffer;

/**
 * A ViewGroup with one child, a SurfaceView that it sizes and positions itself in onLayout.
 */
public class USBCameraPreview extends ViewGroup
        implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Created on the render thread from the camera texture's id, so each frame written to
     * mProxySurface lands in that texture and fires onFrameAvailable.
     */
    private SurfaceTexture mProxySurfaceTexture;
    private Surface mProxySurface;
    private USBCameraTexture mCameraTexture;

    /**
     * Its holder's Surface becomes the EGL window target, and it is laid out over only the
     * on-screen part of the zoomed frame.
     */
    private SurfaceView mSurfaceView;
    private boolean mSurfaceActive = false;
    private Surface mSurface;
    /**
     * Created, replaced and released only inside render-thread tasks.
     */
    private USBCameraEGLSurface mEGLSurface = null;

    private USBCamera mUSBCamera;

    public interface CameraFrameCallback {
        void newFrame(long ts);
    }

    public interface SnapshotCallback {
        void snapshot(Bitmap bitmap);
    }

    private CameraFrameCallback mCameraFrameCallback = null;
    private SnapshotCallback mSnapshotCallback = null;

    /**
     * Visible part of the scaled frame in 0..1 fractions of its width and height, rebuilt into
     * mClipRegion by each onLayout.
     */
    private RectF mClipRegionRect = new RectF();
    private FloatBuffer mClipRegion = USBCameraTexture.textureBoxToFloatBuffer(null);
    private final Object mLockObject = new Object();

    // Underlying data size
    private int mCameraFrameWidth = -1;
    private int mCameraFrameHeight = -1;

    // Current size and offset
    private float mDX = 0.0f;
    private float mDY = 0.0f;
    /**
     * View pixels per frame pixel; mBaseScale is the fit-inside scale and the lower zoom limit,
     * and the upper limit is maxScaleFactor times it.
     */
    private float mScale = 1.0f;
    private float mBaseScale = 1.0f;
    private int mFrameShowingWidth = 0;
    private int mFrameShowingHeight = 0;
    private static final float maxScaleFactor = 5.0f;

    /**
     * Set by tasks posted after a source change and cleared by the next onLayout that resets zoom
     * and position.
     */
    private boolean mResetZoomOnNextLayout = false;

    // Gesture tracking
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private float mLastTouchX;
    private float mLastTouchY;
    private boolean mIsTrackingMovement = false;

    private Runnable mSingleTapHandler;

    /**
     * Monitor for the handshake in init that waits for the render thread to create the proxy
     * surface.
     */
    private final Object mBarrier = new Object();

    public USBCameraPreview(Context context) {
        super(context);
        init();
    }

    public USBCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The callback runs on the render thread once per drawn frame, with the SurfaceTexture
     * timestamp.
     */
    public void setCameraFrameCallback(CameraFrameCallback callback) {
        synchronized (mLockObject) {
            mCameraFrameCallback = callback;
        }
    }

    /**
     * Stores a one-shot request; a second call before a frame is drawn replaces the pending
     * callback, and the field is cleared once it is handed on.
     */
    public void snapshot(SnapshotCallback callback) {
        synchronized (mLockObject) {
            mSnapshotCallback = callback;
        }
    }

    /**
     * Blocks the constructing thread until the render thread has built the texture and proxy
     * surface, so mProxySurface is usable as soon as the constructor returns.
     */
    private void init() {
        RenderThread.startRenderThread();
        RenderThread.render(() -> {
            synchronized (mBarrier) {
                mCameraTexture = new USBCameraTexture();
                mProxySurfaceTexture = new SurfaceTexture(mCameraTexture.getTextureId());
                mProxySurfaceTexture.setOnFrameAvailableListener(this);
                mProxySurface = new Surface(mProxySurfaceTexture);
                mBarrier.notify();
            }
        });
        synchronized (mBarrier) {
            try {
                // If the render task already finished, mProxySurface is non-null and no wait
                // happens; the loop also absorbs spurious wakeups.
                while (mProxySurface == null) {
                    mBarrier.wait();
                }
            } catch (InterruptedException ignored) { }
        }
        mSurfaceActive = false;

        mSurfaceView = new SurfaceView(getContext());
        mSurfaceView.getHolder().addCallback(this);
        mSurfaceView.setBackgroundColor(0x00000000);
        // Hidden until onLayout has valid frame and view sizes.
        mSurfaceView.setVisibility(GONE);
        addView(mSurfaceView);

        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Stops panning during a pinch, so fingers leaving the pinch do not move the frame
                // until a fresh ACTION_DOWN.
                mIsTrackingMovement = false;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (mSurfaceView == null)
                    return true;

                // Update scale value
                float newScale = Math.max(mBaseScale,
                        Math.min(mScale * detector.getScaleFactor(), mBaseScale * maxScaleFactor));

                float fx = detector.getFocusX();
                float fy = detector.getFocusY();

                // Update offset values, keeping the focus point fixed
                mDX = fx + (mDX - fx) * newScale / mScale;
                mDY = fy + (mDY - fy) * newScale / mScale;
                mScale = newScale;

                // Apply positioning and re-render
                requestLayout();
                return true;
            }
        });

        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout has passed without a second tap.
                if (mSingleTapHandler != null)
                    mSingleTapHandler.run();
                return true;
            }
        });
    }

    public void setSingleTapHandler(Runnable r) {
        mSingleTapHandler = r;
    }

    public int getFrameShowingWidth() {
        return mFrameShowingWidth;
    }

    public int getFrameShowingHeight() {
        return mFrameShowingHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Turns frame size, padding and zoom state into the SurfaceView's bounds and the texture
        // clip, then redraws without waiting for a new camera frame.
        int frameWidth, frameHeight;

        synchronized (mLockObject) {
            frameWidth = mCameraFrameWidth;
            frameHeight = mCameraFrameHeight;
        }

        int parentWidth = r - l;
        int parentAvailableWidth = parentWidth - (getPaddingLeft() + getPaddingRight());
        int parentHeight = b - t;
        int parentAvailableHeight = parentHeight - (getPaddingTop() + getPaddingBottom());

        // Do not layout if we have any invalid sizes
        if ((frameWidth <= 0) || (frameHeight <= 0)
                || (parentAvailableWidth <= 0) || (parentAvailableHeight  <= 0)) {
            mSurfaceView.setVisibility(GONE);
            return;
        }

        // Track parent dimensions/aspect ratio
        float parentHeightFloat = parentAvailableHeight;
        float parentWidthFloat = parentAvailableWidth;
        float frameWidthFloat = frameWidth;
        float frameHeightFloat = frameHeight;

        float parentOffsetXFloat = getPaddingLeft();
        float parentOffsetYFloat = getPaddingTop();
        float parentCenterX = parentAvailableWidth / 2.0f + parentOffsetXFloat;
        float parentCenterY = parentAvailableHeight / 2.0f + parentOffsetYFloat;

        // Reset scale and offset so the frame fills the view
        if (changed || mResetZoomOnNextLayout) {
            // Get the scale factor necessary to fit resolution to screen
            float scaleX = parentWidthFloat / frameWidthFloat;
            float scaleY = parentHeightFloat / frameHeightFloat;
            float fitScale = Math.max(scaleX, scaleY);

            // Update scales
            mScale = fitScale;
            mDX = parentCenterX - fitScale * frameWidth / 2.0f;
            mDY = parentCenterY - fitScale * frameHeight / 2.0f;
            mBaseScale = Math.min(scaleX, scaleY);
            mResetZoomOnNextLayout = false;
        }

        // Get the scaled frame dimensions
        float frameScaledWidth = frameWidthFloat * mScale;
        float frameScaledHeight = frameHeightFloat * mScale;

        // Verify the current offsets conform to our bounds
        // Force the frame to be centered
        if (frameScaledWidth < parentWidthFloat) {
            mDX = parentCenterX - frameScaledWidth / 2.0f;
        } else {
            // Make sure the frame is against one of the edges
            mDX = Math.max(mDX, parentWidthFloat + parentOffsetXFloat - frameScaledWidth);
            mDX = Math.min(mDX, parentOffsetXFloat);
        }

        if (frameScaledHeight < parentHeightFloat) {
            mDY = parentCenterY - frameScaledHeight / 2.0f;
        } else {
            // Make sure the frame is against one of the edges
            mDY = Math.max(mDY, parentHeightFloat + parentOffsetYFloat - frameScaledHeight);
            mDY = Math.min(mDY, parentOffsetYFloat);
        }

        // DX, DY now represent the upper left position of the visible frame
        // compute the viewable frame dimensions now so we can crop the frame
        // in the opengl texture

        // Upper left corner of clip region
        float pL = Math.max(mDX, getPaddingLeft());
        float pT = Math.max(mDY, getPaddingTop());

        // Lower right corner of clip region
        float pR = Math.min(mDX + frameScaledWidth, parentWidth - getPaddingRight());
        float pB = Math.min(mDY + frameScaledHeight, parentHeight - getPaddingBottom());

        // In the reset example the top is (0 + 125) / 750 ≈ 0.167 and the bottom is (500 + 125) /
        // 750 ≈ 0.833, so the middle two-thirds of the frame is shown.
        mClipRegionRect.left = (pL - mDX) / frameScaledWidth;
        mClipRegionRect.top = (pT - mDY) / frameScaledHeight;
        mClipRegionRect.right = (pR - mDX) / frameScaledWidth;
        mClipRegionRect.bottom = (pB - mDY) / frameScaledHeight;
        mClipRegion = USBCameraTexture.textureBoxToFloatBuffer(mClipRegionRect);

        // Visible size in frame pixels; in the reset example this is 1000 / 1.5625 = 640 by 500 /
        // 1.5625 = 320.
        mFrameShowingWidth = Math.round((pR - pL) / mScale);
        mFrameShowingHeight = Math.round((pB - pT) / mScale);

        // The casts truncate the float corners toward zero.
        mSurfaceView.layout((int) pL, (int) pT, (int) pR, (int) pB);
        mSurfaceView.setVisibility(VISIBLE);
        Log.d("PREVIEW", String.format("mFrameShowingWidth: %d, mFrameShowingHeight:%d", mFrameShowingWidth,
                mFrameShowingHeight));

        // Coordinate translation complete,
        // now re-render the gl texture
        redrawTexture();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN: {
            mLastTouchX = ev.getX();
            mLastTouchY = ev.getY();

            mIsTrackingMovement = true;
        } break;

        case MotionEvent.ACTION_MOVE: {
            if (!mIsTrackingMovement)
                break;

            if (ev.getPointerCount() > 1)
                break;

            final float x = ev.getX();
            final float y = ev.getY();

            // Only move if the ScaleGestureDetector isn't processing a gesture
            if( !mScaleDetector.isInProgress() ){
                // Moves by the raw finger delta; the next onLayout clamps the result to the frame
                // bounds.
                mDX += (x - mLastTouchX);
                mDY += (y - mLastTouchY);
            }

            // Updated even during a pinch, so panning resumes from the current finger spot without
            // a jump.
            mLastTouchX = x;
            mLastTouchY = y;

            requestLayout();
        } break;

        case MotionEvent.ACTION_UP: {
            mIsTrackingMovement = false;
        } break;
        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /**
     * Sizes the surface buffer to the frame so the draw viewport (0, 0, frame size) covers the
     * whole buffer, then has the render thread set up the draw context and swap in a new EGL
     * window surface.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (mLockObject) {
            mSurfaceActive = true;
            mSurface = holder.getSurface();

            // Use the current frame width, if available, to set the buffer specs
            if ((mCameraFrameWidth > 0) && (mCameraFrameHeight > 0)) {
                holder.setFixedSize(mCameraFrameWidth, mCameraFrameHeight);
            }

            RenderThread.render(() -> {
                USBCameraTexture.initializeDrawContext();
                if (mEGLSurface != null) {
                    mEGLSurface.release();
                }
                mEGLSurface = new USBCameraEGLSurface();
                mEGLSurface.createWindowSurface(holder.getSurface());
            });
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    /**
     * After the render thread nulls mEGLSurface, drawTexture skips frames until the surface is
     * created again.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (mLockObject) {
            mSurfaceActive = false;
            mSurface = null;

            RenderThread.render(() -> {
                if (mEGLSurface != null) {
                    mEGLSurface.release();
                }
                mEGLSurface = null;
            });
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Render on the OpenGL thread
        RenderThread.render(() -> {
            try {
                // Exceptions are only printed, so the draw and frame callback still go ahead with
                // the previously latched image.
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
                e.printStackTrace();
            }

            drawTexture();

            // Initiate application callback
            CameraFrameCallback callback = mCameraFrameCallback;
            if (callback != null) {
                callback.newFrame(surfaceTexture.getTimestamp());
            }
        });
    }

    /**
     * Runs only on the render thread; the lock keeps frame size and clip region consistent for a
     * draw, and the texture rect is reset to null after drawing.
     */
    private void drawTexture() {
        // A frame can still arrive after releaseGPUResources; it is not drawn.
        if (mEGLSurface == null || mCameraTexture == null) {
            return;
        }

        synchronized (mLockObject) {
            mEGLSurface.makeCurrent();
            if ((mCameraFrameWidth > 0) && (mCameraFrameHeight > 0)) {
                mCameraTexture.setViewport(0, 0, mCameraFrameWidth, mCameraFrameHeight);

                mCameraTexture.setTexRect(mClipRegion);
                mCameraTexture.draw();
                mCameraTexture.setTexRect(null);
            }
        }

        // The swap happens outside the lock, so UI-thread setters are not held up by it.
        mEGLSurface.swapBuffers();

        // Fulfill snapshot request. It is taken here, so a frame drawn before the posted task
        // runs does not post it again.
        SnapshotCallback snapshotCallback = mSnapshotCallback;
        if (snapshotCallback != null) {
            mSnapshotCallback = null;
            // Invoke the callback on the rendering thread
            RenderThread.render(() -> snapshotCallback.snapshot(
                    mCameraTexture.getBitmap(0, 0, mCameraFrameWidth, mCameraFrameHeight)));
        }
    }

    /**
     * Binds the texture and draws it again with the clip from the latest layout.
     */
    private void redrawTexture() {
        RenderThread.render(() -> {
            mCameraTexture.bindTexture();
            drawTexture();
        });
    }

    /**
     * Switches source only if the current camera is prev, or unconditionally when prev is null.
     * The old camera is detached and the size reset before the new one is attached to the proxy
     * surface.
     */
    public void setUSBCameraIfPreviousValuesMatches(USBCamera next, USBCamera prev) {
        synchronized (mLockObject) {
            // Don't set anything if incorrect previous value was passed
            if ((prev != null) && (mUSBCamera != prev)) {
                return;
            }

            // Stop previous streaming
            if (mUSBCamera != null) {
                mUSBCamera.setRenderingSurface(null);
                mCameraFrameWidth = -1;
                mCameraFrameHeight = -1;
            }

            // Start new streaming
            mUSBCamera = next;
            if (mUSBCamera != null) {
                USBCamera.FrameFormat currentFormat = next.getCurrentFormat();
                if (currentFormat != null) {
                    mCameraFrameWidth = currentFormat.getWidth();
                    mCameraFrameHeight = currentFormat.getHeight();

                    // Pick the texture colorspace from the frame format
                    switch (currentFormat.getFormat()) {
                        case "YUY2":
                        case "M420":
                        case "I420":
                            mCameraTexture.setColorspace(USBCameraTexture.Colorspace.YUV);
                            break;
                        default:
                            mCameraTexture.setColorspace(USBCameraTexture.Colorspace.RGB);
                            break;
                    }

                    // If the surface has already been created, resize the surface
                    if (mSurfaceActive) {
                        // Posted so the holder is resized on the UI thread, since this method can
                        // be called from any thread.
                        post(() ->
                                mSurfaceView.getHolder().setFixedSize(
                                        mCameraFrameWidth, mCameraFrameHeight));
                    }
                }

                // The camera is attached even when it reports no format; the size then stays -1
                // and layout keeps the preview hidden.
                mUSBCamera.setRenderingSurface(mProxySurface);
            }
        }

        // Make sure to reset the scale and position on the new frame
        post(() -> {
            mResetZoomOnNextLayout = true;
            requestLayout();
        });
    }

    public void setUSBCamera(USBCamera next) {
        setUSBCameraIfPreviousValuesMatches(next, null);
    }

    /**
     * Detaches any camera and returns the proxy Surface for the caller to draw into, with its
     * buffer sized to width × height and the texture set to RGB.
     */
    public Surface setExternalRenderer(int width, int height) {
        synchronized (mLockObject) {
            if (mUSBCamera != null) {
                mUSBCamera.setRenderingSurface(null);
            }
            mUSBCamera = null;

            mCameraFrameWidth = width;
            mCameraFrameHeight = height;
            mProxySurfaceTexture.setDefaultBufferSize(width, height);
            mCameraTexture.setColorspace(USBCameraTexture.Colorspace.RGB);
        }

        post(() -> {
            mResetZoomOnNextLayout = true;
            requestLayout();
        });

        return mProxySurface;
    }

    /**
     * Queued on the render thread, so tasks queued before it still run with these objects;
     * afterwards drawTexture skips frames because mCameraTexture is null.
     */
    public void releaseGPUResources() {
        RenderThread.render(() -> {
            mProxySurface.release();
            mProxySurfaceTexture.release();
            mCameraTexture.release();
            mProxySurface = null;
            mProxySurfaceTexture = null;
            mCameraTexture = null;
        });
    }

    /**
     * Written on the render thread, so this can return null after releaseGPUResources has run.
     */
    public USBCameraTexture getCameraTexture() {
        return mCameraTexture;
    }
}
