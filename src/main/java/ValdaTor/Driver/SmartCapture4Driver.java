/*
 * Drives a sensor device obtained from a FakeDetect through one capture on a 300 by 400 frame, and
 * tracks a live mode on that device. captureImage runs checkFingerState, which can switch live
 * mode on. It then calls captureWithBrightness, which measures gray quality and may recapture once
 * at a smart brightness, or captureAndVerify, which retakes a lined image once. For mode 1 and
 * above it switches live mode off again afterwards. Both paths share captureOnce, the pre-capture
 * and checkFake step for modes above 1, the captureFlag that decides whether the device is
 * reprogrammed before capturing, and an optional stats object that they reset and fill.
 * setLiveMode calls the device only when the request differs from liveState.
 */
package ValdaTor.Driver;

import android.content.Context;

public class SmartCapture4Driver {
    private static final String LOOKUP_CLASS_NAME = "ValdaTor.Driver.SmartCapture4Fdu08";
    public static final int HISTOGRAM_LEVELS = 2;
    public static final int HISTOGRAM_BINS = 11;
    public static final int SAMPLE_COUNT = 3;
    /**
     * Frame size passed to validateBlock and checkFake; 300 * 400 gives 120000 pixels in
     * imageSize.
     */
    public static final int imageWidth = 300;
    public static final int imageHeight = 400;
    public static final int imageSize = imageWidth * imageHeight;

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = STATE_IDLE + 1;
    private static final int STATE_DONE = STATE_ACTIVE + 1;

    private FakeDetect detector;
    /**
     * Set by initialize, by reconfigure and when a smart brightness is applied, and cleared when
     * GetSmartBrightness returns a negative level. captureAndVerify also clears it for modes 0 and
     * 1 after reprogramming the device. While it is set, the next capture reprograms the device
     * first.
     */
    private boolean captureFlag;
    private AbstractSensor device;
    /**
     * Level from the detector's GetFakeBrightness. captureWithBrightness programs it while
     * captureFlag is set and also passes it to GetSmartBrightness.
     */
    private int fakeBrightness;
    private SmartCapture4Stats stats;
    private boolean keepAlive;
    /**
     * Taken from the detector. In captureAndVerify, the value 10 selects captureRaw, and any other
     * value selects transferData.
     */
    private long deviceId;
    private int captureCount;
    private boolean initialized;
    private Context context;
    /**
     * Last value sent to the device through setLiveMode; checkFingerState also resends it when the
     * device reports status code 2.
     */
    private boolean liveState;
    /**
     * Finger flag from the last checkReady, compared by checkFingerState to detect a change.
     */
    private boolean lastFingerState;

    /**
     * Public-field holder for capture counters, gray-level figures, a histogram and per-sample
     * times.
     */
    public static class SmartCapture4Stats {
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
        /**
         * Indexed by sampleIndex. Each capture method resets that index to 0 and adds at most two
         * samples, so three slots are enough.
         */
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
     * Leaves context null and keeps no stats object.
     */
    public SmartCapture4Driver(FakeDetect fakeDetect) {
        initialize(fakeDetect, null);
    }

    /**
     * The context is stored before initialize runs; nothing else in this class reads it.
     */
    public SmartCapture4Driver(FakeDetect fakeDetect, SmartCapture4Stats stats, Context context) {
        this.context = context;
        initialize(fakeDetect, stats);
    }

    /**
     * Status 2 skips the finger query. Otherwise an absent finger gives NO_FINGER, and a query
     * error stands only when a finger was still reported.
     */
    public long captureOnce(int captureMode, byte[] imageBuffer, boolean brightness, boolean fingerPresent, int[] width, int[] height, boolean[] status) {
        long result = device.extractImage(imageBuffer, brightness, fingerPresent, width, height, status);
        if (result == CaptureErrorCodes.SUCCESS) {
            // Counted only when the device extraction succeeds.
            captureCount++;

	            if (device.getStatusCode() != 2) {
	                boolean[] present = new boolean[1];
	                result = queryFinger(captureMode, present);
	                if (!present[0]) {
	                    result = CaptureErrorCodes.NO_FINGER;
	                }
		            }
		        }
		    
        return result;
    }

