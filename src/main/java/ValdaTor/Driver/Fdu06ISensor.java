/*
 * Drives a USB fingerprint sensor through the inherited USB host wrapper, vendor control transfers
 * and the jnisgfdu06 native library. The constructor sets default sizes and allocates buffers in
 * params. queryValue opens the device, accepts two product ids and runs initDevice. initDevice
 * loads the register defaults, starts a FingerprintDriver frame grabber, initialises the native
 * side, calibrates exposure and builds the SmartCaptureFdu06 processor that readData and
 * writeBlock need. Raw frames come from readFrame as a status request followed by chunked bulk
 * reads. params, exposureTable and statusCode are shared by all paths. getImageStatus tears
 * everything down and nulls the fields, so the object cannot be used afterwards.
 */
package ValdaTor.Driver;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;

public class Fdu06ISensor extends AbstractSensor {

	/**
	 * Processed images are 260x300 and raw frames are 640x480; the constructor and copyParams size
	 * params.imageBuffer and params.rawImage from these.
	 */
	private static final int SMALL_WIDTH = 260;
	private static final int SMALL_HEIGHT = 300;
	private static final int CROP_WIDTH = SMALL_WIDTH;
	private static final int CROP_HEIGHT = 300;
	private static final int FULL_WIDTH = 640;
	private static final int FULL_HEIGHT = 480;
	private static final int ORIGIN_X = 0;
	private static final int ORIGIN_Y = 0;
	private static final int IMAGE_WIDTH = FULL_WIDTH;
	private static final int IMAGE_HEIGHT = FULL_HEIGHT;
	/**
	 * Bulk read packet sizes; the constructor picks one by Android SDK level and readChunked reads
	 * in packets of that size.
	 */
	private static final int BUFFER_SIZE_SMALL = 16384;
	private static final int BUFFER_SIZE_LARGE = 32768;
	private static final int TEMPLATE_SIZE = 10240;
	private static final int MODE_ONE = 1;
	private static final int MODE_ZERO = 0;
	private static final int ERR_DEVICE = 51;
	/**
	 * CMD_48 and CMD_49 are registers 0x30 and 0x31, which get the high and low exposure bytes in
	 * writeKey and writeExposure.
	 */
	private static final int CMD_81 = 0x51;
	private static final int CMD_48 = 0x30;
	private static final int CMD_49 = 0x31;
	private static final int ERR_UNKNOWN = 51;
	/**
	 * readImageBlocks moves data in 4096-byte control transfers, starting at index 8192 plus the
	 * caller's offset.
	 */
	private static final int CHUNK_SIZE = 4096;
	private static final int CHUNK_STRIDE = 8192;
	private static final String CLASS_TAG = "ValdaTor.Driver.Fdu06ISensor";
	private static final int RETRY_COUNT = 15;
	private static final int RETRY_DELAY = 10;
	private static final int TIMEOUT_MS_SHORT = 600;
	private static final int TIMEOUT_MS_LONG = 1300;
	private static final int QUALITY_THRESHOLD = 100;
	private static final int QUALITY_TARGET = 100;
	private static final int EXPOSURE_DEFAULT = 50;
	private static final int EXPOSURE_MIN = 0;

	/**
	 * Both levels go to the native default-exposure and brightness-range calls and to
	 * detector.calibrate. The constructor ends with 7 and 6, overriding the 0 that initFields
	 * gives secondaryLevel.
	 */
	private int primaryLevel;
	private int secondaryLevel;
	private DeviceState deviceState;
	private SensorParams params;
	DeviceInfo deviceInfo;
	BufferConfig bufferConfig;
	ModeHolder modeHolder;
	/**
	 * Holds 101 exposure values indexed by brightness 0 to 100, filled by calibrateExposure. Until
	 * then every entry is 0, and any index outside 0 to 100 throws.
	 */
	private int[] exposureTable;
	/**
	 * When true, captureQualityImage checks quality on the processed size rather than the raw
	 * size; mapByte(1) reports it.
	 */
	private boolean fixedSize;
	private boolean initialized;
	private long lastTiming;
	private FakeDetectFdu06 detector;
	private SmartCaptureFdu06 imageProcessor;
	private int sampleCount;
	/**
	 * Passed as the last flag to every imageProcessor.getImage call; setFlags(5, ...) changes it
	 * and mapByte(5) reports it.
	 */
	private boolean invertFlag;
	FingerprintDriver frameGrabber;
	byte[] scratchBuffer;
	SmartCaptureFdu06.SmartCaptureStatsFdu06 templateHeader;
	/**
	 * This initializer runs before the constructor body. The static block has already loaded the
	 * native library because class initialisation comes before any instance is built.
	 */
	public long nativeHandle = createNative();

	static {
		System.loadLibrary("jnisgfdu06");
	}

