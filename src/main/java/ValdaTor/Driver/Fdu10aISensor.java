/*
 * Drives a USB fingerprint sensor by combining a native image library with a USB helper object
 * held in usbDevice. The constructor creates the native sensor and sets the default image
 * geometry. setupSensor then opens the USB device, checks its product id and runs startSensor,
 * which writes register tables, loads calibration data, initializes the native layer and builds
 * the exposure, gain and level tables. Image reads pass through readFrameData, which fetches a
 * frame, copies its rows into the raw buffer and converts it to gray; readImage then mirrors the
 * frame and can transform it further. Capture methods delegate to a SmartCapture session, and
 * state is shared through imageConfig and the three tables, so calibration must finish before
 * captureRaw indexes them.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * Sensor driver built on AbstractSensor. It keeps its own image geometry, buffers and calibration
 * tables, and reports each result as a long status, where 0 means success and 2, 3, 51, 52, 53, 54
 * or 61 mark failures.
 */
public class Fdu10aISensor extends AbstractSensor {
    private static final String TAG = "ValdaTor.Driver.Fdu10aISensor";

    /**
     * Number of payload bytes in one serial block; transferBlock doubles it to a 30-byte transfer
     * buffer.
     */
    private static final int BLOCK_COUNT;
    private static final int DEFAULT_GAIN_MIN;
    private static final int DEFAULT_GAIN_MID;
    private static final int DEFAULT_OFFSET;
    private static final int DEFAULT_LEVEL;
    private static final int LEVEL_LIMIT_HIGH;
    /**
     * Minimum firmware gain that prepareCapture accepts as the new gain and base level.
     */
    private static final int LEVEL_START;
    /**
     * Number of entries in levelTable, and the divisor of the level range in buildLevelTable's
     * windowed branch.
     */
    private static final int LEVEL_TABLE_SIZE;
    /**
     * Value stored in the top levelTable entry (index 79), from which buildLevelTable counts down.
     */
    private static final byte BASE_LEVEL_BYTE;
    private static final int MAX_LEVEL;
    /**
     * In findExposureLimit's windowed scan, the first table entry at or below this value becomes
     * the limit.
     */
    private static final int EXPOSURE_MAX;
    /**
     * Exposure threshold used by buildLevelTable's windowed branch to decide where the level steps
     * up.
     */
    private static final int EXPOSURE_LIMIT_FULL;
    /**
     * Exposure threshold used by buildLevelTable's full-frame branch to decide where the level
     * steps up by 2.
     */
    private static final int EXPOSURE_LIMIT_WINDOW;
    private static final int EXPOSURE_LIMIT_LIVE;
    public static final int WINDOW_WIDTH;
    public static final int WINDOW_HEIGHT;
    private static final int EXPOSURE_HIGH;
    private static final int GAIN_HIGH;
    private static final int GAIN_LOW;
    private static final int OFFSET_LOW;
    private static final int THRESHOLD_MID;
    private static final int THRESHOLD_HIGH;
    private static final int ZERO_A;
    private static final int ZERO_B;
    private static final int EXPOSURE_DEFAULT;
    private static final int GAIN_DEFAULT;
    private static final int EXPOSURE_DEFAULT_2;
    private static final int GAIN_DEFAULT_2;
    private static final int RETRY_LIMIT;
    /**
     * Compared with the USB product id in setupSensor, and also used as the transfer address for
     * serial blocks in transferBlock.
     */
    private static final int PRODUCT_ID;
    private static final int PRODUCT_ID_ALT;
    private static final int FINGER_TIMEOUT;
    /**
     * Base transfer address for firmware data; transferFirmware adds the caller's offset to it.
     */
    private static final int FIRMWARE_BASE_ADDRESS;

    /**
     * Created by openUsbDeviceImpl. setSensorPowerState and stopDeviceImpl test it for null, while
     * the other register, frame and block calls expect setupSensor to have run first.
     */
    private com.melrizo.alcamsdk.f_2 usbDevice;
    private DriverLog logger;
    /**
     * Handle returned by jniIsensor_Create when initialize runs.
     */
    public long sensorHandle;
    private UsbInfo deviceInfo;
    /**
     * Set to true in initFields. captureWithQuality measures quality at raw dimensions when it is
     * false, the capture session receives it, and mapByte(1) reports it.
     */
    private boolean ready;
    private ImageConfig imageConfig;
    DeviceInfo sensorInfo;
    /**
     * Passed as the first mode argument to calibrateExposure and to the fake detector's init; set
     * to 19 by both initFields and initialize.
     */
    private int captureMode;
    /**
     * initFields sets it to 0, but initialize then overwrites it with 6, because initFields runs
     * first.
     */
    private int captureSessionIndex;
    byte[] header;
    /**
     * 101 entries, indexed 0..100, that stay zero until calibrateExposure fills them from the
     * native brightness range; captureRaw and buildLevelTable index into it.
     */
    private int[] exposureTable;
    /**
     * Holds each exposureTable entry doubled; calibrateExposure fills it at the same time.
     */
    private int[] gainTable;
    private FakeDetectFdu10a fakeDetector;
    /**
     * Capture mode handed to the capture session. It starts at 1, setCaptureMode keeps it at or
     * below 1, and a value of 0 makes capture calls power the sensor on first.
     */
    private int captureModeValue;
    private SmartCapture captureSession;
    private boolean dumpEnabled;
    private boolean modifyEnabled;
    FirmwareDataManager fingerLoader;
    /**
     * Starts at 64; prepareCapture replaces it with the firmware gain when that gain is at least
     * 64. Only buildLevelTable's windowed branch reads it.
     */
    private int baseLevel;
    private int maxLevel;
    /**
     * 80 bytes indexed by exposureIndex. captureRaw uses the entry as the level for indices below
     * 80 and falls back to 64 above that.
     */
    byte[] levelTable;
    private boolean autoExposure;
    SmartCapture.CaptureState captureListener;
    SensorDriver callback;
    boolean stopRequested;
    boolean pauseRequested;
    /**
     * Exposure table index last given to captureRaw. transferData and readFrameData read it, so it
     * must be set before they run.
     */
    int exposureIndex;
    /**
     * Compared with exposureIndex in readFrameData; when they differ, one stale frame is read and
     * dropped.
     */
    int lastExposureIndex;
    /**
     * Holds 1,400,001 bytes, one more than a 1400 × 1000 frame. readFrameData reads it as rows
     * with a stride of 1400 bytes.
     */
    byte[] frameBuffer;
    boolean useFullArea;
    /**
     * Quality score from IprocUtilCheckImageQuality2 after each capture; readImageStatus sets it
     * to 0 when the capture fails.
     */
    int imageQuality;
    /**
     * Toggled by setLiveMode. isDeviceReady reports it, and readImageStatus does not power the
     * sensor off while it is true.
     */
    boolean liveCapture;

    // Register/value pairs written to the sensor during initialization
    byte[][] initRegisters = {{-2, 0}, {-128, 87}, {-2, 2}, {16, 0}, {17, 0}, {18, 0}, {19, 0}, {20, 0}, {21, 0},
            {22, 0}, {23, 0}, {24, 0}, {25, 12}, {26, 25}, {27, 38}, {28, 51}, {29, 76}, {30, 102}, {31, 127},
            {32, -103}, {33, -78}, {34, -52}, {35, -1}, {36, -1}, {37, -1}, {-2, 0}};

    /**
     * Shared holder for geometry, exposure settings and the raw, image and finger buffers.
     * copyImageConfig copies the scalar fields into it and allocates fresh buffers sized from the
     * dimensions.
     */
    private static class ImageConfig {

        int deviceType;
        long resolution;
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
        byte[] imageBuffer;
        /**
         * Finger mask filled by IprocUtilGetFingerObject and then read by IprocUtilGetFingerArea;
         * it is sized imageWidth × imageHeight.
         */
        byte[] fingerObject;
        byte[] extraBuffer;
        int initFlags;
        int initOption;

