/*
 * Captures one frame per getImage call using the DeviceLink and native helpers of a
 * FakeDetectFdu06. setup must already have run on that detector, because the constructor reads its
 * device and getDevice returns null before setup. start comes first. getImage polls touch in
 * isLiveFinger, which at level 2 and above also runs the native fake check, and then runs
 * captureNormal or captureSmart through captureFrame. captureSmart skips the first capture at
 * level 2 and above, uses a fixed quality below that, and recaptures after a brightness change.
 */
package ValdaTor.Driver;

/**
 * Smart-capture pipeline for FDU06 devices. Coordinates LED state,
 * finger detection, and adaptive brightness adjustment to produce
 * the best possible frame from each exposure attempt.
 */
public class SmartCaptureFdu06 {
    private static final String LOG_TAG =
            "ValdaTor.Driver.SmartCapture3Fdu06";

    public static final int MIN_FRAMES = 2;
    public static final int HISTOGRAM_SIZE = 11;
    public static final int TIMING_COUNT = 3;

    private static final int STATE_OFF = 0;
    private static final int STATE_ON = 1;
    private static final int STATE_READY = 2;

    private DeviceLink device;
    private long deviceId;
    private boolean needsReinit;
    private boolean ledOn;
    private boolean lastLiveState;
    private int fakeBrightness;
    private FakeDetectFdu06 fakeDetector;
    private SmartCaptureStatsFdu06 stats;
    private boolean continuous;

    public SmartCaptureFdu06(FakeDetectFdu06 fakeDetect) {
        initMembers(fakeDetect, null);
    }

    public SmartCaptureFdu06(FakeDetectFdu06 fakeDetect,
                              SmartCaptureStatsFdu06 stats) {
        initMembers(fakeDetect, stats);
    }

    /**
     * Level 0 counts as live, and it is ready only in continuous mode. Level 1 and above poll
     * checkReady: no finger gives 57, and a finger is ready in continuous mode or when the touch
     * state changed since the last poll. At level 2 and above a clean poll also runs isFakeFinger.
     * It passes the level, so the below-2 early exit never fires, and lightOption as the
     * brightness set after a fake verdict.
     */
    private boolean isLiveFinger(int captureLevel, int lightOption,
                          boolean continuousMode, boolean[] stateOut,
                          int[] result3, long[] statusOut) {
        boolean isLive = false;
        long dwStatus = 0L;
        boolean isReady = false;
        int[] maxLineCount = new int[1];
        int[] scoreOut = new int[1];
        int[] unused = new int[1];
        maxLineCount[0] = 0;
        scoreOut[0] = 0;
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

            lastLiveState = isLive;
            if (dwStatus == 0L) {
                setLedOn(true);
                if (captureLevel >= 2) {
                    // A fake verdict turns the LED off and gives status 62 with isLive false; a
                    // live verdict sets ready true even for a finger held since the last poll.
                    isLive = !fakeDetector.isFakeFinger(captureLevel, lightOption,
                            maxLineCount, scoreOut, unused);
                    if (!isLive) {
                        setLedOn(false);
                        dwStatus = 62L;
                    } else {
                        isReady = true;
                    }
                }
            }
        }

        if (stateOut != null) {
            stateOut[0] = isReady;
        }

        if (result3 != null) {
            // Carries whatever isFakeFinger left in its last out-array, or -1 if untouched or not
            // run; getImage hands it to captureSmart as iBrightnessStart.
            result3[0] = unused[0];
        }

        if (statusOut != null) {
            statusOut[0] = dwStatus;
        }