	/**
	 * initFields must run first because copyParams writes into the params object it creates.
	 * copyParams then allocates imageBuffer at 260*300 = 78000 bytes and rawImage at 640*480 =
	 * 307200 bytes.
	 */
	public Fdu06ISensor() {
		initFields();
		primaryLevel = 7;
		secondaryLevel = 6;
		modeHolder = new ModeHolder();
		modeHolder.mode = 51;
		bufferConfig = new BufferConfig();
		// SDK 28 and above read bulk data in 32768-byte packets; older versions use 16384.
		bufferConfig.size = (Build.VERSION.SDK_INT >= 28) ? BUFFER_SIZE_LARGE : BUFFER_SIZE_SMALL;

		SensorParams initial = new SensorParams();
		initial.brightness = EXPOSURE_DEFAULT;
		initial.contrast = 0;
		initial.imageDpi = 0x1F4L;
		initial.rawImage = null;
		initial.imageBuffer = null;
		initial.rawWidth = IMAGE_WIDTH;
		initial.rawHeight = IMAGE_HEIGHT;
		initial.imageWidth = SMALL_WIDTH;
		initial.imageHeight = SMALL_HEIGHT;
		copyParams(initial);
		hasFlag = true;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	public long createNative() {
		return jniIsensor_Create();
	}

	/**
	 * Sends vendor OUT request 5 (request type 0x40) with no data stage. Any nonzero return
	 * becomes 51, so callers see only 0 or 51.
	 */
	public long enableDevice() {
		byte[] data = null;
		long status = getUsbHost().controlTransfer(64, 5, 1, 0, data, 0);
		if (status != 0) {
			return 51L;
		}
		return status;
	}

	@Override
	public long sendCommand(int command, byte[] data) {
		return 4L;
	}

	@Override
	public long readData(byte[] buffer) {
		// Needs imageProcessor, which exists only after initializeSensor has succeeded. The
		// capture status is kept in statusCode as well as returned.
		statusCode = captureTemplate(buffer, invertFlag);
		return statusCode;
	}

	/**
	 * Each step runs only if the previous one returned 0. Exposure calibration fills
	 * exposureTable, detector calibration uses the serial number that getDeviceInfo stored
	 * earlier, and buildTemplate sets templateHeader. The processor is built from both of those
	 * only once and is reused on later calls.
	 */
	private long initializeSensor() {
		long result = calibrateExposure(primaryLevel, secondaryLevel);
		if (result == 0) {
			result = detector.calibrate(this, primaryLevel, secondaryLevel,
					params.imageWidth, params.imageHeight, sampleCount, deviceInfo.serialNumber, false);
		}

		if (result == 0) {
			result = buildTemplate();
		}

		if (result == 0 && imageProcessor == null) {
			imageProcessor = new SmartCaptureFdu06(detector, templateHeader);
		}
		return result;
	}

	@Override
	public long receiveBlock(byte[] data, int length, boolean flag) {
		// Reads start at offset 0. sendBlock passes its offset through, and the flag inside
		// readImageBlocks picks the transfer direction.
		return readImageBlocks(0, data, length, flag);
	}

	@Override
	public long sendBlock(int offset, byte[] data, int length, boolean flag) {
		return readImageBlocks(offset, data, length, flag);
	}

	@SuppressLint("SdCardPath")
	private void dumpToFile(String fileName, byte[] bytes) {
		try {
			File file = new File("/sdcard/Download/" + fileName);
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bytes, 0, bytes.length);
			fos.close();
		} catch (Exception e) {
		}
	}

	@Override
	public long processImage(byte[] imageBuffer, boolean attemptFix, int[] widthOut, int[] heightOut, boolean[] modified) {
		return extractImage(imageBuffer, attemptFix, false, widthOut, heightOut, modified);
	}

	@Override
	public long extractImage(byte[] imageBuffer, boolean attemptFix, boolean requestFlag, int[] widthOut, int[] heightOut, boolean[] modified) {
		long result;
		if (imageBuffer == null) {
			result = 3L;
		} else {
			long grabResult = grabFrame(params.rawImage, requestFlag, false);
			if (grabResult != 0) {
				result = 52L;
			} else {
				int width;
				int height;
				if (attemptFix) {
					width = params.imageWidth;
					height = params.imageHeight;
					doModify(params.rawImage, imageBuffer);
				} else {
					width = params.rawWidth;
					height = params.rawHeight;
					int offset = params.rawSize;
					if (imageBuffer.length < offset) {
						offset = imageBuffer.length;
					}
					int i = 0;
					while (i < offset) {
						imageBuffer[i] = params.rawImage[i];
						i++;
					}
				}
				if (widthOut != null) {
					widthOut[0] = width;
				}
				if (heightOut != null) {
					heightOut[MODE_ZERO] = height;
				}
				if (modified != null) {
					modified[MODE_ZERO] = attemptFix;
				}
				result = 0L;
			}
		}
		return result;
	}

	@Override
	public long getImageStatus() {
		long result = 0L;
		closeDevice();
		releaseBuffers();
		releaseResources();
		modeHolder = null;
		bufferConfig = null;
		result = jniIsensor_Terminate();
		return result;
	}

	private void releaseBuffers() {
		if (params != null) {
			params.auxImage = null;
			params.imageBuffer = null;
			params.rawImage = null;
		}
		System.gc();
	}

	/**
	 * The processor was built on top of the detector, so it is released before the detector is
	 * terminated.
	 */
	private void releaseResources() {
		deviceState = null;
		params = null;
		deviceInfo = null;
		exposureTable = null;
		scratchBuffer = null;
		if (imageProcessor != null) {
			imageProcessor.release();
		}
		imageProcessor = null;
		if (detector != null) {
			detector.terminate();
		}
		detector = null;
		bufferConfig = null;
		System.gc();
	}

	/**
	 * Gives the instance a fresh state. deviceState.index starts at -1, exposureTable holds zeros,
	 * the detector is created here, and imageProcessor and templateHeader wait for
	 * initializeSensor.
	 */
	private void initFields() {
		deviceState = new DeviceState();
		deviceState.index = -1;
		params = new SensorParams();
		deviceInfo = new DeviceInfo();
		exposureTable = new int[101];
		for (int i = 0; i < 101; i++) {
			exposureTable[i] = 0;
		}
		fixedSize = true;
		initialized = false;
		primaryLevel = 7;
		secondaryLevel = 0;
		lastTiming = 0L;
		detector = new FakeDetectFdu06();
		imageProcessor = null;
		sampleCount = 1;
		invertFlag = true;
		statusCode = 0L;
		frameGrabber = null;
		templateHeader = null;
	}

	private long rejectDevice() {
		// 61 is the same code queryValue returns for an unsupported product id.
		statusCode = 61L;
		return 61L;
	}

