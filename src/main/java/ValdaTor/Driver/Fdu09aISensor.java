/*
 * Drives a USB image sensor through Android USB control and bulk transfers and a native helper
 * library, producing grayscale images cropped from a 1600x1200 raw readout. queryValue opens the
 * device: it wraps the USB device, accepts only product id 0x2410 and runs initDevice, a chain in
 * which each step runs only if the previous one returned 0. That chain loads a register table,
 * reads firmware data, initializes the native side, sets a default exposure, initializes the
 * FakeDetectFdu09a detector, creates the FrameGrabber, and writes the window, exposure and gain.
 * Frames flow grabImage → processFrame → captureFrame → readFrameBuffer (frame request, chunked
 * bulk read, finish), then through cropping, native gray conversion, a vertical flip and a
 * 180-degree rotation, with the setup and capture steps sharing captureState and returning long
 * status codes where 0 means success. getImageStatus closes the USB host, drops the shared objects
 * and ends the native session.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public class Fdu09aISensor extends AbstractSensor
{
    static {
        // Loaded when the class is first initialized; every native method declared below binds to
        // this library, and a missing library makes class initialization fail with
        // UnsatisfiedLinkError before any instance exists.
        System.loadLibrary("jnisgfdu09a");
    }

    /**
     * Size of the scaled output image: initState copies these into
     * captureState.imageWidth/imageHeight, which fix frameSize (400*500 = 200000 bytes) and the
     * dimensions grabImage reports when scaled output is requested.
     */
    public static final int IMAGE_WIDTH = 400;
    public static final int IMAGE_HEIGHT = 500;

    /**
     * Native session handle returned by jniIsensor_Create in initState; jniIsensor_Terminate in
     * getImageStatus ends that session.
     */
    public long deviceHandle;

    /**
     * Holds the bulk-read chunk size; initState replaces the instance created in initFields with
     * one set to 0x2800 (10240) bytes, and readFrameBuffer passes that size to readBulkData.
     */
    BufferConfig bufferConfig;
    /**
     * Working capture settings shared by the setup and capture methods: window position and size,
     * exposure, gain, and the image, mask and scratch buffers. copyCaptureConfig fills it,
     * applyDeviceDescription overwrites the window from firmware data, and releaseResources drops
     * it.
     */
    private CaptureState captureState;
    /**
     * Built by prepareFrameHeader and handed to the FrameGrabber constructor in
     * initSensorAndFrame, so the grabber receives whichever header exists at that moment,
     * including the null set by initFields.
     */
    FrameGrabber.FrameHeader frameHeader;

    /**
     * 101-entry exposure table indexed 0..100 and zero-filled by initFields; applyCaptureConfig,
     * findExposureLimit and prepareFrameHeader read it, and any index above 100 throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] exposureTable;
    private int[] gainTable;

    /**
     * Frame timing from setDefaultExposure: either the fixed 0x3C for version codes in the 0x3000
     * range or the milliseconds one full raw read took; prepareFrameHeader copies it into
     * frameHeader.startTime.
     */
    private long measuredExposure;

    /**
     * 80-byte ramp filled by buildGainTable from minBrightness and maxBrightness.
     */
    byte[] brightnessLut;

    /**
     * Ends of the brightness ramp, 0x40 and 0xD0 by default; initSensorAndFrame may replace
     * minBrightness with the firmware gain when that gain is at least 64.
     */
    private int minBrightness;
    private int maxBrightness;

    /**
     * Reported for control id 1 by mapByte and passed to FrameGrabber.captureImage by
     * readFrameFiltered.
     */
    private boolean autoGainEnabled;

    /**
     * Exposure index last set by captureRaw; captureFrame compares it with lastExposure, discards
     * one frame when they differ and then syncs lastExposure, and setGainFromIndex derives a gain
     * from it.
     */
    int currentExposure;
    int lastExposure;

    /**
     * Set through setFlags id 5 and read back by mapByte id 5; readData passes it as the filter
     * flag to readFrameFiltered.
     */
    private boolean isSmoothing;
    /**
     * Set through setFlags id 6; fillFlags and mapByte id 6 report it.
     */
    private boolean mirrorEnabled;

    private UsbInfo usbInfo;
    ModeConfig modeConfig;

    private boolean isWindowDirty;
    private boolean isPowerOn;

    ValdaTor.Driver.DeviceInfo deviceInfo;
    byte[] versionBuffer;
    FirmwareDataManager firmwareData;
    /**
     * Full raw readout buffer of 1920001 bytes, one more than the 1600*1200 = 1920000 bytes that
     * readFrameTimed and captureFrame request; captureFrame crops the capture window out of it.
     */
    byte[] rawFrame;

    private boolean hasCropped;
    private boolean hasError;

    /**
     * Start offsets passed to jniBrightnessUtilGetDefaultExposure and fakeDetector.initialize;
     * initFields sets 0x12/0x00, then initState changes Y to 0x06.
     */
    private int windowStartX;
    private int windowStartY;

    /**
     * When true, setExposureTime limits exposure with findExposureLimit and derives a gain with
     * setGainFromIndex; initFields sets it false.
     */
    private boolean useExposureLimit;

    /**
     * Created lazily by initSensorAndFrame and required by readFrameFiltered; releaseResources
     * detaches its stats and drops it.
     */
    private FrameGrabber frameGrabber;

    /**
     * Sensitivity mode from setSensitivity, passed to the fake detector and the frame grabber;
     * isAtFirstMode reads the device flag only when it is above 0.
     */
    private int gainMode;

    boolean isCalibrated;

    private static final String LOG_TAG = "ValdaTor.Driver.Fdu09aISensor";
    private FakeDetectFdu09a fakeDetector;
    private static int sessionCounter = 1;

    boolean isCapturing;

    /**
     * Created in queryValue around the opened UsbDevice; writeRegister, transferBytes and
     * initDevice2 call it, so they need queryValue to have run first.
     */
    private com.melrizo.alcamsdk.f_2 usbWrapper;
    private DriverLog sensorLogger;

    ImageCallback imageCallback;

    /**
     * The context is set first, then initState opens the native session and builds all buffers and
     * default capture settings; the USB device is first used later, by queryValue.
     */
    public Fdu09aISensor(Context context)
    {
        setContext(context);
        initState();
    }

    /**
     * Empty hook called by initDevice right after the firmware window has been applied.
     */
    private void onDeviceDescription(FirmwareDataManager.FwData data) {
    }

    /**
     * Copies the firmware-described window into captureState and recomputes pixelCount;
     * imageBuffer keeps the size copyCaptureConfig gave it, so captureFrame and processFrame rely
     * on the new width*height fitting in it.
     */
    private void applyDeviceDescription(FirmwareDataManager.FwData data) {
        // map firmware window values into capture state
        captureState.windowX = data.window.x;
        captureState.windowY = data.window.y;
        captureState.width = data.window.width;
        captureState.height = data.window.height;
        captureState.pixelCount = captureState.width * captureState.height;
    }

    /**
     * Fills all 80 entries with an evenly spaced ramp whose first step is already above
     * minBrightness. With the defaults 64 and 208 the step is 144/80 = 1.8, so entry 0 is 64+1.8
     * truncated to 65 and entry 79 is 64+144 = 208, stored as byte 0xD0 (-48 signed).
     */
    private void buildGainTable() {
        // linear brightness ramp between minBrightness and maxBrightness
        float step = ((float)maxBrightness - minBrightness) / 80.0f;
        for (int i = 0, v = 1; i < 80; i++, v++) {
            brightnessLut[i] = (byte)(minBrightness + (v * step));
        }
    }

    /**
     * Writes the code as the value of register 0xD0 through writeBrightnessPair; setGainFromIndex
     * computes codes from 64 up to 208 for non-negative indices.
     */
    private long setGainCode(byte code) {
        return writeBrightnessPair(code);
    }

    /**
     * Builds a fresh frameHeader from captureState and the exposure table and returns 0; it must
     * run before initSensorAndFrame creates the FrameGrabber if the grabber is to receive this
     * header.
     */
    private long prepareFrameHeader() {
        long status = 0L;
        // Header size plus three bytes per output pixel minus one; with frameSize 200000 that is
        // computeFrameSize() + 599999, stored as sessionId.
        int frameSize = FrameGrabber.FrameHeader.computeFrameSize() + captureState.frameSize * 3 - 1;
        frameHeader = new FrameGrabber.FrameHeader();
        frameHeader.rawFrame = new byte[captureState.frameSize * 3];
        frameHeader.sessionId = frameSize;
        frameHeader.frameCount = 2;
        frameHeader.startTime = measuredExposure;
        frameHeader.gain = 11;

        // Samples every tenth exposure-table entry: gain is 11, so i = 0..10 reads indices 0, 10,
        // ..., 100, the last valid index.
        for (int i = 0; i < frameHeader.gain; i++) {
            frameHeader.histogram[i] = exposureTable[i * 10];
        }

        frameHeader.errorCount = captureState.imageHeight;
        frameHeader.pixelCount = captureState.imageWidth;
        frameHeader.histogramSize = captureState.frameSize;
        frameHeader.flags = 0x03;

        return status;
    }

    /**
     * Capture settings record. width/height/pixelCount describe the raw crop window (1600x1200 by
     * default) and size imageBuffer; imageWidth/imageHeight/frameSize describe the scaled output
     * (400x500) and size pixelMask and scratch.
     */
    private class CaptureState
    {
        int modeA;
        long timeout;
        int brightness;
        int exposure;
        long exposureTime;
        int gain;
        long windowX;
        long windowY;
        int pixelCount;
        int width;
        int height;
        byte[] imageBuffer;
        int frameSize;
        int imageWidth;
        int imageHeight;
        byte[] pixelMask;
        byte[] scratch;
        int flagR;
        int flagS;
    }

    /**
     * Native session lifecycle: createHandle calls Create during initState and getImageStatus
     * calls Terminate.
     */
    private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

    /**
     * Receives the firmware buffer and every scalar field of captureState in this order;
     * initDevice calls it before applyDeviceDescription, so the native side sees the window values
     * captureState held before the firmware window was applied.
     */
    private native long jniInitDevice(byte[] bArrayBuffer, int modeA, long timeout, int brightness, int exposure, long exposureTime,
                                        int gain, long windowX, long windowY, int pixelCount, int width, int height,
                                        int frameSize, int imageWidth, int imageHeight, int flagR, int flagS);

    private native long jniSetExposure(long exposure, long offset);

    private native boolean jniBrightnessUtilGetBrightnessTable(int mode, int width, int height, int gainMode, int arg4, int[] exposureTable);

    private native long jniBrightnessUtilGetBrightnessTableExposure(int exposureIndex);

    private native long jniBrightnessUtilGetDefaultExposure(int width, int height);

    private native long jniDoModify(byte[] imageBuffer, byte[] imagePixels);

    private native int IprocUtilUpsideDown(int width, int height, byte[] imageBuffer);

    private native void IprocUtilUnsharpMask(int width, int height, byte[] imageBuffer);

    private native int IprocUtilCheckImageQuality2(int width, int height, byte[] imagePixels);

    private native void IprocUtilRotateRight180(byte[] sourceImage, int width, int height, byte[] destinationImage);

    private native void BlcPixelCompensation(byte[] imageBuffer, int width, int height, long sourceImage);

    private native void Bayer2GrayConvertGreen(int width, int height, byte[] sourceImage);

    private native void Bayer2GrayConvertGreenEx(int width, int height, byte[] sourceImage);

    /**
     * USB identity of the opened device; queryValue fills versionCode, vendorId and productId, and
     * loadInitTable and setDefaultExposure branch on productId and versionCode.
     */
    private class UsbInfo
    {
        int deviceIndex;
        long productId;
        long vendorId;
        long versionCode;
        byte[] serial = new byte[16];
    }

    /**
     * Initial gain given to captureState by initState; the same 64 is the lowest code
     * setGainFromIndex writes.
     */
    private static final byte DEFAULT_GAIN_BYTE = (byte)64;

    private static final int WINDOW_HEIGHT = 1200;

    /**
     * Chunk size used by readFrameBuffer for bulk reads.
     */
    private class BufferConfig
    {
        int bufferSize;
    }

    private class ModeConfig
    {
        int modeValue;
    }

    /**
     * Resets every field to its defaults and allocates the tables and the raw frame buffer;
     * initState calls it after creating the native handle and then overrides windowStartY and
     * bufferConfig. It creates the captureState that copyCaptureConfig later writes into.
     */
    private void initFields()
    {
        usbInfo = new UsbInfo();
        usbInfo.deviceIndex = -1;

        captureState = new CaptureState();

        deviceInfo = new ValdaTor.Driver.DeviceInfo();

        versionBuffer = new byte[0x04];
        for (int index = 0; index < 0x04; index++)
            versionBuffer[index] = 0;

        exposureTable = new int[101];
        for (int index = 0; index < 101; index++)
            exposureTable[index] = 0;

        gainTable = new int[101];
        for (int index = 0; index < 101; index++)
            gainTable[index] = 0;
            
        brightnessLut = new byte[80];

        autoGainEnabled = true;

        isWindowDirty = true;

        isPowerOn = false;

        rawFrame = new byte[1920001];

        windowStartX = 0x12;
        windowStartY = 0x00;

        measuredExposure = 0;

        fakeDetector = new FakeDetectFdu09a();
        frameGrabber = null;

        gainMode = 1;

        mirrorEnabled = false;

        isSmoothing = true;

        statusCode = 0;

        firmwareData = null;

        useExposureLimit = false;

        minBrightness = 0x40;
        maxBrightness = 0xD0;

        hasCropped = false;

        frameHeader = null;

        hasError = false;

        currentExposure = 0;

        bufferConfig = new BufferConfig();
    }

    /**
     * Drops the shared objects, letting the frame grabber and fake detector release their own
     * resources first; afterwards captureState is null, so any capture or setup call throws
     * NullPointerException.
     */
    private void releaseResources()
    {
        usbInfo = null;
        captureState = null;
        deviceInfo = null;

        versionBuffer = null;
        exposureTable = null;

        brightnessLut = null;
        
        if (frameGrabber != null)
            frameGrabber.detachStats();
        
        frameGrabber = null;

        if (fakeDetector != null)
            fakeDetector.release();
        fakeDetector = null;

        bufferConfig = null;
        // Only a request to the JVM; a collection is not guaranteed.
        System.gc();
    }

    private long getBrightnessExposure(int exposureIndex)
    {
        return jniBrightnessUtilGetBrightnessTableExposure(exposureIndex);
    }

    /**
     * Always true, so every caller here takes its Bayer path: full 1600x1200 raw reads into
     * rawFrame, cropping, and Bayer2GrayConvertGreenEx.
     */
    private boolean isBayerMode()
    {
        return true;
    }

    /**
     * Records and returns 61, the same code queryValue uses when the product id is not 0x2410.
     */
    private long reportUnsupported()
    {
        statusCode = 61L;

        return 61L;
    }

    /**
     * Needs openDevice to have created firmwareData. A firmware gain of 64 or more replaces the
     * capture gain; then the default exposure is set, the fake detector is initialized with the
     * window start and output size, and the frame grabber is created, each step only if the
     * previous returned 0.
     */
    private long initSensorAndFrame()
    {
        if (firmwareData.getData().gain >= 64)
        {
            captureState.gain = firmwareData.getData().gain;
            minBrightness = (byte)firmwareData.getData().gain;
        }

        long status = setDefaultExposure(windowStartX, windowStartY);
        if (status == 0L)
            status = fakeDetector.initialize(this, windowStartX, windowStartY, captureState.imageWidth, captureState.imageHeight, gainMode, deviceInfo.sensorType, false);
        if (status == 0L)
        {
            // The grabber is created once and reused on later calls, keeping the frameHeader
            // reference it got at construction.
            if (frameGrabber == null)
                frameGrabber = new FrameGrabber(fakeDetector, frameHeader, getContext());
        }

        return status;
    }

    /**
     * Builds a FirmwareDataManager for the sensor type held in deviceInfo and refreshes it; a
     * failed refresh maps to status 2.
     */
    private long openDevice()
    {
        firmwareData = new FirmwareDataManager(this, deviceInfo.sensorType, getContext());
        if (!firmwareData.refreshData(new boolean[] {false}))
            return 2L;

        return 0L;
    }

    /**
     * Pushes the window stored by applyDeviceDescription to the sensor registers; the long
     * coordinates are narrowed to int, and the result is 0 because setWindow returns nothing.
     */
    private long setWindowFromConfig()
    {
        setWindow((int)captureState.windowX, (int)captureState.windowY, captureState.width, captureState.height);

        return 0L;
    }

    /**
     * Applies the stored exposure index and gain to the device. The exposure offset is read from
     * the table before any write, with indices below 0x32 (50) using entry 50, so index 30 uses
     * exposureTable[50] and index 70 uses exposureTable[70]. The individual write results are not
     * checked; statusCode ends with the result of the final gain write.
     */
    private long applyCaptureConfig()
    {
        int exposureIndex = captureState.exposure;
        long exposureOffset;
        if (exposureIndex < 0x32)
            exposureOffset = exposureTable[0x32];
        else
            exposureOffset = exposureTable[exposureIndex];

        int gainIndex = captureState.gain;

        // Order matters for the register writes: captureRaw sets currentExposure and the native
        // exposure, and its exposure writes leave register 0xFE at 0x00, which is the value the
        // following gain write to 0x32 runs under.
        captureRaw(exposureIndex, false);

        setSensorGain(gainIndex);

        // Writing the table offset after captureRaw leaves the table value, not the native-table
        // exposure, in registers 0x03/0x04.
        writeExposureRegisters(exposureOffset, true);

        // Writes the same gain a second time, after the exposure registers.
        setGain(gainIndex, true);

        return 0L;
    }

    /**
     * Passes the argument straight to setSensorGain as a gain value and records the result in
     * statusCode.
     */
    private long applyExposureIndex(int exposureIndex)
    {
        int gainIndex = exposureIndex;

        return statusCode = setSensorGain(gainIndex);
    }

    /**
     * captureState.gain changes only when the register write succeeds, so a failed write leaves
     * the previously stored gain.
     */
    private long setSensorGain(int gainIndex)
    {
        long status = writeGainRegister(gainIndex);

        if (status == 0)
            captureState.gain = gainIndex;

        return status;
    }

    /**
     * Copies every scalar setting from the given state (null gives 3), then allocates fresh zeroed
     * buffers: pixelMask and scratch of imageWidth*imageHeight bytes and imageBuffer of
     * width*height bytes. The source's buffers are not reused.
     */
    private long copyCaptureConfig(final CaptureState captureState)
    {
        if (captureState == null)
            return 3L;

        this.captureState.modeA = captureState.modeA;
        this.captureState.timeout = captureState.timeout;
        this.captureState.brightness = captureState.brightness;
        this.captureState.exposure = captureState.exposure;
        this.captureState.exposureTime = captureState.exposureTime;
        this.captureState.gain = captureState.gain;
        this.captureState.windowX = captureState.windowX;
        this.captureState.windowY = captureState.windowY;
        this.captureState.pixelCount = captureState.pixelCount;
        this.captureState.width = captureState.width;
        this.captureState.height = captureState.height;
        this.captureState.frameSize = captureState.frameSize;
        this.captureState.imageWidth = captureState.imageWidth;
        this.captureState.imageHeight = captureState.imageHeight;

        this.captureState.flagR = captureState.flagR;
        this.captureState.flagS = captureState.flagS;

        // frameSize is recomputed from the output size, replacing the copied value; with the
        // defaults it is 400*500 = 200000.
        this.captureState.frameSize = captureState.imageWidth * captureState.imageHeight;

        this.captureState.pixelMask = new byte[this.captureState.frameSize];
        for (int i = 0; i < this.captureState.frameSize; i++)
            this.captureState.pixelMask[i] = 0;

        this.captureState.scratch = new byte[this.captureState.frameSize];
        for (int i = 0; i < this.captureState.frameSize; i++)
            this.captureState.scratch[i] = 0;

        // pixelCount is recomputed the same way; the 1600x1200 defaults give a 1920000-byte
        // imageBuffer, matching the crop size captureFrame writes.
        this.captureState.pixelCount = this.captureState.width * this.captureState.height;
        this.captureState.imageBuffer = new byte[this.captureState.pixelCount];
        for (int i = 0; i < this.captureState.pixelCount; i++)
            this.captureState.imageBuffer[i] = 0;

        return 0L;
    }

    /**
     * Opening sequence run by queryValue. Each step runs only if everything before returned 0:
     * register table and full window, device description, firmware data, native init, firmware
     * window, default exposure with detector and grabber, window registers, onReset, and finally
     * exposure and gain. The results of describeDevice and applyCaptureConfig are not checked.
     */
    private long initDevice()
    {
        long status;

        status = loadInitTable();
        if (status == 0L)
        {
            // Fills deviceInfo from the initial capture settings, before any firmware data exists.
            describeDevice(deviceInfo);
        }

        if (status == 0L)
        {
            status = openDevice();
        }

        if (status == 0L)
        {
            status = jniInitDevice(firmwareData.getBuffer(), captureState.modeA, captureState.timeout, captureState.brightness,
                                    captureState.exposure, captureState.exposureTime, captureState.gain,
                                    captureState.windowX, captureState.windowY, captureState.pixelCount,
                                    captureState.width, captureState.height, captureState.frameSize,
                                    captureState.imageWidth, captureState.imageHeight, captureState.flagR, captureState.flagS);
            if (status == 0L)
            {
                // The firmware window replaces the capture window only after native init
                // succeeded; onDeviceDescription then receives the same data.
                applyDeviceDescription(firmwareData.getData());

                onDeviceDescription(firmwareData.getData());
            }
        }

        if (status == 0L)
            status = initSensorAndFrame();

        if (status == 0L)
        {
            status = setWindowFromConfig();
        }

        if (status == 0L)
            onReset();

        if (status == 0L)
            applyCaptureConfig();

        return status;
    }

    /**
     * Package-private empty hook, reached once the window registers are written and before
     * exposure and gain are applied.
     */
    void onReset()
    {
    }

    private static final int REG_BLOCK_A = 0x2100;

    private static final int CHANNEL_SHIFT = 30;

    /**
     * Exposure writes pass through applyExposureTime, setExposureRaw and setExposureRegs to
     * writeExposureRegisters; each layer only forwards the value.
     */
    private long applyExposureTime(long exposureTime)
    {
        return setExposureRaw(exposureTime);
    }

    private long setExposureRaw(long exposureValue)
    {
        return setExposureRegs(exposureValue);
    }

    /**
     * Reads a 4-byte vendor IN control transfer (request 0x16) and maps its first byte: 0 gives
     * true, 1 gives false, and any other value leaves outFlag as it was. The transfer result is
     * returned and also stored in statusCode.
     */
    private long readBooleanRegister(boolean[] outFlag)
    {
        final byte[] buffer = new byte[4];

        statusCode = getUsbHost().controlTransfer(
                            0xC0,
                            0x16,
                            0x0000,
                            0x0000,
                            buffer,
                            0x0004);
        long status = statusCode;

        if ((int)buffer[0] == 0)
            outFlag[0] = true;
        else
        if ((int)buffer[0] == 1)
            outFlag[0] = false;

        return status;
    }

    private long readFrameBlock(byte[] rcvBuff, long offset, long frameCount, long doSave, boolean doPostProcess)
    {
        return 4L;
    }

    /**
     * Times one full raw read in milliseconds into outTime[0] and returns the read status; a null
     * array gives 3.
     */
    private long readFrameTimed(long[] outTime)
    {
        final long tickSpan = 1L;

        if (outTime == null)
            return 3L;

        // Two reset requests go out before the clock starts, so their time is not counted; their
        // results are ignored.
        getDeviceCount();

        getDeviceCount();

        long readStatus;
        final long startTime = System.currentTimeMillis();

        if (isBayerMode())
        {
            readStatus = readFrameBuffer(rawFrame, 1920000L, false);
        }
        else
        {
            readStatus = readFrameBuffer(captureState.imageBuffer, captureState.pixelCount, false);
        }

        final long endTime = System.currentTimeMillis();

        // tickSpan is 1, so the value is the elapsed wall-clock milliseconds, for example 60 for a
        // read taking 60 ms.
        outTime[0] = (0L + (endTime - startTime)) / tickSpan;

        return readStatus;
    }

    /**
     * Reads one frame: sends the frame request, bulk-reads the rounded length in
     * bufferConfig.bufferSize chunks, then calls finishRead. finishRead runs even after a failed
     * bulk read, and its failure takes precedence over the read status. includeHeader selects
     * request 0x03 instead of 0x01.
     */
    private long readFrameBuffer(byte[] outBuffer, long bytesToRead, boolean includeHeader)
    {
        final int headerSize = 0x01FF;

        int bufferOffset;
        long readLen;
        long fullLen;
        long readStatus;
        long finishStatus;

        bufferOffset = bufferConfig.bufferSize;

        if (outBuffer == null)
            return 3L;

        // transfer length is rounded up to a multiple of 512 bytes
        fullLen = bytesToRead + headerSize;
        // For 1920000 bytes: 1920000 + 511 = 1920511, minus 1920511 % 512 = 511, gives 1920000,
        // already a multiple of 512; 1000 bytes would give 1024. outBuffer must hold the rounded
        // length.
        readLen = fullLen - (fullLen % (headerSize + 1));

        readStatus = requestFrame(includeHeader);
        if (readStatus != 0L)
            return readStatus;

        readStatus = readBulkData(outBuffer, (int)readLen, bufferConfig.bufferSize);

        finishStatus = finishRead();
        if (finishStatus != 0L)
            return finishStatus;

        return readStatus;
    }

    private long setExposureRegs(long exposureOffset)
    {
        return writeExposureRegisters(exposureOffset, true);
    }

    private void logData(String contextName, byte[] buffer)
    {
    }

    /**
     * Scans indices 0..100 for the first entry no greater than 1200, returning that entry and
     * writing its index; with no match the index is -1 and entry 50 is returned. For a table
     * starting 2000, 1500, 1100 the result is 1100 at index 2.
     */
    private long findExposureLimit(int[] outIndex)
    {
        long exposureLimit = (long)exposureTable[50];
        int limitIndex = -1;

        for (int index = 0; index <= 100; index++)
        {
            int exposureValue = exposureTable[index];

            if (1200 >= exposureValue)
            {
                limitIndex = index;
                exposureLimit = (long)exposureValue;
                break;
            }
        }

        outIndex[0] = limitIndex;

        return exposureLimit;
    }

    /**
     * Writes a gain code that falls linearly from 208 at exposure index 0 to 64 at gainIndex[0]
     * and stays 64 from there on; a limit of -1 from findExposureLimit sends every non-negative
     * index to the 64 branch without dividing.
     */
    void setGainFromIndex(int exposureIndex, int[] gainIndex)
    {
        int GainA = 0x90;

        int GainBase = 64;

        int gainMax = gainIndex[0];
        if (exposureIndex >= gainMax)
        {
            setGainCode((byte)64);
        }
        else
        {
            // Example: limit 50 and index 25 give 64 + 25*144/50 = 64 + 72 = 136.
            int gain = GainBase + (gainMax - exposureIndex) * GainA / gainMax;
            setGainCode((byte)gain);
        }
    }

    /**
     * Writes a 13-bit exposure: 0xFE is set to 0x00 first, then bits 8..12 go to register 0x03 and
     * bits 0..7 to 0x04, stopping at the first failed write. Higher bits are dropped;
     * setExposureTime caps its values at 1200 before they get here.
     */
    private long writeExposureRegisters(long exposureValue, boolean applyImmediately)
    {
        int registerValue = (int)exposureValue;
        long status;
        int exposureHigh;
        int exposureLow;

        status = writeRegister(0xFE, 0x0000);
        if (status != 0L)
            return status;

        // Example: 1200 = 0x4B0 gives 0x04 for register 0x03 and 0xB0 for register 0x04.
        exposureHigh = (registerValue >> 0x08) & 0x001F;
        status = writeRegister(0x0003, exposureHigh);
        if (status != 0L)
            return status;

        exposureLow = registerValue & 0x00FF;
        status = writeRegister(0x0004, exposureLow);

        return status;
    }

    /**
     * Writes the low byte of the gain to register 0x32 without writing 0xFE first, so it runs
     * under whatever 0xFE value the previous register sequence left.
     */
    private long writeGainRegister(int gainValue)
    {
        return writeRegister(0x32, (byte)(gainValue & (0x00FF)));
    }

    /**
     * Reads 4 bytes with readFirmwareBytes into a 5-byte scratch array and copies them into
     * outBuffer only on success; outBuffer must hold at least 4 bytes.
     */
    private long readFirmwareVersion(byte[] outBuffer)
    {
        final byte[] tmpBuffer = new byte[5];
        long status;

        status = readFirmwareBytes(tmpBuffer, false);

        if (status == 0L)
        {
            for (int i = 0; i < 0x04; i++)
            {
                outBuffer[i] = tmpBuffer[i];
            }
        }

        return status;
    }

    private long setGain(int gainValue, boolean applyImmediately)
    {
        return writeGainRegister(gainValue);
    }

    /**
     * Writes two offset/value pairs in order, 0xFE = 0x02 then 0xD0 = brightness, and stops at the
     * first failure, returning its status.
     */
    private long writeBrightnessPair(byte brightness)
    {
        int bytesToSend = 4;

        byte[][] dataBuff = new byte[bytesToSend / 2][2];

        dataBuff[0][0] = (byte) 0xFE;
        dataBuff[0][1] = 0x02;
        dataBuff[1][0] = (byte) 0xD0;
        dataBuff[1][1] = brightness;

        long result = 0L;
        for (int i = 0; i < bytesToSend / 2; i++)
        {
            // The bytes are sign-extended here (0xFE becomes -2, 0xD0 becomes -48); writeRegister
            // masks the offset back into 0..255.
            int offset = dataBuff[i][0];
            int reg = dataBuff[i][1];

            result = writeRegister(offset, reg);
            if (result != 0L)
                break;
        }

        return result;
    }

    /**
     * Single-byte register write: the offset is masked to its low 8 bits and the value truncated
     * to a byte, a false result from the wrapper maps to 51, and every call stores its status in
     * statusCode.
     */
    private long writeRegister(int offset, int reg)
    {
        final byte[] dataBuff = new byte[1];
        byte arg = (byte)reg;

        dataBuff[0] = arg;

        long status;
        if (!usbWrapper.F((short)(offset & 0xFF), (short)1, dataBuff))
            status = 51L;
        else
            status = 0L;

        statusCode = status;
        return status;
    }

    private long readVersion2()
    {
        return readFirmwareVersion(versionBuffer);
    }

    /**
     * Writes the product-specific register table (0x2400 or 0x2410; other products get none and
     * status 0) and then sets the full 1600x1200 window, which overwrites the window registers the
     * table wrote. The returned status is the table's; the setWindow call does not change it.
     */
    private long loadInitTable()
    {
        long status;

        long deviceId = usbInfo.productId;

        if (deviceId == 0x2400)
            status = loadInitTableA();
        else if (deviceId == 0x2410)
            status = loadInitTableB();
        else
            status = 0L;

        // Both helpers return 0 here: X is 0 + 0, and Y is 1200 - (0 + 1200) + 0.
        int computedWindowX = computeWindowX(0, 1600, 0);
        int computedWindowY = computeWindowY(0, 1200, 0);

        setWindow(computedWindowX, computedWindowY, 1600, 1200);

        return status;
    }

    private static final int ZERO_VALUE = 0;

    /**
     * Reads totalBytes into outBuffer in chunks of at most chunkSize, appending each read at
     * readIndex and accepting short reads; a negative read count gives 53 and leaves the buffer
     * partly filled.
     */
    private long readBulkData(byte[] outBuffer, int totalBytes, int chunkSize)
    {
        byte[] rawBuffer = new byte[chunkSize];
        int readIndex = 0;

        // Example: 1920000 bytes in 10240-byte chunks take 187 full reads (1914880 bytes) and a
        // final 5120-byte read, when each read returns its full chunk.
        while (totalBytes > 0) {
            if (totalBytes < chunkSize) {
                chunkSize = totalBytes;
            }

            int bytesRead = (int)getUsbHost().bulkRead(chunkSize, rawBuffer);
            if (bytesRead < 0)
            {
                return 53L;
            }

            for (int i = 0; i < bytesRead; i++)
            {
                outBuffer[readIndex + i] = rawBuffer[i];
            }

            readIndex += bytesRead;
            totalBytes -= bytesRead;
        }

        return 0L;
    }

    /**
     * Returns the device flag from request 0x16 when gainMode is above 0, otherwise true without
     * touching the device; the read status is ignored, and a reply byte other than 0 or 1 yields
     * false.
     */
    private boolean isAtFirstMode()
    {
        final boolean[] boolMode = new boolean[] {false};

        if (gainMode > 0)
            readBooleanState(boolMode);
        else
            boolMode[0] = true;

        return boolMode[0];
    }

    private int computeWindowX(int windowX, int windowWidth, int offset)
    {
        return windowX + offset;
    }

    /**
     * Example: a window starting at row 100 with height 1000 gives 1200 - 1100 = 100; a
     * full-height window starting at 0 gives 0.
     */
    private int computeWindowY(int windowY, int windowHeight, int offset)
    {
        // the sensor rows are counted from the bottom of the 1200-line frame
        return 1200 - (windowY + windowHeight) + offset;
    }

    /**
     * Control transfer at index 0x1C24: vendor OUT request 0x08 when writing, vendor IN request
     * 0x09 when reading; the transfer result is stored in statusCode and returned.
     */
    private long readImageBulk(byte[] outBuffer, int length, boolean isWriteMode)
    {
        long readStatus;
        int reqType;
        int request;
        int value = 0;
        int index = 0x1C24;

        if (isWriteMode)
        {
            reqType = 0x40;
            request = 0x08;
        }
        else
        {
            reqType = 0xC0;
            request = 0x09;
        }

        readStatus = getUsbHost().controlTransfer(reqType, request, value, index, outBuffer, length);

        statusCode = readStatus;
        return statusCode;
    }

    private long readImageBlock(byte[] outBuffer, int length)
    {
        return readImageBulk(outBuffer, length, false);
    }

    /**
     * Drops the three image buffers; the null check lets it run after releaseResources has cleared
     * captureState.
     */
    private void releaseBuffers()
    {
        if (captureState != null)
        {
            captureState.scratch = null;
            captureState.pixelMask = null;
            captureState.imageBuffer = null;
        }

        System.gc();
    }

    private long modifyImage(byte[] sourceData, byte[] destData)
    {
        return jniDoModify(sourceData, destData);
    }

    private long readRawImage(byte[] outBuffer)
    {
        return readImage(outBuffer);
    }

    /**
     * Asks the native library for a default exposure from the window start values and writes it to
     * the registers. On success, a version code whose bits 12..15 equal 3 (for example 0x3105)
     * takes a fixed timing of 0x3C, while other versions time a full raw read with readFrameTimed.
     */
    private long setDefaultExposure(int windowX, int windowY)
    {
        long status;
        final long[] measured = new long[] {0L};

        long exposureValue = jniBrightnessUtilGetDefaultExposure(windowX, windowY);

        status = setExposureRaw(exposureValue);
        if (status == 0L)
        {
            if ((usbInfo.versionCode & 0xF000) == 0x3000)
                measured[0] = 0x003C;
            else
                status = readFrameTimed(measured);
        }

        if (status == 0L)
        {
            short exposureSum = firmwareData.getData().exposureSum;
            status = 3L;
        }

        // measuredExposure is updated whatever the status; it stays 0 when no timing was taken.
        measuredExposure = measured[0];

        return status;
    }

    /**
     * Public entry that forwards both values to setExposureTime.
     */
    public long setExposureInternal(long exposureTime, long exposureOffset)
    {
        return setExposureTime(exposureTime, exposureOffset);
    }

    /**
     * Fixed register sequence for product 0x2400, written in this order; individual write results
     * are not checked, so statusCode afterwards reflects only the last write.
     */
    private long loadInitTableA() {
        // register init sequence for product 0x2400
        writeRegister(0xFE, 0xF0);
        writeRegister(0xFE, 0xF0);
        writeRegister(0xFE, 0xF0);
        writeRegister(0xFC, 0x06);
        writeRegister(0xF7, 0x1D);
        writeRegister(0xF8, 0x82);
        writeRegister(0xFA, 0x30);
        writeRegister(0x08, 0x20);
        writeRegister(0xF9, 0xFE);
        writeRegister(0xFE, 0x00);

        writeRegister(0x03, 0x04);
        writeRegister(0x04, 0x00);

        writeRegister(0x09, 0x01);
        writeRegister(0x0A, 0x18);
        writeRegister(0x0B, 0x00);
        writeRegister(0x0C, 0x82);
        writeRegister(0x0D, 0x03);
        writeRegister(0x0E, 0x94);
        writeRegister(0x0F, 0x05);
        writeRegister(0x10, 0x26);

        writeRegister(0xB0, 0x40);
        writeRegister(0x12, 0x2E);
        writeRegister(0x17, 0x14);
        writeRegister(0x18, 0x22);
        writeRegister(0x19, 0x0E);

        writeRegister(0x1A, 0x01);
        writeRegister(0x1B, 0x4B);
        writeRegister(0x1C, 0x07);
        writeRegister(0x1D, 0x10);
        writeRegister(0x1E, 0x88);
        writeRegister(0x1F, 0x78);
        writeRegister(0x20, 0x03);
        writeRegister(0x21, 0x40);
        writeRegister(0x22, 0xA0);
        writeRegister(0x24, 0x00);

        writeRegister(0x2D, 0x60);
        writeRegister(0x30, 0x01);
        writeRegister(0x31, 0x90);

        writeRegister(0x33, 0x06);
        writeRegister(0x34, 0x01);
        writeRegister(0x80, 0x17);
        writeRegister(0x84, 0x17);
        writeRegister(0x86, 0x02);
        writeRegister(0x89, 0x03);
        writeRegister(0x90, 0x01);

        writeRegister(0x95, 0x03);
        writeRegister(0x96, 0x84);
        writeRegister(0x97, 0x05);
        writeRegister(0x98, 0x14);

        writeRegister(0xFE, 0x03);
        writeRegister(0x43, 0x05);
        writeRegister(0x42, 0x14);
        writeRegister(0xFE, 0x02);

        writeRegister(0x90, 0x6C);
        writeRegister(0x91, 0x03);
        writeRegister(0x92, 0xCB);

        writeRegister(0x94, 0x33);
        writeRegister(0x95, 0x84);

        writeRegister(0x97, 0x65);
        writeRegister(0xA2, 0x11);

        writeRegister(0xFE, 0x00);

        writeRegister(0xFE, 0x00);
        writeRegister(0xC6, 0x20);
        writeRegister(0xC7, 0x2B);

        writeRegister(0xFE, 0x02);
        writeRegister(0xD0, 0x40);
        writeRegister(0xD1, 0x50);
        writeRegister(0xD2, 0x50);
        writeRegister(0xD3, 0x3F);

        writeRegister(0xFE, 0x01);
        writeRegister(0xC2, 0x14);
        writeRegister(0xC3, 0x0D);
        writeRegister(0xC4, 0x0C);
        writeRegister(0xC8, 0x15);
        writeRegister(0xC9, 0x0D);
        writeRegister(0xCA, 0x0A);

        writeRegister(0xBC, 0x24);
        writeRegister(0xBD, 0x10);
        writeRegister(0xBE, 0x0B);
        writeRegister(0xB6, 0x25);
        writeRegister(0xB7, 0x16);
        writeRegister(0xB8, 0x15);

        writeRegister(0xC5, 0x00);
        writeRegister(0xC6, 0x00);
        writeRegister(0xC7, 0x00);

        writeRegister(0xCB, 0x00);
        writeRegister(0xCC, 0x00);
        writeRegister(0xCD, 0x00);

        writeRegister(0xBF, 0x07);
        writeRegister(0xC0, 0x00);
        writeRegister(0xC1, 0x00);

        writeRegister(0xB9, 0x00);
        writeRegister(0xBA, 0x00);
        writeRegister(0xBB, 0x00);

        writeRegister(0xAA, 0x01);
        writeRegister(0xAB, 0x01);

        writeRegister(0xAC, 0x00);
        writeRegister(0xAD, 0x05);
        writeRegister(0xAE, 0x06);
        writeRegister(0xAF, 0x0E);
        writeRegister(0xB0, 0x0B);
        writeRegister(0xB1, 0x07);
        writeRegister(0xB2, 0x06);
        writeRegister(0xB3, 0x17);
        writeRegister(0xB4, 0x0E);
        writeRegister(0xB5, 0x0E);

        writeRegister(0xD0, 0x09);
        writeRegister(0xD1, 0x00);
        writeRegister(0xD2, 0x00);

        writeRegister(0xD6, 0x08);
        writeRegister(0xD7, 0x00);
        writeRegister(0xD8, 0x00);

        writeRegister(0xD9, 0x00);
        writeRegister(0xDA, 0x00);
        writeRegister(0xDB, 0x00);

        writeRegister(0xD3, 0x0A);

        writeRegister(0xD4, 0x00);
        writeRegister(0xD5, 0x00);

        writeRegister(0xA4, 0x00);
        writeRegister(0xA5, 0x00);
        writeRegister(0xA6, 0x77);
        writeRegister(0xA7, 0x77);
        writeRegister(0xA8, 0x77);
        writeRegister(0xA9, 0x77);

        writeRegister(0xA1, 0x80);
        writeRegister(0xA2, 0x80);
        writeRegister(0xFE, 0x01);

        writeRegister(0xDF, 0x0D);
        writeRegister(0xDC, 0x25);
        writeRegister(0xDD, 0x30);

        writeRegister(0xE0, 0x77);
        writeRegister(0xE1, 0x80);
        writeRegister(0xE2, 0x77);
        writeRegister(0xE3, 0x90);

        writeRegister(0xE6, 0x90);
        writeRegister(0xE7, 0xA0);

        writeRegister(0xE8, 0x90);
        writeRegister(0xE9, 0xA0);

        writeRegister(0xFE, 0x00);
        writeRegister(0xF2, 0x0F);

        writeRegister(0xFE, 0x00);
        writeRegister(0x05, 0x01);
        writeRegister(0x06, 0x18);

        return 0L;
    }

    /**
     * Same write pattern for product 0x2410, the product queryValue accepts; several values differ
     * from the 0x2400 sequence, and it ends with writes to 0x07 and 0x08.
     */
    private long loadInitTableB() {
        // register init sequence for product 0x2410
        writeRegister(0xFE, 0xF0);
        writeRegister(0xFE, 0xF0);
        writeRegister(0xFE, 0xF0);
        writeRegister(0xFC, 0x06);
        writeRegister(0xFA, 0x00);
        writeRegister(0xF9, 0xFE);
        writeRegister(0xFE, 0x00);
        writeRegister(0x03, 0x02);
        writeRegister(0x04, 0x44);
        writeRegister(0x09, 0x00);
        writeRegister(0x0A, 0x00);
        writeRegister(0x0B, 0x00);
        writeRegister(0x0C, 0x00);
        writeRegister(0x0D, 0x04);
        writeRegister(0x0E, 0xC0);
        writeRegister(0x0F, 0x06);
        writeRegister(0x10, 0x52);
        writeRegister(0xB0, 0x40);
        writeRegister(0x12, 0x2E);
        writeRegister(0x17, 0x14);
        writeRegister(0x18, 0x22);
        writeRegister(0x19, 0x0E);
        writeRegister(0x1A, 0x01);
        writeRegister(0x1B, 0x4B);
        writeRegister(0x1C, 0x07);
        writeRegister(0x1D, 0x10);
        writeRegister(0x1E, 0x88);
        writeRegister(0x1F, 0x78);
        writeRegister(0x20, 0x03);
        writeRegister(0x21, 0x40);
        writeRegister(0x22, 0xA0);
        writeRegister(0x24, 0x00);
        writeRegister(0x2D, 0x60);
        writeRegister(0x30, 0x01);
        writeRegister(0x31, 0x90);
        writeRegister(0x33, 0x06);
        writeRegister(0x34, 0x01);
        writeRegister(0x80, 0x17);
        writeRegister(0x84, 0x17);
        writeRegister(0x86, 0x02);
        writeRegister(0x89, 0x03);
        writeRegister(0x90, 0x01);
        writeRegister(0x95, 0x04);
        writeRegister(0x96, 0xB0);
        writeRegister(0x97, 0x06);
        writeRegister(0x98, 0x40);
        writeRegister(0xFE, 0x03);
        writeRegister(0x43, 0x06);
        writeRegister(0x42, 0x40);
        writeRegister(0xFE, 0x02);
        writeRegister(0x90, 0x6C);
        writeRegister(0x91, 0x03);
        writeRegister(0x92, 0xCB);
        writeRegister(0x94, 0x33);
        writeRegister(0x95, 0x84);
        writeRegister(0x97, 0x65);
        writeRegister(0xA2, 0x11);
        writeRegister(0xFE, 0x00);
        writeRegister(0xFE, 0x00);
        writeRegister(0xC6, 0x20);
        writeRegister(0xC7, 0x2B);
        writeRegister(0xFE, 0x02);
        writeRegister(0xD0, 0x40);
        writeRegister(0xD1, 0x50);
        writeRegister(0xD2, 0x50);
        writeRegister(0xD3, 0x40);
        writeRegister(0xFE, 0x01);
        writeRegister(0xC2, 0x14);
        writeRegister(0xC3, 0x0D);
        writeRegister(0xC4, 0x0C);
        writeRegister(0xC8, 0x15);
        writeRegister(0xC9, 0x0D);
        writeRegister(0xCA, 0x0A);
        writeRegister(0xBC, 0x24);
        writeRegister(0xBD, 0x10);
        writeRegister(0xBE, 0x0B);
        writeRegister(0xB6, 0x25);
        writeRegister(0xB7, 0x16);
        writeRegister(0xB8, 0x15);
        writeRegister(0xC5, 0x00);
        writeRegister(0xC6, 0x00);
        writeRegister(0xC7, 0x00);
        writeRegister(0xCB, 0x00);
        writeRegister(0xCC, 0x00);
        writeRegister(0xCD, 0x00);
        writeRegister(0xBF, 0x07);
        writeRegister(0xC0, 0x00);
        writeRegister(0xC1, 0x00);
        writeRegister(0xB9, 0x00);
        writeRegister(0xBA, 0x00);
        writeRegister(0xBB, 0x00);
        writeRegister(0xAA, 0x01);
        writeRegister(0xAB, 0x01);
        writeRegister(0xAC, 0x00);
        writeRegister(0xAD, 0x05);
        writeRegister(0xAE, 0x06);
        writeRegister(0xAF, 0x0E);
        writeRegister(0xB0, 0x0B);
        writeRegister(0xB1, 0x07);
        writeRegister(0xB2, 0x06);
        writeRegister(0xB3, 0x17);
        writeRegister(0xB4, 0x0E);
        writeRegister(0xB5, 0x0E);
        writeRegister(0xD0, 0x09);
        writeRegister(0xD1, 0x00);
        writeRegister(0xD2, 0x00);
        writeRegister(0xD6, 0x08);
        writeRegister(0xD7, 0x00);
        writeRegister(0xD8, 0x00);
        writeRegister(0xD9, 0x00);
        writeRegister(0xDA, 0x00);
        writeRegister(0xDB, 0x00);
        writeRegister(0xD3, 0x0A);
        writeRegister(0xD4, 0x00);
        writeRegister(0xD5, 0x00);
        writeRegister(0xA4, 0x00);
        writeRegister(0xA5, 0x00);
        writeRegister(0xA6, 0x77);
        writeRegister(0xA7, 0x77);
        writeRegister(0xA8, 0x77);
        writeRegister(0xA9, 0x77);
        writeRegister(0xA1, 0x80);
        writeRegister(0xA2, 0x80);
        writeRegister(0xFE, 0x01);
        writeRegister(0xDF, 0x0D);
        writeRegister(0xDC, 0x25);
        writeRegister(0xDD, 0x30);
        writeRegister(0xE0, 0x77);
        writeRegister(0xE1, 0x80);
        writeRegister(0xE2, 0x77);
        writeRegister(0xE3, 0x90);
        writeRegister(0xE6, 0x90);
        writeRegister(0xE7, 0xA0);
        writeRegister(0xE8, 0x90);
        writeRegister(0xE9, 0xA0);
        writeRegister(0xFE, 0x00);
        writeRegister(0xF2, 0x0F);
        writeRegister(0xFE, 0x00);
        writeRegister(0x05, 0x02);
        writeRegister(0x06, 0x80);
        writeRegister(0x07, 0x00);
        writeRegister(0x08, 0x30);

        return 0L;
    }

    /**
     * Captures into captureState.imageBuffer, flips it with IprocUtilUpsideDown, then copies
     * pixelCount bytes to outputBuffer or lets jniDoModify produce the output when
     * finalBrightnessFix is set. A null outputBuffer keeps the result only in imageBuffer; a
     * failed capture skips both the flip and the copy.
     */
    private long processFrame(byte[] outputBuffer, boolean invertImage, boolean finalBrightnessFix)
    {
        long status;

        status = captureFrame(captureState.imageBuffer, captureState.pixelCount, invertImage);

        if (status == 0L)
        {

            IprocUtilUpsideDown(captureState.width, captureState.height, captureState.imageBuffer);

            if (outputBuffer != null)
            {
                if (!finalBrightnessFix)
                {
                    for (int i = 0; i < captureState.pixelCount; i++)
                        outputBuffer[i] = captureState.imageBuffer[i];
                }
                else
                {
                    jniDoModify(captureState.imageBuffer, outputBuffer);
                }
            }
        }

        return status;
    }

    /**
     * Reads a full raw frame and crops the capture window into frameBuffer, which must hold
     * width*height bytes; gray conversion runs only when the read returned 0. setCaptureState is
     * called with true then false before the read and with false again after it.
     */
    private long captureFrame(byte[] frameBuffer, long frameSize, boolean invertImage)
    {
        long readStatus;

        setCaptureState(true);

        setCaptureState(false);

        if (isBayerMode())
        {
            // after an exposure change the first full frame is discarded
            if (currentExposure != lastExposure)
            {
                // The discarded read's status is ignored; syncing lastExposure means the next
                // capture at the same index reads only once.
                readFrameBuffer(rawFrame, 1920000L, invertImage);
                lastExposure = currentExposure;
            }

            readStatus = readFrameBuffer(rawFrame, 1920000L, invertImage);

            // crop the capture window out of the 1600-pixel wide raw frame
            for (int rawIndex = (int)captureState.windowY; rawIndex < captureState.height + captureState.windowY; rawIndex++)
            {
                // Example: for a window at x=100, y=50 with width 400, destination row 0 takes
                // rawFrame[50*1600+100] through the next 399 bytes. The window must fit within
                // 1600 columns and 1200 rows for the source index to stay inside rawFrame. The
                // crop runs even when the read failed.
                int destBase = (rawIndex - ((int)captureState.windowY)) * captureState.width;
                for (int rawOffset = 0; rawOffset < captureState.width; rawOffset++)
                {
                    frameBuffer[destBase + rawOffset] = rawFrame[rawIndex * 1600 + (int)captureState.windowX + rawOffset];
                }
            }
        }
        else
        {
            readStatus = readFrameBuffer(frameBuffer, frameSize, invertImage);
        }

        setCaptureState(false);

        if (readStatus == 0L)
        {
            if (isBayerMode())
            {
                Bayer2GrayConvertGreenEx(captureState.width, captureState.height, frameBuffer);
            }
            else
            {
                Bayer2GrayConvertGreen(captureState.width, captureState.height, frameBuffer);
            }
        }

        return readStatus;
    }

    /**
     * Sends a data-less vendor OUT control request, 0x03 when the flag is set and 0x01 otherwise;
     * any non-zero transfer result gives 2.
     */
    protected long requestFrame(boolean isWriteMode)
    {
        int request;

        if (isWriteMode)
        {
            request = 0x03;
        }
        else
        {
            request = 0x01;
        }

        if (getUsbHost().controlTransfer(0x40, request, 0x0000, 0x0000, null, 0x0000) != 0L)
            return 2L;

        return 0L;
    }

    /**
     * Writes the window registers, then sends the reset request through getDeviceCount, whose
     * result is ignored.
     */
    public void setWindow(int windowX, int windowY, int windowWidth, int windowHeight)
    {
        setWindowRegisters(windowX, windowY, windowWidth, windowHeight);

        getDeviceCount();
    }

    /**
     * Writes the window start and region sizes as high/low byte pairs: 0xFE is set to 0x00 for the
     * start, region and output-size registers, then to 0x03 for 0x43/0x42, and stays at 0x03
     * afterwards. Individual write results are not checked.
     */
    void setWindowRegisters(int windowX, int windowY, int windowWidth, int windowHeight)
    {
        DriverLog.logDebug(LOG_TAG,
                "SetWindowRegister()" +
                " x=" + windowX +
                ",y=" + windowY +
                ",width=" + windowWidth +
                ",height=" + windowHeight);

        // For a 1600x1200 window: region width 1618, region height 1214, output height 1201; 1618
        // = 0x652, for example, is written as 0x06 to 0x0F and 0x52 to 0x10.
        int regionWidth = windowWidth + 0x12;
        int regionHeight = windowHeight + 0x0E;
        int outputHeight = windowHeight + 0x01;

        if (isBayerMode())
        {
            writeRegister(0xFE, 0x00);
            writeRegister(0x09, (byte)((windowY >> 0x08) & 0xFF));
            writeRegister(0x0A, (byte)(windowY & 0xFF));
            writeRegister(0x0B, (byte)((windowX >> 0x08) & 0xFF));
            writeRegister(0x0C, (byte)(windowX & 0xFF));
            writeRegister(0x0D, (byte)((regionHeight >> 0x08) & 0xFF));
            writeRegister(0x0E, (byte)(regionHeight & 0xFF));
            writeRegister(0x0F, (byte)((regionWidth >> 0x08) & 0xFF));
            writeRegister(0x10, (byte)(regionWidth & 0xFF));

            writeRegister(0x95, (byte)((outputHeight >> 0x08) & 0xFF));
            writeRegister(0x96, (byte)(outputHeight & 0xFF));
            writeRegister(0x97, (byte)((windowWidth >> 0x08) & 0xFF));
            writeRegister(0x98, (byte)(windowWidth & 0xFF));

            writeRegister(0xFE, 0x03);
            writeRegister(0x43, (byte)((windowWidth >> 0x08) & 0xFF));
            writeRegister(0x42, (byte)(windowWidth & 0xFF));
        }
    }

    /**
     * Wraps readBooleanRegister with a local flag so a null outState is allowed; the result is
     * false when the reply byte is neither 0 nor 1.
     */
    private long readBooleanState(boolean[] outState)
    {
        long readStatus;
        boolean[] localState = new boolean[1];
        localState[0] = false;

        readStatus = readBooleanRegister(localState);

        if (outState != null)
            outState[0] = localState[0];

        return readStatus;
    }

    /**
     * Reads or writes exactly 4 bytes at index 0x1C00 (vendor IN request 0x09 or vendor OUT
     * request 0x08); outBuffer must hold 4 bytes, and any non-zero result maps to 51.
     */
    public long readFirmwareBytes(byte[] outBuffer, boolean isWriteMode)
    {
        long readStatus;
        int reqType;
        int request;
        int index = 0x1C00;

        if (isWriteMode)
        {
            reqType = 0x40;
            request = 0x08;
        }
        else
        {
            reqType = 0xC0;
            request = 0x09;
        }

        readStatus = getUsbHost().controlTransfer(reqType, request, 0x0000, index, outBuffer, 4);
        if (readStatus != 0L)
            readStatus = 51L;

        return readStatus;
    }

    /**
     * Builds the initial state: the native handle first, then field defaults, buffer and mode
     * settings, and finally the default capture settings (exposure index 0x32, gain 64, timeout
     * 500, 1600x1200 raw window, 400x500 output), which copyCaptureConfig copies into captureState
     * while allocating the image buffers.
     */
    public void initState()
    {
        deviceHandle = createHandle();

        initFields();

        // These override the initFields values; Y becomes 0x06.
        windowStartX = 0x12;
        windowStartY = 0x06;

        modeConfig = new ModeConfig();

        modeConfig.modeValue = 0x37;

        bufferConfig = new BufferConfig();

        bufferConfig.bufferSize = 0x2800;

        CaptureState initState = new CaptureState();

        initState.exposure = 0x32;
        initState.brightness = 0x00;
        initState.gain = DEFAULT_GAIN_BYTE;
        initState.timeout = 500;

        initState.imageBuffer = null;
        initState.pixelMask = null;

        initState.width = 1600;
        initState.height = WINDOW_HEIGHT;
        initState.imageWidth = IMAGE_WIDTH;
        initState.imageHeight = IMAGE_HEIGHT;

        // copyCaptureConfig writes into the captureState created by initFields, so initFields has
        // to run before it.
        copyCaptureConfig(initState);

        this.hasFlag = true;

        this.isCapturing = false;
        this.isCalibrated = false;
    }

    // Java side issues final exposure value to device
    @Override
    public long setExposureTime(long exposureTime, long exposureOffset)
    {
        // Chooses the exposure for the registers: with useExposureLimit the request is lowered to
        // the first table entry at or below 1200 and a gain is derived from currentExposure. The
        // register value is then capped at 1200; captureState.exposureTime and jniSetExposure get
        // the uncapped request, and only when the register write succeeded.
        long targetExposure;
        long status;

        if (useExposureLimit)
        {
            int[] gainIndex = new int[] {50};
            targetExposure = findExposureLimit(gainIndex);
            if (exposureTime <= targetExposure)
                targetExposure = exposureTime;

            // Uses currentExposure, which captureRaw updates before calling here, together with
            // the limit index found above.
            setGainFromIndex(currentExposure, gainIndex);
        }
        else
        {
            targetExposure = exposureTime;
        }

        // Example: a request of 1500 writes 1200 to the registers but stores 1500 and passes 1500
        // to the native side.
        status = applyExposureTime(targetExposure > 1200L ? 1200L : targetExposure);
        if (status == 0L)
        {
            captureState.exposureTime = exposureTime;

            status = jniSetExposure(exposureTime, exposureOffset);
        }

        return status;
    }

    /**
     * Returns 3 only for a null array and 0 otherwise, regardless of the transfer result; outFlag
     * keeps its value when the reply byte is neither 0 nor 1.
     */
    public long readStatus(boolean[] outFlag)
    {
        if (outFlag == null)
            return 3L;

        readBooleanRegister(outFlag);

        return 0L;
    }

    /**
     * Sets exposure from a native-table index: currentExposure is updated before the exposure
     * write so setGainFromIndex and the next captureFrame see the new index, and a reset request
     * follows a successful write.
     */
    @Override
    public long captureRaw(int exposureIndex, boolean storeExposure)
    {
        // exposureIndex indexes the native brightness table; its exposure is applied with offset -1.
        final long savedExposure = getBrightnessExposure(exposureIndex);

        currentExposure = exposureIndex;

        long status = setExposureTime(savedExposure, -1);

        if (status == 0L)
            getDeviceCount();

        // The index becomes the stored capture exposure only when storeExposure is true.
        if (storeExposure)
            captureState.exposure = exposureIndex;

        return status;
    }

    /**
     * Collapses any non-zero transfer result to 2; outFlag follows readBooleanRegister's 0/1
     * mapping.
     */
    @Override
    public long checkReady(boolean[] outFlag)
    {
        return readBooleanRegister(outFlag) != 0L ? 2L : 0L;
    }

    @Override
    public long sendCommand(int reqType, byte[] buffer)
    {
        if (buffer == null)
            return 3L;

        statusCode = 3L;

        return 3L;
    }

    /**
     * Moves length bytes at offset + 0x212E (offset 0 addresses 0x212E), narrowed to short,
     * through the wrapper's h call when writing or its g call when reading; a false result gives
     * 51, which is stored in statusCode.
     */
    public long transferBytes(int offset, byte[] buffer, int length, boolean isWriteMode)
    {
        long readStatus;

        if (isWriteMode)
            readStatus = usbWrapper.h((short)(offset + 0x212E), (short)length, buffer) ? 0L : 51L;
        else
            readStatus = usbWrapper.g((short)(offset + 0x212E), (short)length, buffer) ? 0L : 51L;

        statusCode = readStatus;
        return statusCode;
    }

    @Override
    public long sendBlock(int offset, byte[] buffer, int length, boolean isWriteMode)
    {
        return transferBytes(offset, buffer, length, isWriteMode);
    }

    /**
     * Uses offset 0, which addresses 0x212E.
     */
    @Override
    public long receiveBlock(byte[] buffer, int length, boolean isWriteMode)
    {
        return transferBytes((int) ZERO_VALUE, buffer, length, isWriteMode);
    }

    /**
     * Opens the sensor: creates the logger and USB wrapper for the host's device, rejects any
     * product id other than 0x2410 with 61, records version, vendor and product ids, then runs
     * initDevice. A failed init closes the USB host through getDeviceInfo; the init status is
     * returned and stored in statusCode.
     */
    @Override
    public long queryValue(long value)
    {
        sensorLogger = new DriverLog();

        UsbDevice usbDevice = getUsbHost().getUsbDevice();
        Context context = getContext();

        usbWrapper = new com.melrizo.alcamsdk.f_2(usbDevice, context, sensorLogger);

        usbWrapper.Z(false);

        if (getUsbHost().getUsbDevice().getProductId() != 0x2410)
        {
            statusCode = 61L;

            return 61L;
        }

        // setDefaultExposure later checks bits 12..15 of this value.
        usbInfo.versionCode = readVersionCode();

        usbInfo.vendorId = getUsbHost().getUsbDevice().getVendorId();
        usbInfo.productId = getUsbHost().getUsbDevice().getProductId();

        long status = initDevice();

        if (status != 0L)
        {
            getDeviceInfo();
        }

        statusCode = status;

        return status;
    }

    /**
     * Captures through the frame grabber with the current smoothing flag and stores the status in
     * statusCode.
     */
    @Override
    public long readData(byte[] outBuffer)
    {
        long readStatus = readFrameFiltered(outBuffer, isSmoothing);

        statusCode = readStatus;
        return statusCode;
    }

    /**
     * Calls the wrapper's l when true and k when false and returns 0; queryValue must have created
     * usbWrapper.
     */
    @Override
    public long initDevice2(boolean isWriteMode)
    {
        if (isWriteMode)
            usbWrapper.l();
        else
            usbWrapper.k();

        return 0L;
    }

    /**
     * Sends the low 16 bits of reg as two bytes in a 4-byte vendor OUT control transfer (request
     * 0x40) whose last two bytes stay 0; a non-zero result gives 51.
     */
    @Override
    protected long writeKey(long reg)
    {
        long readStatus;
        byte regId;
        byte regValue;

        final byte[] dataBuff = new byte[4];
        int length = 4;

        // Example: 0x12AB gives regId 0x12 and regValue 0xAB; bits above 16 are dropped.
        regId = (byte)((reg & 0xFFFF) >> 8);
        regValue = (byte)(reg & 0xFF);

        dataBuff[0] = regId;
        dataBuff[1] = regValue;

        readStatus = getUsbHost().controlTransfer(
            0x40,
            0x40,
            0x0000,
            0x0000,
            dataBuff,
            length);

        if (readStatus != 0L)
            readStatus = 51L;

        return readStatus;
    }

    /**
     * Tears the sensor down in order: close the USB host, drop the image buffers while
     * captureState still exists, release the shared objects, clear the config holders, and end the
     * native session, whose result is returned. Afterwards captureState is null, so capture and
     * setup calls can't be made again.
     */
    @Override
    public long getImageStatus()
    {
        getDeviceInfo();
        releaseBuffers();
        releaseResources();

        modeConfig = null;
        bufferConfig = null;

        return jniIsensor_Terminate();
    }

    /**
     * Closes the USB host after calling setCaptureState(false); with no host it returns 2. The
     * status is also stored in statusCode.
     */
    @Override
    public long getDeviceInfo()
    {
        long status;

        if (getUsbHost() == null)
        {
            status = 2L;
        }
        else
        {
            if (isBayerMode())
                setCaptureState(false);

            getUsbHost().close();

            status = 0L;
        }

        statusCode = status;

        return status;
    }

    /**
     * Forwards to resetSensor, so window changes, timed reads and captureRaw all send the same
     * reset request.
     */
    @Override
    public long getDeviceCount()
    {
        return resetSensor();
    }

    /**
     * Data-less vendor OUT control request 0x05 with value 1; any non-zero result maps to 51.
     */
    public long resetSensor()
    {
        long status = getUsbHost().controlTransfer(
            0x40,
            0x05,
            0x0001,
            0x0000,
            null,
            0x0000);

        if (status != 0L)
            status = 51L;

        return status;
    }

    @Override
    public long writeBlock(byte[] rcvBuff, long offset, long frameCount, long doSave)
    {
        return readFrameBlock(rcvBuff, offset, frameCount, doSave, isSmoothing);
    }

    /**
     * A null array gives 3; otherwise outFlag[0] receives mirrorEnabled.
     */
    @Override
    public long fillFlags(boolean[] outFlag)
    {
        long readStatus = 0L;
        if (outFlag == null)
            readStatus = 3L;

        if (readStatus == 0L)
            outFlag[0] = mirrorEnabled;

        return readStatus;
    }

    /**
     * Reports a control value by the ids setFlags uses: 0 gives 0; 1, 5 and 6 give
     * autoGainEnabled, isSmoothing and mirrorEnabled as 0 or 1; any other id gives -1 (0xFF).
     */
    @Override
    public byte mapByte(byte value)
    {
        byte status = ((byte)-1);

        if (value == 0)
            status = (byte)0x00;
        else
        if (value == 1)
            status = autoGainEnabled ? (byte)0x01 : (byte)0x00;
        else
        if (value == 5)
            status = isSmoothing ? (byte)0x01 : (byte)0x00;
        else
        if (value == 6)
            status = mirrorEnabled ? (byte)0x01 : (byte)0x00;

        return status;
    }

    /**
     * Applies a control by id, with the result only in statusCode: 0 sets the sensitivity, 1, 7, 8
     * and 20 are accepted without effect, 2 to 4 give 4, 5 and 6 set smoothing and mirroring from
     * flagB being non-zero, and any other id gives 3.
     */
    @Override
    public void setFlags(byte flagA, byte flagB)
    {
        long status;

        int controlId = flagA;
        switch (controlId)
        {
            case 0:
                status = setSensitivity(flagB);
                break;
            case 1:
            case 7:
            case 8:
                status = 0L;
                break;
            case 2:
            case 3:
            case 4:
                status = 4L;
                break;
            case 5:
                isSmoothing = flagB != 0;

                status = 0L;
                break;
            case 6:
                mirrorEnabled = flagB != 0;

                status = 0L;
                break;
            case 20:
                status = 0L;
                break;
            default:
                status = 3L;
                break;
        }

        statusCode = status;
    }

    /**
     * Clamps the mode to at most 9 and then, because isBayerMode returns true, to at most 1: 12
     * becomes 1, 0 stays 0, and negative values pass unchanged. Returns 0 in every case.
     */
    public long setSensitivity(int sensitivityMode)
    {
        int mode = sensitivityMode;
        if (mode > 9)
            mode = 9;

        if (isBayerMode() && (mode > 1))
            mode = 1;

        gainMode = mode;
        return 0L;
    }

    /**
     * Needs the frame grabber from initSensorAndFrame. The mode is set, one image is captured with
     * the current exposure, exposure time, gain mode and auto-gain flag, and stopCapture runs
     * whatever status captureImage returned.
     */
    public long readFrameFiltered(byte[] dataBuff, boolean filterEnabled)
    {
        frameGrabber.setMode(gainMode, false);

        long status = frameGrabber.captureImage(
            imageCallback,
            dataBuff,
            gainMode,
            captureState.exposure,
            captureState.exposureTime,
            true,
            autoGainEnabled,
            filterEnabled);

        frameGrabber.stopCapture();

        return status;
    }

    /**
     * Returns 3 for a null buffer and 52 when capture fails. Scaled output has imageWidth x
     * imageHeight and comes from jniDoModify; unscaled output is copied from the width x height
     * capture. The result is rotated 180 degrees in place, and the size and scale flag are written
     * to any non-null outputs.
     */
    @Override
    public long grabImage(byte[] buffer, boolean scaled, boolean fastMode, int[] outWidth, int[] outHeight, boolean[] outScaled)
    {
        if (buffer == null)
            return 3L;

        // fastMode becomes processFrame's invertImage and so selects frame request 0x03; the image
        // ends up in captureState.imageBuffer.
        if (processFrame(captureState.imageBuffer, fastMode, false) != 0L)
            return 52L;

        int width;
        int height;
        if (scaled)
        {
            width = captureState.imageWidth;
            height = captureState.imageHeight;
            modifyImage(captureState.imageBuffer, buffer);
        }
        else
        {
            width = captureState.width;
            height = captureState.height;
            // The copy length is limited to buffer.length; a 1000000-byte buffer receives the
            // first 1000000 of 1920000 pixels.
            int length = captureState.pixelCount;
            if (buffer.length < length)
                length = buffer.length;
            for (int i = 0; i < length; i++)
                buffer[i] = captureState.imageBuffer[i];
        }

        // Source and destination are the same array, so the native rotation works in place over
        // width*height bytes.
        IprocUtilRotateRight180(buffer, width, height, buffer);

        if (outWidth != null)
            outWidth[0] = width;
        if (outHeight != null)
            outHeight[0] = height;
        if (outScaled != null)
            outScaled[0] = scaled;

        return 0L;
    }

    /**
     * Same as grabImage with fastMode false, so frame request 0x01 is used.
     */
    @Override
    public long getImage(byte[] buffer, boolean scaled, int[] outWidth, int[] outHeight, boolean[] outScaled)
    {
        return grabImage(buffer, scaled, false, outWidth, outHeight, outScaled);
    }

    public long createHandle()
    {
        return jniIsensor_Create();
    }

    /**
     * Fills info from captureState with a fixed deviceId of 957 and port 0, takes productId only
     * when readInfoBlock returns 0, and returns 0 even for null info. initDevice calls it before
     * firmware data is read, so it reports the initial settings.
     */
    @Override
    public long describeDevice(ValdaTor.Driver.DeviceInfo info)
    {
        if (info != null)
        {
            info.deviceId = 957;
            info.portNumber = 0;
            info.imageWidth = captureState.imageWidth;
            info.imageHeight = captureState.imageHeight;
            info.brightness = captureState.brightness;
            info.exposure = captureState.exposure;
            info.gain = captureState.gain;
            info.timeout = (int)captureState.timeout;

            DeviceSettings settings = new DeviceSettings();
            if (readInfoBlock(settings) == 0L)
            {
                info.productId = settings.productId;
            }

            info.errorCode = 0;
        }

        return 0L;
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }
}
