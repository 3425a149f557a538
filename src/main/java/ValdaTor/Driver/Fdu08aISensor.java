/*
 * Runs a USB finger-image sensor through the device object in AlcamDevice and a JNI library,
 * serving the AbstractSensor base with open, capture, exposure, finger-detection and flash-block
 * access. The constructor calls initialize, which creates the native sensor and default geometry;
 * queryValue then opens the device, checks its product id and calls initializePipeline.
 * initializePipeline writes startup registers, runs native init, fills the brightness and gain
 * tables and creates the FrameGrabber. Frames arrive through FrameGrabber (captureFrame,
 * captureWithTimeout) or directly (getImageEx to captureImageData to readFrame). Exposure changes
 * pass captureRaw, transferData and applyExposureRegisters down to writeRegister, sharing config,
 * the tables and statusCode; getImageStatus tears everything down.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/*
* The FDU08A Driver
*/

public class Fdu08aISensor extends AbstractSensor {

	private static final int CommandReadA = 55;
	private static final int CommandReadB = 65;
	private static final int CommandReadC = 66;
	private static final int CommandReadD = 67;
	private static final String LogTag = "ValdaTor.Driver.Fdu08aISensor";
	private static final int CommandReadE = 68;
	private static final int ShortDelayMs = 15;
	private static final int CommandReadF = 69;
	private static final int TinyDelayMs = 10;
	private static final int CommandReadG = 70;
	private static final int SmallDelayMs = 20;
	private static final int CommandReadH = 71;
	private static final int DefaultGainLimit = 100;
	private static final int CommandReadI = 72;
	private static final int DefaultExposureLevel = 50;
	private static final int ExposureLimitHigh = 1400;
	private static final int FakeDetectLevelDefault = 0;
	private static final int ExposureLimitLow = 1000;
	private static final int GainOffset = 70;
	private static final int ChunkSize = 10240;
	private static final int BASE_GAIN = 64;
	private static final int ExposureCapMax = 1600;
	private static final int MAX_GAIN = 208;
	private static final int ExposureCapMid = 1200;
	private static final int GainStart = 64;
	private static final int RetryCount = 10;
	private static final int GAIN_STEP_BASE = 80;
	private static final int FrameBufferSize = 8192;
	private static final byte DefaultGainByte = 64;
	private static final int FrameDataSize = 8176;
	private static final int GainEnd = 208;
	private static final int WindowDataSize = 7172;
	private static final int ExposureDefault = 1200;
	private static final int FirmwareBaseAddress = 9472;
	private static final int ExposureHighThreshold = 3100;
	private static final int SensorBlockAddress = 32414;
	private static final int ExposureMidThreshold = 1760;
	private static final int SensorBlockSize = 30;
	public static final int CaptureWidth = 300;
	private static final int SerialAddress = 32444;
	public static final int CaptureHeight = 400;
	private static final int WorkBufferSize = 4096;
	private static final int GainThresholdLow = 150;
	private static final int GainRefA = 100;
	private static final int GainThresholdHigh = 150;
	private static final int GainRefB = 100;
	private static final int ExposureRefA = 1400;
	private static final int ExposureRefB = 1000;
	private static final int ExposureAltA = 1400;
	private static final int ExposureAltB = 1000;
	private static final int ProductId = 9056;
	private static final int GainRefC = 100;
	private static final int GainRefD = 200;
	private static final int ExposureMaxBase = 1500;
	private static final int ExposureBaseA = 1200;
	private static final int BrightnessTargetA = 300;
	private static final int BrightnessTargetB = 400;
	private static final int ExposureBaseB = 1600;
	private static final int ExposureBaseC = 1200;
	private static final int ZeroStart = 0;
	private static final int ZeroStart2 = 0;
	private static final int ExposureRefC = 1400;
	private static final int ExposureRefD = 1000;
	private static final int BufferHalfSize = 16384;
	private static final int BufferSize = 32768;
	private static final int ReadBufferSize = 10240;
	private static final int OneValue = 1;
	private static final int ZeroValue = 0;
	private static final int CommandWriteA = 55;
	private static final int CommandWriteB = 48;
	private static final int CommandWriteC = 49;

	boolean Capturing;
	boolean Initialized;
	/**
	 * Created by openUsbDeviceImpl; every register, flash-block and frame transfer in this class
	 * goes through it, so queryValue must have opened it before any of them run.
	 */
	private com.melrizo.alcamsdk.f_2 AlcamDevice;
	private DriverLog logger;
	/**
	 * Handle returned by jniIsensor_Create in initialize.
	 */
	public long NativeHandle;
	/**
	 * deviceIndex is -1 while no device is open; stopDeviceImpl resets it to -1.
	 */
	private DeviceState deviceState;
	/**
	 * When false, captureWithTimeout checks quality against the config image size instead of the
	 * capture size from getSensorInfo.
	 */
	private boolean AutoMode;
	private boolean Ready;
	private SensorConfig config;
	private boolean flagB;
	DeviceInfo sensorInfo;
	private int WindowX;
	private int WindowY;
	byte[] VersionBytes;
	/**
	 * Exposure value per level 0 to 100, filled by computeExposureRange; a level outside that
	 * range throws when looked up.
	 */
	private int[] BrightnessTable;
	/**
	 * Each entry is twice the BrightnessTable entry; transferData uses it for levels up to 10
	 * outside live capture.
	 */
	private int[] DoubledBrightness;
	private long ExposureTime;
	private FakeDetectFdu08a FakeDetector;
	/**
	 * Kept between 0 and 9, and at most 1 in live capture, by setFakeDetectLevel; 0 makes
	 * isFingerOn report a finger without asking the device.
	 */
	private int FakeDetectLevel;
	private FrameGrabber FrameGrabber2;
	private boolean FingerDetected;
	private boolean AutoExposure;
	SensorInitializer Initializer;
	private int GainBase;
	private int MaxExposure;
	/**
	 * 80 gain bytes filled by buildLevelTable.
	 */
	byte[] GainTable;
	private boolean UseExposureLimit;
	FrameGrabber.Listener FrameListener;
	private boolean FrameReady;
	private boolean FrameFlag;
	/**
	 * Set by captureRaw before transferData runs, because transferData and adjustExposure choose
	 * caps and gain from it.
	 */
	int CurrentExposureLevel;
	int LastExposureLevel;
	/**
	 * Sized by initDefaults one byte larger than the 1400000-byte frame that readFrame requests in
	 * live capture.
	 */
	byte[] RawImage;
	IProcessing fingerChecker;