	/**
	 * Copies every scalar field, then recomputes imageSize and rawSize from width times height,
	 * ignoring the source's sizes, and allocates new buffers of those sizes. With 260x300 and
	 * 640x480 this gives 78000 and 307200. A null source returns 3 and leaves params unchanged.
	 */
	private long copyParams(SensorParams source) {
		if (source == null) return 3L;

		params.deviceMode = source.deviceMode;
		params.imageDpi = source.imageDpi;
		params.contrast = source.contrast;
		params.brightness = source.brightness;
		params.exposure = source.exposure;
		params.gain = source.gain;
		params.originX = source.originX;
		params.originY = source.originY;
		params.rawSize = source.rawSize;
		params.rawWidth = source.rawWidth;
		params.rawHeight = source.rawHeight;
		params.imageSize = source.imageSize;
		params.imageWidth = source.imageWidth;
		params.imageHeight = source.imageHeight;
		params.reserved = source.reserved;
		params.spare = source.spare;
		params.imageBuffer = new byte[params.imageSize = params.imageWidth * params.imageHeight];
		params.rawImage = new byte[params.rawSize = params.rawWidth * params.rawHeight];
		return 0L;
	}

	@Override
	public byte mapByte(byte value) {
		switch (value) {
			case 0:
				return (byte) mode;
			case 1:
				return fixedSize ? (byte) 1 : MODE_ZERO;
			case 5:
				return invertFlag ? (byte) MODE_ONE : MODE_ZERO;
			default:
				return (byte) -1;
		}
	}

	@Override
	public long getDefaultResult() {
		resetDevice();
		loadRegisters();
		return applyParams();
	}

	@Override
	public long getDeviceCount() {
		return enableDevice();
	}

	@Override
	public long closeDevice() {
		long result;
		if (getUsbHost() == null) {
			result = 2L;
		} else {
			setConnected(false);
			getUsbHost().close();
			result = 0L;
		}
		statusCode = result;
		return result;
	}

	@Override
	public long getDeviceInfo(DeviceInfo deviceInfo) {
		deviceInfo.portAddress = 957;
		deviceInfo.portSpeed = 0;
		deviceInfo.imageWidth = params.imageWidth;
		deviceInfo.imageHeight = params.imageHeight;
		deviceInfo.contrast = params.contrast;
		deviceInfo.brightness = params.brightness;
		deviceInfo.gain = params.gain;
		deviceInfo.imageDpi = (int) params.imageDpi;
		DeviceConfig config = new DeviceConfig();
		if (readInfoBlock(config) == 0) {
			deviceInfo.firmwareVersion = config.firmwareVersion;
		}
		long status = readSerial(deviceInfo.serialNumber);
		deviceInfo.deviceId = 0;
		return status;
	}

	@Override
	public long queryValue(long value) {
		long result;
		if (getUsbHost() == null) {
			result = 2L;
		} else {
			long status = getUsbHost().open();
			statusCode = status;
			if (status != 0) {
				closeDevice();
				// closeDevice clears statusCode; the open error is what the call reports.
				statusCode = status;
				return status;
			} else {
				int productId = getUsbHost().getDevice().getProductId();
				if (productId != 8705 && productId != 8961) {
					result = 61L;
					statusCode = result;
					return result;
				}
				deviceState.version = readVersion();
				deviceState.vendorId = getUsbHost().getDevice().getVendorId();
				deviceState.productId = getUsbHost().getDevice().getProductId();
				statusCode = initDevice();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getDeviceCount();
				if (statusCode != 0L) {
					result = statusCode;
					closeDevice();
					statusCode = result;
					return result;
				}
			}

			// A second enable request. Only if it fails is the device reset and its registers and
			// window rewritten. Those writes overwrite statusCode, so the returned value is then
			// the last register write's result instead of initDevice's.
			if (getDeviceCount() != 0L) {
				getDefaultResult();
			}

			result = statusCode;
		}
		statusCode = result;
		return result;
	}

	/**
	 * Each step runs only while status is 0, and loadRegisters always reports 0. getDeviceInfo's
	 * status is ignored, but it stores the serial number that the frame grabber and detector need.
	 * The grabber must start before its calibration data goes to native init. Then the template's
	 * origin and raw size replace params, exposure is calibrated, the window is written and the
	 * default exposure applied.
	 */
	private long initDevice() {
		long status = loadRegisters();
		if (status == 0L) {
			getDeviceInfo(deviceInfo);
		}
		if (status == 0L) {
			status = startFrameGrabber();
		}
		if (status == 0L) {
			byte[] calibrationData = frameGrabber.getCalibrationData();
			status = jniInitDevice(calibrationData, params.deviceMode, params.imageDpi, params.contrast, params.brightness, params.exposure, params.gain,
					params.originX, params.originY, params.rawSize, params.rawWidth, params.rawHeight, params.imageSize, params.imageWidth, params.imageHeight,
					params.reserved, params.spare);
			if (status == 0L) {
				applySensorSize(frameGrabber.getCurrentTemplate());
				onStatusUpdate(frameGrabber.getCurrentTemplate());
			}
		}
		if (status == 0L) {
			status = initializeSensor();
		}
		if (status == 0L) {
			status = applyParams();
		}
		if (status == 0L) {
			onCaptureEnd();
		}
		if (status == 0L) {
			applyExposureDefault();
		}
		return status;
	}

	/**
	 * start, getImage and finish bracket one capture with the current sampleCount. Unlike
	 * captureQualityImage, it passes true as the fifth getImage argument.
	 */
	public long captureTemplate(byte[] buffer, boolean flag) {
		long grabResult;
		imageProcessor.start(sampleCount, false);
		grabResult = imageProcessor.getImage(buffer, sampleCount, params.brightness, params.exposure, true, fixedSize, flag);
		imageProcessor.finish();
		return grabResult;
	}