    /**
     * fingerPresent is the level given to captureRaw, fakeScore is the value given to
     * transferData, and the boolean brightness decides whether release runs before the main
     * capture. Stats fields are zeroed first. Modes above 1 then pre-capture at 50 and return
     * early unless the block validates, a sensorDriver exists and checkFake passes. The main
     * capture's code is returned, or the code of its single retake when the image is lined.
     */
    public long captureAndVerify(SensorDriver sensorDriver, int captureMode, byte[] imageBuffer, int fingerPresent, long fakeScore, boolean brightness, boolean fingerPresent2) {
        boolean[] fingerState = new boolean[1];
        long result = CaptureErrorCodes.SUCCESS;
        int[] retx = new int[1];
        int[] rety = new int[1];
        fingerState[0] = true;
        if (stats != null) {
            stats.grayQuality = 0;
            stats.startBrightness = 0;
            stats.brightness = 0;
            stats.sampleIndex = 0;
            stats.result = 0;
            stats.lineResult = 0;
        }
        if (captureMode > 1) {
            device.captureRaw(50, false);
            device.getDeviceCount();
            result = captureOnce(captureMode, imageBuffer, fingerPresent2, brightness, retx, rety, fingerState);
            // Checked before result, so a rejected block gives NO_FINGER whatever the capture
            // returned.
            if (!device.validateBlock(imageWidth, imageHeight, imageBuffer, captureMode)) {
                return CaptureErrorCodes.NO_FINGER;
            }
            if (result == CaptureErrorCodes.SUCCESS && sensorDriver != null) {
                long fakeResult = checkFake(sensorDriver, imageBuffer, imageWidth, imageHeight);
                if (fakeResult != CaptureErrorCodes.SUCCESS) {
                    return fakeResult;
                }
                device.captureRaw(fingerPresent, false);
                device.getDeviceCount();
            } else {
                return result;
            }
        }

        // Modes above 1 reprogram the device on every call and leave captureFlag as it is. Modes 0
        // and 1 reprogram only while captureFlag is set, and then clear it. Either way brightness
        // is forced true, so release runs below unless keepAlive is set.
        if (captureMode >= 2) {
            if (deviceId == 10) {
                device.captureRaw(fingerPresent, false);
            } else {
                device.transferData(fakeScore, 0);
            }
            brightness = true;
        } else if (captureFlag) {
            if (deviceId != 10) {
                device.transferData(fakeScore, 0);
                captureFlag = false;
                brightness = true;
            } else {
                device.captureRaw(fingerPresent, false);
                captureFlag = false;
                brightness = true;
            }
        }
        device.getDefaultStatus();
        // flag1 always ends equal to keepAlive, since both branches leave it false when keepAlive
        // is false; the branch only decides whether release runs. flag1 then becomes captureOnce's
        // fingerPresent argument.
        boolean flag1 = keepAlive;
        if (!flag1) {
            if (brightness) {
                release();
                flag1 = false;
            } else {
                flag1 = brightness;
            }
        }
        // The timing covers only this first main capture, and is stored only when a lined image is
        // retaken successfully.
        long startTime = System.currentTimeMillis();
        result = captureOnce(captureMode, imageBuffer, fingerPresent2, flag1, retx, rety, fingerState);
        long endTime = System.currentTimeMillis();
        long elapsed = endTime - startTime;
        if (result == CaptureErrorCodes.SUCCESS) {
            int[] retLineResult = new int[1];
            // The detector checks the image with 20 as its threshold argument, and
            // stats.lineResult keeps the figure for this first image. A lined image is captured
            // once more with the same arguments, and that code replaces result; the retaken image
            // is not checked for lines.
            boolean isLined = detector.IsLinedImage(retx[0], rety[0], imageBuffer, 20, retLineResult);
            if (stats != null) {
                stats.lineResult = retLineResult[0];
            }
            if (isLined) {
                result = captureOnce(captureMode, imageBuffer, fingerPresent2, flag1, retx, rety, fingerState);
                if (result == CaptureErrorCodes.SUCCESS && stats != null) {
                    int sampleIndex = stats.sampleIndex;
                    stats.sampleTimes[sampleIndex] = elapsed;
                    stats.sampleIndex = sampleIndex + 1;
                }
            }
        }
        if (stats != null) {
            stats.result = result;
        }
        return result;
    }

