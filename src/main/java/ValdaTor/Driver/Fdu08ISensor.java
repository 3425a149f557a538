/*
 * Drives a USB fingerprint sensor with vendor control transfers and bulk reads. The constructor
 * only builds default state. openDevice checks the product ID, reads the firmware version and
 * calls initializeDevice. That writes the register table, loads per-device settings, builds the
 * exposure and brightness tables through native helpers, and creates the fake detector and the
 * SmartCapture4Driver used for captures. config (the FrameConfig) holds the frame sizes and
 * buffers, and most transfers leave their result in statusCode. Capture methods need a successful
 * openDevice first, because imageProcessor, deviceSettings and the tables are only filled there;
 * close releases everything.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.os.Build;

public class Fdu08ISensor extends AbstractSensor {
    private static final String LogTag = "ValdaTor.Driver.Fdu08ISensor";
    /**
     * These constants are used by value below: ExposureMidThreshold (100) sizes the 101-entry
     * tables, GainThresholdLow and GainRefB give the 1400 by 1000 raw frame, BrightnessTargetA and
     * BrightnessTargetB give the 300 by 400 output image, StatusCommand (55) becomes the register
     * slave address, and BufferBlock (8192) is the base index for blocked transfers.
     */
    public static final int WindowWidth = 300;
    public static final int WindowHeight = 400;
    private static final int MidGainIndex = 70;
    private static final int ExposureCap = 1200;
    private static final int DefaultGainLimit = 0;
    private static final int ZeroStart2 = 0;
    private static final int ZeroStart = 0;
    private static final int ChunkSize = 10240;
    private static final int BufferHalfSize = 16384;
    private static final int BufferSize = 32768;
    private static final int GainStepBase = 208;
    private static final int MidValue = 64;
    private static final int ExposureDefaultHigh = 1400;
    private static final int GainOffset = 208;
    private static final int ExposureDefaultLow = 1000;
    private static final int ExposureRefD = 1200;
    private static final int ExposureRefC = 1500;
    private static final int ShortDelayMs = 20;
    private static final int TinyDelayMs = 100;
    private static final int ExposureRefB = 200;
    private static final int ExposureRefA = 100;
    private static final int SmallDelayMs = 50;
    private static final int BufferSizeLarge = 10240;
    private static final int RetryDelayMs = 10;
    private static final int StatusCommand = 55;
    private static final int NoError = 0;
    private static final int BufferBlock = 8192;
    private static final int ExposureLimitHigh = 1200;
    private static final int CommandWriteB = 49;
    private static final int CommandWriteA = 48;
    private static final int BrightnessTargetA = 300;
    private static final int CommandWriteD = 65;
    private static final int CommandWriteC = 55;
    private static final int CommandWriteF = 67;
    private static final int CommandWriteE = 66;
    private static final int BrightnessTargetB = 400;
    private static final int ExposureMaxBase = 1200;
    private static final int ExposureStepCount = 15;
    private static final int GainRefD = 1600;
    private static final int GainThresholdHigh = 1400;
    private static final int CaptureWidth = 150;
    private static final int GainThresholdLow = 1400;
    private static final int GainStartA = 64;
    private static final int GainStartB = 80;
    private static final int GainStartC = 64;
    private static final int GainRefB = 1000;
    private static final int GainRefA = 1000;
    private static final int CommandReadD = 71;
    private static final int CommandReadE = 72;
    private static final int CommandReadB = 69;
    private static final int CommandReadC = 70;
    private static final int CommandReadA = 68;
    private static final int ExposureLimitLow = 4096;
    private static final int ExposureHighThreshold = 150;
    private static final int ExposureLimitB = 1600;
    private static final int ExposureMidThreshold = 100;
    private static final int ExposureLimitMid = 1000;
    private static final int ExposureLimitMax = 1400;
    private static final int CaptureHeight = 100;
    private static final int OneValue = 1;
    boolean driverReady;
    boolean captureReady;
    /**
     * Last index passed to setExposure; setExposureAndGain reads it to pick the gain and to choose
     * the brightnessTable path for indices 0 to 10.
     */
    int currentIndex;
    /**
     * Value returned by jniIsensor_Create when initSensor runs.
     */
    public long NativeHandle;
    private int defaultExposure;
    private int defaultGain;
    private boolean ready;
    /**
     * 101 entries filled by adjustExposure from the native brightness range, indexed by a
     * brightness value from 0 to 100.
     */
    private int[] exposureTable;
    private boolean isExposureAuto;
    private boolean flagB;
    BufferConfig bufferConfig;
    SensorConfig sensorConfig;
    private long lastExposureTime;
    /**
     * brightnessLow and brightnessHigh bound the 80-step curve; they start at 64 and 208, and
     * prepareCapture may replace the low end with a stored value.
     */
    private int brightnessLow;
    private int brightnessHigh;
    /**
     * Mode index handed to the capture driver; setSensorMode caps it at 9.
     */
    private int exposureLevel;
    SensorDriver sensorHandler;
    FingerprintStore deviceSettings;
    private FrameConfig config;
    byte[] brightnessCurve;
    DeviceInfo deviceInfo;
    /**
     * Each entry is twice the matching exposureTable entry; it is used as the exposure when
     * currentIndex is 10 or less.
     */
    private int[] brightnessTable;
    /**
     * Toggled through setLedState code 5, reported by getParameter code 5, and passed into every
     * capture.
     */
    private boolean AutoExposure;
    private ExposureState exposureState;
    private boolean UseExposureLimit;
    private FakeDetectFdu08 fakeDetector;
    /**
     * Cached result of the last readFingerDetect; getFingerDetect returns it without any USB
     * traffic.
     */
    private boolean FingerDetected;
    SmartCapture4Driver.SmartCapture4Stats imageHeader;
    private boolean FrameFlag;
    private boolean FrameReady;
    byte[] statusBuffer;
    private SmartCapture4Driver imageProcessor;

    /**
     * Repeats captures until one succeeds and passes the native quality check, or until timeout
     * milliseconds have passed. quality is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
     * Elapsed time is checked only after a failed attempt, so even a zero timeout gets one
     * capture. A timeout yields 54, and any failure fills the whole buffer with -1 bytes.
     */
    private long captureWithQuality(byte[] buffer, long timeout, long extra, long quality, boolean auto) {
        DeviceInfo info = new DeviceInfo();
        long minQuality = 100;
        if (quality <= 100) {
            minQuality = quality;
        }
        if (minQuality < 0) {
            minQuality = 0;
        }
        getDeviceInfo(info);
        long width = info.imageWidth;
        long height = info.imageHeight;
        // The quality check uses the output image size in auto mode and the raw sensor size
        // otherwise, so the dimensions match what captureImage wrote.
        if (!isExposureAuto) {
            width = config.rawWidth;
            height = config.rawHeight;
        }

        // reconfigure runs once before the loop, and stopLive runs after it whether the loop ended
        // by success or by timeout.
        imageProcessor.reconfigure(exposureLevel, false);
        long begin = System.currentTimeMillis();
        boolean timedOut = false;
        long status;
        // capture until the image quality reaches the requested level or the timeout expires
        do {
            status = imageProcessor.captureImage(sensorHandler, buffer, exposureLevel, config.brightness,
                    config.exposure, false, isExposureAuto, auto);
            if (status == NoError && IprocUtilCheckImageQuality2((int) width, (int) height, buffer) >= (int) minQuality) {
                status = NoError;
                break;
            }
            // timedOut stays false when the loop breaks on success, so only a real timeout turns
            // the status into 54.
            timedOut = System.currentTimeMillis() - begin >= timeout;
        } while (!timedOut);
        imageProcessor.stopLive();

        if (timedOut) {
            status = 54;
        }
        if (status != NoError) {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = -1;
            }
        }
        return status;
    }

    /**
     * Sends the mode command, reads the frame over bulk transfers in chunks of
     * bufferConfig.chunkSize, then calls endTransfer. A null buffer returns 3. A failed mode
     * command returns its code before any read. If endTransfer fails, its code wins over the read
     * result.
     */
    private long captureFrame(byte[] buffer, long size, boolean flag) {
        long modeAlign = size + 511;
        int alignSize = bufferConfig.chunkSize;

        if (buffer == null) {
            return 3;
        }
        long modeResult = sendModeCommand(flag);
        if (modeResult != NoError) {
            return modeResult;
        }

        long status;
        // Rounds the byte count up to a multiple of 512. For a 1,400,000-byte raw frame, 1,400,511
        // minus (1,400,511 mod 512) gives 1,400,320.
        long adjustedSize = (modeAlign - modeAlign % 512);
        long readResult = readBlocks(buffer, (int) adjustedSize, bufferConfig.chunkSize);

        status = endTransfer();
        if (status != NoError) {
            return status;
        }
        return readResult;
    }

    /**
     * Pushes the stored window origin and raw size into the sensor registers; it always reports
     * NoError, whatever the writes return.
     */
    private long setWindowFromFrame() {
        setWindowAndReset((int) this.config.windowX, (int) this.config.windowY, this.config.rawWidth, this.config.rawHeight);
        return NoError;
    }

    /**
     * Clears the stats and releases the fake detector before dropping the references, then
     * requests a garbage collection.
     */
    private void releaseResources() {
        exposureState = null;
        config = null;
        deviceInfo = null;
        statusBuffer = null;
        exposureTable = null;
        brightnessCurve = null;

        if (imageProcessor != null) {
            imageProcessor.clearStats();
        }
        imageProcessor = null;

        if (fakeDetector != null) {
            fakeDetector.release();
        }
        fakeDetector = null;

        bufferConfig = null;
        System.gc();
    }

    private void notifyCallback(String message, byte[] data) {}

    /**
     * Sends a host-to-device vendor request 5 with value 1 and no data; any nonzero result from
     * the host wrapper becomes 51.
     */
    public long getInitStatus() {
        long rc = getUsbHost().controlTransfer(64, 5, 1, 0, null, 0);
        return rc != NoError ? 51L : rc;
    }

    @Override
    protected long setFlagRegister(long clockValue) {
        long registerValue = clockValue;
        byte[] registerData = new byte[4];
        registerData[0] = (byte) ((registerValue & 0xFFFF) >> 8);
        registerData[1] = (byte) (registerValue & 0xFF);

        long rc = getUsbHost().controlTransfer(64, 64, 0, 0, registerData, 4);
        if (rc != NoError) {
            rc = 51L;
        }
        return rc;
    }

    /**
     * initFields must run first, because it allocates the config object that copyFrameConfig
     * fills. It also sets defaultGain to 0, which the next lines replace with 6.
     */
    public void initSensor() {
        NativeHandle = createHandle();
        initFields();
        defaultExposure = 10;
        defaultGain = 6;
        sensorConfig = new SensorConfig();
        sensorConfig.slaveAddress = StatusCommand;

        bufferConfig = new BufferConfig();
        // Chunk size for bulk reads: 32768 bytes on API level 28 and later, 16384 before.
        bufferConfig.chunkSize = (Build.VERSION.SDK_INT >= 28) ? 32768 : BufferHalfSize;

        // This local FrameConfig shadows the field and only serves as the source for
        // copyFrameConfig, which allocates a 1,400,000-byte raw buffer and 120,000-byte processed
        // and temporary buffers.
        FrameConfig config = new FrameConfig();
        config.brightness = 50;
        config.contrast = 0;
        config.gain = 64;
        config.imageDpi = 500;
        config.rawImage = null;
        config.processedImage = null;
        config.rawWidth = GainThresholdLow;
        config.rawHeight = GainRefB;
        config.imageWidth = BrightnessTargetA;
        config.imageHeight = BrightnessTargetB;
        copyFrameConfig(config);

        hasFlag = true;
        driverReady = false;
        captureReady = false;
    }

    /**
     * Resets all driver state to defaults: zeroed 101-entry tables, an 80-byte curve, auto
     * exposure on, exposure limiting on, a gain range of 64 to 208, and a new fake detector.
     * imageProcessor is left null until prepareCapture creates it.
     */
    private void initFields() {
        exposureState = new ExposureState();
        exposureState.deviceIndex = -1;
        config = new FrameConfig();
        deviceInfo = new DeviceInfo();

        statusBuffer = new byte[4];
        for (int i = 0; i < 4; i++) {
            statusBuffer[i] = 0;
        }

        exposureTable = new int[ExposureMidThreshold + 1];
        for (int i = 0; i < ExposureMidThreshold + 1; i++) {
            exposureTable[i] = 0;
        }

        brightnessTable = new int[ExposureMidThreshold + 1];
        for (int i = 0; i < ExposureMidThreshold + 1; i++) {
            brightnessTable[i] = 0;
        }

        brightnessCurve = new byte[80];
        isExposureAuto = true;
        ready = true;
        flagB = false;
        defaultExposure = 10;
        defaultGain = 0;
        lastExposureTime = 0;
        fakeDetector = new FakeDetectFdu08();
        imageProcessor = null;
        exposureLevel = OneValue;
        FingerDetected = false;
        AutoExposure = true;
        statusCode = NoError;
        deviceSettings = null;

        UseExposureLimit = true;

        brightnessLow = 64;
        brightnessHigh = 64 + 144;
        FrameReady = true;

        imageHeader = null;
        FrameFlag = false;

        bufferConfig = new BufferConfig();
        bufferConfig.chunkSize = (Build.VERSION.SDK_INT >= 28) ? 32768 : BufferHalfSize;
    }

    /**
     * Each step runs only while rc is NoError: register table, device info, the settings store and
     * native init, window and sizes from the stored header, exposure tables and capture objects,
     * window registers, then the initial exposure. The version-specific register writes run
     * regardless, and their results do not feed rc.
     */
    private long initializeDevice() {
        long rc = initRegisterTable();
        byte[][] commonRegs = new byte[][]{
                new byte[]{-2, 0},
                new byte[]{8, 32},
                new byte[]{-9, 29},
                new byte[]{-8, -126},
                new byte[]{-6, 48}
        };

        // firmware 0x1000 takes only the first two registers, newer firmware takes all of them
        long version = exposureState.version;
        if (version == 4096L) {
            writeRegister(commonRegs[0][0], commonRegs[0][1]);
            writeRegister(commonRegs[1][0], commonRegs[1][1]);
        } else if (version >= 4097L) {
            for (byte[] reg : commonRegs) {
                writeRegister(reg[0], reg[1]);
            }
        }

        if (rc == NoError) {
            getDeviceInfo(deviceInfo);
        }

        if (rc == NoError) {
            // createImageProcessor only builds the settings store that jniInitDevice reads next;
            // its own return value is not kept, because rc comes from jniInitDevice.
            createImageProcessor();
            rc = jniInitDevice(deviceSettings.getBuffer(),
                    config.deviceType, config.imageDpi, config.contrast, config.brightness,
                    config.exposure, config.gain, config.windowX, config.windowY,
                    config.rawSize, config.rawWidth, config.rawHeight, config.imageSize,
                    config.imageWidth, config.imageHeight, config.reserved1, config.reserved2);
            if (rc == NoError) {
                // Replaces the window and raw dimensions with the values stored for this device,
                // so setWindowFromFrame later writes the stored window.
                loadFrameConfig(deviceSettings.getData());
                onFrameReady(deviceSettings.getData());
            }
        }

        if (rc == NoError) {
            rc = prepareCapture();
        }
        if (rc == NoError) {
            rc = setWindowFromFrame();
        }
        if (rc == NoError) {
            onFrameDone();
        }
        if (rc == NoError) {
            // Runs last, because it indexes exposureTable, which prepareCapture fills through
            // adjustExposure.
            applyExposureSequence();
        }
        return rc;
    }

    public long createHandle() {
        return jniIsensor_Create();
    }

    @Override
    public long getStatusCode() {
        return getInitStatus();
    }

    @Override
    public long sendBlock(int index, byte[] buffer, int lengthOrMode, boolean flag) {
        return readBlockedImage(index, buffer, lengthOrMode, flag);
    }

    @Override
    public long receiveBlock(byte[] data, int length, boolean flag) {
        return readBlockedImage(0, data, length, flag);
    }

    /**
     * Host-to-device vendor request 3 when flag is set and 1 otherwise, with no data; any nonzero
     * result maps to 2.
     */
    protected long sendModeCommand(boolean flag) {
        int modeIndex = flag ? 3 : 1;
        long rc = getUsbHost().controlTransfer(64, modeIndex,
                0, 0, null, 0);

        return rc != 0 ? 2 : 0;
    }

    /**
     * Builds the settings store for this device's serial number and loads the current record;
     * success maps to 0 and failure to 2.
     */
    private long createImageProcessor() {
        deviceSettings = new FingerprintStore(this, deviceInfo.serialNumber, getContext());
        boolean[] status = new boolean[1];
        status[0] = false;
        return deviceSettings.loadCurrent(status) ? 0 : 2;
    }

    /**
     * Writes the window registers, then issues the getInitStatus request and drops its result.
     */
    public void setWindowAndReset(int x, int y, int width, int height) {
        setWindowRegister(x, y, width, height);
        getStatusCode();
    }

    private int computeWindowX(int windowX, int windowW, int halfW) {
        return windowX + halfW;
    }

    private int computeWindowY(int windowY, int windowH, int halfH) {
        // Measures the window from the far end of a 1000-row span. For windowY 100, windowH 300
        // and halfH 150: 1000 - 400 + 150 = 750.
        return ExposureLimitMid - (windowY + windowH) + halfH;
    }

    /**
     * Each 16-bit value is split high byte then low byte across a register pair: y into 9/10, x
     * into 11/12, height+4 into 13/14, width+8 into 15/16, height+1 into 149/150 and width into
     * 151/152. After 3 is written to register 254, width goes to 67 (high) and 66 (low). For width
     * 1400 (0x578) that gives 5 and 120. writeRegister keeps only the low 8 bits of each value.
     */
    void setWindowRegister(int x, int y, int width, int height) {
        String logMsg = "SetWindowRegister() x=" + x + ",y=" + y + ",width=" + width + ",height=" + height;
        DriverLog.logDebug(LogTag, logMsg);

        int endCol = width + 8;
        int endRow = height + 4;
        int startRow = height + 1;

        writeRegister(0xfe, 0);
        writeRegister(9, (y >> 8));
        writeRegister(10, (y & 0xFF));

        writeRegister(11, (x >> 8));
        writeRegister(12, (x & 0xFF));

        writeRegister(13, (endRow >> 8));
        writeRegister(14, (endRow & 0xFF));

        writeRegister(15, (endCol >> 8));
        writeRegister(16, (endCol & 0xFF));

        writeRegister(149, (startRow >> 8));
        writeRegister(150, (startRow & 0xFF));

        writeRegister(151, (width >> 8));
        writeRegister(152, (width & 0xFF));

        writeRegister(254, 3);
        writeRegister(67, (width >> 8));
        writeRegister(66, (width & 0xFF));
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Writes register 254 = 2, then register 208 = controlByte, stopping at the first failed
     * write. The negative table entries work because writeRegister masks the index with 0xFF: -2
     * becomes 254 and -48 becomes 208.
     */
    private long handle(byte controlByte) {
        byte[][] params = new byte[2][2];
        params[0][0] = -2;
        params[0][1] = 2;
        params[1][0] = -48;
        params[1][1] = controlByte;

        long writeStatus = NoError;
        int length = params.length;
        for (int i = 0; i < length; i++) {
            writeStatus = writeRegister(params[i][0], (int) params[i][1]);
            if (writeStatus != NoError) {
                break;
            }
        }
        return writeStatus;
    }

    private long resetFrameIndex() {
        // Sets statusCode to 61 and returns it; no register is touched.
        long rc = 61L;
        statusCode = rc;
        return rc;
    }

    private long resetGain() {
        // Writes 64 through handle; adjustGainForIndex and setExposureAndGain use this as the base
        // gain.
        return setGainFromByte((byte) 64);
    }

    private long setGainFromByte(byte controlByte) {
        return handle(controlByte);
    }

    /**
     * config.brightness must be 0..100 to index the 101-entry table; values below 50 use the entry
     * at 50. setExposure first goes through setExposureAndGain, which can clamp or replace the
     * value, and setExposureRegisters then writes the table entry directly. Register 50 is written
     * twice with config.gain. The method returns 0 whatever the writes return.
     */
    private long applyExposureSequence() {
        int frameIndex = this.config.brightness;
        long expoResult = 0;
        expoResult = frameIndex >= 50 ? this.exposureTable[frameIndex] : this.exposureTable[50];

        int val = this.config.gain;
        setExposure(frameIndex, false);
        applyFrameIndex(val);
        setExposureRegisters(expoResult, true);
        setGainIndex(val, true);

        return 0;
    }

    /**
     * Host-to-device vendor request 34 with the slave address (55) as value, the low 8 bits of
     * index as index, and one data byte holding the low 8 bits of value. statusCode is set to 2
     * first and is then overwritten with the raw transfer result, which is returned without being
     * mapped to 51.
     */
    private long writeRegister(int index, int value) {
        long rc = 2;
        statusCode = rc;
        byte[] buffer = new byte[4];
        buffer[0] = (byte) value;
        rc = getUsbHost().controlTransfer(64, 34,
                sensorConfig.slaveAddress, index & 0xFF, buffer,
                1);
        statusCode = rc;
        return rc;
    }

    /**
     * Reads 4 bytes into a scratch buffer and copies them only on success, so outputBuffer keeps
     * its old contents on failure and must hold at least 4 bytes.
     */
    private long readStatus(byte[] outputBuffer) {
        byte[] buffer = new byte[5];
        long readResult = readFlagData(buffer, false);

        if (readResult == NoError) {
            for (int i = 0; i < 4; i++) {
                outputBuffer[i] = buffer[i];
            }
        }
        return readResult;
    }

    private long readStatusBuffer() {
        return readStatus(statusBuffer);
    }

    /**
     * Scans indices 0 to 100 for the first exposure entry of 1200 or less, returning that entry
     * and storing its index. For a table starting {1500, 1300, 1100} the result is 1100 with index
     * 2. If no entry qualifies, the index is -1 and the entry at 50 is returned. Any value already
     * in indexHolder is overwritten.
     */
    private long findBrightnessIndex(int[] indexHolder) {
        long brightness = exposureTable[50];
        int index = -1;
        int i = 0;
        while (true) {
            if (i > ExposureMidThreshold) {
                break;
            }
            if (ExposureCap >= exposureTable[i]) {
                index = i;
                brightness = exposureTable[i];
                break;
            }
            i++;
        }
        indexHolder[0] = index;
        return brightness;
    }

    /**
     * A stored tailCode of 64 or more becomes the gain and the low end of the brightness curve.
     * The byte cast makes values above 127 negative, so 200 becomes -56. The curve and the
     * exposure tables are built before the fake detector, which receives the same defaults.
     * imageProcessor is created only if it is still null.
     */
    private long prepareCapture() {
        long rc = 0;

        if (deviceSettings.getData().tailCode >= 64) {
            this.config.gain = deviceSettings.getData().tailCode;
            brightnessLow = (byte) deviceSettings.getData().tailCode;
        }
        buildBrightnessCurve();
        rc = adjustExposure(defaultExposure, defaultGain);
        if (rc == NoError) {
            rc = fakeDetector.initialize(this,
                    defaultExposure, defaultGain,
                    this.config.imageWidth, this.config.imageHeight,
                    exposureLevel, this.deviceInfo.serialNumber,
                    false);

        }

        if (rc == NoError && imageProcessor == null) {
            imageProcessor = new SmartCapture4Driver(fakeDetector,
                    imageHeader, getContext());
        }

        return rc;
    }

    /**
     * rangeHolder[0] is the index found by findBrightnessIndex. At or above it the gain resets to
     * 64. Below it the gain rises linearly toward 208 with integer math: max 50 and index 20 give
     * 64 + 30*144/50 = 150. The byte cast to -106 still sends the bit pattern of 150.
     */
    void adjustGainForIndex(int exposureIndex, int[] rangeHolder) {
        int maxIndex = rangeHolder[0];

        if (exposureIndex >= maxIndex) {
            resetGain();
        } else {
            byte gainByte = (byte) (64 + (maxIndex - exposureIndex) * 144 / maxIndex);
            setGainFromByte(gainByte);
        }
    }

    /**
     * Sends host-to-device request 8 when useModifier is set and device-to-host request 9
     * otherwise, both at index 0x1c24. The raw result is stored in statusCode.
     */
    private long readRaw(byte[] outputBuffer, int length, boolean useModifier) {
        int requestType;
        int requestValue;
        int index;

        if (useModifier) {
            requestType = 64;
            requestValue = 8;

        } else {
            requestType = 192;

            requestValue = 9;
        }

        index = 0x1c24;

        statusCode = getUsbHost().controlTransfer(requestType, requestValue,
                0, index, outputBuffer,
                length);
        return statusCode;
    }

    private long setFrameIndex(int index) {
        statusCode = applyFrameIndex(index);
        return statusCode;
    }

    /**
     * Writes register 50 and records the value in config.gain only when the write succeeds.
     */
    private long applyFrameIndex(int value) {
        long result = setGainIndex(value, true);
        if (result == NoError) {
            this.config.gain = value;
        }
        return result;
    }

    /**
     * Copies every scalar field, then recomputes imageSize and rawSize from the dimensions,
     * overriding the copied sizes. It allocates new buffers: 300 x 400 gives 120,000-byte
     * processed and temporary images, and 1400 x 1000 gives a 1,400,000-byte raw image. A null
     * source returns 3 and changes nothing.
     */
    private long copyFrameConfig(FrameConfig source) {
        if (source == null) {
            return 3;
        }

        FrameConfig target = this.config;
        target.deviceType = source.deviceType;
        target.imageDpi = source.imageDpi;
        target.contrast = source.contrast;
        target.brightness = source.brightness;
        target.exposure = source.exposure;
        target.gain = source.gain;
        target.windowX = source.windowX;
        target.windowY = source.windowY;
        target.rawSize = source.rawSize;
        target.rawWidth = source.rawWidth;
        target.rawHeight = source.rawHeight;
        target.imageSize = source.imageSize;
        target.imageWidth = source.imageWidth;
        target.imageHeight = source.imageHeight;
        target.reserved1 = source.reserved1;
        target.reserved2 = source.reserved2;

        int totalSize = target.imageWidth * target.imageHeight;
        target.imageSize = totalSize;

        target.processedImage = new byte[totalSize];
        target.tempImage = new byte[totalSize];

        int bufferSize = target.rawWidth * target.rawHeight;
        target.rawSize = bufferSize;
        target.rawImage = new byte[bufferSize];

        return NoError;
    }

    private void onFrameReady(FingerprintStore.DeviceData data) {}

    /**
     * Only rawSize is recomputed; rawImage keeps the size allocated by copyFrameConfig, so the
     * stored width times height must not exceed it.
     */
    private void loadFrameConfig(FingerprintStore.DeviceData data) {
        this.config.windowX = data.header.x;
        this.config.windowY = data.header.y;
        this.config.rawWidth = data.header.width;
        this.config.rawHeight = data.header.height;

        int totalSize = this.config.rawWidth * this.config.rawHeight;
        this.config.rawSize = totalSize;
    }

    /**
     * Fills 80 entries evenly from just above brightnessLow up to brightnessHigh. With 64 and 208
     * the step is 1.8, entry 0 is 65.8, truncated to 65, and entry 79 is 208, stored as the byte
     * -48.
     */
    private void buildBrightnessCurve() {
        float step = (float) (brightnessHigh - brightnessLow) / 80;
        int i = ZeroStart2;
        int j = OneValue;
        while (i < 80) {
            brightnessCurve[i] = (byte) (brightnessLow + j * step);
            i++;
            j++;
        }
    }

    void onFrameDone() {}

    /**
     * After writing 0 to register 254, it puts bits 8 to 12 of the level into register 3 and the
     * low byte into register 4. It stops at the first failed write. For 1200 (0x4B0) that gives 4
     * and 176, and levels above 8191 lose their upper bits.
     */
    private long setExposureRegisters(long levelRequested, boolean cachedState) {
        int level = (int) levelRequested;
        long writeResult = NoError;

        writeResult = writeRegister(254, 0);
        if (writeResult != NoError) {
            return writeResult;
        }

        int registerValue = (level >> 8) & 0x1f;
        writeResult = writeRegister(3, registerValue);
        if (writeResult != NoError) {
            return writeResult;
        }

        registerValue = level & 0xff;
        writeResult = writeRegister(4, registerValue);
        return writeResult;
    }

    private long setGainRegister(int gainRequested) {
        return writeRegister(50, (byte) (gainRequested & 0xff));
    }

    /**
     * Writes register 50 whatever applyRegister is.
     */
    private long setGainIndex(int index, boolean applyRegister) {
        return setGainRegister(index);
    }

    @Override
    public long stopCapture() {
        if (getUsbHost() == null) {
            return 2;
        } else {
            initDeviceInternal(false);
            getUsbHost().close();
            statusCode = NoError;
        }

        return NoError;
    }

    private long initRegisterTable() {
        return initRegisters();
    }

    /**
     * Writes a fixed table and always returns NoError, whatever each write returns. Writes to
     * register 254 separate the groups, and some register numbers (149, 176, 198, 208) are written
     * again with other values after a different 254 value, so the order must be kept.
     */
    private long initRegisters() {
        this.writeRegister(0xFE, 0xF0);
        this.writeRegister(0xFE, 0xF0);
        this.writeRegister(0xFE, 0xF0);
        writeRegister(252, 6);
        writeRegister(247, 31);
        writeRegister(248, 137);
        writeRegister(250, 64);
        writeRegister(249, 254);

        writeRegister(254, 0);
        writeRegister(3, 4);
        writeRegister(4, 0);
        writeRegister(9, 1);
        writeRegister(10, 24);
        writeRegister(11, 0);
        writeRegister(12, 130);
        writeRegister(13, 3);
        writeRegister(14, 148);
        writeRegister(15, 5);
        writeRegister(16, 38);
        writeRegister(176, 64);
        writeRegister(18, 46);
        writeRegister(23, 20);
        writeRegister(24, 34);
        writeRegister(25, 14);
        writeRegister(26, 1);
        writeRegister(27, 75);
        writeRegister(28, 7);
        writeRegister(29, 16);
        writeRegister(30, 136);
        writeRegister(31, 120);
        writeRegister(32, 3);
        writeRegister(33, 64);
        writeRegister(34, 160);
        writeRegister(36, 0);
        writeRegister(45, 96);
        writeRegister(48, 1);
        writeRegister(49, 144);
        writeRegister(51, 6);
        writeRegister(52, 1);
        writeRegister(128, 23);
        writeRegister(132, 23);
        writeRegister(134, 2);
        writeRegister(137, 3);
        writeRegister(144, 1);
        writeRegister(149, 3);
        writeRegister(150, 132);
        writeRegister(151, 5);
        writeRegister(152, 20);
        writeRegister(254, 3);
        writeRegister(67, 5);
        writeRegister(66, 20);
        writeRegister(254, 2);
        writeRegister(144, 108);
        writeRegister(145, 3);
        writeRegister(146, 203);
        writeRegister(148, 51);
        writeRegister(149, 132);
        writeRegister(151, 101);
        writeRegister(162, 17);
        writeRegister(254, 0);
        writeRegister(254, 0);
        writeRegister(198, 32);
        writeRegister(199, 43);
        writeRegister(254, 2);
        writeRegister(208, 64);
        writeRegister(209, 80);
        writeRegister(210, 80);
        writeRegister(211, 63);
        writeRegister(254, 1);
        writeRegister(194, 20);
        writeRegister(195, 13);
        writeRegister(196, 12);
        writeRegister(200, 21);
        writeRegister(201, 13);
        writeRegister(202, 10);
        writeRegister(188, 36);
        writeRegister(189, 16);
        writeRegister(190, 11);
        writeRegister(182, 37);
        writeRegister(183, 22);
        writeRegister(184, 21);
        writeRegister(197, 0);
        writeRegister(198, 0);
        writeRegister(199, 0);
        writeRegister(203, 0);
        writeRegister(204, 0);
        writeRegister(205, 0);
        writeRegister(191, 7);
        writeRegister(192, 0);
        writeRegister(193, 0);
        writeRegister(185, 0);
        writeRegister(186, 0);
        writeRegister(187, 0);
        writeRegister(170, 1);
        writeRegister(171, 1);
        writeRegister(172, 0);
        writeRegister(173, 5);
        writeRegister(174, 6);
        writeRegister(175, 14);
        writeRegister(176, 11);
        writeRegister(177, 7);
        writeRegister(178, 6);
        writeRegister(179, 23);
        writeRegister(180, 14);
        writeRegister(181, 14);
        writeRegister(208, 9);
        writeRegister(209, 0);
        writeRegister(210, 0);
        writeRegister(214, 8);
        writeRegister(215, 0);
        writeRegister(216, 0);
        writeRegister(217, 0);
        writeRegister(218, 0);
        writeRegister(219, 0);
        writeRegister(211, 10);
        writeRegister(212, 0);
        writeRegister(213, 0);
        writeRegister(164, 0);
        writeRegister(165, 0);
        writeRegister(166, 119);
        writeRegister(167, 119);
        writeRegister(168, 119);
        writeRegister(169, 119);
        writeRegister(161, 128);
        writeRegister(162, 128);
        writeRegister(254, 1);
        writeRegister(223, 13);
        writeRegister(220, 37);
        writeRegister(221, 48);
        writeRegister(224, 119);
        writeRegister(225, 128);
        writeRegister(226, 119);
        writeRegister(227, 144);
        writeRegister(230, 144);
        writeRegister(231, 160);
        writeRegister(232, 144);
        writeRegister(233, 160);
        writeRegister(254, 0);
        writeRegister(242, 15);
        writeRegister(254, 0);
        writeRegister(5, 1);
        writeRegister(6, 24);

        return NoError;
    }

    @Override
    public long getDeviceInfo(DeviceInfo infoHolder) {
        infoHolder.sensorId = 957;
        infoHolder.port = 0;
        infoHolder.imageWidth = this.config.imageWidth;
        infoHolder.imageHeight = this.config.imageHeight;
        infoHolder.contrast = this.config.contrast;
        infoHolder.brightness = this.config.brightness;
        infoHolder.gain = this.config.gain;
        infoHolder.imageDpi = (int) this.config.imageDpi;

        DeviceSettings deviceSettings = new DeviceSettings();
        long rc = readInfoBlock(deviceSettings);
        long result;
        if (rc == NoError) {
            infoHolder.productId = deviceSettings.productId;
        }
        result = readSerial(infoHolder.serialNumber);

        infoHolder.deviceId = 0;
        return result;
    }

    private long getExposureEntry(int index) {
        // index must be 0..100, the range of the 101-entry table.
        return exposureTable[index];
    }

    @Override
    public long setExposureAndGain(long rawValue, long depthOrGain) {
        long result = 0;
        if (this.UseExposureLimit) {
            // The starting value (15*10/3 = 50) is overwritten by findBrightnessIndex before it is
            // read.
            int[] indexHolder = new int[] { ExposureStepCount * 10 / 3 };
            long exposure = findBrightnessIndex(indexHolder);
            if (rawValue <= exposure) {
                exposure = rawValue;
            }
            adjustGainForIndex(currentIndex, indexHolder);
            if (currentIndex <= 10) {
                exposure = brightnessTable[currentIndex];
                resetGain();
            } else if (exposure > 1200) {
                exposure = 1200;
            }
            result = setExposureValue(exposure);
        }
        if (result == NoError) {
            this.config.exposure = rawValue;
            result = jniSetExposure(rawValue, depthOrGain);
        }
        return result;
    }

    public long setExposureAlias(long exposure, long gain) {
        return setExposureAndGain(exposure, gain);
    }

    /**
     * setExposureValue, setGainValue and writeExposureValue form a chain that ends in
     * setExposureRegisters, so despite the names they write the exposure registers 3 and 4, not
     * the gain register.
     */
    private long setExposureValue(long rawValue) {
        return setGainValue(rawValue);
    }

    private long setGainValue(long rawValue) {
        return writeExposureValue(rawValue);
    }

    private long writeExposureValue(long rawValue) {
        return setExposureRegisters(rawValue, true);
    }

    @Override
    public long readFingerData(byte[] outputBuffer) {
        long ret = 0;

        ret = readFrameWithFlags(outputBuffer, AutoExposure);
        if (ret == 62) {
            for (int i = 0; i < outputBuffer.length; i++) {
                outputBuffer[i] = (byte) 0xFF;
            }
        }
        statusCode = ret;
        return ret;
    }

    @Override
    public long captureFingerData(byte[] outputBuffer, long timeout, long unused, long quality) {
        long ret = 0;

        ret = captureWithQuality(outputBuffer, timeout, unused, quality, AutoExposure);
        return ret;
    }

    @Override
    public long setExposure(int exposureIndex, boolean modifyGain) {
        long result = 0;
        long exposureValue = getExposureEntry(exposureIndex);
        currentIndex = exposureIndex;
        result = setExposureAndGain(exposureValue, -1);
        if (result == NoError && modifyGain) {
            this.config.brightness = exposureIndex;
        }
        return result;
    }

    @Override
    public void setLedState(byte controlCode, byte value) {
        long ret = 4;
        switch (controlCode) {
            case 0:
                ret = setSensorMode(value);
                break;

            case 1:
            case 6:
            case 7:
            case 8:
                ret = NoError;
                break;

            case 2:
            case 3:
            case 4:
                break;
            case 5:
                if (value != 0) {
                    AutoExposure = true;
                } else {
                    AutoExposure = false;
                }
                ret = NoError;
                break;

            case 20:
                ret = NoError;
                break;
            default:
                ret = 3;
                break;
        }
        statusCode = ret;
    }

    public long setSensorMode(int index) {
        // Only values above 9 are capped; negative values pass through. The index is forwarded to
        // the sensor driver when one exists and always stored for later captures.
        if (index > 9) {
            index = 9;
        }

        if (sensorHandler != null) {
            sensorHandler.setSelectedIndex(index);
        }

        exposureLevel = index;
        return NoError;
    }

    @Override
    public long openDevice(long flag) {
        long ret = 0;
        int productId = 0;
        if (getUsbHost() != null) {
            ret = getUsbHost().open();

            if (ret == NoError) {
                productId = getUsbHost().getDevice().getProductId();

                if (productId == 8768 || productId == 8736) {
                    exposureState.version = readVersion();
                    exposureState.vendorId = getUsbHost().getDevice().getVendorId();
                    exposureState.productId = getUsbHost().getDevice().getProductId();
                    String assetDir = getContext().getApplicationInfo().nativeLibraryDir;
                    if (productId == 8768) {
                        sensorHandler = new Hu20aDriver(assetDir);
                    } else {
                        sensorHandler = new Hu20apDriver(assetDir);
                    }

                    if (sensorHandler != null) {
                        driverReady = true;
                        setSensorMode(exposureLevel);
                    } else {
                        driverReady = false;
                    }
                    ret = initializeDevice();

                    if (ret != NoError) {
                        stopCapture();
                    }

                } else {
                    ret = 61;
                }
            }
        } else {
            ret = 2L;
        }
        statusCode = ret;

        return ret;
    }

    @Override
    public byte getParameter(byte controlCode) {
        byte value = -1;

        switch (controlCode) {
            case 1:
                if (isExposureAuto) {
                    value = 1;
                } else {
                    value = 0;
                }
                break;

            case 5:
                if (AutoExposure) {
                    value = 1;
                } else {
                    value = 0;
                }
                break;

            case 6:
                if (FingerDetected) {
                    value = 1;
                } else {
                    value = 0;
                }
                break;

            default:
                value = -1;
                break;
        }
        return value;
    }

    @Override
    public long getParameter(int controlCode, byte[] dataBuffer) {
        long ret = 3;
        if (null == dataBuffer) {
            return 3L;
        }
        switch (controlCode) {
            case 203:
                if (null != sensorHandler) {
                    dataBuffer[0] = 1;
                } else {
                    dataBuffer[0] = 0;
                }
                ret = NoError;
                break;

            case 204: {
                if (dataBuffer.length != 4) {
                    return 3;
                }
                // Without a sensor driver, -1 is reported (0 for the version in code 205).
                int exp = sensorHandler != null ? sensorHandler.getExposureValue() : -1;
                byte[] bytes = ByteCodec.intToBytes(exp);
                if (bytes.length != 4) {
                    return 2;
                }
                for (int i = 0; i < 4; i++) {
                    dataBuffer[i] = bytes[i];
                }
                ret = NoError;
            }
            break;

            case 205: {
                if (dataBuffer.length != 4) {
                    return 3;
                }
                int ver = sensorHandler != null ? sensorHandler.getVersion() : 0;
                byte[] bytes = ByteCodec.intToBytes(ver);
                if (bytes.length != 4) {
                    return 2;
                }
                for (int i = 0; i < 4; i++) {
                    dataBuffer[i] = bytes[i];
                }
                ret = NoError;
            }
            break;

            case 206: {
                if (dataBuffer.length != 4) {
                    return 3;
                }
                setSensorMode(ByteCodec.bytesToInt(dataBuffer));
                ret = NoError;
            }
            break;

            case 208: {
                if (dataBuffer.length != 8) {
                    return 3;
                }
                double time = sensorHandler != null ? sensorHandler.getCaptureTime() : -1;
                byte[] bytes = ByteCodec.doubleToBytes(time);
                if (bytes.length != 8) {
                    return 2;
                }
                for (int i = 0; i < 8; i++) {
                    dataBuffer[i] = bytes[i];
                }
                ret = NoError;
            }
            break;

            case 207: {
                if (dataBuffer.length != 8) {
                    return 3;
                }
                double time = sensorHandler != null ? sensorHandler.getProcessTime() : -1;
                byte[] bytes = ByteCodec.doubleToBytes(time);
                if (bytes.length != 8) {
                    return 2;
                }
                for (int i = 0; i < 8; i++) {
                    dataBuffer[i] = bytes[i];
                }
                ret = NoError;
            }
            break;

            case 211: {
                if (dataBuffer.length != 4) {
                    return 3;
                }
                int mode = sensorHandler != null ? sensorHandler.getMode() : -1;
                byte[] bytes = ByteCodec.intToBytes(mode);
                if (bytes.length != 4) {
                    return 2;
                }
                for (int i = 0; i < 4; i++) {
                    dataBuffer[i] = bytes[i];
                }
                ret = NoError;
            }
            break;

            case 400:
                // Codes 400 and 401 do a blocked transfer at index 32703 that reads into or writes
                // from the buffer. The first chunk's index argument is 32703 + 8192 = 40895.
                // NoError is reported whatever the transfer returns.
                sendBlock(32703, dataBuffer, dataBuffer.length, false);
                ret = NoError;
                break;

            case 401:
                sendBlock(32703, dataBuffer, dataBuffer.length, true);
                ret = NoError;
                break;

            default:
                break;
        }
        statusCode = ret;

        return ret;
    }

    private long readPixels(byte[] outputBuffer) {
        return readSerial(outputBuffer);
    }

    private long readFrameDefault(byte[] outputBuffer, int length) {
        return readRaw(outputBuffer, length, false);
    }

    /**
     * Captures into config.rawImage, which is converted to gray, then flips it vertically with the
     * native helper and writes it into imageBuffer, either through jniDoModify or by a plain copy.
     * The copy path needs imageBuffer to hold at least rawSize bytes.
     */
    private long processImage(byte[] imageBuffer, boolean useSharpen, boolean useCapture) {
        long status = 0;
        status = captureRaw(config.rawImage, config.rawSize, useSharpen);

        if (status == NoError) {
            IprocUtilUpsideDown(config.rawWidth, config.rawHeight, config.rawImage);

            if (imageBuffer != null) {
                if (useCapture) {
                    jniDoModify(config.rawImage, imageBuffer);
                } else {
                    for (int i = 0; i < config.rawSize; i++) {
                        imageBuffer[i] = config.rawImage[i];
                    }
                }
            }
        }
        return status;
    }

    /**
     * Writes the native default exposure for the given pair, which is 10 and 6 after initSensor,
     * then gets a capture time either as a fixed value or by measuring. It asks native code for a
     * 101-entry range. exposureTable takes the range as is and brightnessTable takes it doubled.
     * If the native call fails, the result is 3. lastExposureTime is stored even on failure.
     */
    private long adjustExposure(int exposure, int gain) {
        long[] timeHolder = {0L};
        long rc = 0;
        int[] arr = new int[ExposureMidThreshold + 1];

        rc = setGainValue(jniBrightnessUtilGetDefaultExposure(exposure, gain));
        if (rc == NoError) {
            // firmware 0x3xxx uses a fixed capture time instead of a measured one
            if ((exposureState.version & 0xf000L) == 0x3000) {
                timeHolder[0] = 60;
            } else {
                rc = measureExposureTime(timeHolder);
            }
        }
        if (rc == NoError) {
            if (jniBrightnessUtilGetBrightnessRange(exposure, gain, (int) timeHolder[0],
                    deviceSettings.getData().imageWidth, arr)) {
                for (int i = 0; i <= ExposureMidThreshold; i++) {
                    exposureTable[i] = arr[i];
                    brightnessTable[i] = arr[i] * 2;
                }
            } else {
                rc = 3L;
            }
        }
        lastExposureTime = timeHolder[0];
        return rc;
    }

    /**
     * Runs two full raw captures and times only the second one, in milliseconds; the status
     * returned is that of the second capture. A null holder gives 3.
     */
    private long measureExposureTime(long[] timeHolder) {
        long status = NoError;
        long captureTime;
        if (timeHolder == null) {
            return 3;
        }

        status = getStatusCode();

        status = captureFrame(config.rawImage, config.rawSize,
                false);

        long begin = System.currentTimeMillis();
        status = captureFrame(config.rawImage, config.rawSize,
                false);

        captureTime = (System.currentTimeMillis() - begin) + NoError;
        captureTime /= 1;
        timeHolder[0] = captureTime;
        return status;
    }

    /**
     * Device-to-host vendor request 22 with 4 bytes. A first byte of 0 means a finger is present
     * and 1 means none. Any other value leaves the caller's flag as it was, and FingerDetected
     * copies that flag either way.
     */
    private long readFingerDetect(boolean[] detectFlag) {
        byte[] buffer = new byte[4];
        long ret = NoError;

        ret = getUsbHost().controlTransfer(192, 22, 0, 0, buffer, buffer.length);
        statusCode = ret;
        if (buffer[0] == 0) {
            detectFlag[0] = true;
        } else if (buffer[0] == 1) {
            detectFlag[0] = false;
        }
        FingerDetected = detectFlag[0];

        return ret;
    }

    @Override
    public long getFingerDetect(boolean[] detectFlag) {
        long rc = 0;
        int idx = 0;

        if (detectFlag == null) {
            rc = 3;
        }

        if (rc == NoError) {
            detectFlag[idx] = FingerDetected;
        }

        return rc;
    }

    @Override
    public long readFingerStatus(boolean[] detectFlag) {
        long rc = readFingerDetect(detectFlag);

        if (rc == NoError) {
            return 0;
        } else {
            return 2;
        }

    }

    /**
     * Brackets the frame transfer with initDeviceInternal(true) and initDeviceInternal(false).
     * Only a successful frame is converted in place from its green channel to gray.
     */
    private long captureRaw(byte[] outputBuffer, long size, boolean modifier) {
        long status = 0;
        initDeviceInternal(true);
        status = captureFrame(outputBuffer, size, modifier);
        initDeviceInternal(false);
        if (status == NoError) {
            Bayer2GrayConvertGreen(config.rawWidth, config.rawHeight, outputBuffer);
        }
        return status;
    }

    /**
     * Each bulk read asks for the smaller of remaining and limit bytes. 1,400,320 bytes at 32768
     * per read take 42 full reads plus one of 24,064 when each read returns what was asked. A
     * negative read count gives 53.
     */
    private long readBlocks(byte[] outputBuffer, int remaining, int limit) {
        byte[] buffer = new byte[limit];
        int offset = 0;
        int bytesRead;

        while (remaining > 0) {
            bytesRead = remaining < limit ? remaining : limit;

            bytesRead = (int) getUsbHost().bulkRead(bytesRead, buffer);
            if (bytesRead < 0) {
                return 53;
            }

            // The read length is rounded up to whole 512-byte blocks; the padding is dropped.
            for (int i = 0; i < bytesRead && offset + i < outputBuffer.length; i++) {
                outputBuffer[offset + i] = buffer[i];
            }
            offset += bytesRead;
            remaining -= bytesRead;
        }
        return NoError;
    }

    /**
     * Single capture with the driver's mode set to exposureLevel, stopped right after;
     * imageProcessor must already exist from prepareCapture.
     */
    public long readFrameWithFlags(byte[] outputBuffer, boolean modifier) {
        imageProcessor.reconfigure(exposureLevel, false);
        long status = imageProcessor.captureImage(sensorHandler, outputBuffer, exposureLevel, config.brightness, config.exposure, true, isExposureAuto, modifier);
        imageProcessor.stopLive();
        return status;
    }

    /**
     * Host-to-device request 8 when write is set and device-to-host request 9 otherwise, at index
     * 0x1c00, always with 4 bytes, so buffer needs at least 4; any nonzero result maps to 51.
     */
    public long readFlagData(byte[] buffer, boolean write) {
        int requestType;
        int requestValue;
        int index;

        long rc = 0;

        if (write) {
            requestType = 64;

            requestValue = 8;

        } else {
            requestType = 192;

            requestValue = 9;

        }

        index = 0x1c00;

        rc = getUsbHost().controlTransfer(requestType, requestValue,
                0, index, buffer, 4);
        if (rc != NoError) {
            rc = 51;
        }
        return rc;
    }

    /**
     * Splits the transfer into control requests of at most 4096 bytes, each with request 8 and an
     * index of 8192 + index + the bytes already done. For length 10000 and index 0 that gives 4096
     * bytes at 8192, 4096 at 12288 and 1808 at 16384. A zero length still sends one empty request.
     * A failed chunk returns 51 with the earlier chunks already moved.
     */
    public long readBlockedImage(int index, byte[] buffer, int length, boolean write) {
        int streamLength = 0;
        int bytesCommitted = 0;
        boolean isTail = false;
        int remaining = length;
        int requestType = write ? 64 : 192;
        int requestValue;
        int scatterCnt;

        // transfer in chunks of at most 4096 bytes
        while (!isTail) {
            requestValue = streamLength + index + BufferBlock;
            if (remaining > 4096) {
                scatterCnt = 4096;
                streamLength += scatterCnt;
                remaining -= scatterCnt;
            } else {
                scatterCnt = remaining;
                streamLength += scatterCnt;
                isTail = true;
            }

            // In both directions the chunk is copied back into buffer; when writing, this rewrites
            // the same bytes.
            byte[] readBuffer = new byte[scatterCnt];
            if (write) {
                for (int i = 0; i < scatterCnt; i++) {
                    readBuffer[i] = buffer[bytesCommitted + i];
                }
            }

            statusCode = getUsbHost()
                    .controlTransfer(requestType, 8, 0,
                            requestValue, readBuffer, readBuffer.length);
            if (statusCode != NoError) {
                return 51L;
            } else {
                for (int i = 0; i < scatterCnt; i++) {
                    buffer[bytesCommitted + i] = readBuffer[i];
                }

                bytesCommitted += scatterCnt;
            }
        }
        return NoError;
    }

    @Override
    public long extractImage(byte[] outputImage, boolean modify, boolean capture, int[] widthHolder, int[] heightHolder, boolean[] modifiedHolder) {
        int width = 0;
        int height = 0;

        if (outputImage == null) {
            return 3;
        }
        if (processImage(config.rawImage, capture, false) != NoError) {
            return 52;
        }
        if (modify) {
            width = config.imageWidth;
            height = config.imageHeight;
            doModify(config.rawImage, outputImage);
        } else {
            width = config.rawWidth;
            height = config.rawHeight;
            int len = config.rawSize > outputImage.length ? outputImage.length : config.rawSize;
            for (int i = 0; i < len; i++) {
                outputImage[i] = config.rawImage[i];
            }
        }
        if (widthHolder != null) {
            widthHolder[0] = width;
        }
        if (heightHolder != null) {
            heightHolder[0] = height;
        }
        if (modifiedHolder != null) {
            modifiedHolder[0] = modify;
        }
        return NoError;
    }

    @Override
    public long processImage(byte[] inputBuffer, boolean modify, int[] widthHolder,  int[] heightHolder, boolean[] flagHolder) {
        long ret = 0;

        ret = extractImage(inputBuffer, modify, false, widthHolder, heightHolder, flagHolder);

        return ret;
    }

    private long doModify(byte[] metadata, byte[] buffer) {
        return jniDoModify(metadata, buffer);
    }

    /**
     * Samples 11 exposures from every tenth table entry (0, 10, up to 100). It allocates room for
     * three images, for example 360,000 bytes when imageSize is 120,000, and stamps the header
     * with the last measured capture time.
     */
    private long prepareImageHeader() {
        int length = SmartCapture4Driver.SmartCapture4Stats.computeBufferSize() + (config.imageSize * 3) - 1;
        imageHeader = new SmartCapture4Driver.SmartCapture4Stats();
        imageHeader.data = new byte[config.imageSize * 3];
        imageHeader.size = length;
        imageHeader.version = 2;
        imageHeader.captureTime = lastExposureTime;
        imageHeader.exposureCount = 11;
        for (int i = 0; i < imageHeader.exposureCount; i++) {
            imageHeader.exposures[i] = exposureTable[i * 10];
        }
        imageHeader.height = this.config.imageHeight;
        imageHeader.width = this.config.imageWidth;
        imageHeader.imageSize = this.config.imageSize;
        imageHeader.frameCount = 3;
        return NoError;
    }

    @Override
    public long close() {
        long rc = NoError;

        stopCapture();
        releaseFrameBuffers();
        releaseResources();
        sensorConfig = null;
        bufferConfig = null;

        rc = jniIsensor_Terminate();
        return rc;
    }

    private void releaseFrameBuffers() {
        if (config != null) {
            config.tempImage = null;
            config.processedImage = null;
            config.rawImage = null;
        }
        System.gc();
    }

    /**
     * The context is kept for the settings store and the native library path that openDevice uses;
     * initSensor then sets up the default frame state.
     */
    public Fdu08ISensor(Context context) {
        setContext(context);
        initSensor();
    }

    private class BufferConfig {
        int chunkSize;
    }

    /**
     * version is read from the device in openDevice and decides which register writes
     * initializeDevice adds and whether adjustExposure measures the capture time.
     */
    private class ExposureState {
        long vendorId;
        long productId;
        long version;
        int deviceIndex;
        byte[] extraData = new byte[16];
    }

    /**
     * Holds the window, the raw and output dimensions and the image buffers; the sizes are
     * recomputed from the dimensions in copyFrameConfig and loadFrameConfig.
     */
    private class FrameConfig {
        int deviceType;
        long imageDpi;
        int contrast;
        int brightness;
        long exposure;
        int gain;
        long windowX;
        long windowY;
        int rawSize;
        int rawWidth;
        int rawHeight;
        byte[] rawImage;
        int imageSize;
        int imageWidth;
        int imageHeight;
        byte[] processedImage;
        byte[] tempImage;
        int reserved1;
        int reserved2;
    }

    private class SensorConfig {
        /**
         * Sent as the value argument of every register write.
         */
        int slaveAddress;
    }

    static {
        // Loads the native library once, when the class is initialized; every native method below
        // depends on it.
        System.loadLibrary("jnisgfdu08");
    }

    private native long jniInitDevice(byte[] settings, int deviceType, long imageDpi, int contrast, int brightness, long exposure, int gain, long windowX, long windowY, int rawSize, int rawWidth, int rawHeight,
                                      int imageSize, int imageWidth, int imageHeight, int reserved1, int reserved2);
    private native long jniSetExposure(long exposure, long gain);

    private native long jniBrightnessUtilGetDefaultExposure(int exposure, int gain);

    /**
     * adjustExposure passes a 101-element array and reads all of it after a true result.
     */
    private native boolean jniBrightnessUtilGetBrightnessRange(int exposure, int gain, int captureTime, int width, int[] range);

    private native void IprocUtilUnsharpMask(int width, int height, byte[] outputImage);

    private native void BlcPixelCompensation(byte[] outputImage, int width, int height, long value);

    private native int IprocUtilCheckImageQuality2(int width, int height, byte[] outputImage);

    private native long jniIsensor_Terminate();

    private native long jniDoModify(byte[] input, byte[] output);

    private native int IprocUtilUpsideDown(int width, int height, byte[] outputImage);

    private native long jniIsensor_Create();

    private native void Bayer2GrayConvertGreen(int width, int height, byte[] buffer);
}
