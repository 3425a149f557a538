/*
 * Runs one sensor capture cycle. prepareCapture checks readiness and switches the light on,
 * captureSingle or captureSmart take one or two frames through grabFrame, and captureWithOptions
 * ties these steps together and switches the light off again. captureSmart scores the first
 * frame's gray quality with the detector and, when the detector returns a non-negative brightness,
 * applies it and grabs a second frame. Fields such as brightnessPending, resetPending, frameCount,
 * lastFlag and lightOn carry state between calls, and restartCapture resets them for the next
 * cycle. An optional CaptureState collects per-call statistics.
 */
package ValdaTor.Driver;

import android.content.Context;

public class SmartCapture {
    public static final int HISTOGRAM_SIZE = 11;
    public static final int MODE_SINGLE = 2;
    public static final int RANGE_MAX = 700;
    public static final int RANGE_MIN = 500;
    public static final int RETRY_LIMIT = 3;
    public static final int TIMEOUT_MS = 350000;
    private static final int DEFAULT_GAIN = 2;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_IDLE = 0;
    private static final String TAG = "ValdaTor.Driver.SmartCapture4Fdu08";
    /**
     * True when the next capture must preset brightness first; set by initialize, restartCapture
     * and captureSmart, and cleared when that preset is used or the detector returns a negative
     * gain.
     */
    private boolean brightnessPending;
    private AbstractSensor device;
    private long deviceId;
    private boolean enabled;
    private int fakeBrightness;
    private FakeDetect detector;
    /**
     * Counts successful grabs since the last restart; captureSingle passes a keep-image flag only
     * while it is still 0.
     */
    private int frameCount;
    private boolean initialized;
    private boolean keepOpen;
    /**
     * Ready value from the previous prepareCapture, so a change from not ready to ready can be
     * detected.
     */
    private boolean lastFlag;
    private boolean lightOn;
    private boolean resetPending;
    private boolean running;
    private CaptureState stats;
    private boolean stopped;
    private Context context;
    /**
     * When null, captureSingle returns right after its pre-grab and checkQuality returns 63.
     */
    SensorDriver checker;

    public static class CaptureState {
        /**
         * Holds up to two grab durations per captureSmart call, indexed by sampleCount, which each
         * call resets to 0.
         */
        public long[] timings = new long[3];
        public long resultCode;
        public byte[] imageBuffer;
        public int errorCount;
        public int retryCount;
        public int lastStatus;
        public int[] histogram = new int[HISTOGRAM_SIZE];
        public int brightnessBase;
        public int grayQuality;
        public int smartBrightness;
        public int lastQuality;
        public int startBrightness;
        public int endBrightness;
        public int attemptCount;
        public int flagO;
        public int sampleCount;
        public long startTime;

        /**
         * Sums the serialized field widths to 24 BIT_FOUR terms (seven, the eleven histogram
         * entries, five, then one more) and 4 BIT_EIGHT terms (one, then three for the timings).
         */
        public static int computeSize() {
            return ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR * HISTOGRAM_SIZE +
                    ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_FOUR + ByteCodec.BIT_EIGHT +
                    ByteCodec.BIT_FOUR + ByteCodec.BIT_EIGHT * 3;
        }
    }


    /**
     * Returns whether capture may proceed and writes the keep-image flag, a position that is
     * always -1, and an error code into the optional out arrays. A mode of 0 only re-initialises
     * the device if a restart requested it, and a negative mode reports not ready.
     */
    private boolean prepareCapture(int mode, int brightness, boolean keepImage, boolean[] imageFlag, int[] outFlags, long[] resultOut) {
        boolean ready = true;
        int position = -1;
        long error = 0;
        if (mode == 0) {
            if (resetPending) {
                device.initDeviceInternal(true);
                resetPending = false;
            }
        } else if (mode >= 1) {
            boolean[] probe = new boolean[1];
            error = device.checkReady(probe);
            ready = probe[0];
            if (error != 0) {
                keepImage = false;
            } else if (ready) {
                if (keepImage || ready != lastFlag) {
                    error = 0;
                    keepImage = true;
                } else {
                    error = 0;
                    keepImage = false;
                }
            } else {
                // Not ready with no device error is reported as 57 (0x39).
                error = 0x39;
                keepImage = false;
            }
            // Status 2 re-initialises the device with the current light state before the light is
            // switched on.
            if (device.getStatusCode() == 2L) {
                device.initDeviceInternal(lightOn);
            }
            lastFlag = ready;
            if (error == 0) {
                updateLight(true);
            }
        } else {
            ready = false;
            keepImage = false;
        }
        if (imageFlag != null) {
            imageFlag[0] = keepImage;
        }
        if (outFlags != null) {
            outFlags[0] = position;
        }
        if (resultOut != null) {
            resultOut[0] = error;
        }
        return ready;
    }

    private boolean isWithinRange(long lower, long upper, byte[] buffer, long length) {
        return true;
    }