    static {
    	// Every native method at the end of the class fails until this library is loaded.
    	System.loadLibrary("jnisgfdu08a");
    }

	/**
	 * Repeats FrameGrabber captures until one both succeeds and meets the quality floor, or until
	 * timeout milliseconds have passed. The elapsed time is checked only after a failed attempt,
	 * so a timeout of 0 still gets one capture.
	 */
	private long captureWithTimeout(byte[] buffer, long timeout, long extra, long quality, boolean autoExposure) {
		DeviceInfo info = new DeviceInfo();
		// Quality is clamped to 0..100: 150 becomes 100 and -5 becomes 0.
		long minQuality = 100;
		if (quality <= 100) {
			minQuality = quality;
		}
		if (minQuality < 0) {
			minQuality = 0;
		}
		// getSensorInfo reports the capture size (300 by 400 after initialize), which the quality
		// check uses unless AutoMode is off.
		this.getSensorInfo(info);
		long width = info.imageWidth;
		long height = info.imageHeight;
		if (!this.AutoMode) {
			width = config.imageWidth;
			height = config.imageHeight;
		}

		this.FrameGrabber2.setMode(this.FakeDetectLevel, false);
		long startTime = System.currentTimeMillis();
		boolean timedOut = false;
		long result;
		do {
			result = this.FrameGrabber2.captureImage(this.fingerChecker, buffer, this.FakeDetectLevel, config.exposureLevel, config.exposure, false, this.AutoMode, autoExposure);
			if (result == 0 && this.IprocUtilCheckImageQuality2((int) width, (int) height, buffer) >= (int) minQuality) {
				result = 0;
				break;
			}
			timedOut = System.currentTimeMillis() - startTime >= timeout;
		} while (!timedOut);

		// The light is switched off whether the loop ended by success or by timeout.
		this.FrameGrabber2.lightOff();
		// On timeout 54 is returned even if the last attempt had failed with another code.
		return timedOut ? 54 : result;
	}

	private long getExposureForLevel(int level) {
		return BrightnessTable[level];
	}

    /**
     * Levels below 50 take their register exposure from entry 50. captureRaw first programs
     * exposure for the stored level, applyExposureLevel records the gain, and then the chosen
     * exposure is written straight to the registers. The method returns 0 whatever the steps
     * return.
     */
    private long applyDefaultExposure() {
        int level = this.config.exposureLevel;
        long exposure = level < 50 ? this.BrightnessTable[50] : this.BrightnessTable[level];
        int gain = this.config.gain;
        this.captureRaw(level, false);
        this.applyExposureLevel(gain);
        this.applyExposureRegisters(exposure, true);
        this.setCaptureLevel(gain, true);
        return 0;
    }

	/**
	 * Each stage runs only when every earlier stage returned 0, and the first non-zero code is
	 * returned.
	 */
	private long initializePipeline() {
	    long result = this.setDefaultWindow();

	    // register/value pairs
	    byte[][] conf = new byte[5][2];
		conf[0][0] = (byte)0xFE;
		conf[0][1] = 0;
		conf[1][0] = (byte)0x08;
		conf[1][1] = (byte)0x20;
		conf[2][0] = (byte)0xF7;
	    conf[2][1] = (byte)0x1D;
	    conf[3][0] = (byte)0xF8;
	    conf[3][1] = (byte)0x82;
	    conf[4][0] = (byte)0xFA;
	    conf[4][1] = (byte)0x30;

	    if (!isLiveCapture()) {
	        long version = deviceState.version;
	        // Version 4096 takes only the first two register pairs; 4097 and above take all five.
	        if (version == 4096L) {
	        	this.writeRegister(conf[0][0], conf[0][1]);
	        	this.writeRegister(conf[1][0], conf[1][1]);
	        }
	        else if (version >= 4097L) {
	            for (byte[] values : conf) {
					this.writeRegister(values[0], values[1]);
	            }
	        }
	    }

	    if (result == 0) {
	        // Fills sensorInfo.serialNumber, which createInitializer and FakeDetector.init read,
	        // so it has to precede them.
	        this.getSensorInfo(this.sensorInfo);
	    }

	    if (result == 0) {
			this.createInitializer();
			byte[] buffer = this.Initializer.getBuffer();
	        // Hands the initializer buffer and every config field to native init; a non-zero
	        // result skips all later stages.
	        result = this.jniInitDevice(buffer, this.config.type, this.config.resolution, this.config.contrast, this.config.exposureLevel, this.config.exposure, this.config.gain, this.config.windowX, this.config.windowY, this.config.imageSize, this.config.imageWidth, this.config.imageHeight, this.config.captureSize, this.config.captureWidth, this.config.captureHeight, this.config.reserved1, this.config.reserved2);
	        if (result == 0) {
				// Replaces the config window origin and image width, height and size with the
				// values from the initializer result.
				this.loadSensorInfo(this.Initializer.fetchData());
				this.onInitResult(this.Initializer.fetchData());
	        }
	    }

	    if (result == 0) {
	        result = this.prepareCapture();
	    }

	    if (result == 0) {
	        result = this.applyWindowSettings();
	    }

	    if (result == 0) {
			this.onCaptureDone();
	    }

	    if (result == 0) {
			this.applyDefaultExposure();
	    }

	    return result;
	}

	/**
	 * Resets every per-instance field to its starting value; initialize calls it before building
	 * the image config.
	 */
	private void initDefaults() {
		deviceState = new DeviceState();
		deviceState.deviceIndex = -1;

		config = new SensorConfig();
		sensorInfo = new DeviceInfo();

		VersionBytes = new byte[4];
		for (int i = 0; i < 4; i++)
			VersionBytes[i] = 0;

		BrightnessTable = new int[101];
		for (int i = 0; i < 101; i++)
			BrightnessTable[i] = 0;
		DoubledBrightness = new int[101];
		for (int i = 0; i < 101; i++)
			DoubledBrightness[i] = 0;
		GainTable = new byte[80];

		AutoMode = true;
		Ready = true;
		flagB = false;
		// One byte larger than the 1400000-byte raw frame that readFrame reads into it.
		RawImage = new byte[1400001];
		WindowX = 17;
		WindowY = 0;
		ExposureTime = 0;

		FakeDetector = new FakeDetectFdu08a();
		FrameGrabber2 = null;
		FakeDetectLevel = 1;
		FingerDetected = false;
		AutoExposure = true;

		statusCode = 0;
		Initializer = null;
		UseExposureLimit = true;
		// GainBase 64 and MaxExposure 208 give the span buildLevelTable splits into 80 steps
		// outside live capture.
		GainBase = 64;
		MaxExposure = 208;
		FrameReady = true;
		FrameListener = null;
		FrameFlag = false;
		CurrentExposureLevel = 0;
		LastExposureLevel = 0;
	}

