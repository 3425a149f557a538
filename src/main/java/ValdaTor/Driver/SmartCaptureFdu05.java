/*
 * Captures one fingerprint frame per getImage call through the DeviceLink and native helpers of
 * the FakeDetect given to the constructor. start runs first: it records continuous mode, arms a
 * re-send of the capture setting and sets the LED. getImage polls the sensor in isLiveFinger, then
 * runs captureNormal or captureSmart, both of which read frames through captureFrame. captureSmart
 * also grades the frame, asks native code for a new brightness, recaptures, and captures once more
 * if the frame is lined. getImageChecked adds an external fake check, and stats, when given,
 * collects per-call brightness, quality, line score, timings and status.
 */
package ValdaTor.Driver;

/**
 * Smart-capture pipeline for FDU05 devices. Coordinates LED state,
 * finger detection, and adaptive brightness adjustment to produce
 * the best possible frame from each exposure attempt.
 */
public class SmartCaptureFdu05 {
    private static final String LOG_TAG =
            "ValdaTor.Driver.SmartCapture3Fdu05";

    public static final int MIN_FRAMES = 2;
    public static final int HISTOGRAM_SIZE = 11;
    public static final int TIMING_COUNT = 3;

    private static final int STATE_OFF = 0;
    private static final int STATE_ON = 1;
    private static final int STATE_READY = 2;

    private DeviceLink device;
    private long deviceId;
    /**
     * When true, the next capture first re-sends the capture setting. It is set by initMembers,
     * start and any captureSmart brightness change, and cleared once consumed.
     */
    private boolean needsReinit;
    /**
     * Cached LED state, so setLedOn talks to the device only on a change.
     */
    private boolean ledOn;
    /**
     * Touch state seen at the previous poll; outside continuous mode a frame is ready only when
     * the touch state has changed since then.
     */
    private boolean lastLiveState;
    /**
     * Base brightness fetched once from native code at construction; captureSmart starts every
     * capture from it.
     */
    private int fakeBrightness;
    private FakeDetect fakeDetector;
    private SmartCaptureStats stats;
    private boolean continuous;

    public SmartCaptureFdu05(FakeDetect fakeDetect) {
        initMembers(fakeDetect, null);
    }

    public SmartCaptureFdu05(FakeDetect fakeDetect, SmartCaptureStats stats) {
        initMembers(fakeDetect, stats);
    }

    /**
     * Level 0 skips the sensor: the finger counts as live, and it is ready only in continuous
     * mode. Level 1 and above poll checkReady, and a clean poll with no finger becomes status 57.
     * A finger is ready in continuous mode or when the touch state changed: a finger placed after
     * start is ready, while one held on is not ready but still returns live. Negative levels
     * return false with status 0.
     */
    private boolean isLiveFinger(int captureLevel, int lightOption,
                          boolean continuousMode, boolean[] stateOut,
                          int[] result3, long[] statusOut) {
        DriverLog.logDebug(LOG_TAG, "Enter IsLiveFinger()");
        boolean isLive = false;
        long dwStatus = 0L;
        boolean isReady = false;
        int[] unused = new int[1];
        unused[0] = -1;

        if (captureLevel == 0) {
            isLive = true;
            isReady = true;
            if (!continuousMode) {
                isReady = false;
            }
        } else if (captureLevel >= 1) {
            boolean[] fillFlags = new boolean[1];
            isLive = false;
            dwStatus = device.checkReady(fillFlags);
            isLive = fillFlags[0];

            if (dwStatus == 0L) {
                if (!isLive) {
                    dwStatus = 57L;
                    isReady = false;
                } else {
                    if (continuousMode) {
                        dwStatus = 0L;
                        isReady = true;
                    } else if (isLive != lastLiveState) {
                        dwStatus = 0L;
                        isReady = true;
                    } else {
                        dwStatus = 0L;
                        isReady = false;
                    }
                }
            } else {
                isReady = false;
            }

            // Device status code 2 causes the cached LED state to be written to the device again.
            if (device.getStatusCode() == 2L) {
                device.initDeviceInternal(ledOn);
            }
            // Updated on every poll, including failed ones, so the next call compares against this
            // reading.
            lastLiveState = isLive;
            // The LED goes on only after a clean poll; getImage turns it off again after capturing
            // at level 1 and above.
            if (dwStatus == 0L) {
                setLedOn(true);
            }
        }

        if (stateOut != null) {
            stateOut[0] = isReady;
        }

        // Always -1 in this class; getImage forwards it to captureSmart as iBrightnessStart.
        if (result3 != null) {
            result3[0] = unused[0];
        }

        if (statusOut != null) {
            statusOut[0] = dwStatus;
        }

        return isLive;
    }