	/**
	 * The threshold is clamped into 0..100: 150 becomes 100, -5 becomes 0 and 60 stays. The image
	 * size comes from getDeviceInfo, or from params' raw size when fixedSize is false, whichever
	 * the native quality check is told the buffer holds. Captures repeat until one succeeds with
	 * quality at or above the threshold, which returns 0, or until the timeout has elapsed, which
	 * returns 54 whatever the last capture reported.
	 */
	private long captureQualityImage(byte[] buffer, long timeout, long option, long qualityThreshold, boolean flag) {
		DeviceInfo info = new DeviceInfo();
		long threshold = 100L;
		if (qualityThreshold <= 100L) {
			threshold = qualityThreshold;
		}
		if (threshold < 0L) {
			threshold = 0L;
		}
		getDeviceInfo(info);
		long width = info.imageWidth;
		long height = info.imageHeight;
		if (!fixedSize) {
			width = params.rawWidth;
			height = params.rawHeight;
		}
		imageProcessor.start(sampleCount, false);
		long startTime = System.currentTimeMillis();
		boolean timedOut = false;
		long result;
		// Capture until the image reaches the requested quality or the timeout passes
		do {
			result = imageProcessor.getImage(buffer, sampleCount, params.brightness, params.exposure, false, fixedSize, flag);
			if (result == 0L && IprocUtilCheckImageQuality2((int) width, (int) height, buffer) >= (int) threshold) {
				result = 0L;
				break;
			}
			// The loop always runs at least once, so a timeout of 0 still makes one attempt before
			// returning 54.
			timedOut = System.currentTimeMillis() - startTime >= timeout;
		} while (!timedOut);
		imageProcessor.finish();
		return timedOut ? 54L : result;
	}

	@Override
	public long writeBlock(byte[] buffer, long timeout, long b, long qualityThreshold) {
		return captureQualityImage(buffer, timeout, b, qualityThreshold, invertFlag);
	}

	@Override
	public long checkReady(boolean[] ready) {
		return readDetectFlag(ready) != 0L ? 2L : 0L;
	}

	/**
	 * Reads 4 bytes with vendor IN request 22 (0xC0). A first byte of 0 sets ready to true and 1
	 * sets it to false; any other value leaves ready[0] as the caller set it. On a failed transfer
	 * the buffer stays zeroed, so ready[0] becomes true and only the returned status shows the
	 * failure.
	 */
	private long readDetectFlag(boolean[] ready) {
		long result;
		byte[] detectFlagBuffer = new byte[4];
		result = getUsbHost().controlTransfer(192, 22, 0, 0, detectFlagBuffer, 4);
		statusCode = result;
		byte b = detectFlagBuffer[MODE_ZERO];
		if (b == MODE_ZERO) {
			ready[MODE_ZERO] = true;
		} else if (b == MODE_ONE) {
			ready[MODE_ZERO] = false;
		}
		return result;
	}

	/**
	 * After the window registers are written, the enable request is sent again; its result is
	 * ignored.
	 */
	public void setFrameWindow(int originX, int originY, int width, int height) {
		writeWindowRegisters(originX, originY, width, height);
		getDeviceCount();
	}

	@Override
	public void setFlags(byte flag, byte value) {
		long result;
		if (flag == 0) {
			result = setSampleCount((int) value);
		} else if (flag == 1) {
			result = 0L;
		} else if (flag == 2 || flag == 3 || flag == 4) {
			result = 4L;
		} else if (flag == 5) {
			invertFlag = (value != 0);
			result = 0L;
		} else if (flag == 7 || flag == 8 || flag == 20) {
			result = 0L;
		} else {
			if (flag == 119) {
				getDefaultResult();
			}
			result = 3L;
		}
		statusCode = result;
	}

	/**
	 * Example: applyParams with origin 0,0 and size 640x480. heightExtended is 482, clamped to
	 * 480. Width 640 (0x280) has high bits 2 and height 480 (0x1E0) has high bit 1, so register
	 * 240 gets (2<<4)|(1<<2) = 0x24. Registers 241 to 243 get 0x00, 0x80 and 0x00, and register
	 * 244 gets (480+3)&0xFF = 0xE3. Register 244 uses the unclamped height.
	 */
	void writeWindowRegisters(int originX, int originY, int width, int height) {
		int heightExtended = height + 2;

		if (heightExtended > FULL_HEIGHT) {
			heightExtended = FULL_HEIGHT;
		}

		// originY and height keep 9 bits and width and originX keep 10, so each high part is one
		// bit or two bits.
		int byteOriginY = (originY & 0x1FF);
		int byteWidth = (width & 0x3FF);
		int byteHeight = (heightExtended & 0x1FF);
		int byteOriginX = (originX & 0x3FF);

		int byteOriginYHigh = (byteOriginY >> 8);
		int byteWidthHigh = (byteWidth >> 8);
		int byteHeightHigh = (byteHeight >> 8);
		int byteOriginXHigh = (byteOriginX >> 8);

		// Register 240 packs the high bits of all four window values
		int byteOriginYHighShift = (byteOriginYHigh << 3);
		int byteWidthHighShift = (byteWidthHigh << 4);
		int byteHeightHighShift = (byteHeightHigh << 2);
		int byteOriginXHighShift = (byteOriginXHigh << 6);

		// originX's high bits at positions 6 and 7 can reach 0xC0, which the byte cast
		// sign-extends to a negative int. The OR is still correct in its low 8 bits, which are all
		// writeRegister keeps.
		int byteOriginYHighCombined = (byte) byteOriginYHighShift;
		int byteWidthHighCombined = (byte) byteWidthHighShift;
		int byteHeightHighCombined = (byte) byteHeightHighShift;
		int byteOriginXHighCombined = (byte) byteOriginXHighShift;

		int highByteAddress = 240;
		int highByteValue = byteOriginXHighCombined | byteWidthHighCombined | byteHeightHighCombined | byteOriginYHighCombined;

		int lowByteOriginAddress = 241;
		int lowByteOriginValue = byteOriginX & 0xFF;

		int lowByteSizeAddress = 242;
		int lowByteSizeValue = byteWidth & 0xFF;

		int lowByteMiddleAddress = 243;
		int lowByteMiddleValue = byteOriginY & 0xFF;

		int lowByteFinalAddress = 244;
		int lowByteFinalValue = (height + 3) & 0xFF;

		writeRegister(highByteAddress, highByteValue);
		writeRegister(lowByteOriginAddress, lowByteOriginValue);
		writeRegister(lowByteSizeAddress, lowByteSizeValue);
		writeRegister(lowByteMiddleAddress, lowByteMiddleValue);
		writeRegister(lowByteFinalAddress, lowByteFinalValue);
	}