	/**
	 * Drops the config, tables and serial data, and releases the grabber and fake detector before
	 * clearing them. Methods that use these fields throw NullPointerException afterwards, so this
	 * is only for teardown.
	 */
	private void releaseResources() {
		deviceState = null;
		config = null;
		sensorInfo = null;
		VersionBytes = null;
		BrightnessTable = null;
		GainTable = null;

		FrameGrabber grabber = this.FrameGrabber2;
		if (grabber != null) {
			grabber.release();
		}
		this.FrameGrabber2 = null;

		FakeDetect detector = this.FakeDetector;
		if (detector != null) {
			detector.close();
		}
		this.FakeDetector = null;

		System.gc();
	}

	private long setExposureLevel(int exposureLevelSetting) {
	    // Same as applyExposureLevel but also stores the result in statusCode.
	    return statusCode = this.applyExposureLevel(exposureLevelSetting);
	}

    private long applyExposureLevel(int exposureLevelSetting) {
        long status = this.setCaptureLevel(exposureLevelSetting, true);
        if (status == 0) {
            // config.gain is updated only when setCaptureLevel returns 0.
            this.config.gain = exposureLevelSetting;
            status = 0;
        }

        return status;
    }

	/**
	 * Returns 3 for null. Otherwise it copies every field, then recomputes both sizes from their
	 * dimensions and allocates fresh buffers, so the incoming sizes are ignored. From initialize,
	 * 300 by 400 gives captureSize 120000 and 1400 by 1000 gives imageSize 1400000.
	 */
	private long copyImageConfig(SensorConfig cfg) {
	    long ret;
	    if (cfg == null) {
	        ret = 3;
	    }
	    else {
	        config.type = cfg.type;
	        config.resolution = cfg.resolution;
	        config.contrast = cfg.contrast;
	        config.exposureLevel = cfg.exposureLevel;
	        config.exposure = cfg.exposure;
	        config.gain = cfg.gain;
	        config.windowX = cfg.windowX;
	        config.windowY = cfg.windowY;
	        config.imageSize = cfg.imageSize;
	        config.imageWidth = cfg.imageWidth;
	        config.imageHeight = cfg.imageHeight;
	        config.captureSize = cfg.captureSize;
	        config.captureWidth = cfg.captureWidth;
	        config.captureHeight = cfg.captureHeight;
	        config.reserved1 = cfg.reserved1;
	        config.reserved2 = cfg.reserved2;

	        config.captureSize = config.captureWidth * config.captureHeight;
	        config.captureBuffer = new byte[config.captureSize];
	        config.workBuffer = new byte[config.captureSize];
	        config.imageSize = config.imageWidth * config.imageHeight;
	        config.imageBuffer = new byte[config.imageSize];
	        ret = 0;
	    }

	    return ret;
	}

	private long setExposureValue(long exposure) {
		return this.setExposureValueInner(exposure);
	}

	private long setExposureValueInner(long exposure) {
	    return this.applyExposureCommand(exposure);
	}

    /**
     * Returns 51 when J returns false, leaving detected and statusCode untouched.
     */
    private long checkLiveFinger(boolean[] detected) {
        byte[] state = new byte[1];
        if (!AlcamDevice.J(state)) {
            return 51;
        }

        byte value = state[0];
        // State 0 means a finger is present and 1 means none; any other byte leaves detected as it
        // was.
        if (value == 0) {
            detected[0] = true;
        }
        else if (value == 1) {
            detected[0] = false;
        }

        DriverLog.logDebug("ValdaTor.Driver.Fdu08aISensor", "CheckLiveFinger detected=" + detected[0]);
        statusCode = 0;
        return 0;
    }

	private long stopDevice() {
	    return this.stopDeviceImpl();
	}

    /**
     * Calls U only when the device exists and X returns true; deviceIndex is reset and 0 returned
     * in every case.
     */
    private long stopDeviceImpl() {
        com.melrizo.alcamsdk.f_2 device = AlcamDevice;
        if (device != null && device.X()) {
            AlcamDevice.U();
        }

        deviceState.deviceIndex = -1;
        return 0;
    }

	private boolean isLiveCapture() {
		long productId = deviceState.productId;
	    return true;
	}

	private long openUsbDevice(long index) {
		return this.openUsbDeviceImpl(index);
	}

	/**
	 * The index is not used; the device comes from the USB host. Any exception while building the
	 * device object is logged and turned into code 2.
	 */
	private long openUsbDeviceImpl(long index) {
        long res;
	    try {
	        logger = new DriverLog();
	        UsbDevice device = this.getUsbHost().getDevice();
	        Context context = this.getContext();
	        this.AlcamDevice = new com.melrizo.alcamsdk.f_2(device, context, logger);
	        this.AlcamDevice.Z(Boolean.FALSE);
	        res = 0;
	    }
	    catch (Exception e) {
	        DriverLog.logError("ValdaTor.Driver.Fdu08aISensor", e.toString());
	        res = 2;
	    }

	    return res;
	}

	/**
	 * Returns 3 for a null buffer and 53 when n returns false; size and autoExposure are not
	 * consulted.
	 */
	private long InternalRead(byte[] buffer, long size, boolean autoExposure) {
		if (buffer == null) {
			return 3;
		}
		if (!AlcamDevice.n(buffer)) {
			return 53;
		}
		return 0;
	}

	private long checkFinger(boolean[] detected) {
		boolean[] result = {false};
		this.checkLiveFinger(result);
		if (detected != null) {
			detected[0] = result[0];
		}
		return 2;
	}

	private long writeUserData(byte[] buffer, int length) {
		return this.transferUserData(buffer, length, false);
	}

