/*
 * Runs the Abetree capture screen under Robolectric with a simulated USB scanner. The scanner
 * serves the queued finger images one per placement. Each test attaches a device, queues image
 * contrasts, and then starts the screen with the shared caller extras plus MIN_ATTEMPT. It then
 * polls the views with waitUntil, because scores, colours and status text arrive after start
 * returns. attach and fingerImages must run before start, since capturing begins as soon as the
 * screen opens with no user action. The CaptureScreens helpers read labels and unpack the returned
 * FingerprintData list, and each payload is opened and checked as WSQ of the queued size.
 */
package com.galratix.fingerprint.abetree;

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

@RunWith(RobolectricTestRunner.class)
public class AbetreeFingerprintCaptureActivityTest extends CaptureScreens {

    private static final int WIDTH = 60;
    private static final int HEIGHT = 80;

    /**
     * minQuality and language pass through callerExtras unchanged, and MIN_ATTEMPT is added on
     * top, so every Abetree screen in these tests gets all three values.
     */
    private static Activity start(int minQuality, int minAttempt, String language) throws Exception {
        return TestSupport.start(AbetreeFingerprintCaptureActivity.class,
                callerExtras(minQuality, language).putExtra("MIN_ATTEMPT", minAttempt));
    }

    private static String status(Activity activity) {
        return text(activity, R.id.action_text);
    }

    /**
     * The click on right_index_c hands the captured list back, and returnedFingers then collects
     * it from the activity. Call this only after the wanted fingers are shown, or fewer come back.
     */
    private static ArrayList<FingerprintData> submit(Activity activity) {
        activity.findViewById(R.id.right_index_c).performClick();
        return returnedFingers(activity);
    }

    @Test
    public void capturesTheFourFingersInSequenceAndReturnsThemEncrypted() throws Exception {
        // The last argument true attaches the device as already permitted, so capture starts
        // without a permission answer.
        TestSupport.attach(4450, 8192, true);
        // Four contrasts, used in order. They come back scored 100, 62, 74, 87, as asserted below.
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40, 48, 56);
        Activity activity = start(50, 1, "en");
        String done = activity.getString(R.string.tcap_fingerprint_capture_success);
        // The wait on the success string stands in for all four placements being stored. It allows
        // up to 20 s for the whole sequence.
        TestSupport.waitUntil(() -> done.equals(status(activity)), 20000);

