/*
 * Runs one capture cycle against a sensor taken from a FakeDetect. captureImage first asks
 * checkFakeState whether the device is ready and a capture is due. It then runs either
 * captureInternal or captureWithSmartBrightness, and switches the light off for modes 1 and above.
 * Both capture paths go through captureFrame, which extracts an image, counts it in frameCount and
 * rechecks readiness, and both may hand the image to detectFake. pendingCapture, lastFakeState,
 * lightOn and frameCount carry state between calls; initialize must run first because it sets the
 * device, and setMode resets that state. A nonzero code stops the sequence and is passed up.
 */
package ValdaTor.Driver;

import android.content.Context;

public class CaptureController {
    private static final String driverClassName = "ValdaTor.Driver.SmartCapture4Fdu08";
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_DONE = 2;
    public static final int SCAN_DELAY = 500;
    public static final int SCAN_TIMEOUT = 700;
    public static final int MAX_IMAGE_BYTES = 350000;
    public static final int fakeRetries = 2;
    public static final int brightnessSteps = 3;
    /**
     * Used in CaptureStats.structSize; it equals the length of CaptureStats.histogram.
     */
    public static final int histogramSize = 11;
    private Context context;
    /**
     * Read by detectFake and by the null check in captureInternal; captureWithSmartBrightness
     * checks its own argument instead, so detectFake can still return 63 there.
     */
    SensorDriver matcher;
    private FakeDetect fakeDetect;
    private boolean initialized;
    private CaptureStats stats;
    private AbstractSensor device;
    /**
     * Counts successful extractions since the last reset; setMode and a skipped captureImage set
     * it back to 0, and captureInternal reads it to decide its threshold flag.
     */
    private int frameCount;
    private boolean ready;
    private boolean running;
    /**
     * True after initialize, after setMode, and after a smart-brightness change; the next capture
     * first reprograms the device and then clears or rearms this flag.
     */
    private boolean pendingCapture;
    /**
     * Brightness restored before a pending capture on the smart path, and the value compared
     * against in GetSmartBrightness.
     */
    private int fakeBrightness;
    /**
     * Mirrors the last state passed to the device, so setLight can skip calls that would change
     * nothing.
     */
    private boolean lightOn;
    private boolean keepAlive;
    private long deviceId;
    /**
     * Ready flag from the last checkReady in setMode or checkFakeState; a capture without an
     * explicit request happens only when the new reading differs from it.
     */
    private boolean lastFakeState;

    /**
     * fakeDetect must be non-null, because initialize calls its getSensor and later getters.
     */
    public CaptureController(FakeDetect fakeDetect) {
        this.initialize(fakeDetect, null);
    }

    /**
     * Returns the device's ready flag, or true for mode 0 and false for negative modes. It also
     * writes three outputs: whether a capture should run, a brightness value, and a result code
     * where 57 means the device reported not ready.
     */
    private boolean checkFakeState(int deviceMode, int rawScore, boolean wasIdle, boolean[] isReady, int[] brightness, long[] resultCode) {
        boolean result;
        boolean valid = true;
        long fakeResult = 0L;
        long resultVal = -1L;

        // Mode 0 never queries the device; a capture runs only if the caller asked for one through
        // wasIdle.
        if (deviceMode == 0) {
            result = true;
            valid = wasIdle;
        } else if (deviceMode >= 1) {
            boolean[] readyFlag = new boolean[1];
            fakeResult = this.device.checkReady(readyFlag);
            result = readyFlag[0];
            // A nonzero code from checkReady is kept as the result code and blocks the capture.
            if (fakeResult != 0) {
                valid = false;
            } else if (!result) {
                fakeResult = 57L;
                valid = false;
            } else {
                // Only capture when asked to or when the finger state has changed
                valid = wasIdle || result != this.lastFakeState;
            }
            // A status code of 2 makes the device reapply the current light state before the light
            // is turned on below.
            if (this.device.getStatusCode() == 2L) {
                this.device.initDeviceInternal(this.lightOn);
            }

            // Stored before the light switch so that the next call compares against this reading;
            // for example, with false stored and true read now, valid becomes true even when
            // wasIdle is false.
            this.lastFakeState = result;

            // The light is turned on only when the ready check returned no error code.
            if (fakeResult == 0L) {
                this.setLight(true);
            }
        } else {
            result = false;
            valid = false;
        }

        if (isReady != null) {
            isReady[0] = valid;
        }

        if (brightness != null) {
            // resultVal is not changed in this method, so -1 is written here.
            brightness[0] = (int)resultVal;
        }

        if (resultCode != null) {
            resultCode[0] = fakeResult;
        }

        return result;
    }

