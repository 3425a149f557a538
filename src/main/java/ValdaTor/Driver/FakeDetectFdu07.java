/*
 * Does the same job as the FDU06 wrapper but is bound to the jnisgfdetectfdu07 library. The static
 * block loads the library and the constructor creates the native detector. setup records the
 * DeviceLink and allocates a width-by-height frame buffer. isFakeFinger captures into that buffer
 * at a native-chosen brightness and asks native code for the verdict. release clears the buffer
 * and terminates the detector, so isFakeFinger calls made before setup or after release return
 * true with no device traffic.
 */
package ValdaTor.Driver;

/**
 * JNI wrapper for the FDU07 fake detection native algorithm.
 */
public class FakeDetectFdu07 {
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    public static final int LEVEL_6 = 6;
    public static final int LEVEL_7 = 7;
    public static final int LEVEL_8 = 8;
    public static final int LEVEL_9 = 9;
    public static final int LEVEL_MAX = 9;

    private static final int NO_BRIGHTNESS = 0;
    /**
     * isFakeFinger treats this native brightness value as a fake without capturing.
     */
    private static final int BRIGHTNESS_SKIP = 31;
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

    public DeviceLink getDevice() {
        return device;
    }

    /**
     * Captures one frame at the given brightness into imageData and returns only the status of
     * processImage. The score and presence outputs are discarded, and getDefaultStatus runs even
     * after a failure.
     */
    public long readFakeScore(byte[] imageData, int brightnessLevel) {
        int[] maxScore = new int[1];
        int[] totalScore = new int[1];
        boolean[] fingerPresent = new boolean[1];

        device.captureRaw(brightnessLevel, false);
        device.getStatusFlag(true);
        device.getDeviceCount();

        long result = device.processImage(imageData, true, maxScore,
                totalScore, fingerPresent);
        device.getDefaultStatus();
        return result;
    }

    /**
     * Returns true (fake) on each early exit: no buffer, a first argument below 2, or a native
     * brightness of 31. Otherwise the frame is captured, and only when that capture returns status
     * 0 is the native verdict returned, with the three arrays handed to it.
     */
    public boolean isFakeFinger(int maxScore, int totalScore,
                                int[] maxScoreOut, int[] totalScoreOut,
                                int[] frameCountOut) {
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

        // A nonzero capture status keeps this true, so capture failures count as fake.
        boolean result = true;
        long score = readFakeScore(frameBuffer, fakeBrightness);
        if (score == 0L) {
            result = FakeAlgoIsFakeDetected(frameBuffer, maxScoreOut,
                    totalScoreOut, frameCountOut);
        }

        // After a fake result, the device brightness is set from the second argument.
        if (result) {
            device.captureRaw(totalScore, false);
        }

        return result;
    }

    public void create() {
        jniFakeDetect_Create();
    }

    public void release() {
        frameBuffer = null;
        jniFakeDetect_Terminate();
    }

    /**
     * Stores the link, allocates the buffer only when none exists, then initializes native code.
     * For example, 300 by 400 pixels gives 120000 bytes whatever bitsPerPixel is. A second setup
     * with larger dimensions keeps the old, smaller buffer until release.
     */
    public long setup(DeviceLink deviceLink, int lightingLevel,
                      int exposureTime, int imageWidth, int imageHeight,
                      int bitsPerPixel, byte[] config,
                      boolean autoDetect) {
        device = deviceLink;

        if (frameBuffer == null) {
            int bufferSize = imageWidth * imageHeight;
            frameBuffer = new byte[bufferSize];
        }

        // Returns what Initialize returns.
        return Initialize(lightingLevel, exposureTime, imageWidth, imageHeight,
                bitsPerPixel, config, autoDetect);
    }

    static {
        System.loadLibrary("jnisgfdetectfdu07");
    }

    public FakeDetectFdu07() {
        create();
    }
}