	/**
	 * Sets up the capture stats header that SmartCaptureFdu06 is built with. With imageSize 78000,
	 * the copy buffer holds 234000 bytes and frameCount is totalSize() plus 233999. The 11
	 * histogram entries sample exposureTable at 0, 10, ..., 100, so calibrateExposure must run
	 * first. Always returns 0.
	 */
	private long buildTemplate() {
		int extractedFrames = (SmartCaptureFdu06.SmartCaptureStatsFdu06.totalSize() + (params.imageSize * 3)) - 1;
		SmartCaptureFdu06.SmartCaptureStatsFdu06 smartCaptureStat = new SmartCaptureFdu06.SmartCaptureStatsFdu06();
		templateHeader = smartCaptureStat;
		byte[] templateData = new byte[params.imageSize * 3];
		smartCaptureStat.imageCopy = templateData;
		smartCaptureStat.frameCount = extractedFrames;
		smartCaptureStat.retryCount = 2;
		smartCaptureStat.startTime = lastTiming;
		smartCaptureStat.lineCount = 11;
		for (int i = MODE_ZERO; i < templateHeader.lineCount; i++) {
			templateHeader.histogram[i] = exposureTable[i * 10];
		}
		SmartCaptureFdu06.SmartCaptureStatsFdu06 smartCaptureStatsFdu06 = templateHeader;
		smartCaptureStatsFdu06.wrongCount = params.imageHeight;
		smartCaptureStatsFdu06.lastFlag = params.imageWidth;
		smartCaptureStatsFdu06.errorCount = params.imageSize;
		smartCaptureStatsFdu06.maxTimeout = 3;
		return 0L;
	}

	private long resetDevice() {
		// Vendor OUT request 0x14 with no data stage; any nonzero result becomes 2.
		long status = getUsbHost().controlTransfer(0x40, 0x14, 0x00, 0x00, null, 0);
		return status != 0 ? 2L : 0L;
	}

	private long loadRegisters() {
		long result;
		result = writeDefaultRegisters();
		return result;
	}

	private long applyParams() {
		// Writes the window from params' origin and raw size, which applySensorSize has set from
		// the grabber template. Always returns 0.
		setFrameWindow((int) params.originX, (int) params.originY, params.rawWidth, params.rawHeight);
		return 0L;
	}

	/**
	 * The grabber gets this sensor, the serial number and 4096. A false result from initialize
	 * becomes 2; the boolean array it fills is not read here.
	 */
	private long startFrameGrabber() {
		long result;
		frameGrabber = new FingerprintDriver(this, deviceInfo.serialNumber, 4096);
		boolean[] grabberResult = new boolean[] {false};
		result = frameGrabber.initialize(grabberResult, false) ? 0L : 2L;
		return result;
	}

	/**
	 * Exposure at or below 500 forces the status request flag on: 300 always uses request 3 in
	 * checkStatus, while 800 keeps the caller's flag. The frame is read into params.rawImage, then
	 * either copied byte for byte into frameBuffer or passed to the native modify step. A failed
	 * read leaves frameBuffer untouched.
	 */
	private long grabFrame(byte[] frameBuffer, boolean flag, boolean modify) {
		long result;
		long exposureValue = params.exposure;
		int exposureMode = MODE_ONE;
		boolean lowExposure = exposureValue <= 500L;
		boolean requestFlag = flag;
		if (!lowExposure) {
			exposureMode = MODE_ZERO;
		}
		requestFlag |= (exposureMode != 0);
		result = captureFrame(params.rawImage, params.rawSize, requestFlag);
		if (result == 0L) {
			if (!modify) {
				for (int i = MODE_ZERO; i < params.rawSize; i++) {
					frameBuffer[i] = params.rawImage[i];
				}
			} else {
				doModify(params.rawImage, frameBuffer);
			}
		}
		return result;
	}

	private long doModify(byte[] source, byte[] target) {
		return jniDoModify(source, target);
	}

	private long captureFrame(byte[] frameBuffer, long expectedLength, boolean flag) {
		long result;
		result = readFrame(frameBuffer, expectedLength, flag);
		return result;
	}

	/**
	 * Rounds the length up to a multiple of 512: 307200 + 511 = 307711, minus 307711 % 512 = 511,
	 * gives 307200. A status request comes first, then chunked bulk reads, then finishRead, which
	 * must return 0. The result is readChunked's 0 or 53.
	 */
	private long readFrame(byte[] frameBuffer, long frameSize, boolean flag) {
		frameSize += 511L;
		int alignedSize = bufferConfig.size;
		if (frameBuffer == null) {
			return 3L;
		}
		long statusValue = checkStatus(flag);
		if (statusValue != 0L) {
			return statusValue;
		}
		long bytesRead = readChunked(frameBuffer, (int) (frameSize - (frameSize % 512L)), bufferConfig.size);
		long rValue = finishRead();
		if (rValue != 0L) {
			return rValue;
		}
		return bytesRead;
	}

	/**
	 * Reads packets of at most packetSize bytes and copies each into place. Short reads just
	 * advance the offset. 307200 bytes in 32768-byte packets is 9 full packets and a final 12288.
	 * A negative read returns 53 at once.
	 */
	private long readChunked(byte[] buffer, int length, int packetSize) {
		int offset = 0;
		int currentPacketSize = packetSize;
		byte[] somePacket = new byte[packetSize];
		while (length > 0) {
			if (length < currentPacketSize) {
				currentPacketSize = length;
			}
			int bytesRead = (int) getUsbHost().bulkRead(currentPacketSize, somePacket);
			if (bytesRead < 0) {
				return 53L;
			}
			for (int i = MODE_ZERO; i < bytesRead; i++) {
				buffer[offset + i] = somePacket[i];
			}
			length -= bytesRead;
			offset += bytesRead;
		}
		return 0L;
	}