    /**
     * Callers pass their bSkipLedOn as the third argument and the continuous flag as the fourth,
     * and extractImage receives them in that order. A zero extract status must be confirmed by
     * device status code 2 or by a touch-chip poll. If neither shows a live finger, the status
     * becomes 57.
     */
    public long captureFrame(int captureLevel, byte[] imageData,
                             boolean bypassFakeDetection, boolean bSkipLedOn,
                             int[] quality, int[] maxLineCount,
                             boolean[] fingerPresent) {
        boolean isLive = false;

        if (device.getDeviceCount() != 0L) {
            device.getDefaultResult();
        }

        long dwStatus = device.extractImage(imageData, bypassFakeDetection,
                bSkipLedOn, quality, maxLineCount, fingerPresent);

        if (dwStatus == 0L) {
            if (device.getStatusCode() == 2L) {
                isLive = true;
            } else {
                boolean[] liveStateRef = new boolean[1];
                dwStatus = getTouchChipStatus(captureLevel, liveStateRef);
                isLive = liveStateRef[0];
            }

            if (!isLive) {
                dwStatus = 57L;
            }
        }

        return dwStatus;
    }

    /**
     * Resets the per-call stats first. Then it either re-sends the capture setting when
     * needsReinit is set (captureRaw with rawImageMode for device id 6, otherwise transferData
     * with the timeout), or takes the caller's ready flag as fingerPresent.
     */
    public long captureNormal(int captureLevel, byte[] imageData,
                              int rawImageMode, long maxTimeoutInMilliseconds,
                              boolean isLiveFinger, boolean bSkipLedOn) {
        DriverLog.logDebug(LOG_TAG, "Enter CaptureNormalImage()");
        boolean fingerPresent = true;
        boolean[] fpPresentRef = new boolean[1];
        int[] quality = new int[1];
        int[] maxLineCount = new int[1];
        fpPresentRef[0] = true;

        if (stats != null) {
            stats.grayQuality = 0;
            stats.startBrightness = 0;
            stats.smartBrightness = 0;
            stats.timingIndex = 0;
            stats.lastResult = 0L;
            stats.lineScore = 0;
        }

        // The first capture after start or construction always takes this branch and clears the
        // flag, so fingerPresent stays true and the frame is dumped outside continuous mode.
        if (needsReinit) {
            if (deviceId == 6L) {
                device.captureRaw(rawImageMode, false);
            } else {
                device.transferData(maxTimeoutInMilliseconds, 0L);
            }
            needsReinit = false;
        } else {
            // From getImage this is the ready flag of isLiveFinger, so a finger held still in
            // non-continuous mode gives false and skips the dump.
            fingerPresent = isLiveFinger;
        }

        device.getDefaultStatus();

        boolean effectiveSkipLed = continuous;

        // Discard the buffered frame unless running continuously.
        if (!effectiveSkipLed && fingerPresent) {
            dumpFrame();
        }

        System.currentTimeMillis();
        long status = captureFrame(captureLevel, imageData,
                bSkipLedOn, effectiveSkipLed,
                quality, maxLineCount, fpPresentRef);
        System.currentTimeMillis();

        if (stats != null) {
            stats.lastResult = status;
        }

        return status;
    }

