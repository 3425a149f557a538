package ValdaTor.Driver;

import android.content.Context;

/**
 * Capture pipeline that combines sensor control, LED management, frame
 * acquisition, gray-quality based brightness adjustment and fake-finger
 * detection, with an optional statistics snapshot ({@link FrameHeader}).
 *
 * <p>Two capture pipelines are supported:</p>
 * <ul>
 *   <li>{@link #captureSimple} - re-applies a pending device setting and
 *       captures one frame.</li>
 *   <li>{@link #captureWithQuality} - captures a frame, computes its gray
 *       quality and, when the detector returns a new brightness, applies
 *       it and captures again.</li>
 * </ul>
 */
public class FrameGrabber {

    public static final  int  TIMEOUT_MAX    = 120000;
    public static final  int  GRAY_BINS      = 11;
    public static final  int  TIMEOUT_SHORT  = 300;
    public static final  int  TIMEOUT_LONG   = 400;
    public static final  int  LEVEL_TWO  = 2;
    public static final  int  LEVEL_THREE  = 3;

    private static final int STATE_IDLE   = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_DONE   = 2;
    private static final String TAG           = "ValdaTor.Driver.SmartCapture4Fdu08";


    /**
     * Snapshot of one capture iteration: gray quality, brightness values,
     * per-iteration latency samples, and a slot for a companion raw
     * frame buffer.
     */
    public static class FrameHeader {
        public int pixelCount;
        public int status;
        public int errorCount;
        public int frameCount;
        public long totalLatency;
        /**
         * captureWithQuality writes at most two of these slots per call.
         */
        public long[] timings = new long[LEVEL_THREE];
        public int histogramSize;
        public int[] histogram = new int[GRAY_BINS];
        public int flags;
        public int grayQuality;
        public int prevBrightness;
        public int smartBrightness;
        public int gain;
        public byte[] rawFrame;
        public int sessionId;
        public long startTime;
        public int sampleIndex;

        // Sum of the byte widths of the header's fields
        public static int computeFrameSize() {
            // With the current widths this gives 4 + 6×4 + 11×4 + 5×4 + 8 + 4 + 3×8 = 128 bytes.
            int total = ByteCodec.BIT_FOUR;
            int views = total;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR * GRAY_BINS;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_FOUR;
            views += ByteCodec.BIT_EIGHT;
            total = views + ByteCodec.BIT_FOUR;
            return total + (ByteCodec.BIT_EIGHT * LEVEL_THREE);
        }
    }

    private FrameHeader stats;
    private AbstractSensor sensor;
    private long deviceId;
    private FakeDetect detector;
    private Context context;
    private boolean initialized;
    private boolean sensorLocked;
    private boolean lastResult;
    private boolean autoRelease;
    private boolean pending;
    private boolean fakeDetected;
    private boolean capturing;
    private int fakeBrightness;
    private int retryCount;

    // Checks sensor readiness before a capture and turns the LED on when the check succeeds.
    // Returns the ready flag reported by the sensor.
    private boolean prepareCapture(int level, int timeoutA, boolean autoGain,
                                   boolean[] skipInit,
                                   int[] qualityOut,
                                   long[] statusOut) {
        // Level 0 skips the probe and reports ready. Level 1 or higher probes the sensor. A
        // negative level reports not ready with status 0. The quality index out-value is always
        // -1.
        int qIdx = -ByteCodec.BIT_ONE;
        boolean ok = true;
        long devStatus = 0;
        boolean ready;
        if (level == 0) {
            ready = true;
        } else if (level >= ByteCodec.BIT_ONE) {
            boolean[] flags = new boolean[ByteCodec.BIT_ONE];
            devStatus = sensor.checkReady(flags);
            ready = flags[0];
            if (devStatus == 0) {
                if (ready) {
                    ok = true;
                    devStatus = 0;
                } else {
                    ok = false;
                    // 57 marks a probe that succeeded but found the sensor not ready, so it
                    // differs from a probe error status.
                    devStatus = 57;
                }
            } else {
                ok = false;
            }
            // For status code 2, the cached LED state is sent again through initDeviceInternal,
            // the same call setLed uses to switch the LED.
            if (sensor.getStatusCode() == 2) {
                sensor.initDeviceInternal(sensorLocked);
            }
            lastResult = ready;
            // The LED is switched on only after a clean probe. A not-ready or failed probe leaves
            // it as it was.
            if (devStatus == 0) {
                setLed(true);
            }
        } else {
            ready = false;
            ok = false;
        }
        // ok is true only for level 0, or for a clean probe with the sensor ready.
        if (skipInit != null) skipInit[0] = ok;
        if (qualityOut != null) qualityOut[0] = qIdx;
        if (statusOut != null) statusOut[0] = devStatus;
        return ready;
    }