	/**
	 * A stored gain of 64 or more from the initializer replaces both config.gain and GainBase.
	 * FakeDetector.init runs only after the brightness range is computed. The FrameGrabber is
	 * created once and reused when the pipeline runs again.
	 */
	private long prepareCapture() {
	    if (this.Initializer.fetchData().gain >= 64) {
	        this.config.gain = this.Initializer.fetchData().gain;
	        this.GainBase = (byte) this.Initializer.fetchData().gain;
	    }

	    this.buildLevelTable();
	    long result = this.computeExposureRange(this.WindowX, this.WindowY);
	    if (result == 0) {
	        FakeDetect detector = this.FakeDetector;
	        int windowX = this.WindowX;
	        int windowY = this.WindowY;
	        result = detector.init(this, windowX, windowY, config.captureWidth, config.captureHeight, FakeDetectLevel, sensorInfo.serialNumber, false);
	    }

	    if (result == 0 && this.FrameGrabber2 == null) {
	        this.FrameGrabber2 = new FrameGrabber(this.FakeDetector, this.FrameListener, this.getContext());
	    }

	    return result;
	}

	private long checkDeviceReady() {
		// Returns 2 when G reports false.
		if (!AlcamDevice.G()) {
			return 2;
		}
		return 0;
	}

	private void logData(String label, byte[] data) {
	}

    private long applyExposureCommand(long exposure) {
        return this.applyExposureRegisters(exposure, true);
    }

    /**
     * Writes 0 to register 254 first, then bits 8 to 12 of the value to register 3 and the low
     * byte to register 4, stopping at the first failed write. For 1760 (0x6E0), register 3 gets
     * 0x06 and register 4 gets 0xE0. Thirteen bits hold at most 8191, the cap transferData uses;
     * force is ignored.
     */
    private long applyExposureRegisters(long exposure, boolean force) {
        int value = (int) exposure;
        long result = this.writeRegister(254, 0);
        if (result != 0) {
            return result;
        }

        result = this.writeRegister(3, value >> 8 & 0x1F);
        if (result != 0) {
            return result;
        }

        return this.writeRegister(4, value & 0xFF);
    }

    /**
     * Reads a 4-byte serial into a 5-byte scratch array and copies 4 bytes out only on success, so
     * buffer needs at least 4 bytes.
     */
    private long readDeviceSerial(byte[] buffer) {
        byte[] data = new byte[5];
        long result = this.readSerialNumber(data, false);
        if (result == 0) {
            System.arraycopy(data, 0, buffer, 0, 4);
        }

        return result;
    }

	private long setLevel(int level) {
		return 0;
	}

	/**
	 * Returns an exposure value and writes its level into index[0]. In live capture that is entry
	 * 50 and level 50.
	 */
	private long findBrightnessIndex(int[] index) {
	    long exposure = this.BrightnessTable[50];
	    if (this.isLiveCapture()) {
	        index[0] = 50;
	        return exposure;
	    }

	    int i = 0;
	    while (true) {
	        // Past level 100 without a match, index is set to -1 while the exposure stays at the
	        // entry-50 value.
	        if (i > 100) {
	            i = -1;
	            break;
	        }
	        int value = this.BrightnessTable[i];
	        // first level whose exposure does not exceed 1200
	        if (1200L >= value) {
	            exposure = value;
	            break;
	        }
	        i++;
	    }

	    index[0] = i;
	    return exposure;
	}

	private long setCaptureLevel(int level, boolean force) {
		return 0;
	}

	/**
	 * Writes register 0xFE (byte -2) with 2, then register 0xD0 (byte -48) with the gain byte,
	 * stopping at the first failure. writeRegister masks addresses to 0..255, which turns the
	 * negative bytes back into 254 and 208.
	 */
	private long sendRegisterCommand(byte value) {
	    byte[][] conf = new byte[2][2];
	    conf[0][0] = ((byte)-2);
	    conf[0][1] = 2;
	    conf[1][0] = ((byte)-48);
	    conf[1][1] = value;

	    int count = conf.length;
	    long result = 0;
	    for (int i = 0; i < count; ++i) {
	        result = this.writeRegister(conf[i][0], conf[i][1]);
	        if (result != 0) {
	        	break;
	        }
	    }

	    return result;
	}

    private long readVersionBytes() {
        return this.readDeviceSerial(VersionBytes);
    }

	/**
	 * Calls l to enable and k to disable; with no device it does nothing, and it returns 0 either
	 * way.
	 */
	private long setSensorEnabled(boolean enabled) {
		com.melrizo.alcamsdk.f_2 device = AlcamDevice;
		if (device != null) {
			if (enabled) {
				device.l();
			}
			else {
				device.k();
			}
		}
		return 0;
	}

    private long applyWindowSettings() {
        this.setWindow((int) this.config.windowX, (int) this.config.windowY, this.config.imageWidth, this.config.imageHeight);
        return 0;
    }

	/**
	 * Only the low 8 bits of the address and of the value are sent, one byte long. Returns 51 when
	 * F reports false. Every call overwrites statusCode, so a later write hides an earlier failure
	 * there.
	 */
	private long writeRegister(int address, int value) {
	    byte[] data = {(byte) value};
	    long result;
	    if (!this.AlcamDevice.F((short) (address & 0xFF), (short) 1, data)) {
	        result = 51;
	    }
	    else {
	        result = 0;
	    }

	    statusCode = result;
	    return result;
	}

    private long setDefaultWindow() {
        checkDeviceReady();
        // With these arguments the window is left 100, top 1000 - (0 + 1000) + 200 = 200, 1400
        // wide and 1000 high.
        this.setWindow(this.computeWindowX(0, 1400, 100), this.computeWindowY(0, 1000, 200), 1400, 1000);
        return 0;
    }

	private boolean isFingerOn() {
		boolean[] detected = {false};
		if (FakeDetectLevel > 0) {
			this.checkFinger(detected);
		}
		else {
			detected[0] = true;
		}
		return detected[0];
	}

	/**
	 * Reports success and sets statusCode to 0 without touching the buffer.
	 */
	private long transferUserData(byte[] buffer, int length, boolean write) {
		statusCode = 0;
		return 0;
	}

	/**
	 * 61 is the code this class uses for unsupported requests, also returned by getStatusFlag and
	 * queryValue.
	 */
	private long unsupportedOperation() {
		statusCode = 61;
		return 61;
	}

