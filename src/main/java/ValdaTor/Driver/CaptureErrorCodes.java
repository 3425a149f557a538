/*
 * Defines the long result codes that the capture drivers return, with SUCCESS as zero. The drivers
 * themselves produce NO_FINGER when the device reports no finger or a block fails validation,
 * FAKE_FINGER when the sensor driver flags the image, and NO_SENSOR_DRIVER when no sensor driver
 * is given.
 */
package ValdaTor.Driver;

public abstract class CaptureErrorCodes {
    public static final long SUCCESS = 0L;
    public static final int CODE_1 = 1;
    public static final long CODE_2 = 2L;
    public static final long CODE_3 = 3L;
    public static final long CODE_4 = 4L;
    public static final long CODE_51 = 51L;
    public static final long CODE_52 = 52L;
    public static final long CODE_53 = 53L;
    public static final long CODE_54 = 54L;
    public static final long CODE_55 = 55L;
    public static final long CODE_56 = 56L;
    public static final long NO_FINGER = 57L;
    public static final long CODE_58 = 58L;
    public static final long CODE_59 = 59L;
    public static final long CODE_60 = 60L;
    public static final long CODE_61 = 61L;
    public static final long FAKE_FINGER = 62L;
    public static final long NO_SENSOR_DRIVER = 63L;
}
