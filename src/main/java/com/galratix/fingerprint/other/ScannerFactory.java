/*
 * Wraps the Morpho and Futronic controllers behind the Scanner interface so one capture screen can
 * drive either. create picks the scanner by exact name. BaseScanner holds the listener, the last
 * quality read from a status line and the capturing flag, and it opens the device on the main
 * thread once a first listener is set. Controller status text becomes a ScannerStatus, a
 * CaptureEvent feedback or a finished ScanResult, and feedback and images that arrive outside
 * start..stop are dropped. Both scanners also read and write static fields of their device's
 * capture activity, so those activities and these scanners share that state.
 */
package com.galratix.fingerprint.other;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.futronictech.UsbDeviceDataExchangeImpl;
import com.galratix.fingerprint.common.ScanCallback;
import com.galratix.fingerprint.futronic.FingerprintCaptureFutronicActivity;
import com.galratix.fingerprint.futronic.FutronicScannerController;
import com.galratix.fingerprint.morpho.FingerprintCaptureMorphoActivity;
import com.galratix.fingerprint.morpho.MorphoScannerController;
import com.galratix.util.ImageUtil;

/**
 * Makes the Scanner for a scanner name over the app's scanner controllers: "MORPHO" over
 * MorphoScannerController, "FUTRONIC" over FutronicScannerController.
 */
public class ScannerFactory {

    private final Context context;

    public ScannerFactory(Context context) {
        this.context = context;
    }

    /**
     * Matching is exact and case-sensitive: "morpho", null or any other name throws
     * IllegalArgumentException instead of returning null.
     */
    public Scanner create(String name) {
        if ("MORPHO".equals(name)) {
            return new MorphoScanner(context);
        } else if ("FUTRONIC".equals(name)) {
            return new FutronicScanner(context);
        }
        throw new IllegalArgumentException("Unknown scanner: " + name);
    }

    /**
     * Builds the preview bitmap from the same bytes it stores. The quality passed in is whatever
     * the last quality status held, so it matches this image only when that status came before the
     * image.
     */
    private static ScanResult result(byte[] image, int width, int height, int quality) {
        ScanResult result = new ScanResult();
        result.imageData = image;
        result.width = width;
        result.height = height;
        result.qualityScore = quality;
        result.bitmap = ImageUtil.toBitmap(image, width, height);
        return result;
    }

    /** Opens its device once it has a listener; the reports are posted to the main thread. */
    private abstract static class BaseScanner implements Scanner {
        final Context context;
        /**
         * open is posted here, so it runs on the main thread after setListener has returned, even
         * when the caller is already on the main thread.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        ScannerListener listener;
        int quality;
        /** Between start and stop: only then are feedback and images handed on. */
        boolean capturing;

        BaseScanner(Context context) {
            this.context = context;
        }

        @Override
        public void setListener(ScannerListener listener) {
            // The device is opened only when the listener goes from null to set. Replacing a
            // listener does not reopen it, but setting one after release, which nulls the
            // listener, opens a new device.
            boolean first = this.listener == null;
            this.listener = listener;
            if (first) {
                main.post(this::open);
            }
        }

        @Override
        public void setTimeout(int timeout) {
            // Neither controller takes a capture timeout.
        }

        @Override
        public void reset() {
            // The device and listener stay; only a running capture ends.
            stop();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        abstract void open();

        /** The quality from a controller's "Image quality: N" status, as its screens read it. */
        boolean readQuality(String status) {
            // For example, "Image quality: 73": the prefix is 15 characters, so substring(15)
            // parses 73 into quality. Returning true tells the caller that the status has been
            // consumed.
            if (status.contains("Image quality")) {
                quality = Integer.parseInt(status.substring(15));
                return true;
            }
            return false;
        }
    }

    private static class MorphoScanner extends BaseScanner implements ScanCallback {
        private MorphoScannerController controller;

        MorphoScanner(Context context) {
            super(context);
        }

        @Override
        void open() {
            // No image of the finger on the sensor has been taken yet.
            FingerprintCaptureMorphoActivity.capturing = false;
            controller = new MorphoScannerController();
            controller.setCallback(this);
            // No minimum quality: every image reaches the screen with its score.
            controller.initialize(context, 0);
        }

        @Override
        public void onStatus(String status) {
            // Quality lines are stored before any other check, even outside a capture. Device
            // statuses pass whether or not a capture runs, while finger feedback is dropped
            // between captures.
            if (listener == null || readQuality(status)) {
                return;
            }
            // Statuses other than the ones tested here are ignored.
            if (status.equals("connected")) {
                listener.onScannerStatus(ScannerStatus.INITIALIZED);
            } else if (status.equals("finish")) {
                listener.onScannerStatus(ScannerStatus.NOT_FOUND);
            } else if (!capturing) {
                return;
            } else if (status.equals("move-no-finger")) {
                listener.onFeedback(CaptureEvent.PLACE_FINGER, null);
            } else if (status.equals("same finger")) {
                listener.onFeedback(CaptureEvent.SAME_FINGER, null);
            }
        }

