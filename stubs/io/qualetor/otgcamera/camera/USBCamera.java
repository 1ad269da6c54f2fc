package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.view.Surface;

import io.qualetor.otgcamera.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * STAND-IN for the UVC camera hardware and its native UVC driver, which can't be had here: an
 * emulated UVC camera built from the UsbDevice it is opened on. Every video-class interface other
 * than the video-control one (subclass 1) streams. It offers MJPEG and YUY2 frames in a few sizes
 * and rates, and brightness, contrast and white balance (with auto) controls. While streaming with
 * a rendering surface set, a thread draws a test picture shaped by the control values into the
 * surface at the selected size and rate; Robolectric's ShadowSurface.unlockCanvasAndPost then
 * raises the frame-available callback of the SurfaceTexture behind it, as the graphics stack would.
 * Error codes, as the driver returns them: 5 camera closed, 7 frame format not offered, 8 not a
 * streaming interface; setStreamingError makes a device's next start fail with any code.
 */
public class USBCamera {
    private static final int errorClosed = 5;
    private static final int errorFrameFormat = 7;
    private static final int errorInterface = 8;
    private static final int subclassVideoControl = 1;

    public static class FrameFormat {
        private final String mFormat;
        private final int mWidth, mHeight, mFps;

        FrameFormat(String format, int width, int height, int fps) {
            mFormat = format;
            mWidth = width;
            mHeight = height;
            mFps = fps;
        }

        public int getWidth() { return mWidth; }
        public int getHeight() { return mHeight; }
        public int getFps() { return mFps; }
        public String getFormat() { return mFormat; }
    }

    public static class FrameDataFormat {
        public String dataFormat;
        public FrameFormat[] frameFormats;

        FrameDataFormat(String dataFormat, FrameFormat... frameFormats) {
            this.dataFormat = dataFormat;
            this.frameFormats = frameFormats;
        }
    }

    public static class VideoControl {
        final String mKey;
        final boolean mHasAuto;
        private final int mNameId;
        private final long mMin, mMax, mRes, mDefault;
        private volatile long mValue;
        private volatile boolean mAuto;

        VideoControl(String key, int nameId, long min, long max, long res, long def, boolean hasAuto) {
            mKey = key;
            mNameId = nameId;
            mMin = min;
            mMax = max;
            mRes = res;
            mDefault = def;
            mValue = def;
            mHasAuto = hasAuto;
            mAuto = hasAuto;
        }

        /** Long.MAX_VALUE while in auto mode. */
        public long getCurrent() { return mAuto ? Long.MAX_VALUE : mValue; }
        public long getDefault() { return mDefault; }
        public long getMinValue() { return mMin; }
        public long getMaxValue() { return mMax; }
        public long getRes() { return mRes; }

        public void setCurrent(long value) {
            mValue = Math.max(mMin, Math.min(mMax, value));
        }

        public void setAutoMode(boolean auto) {
            mAuto = auto && mHasAuto;
        }

        public void saveToPreferences(USBCameraPreferences preferences) {
            preferences.mControls.put(mKey, getCurrent());
        }

        public String getTextDescription(Context context) {
            return context.getString(mNameId);
        }

        /** The value in effect; in auto mode the camera's own choice, its default. */
        long effective() { return mAuto ? mDefault : mValue; }
    }

    // Faults the "hardware" of a device shows at its next streaming start, by device name.
    private static final HashMap<String, Integer> sStreamingErrors = new HashMap<>();

