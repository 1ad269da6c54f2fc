package io.qualetor.otgcamera.standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import io.qualetor.otgcamera.camera.USBCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Locale;

/**
 * STAND-IN for plugging a USB camera into the OTG port: builds the UsbDevice a UVC camera shows
 * (a video-control and a video-streaming interface, vid/pid, names, serial), adds it to
 * Robolectric's UsbManager with the permission granted as the user would, and sends the
 * attach/detach broadcasts. The camera behind it is the USBCamera stand-in.
 */
public class StandInCameras {
    public static final int streamingSubclass = 2;
    private static int sNextAddress = 2;

    public static UsbDevice plug(int vid, int pid, String serial) {
        return plug(vid, pid, serial, "Stand-in", "UVC Camera", streamingSubclass, 0);
    }

    /**
     * subclass: of the streaming interface (2 for a UVC camera); streamingError: the code the
     * camera's next streaming start fails with (0 = none).
     */
    public static UsbDevice plug(int vid, int pid, String serial, String manufacturer, String product,
                                 int subclass, int streamingError) {
        // Video control with an interrupt IN endpoint, video streaming with a bulk IN endpoint.
        UsbInterface control = new UsbInterface(0, 0, "Video Control", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 6)});
        UsbInterface streaming = new UsbInterface(1, 0, "Video Streaming", UsbConstants.USB_CLASS_VIDEO, subclass, 0);
        streaming.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{control, streaming});
        String name = String.format(Locale.US, "/dev/bus/usb/001/%03d", sNextAddress++);
        // Device class 0xEF/2/1: a composite device with interface association, as UVC cameras are.
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0xEF, 2, 1, manufacturer, product, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, true)
                .build(new IUsbSerialReader() {
                    @Override public String getSerial(String packageName) { return serial; }
                    @Override public IBinder asBinder() { return null; }
                });
        USBCamera.setStreamingError(device, streamingError);
        Context context = RuntimeEnvironment.getApplication();
        ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(UsbManager.class));
        usbManager.addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void unplug(UsbDevice device) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowUsbManager usbManager = Shadow.extract(context.getSystemService(UsbManager.class));
        usbManager.removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