        /**
         * Finger bounding box written by readImage and getImageEx from the native finger-area
         * call.
         */
        int fingerLeft;
        int fingerRight;
        int fingerTop;
        int fingerBottom;

        private ImageConfig() {
        }
    }

    /**
     * USB identity record. A deviceIndex of -1 means no device is open; initFields sets it and
     * stopDeviceImpl sets it again.
     */
    private static class UsbInfo {
        long vendorId;
        long productId;
        long version;
        int deviceIndex;
        byte[] buffer = new byte[16];

        private UsbInfo() {
        }
    }

    static {
        // Loaded before any native method can run. If the library is missing, System.loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be initialized.
        System.loadLibrary("jnisgfdu10a");
        BLOCK_COUNT = 15;
        DEFAULT_GAIN_MIN = 100;
        DEFAULT_GAIN_MID = 50;
        DEFAULT_OFFSET = 0;
        DEFAULT_LEVEL = 64;
        LEVEL_LIMIT_HIGH = 208;
        LEVEL_START = 64;
        LEVEL_TABLE_SIZE = 80;
        BASE_LEVEL_BYTE = 64;
        MAX_LEVEL = 208;
        EXPOSURE_MAX = 1200;
        EXPOSURE_LIMIT_FULL = 3100;
        EXPOSURE_LIMIT_WINDOW = 1760;
        EXPOSURE_LIMIT_LIVE = 1100;
        WINDOW_WIDTH = 300;
        WINDOW_HEIGHT = 400;
        EXPOSURE_HIGH = 1400;
        GAIN_HIGH = 1000;
        GAIN_LOW = 100;
        OFFSET_LOW = 200;
        THRESHOLD_MID = 500;
        THRESHOLD_HIGH = 700;
        ZERO_A = 0;
        ZERO_B = 0;
        EXPOSURE_DEFAULT = 1400;
        GAIN_DEFAULT = 1000;
        EXPOSURE_DEFAULT_2 = 1400;
        GAIN_DEFAULT_2 = 1000;
        RETRY_LIMIT = 10;
        PRODUCT_ID = 9472;
        PRODUCT_ID_ALT = 9472;
        FINGER_TIMEOUT = 30;
        FIRMWARE_BASE_ADDRESS = 9502;
    }

    private native boolean jniBrightnessUtilGetBrightnessRange(int i, int i2, int i3, int i4, int[] iArr);

    private native long jniBrightnessUtilGetDefaultExposure(int i, int i2);

    private native long jniDoModify(byte[] data, byte[] output);

    /**
     * Receives the firmware data followed by every ImageConfig scalar, in the order startSensor
     * lists them.
     */
    private native long jniInitDevice(byte[] bArr, int i, long j, int i2, int i3, long j2, int i4, long j3, long j4, int i5, int i6, int i7, int i8, int i9, int i10, int i11, int i12);

    private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

    private native long jniSetExposure(long j, long j2);

    /**
     * Writes the detection result into result[0]. detectFinger uses mode 0 with a captured image;
     * checkLiveFinger uses mode 1 with a null image.
     */
    private native void IprocUtilDetectFingerWithImage(int width, int height, byte[] image, boolean[] result, int mode);

    private native boolean IprocUtilGetFingerObject(int brightness, int width, int height, byte[] image, byte[] fingerObject);

    private native boolean IprocUtilGetFingerArea(int width, int height, byte[] image, byte[] fingerObject, int[] left, int[] right, int[] top, int[] bottom, boolean fullArea);

    private native int IprocUtilCheckImageQuality2(int width, int height, byte[] img);

    private native void Bayer2GrayConvertGreen(int width, int height, byte[] data);

    private native void Bayer2GrayConvertGreenEx(int width, int height, byte[] data);

    private native int IprocUtilSwitchLeftRight(int width, int height, byte[] data);

    /**
     * detectFinger's path through readImage passes the same array as src and dst, so the rotation
     * happens in place.
     */
    private native int IprocUtilRotateLeft90(byte[] src, int width, int height, byte[] dst);


    /**
     * setContext runs before initialize so that the later USB and calibration calls can get the
     * context.
     */
    public Fdu10aISensor(Context context) {
        setContext(context);
        initialize();
    }

    /**
     * initFields must run before copyImageConfig, because copyImageConfig writes into the
     * imageConfig that initFields allocates. The defaults give a raw buffer of 1400 × 1000 =
     * 1,400,000 bytes, which matches frameBuffer's stride, and an image buffer of 500 × 700 =
     * 350,000 bytes.
     */
    public void initialize() {
        sensorHandle = createSensor();
        this.initFields();
        this.captureMode = 19;
        this.captureSessionIndex = 6;

        ImageConfig config = new ImageConfig();
        {
            config.brightness = 50;
            config.contrast = 0;
            // The starting gain is DEFAULT_LEVEL, which is 64, the same value as the bottom of the
            // level range.
            config.gain = DEFAULT_LEVEL;
            config.resolution = 500L;
            config.rawImage = null;
            config.imageBuffer = null;
            // The raw size is set numerically as 1400 × 1000 and the image height as 700, using
            // constants that share these values.
            config.rawWidth = EXPOSURE_HIGH;
            config.rawHeight = GAIN_HIGH;
            config.imageWidth = 500;
            config.imageHeight = THRESHOLD_HIGH;
            this.copyImageConfig(config);
        }

        this.hasFlag = true;
        this.stopRequested = false;
        this.pauseRequested = false;
        this.liveCapture = false;
    }

    public long createSensor() {
        return this.jniIsensor_Create();
    }

    /**
     * Returns 3 for a null source and 0 otherwise. It copies only scalars; imageSize and rawSize
     * from the source are recomputed, and new zero-filled image, finger and raw buffers replace
     * the old ones.
     */
    private long copyImageConfig(ImageConfig source) {
        long rc;
        if (source == null) {
            rc = 3L;
        } else {
            ImageConfig config = this.imageConfig;
            config.deviceType = source.deviceType;
            config.resolution = source.resolution;
            config.contrast = source.contrast;
            config.brightness = source.brightness;
            config.exposure = source.exposure;
            config.gain = source.gain;
            config.windowX = source.windowX;
            config.windowY = source.windowY;
            config.rawSize = source.rawSize;
            config.rawWidth = source.rawWidth;
            config.rawHeight = source.rawHeight;
            config.imageSize = source.imageSize;
            // The chained assignments copy the width and height and keep them in locals for sizing
            // the buffers below.
            int width = config.imageWidth = source.imageWidth;
            int height = config.imageHeight = source.imageHeight;
            config.initFlags = source.initFlags;
            config.initOption = source.initOption;

            // Image buffers are sized from the image dimensions
            int size = width * height;
            config.imageSize = size;
            config.imageBuffer = new byte[size];
            for (int idx = 0; idx < size; idx++) {
                this.imageConfig.imageBuffer[idx] = 0;
            }
            this.imageConfig.fingerObject = new byte[size];
            for (int idx = 0; idx < size; idx++) {
                this.imageConfig.fingerObject[idx] = 0;
            }

            // The raw buffer is sized from the raw sensor dimensions
            ImageConfig rawConfig = this.imageConfig;
            // Derived from the raw dimensions; with the defaults this is 1400 × 1000 = 1,400,000
            // bytes.
            int rawSize = rawConfig.rawWidth * rawConfig.rawHeight;
            rawConfig.rawSize = rawSize;
            rawConfig.rawImage = new byte[rawSize];
            for (int idx = 0; idx < rawSize; idx++) {
                this.imageConfig.rawImage[idx] = 0;
            }
            rc = 0L;
        }
        return rc;
    }

    /**
     * Reads 5 bytes through readSerialNumber and copies the first 4 into buffer, which must hold
     * at least 4 bytes. A nonzero read status is returned as is and nothing is copied.
     */
    private long readSerial3(byte[] buffer) {
        byte[] buf = new byte[5];
        long rc = this.readSerialNumber(buf, false);

        if (rc == 0L) {
            System.arraycopy(buf, 0, buffer, 0, 4);
            return 0L;
        } else {
            return rc;
        }
    }