	/**
	 * buffer holds 15 data bytes, stored at the even offsets of the 30-byte block at the fixed
	 * address 32414. On write the odd offsets are sent as zero. On read the buffer is filled from
	 * the scratch array even when g fails.
	 */
	private long transferSensorBlock(byte[] buffer, boolean write) {
		// every second byte of the 30-byte block carries data
		byte[] data = new byte[30];
		int i = 0;
		boolean ok;
		if (write) {
			for (; i < 15; i++) {
				data[i * 2] = buffer[i];
			}
			ok = AlcamDevice.h((short) 32414, (short) 30, data);
		}
		else {
			ok = AlcamDevice.g((short) 32414, (short) 30, data);
			for (; i < 15; i++) {
				buffer[i] = data[i * 2];
			}
		}
		if (!ok) {
			return 51;
		}
		return 0;
	}

	/**
	 * Requires sensorInfo.serialNumber to be filled; returns 0 when refreshData succeeds and 2
	 * otherwise.
	 */
	private long createInitializer() {
	    Initializer = new SensorInitializer(this, sensorInfo.serialNumber, this.getContext());
	    return Initializer.refreshData(new boolean[]{false}) ? 0 : 2;
	}

	/**
	 * Reads a frame into config.imageBuffer and flips it in place with IprocUtilUpsideDown. It
	 * then copies imageSize bytes to buffer, or passes the image through jniDoModify when modify
	 * is true. Unmodified output needs a buffer of at least imageSize bytes.
	 */
	private long captureImageData(byte[] buffer, boolean autoExposure, boolean modify) {
		long result = this.readFrame(config.imageBuffer, config.imageSize, autoExposure);
		if (result == 0) {
			this.IprocUtilUpsideDown(config.imageWidth, config.imageHeight, config.imageBuffer);
			if (buffer != null) {
				if (!modify) {
					for (int i = 0; i < config.imageSize; i++) {
						buffer[i] = config.imageBuffer[i];
					}
					return result;
				}
				this.jniDoModify(config.imageBuffer, buffer);
			}
		}
		return result;
	}

	/**
	 * In live capture the raw frame lands in RawImage and its top-left imageWidth by imageHeight
	 * area is copied row by row into the compact buffer. With width 300, row 2 comes from offset
	 * 2800 and goes to offset 600. The copy runs even when the read failed; the grey conversion
	 * runs only on success.
	 */
	private long readFrame(byte[] buffer, long size, boolean autoExposure) {
	    long result;
	    if (this.isLiveCapture()) {
	        if (this.CurrentExposureLevel != this.LastExposureLevel) {
	            this.LastExposureLevel = this.CurrentExposureLevel;
	        }
	        result = this.InternalRead(this.RawImage, 1400000L, autoExposure);
	        // raw rows are 1400 bytes wide
	        for (int row = 0; row < this.config.imageHeight; row++) {
	            int width = this.config.imageWidth;
	            if (width >= 0) {
	                System.arraycopy(this.RawImage, row * 1400, buffer, row * width, width);
	            }
	        }
	    }
	    else {
	        result = this.InternalRead(buffer, size, autoExposure);
	    }

	    if (result == 0) {
	        if (this.isLiveCapture()) {
	            this.Bayer2GrayConvertGreenEx(this.config.imageWidth, this.config.imageHeight, buffer);
	        }
	        else {
	            this.Bayer2GrayConvertGreen(this.config.imageWidth, this.config.imageHeight, buffer);
	        }
	    }

	    return result;
	}

	private long readSerialData(byte[] buffer) {
		return this.readSerial(buffer);
	}

	/**
	 * Writes the native default exposure for the window, then asks the native code for a 101-level
	 * range. It uses exposure time 60 and the initializer brightness, so Initializer must exist.
	 * On success both tables are filled and ExposureTime becomes 60; a failed write leaves
	 * ExposureTime 0, and a failed range request returns 3.
	 */
	private long computeExposureRange(int windowLeft, int windowTop) {
        long[] exposureTime = {0L};
	    int[] range = new int[101];
	    long result = setExposureValueInner(jniBrightnessUtilGetDefaultExposure(windowLeft, windowTop));
	    if (result == 0) {
	        exposureTime[0] = 60;
	    }

	    if (result == 0) {
	        if (jniBrightnessUtilGetBrightnessRange(windowLeft, windowTop, (int) exposureTime[0], Initializer.fetchData().brightness, range)) {
	            for (int i = 0; i <= 100; i++) {
	                BrightnessTable[i] = range[i];
	                DoubledBrightness[i] = range[i] * 2;
	            }
	        }
	        else {
	            result = 3;
	        }
	    }

	    this.ExposureTime = exposureTime[0];
	    return result;
	}

	private void onInitResult(SensorInitializer.InitResult initResult) {
	}

	/**
	 * Takes window origin and size from the initializer result and recomputes imageSize, e.g. 1400
	 * by 1000 gives 1400000.
	 */
	private void loadSensorInfo(SensorInitializer.InitResult initResult) {
		SensorInitializer.Window window = initResult.window;
		config.windowX = window.x;
		config.windowY = window.y;
		config.imageSize = (config.imageWidth = window.width) * (config.imageHeight = window.height);
	}

	/**
	 * Non-live capture: a linear ramp with step (208 - 64) / 80 = 1.8, entry 0 is (int) 65.8 = 65
	 * and entry 79 is 64 + 80 * 1.8 = 208. Live capture: entry 79 is 64, and walking down each
	 * level with brightness 1760 or more adds 2 to the entry above it. If levels 78 and 77 both
	 * qualify they hold 66 and 68. Levels 0 to 10 copy entry 11, already set because the loop runs
	 * downward.
	 */
	private void buildLevelTable() {
	    float step = ((float) MaxExposure - GainBase) / 80.0F;
		if (isLiveCapture()) {
	        GainTable[79] = 64;
	        for (int index = 78; index >= 0; index--) {
	        	if (index <= 10) {
	        		GainTable[index] = GainTable[11];
	        	}
	        	else if (isLiveCapture()) {
		        	if (BrightnessTable[index] >= 1760) {
		        		GainTable[index] = (byte) (GainTable[index + 1] + 2);
		        	}
		        	else {
		        		GainTable[index] = GainTable[index + 1];
		        	}
		        }
		        else if (BrightnessTable[index] >= 3100) {
		        	GainTable[index] = (byte) (GainTable[index + 1] + 2);
		        }
		        else {
		        	GainTable[index] = GainTable[index + 1];
		        }
	        }
		}
		else {
			int index = 0;
			int gainIndex = 1;
		    while (index < 80) {
		        GainTable[index] = (byte) (int) (this.GainBase + gainIndex * step);
		        index++;
		        gainIndex++;
		    }
		}
	}