    private final UsbDevice mDevice;
    private final int[] mStreamingInterfaces;
    private final FrameDataFormat[] mDataFormats = {
            new FrameDataFormat("MJPEG",
                    new FrameFormat("MJPEG", 640, 480, 30), new FrameFormat("MJPEG", 640, 480, 15),
                    new FrameFormat("MJPEG", 1280, 720, 30), new FrameFormat("MJPEG", 1280, 720, 15)),
            new FrameDataFormat("YUY2",
                    new FrameFormat("YUY2", 640, 480, 30), new FrameFormat("YUY2", 640, 480, 15),
                    new FrameFormat("YUY2", 320, 240, 30))
    };
    private final VideoControl mBrightness = new VideoControl("brightness", R.string.camera_control_brightness, -64, 64, 1, 0, false);
    private final VideoControl mContrast = new VideoControl("contrast", R.string.camera_control_contrast, 0, 100, 1, 50, false);
    private final VideoControl mWhiteBalance = new VideoControl("white_balance", R.string.camera_control_white_balance, 2800, 6500, 10, 4600, true);
    private final VideoControl[] mControls = { mBrightness, mContrast, mWhiteBalance };

    private volatile FrameFormat mCurrentFormat;
    private final Object mSurfaceLock = new Object();
    private Surface mSurface;
    private Thread mStreamThread;
    private volatile boolean mStreaming;
    private boolean mClosed;

    /** Makes the device's next streaming start fail with code (0 = none). */
    public static void setStreamingError(UsbDevice device, int code) {
        synchronized (sStreamingErrors) {
            sStreamingErrors.put(device.getDeviceName(), code);
        }
    }

