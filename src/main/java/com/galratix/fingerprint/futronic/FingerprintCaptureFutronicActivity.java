/*
 * Runs a four-finger capture screen for a Futronic USB scanner and returns one WSQ-encoded,
 * StreamCrypto-encrypted record per finger. The fingers are right thumb, right index, left thumb
 * and left index. onCreate opens the device, and captureFingerprint (via openDevice and startScan)
 * creates a FutronicScannerController that reports to messageHandler. The handler reacts to status
 * strings and to MESSAGE_SHOW_BITMAP, whose showBitmap saves the finger and uses captureInSequence
 * to schedule the next empty slot 800 ms later. The shared state is fingerIndex (the slot a result
 * belongs to), fingerCaptured and fingerprintList; delayed tasks on uiHandler are cancelled before
 * each new capture or tap. Done returns the list with RESULT_OK, while back, toolbar up and device
 * errors return RESULT_CANCELED.
 */
package com.galratix.fingerprint.futronic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.futronictech.SubfCoord;
import com.futronictech.UsbDeviceDataExchangeImpl;
import com.galratix.fingerprint.FingerprintResources;
import com.galratix.fingerprint.ScannerDetectionActivity;
import com.galratix.helper.FingerprintData;
import com.galratix.util.ImageUtil;
import com.galratix.util.LogFactory;
import com.galratix.util.StreamCrypto;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Fingerprint capture via Futronic (UsbDeviceDataExchangeImpl)
 * <p>
 * Responsibilities:
 * - Manage fingerprint capture for 4 fingers and handle save/retake
 * - Show preview and quality score
 * - Convert captured image to WSQ and encrypt via StreamCrypto
 */
public class FingerprintCaptureFutronicActivity extends AppCompatActivity implements View.OnClickListener {

    public static boolean autoCapture = true;
    public static boolean autoAdvance = true;
    public static boolean autoRetryEnabled = true;
    /**
     * Cleared on each exit path (finishWithResult, back, toolbar up, onDestroy); being public and
     * static, it outlives this instance.
     */
    public static boolean scanAllowed = false;
    public static boolean pauseRequested = false;
    public static boolean captureCancelled = false;
    public static boolean dialogShown = false;
    /**
     * Minimum accepted quality score, set in onCreate from the intent; being static, a later
     * instance overwrites it.
     */
    public static int qualityThreshold;
    static final int MESSAGE_STATUS = 1;
    /**
     * Raised just before each stopCapture call in this class and lowered again before a new
     * capture begins; public and static, so it holds the latest instance's value.
     */
    public static boolean scanStopping = false;
    public static boolean scanPaused = false;
    public static byte scanState;
    public static boolean sensorReady = false;
    /**
     * MESSAGE_RESULT carries a status string in msg.obj, which messageHandler matches by its text.
     */
    public static final int MESSAGE_RESULT = 0x01;
    public static final int MESSAGE_SHOW_BITMAP = 0x03;
    public static final int MESSAGE_ERROR = 0x02;
    public static final int MESSAGE_RETRY = 0x04;
    public static final int MESSAGE_CANCEL = 0x05;
    public static final int MESSAGE_DONE = 0x06;
    public static final int MESSAGE_FRAME = 0x07;
    public static final int MESSAGE_CLOSE = 0x08;
    public static byte[] imageBufferA = null;
    public static byte[] imageBufferC = null;
    public static int imageWidth = 0;
    public static int imageHeight = 0;
    /**
     * rawImageData with imageWidth and imageHeight is the frame that showBitmap renders and
     * convertToWsqAndEncrypt encodes; this class only reads these three statics.
     */
    public static byte[] rawImageData = null;
    public static SubfCoord[] subfCoords = new SubfCoord[4];
    String lastStatus;
    /**
     * Slot i writes fingerIds[i] into FingerprintData.fingerID, and the same ID is how existing
     * entries are found, replaced and removed; slot order 0..3 is also the automatic capture
     * order.
     */
    private int[] fingerIds = {6, 7, 1, 2}; // RightThumb, RightIndex, LeftThumb, LeftIndex
    /**
     * Set by the "captured" status and cleared only by the retry dialog's Retry button; all four
     * true ends the automatic sequence.
     */
    private boolean[] fingerCaptured = new boolean[4];

    // Navigation/flow flags
    private boolean reselecting = false;
    /**
     * Set the first time setDoneImage runs and cleared when removeFingerData empties the list;
     * onClick ignores Done while it is false.
     */
    private boolean doneVisible = false;
    private String[] fingerLabels = {"Right Thumb", "Right Index", "Left Thumb", "Left Index"};

    private TextView statusText;
    private ImageView fingerprintImageView;
    private ImageButton leftThumbButton, leftIndexButton, rightThumbButton, rightIndexButton;
    private Button doneButton;
    private ImageView leftThumbImageView, rightThumbImageView, leftIndexImageView, rightIndexImageView;
    private TextView rightThumbScoreText, leftThumbScoreText, rightIndexScoreText, leftIndexScoreText;