    /**
     * Raw image-extract step of the capture flow. On a zero return it
     * additionally accepts the frame when the sensor status code is 2,
     * otherwise re-runs the ready check, and reports {@code 57} if the
     * sensor is not ready.
     *
     * @param level   device-variant level used for the ready-check fallback
     * @param buffer  destination for the captured image bytes
     * @param flag1   driver-specific capture flag
     * @param flag2   driver-specific capture flag
     * @param outW    out-parameter for captured image width
     * @param outH    out-parameter for captured image height
     * @param outOk   out-parameter for capture success flag
     * @return        SDK status code, or {@code 57} when the sensor is not
     *                ready after a successful extract
     */
    public long captureFrame(int level, byte[] buffer,
                             boolean flag1, boolean flag2,
                             int[] outW, int[] outH, boolean[] outOk) {
        long devStatus = sensor.extractImage(buffer, flag1, flag2, outW, outH, outOk);
        if (devStatus == 0) {
            // Counts successful extracts. captureImage and setMode reset it to 0, and
            // captureSimple reads it to choose the data-check flag.
            retryCount++;
            boolean live = false;
            // With status code 2 the frame is accepted without a second probe. Otherwise the ready
            // check runs again and its status replaces the extract status.
            if (sensor.getStatusCode() == 2) {
                live = true;
            } else {
                boolean[] ready = new boolean[ByteCodec.BIT_ONE];
                devStatus = checkDevice(level, ready);
                live = ready[0];
            }
            if (!live) {
                // A not-ready sensor overrides any probe status with 57. A ready sensor with a
                // failed probe returns that probe's status.
                devStatus = 57;
                return devStatus;
            }
        }
        return devStatus;
    }

    /**
     * "Simple" capture path. Resets the header statistics, re-applies a
     * pending device setting and captures one image via {@link #captureFrame}.
     *
     * @param driver     backing driver (unused by this path)
     * @param level      device-variant level
     * @param buffer     destination buffer for the captured image
     * @param timeout    value passed to the sensor's captureRaw for devices 10 and 18
     * @param deviceId   value passed to the sensor's transferData for other devices
     * @param flag1      capture flag, replaced by {@code retryCount == 0} when a setting was pending
     * @param autoSearch first capture flag forwarded to {@link #captureFrame}
     * @return           SDK status code
     */
    public long captureSimple(SensorDriver driver, int level, byte[] buffer,
                              int timeout, long deviceId,
                              boolean flag1, boolean autoSearch) {
        boolean useDataCheck = flag1;
        boolean[] readyOut = new boolean[ByteCodec.BIT_ONE];
        int[] width = { 0 };
        int[] height = { 0 };
        readyOut[0] = true;

        // prevBrightness is zeroed here, unlike the quality path, which stores the fake brightness
        // in it.
        if (stats != null) {
            stats.grayQuality      = 0;
            stats.prevBrightness   = 0;
            stats.smartBrightness  = 0;
            stats.sampleIndex      = 0;
            stats.totalLatency     = 0;
            stats.status           = 0;
        }

        if (pending) {
            // The branch tests the device id taken from the detector at initialize, while
            // transferData receives the deviceId parameter, which shadows that field.
            if (this.deviceId == 10 || this.deviceId == 18) {
                sensor.captureRaw(timeout, false);
            } else {
                sensor.transferData(deviceId, 0);
            }
            // retryCount is zero only until the first successful extract after captureImage or
            // setMode reset it. So a pending re-send forces the data-check flag on only for the
            // first capture after a reset, and turns it off after that.
            useDataCheck = (retryCount == 0);
            pending = false;
        }

        System.currentTimeMillis();
        // autoSearch goes in as the first capture flag and the data-check flag as the second.
        long result = captureFrame(level, buffer, autoSearch, useDataCheck, width, height, readyOut);
        System.currentTimeMillis();

        if (stats != null) {
            // totalLatency receives the capture status code here, not a duration.
            stats.totalLatency = result;
        }
        return result;
    }