	/**
	 * Request type 0x40 sends host to device and 0xC0 reads device to host, both with request 8
	 * and the position in the index field. For 10000 bytes this makes transfers of 4096, 4096 and
	 * 1808 at positions 8192, 12288 and 16384. A length of exactly 4096 is sent as one final
	 * transfer. Any nonzero result returns 51, leaving the raw result in statusCode.
	 */
	public long readImageBlocks(int offset, byte[] buffer, int totalLength, boolean flag) {
		int chunkSize = CHUNK_SIZE;
		int chunkTypePoint;
		if (flag) {
			chunkTypePoint = 0x40;
		} else {
			chunkTypePoint = 0xC0;
		}
		int fetchPosition = (CHUNK_STRIDE + offset);
		int remainingBytes = totalLength;
		int bufferOffset = MODE_ZERO;
		boolean completed = false;
		while (!completed) {
			if (remainingBytes > chunkSize) {
				remainingBytes -= chunkSize;
				byte[] imageBlock = new byte[chunkSize];
				long result = getUsbHost().controlTransfer(chunkTypePoint, 8, 0, fetchPosition, imageBlock, chunkSize);
				statusCode = result;
				if (result != 0L) {
					return 51L;
				}
				for (int i = 0; i < chunkSize; i++) {
					buffer[bufferOffset + i] = imageBlock[i];
				}
				bufferOffset += chunkSize;
				fetchPosition += chunkSize;
			} else {
				completed = true;
				int readSize = remainingBytes;
				byte[] imageBlock = new byte[readSize];
				long result = getUsbHost().controlTransfer(chunkTypePoint, 8, 0, fetchPosition, imageBlock, readSize);
				statusCode = result;
				if (result != 0L) {
					return 51L;
				}
				for (int i = 0; i < readSize; i++) {
					buffer[bufferOffset + i] = imageBlock[i];
				}
				bufferOffset += readSize;
			}
		}
		statusCode = 0;
		return statusCode;
	}

	private void onStatusUpdate(FingerprintDriver.Template template) {}

	void onCaptureEnd() {}

	/**
	 * Replaces origin and raw size in params from the grabber template; rawSize stays the product
	 * of the new width and height.
	 */
	private void applySensorSize(FingerprintDriver.Template template) {
		FingerprintDriver.ImageInfo info = template.info;
		params.originX = info.originX;
		params.originY = info.originY;
		params.rawSize = (params.rawWidth = info.width) * (params.rawHeight = info.height);
	}

	/**
	 * Writes the native default exposure, then times a raw read. It then asks the native code for
	 * a 101-entry exposure table from the two levels, the measured time and the grabber's
	 * calibration level. A false answer gives 3 and leaves exposureTable as it was. lastTiming is
	 * stored even on failure, when it stays 0 if no read was timed.
	 */
	private long calibrateExposure(int primary, int secondary) {
		long result;
		long[] timings = new long[] {0L};
		result = applyExposure(jniBrightnessUtilGetDefaultExposure(primary, secondary));
		if (result == 0L) {
			result = measureCapture(timings);
		}
		if (result == 0L) {
			int[] buff = new int[101];
			if (jniBrightnessUtilGetBrightnessRange(primary, secondary, (int) timings[0], frameGrabber.getCurrentTemplate().calibrationLevel, buff)) {
				for (int i = MODE_ZERO; i <= 100; i++) {
					exposureTable[i] = buff[i];
				}
			} else {
				result = 3L;
			}
		}
		lastTiming = timings[0];
		return result;
	}

