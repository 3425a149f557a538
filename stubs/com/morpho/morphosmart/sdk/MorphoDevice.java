/*
 * Does no USB transfer, matching or compression, unlike the real library; openUsbDevice ignores
 * its timeout, and getImage ignores the detect quality, compression, compression rate, detect
 * mode, latent and callback mask arguments, all of which the library uses.
 */
package com.morpho.morphosmart.sdk;

import android.hardware.usb.UsbDevice;

import com.morpho.android.usb.USBManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import standin.FingerSource;

/**
 * Stand-in for the Morpho scanner library (a device library, not served anywhere), after
 * shared/device-standins.md: the permitted Morpho devices come from USBManager, the finger from the
 * images of FINGER_IMAGES. getImage blocks until a finger whose quality reaches the minimum is
 * placed, reporting finger states and the live quality to the observer. Only the members that the
 * app calls.
 */
public class MorphoDevice {

    private static final int MORPHO_OK = 0;
    private static final int MORPHOERR_NO_HARDWARE = -2;
    private static final int MORPHOERR_USB_DEVICE_NAME_UNKNOWN = -3;
    private static final int MORPHOERR_CMDE_ABORTED = -26;
    private static final int FINGER_NONE = 0;
    private static final int FINGER_OK = 8;
    private static final int POLL_MS = 100;

    private List<UsbDevice> devices;
    private UsbDevice device;
    private FingerSource finger;
    private volatile boolean cancelled;

    /** Writes the number of permitted devices into the Integer handed in, as the native library does. */
    public int initUsbDevicesNameEnum(Integer count) {
        devices = USBManager.getInstance().permittedDevices();
        try {
            Field value = Integer.class.getDeclaredField("value");
            value.setAccessible(true);
            value.setInt(count, devices.size());
        } catch (ReflectiveOperationException e) {
            return MORPHOERR_NO_HARDWARE;
        }
        return MORPHO_OK;
    }

    public String getUsbDeviceName(int index) {
        return devices.get(index).getDeviceName();
    }

    public int openUsbDevice(String name, int timeout) {
        for (UsbDevice candidate : USBManager.getInstance().permittedDevices()) {
            if (candidate.getDeviceName().equals(name)) {
                device = candidate;
                finger = new FingerSource();
                return MORPHO_OK;
            }
        }
        return MORPHOERR_USB_DEVICE_NAME_UNKNOWN;
    }

    public String getProductDescriptor() {
        return device == null ? "" : device.getProductName() + "\nMorpho scanner stand-in";
    }

    public int cancelLiveAcquisition() {
        cancelled = true;
        return MORPHO_OK;
    }

    public int closeDevice() {
        cancelled = true;
        finger = null;
        device = null;
        return MORPHO_OK;
    }

    /**
     * The observer gets both finger-state and live-quality reports here whatever callbackMask
     * holds, unlike the library, where the mask chooses which reports are sent.
     */
    public int getImage(int detectQuality, int minQuality, CompressionAlgorithm compression, int compressRate,
                        int detectMode, LatentDetection latent, MorphoImage image, int callbackMask,
                        Observer observer) {
        cancelled = false;
        Reporter reporter = new Reporter(observer);
        Integer lastState = null;
        while (!cancelled) {
            FingerSource source = finger;
            if (source == null || !USBManager.getInstance().permittedDevices().contains(device)) {
                return MORPHOERR_NO_HARDWARE;
            }
            boolean present = source.isPresent();
            int state = present ? FINGER_OK : FINGER_NONE;
            if (lastState == null || lastState != state) {
                reporter.report(1, state);
                lastState = state;
            }
            if (present) {
                FingerSource.Image placed = source.placed();
                int quality = FingerSource.quality(placed.pixels, placed.pixels.length);
                reporter.report(3, quality);
                source.taken();
                if (quality >= minQuality) {
                    image.header.nbColumn = placed.width;
                    image.header.nbRow = placed.height;
                    image.image = placed.pixels.clone();
                    return MORPHO_OK;
                }
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return MORPHOERR_CMDE_ABORTED;
            }
        }
        return MORPHOERR_CMDE_ABORTED;
    }

    private static class Reporter extends Observable {
        private final Observer observer;

        Reporter(Observer observer) {
            this.observer = observer;
        }

        void report(int type, int value) {
            if (observer != null) {
                observer.update(this, new CallbackMessage(type, value));
            }
        }
    }
}