    /**
     * Returns 0 and leaves serialBuffer unchanged, so readSerial3 copies zeros.
     */
    public long readSerialNumber(byte[] serialBuffer, boolean isBLMode) {
        return 0L;
    }

    /**
     * Returns 3 whether or not result is null; statusCode is set only when result is non-null.
     */
    @Override
    public long queryRegister(int offset, byte[] result) {
        if (result == null) {
            return 3L;
        }
        this.statusCode = 3L;
        return 3L;
    }

    /**
     * Returns 0 without any I/O; setWindow and refresh both depend on this result.
     */
    public long validateDevice() {
        return 0L;
    }

    @Override
    public boolean isDeviceReady() {
        return this.isLiveCapture();
    }

    /**
     * The timeout and reserved values pass through writeBlock into readFull, which ignores them,
     * so this call reduces to readImageStatus with modifyEnabled.
     */
    public long captureImage(byte[] buffer, long timeout, long reserved) {
        return this.writeBlock(buffer, timeout, reserved, 50L);
    }

    /**
     * Clamps minQuality to 0..100, so 150 becomes 100, -5 becomes 0 and 70 stays 70. It then
     * repeats the capture until a successful frame scores at least that quality or timeout
     * milliseconds pass; a timeout gives 54. Dimensions come from getSensorInfo, which also
     * performs a serial read over USB. A timeout of 0 still allows one attempt. The sensor is
     * powered off at the end whatever the outcome.
     */
    public long captureWithQuality(byte[] buffer, long timeout, long reserved, long reserved2, long minQuality, boolean modify) {
        DeviceInfo info = new DeviceInfo();

        long quality = 100L;
        if (minQuality <= 100L) {
            quality = minQuality;
        }

        if (quality < 0L) {
            quality = 0L;
        }

        this.getSensorInfo(info);
        long width = info.imageWidth;
        long height = info.imageHeight;

        if (!ready) {
            width = this.imageConfig.rawWidth;
            height = this.imageConfig.rawHeight;
        }

        // The session mode is set before the power state is chosen, because the power choice
        // depends on captureModeValue.
        this.captureSession.setMode(this.captureModeValue, false);
        // Outside live capture, mode 0 calls setSensorPowerState(true) and any other mode calls it
        // with false.
        if (!this.isLiveCapture()) {
            if (this.captureModeValue == 0) {
                this.setStatusFlag(true);
            } else {
                this.setStatusFlag(false);
            }
        }

        long currentTime = System.currentTimeMillis();
        boolean timedOut = false;
        long result;

        // Capture until the image quality reaches the requested level or the timeout expires
        do {
            result = this.captureSession.capture(null, buffer, this.captureModeValue,
                    this.imageConfig.brightness, this.imageConfig.exposure, false, this.ready, modify);
            // Quality is measured only for successful captures. A successful frame that scores
            // below the threshold does not end the loop; only the timeout does.
            if (result == 0L && (this.imageQuality = IprocUtilCheckImageQuality2((int) width, (int) height, buffer)) >= (int) quality) {
                result = 0L;
                break;
            }
            timedOut = System.currentTimeMillis() - currentTime >= timeout;
        } while (!timedOut);

        this.captureSession.finish();
        // When the loop ends by timeout the result is always 54, even if the last capture returned
        // 0.
        long rc = timedOut ? 54L : result;
        this.initDeviceInternal(false);
        return rc;
    }

    /**
     * Wraps the quality capture in live mode, which makes isDeviceReady report true while it runs,
     * and stores the outcome in statusCode. The results of setLiveMode are ignored.
     */
    public long captureSharpness(byte[] buffer, long timeout, long reserved, long reserved2, long minQuality) {
        this.setLiveMode(true);
        long rc = this.captureWithQuality(buffer, timeout, reserved, reserved2, minQuality, this.modifyEnabled);
        this.setLiveMode(false);
        this.statusCode = rc;
        return this.statusCode;
    }

    /**
     * Treats brightness as the exposure table index and gain as the level. An index below 50 uses
     * exposureTable[50]; with the default brightness of 50 that is also index 50. An index above
     * 100 would overrun the table. The steps, including captureRaw, are not checked, so this
     * method returns 0 even when a step fails.
     */
    private long applyCurrentSettings() {
        ImageConfig cfg = this.imageConfig;

        int exposureLevel = cfg.gain;
        int exposureIdx = cfg.brightness;

        long exposureVal;
        if (exposureIdx < 50) {
            exposureVal = (long) this.exposureTable[50];
        } else {
            exposureVal = (long) this.exposureTable[exposureIdx];
        }

        // captureRaw is called with flag false so that brightness is not rewritten; it sets
        // exposureIndex and sends the exposure first.
        this.captureRaw(exposureIdx, false);
        this.setFrameExposure(exposureLevel);
        this.applyExposureRegisters(exposureVal, true);
        this.setCaptureLevel(exposureLevel, true);
        return 0L;
    }

    private long applyExposure(int exposure) {
        this.statusCode = this.setFrameExposure(exposure);
        return this.statusCode;
    }

    /**
     * Because setLevelRegister returns 0, imageConfig.gain always takes the given offset.
     */
    private long setFrameExposure(int offset) {
        long index = this.setLevelRegister(offset);

        if (index == 0L) {
            this.imageConfig.gain = offset;
            return 0L;
        }

        return index;
    }

    private long applyExposureValue(long exposure) {
        return this.applyExposureRegisters(exposure, true);
    }

    /**
     * Splits a 13-bit exposure across two registers. For 1100 (0x44C), register 3 gets 0x04 and
     * register 4 gets 0x4C; bits above 8191 are dropped by the 0x1F mask. flag is ignored. The
     * first write that fails ends the sequence and its code is returned.
     */
    private long applyExposureRegisters(long exposure, boolean flag) {
        int exposureVal = (int) exposure;

        // Select register page 0
        long rc = this.writeRegister(254, 0);
        if (rc != 0L) {
            return rc;
        }

        // Write exposure high byte
        rc = this.writeRegister(3, exposureVal >> 8 & 0x1F);
        if (rc != 0L) {
            return rc;
        }

        // Write exposure low byte
        return this.writeRegister(4, exposureVal & 0xFF);
    }

    /**
     * Looks up exposureTable[index], which needs index in 0..100, and stores index in
     * exposureIndex before transferData, which reads that field. With auto exposure on, the level
     * from levelTable, or 64 for index 80 and above, is applied even when the transfer failed.
     */
    @Override
    public long captureRaw(int index, boolean flag) {
        long exposureVal = this.getExposureEntry(index);
        // This must precede transferData, which picks its clamping branch and table entry from
        // exposureIndex rather than from the exposure argument.
        this.exposureIndex = index;

        long rc = this.transferData(exposureVal, -1L);

        if (this.autoExposure && this.isFullFrame()) {
            int imageData;
            if (this.exposureIndex >= 80) {
                imageData = 64;
            } else {
                imageData = (int) this.levelTable[this.exposureIndex];
            }

            this.applyExposure(imageData);
        }

        if (rc == 0L) {
            this.refresh();
        }

        if (flag) {
            this.imageConfig.brightness = index;
        }

        return rc;
    }

    /**
     * An index outside 0..100 throws ArrayIndexOutOfBoundsException.
     */
    private long getExposureEntry(int index) {
        return (long) this.exposureTable[index];
    }