	/**
	 * Gain 64 is the base value; adjustExposure falls back to it at or above its limit level.
	 */
	private long resetGain() {
		return this.setGain((byte) 64);
	}

	private long setGain(byte gain) {
		return this.sendRegisterCommand(gain);
	}

    private int computeWindowX(int start, int length, int offset) {
    	return start + offset;
    }

	private int computeWindowY(int start, int length, int offset) {
	    return 1000 - (start + length) + offset;
	}

	/**
	 * Frees the three image buffers; captures need copyImageConfig to allocate them again.
	 */
	private void releaseBuffers() {
		SensorConfig cfg = this.config;
		if (cfg != null) {
			cfg.workBuffer = null;
			cfg.captureBuffer = null;
			cfg.imageBuffer = null;
		}
		System.gc();
	}

	private long modifyImage(byte[] source, byte[] target) {
		return jniDoModify(source, target);
	}

	/**
	 * Makes one FrameGrabber capture with no quality check or retry and switches the light off
	 * afterwards; FrameGrabber must exist, so queryValue must have succeeded.
	 */
	public long captureFrame(byte[] buffer, boolean autoExposure) {
	    this.FrameGrabber2.setMode(this.FakeDetectLevel, false);
	    long result = this.FrameGrabber2.captureImage(this.fingerChecker, buffer, this.FakeDetectLevel, this.config.exposureLevel, this.config.exposure, true, this.AutoMode, autoExposure);
	    this.FrameGrabber2.lightOff();
	    return result;
	}

	@Override
	public long captureRaw(int level, boolean store) {
		long exposure = getExposureForLevel(level);
		this.CurrentExposureLevel = level;
		long result = transferData(exposure, -1L);
		if (result == 0 && store) {
			config.exposureLevel = level;
		}
		return result;
	}

	@Override
	public long transferData(long exposureSetting, long setting) {
	    long exposureVal;
	    if (this.UseExposureLimit) {
	        int[] index = {50};
	        exposureVal = findBrightnessIndex(index);
	        if (!isLiveCapture()) {
	            if (exposureSetting <= exposureVal) {
	                exposureVal = exposureSetting;
	            }

	            // Outside live capture, gain follows how far the current level lies below the
	            // level findBrightnessIndex chose.
	            this.adjustExposure(this.CurrentExposureLevel, index);
	        }
	        else {
	            exposureVal = exposureSetting;
	        }
	    }
	    else {
	        exposureVal = exposureSetting;
	    }

	    if (this.CurrentExposureLevel <= 10) {
	        exposureVal = isLiveCapture() ? BrightnessTable[this.CurrentExposureLevel] : DoubledBrightness[this.CurrentExposureLevel];
	        this.setGain(DefaultGainByte);
	        if (exposureVal > 8191L) {
	            exposureVal = 8191L;
	        }
	    }
	    else if (isLiveCapture()) {
	        if (exposureVal > 1760L) {
	            exposureVal = 1760L;
	        }
	    }
	    else if (exposureVal > 1200L) {
	        exposureVal = 1200L;
	    }

	    // Native exposure is updated only after the register write succeeds.
	    long result = this.setExposureValue(exposureVal);
	    if (result == 0) {
	        this.config.exposure = exposureSetting;
	        result = this.jniSetExposure(exposureSetting, setting);
	    }

	    return result;
	}

	@Override
	protected long getStatusFlag(boolean flag) {
		return 61;
	}

	public long setExposureTime(long exposure, long setting) {
		return this.transferData(exposure, setting);
	}

	@Override
	protected long initDeviceInternal(boolean enable) {
	    return this.setSensorEnabled(enable);
	}

	@Override
	protected long readSerial(byte[] buffer) {
		return transferSensorBlock(buffer, false);
	}

	public long getLastResult() {
		return 0;
	}

	@Override
	public void setFlags(byte detectLevel, byte value) {
	    long result;
	    if (detectLevel != 20) {
	        result = 4;
	        switch (detectLevel) {
	            case 0:
	                result = setFakeDetectLevel(value);
	                break;
	            case 1:
	            case 6:
	            case 7:
	            case 8:
	                result = 0;
	                break;
	            case 2:
	            case 3:
	            case 4:
	                break;
	            case 5:
	                this.AutoExposure = value != 0;
	                result = 0;
	                break;
	            default:
	                result = 3;
	                break;
	        }
	    }
	    else {
	        result = 0;
	    }
	    statusCode = result;
	}

	/**
	 * At or above the limit the gain is 64; below it, gain = 64 + (limit - level) * 144 / limit.
	 * With limit 50, level 25 gives 64 + 72 = 136 and level 0 gives 208. A limit of 0 or -1 always
	 * takes the reset branch for non-negative levels, so no division by zero occurs.
	 */
	void adjustExposure(int level, int[] index) {
		int limit = index[0];
		if (level >= limit) {
			this.resetGain();
		}
		else {
			this.setGain((byte) ((limit - level) * 144 / limit + 64));
		}
	}

	/**
	 * Creates the native sensor and sets defaults, then moves WindowY from initDefaults' 0 to 6.
	 * The config it builds has a 1400 by 1000 raw image and a 300 by 400 capture, exposure level
	 * 50, gain 64, resolution 500. copyImageConfig sizes the buffers from that.
	 */
	public void initialize() {
	    NativeHandle = createSensor();
	    initDefaults();
	    WindowX = 17;
	    WindowY = 6;

	    SensorConfig config = new SensorConfig();
	    config.exposureLevel = 50;
	    config.contrast = 0;
	    config.gain = 64;
	    config.resolution = 500;
	    config.imageBuffer = null;
	    config.captureBuffer = null;
	    config.imageWidth = 1400;
	    config.imageHeight = 1000;
	    config.captureWidth = 300;
	    config.captureHeight = 400;
	    copyImageConfig(config);

	    hasFlag = true;
	    Capturing = false;
	    Initialized = false;
	}

	/**
	 * Returns 3 only for null; a failed device query still returns 0 and leaves detected as it
	 * was.
	 */
	public long checkLiveFingerStatus(boolean[] detected) {
		if (detected == null) {
			return 3;
		}
		this.checkLiveFinger(detected);
		return 0;
	}