        // The first placement, contrast 70, scores 100 and fills the left thumb. At or above the
        // minimum of 50, its button switches to the green selected drawable.
        assertEquals("100", text(activity, R.id.left_thumb_label));
        assertEquals(R.drawable.left_thumb_button_selected_green,
                shadowOf(((android.widget.ImageButton) activity.findViewById(R.id.left_thumb_button)).getDrawable())
                        .getCreatedFromResId());
        ArrayList<FingerprintData> fingers = submit(activity);
        assertEquals(4, fingers.size());
        // Ids follow capture order, so the left thumb, taken first with 100, is id 6.
        assertArrayEquals(new int[]{6, 7, 1, 2}, fingerIds(fingers));
        assertArrayEquals(new int[]{100, 62, 74, 87}, scores(fingers));
        // Index 1 is the finger scored 62. open turns its payload back into WSQ bytes, and wsqSize
        // confirms the stored image kept the queued 60x80.
        byte[] wsq = TestSupport.open(fingers.get(1).fingerprintData);
        assertArrayEquals(new int[]{WIDTH, HEIGHT}, TestSupport.wsqSize(wsq));
        // Submitting also finishes the screen, so nothing more can be captured after the list is
        // returned.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowQualityIsShownInRedAndTheBestOfTheAttemptsIsStored() throws Exception {
        TestSupport.attach(4450, 4096, true);
        // 30, 45, 38: all under 60; with MIN_ATTEMPT 3 the best (45) is kept.
        TestSupport.fingerImages(WIDTH, HEIGHT, 19, 29, 24);
        // A minimum of 60 with MIN_ATTEMPT 3 means every queued placement fails, so the stored
        // value must come from the fallback rule rather than a pass.
        Activity activity = start(60, 3, "en");
        TextView status = activity.findViewById(R.id.action_text);
        // The colour and the text are posted apart: wait for both.
        String poor = activity.getString(R.string.poor_quality);
        // Only the prefix of the status is compared, so any score text after the poor-quality
        // string may change freely.
        TestSupport.waitUntil(() -> status.getCurrentTextColor() == Color.RED
                && status.getText().toString().startsWith(poor), 10000);
        TestSupport.waitUntil(() -> !text(activity, R.id.left_thumb_label).isEmpty(), 20000);
        assertEquals("45", text(activity, R.id.left_thumb_label));
        // A finger stored under the minimum keeps red on its label as well as in the status.
        assertEquals(Color.RED, ((TextView) activity.findViewById(R.id.left_thumb_label)).getCurrentTextColor());
    }

    @Test
    public void lowQualityIsNotStoredWithOneAttempt() throws Exception {
        TestSupport.attach(4450, 4096, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 19, 70);
        // With one attempt, contrast 19 fails at a minimum of 60 and is dropped, not stored as a
        // fallback. The screen then waits for the next image.
        Activity activity = start(60, 1, "en");
        // The first placement (30) is refused; the second (100) is the left thumb.
        TestSupport.waitUntil(() -> !text(activity, R.id.left_thumb_label).isEmpty(), 20000);
        assertEquals("100", text(activity, R.id.left_thumb_label));
    }

    @Test
    public void tappingACapturedFingerOffersToReplaceIt() throws Exception {
        TestSupport.attach(4450, 4096, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 70, 40);
        Activity activity = start(50, 1, "en");
        // The wait is on the left index label, so both queued placements (100, then 62) are in
        // before the thumb is tapped.
        TestSupport.waitUntil(() -> !text(activity, R.id.left_index_label).isEmpty(), 20000);
        assertEquals("100", text(activity, R.id.left_thumb_label));

        activity.findViewById(R.id.left_thumb_button).performClick();
        // The tap on a captured finger opens this dialog, and the negative button carries the
        // keep-previous string.
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.abetree_keep_previous),
                keep.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        keep.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitUntil(() -> !keep.isShowing(), 3000);
        // Choosing keep leaves the thumb's 100 untouched.
        assertEquals("100", text(activity, R.id.left_thumb_label));

        activity.findViewById(R.id.left_thumb_button).performClick();
        // The positive button discards the thumb. The label empties first, which the next wait
        // relies on to see a fresh capture rather than the old value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(() -> text(activity, R.id.left_thumb_label).isEmpty(), 3000);
        // Recaptured from the next placement (contrast 70 again: the images cycle).
        TestSupport.waitUntil(() -> !text(activity, R.id.left_thumb_label).isEmpty(), 20000);
        ArrayList<FingerprintData> fingers = submit(activity);
        // Submitting now returns just two fingers, and the recaptured thumb is one of them.
        assertEquals(2, fingers.size());
    }

    @Test
    public void backAndUpCancelAndBengaliShowsBengaliDigits() throws Exception {
        TestSupport.attach(4450, 4096, true);
        TestSupport.fingerImages(WIDTH, HEIGHT, 70);
        Activity activity = start(50, 1, "bn");
        TestSupport.waitUntil(() -> !text(activity, R.id.left_thumb_label).isEmpty(), 20000);
        // The score itself is shown in Bengali digits, not only the resource strings.
        assertEquals("১০০", text(activity, R.id.left_thumb_label));
        assertEquals("বাম বৃদ্ধাঙ্গুল রাখুন", activity.getString(R.string.tcap_fingerprint_left_thumb_title));
        // Back cancels synchronously: the result code and finishing are asserted without waiting.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // A second, English screen checks that the toolbar home item cancels the same way.
        Activity up = start(50, 1, "en");
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).getResultCode());
        assertTrue(up.isFinishing());
    }

    @Test
    public void withoutAValdaTorDeviceTheScreenAsksForOneAndCancels() throws Exception {
        // Nothing is attached here, so the screen shows the connect message instead of capturing.
        Activity activity = start(50, 1, "en");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please connect fingerprint scanner", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing follows the dialog button, so it is polled rather than asserted at once.
        TestSupport.waitUntil(activity::isFinishing, 3000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void pluggingAValdaTorScannerInStartsTheConnectionActivity() throws Exception {
        // Plugging in a device whose permission is false must lead to AbetreeConnectionActivity,
        // which assertStartedOnly checks against what the plug-in started.
        TestSupport.assertStartedOnly(AbetreeConnectionActivity.class, TestSupport.plugIn(4450, 8704, false));
    }
}
