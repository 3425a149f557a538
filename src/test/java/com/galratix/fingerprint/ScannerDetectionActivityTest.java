/*
 * Tests ScannerDetectionActivity's refusals. Each case starts the activity with chosen extras and
 * expects the exact toast, RESULT_CANCELED and finishing. The extras helper leaves out every null
 * argument, so a missing extra is tested apart from a bad value.
 */
package com.galratix.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerDetectionActivityTest {

    private static Intent extras(String token, String scanner, Integer quality, Integer attempt, String language) {
        Intent intent = new Intent();
        if (token != null) intent.putExtra("ACCESS_TOKEN", token);
        if (scanner != null) intent.putExtra("SCANNER_ID", scanner);
        if (quality != null) intent.putExtra("MIN_QUALITY_SCORE", quality);
        if (attempt != null) intent.putExtra("MIN_ATTEMPT", attempt);
        if (language != null) intent.putExtra("LANGUAGE", language);
        return intent;
    }

    private static void assertRefused(Intent intent, String toast) {
        Activity activity = Robolectric.buildActivity(ScannerDetectionActivity.class, intent).setup().get();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checksRunInOrderAndTheFirstFailureCancels() {
        // Each call breaks one rule while keeping all earlier ones, so the expected toasts fix the
        // order: token present, scanner present, quality present, quality in 1..100, attempt in
        // 1..9, language present. Quality 0 and 101 fail while 100 and 1 pass; attempt 0 and 10
        // fail while 1 and 9 pass.
        assertRefused(extras(null, "MORPHO", 50, 1, "en"),
                "You are not authorized to use this SDK. Please call with your customer id");
        assertRefused(extras("token", null, 50, 1, "en"), "Please specify scanner ID");
        assertRefused(extras("token", "MORPHO", null, 1, "en"), "Please provide image quality score");
        assertRefused(extras("token", "MORPHO", 0, 1, "en"), "Invalid image quality score");
        assertRefused(extras("token", "MORPHO", 101, 1, "en"), "Invalid image quality score");
        assertRefused(extras("token", "MORPHO", 100, 0, "en"), "Invalid min attempt");
        assertRefused(extras("token", "MORPHO", 100, 10, "en"), "Invalid min attempt");
        assertRefused(extras("token", "MORPHO", 1, 9, null), "Please provide language");
    }

    @Test
    public void aWrongAccessTokenIsRefused() {
        // The presence and range checks pass here, so the token itself is judged. The "UNKNOWN"
        // case shows that the scanner name is not matched before the token is.
        assertRefused(extras("0123456789abcdef", "TAZPAD", 50, 1, "en"), "Invalid access token");
        assertRefused(extras("not a key", "UNKNOWN", 50, 1, "en"), "Invalid access token");
    }

    @Test
    public void otherPicksTheFamilyFromTheAttachedDevices() {
        // With no device attached, OTHER finds no family and is refused like a missing scanner id.
        assertRefused(extras("token", "OTHER", 50, 1, "en"), "Please specify scanner ID");
        // ValdaTor's vendor with a product it does not list is no known scanner.
        TestSupport.attach(4450, 1, true);
        assertRefused(extras("token", "OTHER", 50, 1, "en"), "Please specify scanner ID");
        // A Morpho device: detection succeeds and the token check comes next.
        TestSupport.attach(1947, 35, true);
        // Reaching the token refusal shows that detection passed.
        assertRefused(extras("token", "OTHER", 50, 1, "en"), "Invalid access token");
    }

    @Test
    public void otherMatchesFutronicByVendorAlone() {
        // Vendor 8122 with any product is enough for Futronic, unlike the vendor above, which also
        // needs a listed product.
        TestSupport.attach(8122, 12345, true);
        assertRefused(extras("token", "OTHER", 50, 1, "en"), "Invalid access token");
    }
}