    /**
     * Returns true for every argument, so the check in captureInternal never produces 57.
     */
    private boolean isImageValid(long minScore, long rawScore, byte[] score, long minQuality) {
        return true;
    }

    /**
     * On a zero extraction code, increments frameCount and then replaces the result with the
     * readiness check's code, or with 57 when the device reports not ready; any nonzero extraction
     * code is returned unchanged and frameCount is left alone.
     */
    public long captureFrame(int step, byte[] redBits, boolean extraScore, boolean additionalScore, int[] flag, int[] limit, boolean[] brightness) {
        long result = this.device.extractImage(redBits, extraScore, additionalScore, flag, limit, brightness);

        if (result == 0L) {
            ++this.frameCount;
            boolean statusOk = true;
            // The readiness recheck is skipped when the status code is 2, leaving statusOk true.
            if (this.device.getStatusCode() != 2L) {
                boolean[] statusFlag = new boolean[1];
                // step becomes the count argument, so a step below 1 skips checkReady and reports
                // ready.
                result = this.checkDeviceStatus(step, statusFlag);
                statusOk = statusFlag[0];
            }

            if (!statusOk) {
                result = 57L;
            }
        }

        return result;
    }

    /**
     * Plain capture path. Resets stats, may run a preliminary capture and matcher check for modes
     * above 1, reprograms the device if a capture is pending, then captures the final frame and
     * records its code.
     */
    public long captureInternal(int deviceMode, byte[] imageBuffer, int rawScore, long minScore, boolean threshold, boolean smartBrightness) {
        boolean[] isReady = new boolean[1];
        int[] minQuality = new int[]{0};
        int[] pixelDensity = new int[]{0};
        isReady[0] = false;

        // Clears the per-call stats first, so a caller sees zeros rather than values from the
        // previous capture when this call returns early.
        if (this.stats != null) {
            this.stats.grayQuality = 0;
            this.stats.previousBrightness = 0;
            this.stats.smartBrightness = 0;
            this.stats.sampleCount = 0;
            this.stats.lastResult = 0L;
            this.stats.resultCode = 0;
        }

        // Modes above 1 take a first frame at brightness 50; its minQuality and pixelDensity
        // outputs are then handed to detectFake.
        if (deviceMode > 1) {
            this.device.captureRaw(50, false);
            this.device.getDeviceCount();
            long frameResult = this.captureFrame(deviceMode, imageBuffer, smartBrightness, threshold, minQuality, pixelDensity, isReady);
            if (!this.isImageValid(500L, 700L, imageBuffer, deviceMode)) {
                return 57L;
            }

            // Without a matcher the preliminary frame's code is returned, even when it is 0, and
            // the second capture is skipped.
            if (frameResult != 0L || this.matcher == null) {
                return frameResult;
            }

            long fakeResult = this.detectFake(imageBuffer, minQuality[0], pixelDensity[0]);
            if (fakeResult != 0L) {
                return fakeResult;
            }
        }

        // Device 17 is reprogrammed through captureRaw with rawScore; every other device uses
        // transferData with minScore.
        if (this.pendingCapture) {
            if (this.deviceId == 17L) {
                this.device.captureRaw(rawScore, false);
            } else {
                this.device.transferData(minScore, 0L);
            }

            // After reprogramming, the threshold flag is true only when no frame has been
            // extracted since the last reset.
            threshold = this.frameCount == 0;
            this.pendingCapture = false;
        }

        System.currentTimeMillis();
        long result = this.captureFrame(deviceMode, imageBuffer, smartBrightness, threshold, minQuality, pixelDensity, isReady);
        System.currentTimeMillis();
        if (this.stats != null) {
            this.stats.lastResult = result;
        }

        return result;
    }

