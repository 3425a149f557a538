/*
 * Drives a sensor device obtained from a FakeDetectFdu07 through one capture. captureImage checks
 * for a finger first, then hands over to captureWithBrightness or captureFrame, and both of those
 * use captureOnce to pull the image and recheck the finger. For modes above 1, both paths first
 * capture at brightness 50, require the block to pass validateBlock and send the image to
 * checkFake before going on. initialize sets state that later calls share: captureCount makes a
 * capture count as first while it is zero, and fakeDetectPending decides whether a brightness is
 * programmed before capturing. Both constructors run initialize, so the device is set before any
 * capture.
 */
package ValdaTor.Driver;

/**
 * Runs one capture sequence on the device taken from the detector: an optional fake-finger
 * pre-check, then a capture at a fixed or detector-chosen brightness. Methods return
 * CaptureErrorCodes values, with SUCCESS meaning success.
 */
public class SmartCapture3Driver {
    private static final String LOOKUP_CLASS_NAME = "ValdaTor.Driver.SmartCapture3Fdu05";
    public static final int HISTOGRAM_LEVELS = 2;
    public static final int HISTOGRAM_BINS = 11;
    public static final int SAMPLE_COUNT = 3;
    /**
     * Frame size passed to every validateBlock and checkFake call in this class.
     */
    public static final int imageWidth = 252;
    public static final int imageHeight = 330;
    /**
     * Pixel count of one frame: 252 * 330 = 83160.
     */
    public static final int imageSize = imageWidth * imageHeight;

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = STATE_IDLE + 1;
    private static final int STATE_DONE = STATE_ACTIVE + 1;

    private FakeDetectFdu07 detector;
    private boolean liveState;
    private boolean autoOnState;
    /**
     * Set by initialize, by reconfigure and when a smart brightness is applied. While it is set,
     * the next capture first programs a brightness on the device. captureFrame clears it after
     * doing so, while captureWithBrightness clears it only when GetSmartBrightness returns a
     * negative value.
     */
    private boolean fakeDetectPending;
    private AbstractSensor device;
    /**
     * Level taken from the detector's GetFakeBrightness. captureWithBrightness programs it while
     * fakeDetectPending is set and also passes it to GetSmartBrightness.
     */
    private int baseBrightness;
    private boolean lastFingerState;
    private long deviceId;
    private SmartCapture3Stats stats;
    /**
     * When set, release leaves the device alone; only reconfigure changes it.
     */
    private boolean keepAlive;
    /**
     * Counts successful extractions, and at zero the next capture is passed to the device as a
     * first capture. Reset by initialize, by reconfigure and by a failed finger check in
     * captureImage.
     */
    private int captureCount;
    private boolean initialized;

    /**
     * Public-field holder for capture counters, gray-level figures, a histogram and per-sample
     * times.
     */
    public static class SmartCapture3Stats {
        public int captures;
        public int failures;
        public int startBrightness;
        public int brightness;
        public int sampleIndex;
        public int maxGray;
        public int minGray;
        public int grayQuality;
        public int[] histogram = new int[HISTOGRAM_BINS];
        public int lowCount;
        public int highCount;
        public int lineChecks;
        public int lineResult;
        public long result;
        public long[] sampleTimes = new long[SAMPLE_COUNT];
        public long elapsedMillis;
        public byte[] buffer;

        // Serialized size of the stats fields
        public static int computeBufferSize() {
            // Adds up to 24 int sizes (seven leading fields, 11 histogram bins, five more, then
            // one after the first long) plus four long sizes (result and one per sample); the byte
            // array field adds nothing.
            int intSize = SizeOf.INT;
            return intSize + intSize + intSize + intSize + intSize + intSize + intSize + intSize * HISTOGRAM_BINS
                    + intSize + intSize + intSize + intSize + intSize + SizeOf.LONG + SizeOf.INT + SizeOf.LONG * SAMPLE_COUNT;
        }
    }

    /**
     * Same as the two-argument form with no stats object; initialize does all of the setup.
     */
    public SmartCapture3Driver(FakeDetectFdu07 fakeDetect) {
        initialize(fakeDetect, null);
    }

    public SmartCapture3Driver(FakeDetectFdu07 fakeDetect, SmartCapture3Stats stats) {
        initialize(fakeDetect, stats);
    }

