/*
 * Reads the usb-device entries of a parsed XML resource once, in the constructor, then answers
 * whether an attached device fits any of them. Each entry keeps five integers, with -1 for an
 * attribute it leaves out. matchesHostDevice screens each entry by vendor and product ID first,
 * then tests its class triple against the device descriptor and then against each interface in
 * turn. The constructor consumes and closes the parser, so the caller cannot read from it
 * afterwards.
 */
package io.qualetor.otgcamera.camera;

import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The usb-device entries of a device filter XML (the manifest's attach filter), matched as Android
 * matches them: every attribute an entry gives must fit, and the class attributes fit the device or
 * any of its interfaces. -1 stands for an attribute the entry leaves out.
 */
public class USBDeviceFilter {
    /**
     * The fields are set only by the constructor, and -1 is a wildcard in every comparison.
     */
    private static class Entry {
        int vendorId, productId, deviceClass, subclass, protocol;

        boolean matchesClass(int c, int s, int p) {
            // Each of the three values must be -1 or equal. For example, an entry with class 14
            // and no subclass or protocol fits (14, 2, 0) and (14, 1, 1) but not (239, 2, 1).
            return (deviceClass == -1 || deviceClass == c) && (subclass == -1 || subclass == s)
                    && (protocol == -1 || protocol == p);
        }
    }

    private final ArrayList<Entry> mEntries = new ArrayList<>();

    public USBDeviceFilter(XmlResourceParser parser) throws XmlPullParserException, IOException {
        // The loop starts at the parser's current event. Every usb-device start tag adds its own
        // entry, duplicates included.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                Entry entry = new Entry();
                entry.vendorId = attribute(parser, "vendor-id");
                entry.productId = attribute(parser, "product-id");
                entry.deviceClass = attribute(parser, "class");
                entry.subclass = attribute(parser, "subclass");
                entry.protocol = attribute(parser, "protocol");
                mEntries.add(entry);
            }
        }
        parser.close();
    }

    // Decimal or 0x-hex, as Android's filters take them.
    private static int attribute(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // Integer.decode takes "0x1234", "#1234" or decimal; a malformed value throws
        // NumberFormatException out of the constructor.
        return value != null ? Integer.decode(value) : -1;
    }

    public boolean matchesHostDevice(UsbDevice device) {
        for (Entry entry : mEntries) {
            // An entry whose given IDs differ is dropped before any class test.
            if ((entry.vendorId != -1 && entry.vendorId != device.getVendorId())
                    || (entry.productId != -1 && entry.productId != device.getProductId())) {
                continue;
            }
            // The device-level descriptor is tried first, and the interfaces only when it does not
            // fit.
            if (entry.matchesClass(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
                return true;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (entry.matchesClass(usbInterface.getInterfaceClass(), usbInterface.getInterfaceSubclass(),
                        usbInterface.getInterfaceProtocol())) {
                    return true;
                }
            }
        }
        // An empty filter matches no device.
        return false;
    }
}
