package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared by the Java scanner stand-ins in stubs/ (not a vendor library): the finger that every
 * stand-in presents, after shared/device-standins.md. The folder named by FINGER_IMAGES is listed
 * when a device is opened; each placement of a finger presents the next binary PGM in name order,
 * cycling. A finger is present from the start of a placement until the app has taken an image of
 * it; then it is lifted for the next two presence checks, and for at least a second, as a hand
 * takes that long to lift a finger and place the next.
 */
public class FingerSource {

    /** One 8-bit grey image. */
    public static class Image {
        public final int width;
        public final int height;
        public final byte[] pixels;

        Image(int width, int height, byte[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }

        /** True for an all-white image, which shows no finger. */
        public boolean isBlank() {
            for (byte b : pixels) {
                if ((b & 0xff) != 255) {
                    return false;
                }
            }
            return true;
        }

        /** Copies the pixels row by row into a width x height buffer, padding with white. */
        public void copyTo(byte[] target, int targetWidth, int targetHeight) {
            Arrays.fill(target, 0, Math.min(target.length, targetWidth * targetHeight), (byte) 255);
            for (int y = 0; y < Math.min(height, targetHeight); y++) {
                System.arraycopy(pixels, y * width, target, y * targetWidth, Math.min(width, targetWidth));
            }
        }
    }

    private static final int LIFTED_CHECKS = 2;
    private static final long LIFTED_MS = 1000;

    private final List<File> files = new ArrayList<File>();
    private int next = 0;
    private Image placed;
    private int liftedChecks = 0;
    private long liftedUntil = 0;

    /** Lists the *.pgm files of FINGER_IMAGES; no folder or no files: no finger ever. */
    public FingerSource() {
        String folder = System.getenv("FINGER_IMAGES");
        File[] listed = folder == null ? null : new File(folder).listFiles();
        if (listed != null) {
            for (File f : listed) {
                if (f.isFile() && f.getName().endsWith(".pgm")) {
                    files.add(f);
                }
            }
        }
        files.sort((a, b) -> a.getName().compareTo(b.getName()));
    }

    /** One presence check: starts the next placement once the lift is over. */
    public synchronized boolean isPresent() {
        if (files.isEmpty()) {
            return false;
        }
        if (lifted()) {
            liftedChecks = Math.max(0, liftedChecks - 1);
            return false;
        }
        if (placed == null) {
            placed = read(files.get(next));
            next = (next + 1) % files.size();
        }
        return !placed.isBlank();
    }

    /** The finger on the sensor, or null while it is lifted. */
    public synchronized Image placed() {
        return lifted() ? null : placed;
    }

    /** The image of this placement, or the one the next placement presents; null with no files. */
    public synchronized Image current() {
        if (placed != null) {
            return placed;
        }
        return files.isEmpty() ? null : read(files.get(next));
    }

    /** The app has taken its image: the finger is lifted. */
    public synchronized void taken() {
        placed = null;
        liftedChecks = LIFTED_CHECKS;
        liftedUntil = System.currentTimeMillis() + LIFTED_MS;
    }

    private boolean lifted() {
        return liftedChecks > 0 || System.currentTimeMillis() < liftedUntil;
    }

    /** min(100, round(stddev * 100 / 64)) of the grey values. */
    public static int quality(byte[] pixels, int count) {
        if (count <= 0) {
            return 0;
        }
        double sum = 0;
        double squares = 0;
        for (int i = 0; i < count; i++) {
            int v = pixels[i] & 0xff;
            sum += v;
            squares += (double) v * v;
        }
        double mean = sum / count;
        double stddev = Math.sqrt(Math.max(0, squares / count - mean * mean));
        return (int) Math.min(100, Math.round(stddev * 100 / 64));
    }

    /** NFIQ 1 (best) .. 5 (worst) for a quality score. */
    public static int nfiq(int quality) {
        if (quality >= 80) return 1;
        if (quality >= 60) return 2;
        if (quality >= 40) return 3;
        if (quality >= 20) return 4;
        return 5;
    }

    /** The first attached device with this vendor and, if any are given, one of these products. */
    public static UsbDevice findDevice(UsbManager manager, int vendor, int... products) {
        if (manager == null) {
            return null;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() != vendor) {
                continue;
            }
            if (products.length == 0) {
                return device;
            }
            for (int product : products) {
                if (device.getProductId() == product) {
                    return device;
                }
            }
        }
        return null;
    }

    /** Reads a binary PGM (P5, 8-bit grey). */
    static Image read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                all.write(buf, 0, n);
            }
            byte[] data = all.toByteArray();
            int[] pos = {0};
            if (!"P5".equals(token(data, pos))) {
                throw new IOException("not a binary PGM: " + file);
            }
            int width = Integer.parseInt(token(data, pos));
            int height = Integer.parseInt(token(data, pos));
            token(data, pos);
            int start = pos[0] + 1;
            return new Image(width, height, Arrays.copyOfRange(data, start, start + width * height));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token(byte[] data, int[] pos) {
        int i = pos[0];
        while (i < data.length) {
            if (data[i] == '#') {
                while (i < data.length && data[i] != '\n') i++;
            } else if (Character.isWhitespace(data[i])) {
                i++;
            } else {
                break;
            }
        }
        int start = i;
        while (i < data.length && !Character.isWhitespace(data[i])) i++;
        pos[0] = i;
        return new String(data, start, i - start);
    }
}
