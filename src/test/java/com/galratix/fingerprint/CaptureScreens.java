/*
 * Base for the capture-screen tests: it pauses the choreographer before each test and destroys
 * every screen started through TestSupport.start after it. It also builds the extras a caller
 * hands a screen and turns the returned FingerprintData list into finger codes and scores for
 * array assertions.
 */
package com.galratix.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.galratix.helper.FingerprintData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowChoreographer;

/** What the capture screens' tests share: the screens' lifecycle and reading their result. */
public abstract class CaptureScreens {

    /** SpotsDialog animates for ever: with the choreographer paused the clock advances stay finite. */
    @Before
    public void pauseAnimations() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void destroyScreens() {
        // Only screens started through TestSupport.start are tracked, so only those are destroyed
        // here.
        TestSupport.destroyStarted();
    }

    /** The extras that ScannerDetectionActivity hands every capture screen; T is the certificate. */
    protected static Intent callerExtras(int minQuality, String language) throws Exception {
        return new Intent()
                .putExtra("MIN_QUALITY_SCORE", minQuality)
                .putExtra("LANGUAGE", language)
                .putExtra("T", TestSupport.certificate());
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list that a screen returned with RESULT_OK. */
    @SuppressWarnings("unchecked")
    protected static ArrayList<FingerprintData> returnedFingers(Activity activity) {
        // The result code is checked first, so a cancelled screen fails with a clear code mismatch
        // before the cast is reached.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (ArrayList<FingerprintData>) shadowOf(activity).getResultIntent().getSerializableExtra("FINGERPRINT_DATA");
    }

    protected static int[] fingerIds(List<FingerprintData> fingers) {
        // The list order is kept, so array assertions also check the order in which fingers were
        // returned.
        return fingers.stream().mapToInt(f -> f.fingerID).toArray();
    }

    protected static int[] scores(List<FingerprintData> fingers) {
        return fingers.stream().mapToInt(f -> f.fingerprintImageScore).toArray();
    }
}