    /**
     * On a successful extract, counts the frame and then checks validity: status 2 counts as
     * valid, otherwise queryDevice decides and its return value becomes the result. An invalid
     * frame marks capture stopped and returns 57.
     */
    public long grabFrame(int mode, byte[] imageDest, boolean keepImage, boolean drawAgain, int[] outW, int[] outH, boolean[] outValid) {
        long error = device.extractImage(imageDest, keepImage, drawAgain, outW, outH, outValid);
        if (error == 0) {
            frameCount++;
            boolean valid;
            if (device.getStatusCode() == 2L) {
                valid = true;
            } else {
                boolean[] res = new boolean[1];
                error = queryDevice(res);
                valid = res[0];
            }
            if (!valid) {
                stopped = !valid;
                error = 0x39;
            }
        }
        return error;
    }

    /**
     * Resets stats, and for mode above 1 first grabs at brightness 50, restores standby and runs
     * checkQuality on that frame before the real grab.
     */
    public long captureSingle(int mode, byte[] imageDest, int standby, long timeToLive, boolean keepImage, boolean drawAgain) {
        long error;
        boolean ready = true;
        boolean[] validArr = new boolean[1];
        int[] widthArr = new int[]{0};
        int[] heightArr = new int[]{0};
        validArr[0] = false;
        if (stats != null) {
            stats.grayQuality = 0;
            stats.brightnessBase = 0;
            stats.smartBrightness = 0;
            stats.sampleCount = 0;
            stats.resultCode = 0;
            stats.flagO = 0;
        }
        if (mode > 1) {
            device.captureRaw(50, false);
            device.getDeviceCount();
            error = grabFrame(mode, imageDest, drawAgain, keepImage, widthArr, heightArr, validArr);
            device.captureRaw(standby, false);
            device.getDeviceCount();
            if (!isWithinRange(RANGE_MIN, RANGE_MAX, imageDest, mode)) {
                return 57;
            }
            if (error != 0 || checker == null) {
                return error;
            }
            error = checkQuality(imageDest, widthArr[0], heightArr[0]);
            if (error != 0) {
                return error;
            }
        }
        // A pending brightness is applied once, by captureRaw for device id 19 and by transferData
        // otherwise, and the frame is kept only if no frame was grabbed since the last restart.
        if (brightnessPending) {
            if (deviceId == 19) {
                device.captureRaw(standby, false);
            } else {
                device.transferData(timeToLive, 0);
            }
            ready = frameCount == 0;
            brightnessPending = false;
        } else {
            ready = keepImage;
        }
        System.currentTimeMillis();
        error = grabFrame(mode, imageDest, drawAgain, ready, widthArr, heightArr, validArr);
        System.currentTimeMillis();
        if (stats != null) {
            stats.resultCode = error;
        }
        return error;
    }

    /**
     * Records the starting gain in stats before mode above 1 may replace it with 50 after a
     * passing pre-check.
     */
    public long captureSmart(SensorDriver sensor, int mode, byte[] imageDest, int standby, int scanDepth, boolean drawAgain) {
        int[] widthArr = new int[]{0};
        int[] heightArr = new int[]{0};
        boolean[] validArr = new boolean[]{false};
        boolean[]resetFlag = new boolean[] {true};
        int initialGain = fakeBrightness;
        long error = 0;
        if (stats != null) {
            stats.grayQuality = 0;
            stats.brightnessBase = initialGain;
            stats.smartBrightness = 0;
            stats.sampleCount = 0;
            stats.resultCode = 0;
            stats.flagO = 0;
        }
        if (mode > 1) {
            device.captureRaw(50, false);
            error = grabFrame(mode, imageDest, drawAgain, false, widthArr, heightArr, validArr);
            if(!device.validateBlock(RANGE_MIN, RANGE_MAX, imageDest, mode )) {
                return 57;
            }
            if (error != 0 || sensor == null) {
                return error;
            }
            error = checkQuality(imageDest, widthArr[0], heightArr[0]);
            if (error != 0) {
                return error;
            }
            initialGain = 50;
        }
        boolean resetUsed = false;
        // Presets the stored brightness and asks the following grab to keep the image.
        if (brightnessPending) {
            error = device.captureRaw(fakeBrightness, false);
            resetUsed = true;
        }
        long elapsed = 0;
        if (error == 0) {
            long start = System.currentTimeMillis();
            error = grabFrame(mode, imageDest, drawAgain, resetUsed, widthArr, heightArr, validArr);
            elapsed = System.currentTimeMillis() - start;
        }
        int quality = 0;
        if (error == 0) {
            quality = detector.GetGrayQuality(widthArr[0], heightArr[0], imageDest, validArr[0]);
            if (error == 0) {
                if (stats != null) {
                    // The first grab's duration goes into the current sampleCount slot.
                    int idx = stats.sampleCount;
                    stats.grayQuality = quality;
                    stats.timings[idx] = elapsed;
                    stats.sampleCount = idx + 1;
                }
            }
        }
        if (error == 0) {
            // A non-negative result is applied and triggers a second timed grab; a negative one
            // clears brightnessPending so the next call skips the preset.
            int newGain = detector.GetSmartBrightness(quality, initialGain, fakeBrightness, resetFlag[0]);
            if (stats != null) {
                stats.smartBrightness = newGain;
            }
            boolean updated = false;
            if (newGain >= 0) {
                brightnessPending = true;
                error = device.captureRaw(newGain, false);
                updated = true;
            } else {
                brightnessPending = false;
            }
            if (updated && error == 0) {
                long start = System.currentTimeMillis();
                error = grabFrame(mode, imageDest, drawAgain, true, widthArr, heightArr, validArr);
                long elapsed2 = System.currentTimeMillis() - start;
                if (error == 0) {
                    if (stats != null) {
                        int idx = stats.sampleCount;
                        stats.timings[idx] = elapsed2;
                        stats.sampleCount = idx + 1;
                    }
                }
            }
        }
        if (stats != null) {
            stats.resultCode = error;
        }
        return error;
    }