    /**
     * Slot (0..3) that the next capture result belongs to; the "captured" branch, saveFingerData,
     * setDoneImage and setFingerImage all read it when they run, so it must be set before a
     * capture starts.
     */
    private int fingerIndex;
    /**
     * Byte array from the "T" intent extra, passed as the third argument to StreamCrypto.encrypt
     * for every finger.
     */
    private byte[] templateBytes;
    /**
     * Holds at most one entry per finger ID, because saveFingerData overwrites an existing entry
     * instead of appending a second one.
     */
    private ArrayList<FingerprintData> fingerprintList;
    private EditText nameEditText;
    private Bitmap fingerprintBitmap;

    // Scanner + status
    private FutronicScannerController scanner = null;
    /**
     * Set by captureFingerprint and openDevice; the handler's 255 case starts a scan only when it
     * is true.
     */
    private boolean capturing = false;
    private UsbDeviceDataExchangeImpl usbDevice = null;

    // Capture flow
    private int captureIndex = 0;
    /**
     * Score stored with the next saved entry; only the accepted branch of the "Image quality"
     * status updates it, so a score in the red retry range is not recorded.
     */
    private int fingerScore = 0;
    Logger logger = LogFactory.getLogger(FutronicScannerController.class);

    // Localization
    private String languageCode = "en";
    /**
     * Indexed by digit value 0..9 in formatScore.
     */
    private String[] bengaliDigits = {"০", "১", "২", "৩", "৪", "৫", "৬", "৭", "৮", "৯"};

    /**
     * Stops a second retry dialog from opening while one is showing; either dialog button clears
     * it.
     */
    private boolean retryPending = false;
    /**
     * True once OpenDevice succeeds or the handler's 255 case starts a scan; onResume restarts
     * capture only after that.
     */
    private boolean deviceOpened = false;
    /**
     * Carries the 800 ms delayed tasks (auto-advance and preview clearing); they are cancelled
     * with removeCallbacksAndMessages(null) before each tap or new capture, so a stale task cannot
     * start a different finger.
     */
    final Handler uiHandler = new Handler();

