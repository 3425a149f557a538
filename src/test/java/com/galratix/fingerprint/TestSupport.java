/*
 * Fixtures for the Robolectric tests. The caller's key pair, loaded from the caller.p12 test
 * resource, gives the certificate sent as the "T" extra and decrypts StreamCrypto's output. USB
 * devices are attached through the shadow UsbManager, with the host's launch of matching
 * activities done from their device filters. Synthetic PGM finger images are written into the
 * FINGER_IMAGES folder, and the main looper is pumped while scanner threads run. Activities
 * started through start stay in a static list until destroyStarted, which CaptureScreens calls
 * after each test.
 */
package com.galratix.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the caller's certificate, USB devices, finger images, waiting. */
public final class TestSupport {

    private static final String PASSWORD = "changeit";
    /**
     * RSA_BLOCK is the wrapped AES key at the head of the sealed data, 256 bytes as a 2048-bit RSA
     * key gives. AES_CHUNK is one sealed chunk: 4096 plain bytes plus the full 16-byte padding
     * block that PKCS5 adds to a multiple of 16.
     */
    private static final int RSA_BLOCK = 256;
    private static final int AES_CHUNK = 4096 + 16;

    /**
     * This list is static and shared by every test in the JVM; only destroyStarted empties it.
     */
    private static final List<ActivityController<?>> STARTED = new ArrayList<>();

    private TestSupport() {
    }

    /** Starts an activity as the host does, and remembers it for {@link #destroyStarted}. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, as a launch by the host would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        STARTED.add(controller);
        return controller.get();
    }

    /** Destroys the activities that a test started, so that their scanner threads end. */
    public static void destroyStarted() {
        for (ActivityController<?> controller : STARTED) {
            try {
                // Exceptions are swallowed so that one screen already gone does not keep the rest
                // from being destroyed.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        STARTED.clear();
    }

    private static KeyStore callerKeys() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The key store is read afresh on every call, and the resource stream is closed once it is
        // loaded.
        try (InputStream in = TestSupport.class.getResourceAsStream("/caller.p12")) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** The caller's X.509 certificate, as the "T" extra carries it. */
    public static byte[] certificate() throws Exception {
        return callerKeys().getCertificate("caller").getEncoded();
    }

    /** Recovers the plain bytes from StreamCrypto's output with the caller's private key. */
    public static byte[] open(byte[] sealed) throws Exception {
        PrivateKey key = (PrivateKey) callerKeys().getKey("caller", PASSWORD.toCharArray());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        // Layout of the sealed data: 256 bytes of RSA-wrapped AES key, then chunks that were each
        // encrypted on their own. For example, 10000 plain bytes give chunks of 4096, 4096 and
        // 1808, sealed as 4112, 4112 and 1824, for 10304 bytes in all.
        byte[] aesKey = rsa.doFinal(Arrays.copyOfRange(sealed, 0, RSA_BLOCK));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int at = RSA_BLOCK; at < sealed.length; at += AES_CHUNK) {
            // A new cipher is made per chunk because each chunk carries its own padding, so one
            // running cipher would take chunk borders for data.
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec("cell$THJcell$THJ".getBytes("UTF-8")));
            // The last chunk may be shorter, and Math.min ends the read at the array's end.
            plain.write(aes.doFinal(sealed, at, Math.min(AES_CHUNK, sealed.length - at)));
        }
        return plain.toByteArray();
    }

    /** The width and height that the WSQ stand-in writes ahead of the pixels. */
    public static int[] wsqSize(byte[] wsq) {
        return new int[]{readInt(wsq, 0), readInt(wsq, 4)};
    }

