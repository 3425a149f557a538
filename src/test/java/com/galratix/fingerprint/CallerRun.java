/*
 * Drives the entry path end to end: the host's USB plug-in handling, then
 * ScannerDetectionActivity's checks, then whatever screen follows. It prints what happened and
 * asserts nothing about the outcome.
 */
package com.galratix.fingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the calling app under Robolectric. Plugs in the USB devices of -Dusb
 * (vendor:product, comma-separated) as the host does, starts ScannerDetectionActivity with the extras given as
 * -Dtoken, -Dscanner, -Dquality, -Dattempt and -Dlanguage, runs the main looper a few seconds and
 * prints the toast and the result. Not part of the default test run (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class CallerRun {

    @Test
    public void run() throws Exception {
        // A paused choreographer keeps endless animations such as SpotsDialog from producing
        // frames without end while the looper is idled.
        ShadowChoreographer.setPaused(true);
        // For example, -Dusb=1947:35,8122:1 plugs in two devices, with numbers parsed as decimal.
        // Entries without a colon, including the empty default, are skipped.
        for (String id : System.getProperty("usb", "").split(",")) {
            if (id.contains(":")) {
                String[] parts = id.trim().split(":");
                TestSupport.plugIn(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), true);
            }
        }
        Intent intent = new Intent();
        // Each string extra is set only when its property is given, so leaving out a property
        // plays a caller that omits that extra.
        putString(intent, "ACCESS_TOKEN", "token");
        putString(intent, "SCANNER_ID", "scanner");
        putString(intent, "LANGUAGE", "language");
        if (System.getProperty("quality") != null) {
            intent.putExtra("MIN_QUALITY_SCORE", Integer.parseInt(System.getProperty("quality")));
        }
        if (System.getProperty("attempt") != null) {
            intent.putExtra("MIN_ATTEMPT", Integer.parseInt(System.getProperty("attempt")));
        }
        Activity activity = Robolectric.buildActivity(ScannerDetectionActivity.class, intent).setup().get();
        // The wait ends when the activity finishes or three seconds pass. waitUntil's four-second
        // limit only backs that up, and its AssertionError is caught so the output prints either
        // way.
        long end = System.currentTimeMillis() + 3000;
        BooleanSupplier over = () -> activity.isFinishing() || System.currentTimeMillis() > end;
        try {
            TestSupport.waitUntil(over, 4000);
        } catch (AssertionError e) {
            // the time is up: report what there is
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The two standard result codes are printed by name, others as a number.
        int code = shadowOf(activity).getResultCode();
        System.out.println("result: " + (code == Activity.RESULT_OK ? "RESULT_OK"
                : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(code)));
        Intent result = shadowOf(activity).getResultIntent();
        // A missing result intent or extras prints "none"; otherwise only the extra keys are
        // listed, not their values.
        Bundle extras = result == null ? null : result.getExtras();
        System.out.println("extras: " + (extras == null ? "none" : extras.keySet()));
    }

    private static void putString(Intent intent, String extra, String property) {
        if (System.getProperty(property) != null) {
            intent.putExtra(extra, System.getProperty(property));
        }
    }
}