    /**
     * Quality capture path. Captures a frame, computes its gray quality,
     * asks the detector for a smart brightness and, when one is returned,
     * applies it and captures again. Capture latencies are recorded in the
     * header statistics.
     */
    public long captureWithQuality(SensorDriver driver, int level, byte[] buffer,
                                                   int timeout, int quality, boolean flag1) {
        int[] width         = new int[ByteCodec.BIT_ONE];
        int[] height        = new int[ByteCodec.BIT_ONE];
        boolean[] readyOut  = new boolean[ByteCodec.BIT_ONE];
        boolean[] sensorOk  = new boolean[ByteCodec.BIT_ONE];
        sensorOk[0] = true;

        // This is the brightness held at the start of the call. It is recorded as prevBrightness
        // and re-sent when a setting is pending.
        int savedContrast   = fakeBrightness;
        boolean useDataCheck = autoRelease;
        long latency = 0;
        width[0] = 0;
        height[0] = 0;
        readyOut[0] = true;

        if (stats != null) {
            stats.grayQuality      = 0;
            stats.prevBrightness   = savedContrast;
            stats.smartBrightness  = 0;
            stats.sampleIndex      = 0;
            stats.totalLatency     = 0;
            stats.status           = 0;
        }

        long result = 0;
        // A pending setting is re-sent before capturing and forces the data-check flag on. If
        // sending fails, no capture runs and that status is returned.
        if (pending) {
            result = sensor.captureRaw(savedContrast, false);
            useDataCheck = true;
        }

        if (result == 0) {
            // sensorOk is filled before the capture and later passed to GetSmartBrightness.
            sensor.fillFlags(sensorOk);
            long t1 = System.currentTimeMillis();
            result = captureFrame(level, buffer, flag1, useDataCheck, width, height, readyOut);
            long t2 = System.currentTimeMillis();
            latency = t2 - t1;
        }

        if (result == 0) {
            // The quality argument is overwritten here, so the value captureImage passes in
            // (always -1) has no effect.
            quality = detector.GetGrayQuality(width[0], height[0], buffer, readyOut[0]);

            if (result == 0) {
                if (stats != null) {
                    // At most two samples are stored per call, one per capture, and sampleIndex
                    // starts at 0, so indices stay within the three timings slots.
                    int idx = stats.sampleIndex;
                    stats.grayQuality = quality;
                    stats.timings[idx] = latency;
                    stats.sampleIndex = idx + 1;
                }
            }
        }

        if (result == 0) {
            int newBrightness = detector.GetSmartBrightness(quality, savedContrast,
                    fakeBrightness, sensorOk[0]);
            if (stats != null) {
                stats.smartBrightness = newBrightness;
            }

            boolean needRecapture = false;
            // A negative brightness means no change: pending is cleared and no second capture
            // runs. Otherwise the new brightness is sent and pending stays true, so the next call
            // first re-sends fakeBrightness before capturing.
            if (newBrightness >= 0) {
                pending = true;
                result = sensor.captureRaw(newBrightness, false);
                needRecapture = true;
            } else {
                pending = false;
            }

            if (needRecapture && result == 0) {
                long t1 = System.currentTimeMillis();
                // The recapture always forces the data-check flag on.
                result = captureFrame(level, buffer, flag1, true, width, height, readyOut);
                long t2 = System.currentTimeMillis();
                if (result == 0) {
                    if (stats != null) {
                        int idx = stats.sampleIndex;
                        stats.timings[idx] = t2 - t1;
                        stats.sampleIndex = idx + 1;
                    }
                }
            }
        }

        if (stats != null) {
            // As in the simple path, totalLatency ends up holding the final status code.
            stats.totalLatency = result;
        }
        return result;
    }

    /**
     * Runs fake-detection on the captured buffer with the supplied
     * {@code SensorDriver}. Wraps {@link SensorDriver#verifyAndStore(byte[], int, int, double[])}
     * and maps the boolean "finger is fake?" result to the SDK status
     * code {@code 62}. Returns {@code 63} when no driver is supplied.
     */
    public long detectFake(SensorDriver driver, byte[] frameData, int brightness, int quality) {
        if (driver == null) {
            return 63;
        }
        // The score written into the scratch array is discarded, and only the fake flag is used.
        boolean isFake = driver.verifyAndStore(frameData, brightness, quality, new double[1]);
        return isFake ? 62 : 0;
    }

    public void finishCapture() {
        if (!autoRelease) {
            sensor.getDeviceCount();
        }
    }

    public long stopCapture() {
        // Returns 0 even if switching the LED off reports an error.
        setLed(false);
        return 0;
    }