    /**
     * The register value depends on the stored exposureIndex. At index 10 or below, the table
     * entry replaces the request, the page-2 register is set to 64 and the value is capped at
     * 8191. Above index 10, full frame caps it at 1100. For example, index 20 with a request of
     * 1500 writes 1100, while imageConfig.exposure and jniSetExposure still receive 1500. The
     * native call runs only if the register write returns 0.
     */
    @Override
    public long transferData(long exposure, long flags) {
        long value;

        if (this.autoExposure) {
            // One-element array that receives the limit index chosen by findExposureLimit.
            int[] exposureLimit = new int[]{50};
            value = this.findExposureLimit(exposureLimit);

            if (!this.isFullFrame()) {
                if (exposure <= value) {
                    value = exposure;
                }
                // In the windowed path the level is raised relative to the limit index before the
                // register write.
                this.adjustExposure(this.exposureIndex, exposureLimit);
            } else {
                value = exposure;
            }
        } else {
            value = exposure;
        }

        if (exposureIndex <= 10) {
            value = this.isFullFrame() ? (long) this.exposureTable[this.exposureIndex] : (long) this.gainTable[this.exposureIndex];

            this.writeExposureRegister((byte) 64);
            if (value > 8191L) {
                value = 8191L;
            }
        } else if (this.isFullFrame()) {
            if (value > 1100L) {
                value = 1100L;
            }
        } else {
            if (value > 1200L) {
                value = 1200L;
            }
        }

        // Goes through setExposureValueInner and applyExposureValue down to
        // applyExposureRegisters.
        long rc = this.setExposureValue(value);
        if (rc == 0L) {
            this.imageConfig.exposure = exposure;
            rc = this.jniSetExposure(exposure, flags);
        }

        return rc;
    }

    /**
     * Returns true, so each check of it takes the full-frame branch.
     */
    private boolean isFullFrame() {
        return true;
    }

    private long setExposureValue(long exposure) {
        return this.setExposureValueInner(exposure);
    }

    /**
     * Writes the chosen index into result[0]. Full frame picks index 50 and returns its entry.
     * Otherwise it returns the first entry at or below 1200; for a table starting 2000, 1150 it
     * gives index 1 and 1150. If no entry qualifies, the index is -1 and the midpoint entry is
     * returned.
     */
    private long findExposureLimit(int[] result) {
        // The table spans 0-100, start at midpoint (50).
        long limit = this.exposureTable[50];

        if (this.isFullFrame()) {
            result[0] = 50;
            return limit;
        }

        // Windowed mode: scan for the first entry not above the maximum exposure.
        for (int idx = 0; idx <= 100; ++idx) {
            if (EXPOSURE_MAX >= this.exposureTable[idx]) {
                result[0] = idx;
                return (long) this.exposureTable[idx];
            }
        }

        result[0] = -1;
        return limit;
    }

    private long setExposureValueInner(long value) {
        return this.applyExposureValue(value);
    }

    /**
     * Returns 0 without writing, so setFrameExposure always succeeds.
     */
    private long setLevelRegister(int level) {
        return 0L;
    }

    /**
     * Returns 0 without writing; applyCurrentSettings ignores the result.
     */
    private long setCaptureLevel(int offset, boolean flag) {
        return 0L;
    }

    private long writeExposureRegister(byte exposureValue) {
        return this.sendRegisterCommand(exposureValue);
    }

    /**
     * Selects page 2 through register 254, then writes value to register (byte) -48, which
     * writeRegister's 0xFF mask turns into 208. It stops at the first failure and returns that
     * code. The page stays at 2 afterwards, which is why applyExposureRegisters and
     * setWindowRegisters select page 0 first.
     */
    private long sendRegisterCommand(byte value) {
        byte[][] initRegs = new byte[][]{{(byte) 254, (byte) 2}, {(byte) -48, value}};
        long resultValue = 0L;
        int iregAddr = 0;

        while (iregAddr < initRegs.length) {

            resultValue = this.writeRegister(initRegs[iregAddr][0], initRegs[iregAddr][1]);
            if (resultValue != 0L) {
                break;
            }

            ++iregAddr;
        }

        return resultValue;
    }

    /**
     * Casts the long window coordinates to int and ignores setWindow's result, so it returns 0.
     */
    private long applyWindowSize() {
        ImageConfig config = this.imageConfig;
        this.setWindow((int) config.windowX, (int) config.windowY, config.rawWidth, config.rawHeight);
        return 0L;
    }

    /**
     * Because this returns 0, startSensor carries on even when register writes fail; statusCode
     * ends up holding the result of the last write.
     */
    private long configureSensor() {
        // Write every register/value pair; failures are not checked.
        int total = this.initRegisters.length;

        for (int index = 0; index < total; ++index) {
            byte[] reg = this.initRegisters[index];
            this.writeRegister(reg[0], reg[1]);
        }

        return 0L;
    }

    /**
     * The register is masked to 0..255 and the value is truncated to one byte, written with a
     * length of 1. A false result from the helper gives 51, which is also stored in statusCode.
     */
    private long writeRegister(int register, int value) {
        byte[] data = new byte[]{(byte) value};
        long result = !usbDevice.F((short) (register & 0xFF), (short) 0x01, data) ? 51 : 0;

        statusCode = result;
        return result;
    }

    /**
     * Writes the position registers; validateDevice returns 0 and its result is not used.
     */
    public void setWindow(int dwWindowX, int dwWindowY, int dwWindowWidth, int dwWindowHeight) {
        setWindowRegisters(dwWindowX, dwWindowY, dwWindowWidth, dwWindowHeight);
        validateDevice();
    }

    /**
     * Writes only the X and Y position, on page 0; width and height are logged but not written.
     * For resetWindow's (100, 200), registers 9 and 10 get 0x00 and 0xC8, and registers 11 and 12
     * get 0x00 and 0x64.
     */
    void setWindowRegisters(int dwWindowX, int dwWindowY, int dwWindowWidth, int dwWindowHeight) {
        DriverLog.debug(TAG, "SetWindowRegister() x=" + dwWindowX + ",y=" + dwWindowY + ",width=" + dwWindowWidth + ",height=" + dwWindowHeight);
        if (!isFullFrame()) return;
        writeRegister(0xFE, 0x00);
        // Write order: Y high, Y low, X high, X low
        writeRegister(0x09, (byte) (dwWindowY >> 8));
        writeRegister(0x0A, (byte) (dwWindowY & 0xFF));
        writeRegister(0x0B, (byte) (dwWindowX >> 8));
        writeRegister(0x0C, (byte) (dwWindowX & 0xFF));
    }

    /**
     * y is not used; the result is x plus margin, so resetWindow gets 0 + 100 = 100.
     */
    private int computeWindowX(int x, int y, int margin) {
        return x + margin;
    }

    /**
     * Computes 1000 − (x + y) + margin; resetWindow's (0, 1000, 200) gives 1000 − 1000 + 200 =
     * 200.
     */
    private int computeWindowY(int x, int y, int margin) {
        return 1000 - (x + y) + margin;
    }

    /**
     * Each step runs only if everything before it returned 0. getSensorInfo fills the serial
     * number that loadCalibration passes on, and loadCalibration creates fingerLoader, which
     * jniInitDevice and prepareCapture both read. After native init, applyWindowRect replaces the
     * window and raw geometry with the firmware values. The results of resetWindow and
     * applyCurrentSettings are ignored.
     */
    private long startSensor() {
        this.resetWindow();

        long result;
        result = this.configureSensor();

        if (result == 0L) {
            this.getSensorInfo(this.sensorInfo);
        }

        if (result == 0L) {
            result = this.loadCalibration();
        }

        if (result == 0L) {
            byte[] fwData = this.fingerLoader.getData();
            ImageConfig config = this.imageConfig;

            result = this.jniInitDevice(fwData,
                    config.deviceType,
                    config.resolution,
                    config.contrast,
                    config.brightness,
                    config.exposure,
                    config.gain,
                    config.windowX,
                    config.windowY,
                    config.rawSize,
                    config.rawWidth,
                    config.rawHeight,
                    config.imageSize,
                    config.imageWidth,
                    config.imageHeight,
                    config.initFlags,
                    config.initOption);

            if (result == 0L) {
                this.applyWindowRect(this.fingerLoader.getFwData());
                this.onCalibrationDone(this.fingerLoader.getFwData());
            }
        }

        if (result == 0L) {
            result = this.prepareCapture();
        }

        if (result == 0L) {
            result = this.applyWindowSize();
        }

        // onCalibrationFailed has no body and is reached only after every earlier step succeeded.
        if (result == 0L) {
            this.onCalibrationFailed();
        }

        if (result == 0L) {
            this.applyCurrentSettings();
        }

        return result;
    }