    /**
     * Capture path that adapts brightness. It captures once, asks FakeDetect for a gray quality
     * and a new brightness, and when a change is returned it sets that brightness and captures
     * again. stableCount carries the first nonzero code, which skips every later step.
     */
    public long captureWithSmartBrightness(SensorDriver smartCapture, int deviceMode, byte[] imageBuffer, int rawScore, int grayQuality, boolean smartBrightness) {
        long stableCount = 0L;
        boolean con = false;
        boolean[] minQuality = new boolean[] {
                false
        };
        int[] pixelDensity = new int[] {
                0
        };
        int[] lighting = new int[] {
                0
        };
        boolean[] isReady = new boolean[] {
                true
        };
        // Starts at fakeBrightness; modes above 1 replace it with 50 to match the brightness of
        // the preliminary frame.
        int currentBrightness = this.fakeBrightness;
        if (this.stats != null) {
            this.stats.grayQuality = 0;
            this.stats.previousBrightness = currentBrightness;
            this.stats.smartBrightness = 0;
            this.stats.sampleCount = 0;
            this.stats.lastResult = 0L;
            this.stats.resultCode = 0;
        }
        if (deviceMode > 1) {
            this.device.captureRaw(50, false);
            long status = this.captureFrame(deviceMode, imageBuffer, smartBrightness, false, pixelDensity, lighting, minQuality);
            if (!this.device.validateBlock(500, 700, imageBuffer, deviceMode)) {
                return 57L;
            }
            if (status != 0L || smartCapture == null) {
                return status;
            }

            // The literals 500 and 700 are passed as the width and height for detectFake here.
            stableCount = this.detectFake(imageBuffer, 500, 700);
            if (stableCount != 0L) {
                return stableCount;
            }
            currentBrightness = 50;
        }
        // A pending capture first restores fakeBrightness; a nonzero code from captureRaw skips
        // both captures and is returned.
        if (this.pendingCapture) {
            int restoreBrightness = this.fakeBrightness;
            stableCount = this.device.captureRaw(restoreBrightness, false);
            con = true;
        }

        if (stableCount == 0L) {
            long startAfterRestore = System.currentTimeMillis();

            stableCount = this.captureFrame(deviceMode, imageBuffer, smartBrightness, con, pixelDensity, lighting, minQuality);
            startAfterRestore = System.currentTimeMillis() - startAfterRestore;

            if (stableCount == 0L) {
                // grayQuality is recomputed from the capture outputs, replacing the value the
                // caller passed in.
                grayQuality = this.fakeDetect.GetGrayQuality(pixelDensity[0], lighting[0], imageBuffer, minQuality[0]);

                if (stableCount == 0L && this.stats != null) {
                    int sample = this.stats.sampleCount;
                    this.stats.grayQuality = grayQuality;
                    // sampleCount is reset to 0 at the top of this method and rises at most twice
                    // per call, so index 1 is the highest written into the three-slot timings
                    // array.
                    this.stats.timings[sample] = startAfterRestore;
                    this.stats.sampleCount = sample + 1;
                }
            }
        }

        if (stableCount == 0L) {
            // For example, a result of 120 sets brightness 120 and arms pendingCapture, so the
            // next call restores fakeBrightness before capturing; -1 clears pendingCapture and
            // skips the second capture.
            int brightness = this.fakeDetect.GetSmartBrightness(grayQuality, currentBrightness, this.fakeBrightness, isReady[0]);
            if (this.stats != null) {
                this.stats.smartBrightness = brightness;
            }
            // A negative value means no brightness change is needed
            if (brightness >= 0) {
                this.pendingCapture = true;
                stableCount = this.device.captureRaw(brightness, false);
                con = true;
            } else {
                this.pendingCapture = false;
                con = false;
            }

            // The second frame runs only when the brightness change succeeded, and it is captured
            // with the flag set to true.
            if (con && stableCount == 0L) {
                long startAfterSmart = System.currentTimeMillis();
                stableCount = this.captureFrame(deviceMode, imageBuffer, smartBrightness, true, pixelDensity, lighting, minQuality);
                startAfterSmart = System.currentTimeMillis() - startAfterSmart;
                if (stableCount == 0L && this.stats != null) {
                    int sample = this.stats.sampleCount;
                    this.stats.timings[sample] = startAfterSmart;
                    this.stats.sampleCount = sample + 1;
                }
            }
        }

        if (this.stats != null) {
            this.stats.lastResult = stableCount;
        }
        return stableCount;
    }

    /**
     * Returns 63 without a matcher, 62 when verifyAndStore returns true, and 0 otherwise; the
     * score written by the matcher is discarded.
     */
    public long detectFake(byte[] image, int width, int height) {
        if (this.matcher == null) {
            return 63L;
        }
        double[] score = new double[]{0};
        boolean verified = this.matcher.verifyAndStore(image, width, height, score);
        return verified ? 62L : 0L;
    }

    /**
     * With keepAlive set by setMode(..., true), this does nothing.
     */
    public void stopIfIdle() {
        if (!this.keepAlive) {
            this.device.getDeviceCount();
        }
    }

    public long lightOff() {
        this.setLight(false);
        return 0L;
    }