    /**
     * The device fills buffer, width, height and status. An extraction error is returned unchanged
     * and leaves captureCount alone. After a successful extraction, status code 2 counts as a
     * finger present without a query; otherwise queryFinger decides. With mode 0, queryFinger
     * reports a finger, so the result stays SUCCESS. Example: mode 1 and checkReady returns 0 with
     * no finger, so the result becomes NO_FINGER.
     */
    public long captureOnce(int mode, byte[] buffer, boolean fresh, boolean firstCapture, int[] width, int[] height, boolean[] status) {
        long ret = device.extractImage(buffer, fresh, firstCapture, width, height, status);
        if (ret == CaptureErrorCodes.SUCCESS) {
            captureCount++;
            boolean fingerOk = false;
            if (device.getStatusCode() == 2) {
                fingerOk = true;
            } else {
                boolean[] fingerState = new boolean[1];
                // A query error is kept only while the query still reports a finger. An absent
                // finger overrides it with NO_FINGER.
                ret = queryFinger(mode, fingerState);
                fingerOk = fingerState[0];
            }
            if (!fingerOk) {
                ret = CaptureErrorCodes.NO_FINGER;
            }
        }
        return ret;
    }

    /**
     * Captures at a fixed brightness. For modes above 1 there is a pre-capture at 50 that must
     * validate and pass checkFake. Without a sensorDriver, or when the pre-capture fails, that
     * result is returned and the main capture never runs. Otherwise the caller's brightness is
     * programmed and the main capture's code is returned. fingerState is handed to the device as
     * its status array.
     */
    public long captureFrame(SensorDriver sensorDriver, int mode, byte[] buffer, int brightness, boolean fresh) {
        long ret = 0L;
        boolean[] fingerState = new boolean[1];
        int[] retx = new int[1];
        int[] rety = new int[1];
        fingerState[0] = true;
        // Read before any capture in this call, so the pre-capture's increment of captureCount
        // does not change it; both captures share the same value.
        boolean firstCapture = captureCount == 0;
        if (mode > 1) {
            device.captureRaw(50, false);
            device.getDeviceCount();
            ret = captureOnce(mode, buffer, fresh, firstCapture, retx, rety, fingerState);
            // Checked before ret, so a rejected block reports NO_FINGER even when the capture
            // failed with another code.
            if (!device.validateBlock(imageWidth, imageHeight, buffer, mode)) {
                return CaptureErrorCodes.NO_FINGER;
            }
            if (ret == CaptureErrorCodes.SUCCESS && sensorDriver != null) {
                ret = checkFake(sensorDriver, buffer, imageWidth, imageHeight);
                if (ret != CaptureErrorCodes.SUCCESS) {
                    return ret;
                }
                // Moves the device from the pre-capture level of 50 to the caller's brightness for
                // the main capture below.
                device.captureRaw(brightness, false);
                device.getDeviceCount();
            } else {
                return ret;
            }
        }
        // Programs the caller's brightness once after initialize, reconfigure or an applied smart
        // brightness. Later calls skip this until the flag is set again, and the captureRaw result
        // is not checked.
        if (fakeDetectPending) {
            fakeDetectPending = false;
            device.captureRaw(brightness, false);
        }
        System.currentTimeMillis();
        ret = captureOnce(mode, buffer, fresh, firstCapture, retx, rety, fingerState);
        System.currentTimeMillis();
        return ret;
    }