    /**
     * Captures at the base brightness, grades the frame with GetGrayQuality, and asks
     * GetSmartBrightness for a new brightness, recapturing when the answer is not negative. A
     * lined result from IsLinedImage then triggers one more capture.
     */
    public long captureSmart(int captureLevel, byte[] imageData,
                             int iBrightnessLevel,
                             int iBrightnessStart,
                             boolean bSkipLedOn) {
        DriverLog.logDebug(LOG_TAG, "Enter CaptureSmartImage()");

        boolean[] fingerPresent = new boolean[1];
        boolean[] fpRef = new boolean[1];
        fpRef[0] = true;
        int imageBrightness = fakeBrightness;
        int[] adjustBrightness = new int[1];
        int imageQuality = 0;
        int[] quality = new int[1];
        int[] maxLineCount = new int[1];
        quality[0] = 0;
        maxLineCount[0] = 0;
        fingerPresent[0] = true;
        long timeTaken = 0L;

        if (stats != null) {
            stats.grayQuality = 0;
            stats.startBrightness = imageBrightness;
            stats.smartBrightness = 0;
            stats.timingIndex = 0;
            stats.lastResult = 0L;
            stats.lineScore = 0;
        }

        long dwStatus;

        // Re-sends the base brightness and dumps a frame only when needsReinit is set. A call that
        // changes brightness sets the flag again below, so the next call restores the base value.
        if (needsReinit) {
            needsReinit = false;
            dwStatus = device.captureRaw(
                    imageBrightness, false);
            if (dwStatus == 0L) {
                dumpFrame();
            }
        } else {
            dwStatus = 0L;
        }

        if (dwStatus == 0L) {
            boolean extractPresent = continuous;

            // Fills fpRef, which GetSmartBrightness later receives as its last argument.
            device.fillFlags(fpRef);

            long startTime = System.currentTimeMillis();
            dwStatus = captureFrame(captureLevel, imageData,
                    bSkipLedOn, extractPresent, quality, maxLineCount,
                    fingerPresent);
            timeTaken = System.currentTimeMillis() - startTime;
        }

        if (dwStatus == 0L) {
            // Measure the gray quality of the captured frame
            imageQuality = fakeDetector.GetGrayQuality(
                    quality[0], maxLineCount[0],
                    imageData, fingerPresent[0]);
            if (dwStatus == 0L) {
                if (stats != null) {
                    // The first capture takes timings slot 0. A call has at most three successful
                    // captures, which fill slots 0 to 2, matching TIMING_COUNT.
                    int idx = stats.timingIndex;
                    stats.grayQuality = imageQuality;
                    stats.timings[idx] = timeTaken;
                    stats.timingIndex = idx + 1;
                }
            }
        }


        if (dwStatus == 0L) {
            // Current and reference brightness are both the base value here. A negative answer
            // skips the recapture, but the lined check below still runs on the first frame.
            adjustBrightness[0] = fakeDetector.GetSmartBrightness(
                    imageQuality, imageBrightness,
                    fakeBrightness, fpRef[0]);
            device.getDefaultStatus();

            if (stats != null) {
                stats.smartBrightness = adjustBrightness[0];
            }

            boolean turn1;
            if (adjustBrightness[0] >= 0) {
                // Marks the device as off the base brightness so the next call re-sends it.
                needsReinit = true;
                dwStatus = device.captureRaw(adjustBrightness[0], false);
                turn1 = true;
            } else {
                turn1 = false;
            }

            if (turn1 && dwStatus == 0L) {
                boolean skipDump = continuous;
                // This recapture dumps first; the lined recapture below does not.
                dumpFrame();
                long turnStart = System.currentTimeMillis();
                dwStatus = captureFrame(captureLevel,
                        imageData, bSkipLedOn, skipDump, quality, maxLineCount,
                        fingerPresent);
                long elapsed = System.currentTimeMillis() - turnStart;
                if (dwStatus == 0L) {
                    if (stats != null) {
                        int idx = stats.timingIndex;
                        stats.timings[idx] = elapsed;
                        stats.timingIndex = idx + 1;
                    }
                }
            }

            if (dwStatus == 0L) {
                int[] imageDiff = new int[1];
                imageDiff[0] = 0;
                boolean isLined = fakeDetector.IsLinedImage(
                        quality[0], maxLineCount[0], imageData, 20, imageDiff);

                if (stats != null) {
                    stats.lineScore = imageDiff[0];
                }

                // A lined frame gets exactly one more capture, without a dump and at whatever
                // brightness is now set, and it is not tested again.
                if (isLined) {
                    boolean skipDump = continuous;
                    long turnStart = System.currentTimeMillis();
                    dwStatus = captureFrame(captureLevel,
                            imageData, bSkipLedOn, skipDump, quality, maxLineCount,
                            fingerPresent);
                    long elapsed = System.currentTimeMillis() - turnStart;
                    if (dwStatus == 0L) {
                        if (stats != null) {
                            int idx = stats.timingIndex;
                            stats.timings[idx] = elapsed;
                            stats.timingIndex = idx + 1;
                        }
                    }
                }
            }
        }

        if (stats != null) {
            stats.lastResult = dwStatus;
        }

        return dwStatus;
    }

