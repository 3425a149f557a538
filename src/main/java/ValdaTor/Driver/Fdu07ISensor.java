/*
 * Drives a USB image sensor through vendor control transfers, bulk reads and a native library that
 * is loaded when the class is initialised. Construction runs setup, which creates the native
 * handle, resets members and allocates frame buffers sized from a default FrameConfig. queryValue
 * then opens the connection and runs initDevice, which writes the register sequence, loads the
 * DeviceStore data, sets the window and builds the exposure tables that the capture path reads.
 * Capture goes through SmartCapture3Driver in readFrame and getImageEx, or through readRawData,
 * the row mirror and native conversion in readImageInternal. frameConfig, brightnessTable,
 * levelTable and the inherited statusCode are shared by nearly every method, and getImageStatus
 * closes the connection and drops the frame config, tables and helpers before terminating the
 * native side.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;

public class Fdu07ISensor extends AbstractSensor {
    private static final int DEFAULT_RETRY_COUNT = 15;
    private static final int DEFAULT_DELAY_MS = 10;
    private static final int DEFAULT_TIMEOUT = 20;
    private static final int MAX_EXPOSURE = 100;
    /**
     * Lowest brightness index that applyExposureSettings writes to the exposure registers;
     * requested indices below 50 use brightnessTable[50] there instead.
     */
    private static final int MID_EXPOSURE = 50;
    private static final int MIN_EXPOSURE = 0;
    private static final int DEFAULT_LEVEL_HIGH = 72;
    private static final int DEFAULT_LEVEL_LOW = 72;
    private static final int DEFAULT_GAIN = 96;
    /**
     * Number of entries in levelTable, and the same 60 that transferData uses as the
     * brightnessTable index of its exposure cap.
     */
    private static final int EXPOSURE_STEPS = 60;
    public static final int IMAGE_HEIGHT_SMALL = 252;
    public static final int IMAGE_HEIGHT_LARGE = 330;
    private static final int CHECK_THRESHOLD = 110;
    private static final int QUALITY_THRESHOLD = 126;
    /**
     * Width that setWindow uses to mirror the x position of a window.
     */
    private static final int SCREEN_WIDTH = 1280;
    private static final int FRAME_WIDTH = 1024;
    private static final int WINDOW_HEIGHT_SMALL = 252;
    private static final int WINDOW_HEIGHT_LARGE = 330;
    private static final int WINDOW_WIDTH = 1280;
    private static final int WINDOW_HEIGHT = 480;
    private static final int WINDOW_X = 0;
    private static final int WINDOW_Y = 0;
    private static final int WINDOW_WIDTH_ALT = 1280;
    private static final int WINDOW_HEIGHT_ALT = 480;
    private static final int BUFFER_SIZE_A = 16384;
    private static final int BUFFER_SIZE_B = 32768;
    private static final int BUFFER_SIZE_C = 10240;
    private static final int MODE_ONE = 1;
    private static final int MODE_ZERO = 0;
    private static final int CMD_55 = 0x37;
    /**
     * Base control-transfer index that is added to every transferBlock offset.
     */
    private static final int BUFFER_SIZE_D = 8192;
    /**
     * Registers that hold the high byte (48) and the low byte (49) of the exposure value, written
     * by writeKey; writeExposureRegs writes the same pair as 0x30 and 0x31.
     */
    private static final int CMD_48 = 48;
    private static final int CMD_49 = 49;
    /**
     * Becomes sensorConfig.sensorMode, which writeRegister sends as the wValue of every register
     * write.
     */
    private static final int CMD_55_ALT = 55;
    private static final int CMD_65 = 65;
    private static final int CMD_66 = 66;
    private static final int CMD_67 = 67;
    private static final int CMD_68 = 68;
    private static final int CMD_69 = 69;
    private static final int CMD_70 = 70;
    private static final int CMD_71 = 71;
    private static final int CMD_72 = 72;
    private static final int SENSOR_WIDTH = 1280;
    private static final int SENSOR_HEIGHT = 720;
    /**
     * Largest chunk that transferBlock sends in one control transfer.
     */
    private static final int BUFFER_SIZE_E = 4096;

    private static final String LOG_TAG = "ValdaTor.Driver.Fdu07ISensor";

    /**
     * Holds the per-read limit for readChunks: 32768 bytes on Android P and later, 16384 bytes
     * before that.
     */
    private BufferConfig bufferConfig;
    private int brightness;
    /**
     * Chooses crop dimensions over full-frame dimensions for quality scoring in getImageEx, is
     * passed on to the capture driver, and can be read back through mapByte option 1.
     */
    private boolean useSensorSize;
    /**
     * Set by setByteValue option 6 and read back by fillFlags.
     */
    private boolean mirrorFlag;
    private int contrast;
    /**
     * Capped at 9 by setSensorLevel, copied into usbManager's selected index and passed to every
     * capture call.
     */
    private int sensorLevel;
    /**
     * Passed as the last capture flag by readData and writeBlock; setByteValue option 5 sets it.
     */
    private boolean captureSmart;
    /**
     * lowLevel and highLevel are the endpoints of levelTable; initCapture replaces lowLevel with
     * the stored quality level before buildLevelTable runs.
     */
    private byte lowLevel;
    private byte highLevel;
    /**
     * Sixty levels, from highLevel at index 0 down to one step above lowLevel at index 59;
     * transferData picks from it when an exposure exceeds brightnessTable[60].
     */
    byte[] levelTable;
    /**
     * Exposure for each brightness index 0..100, filled by the native range call in
     * loadBrightnessTable; captureRaw, transferData, prepareFrameBuffer and applyExposureSettings
     * all index it.
     */
    private int[] brightnessTable;
    private FakeDetectFdu07 fakeDetect;
    /**
     * Created once in initCapture and set to null in releaseMembers; readFrame and getImageEx
     * dereference it, so they need a successful queryValue first.
     */
    private SmartCapture3Driver imageGrabber;
    SmartCapture3Driver.SmartCapture3Stats frameBuffer;
    /**
     * Filled by queryValue; its firmwareVersion decides the timing path in loadBrightnessTable and
     * the branch in writeExposureRegs.
     */
    UsbInfo deviceInfo;
    FrameConfig frameConfig;
    /**
     * Frame read time in milliseconds from loadBrightnessTable, or the fixed 60; it is copied into
     * frameBuffer.exposure.
     */
    private long exposureBase;
    ModeConfig sensorConfig;
    /**
     * Filled by fillDeviceInfo during initDevice; its serial feeds DeviceStore and the fakeDetect
     * setup.
     */
    ValdaTor.Driver.DeviceInfo deviceParams;
    private boolean ready;
    private boolean exposureEnabled;
    private boolean initialized;
    private boolean pendingCapture;
    public long deviceHandle;
    Hu10Driver usbManager;
    boolean closed;
    boolean opened;
    /**
     * Four bytes, filled by readSerialDefault from the status block at index 7168.
     */
    byte[] serialNumber;
    /**
     * Loaded by createCommand; initCapture and loadBrightnessTable read its quality level and scan
     * limit, so it must exist before they run.
     */
    DeviceStore sensorCommand;

    static {
        System.loadLibrary("jnisgfdu07");
    }

    /**
     * setup runs immediately, so a new object already has a native handle and allocated frame
     * buffers but no open USB connection.
     */
    public Fdu07ISensor(Context context) {
        setContext(context);
        setup();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /** Transfers data in chunks of at most 4096 bytes, starting at block index 8192 + offset. */
    public long transferBlock(int offset, byte[] buffer, int length, boolean write) {
        // Each pass sends at most 4096 bytes at index 8192 + offset + the bytes already sent. For
        // length 10000 and offset 0, the passes use index 8192 with 4096 bytes, 12288 with 4096
        // bytes and 16384 with the last 1808 bytes. next stays 0 while more than 4096 bytes
        // remain, so done becomes 1 only after the short last chunk.
        int done = 0;
        int startOffset = 0;
        int dataOffset = 0;
        while (done != 1) {
            int next = 1;
            // 64 and 192 are the standard USB vendor request types for host-to-device and
            // device-to-host, so write sends the buffer and a read fills it.
            int requestType = write ? 64 : 192;
            int requestOffset = startOffset + offset + BUFFER_SIZE_D;
            int remaining;
            // With length 0 the else branch runs once and issues a zero-length transfer before
            // returning 0.
            if (length > BUFFER_SIZE_E) {
                startOffset += BUFFER_SIZE_E;
                length -= BUFFER_SIZE_E;
                next = done;
                remaining = length;
                length = BUFFER_SIZE_E;
            } else {
                startOffset += length;
                remaining = length;
            }
            byte[] chunk = new byte[length];
            if (write) {
                for (int i = 0; i < length; i++) {
                    chunk[i] = buffer[dataOffset + i];
                }
            }
            // Any nonzero result from the control transfer ends the whole transfer with 51; chunks
            // before it have already been sent or copied.
            if ((statusCode = getUsbConnection().controlTransfer(requestType, 8, 0, requestOffset, chunk, length)) != 0) {
                return 51;
            }
            // For reads, this places the received bytes at the caller's current position in
            // buffer.
            for (int i = 0; i < length; i++) {
                buffer[dataOffset + i] = chunk[i];
            }
            dataOffset += length;
            length = remaining;
            done = next;
        }
        return 0;
    }

    /**
     * initMembers must come first. setup then overrides its contrast of 0 with 6. setSensorLevel
     * runs after usbManager exists so the level reaches it.
     */
    public void setup() {
        DriverLog.logDebug(LOG_TAG,"Enter Fdu07ISensor()");
        deviceHandle = createHandle();
        initMembers();
        brightness = 8;
        contrast = 6;
        sensorConfig = new ModeConfig();
        sensorConfig.sensorMode = CMD_55_ALT;
        bufferConfig = new BufferConfig();
        int maxLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 32768 : 16384;
        bufferConfig.bufferSize = maxLength;
        // copyFrameConfig allocates buffers from these values: 252 × 330 = 83160 bytes each for
        // rawBuffer and imageBuffer, and 1280 × 480 = 614400 bytes for frameBytes. Fields not set
        // here, such as the window position, copy as 0.
        FrameConfig defaultConfig = new FrameConfig();
        defaultConfig.exposure = 50;
        defaultConfig.gain = 0;
        defaultConfig.shutter = DEFAULT_LEVEL_LOW;
        defaultConfig.timeoutMs = 500;
        defaultConfig.frameBytes = null;
        defaultConfig.rawBuffer = null;
        defaultConfig.width = 1280;
        defaultConfig.height = 480;
        defaultConfig.cropWidth = 252;
        defaultConfig.cropHeight = 330;
        copyFrameConfig(defaultConfig);

        hasFlag = true;
        String libDir = getContext().getApplicationInfo().nativeLibraryDir;
        // usbManager gets the app's native library directory; sendCommand, setSensorLevel and the
        // capture calls reach it from this point on.
        usbManager = new Hu10Driver(libDir);

        opened = true;
        setSensorLevel(this.sensorLevel);
        closed = false;
        DriverLog.logDebug(LOG_TAG,"Exit Fdu07ISensor()");
    }

    /**
     * Returns whatever the native create call returns; setup stores it as deviceHandle.
     */
    public long createHandle() {
        DriverLog.logDebug(LOG_TAG, "Enter Open()");
        long entOut = jniIsensor_Create();
        DriverLog.logDebug(LOG_TAG, "Exit Open()");
        return entOut;
    }

    /**
     * Closes the device rather than reading it. With a connection it calls initDevice2(false),
     * closes the connection and sets statusCode to 0; with none it reports 2. queryValue uses it
     * to undo a failed open, and getImageStatus calls it as its first step.
     */
    @Override
    public long getDeviceInfo() {
        DriverLog.logDebug(LOG_TAG, "Enter closeDevice()");
        if (getUsbConnection() == null) {
            statusCode = 2;
        } else {
            initDeviceInternal(false);
            getUsbConnection().close();
            DriverLog.logDebug(LOG_TAG, "Exit closeDevice()");
            statusCode = 0;
        }
        return statusCode;
    }

    /**
     * Returns the ping result, 0 or 51; the callers that run it after a setting change mostly
     * discard the value.
     */
    @Override
    public long getDeviceCount() {
        return pingDevice();
    }

    /**
     * Same as transferData: value is the exposure, and optional is passed on to jniSetExposure.
     */
    public long setExposureTime(long value, long optional) {
        return transferData(value, optional);
    }

    /**
     * frameConfig.shutter is updated only when the register writes succeed, but the method returns
     * 0 either way, so transferData always goes on to the exposure write.
     */
    public long setLevel(int level) {
        if (writeDeviceCommand(level) == 0) {
            frameConfig.shutter = level;
        }
        return 0;
    }

    /**
     * index must be in 0..100, the range of brightnessTable. The flags value -1 goes to
     * jniSetExposure. When store is set, the index becomes frameConfig.exposure, which
     * fillDeviceInfo reports and the capture calls pass on.
     */
    @Override
    public long captureRaw(int index, boolean store) {
        long exposure = getBrightnessAt(index);
        long result = transferData(exposure, -1L);
        if (result == 0) {
            getDeviceCount();
        }
        if (store) {
            frameConfig.exposure = index;
        }
        return result;
    }

    @Override
    public long transferData(long brightness, long flags) {
        long mode;
        long maxExposure;
        // With exposureEnabled set, the exposure register is capped at brightnessTable[60] and the
        // rest is expressed through the level. For example, if brightnessTable[60] is 300 and
        // brightness is 500, the register gets 300 and the level is levelTable[i] for the first i
        // in 0..59 with brightnessTable[i] ≤ 500, or 72 if none qualifies. At a brightness of 300
        // or below, the register gets the value itself and the level stays 72.
        if (exposureEnabled) {
            long exposure = brightness;
            maxExposure = brightnessTable[60];
            byte f = 72;
            if (exposure > maxExposure) {
                boolean match = false;
                for (int i = 0; !match && i < 60; i++) {
                    if (exposure >= brightnessTable[i]) {
                        f = levelTable[i];
                        match = true;
                    }
                }
            } else {
                maxExposure = exposure;
            }
            mode = setLevel(f);
        } else {
            maxExposure = brightness;
            mode = 0;
        }

        if (mode == 0) {
            mode = setExposureRaw(maxExposure);
        }

        // clockHz keeps the uncapped value; readFrame and getImageEx pass it to the capture
        // driver.
        if (mode == 0) {
            frameConfig.clockHz = brightness;
            mode = jniSetExposure(brightness, flags);
        }
        return mode;
    }

    /**
     * Vendor request 5 with value 1 and no data; any nonzero result becomes 51.
     */
    public long pingDevice() {
        long retVal = getUsbConnection().controlTransfer(64, 5, 1, 0, null, 0);
        if (retVal != 0) {
            retVal = 51;
        }
        return retVal;
    }

    /**
     * Splits the low 16 bits into two register writes: 0x1234 sends 0x12 to register 48 and then
     * 0x34 to register 49. The low write is skipped if the high write fails, and bits above 16 are
     * dropped.
     */
    @Override
    protected long writeKey(long value) {
        byte low = (byte) (value & 255);
        long high = writeRegister(CMD_48, (byte) (((value & 65535) >> 8) & 255));
        if (high == 0) {
            high = writeRegister(CMD_49, low);
        }
        return high;
    }

    /**
     * Starts a frame read with request 3 when doModify is set and request 1 otherwise; readRawData
     * passes its retry flag here. Any failure maps to 2.
     */
    protected long sendCaptureCommand(boolean doModify) {
        int modifyCommand = doModify ? 3 : 1;
        if (getUsbConnection().controlTransfer(64, modifyCommand, 0, 0, null, 0) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Option 0 sets the sensor level, 5 the captureSmart flag and 6 the mirror flag; any other
     * option is ignored. A nonzero value means true.
     */
    @Override
    public void setByteValue(byte option, byte value) {
        if (option != 0) {
            if (option != 5) {
                if (option == 6) {
                    mirrorFlag = value != 0;
                }
            } else {
                captureSmart = value != 0;
            }
        } else {
            setSensorLevel(value);
        }
    }

    /**
     * A null data array returns 3 without touching statusCode, and so do the length checks below;
     * only a completed switch records its result. Commands not listed also give 3.
     */
    @Override
    public long sendCommand(int command, byte[] data) {
        long result = 3;
        if (data == null) {
            return 3;
        }
        switch (command) {
            // 203 puts 1 in data[0] when usbManager exists and 0 otherwise.
            case 203:
                if (this.usbManager != null) {
                    data[0] = 1;
                } else {
                    data[0] = 0;
                }
                result = 0;
                break;
            // Commands 204, 205 and 211 fill exactly four bytes from an int through ByteCodec, and
            // 207 and 208 fill eight bytes from a double. Without a usbManager the fallbacks are
            // -1, 0, -1, -1.0 and -1.0 respectively.
            case 204: {
                if (data.length != 4) {
                    return 3;
                }
                byte[] value = ByteCodec.intToBytes(this.usbManager != null ? this.usbManager.getVersion() : -1);
                if (value.length != 4) {
                    return 2;
                }
                for (int i = 0; i < 4; i++) {
                    data[i] = value[i];
                }
                result = 0;
                break;
            }
            case 205: {
                if (data.length != 4) {
                    return 3;
                }
                byte[] value = ByteCodec.intToBytes(this.usbManager != null ? this.usbManager.getSelectedIndex() : 0);
                if (value.length != 4) {
                    return 2;
                }
                for (int i = 0; i < 4; i++) {
                    data[i] = value[i];
                }
                result = 0;
                break;
            }
            // 206 decodes four bytes with ByteCodec.bytesToInt, so the level goes through the same
            // cap as setByteValue option 0.
            case 206: {
                if (data.length != 4) {
                    return 3;
                }
                setSensorLevel(ByteCodec.bytesToInt(data));
                result = 0;
                break;
            }
            case 207: {
                if (data.length != 8) {
                    return 3;
                }
                byte[] value = ByteCodec.doubleToBytes(this.usbManager != null ? this.usbManager.getScore() : -1.0);
                if (value.length != 8) {
                    return 2;
                }
                for (int i = 0; i < 8; i++) {
                    data[i] = value[i];
                }
                result = 0;
                break;
            }
            case 208: {
                if (data.length != 8) {
                    return 3;
                }
                byte[] value = ByteCodec.doubleToBytes(this.usbManager != null ? this.usbManager.getThreshold() : -1.0);
                if (value.length != 8) {
                    return 2;
                }
                for (int i = 0; i < 8; i++) {
                    data[i] = value[i];
                }
                result = 0;
                break;
            }
            case 211: {
                if (data.length != 4) {
                    return 3;
                }
                byte[] value = ByteCodec.intToBytes(this.usbManager != null ? this.usbManager.getStatus() : -1);
                if (value.length != 4) {
                    return 2;
                }
                for (int i = 0; i < 4; i++) {
                    data[i] = value[i];
                }
                result = 0;
                break;
            }
            // 400 reads and 401 writes the whole array through transferBlock at offset 32703, so
            // the transfer starts at index 40895; the command then reports 0.
            case 400:
                sendBlock(32703, data, data.length, false);
                result = 0;
                break;
            case 401:
                sendBlock(32703, data, data.length, true);
                result = 0;
                break;
            default:
                break;
        }
        statusCode = result;
        return result;
    }

    /**
     * send selects the direction: true writes and false reads, as in transferBlock.
     */
    @Override
    public long sendBlock(int index, byte[] data, int length, boolean send) {
        return transferBlock(index, data, length, send);
    }

    /**
     * Uses offset 0, so the transfer starts at index 8192; b selects the direction like
     * sendBlock's flag.
     */
    @Override
    public long receiveBlock(byte[] buffer, int size, boolean b) {
        return transferBlock(0, buffer, size, b);
    }

    @Override
    public long extractImage(byte[] dataOutput, boolean smartCapture, boolean unused, int[] outputWidth, int[] outputHeight, boolean[] captureSmart) {
        // The parameter named unused reaches readImageInternal as its capture flag, so it selects
        // request 3 or 1 in sendCaptureCommand. A failed read returns 52 and leaves dataOutput
        // untouched.
        if (dataOutput == null) {
            return 3;
        } else if (readImageInternal(this.frameConfig.frameBytes, unused, false) != 0) {
            return 52;
        } else {
            int width = 0;
            int height = 0;
            // smartCapture reports the crop dimensions and converts the frame through the native
            // jniDoModify. Otherwise the full frame is copied, cut to dataOutput's length: a
            // 500000-byte array receives only 500000 of the 614400 default bytes.
            if (smartCapture) {
                width = this.frameConfig.cropWidth;
                height = this.frameConfig.cropHeight;
                modifyImage(this.frameConfig.frameBytes, dataOutput);
            } else {
                width = this.frameConfig.width;
                height = this.frameConfig.height;
                int size = this.frameConfig.dataSize;
                if (dataOutput.length < size) {
                    size = dataOutput.length;
                }
                int i = 0;
                while (i < size) {
                    dataOutput[i] = this.frameConfig.frameBytes[i];
                    i++;
                }
            }
            // Each output array is optional, and only its first element is written.
            if (outputWidth != null) {
                outputWidth[0] = width;
            }
            if (outputHeight != null) {
                outputHeight[0] = height;
            }
            if (captureSmart != null) {
                captureSmart[0] = smartCapture;
            }
            return 0;
        }
    }

    @Override
    public long processImage(byte[] imageBuffer, boolean isCapture, int[] outputWidth, int[] outputHeight, boolean[] useSmart) {
        // Always passes false as extractImage's capture flag, so processImage reads with request
        // 1.
        return extractImage(imageBuffer, isCapture, false, outputWidth, outputHeight, useSmart);
    }

    public long setSensorLevel(int level) {
        int resolvedLevel;
        // Only the upper bound is capped: 12 becomes 9, while -3 passes through unchanged.
        // usbManager (when present) and sensorLevel both get the capped value, and the result is
        // always 0.
        if (level > 9) {
            resolvedLevel = 9;
        } else {
            resolvedLevel = level;
        }
        if (this.usbManager != null) {
            this.usbManager.setSelectedIndex(resolvedLevel);
        }
        this.sensorLevel = resolvedLevel;
        return 0;
    }

    @Override
    public long getImageStatus() {
        // Full shutdown: it closes the connection, frees the buffers and members, sets both
        // configs to null and returns the native terminate result. Afterwards frameConfig, the
        // tables and the configs are null, so methods that read them can't run until setup
        // rebuilds them.
        DriverLog.logDebug(LOG_TAG, "Enter Close()");
        getDeviceInfo();
        releaseBuffers();
        releaseMembers();
        this.sensorConfig = null;
        this.bufferConfig = null;
        DriverLog.logDebug(LOG_TAG,"Exit Close()");
        return jniIsensor_Terminate();
    }

    /** Sets the sensor window; the x position is mirrored on the 1280 pixel wide sensor. */
    public void setWindow(int x, int y, int width, int height) {
        // Example: x = 100 with width 800 is written as x = 1280 - 900 = 380; y, width and height
        // pass through unchanged.
        writeWindowRegisters(SCREEN_WIDTH - (x + width), y, width, height);
        getDeviceCount();
    }

    @Override
    public long fillDeviceInfo(ValdaTor.Driver.DeviceInfo deviceInfo) {
        // Reports the crop size rather than the full frame, and fills dpi from frameConfig.gain.
        // Only the serial read decides the return value; productId is copied only when
        // readInfoBlock returns 0 and otherwise keeps its earlier value.
        long retVal;
        deviceInfo.sensorId = 957;
        deviceInfo.reserved = 0;
        deviceInfo.width = this.frameConfig.cropWidth;
        deviceInfo.height = this.frameConfig.cropHeight;
        deviceInfo.dpi = this.frameConfig.gain;
        deviceInfo.exposure = this.frameConfig.exposure;
        deviceInfo.shutter = this.frameConfig.shutter;
        deviceInfo.timeoutMs = (int) this.frameConfig.timeoutMs;
        DeviceSettings deviceSettings = new DeviceSettings();
        if (readInfoBlock(deviceSettings) == 0) {
            deviceInfo.productId = deviceSettings.productId;
        }
        retVal = readSerial(deviceInfo.serial);
        deviceInfo.flags = 0;
        return retVal;
    }

    @Override
    public long readData(byte[] imageBuffer) {
        DriverLog.logDebug(LOG_TAG, "getImage(buffer)");
        // readFrame already zeroes the buffer on any failure; a result of 62 then overwrites every
        // byte with 0xFF.
        long result = readFrame(imageBuffer, captureSmart);
        if (result == 62) {
            for (int i = 0; i < imageBuffer.length; i++) {
                imageBuffer[i] = (byte) 0xff;
            }
        }
        statusCode = result;
        return result;
    }

    @Override
    public long writeBlock(byte[] imageBuffer, long quality, long timeout, long threshold) {
        // Arguments map by position: quality becomes getImageEx's time limit in milliseconds, and
        // threshold becomes its minimum quality score. captureSmart comes from the field.
        return getImageEx(imageBuffer, quality, timeout, threshold, captureSmart);
    }

    @Override
    public long fillFlags(boolean[] unused) {
        // Reports mirrorFlag in the first element; a null array gives 3.
        long r = 0;
        if (unused == null) {
            r = 3;
        }
        if (r == 0) {
            unused[0] = mirrorFlag;
        }
        return r;
    }

    @Override
    public long checkReady(boolean[] unused) {
        // Turns any nonzero transfer result from readPowerState into 2.
        long r = readPowerState(unused);
        if (r != 0) {
            r = 2;
        }
        return r;
    }

    @Override
    public long queryValue(long property) {
        // Only product id 8707 is accepted; any other gives 61 after the open. On success, the
        // firmware version, vendor id and product id go into deviceInfo before initDevice runs,
        // because loadBrightnessTable and writeExposureRegs branch on that version.
        if (getUsbConnection() == null) {
            statusCode = 2;
        } else {
            statusCode = getUsbConnection().open();
            if (statusCode == 0) {
                if (getUsbConnection().getDevice().getProductId() != 8707) {
                    statusCode = 61;
                    return 61;
                }
                deviceInfo.firmwareVersion = readVersion();
                deviceInfo.vendorId = getUsbConnection().getDevice().getVendorId();
                deviceInfo.productId = getUsbConnection().getDevice().getProductId();
                statusCode = initDevice();
                try {
                    // Waits one second after initialisation before pinging; an interrupt is
                    // printed and cuts the wait short.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getDeviceCount();
                // A failed init closes the connection again, and the init error is reported.
                if (statusCode != 0) {
                    long error = statusCode;
                    getDeviceInfo();
                    return statusCode = error;
                }
            } else {
                long error = statusCode;
                getDeviceInfo();
                return statusCode = error;
            }
            // When the ping fails after a successful init, getDefaultResult resets the sensor and
            // rewrites the registers and the window. The statusCode returned is then whatever the
            // last register write of that sequence left.
            if (getDeviceCount() != 0) {
                getDefaultResult();
            }
            DriverLog.logDebug(LOG_TAG,"Exit openDevice()");
        }
        return statusCode;
    }

    @Override
    public byte mapByte(byte flagIndex) {
        // Reads back what setByteValue sets, except option 6. Option 0 gives the level through
        // command 205, which also sets statusCode; 1 gives useSensorSize, 5 gives captureSmart,
        // and anything else gives (byte) -1.
        int result = -1;
        if (flagIndex != 0) {
            switch (flagIndex) {
                case 1:
                    result = this.useSensorSize ? 1 : 0;
                    break;
                case 5:
                    result = this.captureSmart ? 1 : 0;
                    break;
            }
        } else {
            byte[] level = new byte[4];
            sendCommand(205, level);
            result = ByteCodec.bytesToInt(level);
        }
        return (byte) result;
    }

    @Override
    public long getDefaultResult() {
        // Runs the reset, the register sequence and the window in that order; retVal is reassigned
        // at each step, and applyWindow's 0 is returned.
        long retVal = resetSensor();
        retVal = initHardware();
        return applyWindow();
    }

    /** Copies sensor configuration values into the internal frame config. */
    private long copyFrameConfig(FrameConfig source) {
        // This requires frameConfig to exist already, which initMembers ensures.
        if (source == null) {
            return 3;
        }
        frameConfig.sensorType = source.sensorType;
        frameConfig.timeoutMs = source.timeoutMs;
        frameConfig.gain = source.gain;
        frameConfig.exposure = source.exposure;
        frameConfig.clockHz = source.clockHz;
        frameConfig.shutter = source.shutter;
        frameConfig.windowX = source.windowX;
        frameConfig.windowY = source.windowY;
        frameConfig.dataSize = source.dataSize;
        frameConfig.width = source.width;
        frameConfig.height = source.height;
        frameConfig.pixelCount = source.pixelCount;
        frameConfig.cropWidth = source.cropWidth;
        frameConfig.cropHeight = source.cropHeight;
        frameConfig.flags = source.flags;
        frameConfig.mode = source.mode;
        // The pixelCount and dataSize copied above are recomputed from the sizes, so the source's
        // own values never survive. Each call allocates fresh buffers in place of the old ones.
        frameConfig.pixelCount = frameConfig.cropWidth * frameConfig.cropHeight;
        frameConfig.rawBuffer = new byte[frameConfig.pixelCount];
        frameConfig.imageBuffer = new byte[frameConfig.pixelCount];
        frameConfig.dataSize = frameConfig.width * frameConfig.height;
        frameConfig.frameBytes = new byte[frameConfig.dataSize];
        return 0;
    }

    /** Wrapper for setting the exposure value. */
    private long setExposureRaw(long exposure) {
        return setExposureValue(exposure);
    }

    /** Writes the exposure value as a key. */
    private long setExposureValue(long exposure) {
        return writeKey(exposure);
    }

    /** Reads a device state byte and maps it to a boolean. */
    private long readPowerState(boolean[] stateOut) {
        byte[] regData = new byte[4];
        // Device-to-host request 22 reads four bytes, but only the first is decoded: 0 means true,
        // 1 means false, and any other value leaves stateOut[0] as it was. regData starts zeroed,
        // so a transfer that writes nothing reads as true.
        long rc = getUsbConnection().controlTransfer(192, 22, 0, 0, regData, 4);
        statusCode = rc;
        if (regData[0] == 0) {
            stateOut[0] = true;
        } else if (regData[0] == 1) {
            stateOut[0] = false;
        }
        return rc;
    }

    /** Writes the default sensor register sequence. */
    private long initSensorRegisters() {
        // The method returns 0 whatever the individual writes return, so initHardware always
        // reports success, and statusCode ends with the last write made inside setWindow. Each
        // write to register 254 starts a new group of writes, the same pattern that
        // writeWindowRegisters follows.
        DriverLog.logDebug(LOG_TAG,"vxdInitSensorReg()");
        writeRegister(242, 0);
        writeRegister(246, 0);
        writeRegister(252, 4);
        writeRegister(247, 1);
        writeRegister(248, 5);
        writeRegister(249, 0);
        writeRegister(250, 128);
        writeRegister(252, 14);
        writeRegister(254, 0);
        writeRegister(3, 5);
        writeRegister(4, 52);
        writeRegister(13, 2);
        writeRegister(14, 212);
        writeRegister(15, 5);
        writeRegister(16, 8);
        writeRegister(24, 2);
        writeRegister(25, 8);
        writeRegister(30, 80);
        writeRegister(31, 128);
        writeRegister(33, 48);
        writeRegister(35, 248);
        writeRegister(37, 16);
        writeRegister(40, 32);
        writeRegister(60, 16);
        writeRegister(61, 14);
        writeRegister(204, 142);
        writeRegister(205, 152);
        writeRegister(207, 112);
        writeRegister(208, 171);
        writeRegister(209, 197);
        writeRegister(216, 60);
        writeRegister(217, 122);
        writeRegister(218, 18);
        writeRegister(219, 80);
        writeRegister(227, 96);
        writeRegister(228, 120);
        writeRegister(254, 1);
        writeRegister(227, 1);
        writeRegister(230, 16);
        writeRegister(128, 80);
        writeRegister(136, 35);
        writeRegister(146, 2);
        writeRegister(148, 3);
        writeRegister(149, 2);
        writeRegister(150, 208);
        writeRegister(151, 5);
        writeRegister(152, 0);
        writeRegister(64, 34);
        writeRegister(67, 3);
        writeRegister(79, 0);
        writeRegister(96, 0);
        writeRegister(97, 128);
        writeRegister(176, 72);
        writeRegister(182, 0);
        writeRegister(254, 2);
        writeRegister(1, 0);
        writeRegister(2, 1);
        writeRegister(3, 2);
        writeRegister(4, 3);
        writeRegister(5, 4);
        writeRegister(6, 5);
        writeRegister(7, 6);
        writeRegister(8, 14);
        writeRegister(9, 22);
        writeRegister(10, 30);
        writeRegister(11, 54);
        writeRegister(12, 62);
        writeRegister(13, 86);
        writeRegister(179, 17);
        writeRegister(180, 34);
        writeRegister(181, 84);
        writeRegister(182, 184);
        writeRegister(183, 96);
        writeRegister(186, 192);
        writeRegister(192, 32);
        writeRegister(193, 45);
        writeRegister(194, 64);
        writeRegister(195, 91);
        writeRegister(196, 128);
        writeRegister(197, 181);
        writeRegister(198, 0);
        writeRegister(199, 106);
        writeRegister(201, 212);
        writeRegister(203, 168);
        writeRegister(205, 80);
        writeRegister(207, 161);
        writeRegister(88, 0);
        writeRegister(90, 4);
        writeRegister(254, 4);
        writeRegister(129, 138);
        writeRegister(254, 3);
        writeRegister(16, 17);
        writeRegister(21, 0);
        writeRegister(64, 1);
        writeRegister(242, 15);
        DriverLog.logDebug(LOG_TAG,"vxdInitSensorReg() before SetFrameWindowPos");
        // Uses the fixed 1280 × 480 window at 0,0, which mirrors to x = 0; applyWindow later
        // rewrites the window from frameConfig.
        setWindow(WINDOW_X, WINDOW_Y, WINDOW_WIDTH, WINDOW_HEIGHT);
        return 0;
    }

    /** Reads raw sensor data from the device, rounded up to whole 512 byte sectors. */
    private long readRawData(byte[] buffer, long length, boolean retry) {
        final int SECTOR_SIZE = 512;
        if (buffer == null) {
            return 3;
        }

        // Rounds up to whole 512-byte sectors: 1000 becomes 1024, and 614400 stays 614400 (1200
        // sectors). buffer must hold the rounded size, because readChunks writes every byte it
        // receives.
        long totalLength = length + (SECTOR_SIZE - 1);
        long readSize = totalLength - (totalLength % SECTOR_SIZE);
        long result = sendCaptureCommand(retry);
        if (result != 0) {
            return result;
        }
        // Reads in pieces of bufferConfig.bufferSize. finishTransfer always runs after the read,
        // and its error takes precedence over the read's.
        result = readChunks(buffer, (int) readSize, bufferConfig.bufferSize);
        long finishResult = finishTransfer();
        if (finishResult != 0) {
            return finishResult;
        }
        return result;
    }

    /** Reads the register block from the device. */
    private long readBulkData(byte[] buffer, int length) {
        return readRegisterBlock(buffer, length, false);
    }

    /** Reads the response stream into the provided buffer. */
    private long readChunks(byte[] output, int totalLength, int responseSize) {
        // Short reads are accepted, and the loop asks again for what is left. With 614400 bytes
        // and a 32768-byte limit, this is 18 full reads plus one of 24576 when every read is full.
        // A negative bulkRead result stops at once with 53 and leaves the rest of output as it
        // was.
        byte[] response = new byte[responseSize];
        int offset = 0;
        long result = 0;
        while (totalLength > 0) {
            int chunkSize = totalLength < responseSize ? totalLength : responseSize;
            int bytesRead = (int) getUsbConnection().bulkRead(chunkSize, response);
            if (bytesRead < 0) {
                result = 53;
                return result;
            }
            for (int i = 0; i < bytesRead; i++) {
                output[offset + i] = response[i];
            }
            offset += bytesRead;
            totalLength -= bytesRead;
        }
        return result;
    }

    /** Reads or writes the register block at index 7204. */
    private long readRegisterBlock(byte[] buffer, int length, boolean write) {
        // write selects host-to-device request 8, otherwise device-to-host request 9; the raw
        // transfer result is stored in statusCode and returned.
        int command = write ? 64 : 192;
        int value = write ? 8 : 9;
        statusCode = getUsbConnection().controlTransfer(command,
                value,
                0,
                7204,
                buffer,
                length);
        return statusCode;
    }

    private long resetSensor() {
        // Request 20 with no data; any failure becomes 2.
        long retVal = getUsbConnection().controlTransfer(64, 20, 0, 0, null, 0);
        if (retVal != 0) {
            return 2;
        }
        return 0;
    }

    private long initHardware() {
        return initSensorRegisters();
    }

    private long applyWindow() {
        // Uses frameConfig's window position and size, which applyFrameSize may have replaced with
        // the stored header values; setWindow mirrors the x position.
        setWindow((int) frameConfig.windowX,
                (int) this.frameConfig.windowY,
                this.frameConfig.width,
                this.frameConfig.height);
        return 0;
    }

    private long initCapture() {
        long retVal = 0;
        // The order matters. lowLevel must come from the store before buildLevelTable,
        // brightnessTable must be loaded before prepareFrameBuffer samples it, and fakeDetect is
        // set up before SmartCapture3Driver receives it. A failure skips the later steps and is
        // returned, and imageGrabber is created only once even if initCapture runs again.
        this.frameConfig.shutter = sensorCommand.getDataView().qualityLevel;
        this.lowLevel = (byte) sensorCommand.getDataView().qualityLevel;
        buildLevelTable();
        retVal = loadBrightnessTable(this.brightness, this.contrast);
        if (retVal == 0) {
            retVal = this.fakeDetect.setup(this,
                    this.brightness,
                    this.contrast,
                    this.frameConfig.cropWidth,
                    this.frameConfig.cropHeight,
                    this.sensorLevel,
                    this.deviceParams.serial,
                    false);
        }
        if (retVal == 0) {
            retVal = prepareFrameBuffer();
        }
        if (retVal == 0 && this.imageGrabber == null) {
            this.imageGrabber = new SmartCapture3Driver(this.fakeDetect);
        }
        return retVal;
    }

    /** Writes the data to a file in the download folder; errors are ignored. */
    private void dumpToFile(String fileName, byte[] data) {
        try {
            File file = new File("/sdcard/Download/" + fileName);
            file.createNewFile();
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(data, 0, data.length);
            stream.close();
        } catch (Exception e) {
        }
    }

    void writeWindowRegisters(int x, int y, int width, int height) {
        DriverLog.logDebug(LOG_TAG,
                "SetWindowRegister() x=" + x + ",y=" + y + ",width=" + width + ",height=" + height);
        // Each value is split into a high byte (value >> 8) and a low byte (value & 255) written
        // to a register pair. For the default 1280 × 480 window at 0,0: endCol = 484 gives 1 and
        // 228, endRow = 1288 gives 5 and 8, rowCount = 481 gives 1 and 225, and width 1280 gives 5
        // and 0.
        int endRow = width + 8;
        int endCol = height + 4;
        int rowCount = height + 1;
        writeRegister(254, 0);
        writeRegister(9, y >> 8);
        writeRegister(10, y & 255);
        writeRegister(11, x >> 8);
        writeRegister(12, x & 255);
        writeRegister(13, endCol >> 8);
        writeRegister(14, endCol & 255);
        writeRegister(15, endRow >> 8);
        writeRegister(16, endRow & 255);
        writeRegister(254, 1);
        writeRegister(149, rowCount >> 8);
        writeRegister(150, rowCount & 255);
        writeRegister(151, width >> 8);
        writeRegister(152, width & 255);
        writeRegister(254, 3);
        writeRegister(67, width >> 8);
        writeRegister(66, width & 255);
    }

    /** Loads the brightness-to-exposure table for the given brightness and contrast. */
    private long loadBrightnessTable(int brightness, int contrast) {
        long retVal;
        long[] measuredExposureBuf = new long[1];
        measuredExposureBuf[0] = 0;
        int[] brightnessRange = new int[101];
        // The native default exposure is written to the registers first, so the timing measurement
        // below runs at that exposure.
        long defaultExposure = jniBrightnessUtilGetDefaultExposure(brightness, contrast);
        retVal = setExposureValue(defaultExposure);
        if (retVal == 0) {
            // When the firmware version masked with 0xF000 equals 12288, the fixed value 60
            // replaces a timed frame read.
            if ((deviceInfo.firmwareVersion & 0x0000F000) == 12288) {
                measuredExposureBuf[0] = 60L;
            } else {
                retVal = measureExposure(measuredExposureBuf);
            }
        }
        if (retVal == 0) {
            short scanLimit = sensorCommand.getDataView().scanLimit;
            // Scan limits above 2500 are replaced by 500; 2500 and below pass through unchanged.
            short shutterSpeed = scanLimit > 2500 ? (short) 500 : scanLimit;
            // The native call fills all 101 entries; a false result leaves brightnessTable
            // untouched and gives 3.
            if (!jniBrightnessUtilGetBrightnessRange(brightness, contrast, (int) measuredExposureBuf[0], shutterSpeed, brightnessRange)) {
                retVal = 3;
            } else {
                for (int i = 0; i <= 100; i++) {
                    brightnessTable[i] = brightnessRange[i];
                }
            }
        }

        // exposureBase is stored even when a step failed, so it stays 0 if the exposure write
        // failed.
        exposureBase = measuredExposureBuf[0];
        return retVal;
    }

    /** Reads four status bytes into the given buffer. */
    private long readSerial2(byte[] serialOut) {
        // Reads the four-byte block at index 7168 into a five-byte scratch array and copies the
        // first four bytes only on success.
        byte[] status = new byte[5];
        long retVal = readStatus(status, false);
        if (retVal == 0) {
            for (int i = 0; i < 4; i++) {
                serialOut[i] = status[i];
            }
        }
        return retVal;
    }

    /** Reads the serial number into the default buffer. */
    private long readSerialDefault() {
        return readSerial2(serialNumber);
    }

    /** Creates the device store and loads its data. */
    private long createCommand() {
        // Needs deviceParams.serial, which initDevice fills through fillDeviceInfo just before; a
        // failed load gives 2.
        sensorCommand = new DeviceStore(this, deviceParams.serial);
        return sensorCommand.load(new boolean[1]) ? 0 : 2;
    }

    /** Applies frame geometry from the downloaded settings. */
    private void applyFrameSize(DeviceStore.DataView stats) {
        // Replaces the window position and frame size with the store header's values and
        // recomputes dataSize from them.
        frameConfig.windowX = stats.header.x;
        frameConfig.windowY = stats.header.y;
        frameConfig.width = stats.header.width;
        frameConfig.height = stats.header.height;
        frameConfig.dataSize = frameConfig.width * frameConfig.height;
    }

    private void applyDeviceInfo(DeviceStore.DataView stats) {
    }

    /** Builds the level table used by exposure selection. */
    private void buildLevelTable() {
        // Spreads 60 levels from lowLevel to highLevel in reverse: index 59 gets lowLevel + step,
        // and index 0 gets highLevel. With 72 and 96 the step is 0.4, so index 59 holds 72 (72.4
        // truncated), index 30 holds 84 and index 0 holds 96.
        float level = (float) highLevel - lowLevel;
        level /= EXPOSURE_STEPS;
        int step = 1;
        for (int i = EXPOSURE_STEPS - 1; i >= 0; i--) {
            levelTable[i] = (byte) (lowLevel + (step * level));
            step++;
        }
    }

    /** Prepares the frame buffer descriptor and per-level exposures. */
    private long prepareFrameBuffer() {
        // The size is computeBufferSize() plus three bytes per cropped pixel, minus one; with the
        // default 252 × 330 crop, the buffer array is 249480 bytes. The 11 levels sample
        // brightnessTable at indices 0, 10, …, 100.
        int bufferSize = SmartCapture3Driver.SmartCapture3Stats.computeBufferSize();
        bufferSize += frameConfig.pixelCount * 3;
        bufferSize -= 1;
        frameBuffer = new SmartCapture3Driver.SmartCapture3Stats();
        frameBuffer.buffer = new byte[frameConfig.pixelCount * 3];
        frameBuffer.totalSize = bufferSize;
        frameBuffer.mode = 2;
        frameBuffer.exposure = exposureBase;
        frameBuffer.levelCount = 11;
        for (int i = 0; i < frameBuffer.levelCount; i++) {
            frameBuffer.levels[i] = brightnessTable[i * 10];
        }
        frameBuffer.cropHeight = frameConfig.cropHeight;
        frameBuffer.cropWidth = frameConfig.cropWidth;
        frameBuffer.pixelCount = frameConfig.pixelCount;
        frameBuffer.channels = 3;
        return 0;
    }

    /** Frees temporary frame buffers. */
    private void releaseBuffers() {
        // Only sets the three frame arrays to null; frameConfig itself remains until
        // releaseMembers.
        if (frameConfig != null) {
            frameConfig.imageBuffer = null;
            frameConfig.rawBuffer = null;
            frameConfig.frameBytes = null;
        }
        System.gc();
    }

    /** Converts the raw data into the output image. */
    private long modifyImage(byte[] rawData, byte[] output) {
        return jniDoModify(rawData, output);
    }

    /** Captures images until the quality threshold is met or the time runs out. */
    private long getImageEx(byte[] imageBuffer, long timeoutLimit, long retryInterval, long qualityThreshold, boolean captureSmart) {
        DriverLog.logDebug(LOG_TAG, "Enter getImageEx()");
        boolean timedOut = false;
        long widthParam;
        long heightParam;
        long result;

        ValdaTor.Driver.DeviceInfo deviceInfo = new ValdaTor.Driver.DeviceInfo();
        // The threshold is clamped to 0..100 before it is compared with the native quality score.
        if (qualityThreshold > 100) {
            qualityThreshold = 100;
        }
        if (qualityThreshold < 0) {
            qualityThreshold = 0;
        }
        // fillDeviceInfo supplies the crop size and also performs its info and serial reads; with
        // useSensorSize off, the full frame size is scored instead.
        fillDeviceInfo(deviceInfo);
        widthParam = deviceInfo.width;
        heightParam = deviceInfo.height;
        if (!useSensorSize) {
            widthParam = frameConfig.width;
            heightParam = frameConfig.height;
        }
        imageGrabber.reconfigure(sensorLevel, false);
        long start = System.currentTimeMillis();
        // Each pass captures once, and only a successful capture is scored. The elapsed time is
        // checked after every pass that doesn't break, so a time limit of 0 allows exactly one
        // attempt, and a failing capture keeps retrying until time runs out.
        do {
            result = imageGrabber.captureImage(usbManager, imageBuffer, sensorLevel, frameConfig.exposure, frameConfig.clockHz, false, useSensorSize, captureSmart);
            if (result == 0) {
                int score = IprocUtilCheckImageQuality2((int) widthParam, (int) heightParam, imageBuffer);
                if (score >= (int) qualityThreshold) {
                    break;
                }
            }
            timedOut = (System.currentTimeMillis() - start) >= timeoutLimit;
        } while (!timedOut);

        imageGrabber.getLastError();
        // A timeout replaces the last result with 54, including a capture that succeeded but
        // scored below the threshold; any nonzero result clears the buffer to zeros.
        if (timedOut) {
            result = 54;
        }
        if (result != 0) {
            for (int i = 0; i < imageBuffer.length; i++) {
                imageBuffer[i] = 0;
            }
        }
        return result;
    }

    /** Reads a frame from the sensor into the supplied buffer. */
    public long readFrame(byte[] imageBuffer, boolean captureSmart) {
        DriverLog.logDebug(LOG_TAG, "Enter getImage(buffer, bSmartCapture)");
        // One capture with no quality loop; it differs from getImageEx's capture call only in the
        // sixth argument, which is true here. It needs the imageGrabber created by initCapture,
        // and on failure the buffer is zeroed.
        imageGrabber.reconfigure(sensorLevel, false);
        long result = imageGrabber.captureImage(usbManager, imageBuffer, sensorLevel, frameConfig.exposure, frameConfig.clockHz, true, useSensorSize, captureSmart);
        imageGrabber.getLastError();
        if (result != 0) {
            for (int i = 0; i < imageBuffer.length; i++) {
                imageBuffer[i] = 0;
            }
        }
        DriverLog.logDebug(LOG_TAG, "Exit getImage()");
        return result;
    }

    /** Returns the exposure for a brightness index. */
    private long getBrightnessAt(int index) {
        // index must be in 0..100.
        return brightnessTable[index];
    }

    /** Measures how long one raw frame read takes. */
    private long measureExposure(long[] exposureBuf) {
        if (exposureBuf == null) {
            return 3;
        }
        long retVal;
        long start;
        long elapsed;
        // Pings twice before timing, so the measured interval covers only one raw read of dataSize
        // bytes. The elapsed milliseconds are stored even when the read fails, and fakeDetect gets
        // the frame for its line check in between.
        getDeviceCount();
        getDeviceCount();
        start = System.currentTimeMillis();
        retVal = readRawData(frameConfig.frameBytes, frameConfig.dataSize, false);
        long end = System.currentTimeMillis();
        elapsed = end - start;
        if (fakeDetect != null) {
            fakeDetect.IsLinedImage(frameConfig.width,
                    frameConfig.height,
                    frameConfig.frameBytes);
        }
        exposureBuf[0] = elapsed;
        return retVal;
    }

    /** Applies the selected exposure level to the sensor. */
    private long applyExposureSettings() {
        // shutter is read before captureRaw because transferData may change frameConfig.shutter
        // through setLevel, so the configured level is the one that is restored. Indices below 50
        // still go unclamped to captureRaw, but the final register writes use brightnessTable[50]:
        // level 30 sends brightnessTable[30] to the native side and leaves brightnessTable[50] in
        // registers 48 and 49. The last two writes come after captureRaw's, so their values are
        // the ones that remain.
        int requestedLevel = frameConfig.exposure;
        long exposure = requestedLevel < MID_EXPOSURE ? brightnessTable[MID_EXPOSURE] : brightnessTable[requestedLevel];
        int shutter = frameConfig.shutter;
        captureRaw(requestedLevel, false);
        setLevel(shutter);
        writeExposureRegs(exposure, true);
        writeCommandWrapper(shutter, true);
        return 0;
    }

    private long initDevice() {
        // Each step runs only while retVal is 0: registers, device info (which supplies the serial
        // for DeviceStore), native init with the store data and frameConfig, store geometry,
        // window, capture tables, onReady and exposure. The native init result is what gates the
        // steps after it.
        DriverLog.logDebug(LOG_TAG,"Enter initDevice()");
        long retVal = initHardware();
        if (retVal == 0) {
            fillDeviceInfo(deviceParams);
        }
        if (retVal == 0) {
            createCommand();
            byte[] blob = sensorCommand.getRaw();
            retVal = jniInitDevice(blob,
                    frameConfig.sensorType,
                    frameConfig.timeoutMs,
                    frameConfig.gain,
                    frameConfig.exposure,
                    frameConfig.clockHz,
                    frameConfig.shutter,
                    frameConfig.windowX,
                    frameConfig.windowY,
                    frameConfig.dataSize,
                    frameConfig.width,
                    frameConfig.height,
                    frameConfig.pixelCount,
                    frameConfig.cropWidth,
                    frameConfig.cropHeight,
                    frameConfig.flags,
                    frameConfig.mode);
            if (retVal == 0) {
                applyFrameSize(sensorCommand.getDataView());
                applyDeviceInfo(sensorCommand.getDataView());
            }
        }
        if (retVal == 0) {
            retVal = applyWindow();
        }
        if (retVal == 0) {
            retVal = initCapture();
        }
        if (retVal == 0) {
            onReady();
        }
        if (retVal == 0) {
            applyExposureSettings();
        }
        DriverLog.logDebug(LOG_TAG,"Exit initDevice()");
        return retVal;
    }

    private void initMembers() {
        // Sets capture state to its defaults and allocates the 101-entry brightness table, the
        // 60-entry level table and the four-byte serial. frameConfig is created empty here and
        // sized later by copyFrameConfig; the level bounds 72 and 96 feed buildLevelTable.
        DriverLog.logDebug(LOG_TAG,"Enter initMembers()");
        this.deviceInfo = new UsbInfo();
        this.deviceInfo.status = -1;
        this.frameConfig = new FrameConfig();
        this.deviceParams = new ValdaTor.Driver.DeviceInfo();
        this.serialNumber = new byte[4];
        for (int i = 0; i < 4; i++) {
            this.serialNumber[i] = 0;
        }
        this.brightnessTable = new int[101];
        for (int i = 0; i < 101; i++) {
            this.brightnessTable[i] = 0;
        }
        this.levelTable = new byte[60];
        this.useSensorSize = true;
        this.initialized = true;
        this.pendingCapture = false;
        this.brightness = 8;
        this.contrast = 0;
        this.exposureBase = 0;
        this.fakeDetect = new FakeDetectFdu07();
        this.imageGrabber = null;
        this.sensorLevel = 1;
        this.mirrorFlag = false;
        this.captureSmart = true;
        this.statusCode = 0;
        this.sensorCommand = null;
        this.exposureEnabled = true;
        this.lowLevel = (byte) 72;
        this.highLevel = (byte) 96;
        this.ready = true;
        this.frameBuffer = null;
        bufferConfig = new BufferConfig();
        int maxLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? 32768 : 16384;
        bufferConfig.bufferSize = maxLength;
        DriverLog.logDebug(LOG_TAG,"Exit initMembers()");
    }

    /**
     * Records and returns 61, the same code that queryValue uses for a product id mismatch.
     */
    private long setErrorNotSupported() {
        statusCode = 61;
        return 61;
    }

    /**
     * Called by initDevice after initCapture succeeds and before the exposure is applied; it does
     * nothing in this class.
     */
    void onReady() {
    }

    private void releaseMembers() {
        this.deviceInfo = null;
        this.frameConfig = null;
        this.deviceParams = null;
        this.serialNumber = null;
        this.brightnessTable = null;
        this.levelTable = null;
        // imageGrabber and fakeDetect release their own state before their references are set to
        // null.
        if (this.imageGrabber != null) {
            this.imageGrabber.clearStats();
        }
        this.imageGrabber = null;
        if (this.fakeDetect != null) {
            this.fakeDetect.release();
        }
        this.fakeDetect = null;
        this.bufferConfig = null;
        System.gc();
    }

    private long writeRegister(int address, int value) {
        // Sends one byte: vendor request 34 with sensorConfig.sensorMode as wValue and the
        // register address masked to 8 bits as wIndex, so -2 becomes 254 and -80 becomes 176.
        // statusCode is set to 2 first and then to the raw transfer result, which is returned.
        // sensorConfig must already exist, as setup ensures before any write.
        statusCode = 2;
        byte[] payload = new byte[4];
        payload[0] = (byte) value;
        long result = getUsbConnection().controlTransfer(64,
                34,
                sensorConfig.sensorMode,
                address & 0xFF,
                payload,
                1);
        statusCode = result;
        return statusCode;
    }

    public long readStatus(byte[] statusData, boolean status) {
        // status selects the direction: true writes four bytes with request 8, and false reads
        // them with request 9, at index 7168. statusData needs at least four bytes, and failures
        // become 51.
        int writeCmd = status ? 64 : 192;
        int writeVal = status ? 8 : 9;
        long retVal = getUsbConnection().controlTransfer(writeCmd,
                writeVal,
                0,
                7168,
                statusData,
                4);
        if (retVal != 0) {
            retVal = 51;
        }
        return retVal;
    }

    private long writeExposureRegs(long value, boolean flagScalar) {
        // Both branches send the high byte to register 48 (0x30) and then the low byte to register
        // 49 (0x31), stopping after a failed high write; writeKey writes the same pair. For the
        // value 0x0258, this writes 0x02 and then 0x58.
        long retVal = 0;
        if (!flagScalar && deviceInfo.firmwareVersion >= 8707) {
            retVal = writeKey(value);
        } else {
            byte[] reg = new byte[1];
            reg[0] = (byte) ((value & 0xFFFF) >> 8);
            retVal = writeRegister(0x30, reg[0]);
            if (retVal == 0) {
                reg[0] = (byte) (value & 0xFF);
                retVal = writeRegister(0x31, reg[0]);
            }
        }
        return retVal;
    }

    private long writeDeviceCommand(int value) {
        // For level 72 this writes 72 to register 50, then 1 to 254 and 72 to 176, the same last
        // two writes that initSensorRegisters makes. The -2 and -80 bytes become 254 and 176
        // through writeRegister's mask. The value returned comes from the loop, which replaces
        // register 50's own result.
        byte[] writeWindowRegCmd = new byte[1];
        writeWindowRegCmd[0] = (byte) (value & 0xFF);
        long retVal = writeRegister(50, writeWindowRegCmd[0]);
        byte[][] data = new byte[2][2];
        data[0][0] = -2;
        data[0][1] = 1;
        data[1][0] = -80;
        data[1][1] = writeWindowRegCmd[0];
        for (int i = 0; i < data.length; i = i + 1) {
            retVal = writeRegister(data[i][0], data[i][1]);
            if (retVal != 0) {
                break;
            }
        }
        return retVal;
    }

    private long writeCommandWrapper(int value, boolean flag) {
        return writeDeviceCommand(value);
    }

    /** Mirrors every row of the image in place. */
    int flipImageVertical(int bufferSize, int height, byte[] array) {
        // Reverses each row of bufferSize bytes, so a row a b c d becomes d c b a while the row
        // order stays the same. The full copy is needed because each output byte reads its mirror
        // position, which an in-place write would already have overwritten. array must hold
        // bufferSize × height bytes.
        if (array == null) {
            return -1;
        }
        byte[] swapBuff = new byte[bufferSize * height];
        for (int i = 0; i < bufferSize * height; i++) {
            swapBuff[i] = array[i];
        }

        for (int ringId = 0; ringId < height; ringId++)
            for (int ringPixelId = 0; ringPixelId < bufferSize; ringPixelId++) {
                array[((ringId) * bufferSize) + ringPixelId] = swapBuff[(ringId) * bufferSize + (bufferSize - ringPixelId - 1)];
            }

        return 0;
    }

    private long readImageInternal(byte[] imageBuffer, boolean captureSmart, boolean b) {
        // Captures into frameConfig.frameBytes and mirrors the rows, then copies dataSize bytes or
        // converts with jniDoModify into imageBuffer depending on b. The captureSmart flag only
        // selects request 3 or 1 through readRawData.
        DriverLog.logDebug(LOG_TAG, "ReadImage() dump=" + captureSmart);

        long result = captureImageBuffer(frameConfig.frameBytes, frameConfig.dataSize, captureSmart);
        if (result == 0) {
            flipImageVertical(frameConfig.width, frameConfig.height, frameConfig.frameBytes);
            if (imageBuffer != null) {
                if (!b) {
                    for (int i = 0; i < frameConfig.dataSize; i++) {
                        imageBuffer[i] = frameConfig.frameBytes[i];
                    }
                } else {
                    jniDoModify(frameConfig.frameBytes, imageBuffer);
                }
            }
        }

        return result;
    }

    private long captureImageBuffer(byte[] buffer, long size, boolean captureSmart) {
        // initDevice2(false) runs after the read whether or not it succeeded.
        // Bayer2GrayConvertGreen then works in place on buffer at the frame size, and only after a
        // successful read.
        initDevice2(true);
        long result = readRawData(buffer, size, captureSmart);
        initDevice2(false);
        if (result == 0) {
            Bayer2GrayConvertGreen(frameConfig.width, frameConfig.height, buffer);
        }
        return result;
    }

    private native void BlcPixelCompensation(byte[] imgbuf, int width, int height, long px);

    private native long jniBrightnessUtilGetDefaultExposure(int brightness, int contrast);

    /**
     * rt_lut must hold at least 101 ints, because loadBrightnessTable copies indices 0..100 from
     * it.
     */
    private native boolean jniBrightnessUtilGetBrightnessRange(int brightness, int contrast, int defaultExposure, int shutterSpeed, int[] rt_lut);

    /**
     * Receives the DeviceStore bytes and every frameConfig field except the buffers, in the order
     * they are declared in FrameConfig.
     */
    private native long jniInitDevice(byte[] deviceStoreData,
                                      int sensorType,
                                      long timeoutMs,
                                      int gain,
                                      int exposure,
                                      long clockHz,
                                      int shutter,
                                      long windowX,
                                      long windowY,
                                      int dataSize,
                                      int width,
                                      int height,
                                      int pixelCount,
                                      int cropWidth,
                                      int cropHeight,
                                      int flags,
                                      int mode);

    private native long jniSetExposure(long exposureValue, long param2);

    private native long jniIsensor_Create();

    private native long jniIsensor_Terminate();

    private native void Bayer2GrayConvertGreen(int width, int height, byte[] imgbuf);

    private native long jniDoModify(byte[] rawData, byte[] output);

    private native void IprocUtilUnsharpMask(int width, int height, byte[] imgbuf);

    /**
     * Returns the score that getImageEx compares with its 0..100 threshold.
     */
    private native int IprocUtilCheckImageQuality2(int width, int height, byte[] imgbuf);

    /**
     * Holds the wValue that writeRegister sends with every register write.
     */
    private class ModeConfig {
        int sensorMode;
    }

    /**
     * Shared capture state: dataSize is width × height for frameBytes, and pixelCount is cropWidth
     * × cropHeight for the crop-sized buffers. exposure is a brightness index, shutter is the last
     * level written, and clockHz is the last exposure passed to transferData.
     */
    private class FrameConfig {
        int sensorType;
        long timeoutMs;
        int gain;
        int exposure;
        long clockHz;
        int shutter;
        long windowX;
        long windowY;
        int dataSize;
        int width;
        int height;
        int pixelCount;
        int cropWidth;
        int cropHeight;
        byte[] rawBuffer;
        byte[] imageBuffer;
        int flags;
        int mode;
        byte[] frameBytes;
    }

    /**
     * Filled by queryValue after the open; status starts at -1 in initMembers.
     */
    private class UsbInfo {
        long vendorId;
        long productId;
        long firmwareVersion;
        int status;
        byte[] data = new byte[16];
    }

    private class BufferConfig {
        int bufferSize;
    }
}