        return isLive;
    }

    /**
     * The third argument is the caller's bSkipLedOn and the fourth the avoid-reuse flag, both
     * forwarded to extractImage in that order. A clean extract must be confirmed by device status
     * code 2 or by a touch-chip poll; without a live finger the status becomes 57.
     */
    public long captureFrame(int captureLevel, byte[] imageData,
                             boolean bypassFakeDetection, boolean bSkipLedOn,
                             int[] maxLineCount, int[] adjustBrightness,
                             boolean[] fingerPresent) {
        long result = 0L;
        boolean isLive = false;
        long dwStatus = 0L;

        dwStatus = device.extractImage(imageData, bypassFakeDetection,
                bSkipLedOn, maxLineCount, adjustBrightness, fingerPresent);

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

        result = dwStatus;
        return result;
    }

    /**
     * Level 2 and above always re-send the capture setting (captureRaw with rawImageMode for
     * device id 7, otherwise transferData), after the fake check in isLiveFinger has driven
     * captureRaw at the native brightness, and needsReinit is left as is. Below level 2 the
     * setting is re-sent when needsReinit is set or the device id is 4; otherwise the caller's
     * ready flag decides the dump.
     */
    public long captureNormal(int captureLevel, byte[] imageData,
                              int rawImageMode, long maxTimeoutInMilliseconds,
                              boolean isLiveFinger, boolean bSkipLedOn) {
        boolean fingerPresent = true;
        boolean[] fpPresentRef = new boolean[1];
        boolean bAvoidReuseFrame = false;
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

        if (captureLevel >= 2) {
            if (deviceId == 7L) {
                device.captureRaw(rawImageMode, false);
            } else {
                device.transferData(maxTimeoutInMilliseconds, 0L);
            }
        } else if (!needsReinit && deviceId != 4L) {
            fingerPresent = isLiveFinger;
        } else {
            if (deviceId == 7L) {
                device.captureRaw(rawImageMode, false);
            } else {
                device.transferData(maxTimeoutInMilliseconds, 0L);
            }
            needsReinit = false;
        }

        device.getDefaultStatus();

        // Discard the buffered frame unless running continuously.
        if (continuous) {
            bAvoidReuseFrame = true;
        } else if (fingerPresent) {
            dumpFrame();
        }

        long status = captureFrame(captureLevel, imageData,
                bSkipLedOn, bAvoidReuseFrame,
                quality, maxLineCount, fpPresentRef);

        if (stats != null) {
            stats.lastResult = status;
        }

        return status;
    }

    /**
     * Below level 2 it re-arms the base brightness when needed, captures once, and uses a quality
     * of 50. At level 2 and above it starts with no frame and uses iBrightnessStart as the
     * quality. An answer of zero or above from GetSmartBrightness recaptures at that brightness,
     * while a negative answer recaptures at the current setting only at level 2 and above. For
     * example, level 1 with a negative answer returns the first frame, and level 2 with a negative
     * answer captures exactly once.
     */
    public long captureSmart(int captureLevel, byte[] imageData,
                             int iBrightnessLevel,
                             int iBrightnessStart,
                             boolean bSkipLedOn) {
        boolean[] fingerPresent = new boolean[1];
        boolean[] fpRef = new boolean[1];
        boolean retake = false;
        fpRef[0] = true;
        int imageBrightness = fakeBrightness;
        int[] adjustBrightness = new int[1];
        int imageQuality = iBrightnessStart;
        int[] quality = new int[1];
        int[] maxLineCount = new int[1];
        quality[0] = 0;
        maxLineCount[0] = 0;
        fingerPresent[0] = true;

        long dwStatus = 0L;
        if (stats != null) {
            stats.grayQuality = 0;
            stats.startBrightness = imageBrightness;
            stats.smartBrightness = 0;
            stats.timingIndex = 0;
            stats.lastResult = 0L;
            stats.lineScore = 0;
        }

        if (captureLevel <= 1) {
            // Device id 4 always re-sends the base brightness and dumps, whatever needsReinit
            // says.
            if (!needsReinit && deviceId != 4L) {
                dwStatus = 0L;
            } else {
                dwStatus = device.captureRaw(
                        imageBrightness, false);
                if (dwStatus == 0L) {
                    dumpFrame();
                }
            }

            long timeTaken;
            if (dwStatus == 0L) {
                boolean extractPresent = continuous;

                long startTime = System.currentTimeMillis();
                dwStatus = captureFrame(captureLevel,
                        imageData, bSkipLedOn, extractPresent, quality, maxLineCount,
                        fingerPresent);
                timeTaken = System.currentTimeMillis()
                        - startTime;
            } else {
                timeTaken = 0L;
            }

            if (dwStatus == 0L) {
                // Fixed gray quality for this device
                imageQuality = 50;
                if (dwStatus == 0L) {
                    if (stats != null) {
                        int idx = stats.timingIndex;
                        stats.grayQuality = imageQuality;
                        stats.timings[idx] = timeTaken;
                        stats.timingIndex = idx + 1;
                    }
                }
            }
        }

        if (dwStatus == 0L) {
            adjustBrightness[0] = fakeDetector.GetSmartBrightness(
                    imageQuality, imageBrightness,
                    fakeBrightness, fpRef[0]);

            if (stats != null) {
                stats.smartBrightness = adjustBrightness[0];
            }

            if (adjustBrightness[0] >= 0) {
                needsReinit = true;
                dwStatus = device.captureRaw(
                        adjustBrightness[0], false);
                retake = true;
            } else {
                // Cleared on a negative answer, so the next call below level 2 skips the re-send
                // unless the device id is 4.
                needsReinit = false;
                if (captureLevel > 1) {
                    retake = true;
                }
            }

            if (retake && dwStatus == 0L) {
                long startTime = System.currentTimeMillis();
                // The avoid-reuse flag is always true here, whatever the continuous mode, and no
                // dump precedes this capture.
                dwStatus = captureFrame(captureLevel,
                        imageData, bSkipLedOn, true, quality, maxLineCount,
                        fingerPresent);
                long timeTaken2 = System.currentTimeMillis()
                        - startTime;
                if (dwStatus == 0L) {
                    if (stats != null) {
                        // A call has at most two timed captures, so only slots 0 and 1 are used.
                        int idx = stats.timingIndex;
                        stats.timings[idx] = timeTaken2;
                        stats.timingIndex = idx + 1;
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
     * Only outside continuous mode does it call getDeviceCount, and the result is ignored.
     */
    public void dumpFrame() {
        if (!continuous) {
            device.getDeviceCount();
        }
    }

    /**
     * Turns the LED off and returns 0 whatever the device reports.
     */
    public long finish() {
        setLedOn(false);
        return 0L;
    }

    /**
     * iQuality is the capture level and bSkipFPDetect the continuous flag, and rawImageMode
     * doubles as the fake-check brightness in isLiveFinger. A failed poll returns its status
     * without capturing, such as 57 with no finger or 62 for a fake. Level 1 and above turn the
     * LED off after a capture.
     */
    public long getImage(byte[] imageBuffer, int iQuality,
                         int rawImageMode,
                         long maxTimeout,
                         boolean bSkipFPDetect,
                         boolean bSkipLedOn,
                         boolean bBrightnessAlgorithm) {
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
                statusRef[0] = captureSmart(iQuality, imageBuffer, rawImageMode,
                        outputStatus[0], bSkipLedOn);
            } else {
                statusRef[0] = captureNormal(iQuality, imageBuffer, rawImageMode,
                            maxTimeout, fingerPresentRef[0], bSkipLedOn);
            }

            if (iQuality >= 1) {
                setLedOn(false);
            }
        }

        return statusRef[0];
    }

    /**
     * Below level 1 the finger counts as live with status 0 and no device call.
     */
    public long getTouchChipStatus(int captureLevel,
                                   boolean[] isLiveFinger) {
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
     * Reads the device, base brightness and device id once from the detector, whose device is null
     * unless setup ran first. needsReinit starts true so the first capture re-sends its setting.
     */
    public void initMembers(FakeDetectFdu06 fakeDetect,
                            SmartCaptureStatsFdu06 stats) {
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
     * Talks to the device only on a state change and records the new state even when that call
     * fails.
     */
    public long setLedOn(boolean on) {
        long dwStatus = 0L;

        if (on != ledOn) {
            dwStatus = device.initDeviceInternal(on);
            ledOn = on;
        }

        return dwStatus;
    }

    /**
     * Takes a touch baseline, so outside continuous mode a finger already present is not ready
     * until its state changes. Level 0 turns the LED on because isLiveFinger does not at that
     * level.
     */
    public long start(int captureLevel, boolean continuousMode) {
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
     * Written only by captureNormal and captureSmart in this class, which reset six fields per
     * call; frameCount, retryCount and the other counters are not touched here.
     */
    public static class SmartCaptureStatsFdu06 {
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
         * Adds BIT_FOUR per scalar field, BIT_FOUR times 11 for the histogram, BIT_EIGHT for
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
     * Stops all stats recording for later calls and leaves the caller's object with its last
     * values.
     */
    public void clearStats() {
        stats = null;
    }
}
