/*
 * Runs the Morpho capture screen under Robolectric against a simulated USB scanner and queued
 * finger images. Unlike the other scanners, the device is plugged in through plugIn, which must
 * start UsbDeviceBroadcast. The device then stays in the UsbManager list for the screens started
 * after it until a test removes it. Each test queues contrasts, starts the screen with the caller
 * extras, and polls the views and finishing, because capture and cancel both complete after start
 * returns. The stop cases cover a refused permission, no device, a minimum of 19 or less, and an
 * unplug during capture.
 */
package com.galratix.fingerprint.morpho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.TextView;

import com.galratix.fingerprint.CaptureScreens;
import com.galratix.fingerprint.R;
import com.galratix.fingerprint.TestSupport;
import com.galratix.helper.FingerprintData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCaptureMorphoActivityTest extends CaptureScreens {

    private static final int WIDTH = 64;
    private static final int HEIGHT = 80;
    private static final long CAPTURE_MS = 20000;

    /** Plugging the scanner in starts UsbDeviceBroadcast, which asks for permission through USBManager. */
    private static void plugIn(int vendor, int product, boolean permitted) throws Exception {
        // This fails the test unless plugging in starts UsbDeviceBroadcast alone. The device is
        // then left attached for the screen that follows.
        TestSupport.assertStartedOnly(UsbDeviceBroadcast.class, TestSupport.plugIn(vendor, product, permitted));
    }

    private static Activity start(int minQuality, String language) throws Exception {
        return TestSupport.start(FingerprintCaptureMorphoActivity.class, callerExtras(minQuality, language));
    }

    @Test
    public void capturesTheFourFingersInSequence() throws Exception {
        // Permission is granted at plug-in, so the screen can capture at once.
        plugIn(1947, 35, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40, 48, 56);
        Activity activity = start(50, "en");
        String done = activity.getString(R.string.all_captured);
        TestSupport.waitUntil(() -> done.equals(text(activity, R.id.txt)), CAPTURE_MS);

        // Finishing after bDone is polled here before the result is read.
        activity.findViewById(R.id.bDone).performClick();
        TestSupport.waitUntil(activity::isFinishing, 3000);
        ArrayList<FingerprintData> fingers = returnedFingers(activity);
        assertArrayEquals(new int[]{6, 7, 1, 2}, fingerIds(fingers));
        // Contrasts 70, 40, 48, 56 score 100, 62, 74, 87 on this scanner, and scores are returned
        // as the raw quality.
        assertArrayEquals(new int[]{100, 62, 74, 87}, scores(fingers));
        assertArrayEquals(new int[]{WIDTH, HEIGHT}, TestSupport.wsqSize(TestSupport.open(fingers.get(3).fingerprintData)));
    }

    @Test
    public void aPlacementUnderTheMinimumIsRedAndNotTaken() throws Exception {
        plugIn(8797, 2, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 24, 70);
        // At a minimum of 60, contrast 24 scores 37. It is shown red with its score and not
        // stored, and the status then returns to the capture prompt for the next image.
        Activity activity = start(60, "en");
        TextView status = activity.findViewById(R.id.txt);
        TestSupport.waitUntil(() -> status.getCurrentTextColor() == Color.RED, CAPTURE_MS);
        // The full text is compared, so both the bracketed format and the score label string are
        // fixed by this check.
        assertEquals(activity.getString(R.string.low_quality) + " [" + activity.getString(R.string.score) + ": 37]",
                status.getText().toString());
        String captured = activity.getString(R.string.status_lbl_capture);
        TestSupport.waitUntil(() -> captured.equals(status.getText().toString()), CAPTURE_MS);
    }

    @Test
    public void tappingACapturedFingerAsksToRecaptureIt() throws Exception {
        plugIn(1947, 71, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40);
        Activity activity = start(50, "en");
        String done = activity.getString(R.string.all_captured);
        TestSupport.waitUntil(() -> done.equals(text(activity, R.id.txt)), CAPTURE_MS);
        // The thumb's score is saved before the dialog so the keep path can be checked against
        // whatever value it had.
        String kept = text(activity, R.id.tvRightThumbScore);

        activity.findViewById(R.id.ibRightThumb).performClick();
        AlertDialog no = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps the existing finger.
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> !no.isShowing(), 3000);
        assertEquals(kept, text(activity, R.id.tvRightThumbScore));

        activity.findViewById(R.id.ibRightThumb).performClick();
        // The positive button empties the score first, and the next queued image then refills it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> text(activity, R.id.tvRightThumbScore).isEmpty(), 3000);
        TestSupport.waitUntil(() -> !text(activity, R.id.tvRightThumbScore).isEmpty(), CAPTURE_MS);
    }

    @Test
    public void withoutPermissionOrDeviceTheScreenStops() throws Exception {
        // A plug-in without permission makes the screen cancel rather than wait for an answer.
        plugIn(1947, 36, false);
        Activity unpermitted = start(50, "en");
        TestSupport.waitUntil(unpermitted::isFinishing, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unpermitted).getResultCode());

        // This removes the only attached device, so the next screen finds none.
        shadowOf(TestSupport.usbManager()).removeUsbDevice(TestSupport.usbManager().getDeviceList().values().iterator().next());
        Activity noDevice = start(50, "en");
        TestSupport.waitUntil(noDevice::isFinishing, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noDevice).getResultCode());

        // No device is attached here, yet the toast about the minimum is expected. A minimum of 19
        // is refused, since the message requires more than 19.
        Activity tooLow = start(19, "en");
        assertEquals("For Morpho, min quality score must greater than 19", ShadowToast.getTextOfLatestToast());
        assertTrue(tooLow.isFinishing());

        plugIn(1947, 35, true);
        // No contrasts are queued, so no placement completes and only the unplug can end the
        // screen.
        TestSupport.fingerImages(WIDTH, HEIGHT);
        Activity unplugged = start(50, "en");
        assertTrue(!unplugged.isFinishing());
        // Unplugging during capture cancels the screen.
        shadowOf(TestSupport.usbManager()).removeUsbDevice(TestSupport.usbManager().getDeviceList().values().iterator().next());
        TestSupport.waitUntil(unplugged::isFinishing, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unplugged).getResultCode());
    }

    @Test
    public void backAndUpCancelAndBengaliShowsBengaliDigits() throws Exception {
        plugIn(1947, 35, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 70);
        Activity activity = start(50, "bn");
        // Here the single image fills the left thumb, and its score is shown in Bengali digits.
        TestSupport.waitUntil(() -> !text(activity, R.id.tvLeftThumbScore).isEmpty(), CAPTURE_MS);
        assertEquals("১০০", text(activity, R.id.tvLeftThumbScore));
        assertEquals("বাম বৃদ্ধাঙ্গুল রাখুন", activity.getString(R.string.place_left_thumb));
        activity.onBackPressed();
        // Back and home finishing are polled on this screen instead of being asserted at once.
        TestSupport.waitUntil(activity::isFinishing, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        Activity up = start(50, "en");
        shadowOf(up).clickMenuItem(android.R.id.home);
        TestSupport.waitUntil(up::isFinishing, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
    }
}