    /**
     * Acts only outside continuous mode, where it calls getDeviceCount on the device and ignores
     * the result.
     */
    public void dumpFrame() {
        DriverLog.logDebug(LOG_TAG, "Enter DumpFrame()");
        if (!continuous) {
            device.getDeviceCount();
        }
    }

    /**
     * Turns the LED off (a device call only if it was on) and returns 0 even if that call failed.
     */
    public long finish() {
        DriverLog.logDebug(LOG_TAG, "Enter End()");
        setLedOn(false);
        return 0L;
    }

    /**
     * Runs getImage first. On status 0, with a checker and a quality level above 1, it passes the
     * image to verifyAndStore with fixed arguments 300 and 400, and a fake verdict turns the
     * status into 62. The score is only logged, and levels 0 and 1 never run the check.
     */
    public long getImageChecked(FakeFingerChecker fakeFingerChecker,
                                byte[] imageBuffer, int iQuality,
                                int rawImageMode,
                                long maxTimeout,
                                boolean bSkipFPDetect,
                                boolean bSkipLedOn,
                                boolean bBrightnessAlgorithm,
                                boolean bAlwaysCaptureRawImage) {
        DriverLog.logDebug(LOG_TAG, "Enter GetImage(NexLiveFingerDetector)");

        long lnRet = getImage(imageBuffer, iQuality, rawImageMode,
                maxTimeout, bSkipFPDetect, bSkipLedOn,
                bBrightnessAlgorithm);

        DriverLog.logDebug(LOG_TAG,
                "GetImage() - Before NexID dwStatus=[" + lnRet + "]");

        if (lnRet == 0L &&
            fakeFingerChecker != null) {
            double[] fScore = new double[1];
            boolean bIsFake = false;
            fScore[0] = 0.0;

            if (iQuality > 1) {
                bIsFake = fakeFingerChecker.verifyAndStore(
                    imageBuffer, 300, 400, fScore);
            }

            DriverLog.logDebug(LOG_TAG,
                    "GetImage() - After nlfdEngine.IsFake() bIsFake=["
                    + bIsFake + "] score=[" + fScore[0] + "]");

            if (bIsFake) {
                lnRet = 62L;
            }
        }

        return lnRet;
    }

    /**
     * Passes iQuality as the capture level and bSkipFPDetect as continuous mode to isLiveFinger.
     * If no live finger is reported, the poll status is returned with no capture: 57 for an empty
     * sensor, or 0 for a negative level. Level 0 leaves the LED on afterwards; level 1 and above
     * turn it off.
     */
    public long getImage(byte[] imageBuffer, int iQuality,
                         int rawImageMode,
                         long maxTimeout,
                         boolean bSkipFPDetect,
                         boolean bSkipLedOn,
                         boolean bBrightnessAlgorithm) {
        DriverLog.logDebug(LOG_TAG, "Enter GetImage()");
        long[] statusRef = new long[1];
        boolean[] fingerPresentRef = new boolean[1];
        fingerPresentRef[0] = false;
        statusRef[0] = 0L;
        int[] outputStatus = new int[1];
        outputStatus[0] = -1;

        boolean success = isLiveFinger(iQuality, rawImageMode,
                        bSkipFPDetect, fingerPresentRef,
                        outputStatus, statusRef);
        if (success) {
                if (bBrightnessAlgorithm) {
                    statusRef[0] = captureSmart(iQuality, imageBuffer,
                        rawImageMode, outputStatus[0], bSkipLedOn);
                } else {
                    statusRef[0] = captureNormal(iQuality, imageBuffer,
                        rawImageMode, maxTimeout, fingerPresentRef[0],
                        bSkipLedOn);
                }

            if (iQuality >= 1) {
                setLedOn(false);
            }
        }

        return statusRef[0];
    }

    /**
     * Levels below 1 report a live finger with status 0 and no device call; a null array just
     * drops the flag.
     */
    public long getTouchChipStatus(int captureLevel,
                                   boolean[] isLiveFinger) {
        DriverLog.logDebug(LOG_TAG, "Enter GetStatusOfTouchChip()");
        boolean[] live = new boolean[1];
        long status = 0L;
        live[0] = false;

        if (captureLevel >= 1) {
            status = device.checkReady(live);
        } else {
            live[0] = true;
            status = 0L;
        }

        if (isLiveFinger != null) {
            isLiveFinger[0] = live[0];
        }

        return status;
    }

