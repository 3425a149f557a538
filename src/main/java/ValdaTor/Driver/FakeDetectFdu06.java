/*
 * Loads the jnisgfdetectfdu06 native library once per class and creates the native detector in
 * every constructor. setup must run before isFakeFinger or getDevice are useful, because it stores
 * the DeviceLink and allocates the frame buffer. isFakeFinger asks native code for a brightness,
 * captures a frame into that buffer through readFakeScore, and hands the frame back to native code
 * for the verdict. release drops the buffer and terminates the native detector, after which
 * isFakeFinger answers true without touching the device.
 */
package ValdaTor.Driver;

/**
 * JNI wrapper for the ValdaTor FDU06 fake-finger detection native
 * library. Manages the native detector lifecycle, runs fake-finger
 * detection on captured frames, and coordinates brightness adjustments
 * through the device link.
 */
public class FakeDetectFdu06 {
    public static final int LEVEL_0  = 0;
    public static final int LEVEL_1  = 1;
    public static final int LEVEL_2  = 2;
    public static final int LEVEL_3  = 3;
    public static final int LEVEL_4  = 4;
    public static final int LEVEL_5  = 5;
    public static final int LEVEL_6  = 6;
    public static final int LEVEL_7  = 7;
    public static final int LEVEL_8  = 8;
    public static final int LEVEL_9  = 9;
    public static final int LEVEL_MAX = 9;

    private static final int NO_BRIGHTNESS = 0;
    /**
     * Native brightness value that makes isFakeFinger report a fake without capturing a frame.
     */
    private static final int BRIGHTNESS_SKIP = 31;
    /**
     * Lower bound for the first argument of isFakeFinger; any value below 2 is reported as fake at
     * once.
     */
    private static final int MIN_FRAMES = 2;

    private byte[] frameBuffer;
    private DeviceLink device;

    private native void jniFakeDetect_Create();
    private native void jniFakeDetect_Terminate();

    private native long Initialize(int lightingLevel, int exposureTime,
                                   int imageWidth, int imageHeight,
                                   int bitsPerPixel, byte[] config,
                                   boolean autoDetect);

    private native boolean FakeAlgoIsFakeDetected(byte[] imageData,
                                                  int[] maxScoreOut,
                                                  int[] totalScoreOut,
                                                  int[] frameCountOut);

    public native int GetFakeBrightness();
    public native int GetDeviceId();
    public native boolean IsLinedImage(int method, int threshold,
                                       byte[] imageData);
    public native boolean IsLinedImage(int method, int threshold,
                                       byte[] imageData,
                                       int lineCount, int[] scoreOut);
    public native int GetGrayQuality(int currentValue, int targetValue,
                                     byte[] imageData, boolean isFake);
    public native int GetSmartBrightness(int qualityScore,
                                          int currentBrightness,
                                          int referenceBrightness,
                                          boolean ledRestored);
    private native int FakeAlgoGetFakeBrightness();
    /**
     * Returns the link stored by setup, or null before the first setup call.
     */
    public DeviceLink getDevice() {
        return device;
    }

    /** Captures a frame at the given brightness into imageData and returns the device status. */
    public long readFakeScore(byte[] imageData, int brightnessLevel) {
        int[] maxScore = new int[1];
        int[] totalScore = new int[1];
        boolean[] fingerPresent = new boolean[1];

        device.captureRaw(brightnessLevel, false);
        device.getStatusFlag(true);
        device.getDeviceCount();

        // Only the status of processImage reaches the caller. Its score and presence outputs land
        // in local arrays and are dropped, and getDefaultStatus runs whether processImage
        // succeeded or not.
        long result = device.processImage(imageData, true, maxScore,
                totalScore, fingerPresent);
        device.getDefaultStatus();
        return result;
    }

    /** Returns true if the native algorithm flags this as a fake finger. */
    public boolean isFakeFinger(int maxScore, int totalScore,
                                int[] maxScoreOut, int[] totalScoreOut,
                                int[] frameCountOut) {
        // A null buffer means setup has not run or release has cleared it, so the answer is fake
        // with no capture.
        if (frameBuffer == null) {
            return true;
        }

        if (maxScore < MIN_FRAMES) {
            return true;
        }

        int fakeBrightness = FakeAlgoGetFakeBrightness();

        if (fakeBrightness == BRIGHTNESS_SKIP) {
            return true;
        }

        // Starts as fake so that a capture with a nonzero status also yields true; only a zero
        // status lets the native verdict replace it.
        boolean result = true;
        long score = readFakeScore(frameBuffer, fakeBrightness);
        if (score == 0L) {
            result = FakeAlgoIsFakeDetected(frameBuffer, maxScoreOut,
                    totalScoreOut, frameCountOut);
        }

        // Every true outcome from here, including a failed capture, sends captureRaw with the
        // second argument as brightness. A live verdict leaves the device at the native brightness
        // that readFakeScore set.
        if (result) {
            device.captureRaw(totalScore, false);
        }

        return result;
    }

    public void create() {
        jniFakeDetect_Create();
    }

    public void release() {
        // Cleared before terminating so that isFakeFinger returns true instead of passing a buffer
        // to a terminated detector. It also lets the next setup allocate a buffer for new
        // dimensions.
        frameBuffer = null;
        jniFakeDetect_Terminate();
    }

    /** Initializes the native detector with the given configuration. */
    public long setup(DeviceLink deviceLink, int lightingLevel,
                      int exposureTime, int imageWidth, int imageHeight,
                      int bitsPerPixel, byte[] config,
                      boolean autoDetect) {
        device = deviceLink;

        // Allocated only when absent, so a later setup with other dimensions keeps the old size
        // until release. For example, 300 by 400 gives 120000 bytes, one per pixel whatever
        // bitsPerPixel says.
        if (frameBuffer == null) {
            int bufferSize = imageWidth * imageHeight;
            frameBuffer = new byte[bufferSize];
        }

        // The call returns what Initialize returns.
        return Initialize(lightingLevel, exposureTime, imageWidth, imageHeight,
                bitsPerPixel, config, autoDetect);
    }

    static {
        // Runs once when the class is initialized; if the library cannot be loaded, class
        // initialization fails before any instance exists.
        System.loadLibrary("jnisgfdetectfdu06");
    }

    public FakeDetectFdu06() {
        // The native detector exists from construction on; release tears it down and create builds
        // it again.
        create();
    }
}