    /**
     * Captures, measures gray quality, then asks GetSmartBrightness for a level. A non-negative
     * level is programmed and the image is captured again as a first capture, and that capture's
     * code is returned. smartBrightness only reaches captureOnce as its fresh argument.
     * brightnessFlag is the device's status array, and fingerState stays true throughout.
     */
    public long captureWithBrightness(SensorDriver sensorDriver, int mode, byte[] buffer, int brightness, boolean smartBrightness) {
        long ret = 0L;
        int[] retx = new int[1];
        int[] rety = new int[1];
        boolean[] brightnessFlag = new boolean[1];
        boolean[] fingerState = new boolean[1];
        fingerState[0] = true;
        boolean firstCapture = false;
        // Start level reported to GetSmartBrightness: the base brightness, or 50 once a mode above
        // 1 has passed its pre-capture.
        int startBrightness = baseBrightness;
        firstCapture = captureCount == 0;
        retx[0] = 0;
        rety[0] = 0;
        brightnessFlag[0] = true;
        if (mode > 1) {
            device.captureRaw(50, false);
            device.getDeviceCount();
            ret = captureOnce(mode, buffer, smartBrightness, firstCapture, retx, rety, brightnessFlag);
            if (!device.validateBlock(imageWidth, imageHeight, buffer, mode)) {
                return CaptureErrorCodes.NO_FINGER;
            }
            if (ret == CaptureErrorCodes.SUCCESS && sensorDriver != null) {
                ret = checkFake(sensorDriver, buffer, imageWidth, imageHeight);
                if (ret != CaptureErrorCodes.SUCCESS) {
                    return ret;
                }
                startBrightness = 50;
            } else {
                return ret;
            }
        }
        // Gray quality is measured only from a successful mode 0 or 1 capture, and is 50
        // otherwise. A failed capture skips the brightness step anyway, so the fallback matters
        // only for modes above 1, which reach that step without a main capture. Example: for mode
        // 2 with a clean pre-capture, GetSmartBrightness receives 50 and 50 as its first two
        // arguments.
        int grayQuality;
        if (mode <= 1) {
            // The base brightness is programmed only while pending, and its result decides whether
            // the capture runs. ret is still 0 from its initializer when this step is skipped, so
            // the capture runs then as well.
            if (fakeDetectPending) {
                ret = device.captureRaw(baseBrightness, false);
                firstCapture = true;
            }
            if (ret == CaptureErrorCodes.SUCCESS) {
                System.currentTimeMillis();
                ret = captureOnce(mode, buffer, smartBrightness, firstCapture, retx, rety, brightnessFlag);
                System.currentTimeMillis();
            }
            if (ret == CaptureErrorCodes.SUCCESS) {
                grayQuality = detector.GetGrayQuality(retx[0], rety[0], buffer, brightnessFlag[0]);
            } else {
                grayQuality = 50;
            }
        } else {
            grayQuality = 50;
        }
        if (ret == CaptureErrorCodes.SUCCESS) {
            int smartBrightnessValue = detector.GetSmartBrightness(grayQuality, startBrightness, baseBrightness, fingerState[0]);
            // A negative level clears the pending flag, so the next mode 0 or 1 call captures
            // without reprogramming the base brightness. A non-negative level leaves the flag set,
            // so the next call starts again from the base brightness.
            if (smartBrightnessValue >= 0) {
                fakeDetectPending = true;
                ret = device.captureRaw(smartBrightnessValue, false);
                if (ret == CaptureErrorCodes.SUCCESS) {
                    System.currentTimeMillis();
                    ret = captureOnce(mode, buffer, smartBrightness, true, retx, rety, brightnessFlag);
                    System.currentTimeMillis();
                }
            } else {
                fakeDetectPending = false;
            }
        }
        return ret;
    }

    /**
     * Returns NO_SENSOR_DRIVER without a sensorDriver, FAKE_FINGER when it reports the image as
     * fake, and SUCCESS otherwise. The score array is discarded.
     */
    public long checkFake(SensorDriver sensorDriver, byte[] buffer, int width, int height) {
        long ret = CaptureErrorCodes.SUCCESS;
        if (sensorDriver == null) {
            return CaptureErrorCodes.NO_SENSOR_DRIVER;
        }
        boolean isFake = sensorDriver.verifyAndStore(buffer, width, height, new double[]{0.0});
        if (isFake) {
            return CaptureErrorCodes.FAKE_FINGER;
        }
        return ret;
    }

    /**
     * With keepAlive false, which is the state after initialize, this only calls getDeviceCount;
     * with keepAlive set it does nothing.
     */
    public void release() {
        if (!keepAlive) {
            device.getDeviceCount();
        }
    }

    /**
     * Returns SUCCESS whatever earlier calls returned; no error is recorded.
     */
    public long getLastError() {
        return CaptureErrorCodes.SUCCESS;
    }

