/*
 * Talks to no device, unlike the real library: OpenDevice always fails with code 87, and frames
 * are copies of image files.
 */
package com.futronictech;

import standin.FingerSource;

/**
 * Stand-in for the Futronic scanner library (a device library, not served anywhere), after
 * shared/device-standins.md: frames come from the images of FINGER_IMAGES, presence from the
 * image itself ("Empty Frame" when no finger is on the glass), NFIQ from the pixels, and
 * "Error code is 87" once the device is gone. Only the members that the app calls.
 */
public class Scanner {

    private static final int FTR_ERROR_EMPTY_FRAME = 4306;
    private static final int FTR_ERROR_DEVICE_GONE = 87;

    private UsbDeviceDataExchangeImpl usb;
    private FingerSource finger;
    private int imageWidth;
    private int imageHeight;
    private int nfiq;
    private int errorCode;
    private String errorMessage = "";

    public Scanner() {
    }

    public boolean OpenDeviceOnInterfaceUsbHost(UsbDeviceDataExchangeImpl usbDevice) {
        usb = usbDevice;
        if (!usbDevice.ValidateContext()) {
            return fail(FTR_ERROR_DEVICE_GONE, "Error code is 87");
        }
        finger = usbDevice.finger();
        return true;
    }

    public boolean OpenDevice() {
        return fail(FTR_ERROR_DEVICE_GONE, "Error code is 87");
    }

    public void CloseDeviceUsbHost() {
        finger = null;
    }

    public void CloseDevice() {
        finger = null;
    }

    public String GetVersionInfo() {
        return "Futronic scanner stand-in";
    }

    public boolean IsFingerPresent() {
        return finger != null && finger.isPresent();
    }

    public boolean GetImageSize() {
        if (!deviceReady()) {
            return false;
        }
        FingerSource.Image image = finger.current();
        imageWidth = image == null ? 0 : image.width;
        imageHeight = image == null ? 0 : image.height;
        return true;
    }

    public int GetImageWidth() {
        return imageWidth;
    }

    public int GetImaegHeight() {
        return imageHeight;
    }

    /**
     * Ignores both arguments and always reports success, unlike the library, which applies the
     * options to the scanner.
     */
    public boolean SetOptions(int mask, int flags) {
        return true;
    }

    public boolean GetFrame(byte[] buffer) {
        if (!deviceReady()) {
            return false;
        }
        if (!finger.isPresent()) {
            return fail(FTR_ERROR_EMPTY_FRAME, "Empty Frame");
        }
        finger.placed().copyTo(buffer, imageWidth, imageHeight);
        finger.taken();
        return true;
    }

    /**
     * dose is ignored in this stub, where the image is the same as GetFrame's, unlike the library,
     * which uses it for the capture.
     */
    public boolean GetImage2(int dose, byte[] buffer) {
        return GetFrame(buffer);
    }

    public boolean GetNfiqFromImage(byte[] image, int width, int height) {
        nfiq = FingerSource.nfiq(FingerSource.quality(image, Math.min(image.length, width * height)));
        return true;
    }

    public int GetNIFQValue() {
        return nfiq;
    }

    public int GetErrorCode() {
        return errorCode;
    }

    public String GetErrorMessage() {
        return errorMessage;
    }

    public void RollAbort(boolean wait) {
    }

    private boolean deviceReady() {
        if (finger == null || usb == null || !usb.isAttached()) {
            return fail(FTR_ERROR_DEVICE_GONE, "Error code is 87");
        }
        return true;
    }

    private boolean fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        return false;
    }
}