    /**
     * Unlike captureAndVerify, the pre-capture for modes above 1 runs at 70, and a passing
     * pre-capture raises startBrightness to 70 and goes on to the main capture. The main capture's
     * gray quality feeds GetSmartBrightness. A non-negative level is programmed and the image is
     * captured once more as a first capture. The last capture's code is returned and copied into
     * stats.result.
     */
    public long captureWithBrightness(SensorDriver sensorDriver, int captureMode, byte[] imageBuffer, int fingerPresent, int fingerPresentLive, boolean brightness) {
        long result;
        int grayQuality = fingerPresentLive;
        boolean[] fingerState = new boolean[1];
        boolean[] brightnessFlag = new boolean[1];
        brightnessFlag[0] = true;
        int startBrightness = fakeBrightness;
        int[] retx = new int[1];
        int[] rety = new int[1];
        fingerState[0] = true;
        result = 0;
        if (stats != null) {
            stats.grayQuality = 0;
            stats.startBrightness = startBrightness;
            stats.brightness = 0;
            stats.sampleIndex = 0;
            stats.result = 0;
            stats.lineResult = 0;
        }
        boolean captureFlagLive = false;
        boolean recapture = false;
        if (captureMode > 1) {
            device.captureRaw(70, false);
            device.getDeviceCount();
            result = captureOnce(captureMode, imageBuffer, brightness, captureFlagLive, retx, rety, fingerState);
            if (!device.validateBlock(imageWidth, imageHeight, imageBuffer, captureMode)) {
                return CaptureErrorCodes.NO_FINGER;
            }
            if (result == CaptureErrorCodes.SUCCESS && sensorDriver != null) {
                result = checkFake(sensorDriver, imageBuffer, imageWidth, imageHeight);
                if (result != CaptureErrorCodes.SUCCESS) {
                    return result;
                }
                startBrightness = 70;
            } else {
                return result;
            }
        }
        // Programming the fake brightness also marks the following capture as a first capture;
        // captureFlag itself is changed only by the smart brightness outcome below.
        if (captureFlag) {
            result = device.captureRaw(fakeBrightness, false);
            captureFlagLive = true;
        }
        long elapsed;
        if (result == CaptureErrorCodes.SUCCESS) {
            // The device fills brightnessFlag before the capture, and that value is later passed
            // to GetSmartBrightness.
            device.fillFlags(brightnessFlag);
            long startTime = System.currentTimeMillis();
            result = captureOnce(captureMode, imageBuffer, brightness, captureFlagLive, retx, rety, fingerState);
            long endTime = System.currentTimeMillis();
            elapsed = endTime - startTime;
        } else {
            elapsed = 0L;
        }
        if (result == CaptureErrorCodes.SUCCESS) {
            grayQuality = detector.GetGrayQuality(retx[0], rety[0], imageBuffer, fingerState[0]);
            if (result == CaptureErrorCodes.SUCCESS && stats != null) {
                int sampleIndex = stats.sampleIndex;
                stats.grayQuality = grayQuality;
                stats.sampleTimes[sampleIndex] = elapsed;
                stats.sampleIndex = sampleIndex + 1;
            }
        }
        if (result == CaptureErrorCodes.SUCCESS) {
            // Example: mode 0 with captureFlag set programs fakeBrightness, captures, measures
            // gray quality g and calls GetSmartBrightness(g, fakeBrightness, fakeBrightness,
            // flag). A result such as 40 re-arms captureFlag, programs 40 and recaptures, which
            // leaves stats.sampleIndex at 2.
            int smartBrightnessValue = detector.GetSmartBrightness(grayQuality, startBrightness, fakeBrightness, brightnessFlag[0]);
            if (stats != null) {
                stats.brightness = smartBrightnessValue;
            }
            if (smartBrightnessValue >= 0) {
                captureFlag = true;
                result = device.captureRaw(smartBrightnessValue, false);
                recapture = true;
            } else {
                captureFlag = false;
            }
            // A failed captureRaw skips the recapture, and its code is returned.
            if (recapture && result == CaptureErrorCodes.SUCCESS) {
                long startTime = System.currentTimeMillis();
                result = captureOnce(captureMode, imageBuffer, brightness, true, retx, rety, fingerState);
                long endTime = System.currentTimeMillis();
                elapsed = endTime - startTime;
                if (result == CaptureErrorCodes.SUCCESS && stats != null) {
                    int sampleIndex = stats.sampleIndex;
                    stats.sampleTimes[sampleIndex] = elapsed;
                    stats.sampleIndex = sampleIndex + 1;
                }
            }
        }
        if (stats != null) {
            stats.result = result;
        }
        return result;
    }