    public USBCamera(UsbDevice device) {
        mDevice = device;
        ArrayList<Integer> streaming = new ArrayList<>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO
                    && usbInterface.getInterfaceSubclass() != subclassVideoControl
                    && !streaming.contains(usbInterface.getId())) {
                streaming.add(usbInterface.getId());
            }
        }
        mStreamingInterfaces = new int[streaming.size()];
        for (int i = 0; i < mStreamingInterfaces.length; i++) {
            mStreamingInterfaces[i] = streaming.get(i);
        }
    }

    public int[] getStreamingInterfaces() {
        return mStreamingInterfaces.clone();
    }

    private boolean isStreamingInterface(int streamingInterface) {
        for (int i : mStreamingInterfaces) {
            if (i == streamingInterface) return true;
        }
        return false;
    }

    public FrameDataFormat[] getFrameDataFormatList(int streamingInterface) {
        return isStreamingInterface(streamingInterface) ? mDataFormats : new FrameDataFormat[0];
    }

    public String[] getFormatList(int streamingInterface) {
        FrameDataFormat[] dataFormats = getFrameDataFormatList(streamingInterface);
        String[] names = new String[dataFormats.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = dataFormats[i].dataFormat;
        }
        return names;
    }

    public FrameFormat[] getFrameTypeList(int streamingInterface, String format) {
        for (FrameDataFormat dataFormat : getFrameDataFormatList(streamingInterface)) {
            if (dataFormat.dataFormat.equals(format)) return dataFormat.frameFormats;
        }
        return new FrameFormat[0];
    }

    /**
     * Tries the candidates (width[i], height[i], fps[i]) in order, where 0 matches any value, and
     * returns the first frame type of the format that fits one; null when none does.
     */
    public FrameFormat pickSuitableFrameFormat(int streamingInterface, String format, int[] width, int[] height, int[] fps) {
        FrameFormat[] frameFormats = getFrameTypeList(streamingInterface, format);
        for (int i = 0; i < width.length; i++) {
            for (FrameFormat f : frameFormats) {
                if ((width[i] == 0 || width[i] == f.mWidth) && (height[i] == 0 || height[i] == f.mHeight)
                        && (fps[i] == 0 || fps[i] == f.mFps)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Takes effect at once, also while streaming. */
    public int selectFrameFormat(int streamingInterface, FrameFormat frameFormat) {
        for (FrameFormat f : getFrameTypeList(streamingInterface, frameFormat.mFormat)) {
            if (f.mWidth == frameFormat.mWidth && f.mHeight == frameFormat.mHeight && f.mFps == frameFormat.mFps) {
                mCurrentFormat = f;
                return 0;
            }
        }
        return errorFrameFormat;
    }

    public FrameFormat getCurrentFormat() {
        return mCurrentFormat;
    }

    /** surface null keeps the rendering surface set before. */
    public synchronized int startStreaming(Surface surface, int streamingInterface) {
        if (mClosed) return errorClosed;
        if (surface != null) setRenderingSurface(surface);
        Integer fault;
        synchronized (sStreamingErrors) {
            fault = sStreamingErrors.remove(mDevice.getDeviceName());
        }
        if (fault != null && fault != 0) return fault;
        if (!isStreamingInterface(streamingInterface)) return errorInterface;
        if (mCurrentFormat == null) return errorFrameFormat;
        if (mStreamThread == null) {
            mStreaming = true;
            mStreamThread = new Thread(this::stream, "USBCamera " + mDevice.getDeviceName());
            mStreamThread.setDaemon(true);
            mStreamThread.start();
        }
        return 0;
    }

    public synchronized void stopStreaming() {
        if (mStreamThread == null) return;
        mStreaming = false;
        mStreamThread.interrupt();
        try {
            mStreamThread.join();
        } catch (InterruptedException ignored) { }
        mStreamThread = null;
    }

    public void setRenderingSurface(Surface surface) {
        synchronized (mSurfaceLock) {
            mSurface = surface;
        }
    }

    /** Applies the stored control values; controls without one keep theirs. */
    public void readPreferences(USBCameraPreferences preferences) {
        for (VideoControl control : mControls) {
            Long value = preferences.mControls.get(control.mKey);
            if (value == null) continue;
            control.setAutoMode(value == Long.MAX_VALUE);
            if (value != Long.MAX_VALUE) control.setCurrent(value);
        }
    }

    public VideoControl[] getVideoControls() {
        return mControls;
    }

    /** Stops streaming and closes the camera for good. */
    synchronized void release() {
        stopStreaming();
        setRenderingSurface(null);
        mClosed = true;
    }

    private void stream() {
        Paint paint = new Paint();
        long frame = 0;
        long nextFrameNs = System.nanoTime();
        while (mStreaming) {
            FrameFormat format = mCurrentFormat;
            synchronized (mSurfaceLock) {
                if (mSurface != null && mSurface.isValid()) {
                    try {
                        Canvas canvas = mSurface.lockCanvas(new Rect(0, 0, format.mWidth, format.mHeight));
                        drawTestPicture(canvas, paint, format, frame);
                        mSurface.unlockCanvasAndPost(canvas);
                    } catch (IllegalStateException | IllegalArgumentException | Surface.OutOfResourcesException e) {
                        // The consumer released the surface meanwhile: the frame is dropped.
                    }
                }
            }
            frame++;
            nextFrameNs += 1000000000L / format.mFps;
            long sleepMs = (nextFrameNs - System.nanoTime()) / 1000000;
            if (sleepMs > 0) {
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Eight grey bars around a level set by brightness, spread by contrast, tinted by white
     * balance (a low colour temperature setting renders blue, a high one warm), and a white
     * marker that moves one step per frame.
     */
    private void drawTestPicture(Canvas canvas, Paint paint, FrameFormat format, long frame) {
        long level = 128 + mBrightness.effective();
        float spread = mContrast.effective() / 50.0f * 14;
        float tint = (mWhiteBalance.effective() - 4600) / 3700.0f;
        int barWidth = format.mWidth / 8;
        for (int i = 0; i < 8; i++) {
            float grey = level + (i - 3.5f) * spread;
            paint.setColor(Color.rgb(clamp(grey * (1 + tint)), clamp(grey), clamp(grey * (1 - tint))));
            canvas.drawRect(i * barWidth, 0, (i + 1) * barWidth, format.mHeight, paint);
        }
        paint.setColor(Color.WHITE);
        int x = (int) (frame * 4 % format.mWidth);
        canvas.drawRect(x, format.mHeight / 2 - 8, x + 16, format.mHeight / 2 + 8, paint);
    }

    private static int clamp(float v) {
        return (int) Math.max(0, Math.min(255, v));
    }
}