    /**
     * Main entry. forceCapture is copied into initialized, and checkFingerState writes its code
     * into ret[0]. When it reports a finger, smartCapture picks captureWithBrightness over
     * captureFrame, and their code replaces ret[0]. The timeout parameter is not read.
     */
    public long captureImage(SensorDriver sensorDriver, byte[] buffer, int mode, int brightness, long timeout, boolean forceCapture, boolean fresh, boolean smartCapture) {
        long[] ret = new long[1];
        ret[0] = CaptureErrorCodes.SUCCESS;
        initialized = forceCapture;
        if (checkFingerState(mode, ret)) {
            if (smartCapture) {
                ret[0] = captureWithBrightness(sensorDriver, mode, buffer, brightness, fresh);
            } else {
                ret[0] = captureFrame(sensorDriver, mode, buffer, brightness, fresh);
            }
        } else {
            // No finger, or a negative mode, so the next capture counts as first again. ret[0]
            // keeps the finger check's code, which is SUCCESS for a negative mode.
            captureCount = 0;
        }
        return ret[0];
    }

    /**
     * For mode 1 and above, this asks the device through checkReady and returns its code. For mode
     * 0 or a negative mode, it reports a finger and SUCCESS without touching the device, whereas
     * checkFingerState treats a negative mode as no finger. A null fingerPresent only skips
     * writing the flag.
     */
    public long queryFinger(int mode, boolean[] fingerPresent) {
        long ret = CaptureErrorCodes.SUCCESS;
        boolean[] tmpFinger = new boolean[1];
        tmpFinger[0] = false;
        if (mode >= 1) {
            ret = device.checkReady(tmpFinger);
        } else {
            tmpFinger[0] = true;
        }
        if (fingerPresent != null) {
            fingerPresent[0] = tmpFinger[0];
        }
        return ret;
    }

    /**
     * Takes the device, base brightness and device id from the detector and clears the flags. It
     * sets fakeDetectPending, so the first capture programs a brightness, and zeroes captureCount.
     * A null detector fails at getDevice.
     */
    public void initialize(FakeDetectFdu07 detector, SmartCapture3Stats stats) {
        this.detector = detector;
        this.stats = stats;
        baseBrightness = 0;
        liveState = false;
        autoOnState = false;
        lastFingerState = false;
        keepAlive = false;
        device = detector.getDevice();
        baseBrightness = detector.GetFakeBrightness();
        fakeDetectPending = true;
        deviceId = this.detector.GetDeviceId();
        captureCount = 0;
        initialized = true;
    }

    /**
     * Passes enable to the device's initDeviceInternal and returns its code; no state is kept
     * here.
     */
    public long setPowerState(boolean enable) {
        return device.initDeviceInternal(enable);
    }

    /**
     * captureMode is not read. Sets keepAlive and re-arms fakeDetectPending. It records the
     * current finger state while ignoring checkReady's code, restarts captureCount and always
     * returns SUCCESS.
     */
    public long reconfigure(int captureMode, boolean keepAliveFlag) {
        keepAlive = keepAliveFlag;
        fakeDetectPending = true;
        boolean[] fingerState = new boolean[1];
        device.checkReady(fingerState);
        lastFingerState = fingerState[0];
        captureCount = 0;
        return CaptureErrorCodes.SUCCESS;
    }

    public void clearStats() {
        stats = null;
    }

    /**
     * Mode 0 reports a finger and code 0 without asking the device. For mode 1 and above,
     * checkReady supplies both the flag and the code, and lastFingerState is updated. A negative
     * mode reports no finger with code 0.
     */
    private boolean checkFingerState(int captureMode, long[] retValue) {
        boolean fingerPresent = true;
        long result = 0L;
        if (captureMode == 0) {
            fingerPresent = true;
            result = 0L;
        } else if (captureMode >= 1) {
            boolean[] ready = new boolean[1];
            // Example: checkReady returns 3 and reports a finger, so this returns true with code
            // 3, and captureImage still captures and overwrites the 3 with the capture's code.
            result = device.checkReady(ready);
            fingerPresent = ready[0];
            if (result == 0L) {
                if (!fingerPresent) {
                    // The device answered but found no finger, so NO_FINGER. A device error is
                    // passed on together with whatever finger flag the device reported.
                    result = 57L;
                }
            }
            lastFingerState = fingerPresent;
        } else {
            fingerPresent = false;
        }

        if (retValue != null) {
            retValue[0] = result;
        }

        return fingerPresent;
    }
}
