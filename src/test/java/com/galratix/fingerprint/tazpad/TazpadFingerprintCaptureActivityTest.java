package com.galratix.fingerprint.tazpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class TazpadFingerprintCaptureActivityTest extends CaptureScreens {

    private static final int WIDTH = 208;
    private static final int HEIGHT = 288;
    /** The screen opens the device after a 5 s start-up wait. */
    private static final long OPEN_AND_CAPTURE_MS = 20000;

    /**
     * Adds MIN_ATTEMPT to the shared caller extras: the number of placements a finger is allowed.
     * With 3, the best under-threshold score is stored (second test); with 1, a low placement is
     * dropped (third test).
     */
    private static Activity start(int minQuality, int minAttempt, String language) throws Exception {
        return TestSupport.start(TazpadFingerprintCaptureActivity.class,
                callerExtras(minQuality, language).putExtra("MIN_ATTEMPT", minAttempt));
    }

    private static ArrayList<FingerprintData> confirm(Activity activity) {
        // right_index_c confirms the capture; the result is read only after the activity starts
        // finishing.
        activity.findViewById(R.id.right_index_c).performClick();
        TestSupport.waitUntil(activity::isFinishing, 3000);
        return returnedFingers(activity);
    }

    @Test
    public void capturesTheFourFingersInSequenceAndReturnsThemEncrypted() throws Exception {
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40, 48, 56);
        Activity activity = start(50, 1, "en");
        String done = activity.getString(R.string.tcap_fingerprint_capture_success);
        TestSupport.waitUntil(() -> done.equals(text(activity, R.id.action_text)), OPEN_AND_CAPTURE_MS);

        ArrayList<FingerprintData> fingers = confirm(activity);
        // Ids come back in capture order, one per finger, and the scores follow the contrasts 70,
        // 40, 48, 56 in that same order, so a higher contrast gives a higher score.
        assertArrayEquals(new int[]{6, 7, 1, 2}, fingerIds(fingers));
        assertArrayEquals(new int[]{100, 62, 74, 87}, scores(fingers));
        assertArrayEquals(new int[]{WIDTH, HEIGHT}, TestSupport.wsqSize(TestSupport.open(fingers.get(0).fingerprintData)));
    }

    @Test
    public void lowQualityIsRedAndWithAttemptsTheBestPlacementIsStored() throws Exception {
        // Qualities 29, 45, 37, all under 60: with MIN_ATTEMPT 3 the second image is kept.
        TestSupport.fingerImages(WIDTH, HEIGHT, 19, 29, 24);
        Activity activity = start(60, 3, "en");
        TextView status = activity.findViewById(R.id.action_text);
        // Red status text marks a placement that fell under the minimum quality of 60.
        TestSupport.waitUntil(() -> status.getCurrentTextColor() == Color.RED, OPEN_AND_CAPTURE_MS);
        // The thumb label stays empty until the third placement uses up the attempts; then it
        // shows the best of the three scores.
        TestSupport.waitUntil(() -> !text(activity, R.id.left_thumb_label).isEmpty(), OPEN_AND_CAPTURE_MS);
        assertEquals("45", text(activity, R.id.left_thumb_label));

        ArrayList<FingerprintData> fingers = confirm(activity);
        assertEquals(1, fingers.size());
        assertEquals(45, fingers.get(0).fingerprintImageScore);
        byte[] wsq = TestSupport.open(fingers.get(0).fingerprintData);
        // The top-left pixel is a ridge: 128 + contrast - 1, so 156 for the contrast-29 image.
        assertEquals(156, wsq[8] & 0xff);
    }

    @Test
    public void lowQualityIsNotStoredWithOneAttempt() throws Exception {
        // The contrast-19 image scores under 60 and, with one attempt, is dropped. The next
        // placement, contrast 70, scores 100 as in the first test and fills the thumb label.
        TestSupport.fingerImages(WIDTH, HEIGHT, 19, 70);
        Activity activity = start(60, 1, "en");
        TestSupport.waitUntil(() -> !text(activity, R.id.left_thumb_label).isEmpty(), OPEN_AND_CAPTURE_MS);
        assertEquals("100", text(activity, R.id.left_thumb_label));
    }

    @Test
    public void tappingACapturedFingerAsksToRetakeIt() throws Exception {
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40);
        Activity activity = start(50, 1, "en");
        TestSupport.waitUntil(() -> !text(activity, R.id.left_index_label).isEmpty(), OPEN_AND_CAPTURE_MS);

        // Tapping an already captured finger asks whether to retake it; the negative button must
        // leave the stored score of 100 in place.
        activity.findViewById(R.id.left_thumb_button).performClick();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> !cancel.isShowing(), 3000);
        assertEquals("100", text(activity, R.id.left_thumb_label));

        activity.findViewById(R.id.left_thumb_button).performClick();
        // Accepting the retake clears the thumb label, and a new placement then fills it again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> text(activity, R.id.left_thumb_label).isEmpty(), 3000);
        TestSupport.waitUntil(() -> !text(activity, R.id.left_thumb_label).isEmpty(), OPEN_AND_CAPTURE_MS);
        // The retaken thumb replaces the old one instead of adding a third entry, so only thumb
        // and index come back.
        assertEquals(2, confirm(activity).size());
    }

    @Test
    public void backAndUpCancelAndBengaliShowsBengaliDigits() throws Exception {
        TestSupport.fingerImages(WIDTH, HEIGHT, 70);
        Activity activity = start(50, 1, "bn");
        TestSupport.waitUntil(() -> !text(activity, R.id.left_thumb_label).isEmpty(), OPEN_AND_CAPTURE_MS);
        // With language bn the score is shown in Bengali digits, and strings resolve from the
        // Bengali resources.
        assertEquals("১০০", text(activity, R.id.left_thumb_label));
        assertEquals("বাম বৃদ্ধাঙ্গুল রাখুন", activity.getString(R.string.tcap_fingerprint_left_thumb_title));
        activity.onBackPressed();
        TestSupport.waitUntil(activity::isFinishing, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        Activity up = start(50, 1, "en");
        // The action bar's home item must cancel just as Back does; a fresh activity is needed
        // because the first one has already finished.
        shadowOf(up).clickMenuItem(android.R.id.home);
        TestSupport.waitUntil(up::isFinishing, 8000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
    }
}