    /**
     * Outer capture entry point. Prepares the sensor via
     * {@link #prepareCapture(int, int, boolean, boolean[], int[], long[])},
     * then routes to either the quality-loop capture
     * ({@link #captureWithQuality}) or the simple capture path
     * ({@link #captureSimple}) based on the {@code useQuality} flag.
     *
     * @param driver         driver passed on to the capture paths
     * @param buffer         destination image buffer
     * @param level          device-variant level used for ready-check
     * @param timeout        value passed on to the capture paths
     * @param deviceId       value passed on to the simple capture path
     * @param flag1          flag passed on to the preparation step
     * @param autoSearch     capture flag passed on to the capture paths
     * @param useQuality     {@code true} -> {@link #captureWithQuality},
     *                       {@code false} -> {@link #captureSimple}
     * @return               final SDK status code, or the preparation
     *                       status when the sensor is not ready
     */
    public long captureImage(SensorDriver driver, byte[] buffer,
                             int level, int timeout, long deviceId,
                             boolean flag1, boolean autoSearch,
                             boolean useQuality) {
        long[] statusOut = new long[ByteCodec.BIT_ONE];
        boolean[] readyOut = new boolean[ByteCodec.BIT_ONE];
        readyOut[0] = false;
        statusOut[0] = 0;

        int[] qualityIdx = new int[ByteCodec.BIT_ONE];
        qualityIdx[0] = -ByteCodec.BIT_ONE;
        // readyOut receives prepareCapture's ok flag. captureSimple uses it as its data-check flag
        // unless a setting is pending.
        boolean ready = prepareCapture(level, timeout, flag1, readyOut,
                qualityIdx, statusOut);

        if (ready) {
            if (useQuality) {
                statusOut[0] = captureWithQuality(driver, level, buffer, timeout, qualityIdx[0], autoSearch);
            } else {
                statusOut[0] = captureSimple(driver, level, buffer, timeout, deviceId, readyOut[0], autoSearch);
            }
        } else {
            // When not ready, the extract counter is reset and the preparation status is returned.
            // That status is 57 for a not-ready sensor and 0 for a negative level, and nothing is
            // captured.
            retryCount = 0;
        }
        return statusOut[0];
    }

    public long checkDevice(int level, boolean[] readyOut) {
        long result;
        boolean[] pReady = new boolean[ByteCodec.BIT_ONE];
        pReady[0] = false;
        // Levels below 1 report ready and status 0 without touching the sensor. readyOut may be
        // null.
        if (level >= ByteCodec.BIT_ONE) {
            result = sensor.checkReady(pReady);
        } else {
            pReady[0] = true;
            result = 0;
        }
        if (readyOut != null) {
            readyOut[0] = pReady[0];
        }
        return result;
    }

    /**
     * Binds the grabber to a supplied {@link FakeDetect} as the detector
     * and (optionally) a caller-allocated {@code FrameHeader}, and seeds
     * internal state (fake brightness, device id, retry count).
     */
    public void initialize(FakeDetect detector, FrameHeader stats) {
        this.fakeDetected = false;
        this.capturing = false;
        this.autoRelease = false;
        this.sensorLocked = false;
        this.lastResult = false;
        this.fakeBrightness = 0;

        // detector must not be null. The sensor, fake brightness and device id are all taken from
        // it.
        this.detector = detector;
        this.stats = stats;
        this.sensor = detector.getSensor();
        this.fakeBrightness = detector.GetFakeBrightness();
        // A new grabber starts with a pending setting, so its first capture re-sends the device
        // setting.
        this.pending = true;
        deviceId = this.detector.GetDeviceId();
        this.retryCount = 0;
        this.initialized = true;
    }

    /**
     * Toggles the sensor LED if the requested state differs from the
     * cached {@code sensorLocked} value, then updates the cache.
     * Returns {@code 0} when nothing changed, otherwise the driver's
     * status code.
     */
    public long setLed(boolean lightOn) {
        long status = 0;
        // sensorLocked is the cached LED state. It is updated even when the driver returns a
        // nonzero status, so a repeat call with the same value does not retry a failed switch.
        if (lightOn == sensorLocked) {
            status = 0;
        } else {
            status = sensor.initDeviceInternal(lightOn);
            sensorLocked = lightOn;
        }
        return status;
    }

    /**
     * Resets the grabber for a new session: stores the auto-release
     * preference, marks a device setting as pending for the next capture,
     * probes sensor-ready, and switches the LED on for level 0, off otherwise.
     */
    public long setMode(int level, boolean autoRelease) {
        this.autoRelease = autoRelease;
        pending = true;
        boolean[] ready = new boolean[ByteCodec.BIT_ONE];
        // Only the ready flag from this probe is kept, in lastResult.
        sensor.checkReady(ready);
        lastResult = ready[0];
        if (level == 0) {
            setLed(true);
        } else {
            setLed(false);
        }
        // Resetting the counter makes the next pending re-send in captureSimple force the
        // data-check flag on.
        retryCount = 0;
        return 0;
    }

    public void detachStats() {
        // After this, every capture path skips its statistics writes.
        this.stats = null;
    }

    public FrameGrabber(FakeDetect detector, FrameHeader stats, Context context) {
        this.context = context;
        initialize(detector, stats);
    }

    /** Convenience constructor that calls {@link #initialize} without a statistics header. */
    public FrameGrabber(FakeDetect detector) {
        // This constructor leaves context null.
        initialize(detector, null);
    }
}