	@Override
	public long sendCommand(int command, byte[] data) {
	    long result = 3;
	    if (data == null) {
	        return 3;
	    }

	    switch (command) {
	        case 400: {
	            result = this.sendBlock(32703, data, data.length, false);
	            break;
	        }
	        case 401: {
	            result = this.sendBlock(32703, data, data.length, true);
	            break;
	        }
	        case 203: {
	            if (this.fingerChecker != null) {
	                data[0] = 1;
	            }
	            else {
	                data[0] = 0;
	            }
	            result = 0;
	            break;
	        }
	        case 204: {
	            if (data.length != 4) {
	                return 3;
	            }
	            byte[] bytes = ByteCodec.intToBytes(this.fingerChecker != null ? this.fingerChecker.getLevelCount() : -1);
	            if (bytes.length != 4) {
	                return 2;
	            }
	            for (int i = 0; i < 4; ++i) {
	                data[i] = bytes[i];
	            }
	            result = 0;
	            break;
	        }
	        case 205: {
	            if (data.length != 4) {
	                return 3;
	            }
	            byte[] bytes = ByteCodec.intToBytes(this.fingerChecker != null ? this.fingerChecker.getSelectedIndex() : 0);
	            if (bytes.length != 4) {
	                return 2;
	            }
	            for (int i = 0; i < 4; ++i) {
	                data[i] = bytes[i];
	            }
	            result = 0;
	            break;
	        }
	        case 206: {
	            if (data.length != 4) {
	                return 3;
	            }
	            this.setFakeDetectLevel(ByteCodec.bytesToInt(data));
	            result = 0;
	            break;
	        }
	        case 207: {
	            if (data.length != 8) {
	                return 3;
	            }
	            byte[] bytes = ByteCodec.doubleToBytes(this.fingerChecker != null ? this.fingerChecker.getThreshold() : -1.0);
	            if (bytes.length != 8) {
	                return 2;
	            }
	            for (int i = 0; i < 8; ++i) {
	                data[i] = bytes[i];
	            }
	            result = 0;
	            break;
	        }
	        case 208: {
	            if (data.length != 8) {
	                return 3;
	            }
	            byte[] bytes = ByteCodec.doubleToBytes(this.fingerChecker != null ? this.fingerChecker.getLastScore() : -1.0);
	            if (bytes.length != 8) {
	                return 2;
	            }
	            for (int i = 0; i < 8; ++i) {
	                data[i] = bytes[i];
	            }
	            result = 0;
	            break;
	        }
	        case 211: {
	            if (data.length != 4) {
	                return 3;
	            }
	            byte[] bytes = ByteCodec.intToBytes(this.fingerChecker != null ? this.fingerChecker.getDefaultIndex() : -1);
	            if (bytes.length != 4) {
	                return 2;
	            }
	            for (int i = 0; i < 4; ++i) {
	                data[i] = bytes[i];
	            }
	            result = 0;
	            break;
	        }
	        default:
	            break;
	    }

	    statusCode = result;
	    return result;
	}

	@Override
	public long sendBlock(int offset, byte[] buffer, int length, boolean write) {
		return this.transferFirmwareData(offset, buffer, length, write);
	}

	/**
	 * Device address is offset + 9472, so offset 0 maps to 9472. h is used to write and g to read;
	 * a failed call gives 51, which is also stored in statusCode.
	 */
	public long transferFirmwareData(int offset, byte[] buffer, int length, boolean write) {
		DriverLog.logDebug("Fdu10aISensor", "Enter vxdWriteFWData() iswrite=" + write);
		DriverLog.logDebug("Fdu10aISensor", "Enter vxdWriteFWData() length=" + length);
		int address = offset + 9472;
		DriverLog.logDebug("Fdu10aISensor", "Enter vxdWriteFWData() address=" + address);
		long result;
		if (write ? !this.AlcamDevice.h((short) address, (short) length, buffer) : !this.AlcamDevice.g((short) address, (short) length, buffer)) {
			result = 51;
		}
		else {
			result = 0;
		}

		statusCode = result;
		return result;
	}

	@Override
	public long receiveBlock(byte[] buffer, int length, boolean write) {
		return this.transferFirmwareData(0, buffer, length, write);
	}

	@Override
	public long getImageEx(byte[] buffer, boolean processed, boolean autoExposure, int[] widthOut, int[] heightOut, boolean[] processedOut) {
		if (buffer == null) {
			return 3;
		}
		if (this.captureImageData(this.config.imageBuffer, autoExposure, false) != 0) {
			return 52;
		}

		int width;
		int height;
		if (processed) {
			width = this.config.captureWidth;
			height = this.config.captureHeight;
			this.modifyImage(this.config.imageBuffer, buffer);
		}
		else {
			width = this.config.imageWidth;
			height = this.config.imageHeight;
			int size = this.config.imageSize;
			if (buffer.length < size) {
				size = buffer.length;
			}
			for (int i = 0; i < size; i++) {
				buffer[i] = this.config.imageBuffer[i];
			}
		}

		if (widthOut != null) {
			widthOut[0] = width;
		}
		if (heightOut != null) {
			heightOut[0] = height;
		}
		if (processedOut != null) {
			processedOut[0] = processed;
		}
		return 0;
	}

	/**
	 * Moves 4 bytes at address 32444 with h when writing and g when reading; a failed call gives
	 * 51.
	 */
	public long readSerialNumber(byte[] buffer, boolean write) {
	    if (write ? !AlcamDevice.h((short) 32444, (short) 4, buffer) : !AlcamDevice.g((short) 32444, (short) 4, buffer)) {
	        return 51;
	    }

	    return 0;
	}

	@Override
	public long getImage(byte[] buffer, boolean processed, int[] widthOut, int[] heightOut, boolean[] processedOut) {
		return this.getImageEx(buffer, processed, false, widthOut, heightOut, processedOut);
	}

	public long createSensor() {
		return jniIsensor_Create();
	}

	@Override
	public long getImageStatus() {
		getDeviceInfo();
	    releaseBuffers();
	    releaseResources();
		return jniIsensor_Terminate();
	}

	@Override
	public long getDeviceInfo() {
	    long result;
	    if (getUsbHost() == null) {
	        result = 2;
	    }
	    else {
	    	if (isLiveCapture()) {
                initDeviceInternal(false);
            }
	        result = stopDevice();
	    }

		statusCode = result;
	    return result;
	}

