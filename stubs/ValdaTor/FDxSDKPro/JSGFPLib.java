/*
 * Sends no command to the scanner, unlike the real library: a device counts as open once
 * UsbManager grants permission, and as gone once it leaves UsbManager's device list.
 */
package ValdaTor.FDxSDKPro;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import standin.FingerSource;

/**
 * Stand-in for the ValdaTor scanner library (a device library, not served anywhere), after
 * shared/device-standins.md: the attached ValdaTor device (vendor 4450) comes from UsbManager, and
 * the finger from the images of FINGER_IMAGES. Only the members that the app calls.
 */
public class JSGFPLib {

    private static final long ERROR_NONE = 0;
    private static final long ERROR_FUNCTION_FAILED = 2;
    private static final long ERROR_DEVICE_NOT_FOUND = 55;
    private static final long ERROR_NO_FINGER = 54;
    private static final long ERROR_DEVICE_GONE = 53;
    private static final int VENDOR = 4450;
    private static final int[] PRODUCTS = {4096, 8192, 8704, 8705, 8707};

    private final UsbManager usbManager;
    private UsbDevice device;
    private FingerSource finger;

    public JSGFPLib(Context context, UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * deviceName is ignored in this stub, which takes any attached device with one of the listed
     * products, unlike the library, where the argument selects the kind of device.
     */
    public long Init(long deviceName) {
        device = FingerSource.findDevice(usbManager, VENDOR, PRODUCTS);
        return device == null ? ERROR_DEVICE_NOT_FOUND : ERROR_NONE;
    }

    public UsbDevice GetUsbDevice() {
        return device;
    }

    public UsbManager GetUsbManager() {
        return usbManager;
    }

    public long OpenDevice(long deviceId) {
        if (device == null) {
            return ERROR_DEVICE_NOT_FOUND;
        }
        if (!usbManager.hasPermission(device)) {
            return ERROR_FUNCTION_FAILED;
        }
        finger = new FingerSource();
        return ERROR_NONE;
    }

    public long GetDeviceInfo(SGDeviceInfoParam info) {
        if (finger == null) {
            return ERROR_FUNCTION_FAILED;
        }
        FingerSource.Image image = finger.current();
        if (image != null) {
            info.imageWidth = image.width;
            info.imageHeight = image.height;
        }
        return ERROR_NONE;
    }

    public long FingerPresent(boolean[] present) {
        if (finger == null || !attached()) {
            return ERROR_DEVICE_GONE;
        }
        present[0] = finger.isPresent();
        return ERROR_NONE;
    }

    public long GetImage(byte[] buffer) {
        if (finger == null || !attached()) {
            return ERROR_DEVICE_GONE;
        }
        FingerSource.Image image = finger.placed();
        if (image == null || image.isBlank()) {
            return ERROR_NO_FINGER;
        }
        System.arraycopy(image.pixels, 0, buffer, 0, Math.min(buffer.length, image.pixels.length));
        finger.taken();
        return ERROR_NONE;
    }

    public long GetImageQuality(long width, long height, byte[] image, int[] quality) {
        quality[0] = FingerSource.quality(image, (int) Math.min(image.length, width * height));
        return ERROR_NONE;
    }

    public long CloseDevice() {
        finger = null;
        return ERROR_NONE;
    }

    public long Close() {
        device = null;
        return ERROR_NONE;
    }

    private boolean attached() {
        return usbManager.getDeviceList().containsValue(device);
    }
}
