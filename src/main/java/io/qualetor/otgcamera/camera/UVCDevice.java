package io.qualetor.otgcamera.camera;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.view.Surface;

import io.qualetor.otgcamera.MainActivity;

/**
 * One attached USB video device: its identity, its USBCamera once opened, and where it is in the
 * permission/streaming life cycle.
 */
public class UVCDevice {
    public enum State {
        statePermissionNotAsked, statePermissionAsked, statePermissionGranted, statePermissionDenied,
        stateVideoInitialized, stateVideoStarted, stateVideoStopped, stateVideoError,
        stateErrorDialogDisplayed, stateDetached
    }

    // Error codes of this class; the camera's own come from USBCamera.
    private static final int errorOpen = 2;
    private static final int errorNoStreamingInterface = 6;
    public static final int errorFrameFormat = 7;

    public UsbDevice device;
    public USBCamera usbCamera;
    public int vid, pid;
    public String serialNumber, productName, manufacturerName;
    public volatile State state;
    public int errorCode;
    public int paneIndex;
    public USBCameraPreview previewPane;
    public int streamingInterface;

    private Context mContext;
    private UsbDeviceConnection mConnection;

    public UVCDevice(UsbDevice device) {
        this.device = device;
        vid = device.getVendorId();
        pid = device.getProductId();
        productName = device.getProductName();
        manufacturerName = device.getManufacturerName();
        try {
            serialNumber = device.getSerialNumber();
        } catch (SecurityException e) {
            // Without permission yet; open() reads it again.
        }
        state = State.statePermissionNotAsked;
    }

    public static boolean isVideoDevice(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++) {
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        }
        return false;
    }

    /** Needs the USB permission. */
    public boolean open(Context context) {
        mContext = context.getApplicationContext();
        mConnection = ((UsbManager) mContext.getSystemService(Context.USB_SERVICE)).openDevice(device);
        if (mConnection == null) {
            return fail(errorOpen);
        }
        if (serialNumber == null) {
            serialNumber = device.getSerialNumber();
        }
        usbCamera = new USBCamera(device);
        int[] streamingInterfaces = usbCamera.getStreamingInterfaces();
        if (streamingInterfaces.length == 0) {
            close();
            return fail(errorNoStreamingInterface);
        }
        streamingInterface = streamingInterfaces[0];
        errorCode = 0;
        state = State.stateVideoInitialized;
        return true;
    }

    /** A camera that could not be opened keeps no usbCamera. */
    private boolean fail(int code) {
        usbCamera = null;
        errorCode = code;
        state = State.stateVideoError;
        return false;
    }

    /** Fills what the preferences leave unset from the camera: format, size, fps and controls. */
    public void setDefaultPreferences(USBCameraPreferences p) {
        if (usbCamera == null) return;
        String[] formats = usbCamera.getFormatList(streamingInterface);
        if (p.mFormat == null && formats.length > 0) {
            p.mFormat = formats[0];
        }
        USBCamera.FrameFormat[] frameFormats = usbCamera.getFrameTypeList(streamingInterface, p.mFormat);
        if ((p.mFrameWidth == 0 || p.mFrameHeight == 0) && frameFormats.length > 0) {
            p.mFrameWidth = frameFormats[0].getWidth();
            p.mFrameHeight = frameFormats[0].getHeight();
        }
        if (p.mFps == 0) {
            // The first rate listed for the size.
            USBCamera.FrameFormat f = usbCamera.pickSuitableFrameFormat(streamingInterface, p.mFormat,
                    new int[]{p.mFrameWidth}, new int[]{p.mFrameHeight}, new int[]{0});
            if (f != null) p.mFps = f.getFps();
        }
        for (USBCamera.VideoControl control : usbCamera.getVideoControls()) {
            if (!p.mControls.containsKey(control.mKey)) {
                p.mControls.put(control.mKey, control.mHasAuto ? Long.MAX_VALUE : control.getDefault());
            }
        }
    }

    /**
     * Streams the preferred format (the format's first frame type when the preferred size and rate
     * are not offered). Returns 0 or the error code, which is also kept in errorCode.
     */
    public int startStreaming(USBCameraPreferences p, Surface surface, int streamingInterface) {
        setDefaultPreferences(p);
        USBCamera.FrameFormat frameFormat = usbCamera.pickSuitableFrameFormat(streamingInterface, p.mFormat,
                new int[]{p.mFrameWidth}, new int[]{p.mFrameHeight}, new int[]{p.mFps});
        if (frameFormat == null) {
            USBCamera.FrameFormat[] frameFormats = usbCamera.getFrameTypeList(streamingInterface, p.mFormat);
            frameFormat = frameFormats.length > 0 ? frameFormats[0] : null;
        }
        errorCode = frameFormat == null ? errorFrameFormat : usbCamera.selectFrameFormat(streamingInterface, frameFormat);
        if (errorCode == 0) {
            errorCode = usbCamera.startStreaming(surface, streamingInterface);
        }
        state = errorCode == 0 ? State.stateVideoStarted : State.stateVideoError;
        return errorCode;
    }

    /** Stops streaming and lets go of the camera; the state is the caller's. */
    public void shutdown() {
        close();
    }

    private void close() {
        if (usbCamera != null) {
            usbCamera.release();
        }
        if (mConnection != null) {
            mConnection.close();
            mConnection = null;
        }
    }

    /** Error 9: closes the camera and opens it again, then tells the visible fragment. */
    public void resetDevice() {
        close();
        open(mContext);
        MainActivity mainActivity = MainActivity.getSharedMainActivity();
        if (mainActivity != null) {
            mainActivity.sendCameraUpdateToFragment();
        }
    }
}
