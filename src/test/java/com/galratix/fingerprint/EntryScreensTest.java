/*
 * Robolectric tests of the entry screens and the image path. MainActivity must disable its own
 * component and finish. ContentActivity and TestActivity must each show one root view. A captured
 * image must pass through WSQ encoding and StreamCrypto encryption for the caller's certificate
 * and come back whole through TestSupport.open.
 */
package com.galratix.fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.galratix.util.ImageUtil;
import com.galratix.util.StreamCrypto;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {

    @Test
    public void mainActivityDisablesItselfAndFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageManager pm = activity.getPackageManager();
        // The component's enabled state is asserted through PackageManager, not only the finishing
        // flag.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(activity, MainActivity.class)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentAndTestActivitiesShowTheirLayouts() {
        for (Class<? extends Activity> type : Arrays.asList(ContentActivity.class, TestActivity.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // One child under android.R.id.content shows that the activity set a single root
            // layout.
            assertEquals(1, content.getChildCount());
        }
    }

    @Test
    public void capturedImagesAreWsqEncryptedForTheCallersCertificate() throws Exception {
        byte[] pixels = new byte[40 * 30];
        // The cast to byte wraps, which gives a varied pattern: for example, i = 40 gives 280,
        // stored as 24.
        for (int i = 0; i < pixels.length; i++) pixels[i] = (byte) (i * 7);
        byte[] wsq = ImageUtil.encodeWsq(pixels, 40, 30);
        assertNotNull(wsq);

        byte[] sealed = StreamCrypto.encrypt(RuntimeEnvironment.getApplication(), wsq, TestSupport.certificate());

        byte[] plain = TestSupport.open(sealed);
        assertArrayEquals(wsq, plain);
        // The encoded image starts with width and height as two big-endian ints, 8 bytes in all,
        // followed by the raw pixels; hence the copy from offset 8.
        assertArrayEquals(new int[]{40, 30}, TestSupport.wsqSize(plain));
        assertArrayEquals(pixels, Arrays.copyOfRange(plain, 8, 8 + pixels.length));
    }

    @Test
    public void noCertificateGivesNoImage() {
        byte[] wsq = ImageUtil.encodeWsq(new byte[4], 2, 2);
        // Three bytes are not a parseable certificate, and encrypt returns null rather than
        // throwing.
        assertEquals(null, StreamCrypto.encrypt(RuntimeEnvironment.getApplication(), wsq, new byte[]{1, 2, 3}));
    }
}