	/**
	 * Individual write results are ignored, so this always returns 0, though statusCode ends up
	 * holding the last write's result. The window registers 0xF0 to 0xF4 are written before the
	 * last four registers.
	 */
	private long writeDefaultRegisters() {
		writeRegister(0x04, 0x02);
		writeRegister(0x05, 0x07);
		writeRegister(0x11, 0x04);
		writeRegister(0x12, 0x0A);
		writeRegister(0x13, 0x1F);
		writeRegister(0x16, 0x89);
		writeRegister(0x1B, 0x90);
		writeRegister(0x1F, 0x52);
		writeRegister(0x22, 0x00);
		writeRegister(0x25, 0x00);
		writeRegister(0x30, 0x05);
		writeRegister(0x31, 0x14);
		writeRegister(0x32, 0x00);
		writeRegister(0x40, 0x00);
		writeRegister(0x43, 0xC0);
		writeRegister(0x44, 0x48);
		writeRegister(0x45, 0x28);
		writeRegister(0x46, 0x08);
		writeRegister(0x47, 0x15);
		writeRegister(0x48, 0x1E);
		writeRegister(0x49, 0x13);
		writeRegister(0x4A, 0x63);
		writeRegister(0x4B, 0xC4);
		writeRegister(0x4C, 0x3C);
		writeRegister(0x4E, 0x17);
		writeRegister(0x4F, 0x8A);
		writeRegister(0x50, 0x94);
		writeRegister(0x5A, 0x00);
		writeRegister(0x60, 0x00);
		writeRegister(0x61, 0x08);
		writeRegister(0x62, 0x01);
		writeRegister(0x63, 0x7F);
		writeRegister(0x64, 0x80);
		writeRegister(0x65, 0xD0);
		writeRegister(0x66, 0x8C);
		writeRegister(0x67, 0xC8);
		writeRegister(0x68, 0x8B);
		writeRegister(0x69, 0x8A);
		writeRegister(0x6A, 0x73);
		writeRegister(0x6B, 0x90);
		writeRegister(0x6C, 0x70);
		writeRegister(0x6D, 0x88);
		writeRegister(0x6E, 0x77);
		writeRegister(0x6F, 0x46);
		writeRegister(0x70, 0xEA);
		writeRegister(0x71, 0x60);
		writeRegister(0x72, 0x05);
		writeRegister(0x73, 0x02);
		writeRegister(0x74, 0x0C);
		writeRegister(0x75, 0x0F);
		writeRegister(0x76, 0x20);
		writeRegister(0x77, 0xB7);
		writeRegister(0x78, 0x97);
		writeRegister(0x80, 0x8F);
		writeRegister(0x81, 0x0C);
		writeRegister(0x82, 0x3A);
		writeRegister(0x83, 0x00);
		writeRegister(0x84, 0x50);
		writeRegister(0x86, 0xA1);
		writeRegister(0x87, 0x04);
		writeRegister(0x88, 0x28);
		writeRegister(0x89, 0x0F);
		writeRegister(0x92, 0x00);
		writeRegister(0x93, 0x10);
		writeRegister(0x94, 0x1D);
		writeRegister(0x95, 0x40);
		writeRegister(0x96, 0x10);
		writeRegister(0x97, 0x1D);
		writeRegister(0x98, 0x40);
		writeRegister(0x99, 0x24);
		writeRegister(0x9A, 0x50);
		writeRegister(0xA4, 0xDD);
		writeRegister(0xA5, 0xDD);
		writeRegister(0xA6, 0xDD);
		writeRegister(0xA7, 0xDC);
		writeRegister(0xA8, 0xBA);
		writeRegister(0xA9, 0x00);
		writeRegister(0xAA, 0x00);
		writeRegister(0xAB, 0x00);
		writeRegister(0xAC, 0x00);
		writeRegister(0xAD, 0x00);
		writeRegister(0xAE, 0x00);
		writeRegister(0xAF, 0x98);
		writeRegister(0xB0, 0x90);
		writeRegister(0xB1, 0x00);
		writeRegister(0xB2, 0x04);
		writeRegister(0xB3, 0x0C);
		writeRegister(0xB4, 0x22);
		writeRegister(0xB5, 0x42);
		writeRegister(0xB6, 0x5D);
		writeRegister(0xB7, 0x72);
		writeRegister(0xB8, 0x86);
		writeRegister(0xB9, 0x97);
		writeRegister(0xBA, 0xA5);
		writeRegister(0xBB, 0xB2);
		writeRegister(0xBC, 0xC9);
		writeRegister(0xBD, 0xDD);
		writeRegister(0xBE, 0xF0);
		writeRegister(0xBF, 0xF8);
		writeRegister(0xC0, 0xFF);
		writeRegister(0xC1, 0x20);
		writeRegister(0xC2, 0xE5);
		writeRegister(0xC3, 0xFB);
		writeRegister(0xC4, 0x13);
		writeRegister(0xC5, 0x25);
		writeRegister(0xC6, 0x07);
		writeRegister(0xC7, 0xF5);
		writeRegister(0xC8, 0xEB);
		writeRegister(0xC9, 0x20);
		writeRegister(0xCA, 0xC0);
		writeRegister(0xCB, 0x08);
		writeRegister(0xCC, 0x08);
		writeRegister(0xCD, 0x05);
		writeRegister(0xCE, 0x05);
		writeRegister(0xCF, 0x18);
		writeRegister(0xD0, 0x20);
		writeRegister(0xD1, 0x24);
		writeRegister(0xD2, 0x66);
		writeRegister(0xD3, 0x00);
		writeRegister(0xD4, 0x10);
		writeRegister(0xD5, 0x10);
		writeRegister(0xD6, 0x10);
		writeRegister(0xD7, 0x00);
		writeRegister(0xD8, 0x00);
		writeRegister(0xD9, 0x00);
		writeRegister(0xDA, 0x00);
		writeRegister(0xDB, 0xFF);
		writeRegister(0xDC, 0x0A);
		writeRegister(0xDD, 0xFF);
		writeRegister(0xDE, 0x00);
		writeRegister(0xDF, 0xFF);
		writeRegister(0xE0, 0x00);
		writeRegister(0xE1, 0x28);
		writeRegister(0xE2, 0x46);
		writeRegister(0xF0, 0x24);
		writeRegister(0xF1, 0x00);
		writeRegister(0xF2, 0x80);
		writeRegister(0xF3, 0x00);
		writeRegister(0xF4, 0xE0);
		writeRegister(0x03, 0x05);
		writeRegister(0x7A, 0x90);
		writeRegister(0x7B, 0xB0);
		writeRegister(0x7C, 0x80);

		return 0L;
	}

	/**
	 * Sends a one-byte vendor OUT request 0x22. modeHolder.mode (51 from the constructor) goes in
	 * the value field and the register address in the index. statusCode always ends with the
	 * transfer's return, and 0 is what callers treat as success.
	 */
	private long writeRegister(int registerAddress, int value) {
		statusCode = 2L;
		int recipient = 0x40;
		int requestType = 0x22;
		byte[] buffer = new byte[4];
		buffer[0] = (byte) value;
		int index = registerAddress;
		int length = MODE_ONE;
		long transferred = getUsbHost().controlTransfer(recipient, requestType, modeHolder.mode, index, buffer, length);
		statusCode = transferred;

		return statusCode;
	}

	/**
	 * The int argument becomes the transfer length of a device-to-host read.
	 */
	private long readBlock(byte[] imageData, int flag) {
		long bytesTransferred;
		bytesTransferred = readBytes(imageData, flag, false);
		return bytesTransferred;
	}

	/**
	 * true sends vendor OUT request 8 and false reads with vendor IN request 9, both at index
	 * 0x1C24.
	 */
	private long readBytes(byte[] buffer, int length, boolean flag) {
		long bytesTransferred;
		int requestType = (flag ? 0x40 : 0xC0);
		int requestCode = (flag ? 0x08 : 0x09);
		bytesTransferred = getUsbHost().controlTransfer(requestType, requestCode, 0, 0x1C24, buffer, length);
		statusCode = bytesTransferred;
		return bytesTransferred;
	}

	/**
	 * Only an upper cap applies: 12 becomes 9, while 0 or negative counts pass through.
	 */
	public long setSampleCount(int count) {
		sampleCount = count > 9 ? 9 : count;
		return 0L;
	}