    private void onCalibrationDone(FirmwareDataManager.FwData data) {
    }

    /**
     * The chained assignments store the firmware rectangle's width and height and multiply them; a
     * 1400 × 1000 rectangle gives a rawSize of 1,400,000.
     */
    private void applyWindowRect(FirmwareDataManager.FwData data) {
        ImageConfig config = this.imageConfig;
        FirmwareDataManager.WindowRect rect = data.window;
        config.windowX = rect.x;
        config.windowY = rect.y;
        config.rawSize = (config.rawWidth = rect.width) * (config.rawHeight = rect.height);
    }

    /**
     * Creates a new FirmwareDataManager on each call, keyed by sensorInfo's serial number. The
     * load's out flag is discarded, and a failed load gives 2.
     */
    private long loadCalibration() {
        this.fingerLoader = new FirmwareDataManager(this, this.sensorInfo.serialNumber, this.getContext());

        boolean result = this.fingerLoader.load(new boolean[1]);
        return result ? 0L : 2L;
    }

    private long stopDevice() {
        return stopDeviceImpl();
    }

    /**
     * Calls U on the helper only when X returns true. It then marks the device as closed with
     * index -1 and returns 0, even when usbDevice is null.
     */
    private long stopDeviceImpl() {
        if (this.usbDevice != null) {
            if (this.usbDevice.X()) {
                this.usbDevice.U();
            }
        }
        this.deviceInfo.deviceIndex = -1;
        return 0;
    }

    private boolean isLiveCapture() {
        return this.liveCapture;
    }

    void onCalibrationFailed() {
    }

    /**
     * Reads a 15-byte serial block, so buffer must hold at least 15 bytes.
     */
    @Override
    protected long readSerial(byte[] buffer) {
        return this.transferBlock(buffer, false);
    }

    /**
     * Turns the sensor on, reads two modified frames into the same buffer, where the second
     * overwrites the first, and turns it off before running mode-0 detection on the image. A
     * detected finger powers the sensor on, and in live capture one more frame is read into
     * frameBuffer. It returns 0 in every case, so the result reaches callers only through
     * detectResult.
     */
    private long detectFinger(boolean[] detectResult) {
        boolean[] output = new boolean[1];
        ImageConfig config = this.imageConfig;
        byte[] imageBuf = new byte[config.imageWidth * config.imageHeight];
        this.setSensorPowerState(false);
        this.setSensorEnabled(true);
        this.readImage(imageBuf, false, true);
        this.readImage(imageBuf, false, true);
        this.setSensorEnabled(false);
        config = this.imageConfig;
        this.IprocUtilDetectFingerWithImage(config.imageWidth, config.imageHeight, imageBuf, output, 0);

        if (detectResult != null) {
            detectResult[0] = output[0];
        }

        if (output[0]) {
            this.initDeviceInternal(true);

            if (this.isLiveCapture()) {
                this.readFrame(this.frameBuffer, 1400000L, false);
            }
        }

        return 0;
    }

    /**
     * Payload bytes sit at the even offsets of a 30-byte buffer: data[0..14] go to buf[0], buf[2]
     * and so on up to buf[28], and the odd bytes stay 0 on write. data needs at least 15 bytes. On
     * a read, data is overwritten from buf before the helper's result is checked, so a failed read
     * still changes data.
     */
    private long transferBlock(byte[] data, boolean isWrite) {
        byte[] buf = new byte[BLOCK_COUNT * 2];

        // Each data byte occupies every second byte of the transfer buffer
        if (isWrite) {
            for (int i = 0; i < BLOCK_COUNT; ++i) {
                buf[i * 2] = data[i];
            }

            boolean result = this.usbDevice.h((short) PRODUCT_ID, (short) (BLOCK_COUNT * 2), buf);
            if (!result) {
                return 51L;
            }
        } else {
            boolean result = this.usbDevice.g((short) PRODUCT_ID, (short) (BLOCK_COUNT * 2), buf);

            for (int i = 0; i < BLOCK_COUNT; ++i) {
                data[i] = buf[i * 2];
            }

            if (!result) {
                return 51L;
            }
        }

        return 0L;
    }

    @Override
    protected long setLedState(boolean on) {
        return 0L;
    }

    /**
     * cmd is ignored; the result is the helper's readiness check.
     */
    @Override
    public long queryInfo(long cmd) {
        return this.checkDeviceReady();
    }

    /**
     * The device index is not used when opening. A device whose product id is not 9472 gives 61,
     * with the helper already open. On success the sensor is switched off; on failure
     * getDeviceInfo powers it down and stops it, and the startSensor code is kept.
     */
    @Override
    public long setupSensor(long command) {
        long result = this.openUsbDevice(this.deviceInfo.deviceIndex);

        if (result == 0L) {
            UsbDevice usbDev = this.getUsbHost().getDevice();

            if (usbDev.getProductId() != PRODUCT_ID) {
                this.statusCode = 61L;
                return this.statusCode;
            }

            this.deviceInfo.version = this.readVersion();
            this.deviceInfo.vendorId = (long) this.getUsbHost().getDevice().getVendorId();
            this.deviceInfo.productId = (long) this.getUsbHost().getDevice().getProductId();

            result = this.startSensor();
            if (result == 0L) {
                this.setSensorEnabled(false);
            } else {
                this.getDeviceInfo();
            }
        }

        this.statusCode = result;
        return result;
    }

    /**
     * A true result from the helper maps to 2 and false maps to 0; callers ignore the value.
     */
    private long setSensorEnabled(boolean enabled) {
        return this.usbDevice.E((byte) (enabled ? 1 : 0)) ? 2L : 0L;
    }

    private long openUsbDevice(long sensorInstance) {
        return openUsbDeviceImpl(sensorInstance);
    }

    /**
     * Wraps the host's current UsbDevice in a new helper with a fresh log; sensorInstance is
     * ignored. Any exception is logged and gives 2.
     */
    private long openUsbDeviceImpl(long sensorInstance) {
        final String TAG = "ValdaTor.Driver.Fdu10aISensor";
        try {
            this.logger = new DriverLog();
            UsbDevice usbdev = this.getUsbHost().getDevice();
            Context context = this.getContext();
            this.usbDevice = new com.melrizo.alcamsdk.f_2(usbdev, context, this.logger);
            this.usbDevice.Z(Boolean.FALSE);
            return 0L;
        } catch (Exception e) {
            DriverLog.error(TAG, e.toString());
            return 2L;
        }
    }

    /**
     * All three numeric arguments are ignored; the capture uses modifyEnabled.
     */
    @Override
    public long writeBlock(byte[] buffer, long length, long position, long offset) {
        return this.readFull(buffer, length, position, offset, this.modifyEnabled);
    }

    /**
     * deviceId, timeout and auxData are not used.
     */
    private long readFull(byte[] buffer, long deviceId, long timeout, long auxData, boolean doModify) {
        return this.readImageStatus(buffer, doModify);
    }

    /**
     * Gives 51 when the helper's e call returns false, and 0 otherwise.
     */
    private long stopFingerDetect() {
        if (!this.usbDevice.e()) {
            return 51L;
        }
        return 0L;
    }