        @Override
        public void onImage(byte[] image, int width, int height) {
            // As on the Morpho screen: the finger now on the sensor has been taken.
            FingerprintCaptureMorphoActivity.capturing = true;
            // The static flag is set for every image, but the image reaches the listener only
            // during a capture.
            if (listener != null && capturing) {
                listener.onCaptureCompleted(result(image, width, height, quality));
            }
        }

        @Override
        public void start() {
            // Before open has made the controller, start does nothing: capturing stays false, so
            // nothing is reported.
            if (controller != null) {
                capturing = true;
                controller.startCapture();
            }
        }

        @Override
        public void stop() {
            capturing = false;
            // cancelCapturing runs only once the controller's static device exists; before that,
            // stop just clears the flag.
            if (controller != null && MorphoScannerController.morphoDevice != null) {
                controller.cancelCapturing();
            }
        }

        @Override
        public void release() {
            stop();
            // The device is a static field of MorphoScannerController, so this closes the one
            // device that every MorphoScanner uses.
            if (MorphoScannerController.morphoDevice != null) {
                MorphoScannerController.morphoDevice.closeDevice();
            }
            // With the listener null, later callbacks are silenced, and a later setListener opens
            // the device again.
            listener = null;
        }
    }

    private static class FutronicScanner extends BaseScanner {
        /**
         * These are the what values of messages posted to the messages handler; handle ignores any
         * other value.
         */
        private static final int MESSAGE_TEXT = 1;
        private static final int MESSAGE_IMAGE = 3;
        private static final int MESSAGE_PERMISSION_GRANTED = 255;
        private static final int MESSAGE_PERMISSION_DENIED = 256;

        private UsbDeviceDataExchangeImpl usbDevice;
        private FutronicScannerController controller;

        /**
         * Both the USB device and each controller post here. Anything that arrives after release,
         * when the listener is null, is dropped.
         */
        private final Handler messages = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (listener != null) {
                    handle(msg);
                }
            }
        };

        FutronicScanner(Context context) {
            super(context);
        }

        @Override
        void open() {
            usbDevice = new UsbDeviceDataExchangeImpl(context, messages);
            // When the open is pending, nothing is reported now: a later
            // MESSAGE_PERMISSION_GRANTED or MESSAGE_PERMISSION_DENIED settles it. Only when no
            // open is pending is the device taken as absent.
            if (usbDevice.OpenDevice(0, true)) {
                listener.onScannerStatus(ScannerStatus.INITIALIZED);
            } else if (!usbDevice.IsPendingOpen()) {
                listener.onScannerStatus(ScannerStatus.NOT_FOUND);
            }
        }

        private void handle(Message msg) {
            switch (msg.what) {
                case MESSAGE_TEXT:
                    String text = (String) msg.obj;
                    // !capturing is tested first, so text between captures is dropped, quality
                    // lines and "error code is 87" included. Unlike Morpho, the stored quality
                    // changes only while capturing.
                    if (!capturing || readQuality(text)) {
                        return;
                    } else if (text.equalsIgnoreCase("empty frame")) {
                        listener.onFeedback(CaptureEvent.PLACE_FINGER, null);
                    } else if (text.contains("samefinger")) {
                        listener.onFeedback(CaptureEvent.SAME_FINGER, null);
                    } else if (text.equalsIgnoreCase("error code is 87")) {
                        listener.onScannerStatus(ScannerStatus.DISCONNECTED);
                    }
                    break;
                case MESSAGE_IMAGE:
                    if (!capturing) {
                        return;
                    }
                    // The pixels and size come from static fields of the Futronic activity. The
                    // array is cloned so that later writes to that static buffer do not change
                    // this result.
                    listener.onCaptureCompleted(result(FingerprintCaptureFutronicActivity.rawImageData.clone(),
                            FingerprintCaptureFutronicActivity.imageWidth,
                            FingerprintCaptureFutronicActivity.imageHeight, quality));
                    break;
                case MESSAGE_PERMISSION_GRANTED:
                    // Once permission is granted, ValidateContext decides whether the device
                    // counts as ready or as not found.
                    listener.onScannerStatus(usbDevice.ValidateContext()
                            ? ScannerStatus.INITIALIZED : ScannerStatus.NOT_FOUND);
                    break;
                case MESSAGE_PERMISSION_DENIED:
                    listener.onError(ScannerError.USB_PERMISSION_NOT_GRANTED, "USB permission was denied.");
                    break;
            }
        }

        @Override
        public void start() {
            // Each start builds a fresh controller. Stopping first ends and drops any running one,
            // and scanStopping is cleared after that stop, so the new capture begins with it
            // false.
            stop();
            FingerprintCaptureFutronicActivity.scanStopping = false;
            capturing = true;
            controller = new FutronicScannerController(usbDevice, messages);
            controller.startCapture();
        }

        @Override
        public void stop() {
            capturing = false;
            if (controller != null) {
                controller.stopCapture();
                // With the controller dropped, a second stop is a no-op.
                controller = null;
            }
        }

        @Override
        public void release() {
            stop();
            // open makes a new UsbDeviceDataExchangeImpl each time, so this one is closed and
            // destroyed for good.
            if (usbDevice != null) {
                usbDevice.CloseDevice();
                usbDevice.Destroy();
            }
            listener = null;
        }
    }
}