	/**
	 * Sends the enable request, then times one raw read. If the detector sees a lined frame,
	 * continue jumps to the loop test with attempt at 1, so the frame is read once more. A second
	 * lined frame ends the loop because attempt is then 2. At most two reads occur, and the time
	 * and status of the last one are kept.
	 */
	private long measureCapture(long[] timings) {
		if (timings == null) {
			return 3L;
		}
		getDeviceCount();
		int attempt = 0;
		long ret;
		long timeMillis;
		do {
			attempt++;
			long startTime = System.currentTimeMillis();
			ret = readFrame(params.rawImage, params.rawSize, false);
			timeMillis = System.currentTimeMillis() - startTime;
			// A striped frame is read one more time
			if (detector != null && detector.IsLinedImage(params.rawWidth, params.rawHeight, params.rawImage)) {
				continue;
			}
			attempt = 2;
		} while (attempt < 2);
		timings[0] = timeMillis;
		return ret;
	}

	private long getExposureValue(int targetExposure) {
		return exposureTable[targetExposure];
	}

	private long applyExposure(long value) {
		return writeKey(value);
	}

	/**
	 * Looks up the exposure for a brightness index (index 50 gives exposureTable[50]) and writes
	 * it. On success params.exposure is updated, and params.brightness is also updated when flag
	 * is true.
	 */
	@Override
	public long captureRaw(int exposureIndex, boolean flag) {
		long t = getExposureValue(exposureIndex);

		long status = transferData(t, -1L);
		if (status == 0L && flag) {
			params.brightness = exposureIndex;
		}
		return status;
	}

	@Override
	public long transferData(long exposure, long flags) {
		long status = setExposureLong(exposure);
		if (status == 0L) {
			params.exposure = exposure;
		}
		return status;
	}

	private long setExposureLong(long value) {
		return applyExposure(value);
	}

	/**
	 * true sends vendor request 3 and false request 1, neither with data; any nonzero result
	 * becomes 2.
	 */
	protected long checkStatus(boolean flag) {
		long status;
		int statusRequest = flag ? 3 : 1;
		status = getUsbHost().controlTransfer(0x40, statusRequest, 0, 0, null, 0);
		if (status == 0L) {
			return 0L;
		} else {
			return 2L;
		}
	}

	/**
	 * captureRaw first writes the exposure for the current brightness and stores it in
	 * params.exposure. writeExposure then puts the value for max(brightness, 50) into the
	 * registers. With brightness 30, params.exposure holds exposureTable[30] while the hardware
	 * holds exposureTable[50]. Results are ignored and 0 is returned.
	 */
	private long applyExposureDefault() {
		int targetExposure = params.brightness;
		long defaultValue = 0L;
		if (targetExposure < EXPOSURE_DEFAULT) {
			defaultValue = getExposureValue(EXPOSURE_DEFAULT);
		} else {
			defaultValue = getExposureValue(targetExposure);
		}

		captureRaw(targetExposure, false);
		writeExposure(defaultValue, true);

		return 0L;
	}

	private long writeExposure(long value, boolean flag) {
		// writeKey performs the same two register writes, so both branches send identical bytes.
		if (flag || deviceState.version < 0x2203L)
		{
			long result = writeRegister(CMD_48, (byte) ((value & 65535) >> 8));
			if (result != 0L) {
				return result;
			}
			return writeRegister(CMD_49, (byte) (value & 255));
		} else {
			return writeKey(value);
		}
	}

	private long writeGainRegister(int value) {
		return writeRegister(0x32, (byte) (value & 255));
	}

	@Override
	protected long writeKey(long value) {
		long resultHigh = writeRegister(CMD_48, (byte) ((value & 65535) >> 8));
		if (resultHigh != 0L) {
			return resultHigh;
		}
		return writeRegister(CMD_49, (byte) (value & 255));
	}

	/**
	 * The flag is ignored; only the low 8 bits reach register 0x32.
	 */
	private long writeGain(int value, boolean flag) {
		return writeGainRegister(value);
	}

	public long setExposureRange(long exposure, long flags) {
		return transferData(exposure, flags);
	}

	/**
	 * params.gain changes only on a successful write, but 0 is returned either way; a failure
	 * shows only in statusCode.
	 */
	public long setGainLevel(int gain) {
		long status = writeGainRegister(gain);
		if (status == 0L) {
			params.gain = gain;
		}
		return 0L;
	}

	/**
	 * Its result is compared with the 0 to 100 threshold in captureQualityImage.
	 */
	private native int IprocUtilCheckImageQuality2(int width, int height, byte[] image);

	private native boolean jniBrightnessUtilGetBrightnessRange(int primary, int secondary, int timing, int level, int[] range);

	private native long jniBrightnessUtilGetDefaultExposure(int primary, int secondary);

	private native long jniDoModify(byte[] source, byte[] target);

	private native long jniInitDevice(byte[] calibrationData, int deviceMode, long imageDpi, int contrast, int brightness,
			long exposure, int gain, long originX, long originY, int rawSize, int rawWidth, int rawHeight, int imageSize,
			int imageWidth, int imageHeight, int reserved, int spare);

	private native long jniIsensor_Create();

	private native long jniIsensor_Terminate();

	private native long jniSetExposure(long exposure, long option);

	/**
	 * rawWidth, rawHeight and rawSize describe the sensor frame in rawImage, and the image* fields
	 * describe the processed output. copyParams and applySensorSize keep each size equal to width
	 * times height.
	 */
	private class SensorParams {
		int deviceMode;
		long imageDpi;
		int contrast;
		int brightness;
		long exposure;
		int gain;
		long originX;
		long originY;
		int rawSize;
		int rawWidth;
		int rawHeight;
		byte[] rawImage;
		int imageSize;
		int imageWidth;
		int imageHeight;
		byte[] imageBuffer;
		byte[] auxImage;
		int reserved;
		int spare;
	}

	/**
	 * queryValue fills version and the two ids; writeExposure compares version with 0x2203.
	 */
	private class DeviceState {
		long vendorId;
		long productId;
		long version;
		int index;
		byte[] serial;

		private DeviceState() {
			serial = new byte[16];
		}
	}

	/**
	 * Packet size used by readFrame for bulk reads.
	 */
	private class BufferConfig {
		int size;
	}

	/**
	 * Its mode goes into the value field of every register write.
	 */
	private class ModeHolder {
		int mode;
	}

}