    /**
     * Makes one capture through the session with the driver callback. requireFingerDetect goes in
     * the same argument position where captureWithQuality passes modify. Quality is measured at
     * image dimensions only on success and is 0 otherwise. The sensor is powered off only outside
     * live capture.
     */
    public long readImageStatus(byte[] buffer, boolean requireFingerDetect) {
        this.captureSession.setMode(this.captureModeValue, false);

        if (!this.isLiveCapture()) {
            if (this.captureModeValue == 0) {
                this.setStatusFlag(true);
            } else {
                this.setStatusFlag(false);
            }
        }

        long result;
        result = this.captureSession.capture(this.callback,
                buffer,
                this.captureModeValue,
                this.imageConfig.brightness,
                this.imageConfig.exposure,
                true,
                this.ready,
                requireFingerDetect);
        this.captureSession.finish();

        if (result == 0L) {
            this.imageQuality = this.IprocUtilCheckImageQuality2(this.imageConfig.imageWidth,
                    this.imageConfig.imageHeight,
                    buffer);
        } else {
            this.imageQuality = 0;
        }

        if (!this.isLiveCapture()) {
            this.initDeviceInternal(false);
        }

        return result;
    }

    /**
     * Reads a gray raw frame and mirrors it left to right in place. With modify set, the native
     * transform writes into buffer, which is rotated in place from imageHeight × imageWidth, and
     * the finger mask and bounding box are computed. Without it, rawSize bytes are copied, so
     * buffer must be at least that large. A null buffer only refreshes rawImage.
     */
    private long readImage(byte[] buffer, boolean dump, boolean modify) {
        DriverLog.debug("ValdaTor.Driver.Fdu10aISensor", "ReadImage() bDump=" + dump + "bModify=" + modify);
        ImageConfig config = this.imageConfig;
        long result = this.readFrameData(config.rawImage, config.rawSize, dump);

        if (result == 0L) {
            config = this.imageConfig;
            this.IprocUtilSwitchLeftRight(config.rawWidth, config.rawHeight, config.rawImage);

            if (buffer != null) {
                config = this.imageConfig;
                if (modify) {
                    this.jniDoModify(config.rawImage, buffer);
                    config = this.imageConfig;
                    this.IprocUtilRotateLeft90(buffer, config.imageHeight, config.imageWidth, buffer);
                    config = this.imageConfig;
                    this.IprocUtilGetFingerObject(config.brightness, config.imageWidth, config.imageHeight, buffer, config.fingerObject);
                    DriverLog.debug("ValdaTor.Driver.Fdu10aISensor", "ReadImage() bDump=" + dump + "bModify=" + modify);

                    int[] left = new int[1];
                    int[] right = new int[1];
                    int[] top = new int[1];
                    int[] bottom = new int[1];
                    config = this.imageConfig;
                    this.IprocUtilGetFingerArea(config.imageWidth, config.imageHeight, buffer, config.fingerObject,
                            left, right, top, bottom, this.useFullArea);
                    config = this.imageConfig;
                    config.fingerLeft = left[0];
                    config.fingerRight = right[0];
                    config.fingerTop = top[0];
                    config.fingerBottom = bottom[0];
                } else {
                    int size = config.rawSize;
                    if (size >= 0) {
                        System.arraycopy(config.rawImage, 0, buffer, 0, size);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Drops the image and raw buffers but keeps fingerObject; System.gc is only a request to the
     * runtime.
     */
    private void releaseBuffers() {
        if (this.imageConfig != null) {
            this.imageConfig.imageBuffer = null;
            this.imageConfig.rawImage = null;
        }
        System.gc();
    }

    /**
     * Nulls the shared state that most methods read through imageConfig, so it belongs at the end
     * of teardown. The capture session and fake detector are released before their references are
     * cleared.
     */
    private void releaseResources() {
        this.deviceInfo = null;
        this.imageConfig = null;
        this.sensorInfo = null;
        this.header = null;
        this.exposureTable = null;
        this.levelTable = null;

        if (this.captureSession != null) {
            this.captureSession.release();
        }
        this.captureSession = null;

        if (this.fakeDetector != null) {
            this.fakeDetector.release();
        }
        this.fakeDetector = null;

        System.gc();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Allocates all shared containers with their defaults. The exposure and gain tables stay zero
     * until calibrateExposure runs, and captureSession stays null until prepareCapture. Auto
     * exposure, modify and full-area finger bounds start enabled, and dump starts disabled.
     */
    private void initFields() {
        this.deviceInfo = new UsbInfo();

        this.deviceInfo.deviceIndex = -1;

        this.imageConfig = new ImageConfig();
        this.sensorInfo = new DeviceInfo();

        this.header = new byte[4];

        for (int idx = 0; idx < 4; ++idx) {
            this.header[idx] = 0;
        }

        this.exposureTable = new int[101];

        for (int idx = 0; idx < 101; ++idx) {
            this.exposureTable[idx] = 0;
        }

        this.gainTable = new int[101];

        for (int idx = 0; idx < 101; ++idx) {
            this.gainTable[idx] = 0;
        }

        this.levelTable = new byte[80];
        this.ready = true;
        this.frameBuffer = new byte[1400000 + 1];
        this.captureMode = 19;
        this.captureSessionIndex = 0;

        this.fakeDetector = new FakeDetectFdu10a();

        this.captureSession = null;

        this.captureModeValue = 1;

        this.dumpEnabled = false;
        this.modifyEnabled = true;

        this.statusCode = 0L;

        this.fingerLoader = null;
        this.autoExposure = true;
        this.baseLevel = 64;
        this.maxLevel = 208;
        this.captureListener = null;
        this.exposureIndex = 0;
        this.lastExposureIndex = 0;
        this.useFullArea = true;
    }

    /**
     * A firmware gain of at least 64 becomes the current gain and base level. The level table is
     * built even if calibration fails, but the fake detector and the session are set up only after
     * success. The session is created once and reused on later calls.
     */
    private long prepareCapture() {
        if (this.fingerLoader.getFwData().gain >= LEVEL_START) {
            ImageConfig config = this.imageConfig;
            config.gain = this.fingerLoader.getFwData().gain;
            this.baseLevel = (byte) this.fingerLoader.getFwData().gain;
        }

        long rc = this.calibrateExposure(this.captureMode, this.captureSessionIndex);

        this.buildLevelTable();

        if (rc == 0L) {
            FakeDetect detector = this.fakeDetector;
            rc = detector.init(this,
                    this.captureMode,
                    this.captureSessionIndex,
                    this.imageConfig.imageWidth,
                    this.imageConfig.imageHeight,
                    this.captureModeValue,
                    this.sensorInfo.serialNumber,
                    false);
        }

        if (rc == 0L && this.captureSession == null) {
            this.captureSession = new SmartCapture(this.fakeDetector, this.captureListener, this.getContext());
        }

        return rc;
    }

    // Raises the sensor level when the exposure index is below the limit index.
    void adjustExposure(int value, int[] limits) {
        int limit = limits[0];
        if (value >= limit) {
            this.writeExposureRegister((byte) 64);
        } else {
            this.writeExposureRegister((byte) ((limit - value) * 144 / limit + 64));
        }
    }

    /**
     * Values above 9 are capped at 9, and in full frame anything above 1 becomes 1, so 5 becomes 1
     * and 0 stays 0. Negative values pass through unchanged.
     */
    public long setCaptureMode(int mode) {
        if (mode > 9) {
            mode = 9;
        }

        this.captureModeValue = this.isFullFrame() && mode > 1 ? 1 : mode;
        return 0L;
    }

    @Override
    public long readData(byte[] data) {
        long rc = this.readImageStatus(data, this.modifyEnabled);
        this.statusCode = rc;
        return this.statusCode;
    }

    /**
     * The result of the readiness check is ignored. The window is placed at (100, 200) with a size
     * of 1400 × 1000.
     */
    private long resetWindow() {
        this.checkDeviceReady();
        this.setWindow(computeWindowX(0, 1400, 100),
                computeWindowY(0, 1000, 200),
                1400,
                1000);

        return 0L;
    }

    /**
     * Gives 2 when the helper's G call returns false.
     */
    private long checkDeviceReady() {
        if (!this.usbDevice.G()) {
            return 2L;
        }

        return 0L;
    }

    /**
     * The flag is set regardless of what startFingerDetect or stopFingerDetect return; on enable,
     * the helper check in startFingerDetect runs because check is true.
     */
    private long setLiveMode(boolean enable) {
        if (enable) {
            this.startFingerDetect(false, true);
            this.liveCapture = true;
        } else {
            this.stopFingerDetect();
            this.liveCapture = false;
        }
        return 0L;
    }

    /**
     * Calls l for on and k for off, does nothing when usbDevice is null, and returns 0 in every
     * case.
     */
    private long setSensorPowerState(boolean on) {
        if (this.usbDevice != null) {
            if (on) {
                this.usbDevice.l();
            } else {
                this.usbDevice.k();
            }
        }
        return 0L;
    }

    /**
     * In full frame, size is ignored and rawWidth bytes are copied per row at a 1400-byte stride.
     * For rawWidth 1200, row 3 reads from offset 4200 and writes to offset 3600, so data must hold
     * rawWidth × rawHeight bytes. The result of the dropped frame is not checked, yet
     * lastExposureIndex is updated. The in-place gray conversion runs only after a successful
     * read.
     */
    private long readFrameData(byte[] data, long size, boolean dump) {
        long rc;

        if (this.isFullFrame()) {
            // After the exposure index changes, one frame is read and discarded.
            if (this.lastExposureIndex != this.exposureIndex) {
                this.readFrame(this.frameBuffer, 1400000L, dump);
                this.lastExposureIndex = this.exposureIndex;
            }

            rc = this.readFrame(this.frameBuffer, 1400000L, dump);

            // Copy each row of the 1400-byte-wide frame into the raw image.
            int row = 0;
            while (row < this.imageConfig.rawHeight) {
                if (this.imageConfig.rawWidth >= 0) {
                    System.arraycopy(this.frameBuffer, 1400 * row, data, this.imageConfig.rawWidth * row, this.imageConfig.rawWidth);
                }
                ++row;
            }
        } else {
            rc = this.readFrame(data, size, dump);
        }

        if (rc == 0L) {
            if (this.isFullFrame()) {
                this.Bayer2GrayConvertGreenEx(
                        this.imageConfig.rawWidth,
                        this.imageConfig.rawHeight,
                        data);
            } else {
                this.Bayer2GrayConvertGreen(
                        this.imageConfig.rawWidth,
                        this.imageConfig.rawHeight,
                        data);
            }
        }

        return rc;
    }

    @Override
    public long setStatusFlag(boolean enable) {
        this.statusCode = initDeviceInternal(enable);
        return this.statusCode;
    }

    @Override
    protected long initDeviceInternal(boolean enable) {
        return this.setSensorPowerState(enable);
    }

    /**
     * Power saving is not supported and always returns 61.
     */
    @Override
    protected long setPowerSaving(boolean enable) {
        return 61L;
    }

    public long setExposure(long exposure, long flags) {
        this.statusCode = this.transferData(exposure, flags);
        return this.statusCode;
    }

    /**
     * Gives 3 for a null array; otherwise writes dumpEnabled into flags[0].
     */
    @Override
    public long fillFlags(boolean[] flags) {
        long rc = 0L;

        if (flags == null) {
            rc = 3L;
        }

        if (rc == 0L) {
            flags[0] = this.dumpEnabled;
        }

        return rc;
    }

    private void logData(String label, byte[] data) {
    }

    /**
     * Writes the native default exposure to the registers, then requests a brightness range with
     * an upper bound of 60 and the firmware brightness level. Entry i goes into exposureTable and
     * twice its value into gainTable, so 800 becomes a gain of 1600. A failed range call gives 3;
     * a failed write skips the range and leaves the tables as they were.
     */
    private long calibrateExposure(int cfgModeIndex, int fingerIndex) {
        int[] brightnessRange = new int[101];

        long rc = this.setExposureValueInner(
                this.jniBrightnessUtilGetDefaultExposure(cfgModeIndex, fingerIndex));
        long exposureUpperBound;

        if (rc == 0L) {
            exposureUpperBound = 60L;
        } else {
            exposureUpperBound = 0L;
        }

        if (rc == 0L) {
            boolean _res = this.jniBrightnessUtilGetBrightnessRange(
                    cfgModeIndex,
                    fingerIndex,
                    (int) exposureUpperBound,
                    this.fingerLoader.getFwData().brightnessLevel,
                    brightnessRange);
            if (_res) {
                int i = 0;

                while (i <= 100) {
                    this.exposureTable[i] = brightnessRange[i];
                    this.gainTable[i] = brightnessRange[i] * 2;
                    ++i;
                }
            } else {
                rc = 3L;
            }
        }

        return rc;
    }

    /**
     * In the windowed branch the step is (208 − 64) / 80 = 1.8, so entry 0 gets 65 and entry 79
     * gets 208. In the full-frame branch, if only entries 70..78 reach 1760, entry 78 is 66 and
     * entry 70 is 82, and entries 0..69 all stay at 82.
     */
    private void buildLevelTable() {
        float range = ((float) this.maxLevel - this.baseLevel) / LEVEL_TABLE_SIZE;

        if (!this.isFullFrame()) {
            for (int i = 0, step = 1; i < LEVEL_TABLE_SIZE; ++i, ++step) {
                this.levelTable[i] = (byte) ((float) this.baseLevel + (float) step * range);
            }
            return;
        }

        // Fill from the top down: the level rises by 2 wherever the exposure
        // reaches the limit; the lowest entries repeat entry 11.
        this.levelTable[79] = BASE_LEVEL_BYTE;

        for (int i = 78; i >= 0; i--) {
            if (i <= 10) {
                this.levelTable[i] = this.levelTable[11];
            } else if (isFullFrame()) {
                if ((long) this.exposureTable[i] >= EXPOSURE_LIMIT_WINDOW) {
                    this.levelTable[i] = (byte) (this.levelTable[i + 1] + 2);
                } else {
                    this.levelTable[i] = this.levelTable[i + 1];
                }
            } else {
                if ((long) this.exposureTable[i] >= EXPOSURE_LIMIT_FULL) {
                    this.levelTable[i] = (byte) (this.levelTable[i + 1] + 2);
                } else {
                    this.levelTable[i] = this.levelTable[i + 1];
                }
            }
        }
    }

    @Override
    public long sendBlock(int command, byte[] data, int length, boolean write) {
        return this.transferFirmware(command, data, length, write);
    }

    /**
     * Firmware reads through this path start at offset 0, which is address 9502.
     */
    @Override
    public long receiveBlock(byte[] data, int length, boolean write) {
        return this.transferFirmware(0, data, length, write);
    }

    /**
     * The address is offset plus 9502, cast to short, so offset 16 gives 9518; length is also cast
     * to short. A false result from the helper gives 51, which is stored in statusCode.
     */
    public long transferFirmware(int offset, byte[] data, int length, boolean write) {
        DriverLog.debug("Fdu10aISensor", "Enter vxdWriteFWData() iswrite=" + write);
        DriverLog.debug("Fdu10aISensor", "Enter vxdWriteFWData() length=" + length);
        int intPidIndex = offset + FIRMWARE_BASE_ADDRESS;
        DriverLog.debug("Fdu10aISensor", "Enter vxdWriteFWData() address=" + intPidIndex);

        long result;

        if (write) {
            if (!this.usbDevice.h((short) intPidIndex, (short) length, data)) {
                result = 51L;
            } else {
                result = 0L;
            }
        } else {
            if (!this.usbDevice.g((short) intPidIndex, (short) length, data)) {
                result = 51L;
            } else {
                result = 0L;
            }
        }

        this.statusCode = result;
        return result;
    }

    /**
     * Gives 2 when there is no USB host. Otherwise it powers the sensor off and closes the device,
     * returning stopDevice's 0.
     */
    @Override
    public long getDeviceInfo() {
        long rc;

        if (this.getUsbHost() == null) {
            rc = 2L;
        } else {
            if (this.isFullFrame()) {
                this.initDeviceInternal(false);
            }
            rc = this.stopDevice();
        }

        this.statusCode = rc;
        return rc;
    }

    @Override
    public long refresh() {
        return this.validateDevice();
    }

    /**
     * The device must be stopped while deviceInfo still exists, before releaseResources nulls it;
     * native termination comes last and provides the return value.
     */
    @Override
    public long getImageStatus() {
        this.getDeviceInfo();
        this.releaseBuffers();
        this.releaseResources();

        return this.jniIsensor_Terminate();
    }

    private long doModify(byte[] source, byte[] target) {
        return this.jniDoModify(source, target);
    }

    private long fillRegister(byte[] buffer, int length, boolean flag) {
        this.statusCode = 0L;
        return this.statusCode;
    }

    /**
     * detectFinger returns 0, so this returns 0 and the presence result is delivered only through
     * present.
     */
    @Override
    public long check(boolean[] present) {
        return this.detectFinger(present) != 0L ? 2L : 0L;
    }

    @Override
    public long checkLive(boolean[] live) {
        return this.checkLiveFinger(live) != 0L ? 2L : 0L;
    }

    /**
     * The detection result is delivered only through present. A null array gives 3.
     */
    public long checkFinger(boolean[] present) {
        if (present == null) {
            return 3L;
        }
        this.detectFinger(present);
        return 0L;
    }

    /**
     * Param 20 succeeds without any effect. Param 0 sets the capture mode, so value 5 ends up as
     * 1. Params 1, 7 and 8 succeed without effect, 2 to 4 give 4, 5 and 6 switch modify and dump,
     * and anything else gives 3. Since the method returns nothing, the code is available only
     * through statusCode.
     */
    @Override
    public void setParameter(byte param, byte value) {
        long rc;
        if (param != 20) {
            rc = 4L;
            switch (param) {
                case 0:
                    rc = this.setCaptureMode(value);
                    break;
                case 1:
                case 7:
                case 8:
                    rc = 0L;
                    break;
                case 2:
                case 3:
                case 4:
                    break;
                case 5:
                    this.modifyEnabled = value != 0;
                    rc = 0L;
                    break;
                case 6:
                    this.dumpEnabled = value != 0;
                    rc = 0L;
                    break;
                default:
                    rc = 3L;
                    break;
            }
        } else {
            rc = 0L;
        }
        this.statusCode = rc;
    }

    /**
     * Reads back the ready, modify and dump flags by the same codes setParameter uses; code 0
     * gives 0 and unknown codes give -1.
     */
    @Override
    public byte mapByte(byte value) {
        switch (value) {
            case 0:
                return 0;
            case 1:
                return (byte) (this.ready ? 1 : 0);
            case 5:
                return (byte) (this.modifyEnabled ? 1 : 0);
            case 6:
                return (byte) (this.dumpEnabled ? 1 : 0);
            default:
                return -1;
        }
    }

    /**
     * Fills fixed id 957 and port 0 along with the current geometry and settings. The firmware
     * version is copied only when it can be read, and a 15-byte serial read goes into
     * serialNumber. It returns 0 even when info is null or the serial read fails.
     */
    @Override
    public long getSensorInfo(DeviceInfo info) {
        if (info != null) {
            info.deviceId = 957;
            info.port = 0;
            ImageConfig config = this.imageConfig;
            info.imageWidth = config.imageWidth;
            info.imageHeight = config.imageHeight;
            info.contrast = config.contrast;
            info.brightness = config.brightness;
            info.gain = config.gain;
            info.resolution = (int) config.resolution;
            VersionInfo version = new VersionInfo();
            if (this.getVersionInfo(version) == 0L) {
                info.firmwareVersion = version.firmwareVersion;
            }
            this.readSerial(info.serialNumber);
            info.errorCode = 0;
        }
        this.statusCode = 0L;
        return 0L;
    }

    /**
     * Reads into rawImage itself, so with modify set the transformed image is copied from there,
     * and buffer must hold imageWidth × imageHeight bytes, which is 350,000 for 500 × 700. Without
     * modify, the raw copy is limited to buffer's length, so a 1,000,000-byte buffer gets
     * 1,000,000 of the 1,400,000 bytes. A failed read gives 52, and the output arrays are
     * optional.
     */
    @Override
    public long getImageEx(byte[] buffer, boolean modify, boolean dump, int[] width, int[] height, boolean[] modified) {
        if (buffer == null) {
            return 3L;
        }
        if (this.readImage(this.imageConfig.rawImage, dump, modify) != 0L) {
            return 52L;
        }

        ImageConfig config = this.imageConfig;
        int imageWidth;
        int imageHeight;
        if (modify) {
            imageWidth = config.imageWidth;
            imageHeight = config.imageHeight;
            int size = imageWidth * imageHeight;
            if (size >= 0) {
                System.arraycopy(config.rawImage, 0, buffer, 0, size);
            }
            config = this.imageConfig;
            this.IprocUtilGetFingerObject(config.brightness, config.imageWidth, config.imageHeight, buffer, config.fingerObject);

            int[] left = new int[1];
            int[] right = new int[1];
            int[] top = new int[1];
            int[] bottom = new int[1];
            config = this.imageConfig;
            this.IprocUtilGetFingerArea(config.imageWidth, config.imageHeight, buffer, config.fingerObject,
                    left, right, top, bottom, this.useFullArea);
            config = this.imageConfig;
            config.fingerLeft = left[0];
            config.fingerRight = right[0];
            config.fingerTop = top[0];
            config.fingerBottom = bottom[0];
        } else {
            imageWidth = config.rawWidth;
            imageHeight = config.rawHeight;
            int size = config.rawSize;
            if (buffer.length < size) {
                size = buffer.length;
            }
            if (size >= 0) {
                System.arraycopy(config.rawImage, 0, buffer, 0, size);
            }
        }

        if (width != null) {
            width[0] = imageWidth;
        }
        if (height != null) {
            height[0] = imageHeight;
        }
        if (modified != null) {
            modified[0] = modify;
        }
        return 0L;
    }

    @Override
    public long getImage(byte[] buffer, boolean modify, int[] width, int[] height, boolean[] modified) {
        return this.getImageEx(buffer, modify, false, width, height, modified);
    }

    /**
     * No frame is captured here: mode-1 detection runs with a null image and the result is passed
     * through live. It returns 0 in every case.
     */
    private long checkLiveFinger(boolean[] live) {
        DriverLog.debug("ValdaTor.Driver.Fdu10aISensor", "Enter CheckLiveFingerEx()");
        boolean[] pnResult = new boolean[1];
        DriverLog.debug("ValdaTor.Driver.Fdu10aISensor", "CheckLiveFingerEx() dwImageWidth=" + this.imageConfig.imageWidth + " dwImageHeight=" + this.imageConfig.imageHeight);
        ImageConfig config = this.imageConfig;

        this.IprocUtilDetectFingerWithImage(config.imageWidth, config.imageHeight,
                null, pnResult, 1);

        if (live != null) {
            live[0] = pnResult[0];
        }
        return 0L;
    }

    /**
     * Gives 3 for a null buffer. In either live state, frameBuffer goes to the helper's n call and
     * a false result gives 53; the length and mask arguments are ignored.
     */
    private long readFrame(byte[] frameBuffer, long unused, boolean includeMask) {
        if (frameBuffer == null) {
            return 3L;
        }

        if (!this.liveCapture) {
            if (!this.usbDevice.n(frameBuffer)) {
                return 53L;
            }
        } else {
            if (!this.usbDevice.n(frameBuffer)) {
                return 53L;
            }
        }

        return 0L;
    }

    /**
     * enable is ignored. With check false, no helper call is made and 0 is returned; otherwise a
     * false result from d gives 51.
     */
    private long startFingerDetect(boolean enable, boolean check) {
        if (check && !this.usbDevice.d()) {
            return 51L;
        }

        return 0L;
    }

    /**
     * Gives 3 for a null array; otherwise the live result comes only through live and the return
     * value is 0.
     */
    public long detectFingerCheck(boolean[] live) {
        if (live == null) {
            return 3L;
        }

        this.checkLiveFinger(live);

        return 0L;
    }
}