    /**
     * Returns 63 without a checker, 62 when verifyAndStore reports true for the frame, and 0
     * otherwise.
     */
    public long checkQuality(byte[] imageDest, int width, int height) {
        if (checker == null)
            return 63;
        boolean available =  checker.verifyAndStore(imageDest,width , height, new double[]{0});
        if (available)
            return 62;
        return 0;
    }

    /**
     * Leaves the device untouched when restartCapture asked to keep it open.
     */
    public void finishCapture() {
        if (!keepOpen) {
            device.getDeviceCount();
        }
    }

    public long getErrorCode() {
        return 0;
    }

    /**
     * When prepareCapture reports not ready, frameCount is reset and prepareCapture's error is
     * returned. Otherwise the device is initialised if unavailable, collectCloseMs selects
     * captureSmart or captureSingle, and for mode 1 and above the light switched on during
     * preparation is turned off again.
     */
    public long captureWithOptions(SensorDriver sensor, byte[] imageDest, int mode, int standby, long timeToLive, boolean keepImage, boolean drawAgain, boolean collectCloseMs) {
        long[] resultArr = new long[]{0};
        boolean[] validArr = new boolean[]{false};
        int[] outFlags = new int[]{-1};
        boolean clockReady = prepareCapture(mode, standby, keepImage, validArr, outFlags, resultArr);
        if(clockReady){
            if (!device.isAvailable()) {
                device.initDeviceInternal(true);
            }
            if (collectCloseMs) {
                resultArr[0] = captureSmart(sensor, mode, imageDest, standby, outFlags[0], drawAgain);
            } else {
                resultArr[0] = captureSingle(mode, imageDest, standby, timeToLive, validArr[0], drawAgain);
            }
            if (mode >= 1) {
                updateLight(false);
            }
        } else {
            frameCount = 0;
        }
        return resultArr[0];
    }

    /**
     * Mode below 1 reports valid without contacting the device.
     */
    public long queryState(int mode, boolean[] outValid) {
        long error = 0;
        boolean[] validArr = new boolean[]{true};
        if (mode >= 1) {
            error = device.checkReady(validArr);
        } else {
            validArr[0] = true;
        }
        if (outValid != null) {
            outValid[0] = validArr[0];
        }
        return error;
    }

    public void initialize(FakeDetect det, CaptureState state){
        detector = det;
        stats = state;
        fakeBrightness = 0;
        running = false;
        enabled = false;
        lightOn = false;
        lastFlag = false;
        keepOpen = false;
        device = det.getSensor();
        fakeBrightness = det.GetFakeBrightness();
        brightnessPending = true;
        deviceId = detector.GetDeviceId();
        frameCount = 0;
        initialized = true;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Calls the device only when the requested state differs, and records the new state even if
     * that call returns an error.
     */
    public long updateLight(boolean desired) {
        long error = 0L;
        if (desired != lightOn) {
            error = device.initDeviceInternal(desired);
            lightOn = desired;
        }
        return error;
    }

    /**
     * Arms a device re-initialisation for the next mode-0 prepareCapture, re-enables the
     * brightness preset and zeroes the frame count.
     */
    public long restartCapture(int mode, boolean preserveState) {
        long error = 0L;
        keepOpen = preserveState;
        brightnessPending = true;
        frameCount = 0;
        resetPending = true;
        setStopped(true);
        return error;
    }

    /**
     * Later captures skip all statistics, since every stats write is guarded by a null check.
     */
    public void detachStats() {
        stats = null;
    }

    /**
     * Copies the device flag check into outValid, defaulting to true, and returns the device's
     * code.
     */
    public long queryDevice(boolean[] outValid) {
        boolean[] validArr = new boolean[]{true};
        long flagRet = device.checkFlags(validArr);
        if (outValid != null) {
            outValid[0] = validArr[0];
        }
        return flagRet;
    }

    /**
     * Builds a capture with no statistics record.
     */
    public SmartCapture(FakeDetect det) {
        initialize(det, null);
    }

    public SmartCapture(FakeDetect det, CaptureState stats, Context ctx) {
        context = ctx;
        initialize(det, stats);
    }
}