    /**
     * Entry point. When checkFakeState reports no finger, or no capture is due, its code (for
     * example 57) is returned and frameCount is reset.
     */
    public long captureImage(SensorDriver matcher, byte[] output, int deviceMode, int rawScore, long minScore, boolean threshold, boolean smartBrightness, boolean debugMode) {
        long[] resultCode = new long[1];
        boolean[] isReady = new boolean[]{false};
        resultCode[0] = 0L;
        int[] brightness = new int[]{-1};
        // Both the returned flag and the isReady output must be true. For example, mode 0 with
        // threshold false returns true but sets isReady false, so frameCount is reset and 0 is
        // returned.
        if (this.checkFakeState(deviceMode, rawScore, threshold, isReady, brightness, resultCode) && isReady[0]) {
            if (debugMode) {
                // brightness[0] goes in as the caller's gray quality, and
                // captureWithSmartBrightness overwrites it after a successful capture.
                resultCode[0] = this.captureWithSmartBrightness(matcher, deviceMode, output, rawScore, brightness[0], smartBrightness);
            } else {
                // isReady[0] is always true inside this branch, so captureInternal gets true as
                // its threshold unless a pending capture changes it.
                resultCode[0] = this.captureInternal(deviceMode, output, rawScore, minScore, isReady[0], smartBrightness);
            }

            if (deviceMode >= 1) {
                this.setLight(false);
            }
        } else {
            // The result code from checkFakeState, 0 or an error, is still returned below.
            this.frameCount = 0;
        }

        return resultCode[0];
    }

    /**
     * Returns the device's checkReady code and writes its flag to status; for count 0 or below no
     * device call is made, and 0 and true are reported.
     */
    public long checkDeviceStatus(int count, boolean[] status) {
        boolean[] statusArray = new boolean[]{true};
        long deviceStatus = 0L;
        if (count >= 1) {
            deviceStatus = this.device.checkReady(statusArray);
        } else {
            statusArray[0] = true;
        }

        if (status != null) {
            status[0] = statusArray[0];
        }

        return deviceStatus;
    }

    /**
     * Resets all session state and reads the sensor, fakeBrightness and device id from fakeDetect.
     * pendingCapture starts true so that the first capture programs the device.
     */
    public void initialize(FakeDetect fakeDetect, CaptureStats stats) {
        this.fakeDetect = fakeDetect;
        this.stats = stats;
        this.fakeBrightness = 0;
        this.ready = false;
        this.running = false;
        this.lightOn = false;
        this.lastFakeState = false;
        this.keepAlive = false;
        this.device = fakeDetect.getSensor();
        this.fakeBrightness = fakeDetect.GetFakeBrightness();
        this.pendingCapture = true;
        this.deviceId = this.fakeDetect.GetDeviceId();
        this.frameCount = 0;
        this.initialized = true;
    }

    /**
     * Returns 0 without touching the device when the light is already in the requested state;
     * otherwise it returns the device's code and records the new state even if that code is
     * nonzero.
     */
    public long setLight(boolean on) {
        long result = 0L;
        if (this.lightOn != on) {
            result = this.device.initDeviceInternal(on);
            this.lightOn = on;
        }

        return result;
    }

    /**
     * Starts a new session. It stores keepAlive, arms pendingCapture and records the current ready
     * flag as lastFakeState, so that the next checkFakeState captures only on a change or on
     * request. Mode 0 turns the light on; every other mode turns it off.
     */
    public long setMode(int captureMode, boolean persistent) {
        this.keepAlive = persistent;
        this.pendingCapture = true;
        boolean[] buffer = new boolean[1];
        this.device.checkReady(buffer);
        this.lastFakeState = buffer[0];
        if (captureMode == 0) {
            this.setLight(true);
        } else {
            this.setLight(false);
        }

        this.frameCount = 0;
        return 0L;
    }

    /**
     * After this, every stats update is skipped because each one is guarded by a null check.
     */
    public void detachStats() {
        this.stats = null;
    }

    public CaptureController(FakeDetect fakeDetect, CaptureStats stats, Context context) {
        this.context = context;
        this.initialize(fakeDetect, stats);
    }

    /**
     * Per-capture record filled by the capture paths when a stats object was supplied; only some
     * fields are written by the code here.
     */
    public static class CaptureStats {
        public long lastResult;
        public long startTime;
        public int lastStatus;
        public int rawScore;
        public int extraScore;
        public int minScore;
        public int lastError;
        public int previousBrightness;
        public int smartBrightness;
        public int grayQuality;
        public int[] histogram = new int[11];
        public long[] timings = new long[3];
        public int sampleCount;
        public int errorCount;
        public int flags;
        public byte[] imageBuffer;
        public int resultCode;

        /**
         * Sums 7, then histogramSize, then 5 BIT_FOUR units, plus BIT_EIGHT, BIT_FOUR and 3
         * BIT_EIGHT units, which gives 24 × BIT_FOUR + 4 × BIT_EIGHT in total.
         */
        public static int structSize() {
            return ByteCodec.BIT_FOUR * 7 + ByteCodec.BIT_FOUR * histogramSize + ByteCodec.BIT_FOUR * 5
                    + ByteCodec.BIT_EIGHT + ByteCodec.BIT_FOUR + ByteCodec.BIT_EIGHT * 3;
        }
    }
}
