/*
 * Runs the Futronic capture screen under Robolectric against a simulated USB scanner and queued
 * finger images. The screen maps each image's quality to an NFIQ-based score before returning it.
 * Tests attach a device, queue contrasts, and start the screen with the caller extras. They then
 * poll the views, because captures, permission answers and finishing all happen after start
 * returns. answerPermission stands in for the system's reply to a USB permission request by
 * updating the shadow UsbManager and broadcasting the answer the screen listens for.
 */
package com.galratix.fingerprint.futronic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.galratix.fingerprint.CaptureScreens;
import com.galratix.fingerprint.R;
import com.galratix.fingerprint.TestSupport;
import com.galratix.helper.FingerprintData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCaptureFutronicActivityTest extends CaptureScreens {

    private static final int WIDTH = 64;
    private static final int HEIGHT = 80;
    /**
     * The shared upper bound for a wait on capture. Dialog and permission waits use shorter
     * limits.
     */
    private static final long CAPTURE_MS = 20000;

    /**
     * Unlike the Abetree screen, this one takes no MIN_ATTEMPT extra, only the minimum quality and
     * language.
     */
    private static Activity start(int minQuality, String language) throws Exception {
        return TestSupport.start(FingerprintCaptureFutronicActivity.class, callerExtras(minQuality, language));
    }

    /** The host's answer to the permission request. */
    private static void answerPermission(UsbDevice device, boolean granted) {
        // The shadow UsbManager is updated before the broadcast, so the device's permission state
        // already matches the answer when the receiver runs.
        shadowOf(TestSupport.usbManager()).addOrUpdateUsbDevice(device, granted);
        // setPackage keeps the broadcast inside the app. The action string has to equal the one
        // the screen registered for, or the answer never arrives.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.futronictech.USB_PERMISSION")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    @Test
    public void capturesTheFourFingersScoredFromTheirNfiq() throws Exception {
        TestSupport.attach(5265, 32, true);
        // Contrasts 70, 40, 30, 56 give raw qualities 100, 62, 46, 87, which are not the values
        // returned.
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40, 30, 56);
        Activity activity = start(50, "en");
        String done = activity.getString(R.string.all_captured);
        TestSupport.waitUntil(() -> done.equals(text(activity, R.id.txt)), CAPTURE_MS);

        // bDone returns the list. The wait above on all_captured ensures all four are in first.
        activity.findViewById(R.id.bDone).performClick();
        ArrayList<FingerprintData> fingers = returnedFingers(activity);
        // Returned scores come from the NFIQ level, not the quality: level 1 gives 100, 2 gives 80
        // and 3 gives 60. So 62 becomes 80 and 87 becomes 100.
        assertArrayEquals(new int[]{6, 7, 1, 2}, fingerIds(fingers));
        // Qualities 100, 62, 46, 87 are NFIQ 1, 2, 3, 1.
        assertArrayEquals(new int[]{100, 80, 60, 100}, scores(fingers));
        // Index 2 is the NFIQ 3 finger, and its WSQ still has the queued 64x80 size.
        assertArrayEquals(new int[]{WIDTH, HEIGHT}, TestSupport.wsqSize(TestSupport.open(fingers.get(2).fingerprintData)));
    }

    @Test
    public void withoutPermissionTheScreenWaitsForTheAnswer() throws Exception {
        // Permission is false at attach, so the screen must stay open and wait for the broadcast
        // answer rather than fail.
        UsbDevice device = TestSupport.attach(2100, 7, false);
        TestSupport.fingerImages(WIDTH, HEIGHT, 70);
        Activity activity = start(50, "en");
        assertFalse(activity.isFinishing());
        // Granting through the broadcast lets capture begin, and the single queued image (contrast
        // 70) scores 100.
        answerPermission(device, true);
        TestSupport.waitUntil(() -> !text(activity, R.id.tvRightThumbScore).isEmpty(), CAPTURE_MS);
        assertEquals("100", text(activity, R.id.tvRightThumbScore));

        // A second, unpermitted device. Removing the first leaves it the only one the new screen
        // can find.
        UsbDevice other = TestSupport.attach(8122, 9, false);
        shadowOf(TestSupport.usbManager()).removeUsbDevice(device);
        Activity denied = start(50, "en");
        // A denial finishes the screen with a toast and RESULT_CANCELED. Finishing is polled
        // because it follows the broadcast.
        answerPermission(other, false);
        TestSupport.waitUntil(denied::isFinishing, 5000);
        assertEquals("Please allow to connect fingerprint scanner", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
    }

    @Test
    public void aScoreUnderTheMinimumIsRedAndNotTaken() throws Exception {
        TestSupport.attach(5265, 32, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 40, 70);
        // At a minimum of 90, the first placement (contrast 40, quality 62) is shown red and
        // dropped. The second (contrast 70) scores 100 and is taken for the right thumb.
        Activity activity = start(90, "en");
        TextView status = activity.findViewById(R.id.txt);
        TestSupport.waitUntil(() -> status.getCurrentTextColor() == Color.RED, CAPTURE_MS);
        assertTrue(status.getText().toString().startsWith(activity.getString(R.string.low_quality)));
        TestSupport.waitUntil(() -> !text(activity, R.id.tvRightThumbScore).isEmpty(), CAPTURE_MS);
        assertEquals("100", text(activity, R.id.tvRightThumbScore));
    }

    @Test
    public void tappingACapturedFingerAsksToRetryIt() throws Exception {
        TestSupport.attach(5265, 32, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40);
        Activity activity = start(50, "en");
        // Waiting on the right index score means both queued placements have been taken before the
        // thumb is tapped.
        TestSupport.waitUntil(() -> !text(activity, R.id.tvRightIndexScore).isEmpty(), CAPTURE_MS);

        activity.findViewById(R.id.ibRightThumb).performClick();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels the retry and leaves the score as it was.
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> !cancel.isShowing(), 3000);
        assertEquals("100", text(activity, R.id.tvRightThumbScore));

        activity.findViewById(R.id.ibRightThumb).performClick();
        // The positive button clears the thumb's score, and the screen recaptures it from the next
        // queued image.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> text(activity, R.id.tvRightThumbScore).isEmpty(), 3000);
        TestSupport.waitUntil(() -> !text(activity, R.id.tvRightThumbScore).isEmpty(), CAPTURE_MS);
    }

    @Test
    public void backAndUpCancelAndBengaliShowsBengaliDigits() throws Exception {
        TestSupport.attach(5265, 32, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 70);
        Activity activity = start(50, "bn");
        TestSupport.waitUntil(() -> !text(activity, R.id.tvRightThumbScore).isEmpty(), CAPTURE_MS);
        // Scores are shown in Bengali digits, not only the resource strings.
        assertEquals("১০০", text(activity, R.id.tvRightThumbScore));
        assertEquals("বাম বৃদ্ধাঙ্গুল রাখুন", activity.getString(R.string.place_left_thumb));
        // Back cancels synchronously, and home on the English screen below does the same.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        Activity up = start(50, "en");
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
        assertTrue(up.isFinishing());
    }
}