    /**
     * Created with the activity on the main thread, so handleMessage runs there; both the USB
     * device wrapper and each scanner controller are given this handler.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {
                case MESSAGE_RESULT:
                    // Status strings are matched by substring or case-insensitive equality, so the
                    // branch order decides which one wins for a string that matches more than one
                    // test.
                    String statusMessage = (String) msg.obj;

                    // When all four slots are already filled, the finger buttons are re-enabled;
                    // otherwise every button is turned off and samefingerMessage is shown.
                    if (statusMessage.contains("samefinger")) {
                        if (allFingersCaptured()) {
                            enableImageButtons();
                            statusText.setText(FingerprintResources.Strings.allCapturedMessage);
                        } else {
                            disableAllButtons();
                            String ErrorMessage = getResources().getString(FingerprintResources.Strings.samefingerMessage);
                            statusText.setText(ErrorMessage);
                            disableImageButtons();
                        }
                    } else if (statusMessage.equalsIgnoreCase("empty frame")) {
                        enableAllButtonExceptCurrent(fingerIndex);
                        setStatusColorBlack();
                        String fingerPrompt = getFingerPrompt(fingerIndex);
                        statusText.setText(fingerPrompt);
                        setFingerImage(fingerIndex);
                        enableImageButtons();
                    } else if (statusMessage.equalsIgnoreCase("captured")) {
                        // Marks the current slot done and stops the scanner; saving and preview
                        // happen when MESSAGE_SHOW_BITMAP is handled.
                        setStatusColorBlack();
                        scanStopping = true;
                         if (scanner != null) {
                            scanner.stopCapture();
                        }
                        statusText.setText(FingerprintResources.Strings.capturedMessage);
                        fingerCaptured[fingerIndex] = true;
                    } else if (statusMessage.equalsIgnoreCase("error code is 87")) {
                        Toast.makeText(FingerprintCaptureFutronicActivity.this, "Please connect fingerprint scanner", Toast.LENGTH_LONG).show();
                        intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    } else if (statusMessage.contains("Image quality")) {
                        disableAllButtons();
                        // Parses everything from character 15 onward; for "Image quality: 45" this
                        // yields 45, and a non-numeric tail makes parseInt throw
                        // NumberFormatException.
                        int scoreValue = Integer.parseInt(statusMessage.substring(15));
                        // Scores at or above qualityThreshold, and scores of zero or below, take
                        // the black branch and are stored in fingerScore; anything strictly
                        // between is shown in red with qualityRetryMessage and not stored. With
                        // threshold 60, scores of 75 and 0 are stored, and 45 is not.
                        if (scoreValue <= 0 || scoreValue >= qualityThreshold) {
                            setStatusColorBlack();
                            String ScoreValueText = formatScore(scoreValue);
                            String scoreRetryMessage =
                                    getResources().getString(FingerprintResources.Strings.qualityFailedMessage) +
                                            " [" + getResources().getString(FingerprintResources.Strings.qualityLabel) + ": " + ScoreValueText + "]";
                            fingerScore = scoreValue;
                            statusText.setText(scoreRetryMessage);
                        } else {
                            setStatusColorRed();
                            String finalScoreValueText = formatScore(scoreValue);
                            String scoreRetryMessage =
                                    getResources().getString(FingerprintResources.Strings.qualityRetryMessage) +
                                            " [" + getResources().getString(FingerprintResources.Strings.qualityLabel) + ": " + finalScoreValueText + "]";
                            statusText.setText(scoreRetryMessage);
                        }
                    }

                    break;
                case MESSAGE_SHOW_BITMAP:
                    showBitmap();
                    break;
                // Finishes as cancelled after asking the user to allow the scanner connection.
                case 256:
                    Toast.makeText(FingerprintCaptureFutronicActivity.this, "Please allow to connect fingerprint scanner", Toast.LENGTH_LONG).show();
                    intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    break;
                // Starts a scan only if the device context validates and a capture was requested;
                // a failed validation ends the activity as cancelled.
                case 255:

                    if (usbDevice.ValidateContext()) {
                        if (capturing) {
                            if (startScan()) {
                                deviceOpened = true;
                            }
                        }
                    } else {
                        Toast.makeText(FingerprintCaptureFutronicActivity.this, "Please connect fingerprint scanner", Toast.LENGTH_LONG).show();
                        intent = new Intent();
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }


                    break;
            }
        }
    };

    //region Fingerprint Processing
    private byte[] convertToWsqAndEncrypt() {
        logger.info("Entered: ConverToWSQAndGetEncryptedData()");
        byte[] encryptedData = StreamCrypto.encrypt(this, ImageUtil.encodeWsq(rawImageData, imageWidth, imageHeight), templateBytes);
        logger.info("Leave: ConverToWSQAndGetEncryptedData()");
        return encryptedData;
    }

    /**
     * Handles MESSAGE_SHOW_BITMAP: saves the encrypted finger and shows the preview. It then
     * either schedules the next empty slot or, when all four are in, shows the completion message
     * and clears the preview after 800 ms.
     */
    private void showBitmap() {
        logger.info("Entered: ShowBitmap()");
        // Saving comes first, while fingerIndex still names the slot that was just captured.
        saveFingerData();
        fingerprintBitmap = ImageUtil.toBitmap(rawImageData, imageWidth, imageHeight);
        fingerprintImageView.setImageBitmap(fingerprintBitmap);
        // Re-enable navigation buttons
        enableAllButtonExceptCurrent(-1);
        // While the user is reselecting, auto-advance is skipped, so the retry dialog decides what
        // comes next.
        if (!reselecting && (!fingerCaptured[0] || !fingerCaptured[1] || !fingerCaptured[2] || !fingerCaptured[3])) {
            captureInSequence();
        } else if (fingerCaptured[0] && fingerCaptured[1] && fingerCaptured[2] && fingerCaptured[3]) {
            statusText.setText(FingerprintResources.Strings.allCapturedMessage);
            setDoneImage();
            // Cancels any pending auto-advance before posting the preview clear.
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerprintImageView.setImageBitmap(null);
                }
            }, 800);
        }
        // Runs at once on the UI thread, so it marks the slot in the current fingerIndex;
        // fingerIndex advances only afterwards. Example: after slot 0 is saved, slot 0 shows
        // captured and fingerIndex moves to 1.
        setDoneImage();
        // When every slot is filled, fingerIndex keeps its last value.
        if (findNextUnfilledFinger() != -1) {
            fingerIndex = findNextUnfilledFinger();
        }
        logger.info("Leave: ShowBitmap()");
    }

    /**
     * Replaces the scanner field with a new FutronicScannerController bound to usbDevice and
     * messageHandler and starts it; captureFingerprint stops the earlier controller before calling
     * this. Returns true in every case.
     */
    private boolean startScan() {
        logger.info("Entered: StartScan()");
        // start scanning
        scanner = new FutronicScannerController(usbDevice, messageHandler);
        scanner.startCapture();
        logger.info("Leave: StartScan()");
        return true;
    }
    //endregion

    //region Capture Flow
    private void saveFingerData() {
        logger.info("Entered: ShowBitmap()");
        byte[] fingerData = convertToWsqAndEncrypt();
        boolean isUpdated = updateExistingData(fingerData);
        if (isUpdated) {
            Log.d("tcap", "Data updated");
        } else {
            FingerprintData data = new FingerprintData();
            data.fingerID = fingerIds[fingerIndex];
            data.fingerprintData = fingerData;
            data.fingerprintImageScore = fingerScore;
            fingerprintList.add(data);
            setScoreValue(fingerIndex);
        }
        logger.info("Leave: ShowBitmap()");
    }

    /**
     * Starts a fresh capture for the current fingerIndex: delayed tasks are dropped, the preview
     * is cleared and a running controller is stopped with scanStopping raised. The device is then
     * reopened and a new controller started. If the open is still pending, no scan starts here,
     * and the handler's 255 case can start it because capturing is now true.
     */
    private void captureFingerprint() {
        logger.info("Entered: captureFingerprint()");
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        capturing = true;
        fingerprintImageView.setImageBitmap(null);
        if (scanner != null) {
            scanStopping = true;
            scanner.stopCapture();
        }
        // Lowered so the stop flag is clear when the next capture begins.
        scanStopping = false;

        if (openDevice()) {
            startScan();
        }
        logger.info("Leave: captureFingerprint()");
    }

    /**
     * Schedules a capture for the lowest-index empty slot 800 ms later, after cancelling earlier
     * delayed tasks. At most one task is posted, and nothing happens when all four slots are
     * captured. Example: with slots 0 and 1 done, slot 2 is chosen.
     */
    private void captureInSequence() {
        logger.info("Entered: captureInSequence()");
        for (int i = 0; i < 4; i++) {
            if (!fingerCaptured[i]) {
                if (uiHandler != null) {
                    uiHandler.removeCallbacksAndMessages(null);
                }
                final int finger = i;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // fingerIndex is set inside the delayed task, so a tap in the meantime,
                        // which cancels this task, keeps its own choice.
                        captureIndex = finger;
                        fingerIndex = captureIndex;
                        fingerprintImageView.setImageBitmap(null);
                        scanStopping = false;
                        captureFingerprint();
                    }
                }, 800);
                break;
            }
        }
        logger.info("Leave: captureInSequence()");
    }
    //endregion

    //region UI Helpers
    private void setStatusColorBlack() {
        // runOnUiThread lets these helpers run from any thread; on the UI thread the colour
        // changes immediately.
        FingerprintCaptureFutronicActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                statusText.setTextColor(Color.BLACK);
            }
        });
    }

    private void setStatusColorRed() {
        FingerprintCaptureFutronicActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                statusText.setTextColor(Color.RED);
            }
        });
    }

    /**
     * Searches fingerprintList for the finger ID of the current slot. On the first match it
     * replaces data and score, refreshes the label and returns true; it returns false when no
     * entry matches, including on an empty list.
     */
    private boolean updateExistingData(byte[] fingerprintData) {
        logger.info("Entered: checkIfDataExistsThenUpdate()");
        for (int i = 0; i < fingerprintList.size(); i++) {
            if (fingerprintList.get(i).fingerID == fingerIds[fingerIndex]) {
                FingerprintData data = fingerprintList.get(i);
                data.fingerprintData = fingerprintData;
                data.fingerprintImageScore = fingerScore;
                setScoreValue(fingerIndex);
                return true;
            }
        }
        logger.info("Leave: checkIfDataExistsThenUpdate()");
        return false;
    }

    /**
     * Empties the score label of slot 0..3 and resets its colour to black; any other index does
     * nothing.
     */
    private void clearScoreValue(int fingerIndex) {
        logger.info("Entered: clearScoreValue()");
        if (fingerIndex == 2) { // left thumb
            leftThumbScoreText.setTextColor(Color.BLACK);
            leftThumbScoreText.setText("");
        } else if (fingerIndex == 3) { // left index
            leftIndexScoreText.setTextColor(Color.BLACK);
            leftIndexScoreText.setText("");
        } else if (fingerIndex == 0) { // right thumb
            rightThumbScoreText.setTextColor(Color.BLACK);
            rightThumbScoreText.setText("");
        } else if (fingerIndex == 1) { // right index
            rightIndexScoreText.setTextColor(Color.BLACK);
            rightIndexScoreText.setText("");
        }
        logger.info("Leave: clearScoreValue()");
    }

    /**
     * Turns off the four finger buttons and Done through runOnUiThread.
     */
    private void disableAllButtons() {
        logger.info("Entered: disableAllbutton()");
        FingerprintCaptureFutronicActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                leftThumbButton.setEnabled(false);
                leftIndexButton.setEnabled(false);
                rightThumbButton.setEnabled(false);
                rightIndexButton.setEnabled(false);
                if (doneButton.isEnabled()) {
                    doneButton.setEnabled(false);
                }
            }
        });

        logger.info("Leave: disableAllbutton()");
    }

    /**
     * Unlike disableAllButtons, this touches the views directly and leaves Done alone, so it must
     * be called on the UI thread.
     */
    private void disableImageButtons() {
        leftThumbButton.setEnabled(false);
        leftIndexButton.setEnabled(false);
        rightThumbButton.setEnabled(false);
        rightIndexButton.setEnabled(false);
    }

    /**
     * Enables all four finger buttons, enables Done when doneVisible is set, then disables the
     * button for the given slot; an index outside 0..3, such as -1, leaves all four enabled.
     */
    private void enableAllButtonExceptCurrent(int fingerIndex) {
        logger.info("Entered: enableAllButtonExceptCurrent()");
        FingerprintCaptureFutronicActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                leftThumbButton.setEnabled(true);
                leftIndexButton.setEnabled(true);
                rightThumbButton.setEnabled(true);
                rightIndexButton.setEnabled(true);
                if (doneVisible) {
                    // Enable Done when at least one entry exists
                    if (!doneButton.isEnabled())
                        doneButton.setEnabled(true);
                }
                if (fingerIndex == 2) {
                    leftThumbButton.setEnabled(false); // disable left thumb
                } else if (fingerIndex == 3) {
                    leftIndexButton.setEnabled(false); // disable left index
                } else if (fingerIndex == 0) {
                    rightThumbButton.setEnabled(false); // disable right thumb
                } else if (fingerIndex == 1) {
                    rightIndexButton.setEnabled(false); // disable right index
                }
            }
        });
        logger.info("Leave: enableAllButtonExceptCurrent()");
    }

    private void enableImageButtons() {
        leftThumbButton.setEnabled(true);
        leftIndexButton.setEnabled(true);
        rightThumbButton.setEnabled(true);
        rightIndexButton.setEnabled(true);
    }

    /**
     * Localized name for slot 0..3, used in the retry dialog message; null for any other index.
     */
    private String getFingerName(int fingerIndex) {
        Resources resources = getResources();
        if (fingerIndex == 2) { // left thumb
            return resources.getString(FingerprintResources.Strings.leftThumbName);
        } else if (fingerIndex == 3) { // left index
            return resources.getString(FingerprintResources.Strings.leftIndexName);
        } else if (fingerIndex == 0) { // right thumb
            return resources.getString(FingerprintResources.Strings.rightThumbName);
        } else if (fingerIndex == 1) { // right index
            return resources.getString(FingerprintResources.Strings.rightIndexName);
        }
        return null;
    }

    /**
     * Lowest slot index not yet captured, or -1 when all four are.
     */
    private int findNextUnfilledFinger() {
        for (int i = 0; i < 4; i++) {
            if (!fingerCaptured[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In Bengali mode each character is treated as a digit 0..9 and mapped through bengaliDigits,
     * so 57 becomes "৫৭"; other languages get the plain decimal string.
     */
    private String formatScore(int scoreValue) {
        if (languageCode != null && languageCode.equals("bn")) {
            // Convert English numbers to Bengali numbers
            String scoreStr = String.valueOf(scoreValue);
            String bengaliScore = "";
            for (int i = 0; i < scoreStr.length(); i++) {
                char digit = scoreStr.charAt(i);
                int digitValue = digit - '0';
                bengaliScore += bengaliDigits[digitValue];
            }
            return bengaliScore;
        } else {
            return String.valueOf(scoreValue);
        }
    }

    /**
     * Localized prompt for slot 0..3; null for any other index.
     */
    private String getFingerPrompt(int fingerIndex) {
        Resources resources = getResources();
        if (fingerIndex == 2) { // left thumb
            return resources.getString(FingerprintResources.Strings.promptLeftThumb);
        } else if (fingerIndex == 3) { // left index
            return resources.getString(FingerprintResources.Strings.promptLeftIndex);
        } else if (fingerIndex == 0) { // right thumb
            return resources.getString(FingerprintResources.Strings.promptRightThumb);
        } else if (fingerIndex == 1) { // right index
            return resources.getString(FingerprintResources.Strings.promptRightIndex);
        }
        return null;
    }

    /**
     * True only when all four slots are flagged captured.
     */
    private boolean allFingersCaptured() {
        for (int i = 0; i < 4; i++) {
            if (!fingerCaptured[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same test as allFingersCaptured; onResume uses this one.
     */
    private boolean checkAllFingersCaptured() {
        for (int i = 0; i < 4; i++) {
            if (!fingerCaptured[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles a finger-button tap. A captured slot sets reselecting and opens the retry dialog
     * once, guarded by retryPending. An empty slot becomes current, is prompted and captured at
     * once, and the thumbnails are redrawn with that slot shown empty.
     */
    private void selectFinger(int fingerIndex) {
        if (fingerCaptured[fingerIndex]) {
            reselecting = true;
            if (!retryPending) {
                retryPending = true;
                showRetryDialog(fingerIndex);
            }
        } else {
            this.fingerIndex = fingerIndex;
            this.captureIndex = fingerIndex;
            String fingerPrompt = getFingerPrompt(fingerIndex);
            statusText.setText(fingerPrompt);
            captureFingerprint();
            updateFingerImages(this.fingerIndex);
        }
    }

    /**
     * Stops the controller, closes the device and returns fingerprintList as FINGERPRINT_DATA with
     * RESULT_OK; the list holds one entry per saved finger and can have fewer than four.
     */
    private void finishWithResult() {
        scanStopping = true;
        scanAllowed = false;
        if (scanner != null) {
            scanner.stopCapture();
            scanner = null;
        }
        usbDevice.CloseDevice();
        Intent intent = new Intent();
        intent.putExtra("FINGERPRINT_DATA", fingerprintList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Stops any controller, drops delayed tasks, then closes and reopens the USB device. Returns
     * true only when OpenDevice succeeds at once; a pending open returns false quietly, and
     * otherwise the activity finishes as cancelled.
     */
    private boolean openDevice() {
        logger.info("Entered: openDevice()");
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        capturing = true;
        fingerprintImageView.setImageBitmap(null);
        if (scanner != null) {
            scanStopping = true;
            scanner.stopCapture();
        }
        scanStopping = false;
        // Closing first means each reopen starts from a closed device, even after an earlier
        // successful open.
        usbDevice.CloseDevice();
        if (usbDevice.OpenDevice(0, true)) {
            deviceOpened = true;
            return true;
        } else {
            if (!usbDevice.IsPendingOpen()) {
                statusText.setText("Please conncet scanner device");
                Toast.makeText(this, "Please connect fingerprint scanner", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                finish();
                setResult(RESULT_CANCELED, intent);
            }
        }
        logger.info("Leave: openDevice()");
        return false;
    }

    // Marks the current finger's slot as empty; the current finger is read when the UI task runs
    private void setFingerImage(int index) {
        FingerprintCaptureFutronicActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView targetImageView = null;
                 if (fingerIndex == 2) { // left thumb
                    leftThumbButton.setImageResource(FingerprintResources.Drawables.leftThumbDefault);
                    targetImageView = leftThumbImageView;
                } else if (fingerIndex == 3) { // left index
                    leftIndexButton.setImageResource(FingerprintResources.Drawables.leftIndexDefault);
                    targetImageView = leftIndexImageView;
                } else if (fingerIndex == 0) { // right thumb
                    rightThumbButton.setImageResource(FingerprintResources.Drawables.rightThumbDefault);
                    targetImageView = rightThumbImageView;
                } else if (fingerIndex == 1) { // right index
                    rightIndexButton.setImageResource(FingerprintResources.Drawables.rightIndexDefault);
                    targetImageView = rightIndexImageView;
                 }
                if  (targetImageView != null){
                    targetImageView.setImageResource(FingerprintResources.Drawables.emptyFingerImage);
                }
            }
        });
    }

    /**
     * Same as captureFingerprint; the retry dialog's Retry button calls it.
     */
    private void restartCapture() {
        captureFingerprint();
    }

    /**
     * Removes the first entry whose finger ID matches the slot; when the list becomes empty,
     * doneVisible is cleared and Done disabled. Nothing changes when no entry matches.
     */
    private void removeFingerData(int fingerIndex) {
        logger.info("Entered: removeFingerData()");
        int fingerId = fingerIds[fingerIndex];
        for (int i = 0; i < fingerprintList.size(); i++) {
            if (fingerprintList.get(i).fingerID == fingerId) {
                fingerprintList.remove(i);
                if (fingerprintList.size() == 0) {
                    doneVisible = false;
                    doneButton.setEnabled(false);
                }
                break;
            }
        }
        logger.info("Leave: removeFingerData()");
    }

    /**
     * Redraws all four slots: everything is reset, captured slots get the captured images, and the
     * given slot is then forced back to default and empty. A negative index matches no slot and
     * leaves the captured marks as they are.
     */
    private void updateFingerImages(final int currentFinger) {
        FingerprintCaptureFutronicActivity.this.runOnUiThread(new Runnable() {
            public void run() {

                 leftThumbButton.setImageResource(FingerprintResources.Drawables.leftThumbDefault);
                leftIndexButton.setImageResource(FingerprintResources.Drawables.leftIndexDefault);
                rightThumbButton.setImageResource(FingerprintResources.Drawables.rightThumbDefault);
                rightIndexButton.setImageResource(FingerprintResources.Drawables.rightIndexDefault);
                leftThumbImageView.setImageBitmap(null);
                rightThumbImageView.setImageBitmap(null);
                 leftIndexImageView.setImageBitmap(null);
                 rightIndexImageView.setImageBitmap(null);

                // Mark captured fingers
                for (int i = 0; i < 4; i++) {
                    if (i == 2 && fingerCaptured[i]) { // left thumb
                        leftThumbButton.setImageResource(FingerprintResources.Drawables.leftThumbCaptured);
                        leftThumbImageView.setImageResource(FingerprintResources.Drawables.capturedFingerImage);
                    } else if (i == 3 && fingerCaptured[i]) { // left index
                        leftIndexButton.setImageResource(FingerprintResources.Drawables.leftIndexCaptured);
                        leftIndexImageView.setImageResource(FingerprintResources.Drawables.capturedFingerImage);
                     } else if (i == 0 && fingerCaptured[i]) { // right thumb
                        rightThumbButton.setImageResource(FingerprintResources.Drawables.rightThumbCaptured);
                        rightThumbImageView.setImageResource(FingerprintResources.Drawables.capturedFingerImage);
                    } else if (i == 1 && fingerCaptured[i]) { // right index
                        rightIndexButton.setImageResource(FingerprintResources.Drawables.rightIndexCaptured);
                        rightIndexImageView.setImageResource(FingerprintResources.Drawables.capturedFingerImage);
                     }
                }
                 // Set current finger to default
                 if  (currentFinger < 4) {
                    if (currentFinger == 2) { // left thumb
                        leftThumbButton.setImageResource(FingerprintResources.Drawables.leftThumbDefault);
                        leftThumbImageView.setImageResource(FingerprintResources.Drawables.emptyFingerImage);
                     } else if (currentFinger == 3) { // left index
                        leftIndexButton.setImageResource(FingerprintResources.Drawables.leftIndexDefault);
                        leftIndexImageView.setImageResource(FingerprintResources.Drawables.emptyFingerImage);
                     } else if (currentFinger == 0) { // right thumb
                        rightThumbButton.setImageResource(FingerprintResources.Drawables.rightThumbDefault);
                        rightThumbImageView.setImageResource(FingerprintResources.Drawables.emptyFingerImage);
                    } else if (currentFinger == 1) { // right index
                        rightIndexButton.setImageResource(FingerprintResources.Drawables.rightIndexDefault);
                        rightIndexImageView.setImageResource(FingerprintResources.Drawables.emptyFingerImage);
                     }
                }
            }
        });
    }

    /**
     * The first call shows and enables Done; every call marks the slot in fingerIndex, read when
     * the task runs, with the captured images.
     */
    private void setDoneImage(){
        logger.info("Entered: setDoneImage()");
        FingerprintCaptureFutronicActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                // Show Done button if hidden
                if (!doneVisible) {
                    doneVisible = true;
                    doneButton.setBackgroundResource(FingerprintResources.Drawables.doneBackground);
                    if (!doneButton.isEnabled()) doneButton.setEnabled(true);
                }
                ImageView targetImageView = null;
                if (fingerIndex == 2) { // left thumb
                    leftThumbButton.setImageResource(FingerprintResources.Drawables.leftThumbCaptured);
                    targetImageView = leftThumbImageView;
                } else if (fingerIndex == 3) { // left index
                    leftIndexButton.setImageResource(FingerprintResources.Drawables.leftIndexCaptured);
                    targetImageView = leftIndexImageView;
                } else if (fingerIndex == 0) { // right thumb
                    rightThumbButton.setImageResource(FingerprintResources.Drawables.rightThumbCaptured);
                    targetImageView = rightThumbImageView;
                } else if (fingerIndex == 1) { // right index
                    rightIndexButton.setImageResource(FingerprintResources.Drawables.rightIndexCaptured);
                    targetImageView = rightIndexImageView;
                }
                if (targetImageView != null) {
                    targetImageView.setImageResource(FingerprintResources.Drawables.capturedFingerImage);
                }
            }
        });
        logger.info("Leave: setDoneImage()");
    }

     /**
      * Writes fingerScore to the label of the given slot, black when it reaches qualityThreshold
      * and red otherwise; other indexes return unchanged. Example: with the default threshold 100,
      * a stored score of 0 shows as a red "0".
      */
     private void setScoreValue(int fingerIndex) {
        logger.info("Entered: setScoreValue()");
        FingerprintCaptureFutronicActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView targetTextView = null;
                String scoreValueText;
                if (fingerIndex == 2) { // left thumb
                    if (fingerScore >= qualityThreshold) {
                        leftThumbScoreText.setTextColor(Color.BLACK);
                    } else {
                        leftThumbScoreText.setTextColor(Color.RED);
                    }
                    targetTextView = leftThumbScoreText;
                } else if (fingerIndex == 3) { // left index
                    if (fingerScore >= qualityThreshold) {
                        leftIndexScoreText.setTextColor(Color.BLACK);
                    } else {
                        leftIndexScoreText.setTextColor(Color.RED);
                    }
                    targetTextView = leftIndexScoreText;
                } else if (fingerIndex == 0) { // right thumb
                    if (fingerScore >= qualityThreshold) {
                        rightThumbScoreText.setTextColor(Color.BLACK);
                    } else {
                        rightThumbScoreText.setTextColor(Color.RED);
                    }
                    targetTextView = rightThumbScoreText;
                } else if (fingerIndex == 1) { // right index
                     if (fingerScore >= qualityThreshold) {
                        rightIndexScoreText.setTextColor(Color.BLACK);
                    } else {
                        rightIndexScoreText.setTextColor(Color.RED);
                    }
                    targetTextView = rightIndexScoreText;
                 } else {
                    return;
                }
                scoreValueText = formatScore(fingerScore);
                targetTextView.setText(scoreValueText);
            }
        });
        logger.info("Leave: setScoreValue()");
    }
    //endregion

    //region Dialogs
    private void showRetryDialog(final int fingerIndex) {
        // The running controller is stopped before the dialog opens, and the dialog cannot be
        // dismissed without choosing a button.
        if (scanner != null) {
            scanStopping = true;
            scanner.stopCapture();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = String.format(getResources().getString(FingerprintResources.Strings.retryDialogMessage), getFingerName(fingerIndex));
        builder.setMessage(message);
        builder.setCancelable(false);
        String retryButton = getResources().getString(FingerprintResources.Strings.retryLabel);
        String cancelButton = getResources().getString(FingerprintResources.Strings.cancelLabel);
        // Retry makes the slot current, removes its saved entry and score, and clears its flag.
        // Capture then restarts on that slot, the thumbnails show it empty, and retryPending is
        // cleared last.
        builder.setPositiveButton(retryButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                FingerprintCaptureFutronicActivity.this.fingerIndex = fingerIndex;
                reselecting = false;
                captureIndex--;
                removeFingerData(FingerprintCaptureFutronicActivity.this.fingerIndex);
                clearScoreValue(FingerprintCaptureFutronicActivity.this.fingerIndex);
                fingerCaptured[FingerprintCaptureFutronicActivity.this.fingerIndex] = false;
                 restartCapture();
                updateFingerImages(FingerprintCaptureFutronicActivity.this.fingerIndex);
                retryPending = false;
            }
        });
        // Cancel keeps the saved data; if any slot is still empty, capture restarts on the current
        // fingerIndex, which after a save is the next empty slot.
        builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                reselecting = false;
                retryPending = false;
                 if (!allFingersCaptured()) {
                    captureFingerprint();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    //endregion

    //region Android Lifecycle
    @Override
    public void onBackPressed() {
        // Releases the controller and device before returning RESULT_CANCELED; the super call then
        // finishes the activity.
        scanStopping = true;
        scanAllowed = false;
        if (scanner != null) {
            scanner.stopCapture();
            scanner = null;
        }
        usbDevice.CloseDevice();
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Pending delayed tasks are dropped first, so a queued auto-advance cannot override the
        // tapped finger.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
         }
        // Done acts only once doneVisible is set; an earlier Done tap matches no branch and does
        // nothing.
        if (v.getId() == FingerprintResources.Ids.doneButton && doneVisible) {
            finishWithResult();
        } else {
            if (v.getId() == FingerprintResources.Ids.leftThumbButton) {
                selectFinger(2);
            } else if (v.getId() == FingerprintResources.Ids.leftIndexButton) {
                selectFinger(3);
            } else if (v.getId() == FingerprintResources.Ids.rightThumbButton) {
                selectFinger(0);
             } else if (v.getId() == FingerprintResources.Ids.rightIndexButton) {
                selectFinger(1);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the Bengali locale after the framework's configuration update; for other
        // languages nothing is re-applied here.
        logger.info("Entered: onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        if (languageCode != null && languageCode.equals("bn")) {
            Locale myLocale = new Locale("bn");
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        logger.info("Leave: onConfigurationChanged()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before setContentView, so the inflated layout and later getString
        // calls use it; any LANGUAGE value other than "bn", including none, selects English.
        super.onCreate(savedInstanceState);

        languageCode = getIntent().getStringExtra("LANGUAGE");
        templateBytes = getIntent().getByteArrayExtra("T");
        // Set locale based on language code
        if (languageCode != null && languageCode.equals("bn")) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale("bn");
            res.updateConfiguration(conf, dm);
        } else {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale("en");
            res.updateConfiguration(conf, dm);
        }

        setContentView(FingerprintResources.Layouts.fingerprintCaptureFutronic);
        Toolbar toolbar = findViewById(FingerprintResources.Ids.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        fingerprintList = new ArrayList<>();
        statusText = findViewById(FingerprintResources.Ids.statusText);
        fingerprintImageView = findViewById(FingerprintResources.Ids.fingerprintImage);
        leftThumbButton = findViewById(FingerprintResources.Ids.leftThumbButton);
        leftIndexButton = findViewById(FingerprintResources.Ids.leftIndexButton);
        rightThumbButton = findViewById(FingerprintResources.Ids.rightThumbButton);
        rightIndexButton = findViewById(FingerprintResources.Ids.rightIndexButton);
         leftThumbButton.setOnClickListener(this);
        leftIndexButton.setOnClickListener(this);
        rightThumbButton.setOnClickListener(this);
        rightIndexButton.setOnClickListener(this);
        leftThumbImageView = findViewById(FingerprintResources.Ids.leftThumbImage);
        rightThumbImageView = findViewById(FingerprintResources.Ids.rightThumbImage);
        leftIndexImageView = findViewById(FingerprintResources.Ids.leftIndexImage);
        rightIndexImageView = findViewById(FingerprintResources.Ids.rightIndexImage);
        rightThumbScoreText = findViewById(FingerprintResources.Ids.rightThumbScore);
        leftThumbScoreText = findViewById(FingerprintResources.Ids.leftThumbScore);
        rightIndexScoreText = findViewById(FingerprintResources.Ids.rightIndexScore);
        leftIndexScoreText = findViewById(FingerprintResources.Ids.leftIndexScore);
        doneButton = findViewById(FingerprintResources.Ids.doneButton);
        doneButton.setOnClickListener(this);
        doneButton.setEnabled(false);
        usbDevice = new UsbDeviceDataExchangeImpl(this, messageHandler);
        // captureIndex is 0 on a new instance, so capture begins with slot 0.
        fingerIndex = captureIndex;

        // Get quality threshold from intent
        qualityThreshold = getIntent().getIntExtra(ScannerDetectionActivity.EXTRA_MIN_QUALITY_SCORE, 100);
        // Only opens the device. When the open succeeds at once, the first scan starts in
        // onResume; when it is pending, the handler's 255 case can start it because openDevice set
        // capturing.
        openDevice();
    }

    @Override
    protected void onDestroy() {
        // Final release: stops the controller, closes the device and calls Destroy on the wrapper.
        scanStopping = true;
        scanAllowed = false;
        if (scanner != null) {
            scanner.stopCapture();
            scanner = null;
        }
        usbDevice.CloseDevice();
        usbDevice.Destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar up returns RESULT_CANCELED; the controller and device are released later in
        // onDestroy, not here.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            scanAllowed = false;
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stops scanning and cancels delayed tasks while the activity is in the background; the
        // scanner reference is kept, and onResume stops it again before any restart.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        if (scanner != null) {
            scanStopping = true;
            scanner.stopCapture();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-applies the locale and stops any controller. It then restarts capture if the device
        // has been opened, some slot is still empty and no reselect is in progress, which is also
        // how the first scan starts when onCreate's openDevice succeeded.
        logger.info("Entered: onResume()");
        super.onResume();
        if (languageCode != null && languageCode.equals("bn")) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale("bn");
            res.updateConfiguration(conf, dm);
        } else {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale("en");
            res.updateConfiguration(conf, dm);
        }
        if (scanner != null) {
            scanStopping = true;
            scanner.stopCapture();
        }
        if (deviceOpened) {
            if (!checkAllFingersCaptured() && !reselecting) {
                scanStopping = false;
                captureFingerprint();
             }
        }
        logger.info("Leave: onResume()");
    }
    //endregion
}