    /**
     * The width and height parameters hide the static image size fields, and callers pass those
     * fields. Returns NO_SENSOR_DRIVER without a sensorDriver and FAKE_FINGER when the image is
     * reported fake.
     */
    public long checkFake(SensorDriver sensorDriver, byte[] imageBuffer, int imageWidth, int imageHeight) {
        long result = CaptureErrorCodes.SUCCESS;
        if (sensorDriver == null) {
            return CaptureErrorCodes.NO_SENSOR_DRIVER;
        }
        boolean isFake = sensorDriver.verifyAndStore(imageBuffer, imageWidth, imageHeight, new double[]{0.0});
        if (isFake) {
            result = CaptureErrorCodes.FAKE_FINGER;
        }
        return result;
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
     * Reports SUCCESS even if switching live mode off fails.
     */
    public long stopLive() {
        long result = CaptureErrorCodes.SUCCESS;
        setLiveMode(false);
        return result;
    }

    /**
     * checkFingerState's return value, the finger flag, decides whether to capture, and its code
     * becomes the result when no capture runs. fingerResult is -1 on entry and stays -1 after the
     * check, so captureWithBrightness always receives -1 as fingerPresentLive. The check's
     * fingerState becomes captureAndVerify's brightness flag, liveMode reaches both paths as their
     * last argument, and fakeScore reaches only captureAndVerify.
     */
    public long captureImage(SensorDriver sensorDriver, byte[] imageBuffer, int captureMode, int brightness, long fakeScore, boolean brightnessMode, boolean liveMode, boolean fingerPresent) {
        long[] result = new long[1];
        boolean[] fingerState = new boolean[1];
        result[0] = CaptureErrorCodes.SUCCESS;
        fingerState[0] = false;
        int[] fingerResult = new int[1];
        fingerResult[0] = -1;
        if (checkFingerState(captureMode, brightness, brightnessMode, fingerState, fingerResult, result)) {
            if (fingerPresent) {
                result[0] = captureWithBrightness(sensorDriver, captureMode, imageBuffer, brightness, fingerResult[0], liveMode);
            } else {
                result[0] = captureAndVerify(sensorDriver, captureMode, imageBuffer, brightness, fakeScore, fingerState[0], liveMode);
            }

	            // Undoes the switch to live mode that checkFingerState makes when checkReady
	            // succeeds; setLiveMode skips the device call if live mode is already off.
	            if (captureMode >= 1) {
	                setLiveMode(false);
		            }
		        }
        return result[0];
    }

    /**
     * For mode 1 and above, this returns checkReady's code and flag. For mode 0 or a negative
     * mode, it reports a finger and SUCCESS without touching the device. A null fingerPresent only
     * skips writing the flag.
     */
    public long queryFinger(int captureMode, boolean[] fingerPresent) {
        long result = CaptureErrorCodes.SUCCESS;
        boolean[] fingerState = new boolean[]{false};
        if (captureMode >= 1) {
            result = device.checkReady(fingerState);
        } else {
            fingerState[0] = true;
        }
        if (fingerPresent != null) {
            fingerPresent[0] = fingerState[0];
        }
        return result;
    }

    /**
     * Takes the device, fake brightness and device id from the detector and clears the flags. It
     * sets captureFlag, so the first capture programs a brightness, and zeroes captureCount.
     * liveState starts false, so a later request to switch live mode on reaches the device. A null
     * detector fails at getDevice.
     */
    public void initialize(FakeDetect detector, SmartCapture4Stats stats) {
        this.detector = detector;
        this.stats = stats;
        fakeBrightness = 0;
        liveState = false;
        lastFingerState = false;
        keepAlive = false;
        device = detector.getDevice();
        fakeBrightness = detector.GetFakeBrightness();
        captureFlag = true;
        deviceId = this.detector.GetDeviceId();
        captureCount = 0;
        initialized = true;
    }

    /**
     * Calls the device only when the request differs from liveState, and records the new state
     * even when that call fails, so the same request is not sent again. Example: with liveState
     * false, setLiveMode(true) calls initDeviceInternal(true); a second setLiveMode(true) returns
     * SUCCESS without a call.
     */
    public long setLiveMode(boolean enable) {
        long result = CaptureErrorCodes.SUCCESS;
        if (enable != liveState) {
            result = device.initDeviceInternal(enable);
            liveState = enable;
        }
        return result;
    }

    /**
     * Sets keepAlive and re-arms captureFlag. It records the finger state while ignoring
     * checkReady's code, and switches live mode on only for mode 0; any other mode, negative ones
     * included, switches it off. It restarts captureCount and always returns SUCCESS.
     */
    public long reconfigure(int captureMode, boolean keepAliveFlag) {
        keepAlive = keepAliveFlag;
        captureFlag = true;
        boolean[] ready = new boolean[1];
        device.checkReady(ready);
        lastFingerState = ready[0];
        if (captureMode == 0) {
            setLiveMode(true);
        } else {
            setLiveMode(false);
        }
        captureCount = 0;
        return CaptureErrorCodes.SUCCESS;
    }

    public void clearStats() {
        stats = null;
    }

    /**
     * Returns the device's finger flag, and writes to fingerState whether a capture is wanted.
     * Mode 0 reports a finger and wants a capture only if liveMode is set. Mode 1 and above use
     * checkReady: an error or a missing finger means no capture, with a missing finger coded
     * NO_FINGER. A negative mode reports neither and code 0. fingerResult always receives -1.
     */
    private boolean checkFingerState(int captureMode, int fingerPresent, boolean liveMode, boolean[] fingerState, int[] fingerResult, long[] fingerCaptureResult) {
        boolean fingerPresentLive;
        boolean fingerValid = true;
        int retSmartCapture = -1;
        long result = 0;
        if (captureMode == 0) {
            fingerPresentLive = true;
            fingerValid = liveMode;
            retSmartCapture = -1;
            result = 0;
        } else if (captureMode >= 1) {
            boolean[] ready = new boolean[1];
            result = device.checkReady(ready);
            fingerPresentLive = ready[0];
            if (result != 0) {
                fingerValid = false;
            } else if (ready[0]) {
                // Capture only when requested or when the finger state has changed
                fingerValid = liveMode || fingerPresentLive != lastFingerState;
            } else {
                fingerValid = false;
                result = CaptureErrorCodes.NO_FINGER;
            }

            // Status code 2 resends the current live state straight to the device; this bypasses
            // setLiveMode, which would skip an unchanged state.
            if (device.getStatusCode() == 2) {
                device.initDeviceInternal(liveState);
            }
            lastFingerState = fingerPresentLive;
            // Live mode is switched on only when checkReady succeeded and a finger was found; a
            // missing finger has already turned result into NO_FINGER.
            if (result == 0) {
                setLiveMode(true);
            }
        } else {
            fingerPresentLive = false;
            fingerValid = false;
        }
        if (fingerState != null) {
            fingerState[0] = fingerValid;
        }
        if (fingerResult != null) {
            fingerResult[0] = retSmartCapture;
        }
        if (fingerCaptureResult != null) {
            fingerCaptureResult[0] = result;
        }
        return fingerPresentLive;
    }

}