    /**
     * Reads the device link, base brightness and device id from the detector once, so later
     * changes to the detector are not seen. needsReinit starts true so the first capture re-sends
     * the capture setting.
     */
    public void initMembers(FakeDetect fakeDetect,
                            SmartCaptureStats stats) {
        DriverLog.logDebug(LOG_TAG, "Enter InitMembers()");
        fakeDetector = fakeDetect;
        this.stats = stats;
        fakeBrightness = 0;
        ledOn = false;
        lastLiveState = false;
        continuous = false;
        device = fakeDetect.getDevice();
        fakeBrightness = fakeDetect.GetFakeBrightness();
        needsReinit = true;
        deviceId = fakeDetector.GetDeviceId();
    }

    /**
     * Returns 0 with no device call when the LED is already in the requested state. Otherwise the
     * cached state is updated even if initDeviceInternal reports failure.
     */
    public long setLedOn(boolean on) {
        DriverLog.logDebug(LOG_TAG, "Enter SetLedOn()");
        long dwStatus = 0L;

        if (on != ledOn) {
            dwStatus = device.initDeviceInternal(on);
            ledOn = on;
        }

        return dwStatus;
    }

    /**
     * Takes a touch baseline, so outside continuous mode a finger already on the sensor at start
     * is not ready until it is lifted and placed again. Level 0 turns the LED on because
     * isLiveFinger does not at that level, and other levels start with it off. Always returns 0.
     */
    public long start(int captureLevel, boolean continuousMode) {
        DriverLog.logDebug(LOG_TAG, "Enter Start()");
        continuous = continuousMode;
        needsReinit = true;
        boolean[] liveStateRef = new boolean[1];
        device.checkReady(liveStateRef);
        lastLiveState = liveStateRef[0];

        if (captureLevel == 0) {
            setLedOn(true);
        } else {
            setLedOn(false);
        }

        return 0L;
    }

    /**
     * Filled by captureNormal and captureSmart, which reset grayQuality, the brightness fields,
     * timingIndex, lastResult and lineScore at each call. The remaining counters are not written
     * in this class.
     */
    public static class SmartCaptureStats {
        public int frameCount;
        public int retryCount;
        public long startTime;
        public int timingIndex;
        public int startBrightness;
        public int smartBrightness;
        public int lineCount;
        public int grayQuality;
        public int lastFlag;
        public int wrongCount;
        public int errorCount;
        public int maxTimeout;
        public long lastResult;
        public int lineScore;
        public byte[] imageCopy;
        public int[] histogram = new int[HISTOGRAM_SIZE];
        public long[] timings = new long[TIMING_COUNT];

        /**
         * Sums BIT_FOUR for every scalar field, BIT_FOUR times 11 for the histogram, BIT_EIGHT for
         * lastResult and BIT_EIGHT times 3 for timings; imageCopy is not counted.
         */
        public static int totalSize() {
            int result = ByteCodec.BIT_FOUR; // frameCount
            result += ByteCodec.BIT_FOUR; // retryCount
            result += ByteCodec.BIT_FOUR; // startTime
            result += ByteCodec.BIT_FOUR; // timingIndex
            result += ByteCodec.BIT_FOUR; // startBrightness
            result += ByteCodec.BIT_FOUR; // smartBrightness
            result += ByteCodec.BIT_FOUR; // lineCount
            result += ByteCodec.BIT_FOUR * HISTOGRAM_SIZE;
            result += ByteCodec.BIT_FOUR; // grayQuality
            result += ByteCodec.BIT_FOUR; // lastFlag
            result += ByteCodec.BIT_FOUR; // wrongCount
            result += ByteCodec.BIT_FOUR; // errorCount
            result += ByteCodec.BIT_FOUR; // maxTimeout
            result += ByteCodec.BIT_EIGHT; // lastResult
            result += ByteCodec.BIT_FOUR; // lineScore
            result += ByteCodec.BIT_EIGHT * TIMING_COUNT;
            return result;
        }
    }

    /**
     * Later captures skip all stats recording, and the caller's object keeps the last values
     * written.
     */
    public void clearStats() {
        stats = null;
    }
}