    private static int readInt(byte[] b, int at) {
        // The int is read big-endian: bytes 0, 0, 0, 40 give 40. Masking each byte with 0xff stops
        // a negative byte from sign-extending into the upper bits.
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /** Attaches a USB device, as the host does when one is plugged in. */
    public static UsbDevice attach(int vendor, int product, boolean permitted) {
        // The device name is built from vendor and product, so each pair gets its own name.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + vendor + "_" + product, vendor, product,
                0, 0, 0, "maker", "scanner", "1.0", new UsbConfiguration[0], "serial",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        // permitted sets whether the shadow manager reports permission as already granted for this
        // device.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * Plugs a device in and does the host's part: starts each activity of the app that resolves
     * ACTION_USB_DEVICE_ATTACHED and whose device filter lists the device.
     */
    public static List<Activity> plugIn(int vendor, int product, boolean permitted) throws Exception {
        UsbDevice device = attach(vendor, product, permitted);
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName());
        List<Activity> started = new ArrayList<>();
        // GET_META_DATA is needed so that loadXmlMetaData can find each activity's device-filter
        // resource.
        for (ResolveInfo resolved : packages.queryIntentActivities(attached, PackageManager.GET_META_DATA)) {
            if (lists(resolved.activityInfo.loadXmlMetaData(packages, UsbManager.ACTION_USB_DEVICE_ATTACHED), vendor, product)) {
                Intent intent = new Intent(attached).setClassName(app, resolved.activityInfo.name)
                        .putExtra(UsbManager.EXTRA_DEVICE, device);
                // The class is loaded by the name in the manifest, and asSubclass throws
                // ClassCastException if that class is not an Activity.
                started.add(start(Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), intent));
            }
        }
        return started;
    }

    /** Checks that plugging in started just the given permission screen, and that it closed at once. */
    public static void assertStartedOnly(Class<? extends Activity> screen, List<Activity> started) {
        assertEquals(1, started.size());
        assertTrue(screen.isInstance(started.get(0)));
        assertTrue(started.get(0).isFinishing());
    }

    private static boolean lists(XmlResourceParser filter, int vendor, int product) throws Exception {
        // A tag counts only if both ids equal the device's. A missing attribute reads as -1, which
        // matches no id from 0 up, so a filter entry that lists only the vendor does not match
        // here.
        for (int event = filter.next(); event != XmlPullParser.END_DOCUMENT; event = filter.next()) {
            if (event == XmlPullParser.START_TAG && "usb-device".equals(filter.getName())
                    && filter.getAttributeIntValue(null, "vendor-id", -1) == vendor
                    && filter.getAttributeIntValue(null, "product-id", -1) == product) {
                return true;
            }
        }
        return false;
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Fills the folder FINGER_IMAGES with binary PGMs: a ridge pattern of the given contrast (0
     * flat .. 127 full), one image per contrast, named in order.
     */
    public static File fingerImages(int width, int height, int... contrasts) throws IOException {
        // FINGER_IMAGES must be set, since new File with a null name throws NullPointerException.
        // Every file already in the folder is deleted, so only this call's images remain.
        File folder = new File(System.getenv("FINGER_IMAGES"));
        folder.mkdirs();
        for (File old : folder.listFiles()) {
            old.delete();
        }
        for (int i = 0; i < contrasts.length; i++) {
            byte[] pixels = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // (x + y) / 4 flips parity every four steps, so the stripes run diagonally,
                    // four pixels wide along each row.
                    boolean ridge = ((x + y) / 4) % 2 == 0;
                    // Ridges get 127 + contrast and valleys 128 - contrast: contrast 0 gives 127
                    // and 128, which is nearly flat, and 127 gives 254 and 1. Every value stays
                    // within 1..254.
                    pixels[y * width + x] = (byte) (128 + (ridge ? contrasts[i] : -contrasts[i]) - (ridge ? 1 : 0));
                }
            }
            // Two-digit names keep alphabetical order equal to creation order: finger00, finger01,
            // and so on up to finger99.
            try (FileOutputStream out = new FileOutputStream(new File(folder, String.format("finger%02d.pgm", i)))) {
                // The binary PGM header gives P5, the width and height, and a maximum of 255,
                // followed by one raw byte per pixel.
                out.write(("P5\n" + width + " " + height + "\n255\n").getBytes("US-ASCII"));
                out.write(pixels);
            }
        }
        return folder;
    }

    /** Runs the main looper and lets the scanner threads work until the condition holds. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The time limit is checked before each pass, so the condition gets at least one test.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMs + " ms");
            }
            // Each pass moves the looper's clock 100 ms and then really sleeps 20 ms, which gives
            // the scanner threads, not driven by Robolectric's clock, time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