	@Override
	public long getDeviceCount() {
		return getLastResult();
	}

	void onCaptureDone() {
	}

	@Override
	public long getSensorInfo(DeviceInfo info) {
	    info.deviceId = 957;
	    info.firmwareVersion = 0;
	    info.imageWidth = this.config.captureWidth;
	    info.imageHeight = this.config.captureHeight;
	    info.contrast = this.config.contrast;
	    info.exposureLevel = this.config.exposureLevel;
	    info.gain = this.config.gain;
	    info.resolution = (int) this.config.resolution;
	    DeviceSettings settings = new DeviceSettings();
	    if (this.readInfoBlock(settings) == 0) {
			info.setting = settings.value;
		}

	    long result = this.readSerial(info.serialNumber);
	    info.reserved = 0;
	    return result;
	}

	/**
	 * Values above 9 become 9, and live capture further limits any value above 1 to 1, so 5
	 * becomes 1.
	 */
	public long setFakeDetectLevel(int detectLevel) {
		if (detectLevel > 9) {
			detectLevel = 9;
		}
		FakeDetectLevel = isLiveCapture() && detectLevel > 1 ? 1 : detectLevel;
		return 0;
	}

	@Override
	public long readData(byte[] buffer) {
		return statusCode = captureFrame(buffer, AutoExposure);
	}

	@Override
	public long writeBlock(byte[] buffer, long timeout, long extra, long quality) {
		return captureWithTimeout(buffer, timeout, extra, quality, AutoExposure);
	}

	public void setWindow(int left, int top, int width, int height) {
	    this.setWindowRegisters(left, top, width, height);
	    this.getDeviceCount();
	}

	@Override
	public long fillFlags(boolean[] flags) {
	    long result;
	    if (flags == null) {
	        result = 3;
	    }
	    else {
	        result = 0;
	    }

	    if (result == 0) {
	        flags[0] = this.FingerDetected;
	    }

	    return result;
	}

	@Override
	public long detectFinger(boolean[] detected) {
		return checkLiveFinger(detected) != 0 ? 2 : 0;
	}

    /**
     * Only the origin is written, high byte before low byte; width and height are only logged. x =
     * 100 gives registers 11 and 12 the values 0 and 100.
     */
    void setWindowRegisters(int x, int y, int width, int height) {
        DriverLog.logDebug("ValdaTor.Driver.Fdu08aISensor", "SetWindowRegister() x=" + x + ",y=" + y + ",width=" + width + ",height=" + height);
        this.isLiveCapture();
        if (this.isLiveCapture()) {
            // page 0, window origin
            this.writeRegister(254, 0);
            this.writeRegister(9, (byte) (y >> 8));
            this.writeRegister(10, (byte) (y & 0xff));
            this.writeRegister(11, (byte) (x >> 8));
            this.writeRegister(12, (byte) (x & 0xff));
        }
    }

	@Override
	public long queryValue(long modeVal) {
	    long status = openUsbDevice(deviceState.deviceIndex);
	    if (status == 0) {
	        if (getUsbHost().getDevice().getProductId() != 9056) {
	            statusCode = 61;
	            return 61;
	        }
	        deviceState.version = readVersion();
	        deviceState.vendorId = getUsbHost().getDevice().getVendorId();
	        deviceState.productId = getUsbHost().getDevice().getProductId();
	        status = initializePipeline();
	        if (status != 0) {
	            getDeviceInfo();
	        }
	    }

		statusCode = status;
	    return status;
	}

	@Override
	public byte mapByte(byte query) {
	    byte result;
	    switch (query) {
			case 1:
				result = this.AutoMode ? ((byte) 1) : ((byte) 0);
				break;

		    case 5:
				result = this.AutoExposure ? ((byte) 1) : ((byte) 0);
				break;

		    case 6:
				result = this.FingerDetected ? ((byte) 1) : ((byte) 0);
				break;

		    default:
				result = ((byte) -1);
	    }

	    return result;
	}

	public Fdu08aISensor(Context context) {
		// The context must be set before queryValue, since opening the device and creating the
		// initializer and FrameGrabber read it.
		setContext(context);
		initialize();
	}

	/**
	 * Implemented in the library loaded by the static block; readFrame and captureImageData apply
	 * the image routines to their buffers in place.
	 */
	private native void Bayer2GrayConvertGreen(int width, int height, byte[] image);
	private native void Bayer2GrayConvertGreenEx(int width, int height, byte[] image);
	private native void BlcPixelCompensation(byte[] image, int width, int height, long value);
	private native int IprocUtilCheckImageQuality2(int width, int height, byte[] image);
	private native void IprocUtilUnsharpMask(int width, int height, byte[] image);
	private native int IprocUtilUpsideDown(int width, int height, byte[] image);
	private native boolean jniBrightnessUtilGetBrightnessRange(int left, int top, int exposureTime, int brightness, int[] range);
	private native long jniBrightnessUtilGetDefaultExposure(int left, int top);
	private native long jniDoModify(byte[] source, byte[] target);
	private native long jniInitDevice(byte[] buffer, int type, long resolution, int contrast, int exposureLevel, long exposure, int gain, long windowX, long windowY, int imageSize, int imageWidth, int imageHeight, int captureSize, int captureWidth, int captureHeight, int reserved1, int reserved2);
	private native long jniIsensor_Create();
	private native long jniIsensor_Terminate();
	private native long jniSetExposure(long exposure, long setting);

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Holds two geometries: the raw image (imageWidth, imageHeight, imageBuffer) and the processed
	 * capture (captureWidth, captureHeight, captureBuffer). copyImageConfig sizes both buffers
	 * from their dimensions.
	 */
	private class SensorConfig {
		int type;
		long resolution;
		int contrast;
		int exposureLevel;
		long exposure;
		int gain;
		long windowX;
		long windowY;
		int imageSize;
		int imageWidth;
		int imageHeight;
		byte[] imageBuffer;
		int captureSize;
		int captureWidth;
		int captureHeight;
		byte[] captureBuffer;
		byte[] workBuffer;
		int reserved1;
		int reserved2;
	}

	private class ImageSize {
		int value;
	}

	private class ExposureRange {
		int value;
	}

	private class DeviceState {
	    long vendorId;
	    long productId;
	    long version;
	    int deviceIndex;
	    byte[] registers = new byte[16];
	}
}
