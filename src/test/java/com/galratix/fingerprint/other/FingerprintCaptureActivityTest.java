/*
 * Runs the scanner-selecting capture screen, which reads EXTRA_SCANNER_NAME and drives a Morpho or
 * Futronic device through the same flow. A shared routine queues four contrasts, waits for the
 * completion status, and confirms. It then checks the id order, that the left thumb's label
 * matches its returned score, and the WSQ size. The error tests read the custom dialog title and
 * expect the positive button to cancel. Each test must set up its device before start, since the
 * screen looks for the scanner as soon as it opens.
 */
package com.galratix.fingerprint.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.galratix.fingerprint.CaptureScreens;
import com.galratix.fingerprint.R;
import com.galratix.fingerprint.TestSupport;
import com.galratix.fingerprint.morpho.UsbDeviceBroadcast;
import com.galratix.helper.FingerprintData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCaptureActivityTest extends CaptureScreens {

    private static final int WIDTH = 64;
    private static final int HEIGHT = 80;
    private static final long CAPTURE_MS = 20000;

    /**
     * The extras differ from the per-scanner screens: the scanner name picks the device, and T
     * carries the certificate from TestSupport.
     */
    private static Activity start(String scanner, String language) throws Exception {
        Intent intent = new Intent()
                .putExtra("EXTRA_SCANNER_NAME", scanner)
                .putExtra("LANGUAGE", language)
                .putExtra("T", TestSupport.certificate());
        return TestSupport.start(FingerprintCaptureActivity.class, intent);
    }

    /**
     * The steps here are the same for both scanners. The caller sets up the device first, and the
     * list is returned for scanner-specific score checks.
     */
    private static ArrayList<FingerprintData> capturesRightThumbRightIndexLeftThumbLeftIndex(String scanner) throws Exception {
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40, 48, 56);
        Activity activity = start(scanner, "en");
        String done = activity.getString(R.string.capture_completed);
        TestSupport.waitUntil(() -> done.equals(text(activity, R.id.status_text)), CAPTURE_MS);

        activity.findViewById(R.id.confirm_button).performClick();
        ArrayList<FingerprintData> fingers = returnedFingers(activity);
        // Ids come back as 1, 2, 6, 7 here, not the 6, 7, 1, 2 of the per-scanner screens.
        assertArrayEquals(new int[]{1, 2, 6, 7}, fingerIds(fingers));
        // Index 2 holds id 6, so its score must equal what the left thumb label shows.
        assertEquals(text(activity, R.id.left_thumb_score), String.valueOf(fingers.get(2).fingerprintImageScore));
        assertArrayEquals(new int[]{WIDTH, HEIGHT}, TestSupport.wsqSize(TestSupport.open(fingers.get(0).fingerprintData)));
        return fingers;
    }

    @Test
    public void capturesFourFingersWithMorpho() throws Exception {
        // The Morpho path needs the plug-in that starts UsbDeviceBroadcast, while Futronic below
        // only needs a permitted attached device.
        TestSupport.assertStartedOnly(UsbDeviceBroadcast.class, TestSupport.plugIn(1947, 35, true));
        // No SCAN_TIMEOUT given, and no minimum quality: fingers under 100 are taken too.
        assertArrayEquals(new int[]{100, 62, 74, 87}, scores(capturesRightThumbRightIndexLeftThumbLeftIndex("MORPHO")));
    }

    @Test
    public void capturesFourFingersWithFutronic() throws Exception {
        TestSupport.attach(5265, 32, true);
        // Only the shared checks run for Futronic, so its scores are not pinned here.
        capturesRightThumbRightIndexLeftThumbLeftIndex("FUTRONIC");
    }

    /**
     * Errors show a custom title view, so the title is read from dialog_title. The dialog is
     * polled for because it appears after start.
     */
    private static void assertErrorDialogCancels(Activity activity, String title) {
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(activity::isFinishing, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void anUnknownScannerShowsTheErrorDialogAndCancels() throws Exception {
        // A scanner name the screen does not recognize gives the initialize error.
        assertErrorDialogCancels(start("NOSUCH", "en"), "Failed to initialize scanner!");
    }

    @Test
    public void noScannerFoundShowsTheErrorDialogAndCancels() throws Exception {
        // A known scanner name with nothing attached gives a different title from an unknown name.
        assertErrorDialogCancels(start("FUTRONIC", "en"), "No scanner found!");
    }

    @Test
    public void tappingACapturedFingerAsksToRecaptureItAndBackCancels() throws Exception {
        TestSupport.attach(5265, 32, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40);
        Activity activity = start("FUTRONIC", "bn");
        TestSupport.waitUntil(() -> !text(activity, R.id.right_index_score).isEmpty(), CAPTURE_MS);
        // The first placement fills the right thumb with 100, shown in Bengali digits.
        assertEquals("১০০", text(activity, R.id.right_thumb_score));
        assertEquals("বাম বৃদ্ধাঙ্গুল রাখুন", activity.getString(R.string.place_left_thumb));

        activity.findViewById(R.id.right_thumb_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button carries the yes string, and pressing it discards the thumb.
        assertEquals(activity.getString(R.string.yes), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> text(activity, R.id.right_thumb_score).isEmpty(), 3000);

        // Back still cancels at once after a finger has been discarded.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // Home cancels even on a screen whose scanner name is unknown, without the error dialog
        // being answered first.
        Activity up = start("NOSUCH", "en");
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
        assertTrue(up.isFinishing());
    }
}
