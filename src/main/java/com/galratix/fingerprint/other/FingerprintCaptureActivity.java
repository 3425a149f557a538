/*
 * Drives a guided capture of four fingerprints (right thumb, right index, left thumb, left index)
 * from a scanner and returns them to the caller as a list of encrypted records. The intent
 * supplies the scanner name, timeout, key and language, and the scanner then reports back through
 * the listener callbacks. On INITIALIZED the scanner is started for the head of a queue of
 * remaining fingers. Each completed capture is encoded, encrypted and stored, the head is removed
 * and the next finger is scheduled after a short delay, until the queue is empty and confirm
 * returns the results. Tapping a finger button moves that finger to the front of the queue, and
 * for a finger already captured it first asks whether to discard and recapture it.
 */
package com.galratix.fingerprint.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.galratix.fingerprint.R;
import com.galratix.fingerprint.ScannerDetectionActivity;
import com.galratix.helper.FingerprintData;
import com.galratix.util.ImageUtil;
import com.galratix.util.LogFactory;
import com.galratix.util.StreamCrypto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements ScannerListener to receive capture, preview, feedback, error and status events, and
 * View.OnClickListener for the four finger buttons and the confirm button.
 */
public class FingerprintCaptureActivity extends AppCompatActivity implements ScannerListener,
        View.OnClickListener {

    /**
     * Intent extra key carrying the name handed to ScannerFactory.create.
     */
    public static final String EXTRA_SCANNER_NAME_KEY = "EXTRA_SCANNER_NAME";

    private TextView statusText;

    private ImageView previewImage;

    private ImageButton rightThumbButton;
    private ImageButton rightIndexButton;
    private ImageButton leftThumbButton;
    private ImageButton leftIndexButton;

    private Button confirmButton;

    private ImageView rightThumbImage;
    private ImageView rightIndexImage;
    private ImageView leftThumbImage;
    private ImageView leftIndexImage;

    private TextView leftThumbScoreText;
    private TextView leftIndexScoreText;

    private TextView rightThumbScoreText;
    private TextView rightIndexScoreText;

    /**
     * Fixed capture order built in onCreate; initScanner copies it into fingerQueue, and
     * onFingerSelected ignores any position not in it.
     */
    private ArrayList<FingerPosition> fingerOrder;
    private Deque<FingerPosition> fingerQueue;  // remaining fingers position

    /**
     * Positions appended by recordCapturedFinger; onFingerSelected checks it to choose between a
     * recapture prompt and a plain reorder.
     */
    private ArrayList<FingerPosition> capturedFingers;
    private ArrayList<FingerPosition> skippedFingers;

    /**
     * One FingerprintData per captured finger, sent back on confirm; removeFingerData drops an
     * entry before its finger is recaptured.
     */
    private ArrayList<FingerprintData> fingerprintResults;

    /**
     * Maps only CURRENT and CAPTURED to drawables, so setFingerImage must be called with one of
     * those two states.
     */
    private Map<IconState, Integer> iconByState;

    private Scanner scanner;
    private AlertDialog progressDialog;
    /**
     * Read from the intent (default 100) and passed unchanged to scanner.setTimeout.
     */
    private int scanTimeout;

    /**
     * True while encryptFingerprint is encoding and encrypting; analyzeQuality ignores a capture
     * that arrives while it is set.
     */
    private boolean busy;
    private Logger log = LogFactory.getLogger(FingerprintCaptureActivity.class);
    /**
     * Language code from the intent; "bn" selects Bengali resources and digits, any other value
     * including null gives English.
     */
    private String language;

    /**
     * Key bytes from the intent extra "T", passed unchanged to StreamCrypto.encrypt for every
     * captured finger.
     */
    private byte[] encryptionKey;

    // Moves the given finger to the front of the capture queue.
    private void prioritizeFinger(FingerPosition position) {
        // With an empty queue the finger is added first so getFirst below has an element; the
        // remove and addFirst then leave it as the only entry.
        if (fingerQueue.size() == 0) {
            fingerQueue.addFirst(position);
        }

        // Clears the icon of the finger that was current, because it stops being current once the
        // chosen finger jumps ahead. Example: queue [RIGHT_INDEX, LEFT_THUMB, LEFT_INDEX] and
        // LEFT_INDEX tapped clears RIGHT_INDEX's icon and gives [LEFT_INDEX, RIGHT_INDEX,
        // LEFT_THUMB].
        clearFingerImage(fingerQueue.getFirst());
        fingerQueue.remove(position);
        fingerQueue.addFirst(position);
    }

    /**
     * Clears all ten positions, though clearFingerImage only has views for the four thumbs and
     * index fingers, so the other six calls change nothing.
     */
    private void clearFingerImages() {
        clearFingerImage(FingerPosition.RIGHT_THUMB);
        clearFingerImage(FingerPosition.RIGHT_INDEX);
        clearFingerImage(FingerPosition.RIGHT_MIDDLE);
        clearFingerImage(FingerPosition.RIGHT_RING);
        clearFingerImage(FingerPosition.RIGHT_LITTLE);

        clearFingerImage(FingerPosition.LEFT_THUMB);
        clearFingerImage(FingerPosition.LEFT_INDEX);
        clearFingerImage(FingerPosition.LEFT_MIDDLE);
        clearFingerImage(FingerPosition.LEFT_RING);
        clearFingerImage(FingerPosition.LEFT_LITTLE);
    }

    /**
     * Positions without an image view fall through the switch with no effect.
     */
    private void clearFingerImage(FingerPosition position) {
        switch (position) {
            case LEFT_THUMB:
                leftThumbImage.setImageBitmap(null);
                break;
            case LEFT_INDEX:
                leftIndexImage.setImageBitmap(null);
                break;
            case RIGHT_THUMB:
                rightThumbImage.setImageBitmap(null);
                break;
            case RIGHT_INDEX:
                rightIndexImage.setImageBitmap(null);
                break;
        }
    }

    /**
     * Empties the score label so a finger being recaptured shows no stale score.
     */
    private void clearFingerScore(FingerPosition position) {
        switch (position) {
            case LEFT_THUMB:
                leftThumbScoreText.setText("");
                break;
            case LEFT_INDEX:
                leftIndexScoreText.setText("");
                break;
            case RIGHT_THUMB:
                rightThumbScoreText.setText("");
                break;
            case RIGHT_INDEX:
                rightIndexScoreText.setText("");
                break;
        }
    }

    /**
     * Encodes the raw image with its width and height through ImageUtil.encodeWsq, then encrypts
     * those bytes with encryptionKey; busy covers both steps.
     */
    private byte[] encryptFingerprint(ScanResult res) {
        log.info("Entered: convertToWSQAndGetEncryptedData()");
        busy = true;
        byte[] wsq = ImageUtil.encodeWsq(res.imageData, res.width, res.height);

        byte[] encrypted = StreamCrypto.encrypt(this, wsq, encryptionKey);
        busy = false;
        log.info("Leave: convertToWSQAndGetEncryptedData()");
        return encrypted;
    }

    /**
     * Label used in the recapture prompt; positions other than the four thumbs and index fingers
     * get an empty string.
     */
    private String getFingerLabel(FingerPosition position) {
        switch (position) {
            case LEFT_THUMB:
                return getResources().getString(R.string.left_thumb);
            case LEFT_INDEX:
                return getResources().getString(R.string.left_index);
            case RIGHT_THUMB:
                return getResources().getString(R.string.right_thumb);
            case RIGHT_INDEX:
                return getResources().getString(R.string.right_index);
        }
        return "";
    }

    // Writes the score with Bengali digits when the language is Bengali.
    private String formatScore(int score) {
        // Each decimal character minus 48 ('0') gives an index into bengaliDigits, e.g. 57 gives
        // '5'-48=5 and '7'-48=7, producing "৫৭".
        if (language != null && language.equals("bn")) {
            String str = String.valueOf(score);
            String res = "";

            for (int i = 0; i < str.length(); i++) {
                int num = str.charAt(i) - 48;
                res += bengaliDigits[num];
            }

            return res;
        } else {
            return String.valueOf(score);
        }
    }

    /**
     * Indexed by digit value 0 to 9, as formatScore relies on.
     */
    private String[] bengaliDigits = {
            "০", "১", "২", "৩", "৪", "৫", "৬", "৭", "৮", "৯"
    };

    /**
     * Builds the scanner, then the queue, capture lists and icon map, then resets the UI; scanning
     * itself starts later when onScannerStatus reports INITIALIZED.
     */
    private void initScanner(String scannerName) {
        try {
            ScannerFactory factory = new ScannerFactory(this);
            try {
                scanner = factory.create(scannerName);
                scanner.setListener(this);
                scanner.setTimeout(scanTimeout);
            } catch (Exception e) {
                log.error(e);
                showErrorDialog("Failed to initialize scanner!", e.getMessage());
                return;
            }

            fingerQueue = new ArrayDeque<>(fingerOrder);
            capturedFingers = new ArrayList<>();
            skippedFingers = new ArrayList<>();

            iconByState = new HashMap<>();
            iconByState.put(IconState.CURRENT, R.drawable.finger_current);
            iconByState.put(IconState.CAPTURED, R.drawable.finger_captured);

            fingerprintResults = new ArrayList<>();

            // resetUi walks fingerQueue, so it must run after the queue is created just above.
            resetUi();
        } catch (Exception ex) {
            log.error(ex);
            showErrorDialog("Initialization failed!", ex.getMessage());
        }
    }

    /**
     * Called once the queue is empty; stops scanning, clears the preview and enables confirm so
     * the results can be returned.
     */
    private void stopScanner() {
        scanner.stop();
        statusText.setText(R.string.capture_completed);
        previewImage.setImageBitmap(null);
        confirmButton.setEnabled(true);
    }

    /**
     * Assumes position is the queue head, since removeFirst drops the head whichever finger was
     * passed; analyzeQuality always passes fingerQueue.getFirst().
     */
    private void recordCapturedFinger(FingerPosition position, ScanResult res) {
        capturedFingers.add(position);
        setFingerImage(position, IconState.CAPTURED);
        setFingerScore(position, res.qualityScore);
        fingerQueue.removeFirst();

        FingerprintData fingerprint = new FingerprintData();
        fingerprint.fingerID = position.getFingerId();
        fingerprint.fingerprintData = encryptFingerprint(res);
        fingerprint.fingerprintImageScore = res.qualityScore;

        fingerprintResults.add(fingerprint);

        statusText.setText(R.string.fingerprint_saved);
    }

    /**
     * Removes only the first entry whose fingerID matches; returning right after remove avoids
     * continuing to iterate a list just modified.
     */
    private void removeFingerData(FingerPosition position) {
        if (fingerprintResults == null || fingerprintResults.size() == 0) return;

        for (FingerprintData f : fingerprintResults) {
            if (f.fingerID == position.getFingerId()) {
                fingerprintResults.remove(f);
                return;
            }
        }
    }

    /**
     * Sets the finger button's drawable for one of three states; other positions and states leave
     * the button unchanged.
     */
    private void setFingerState(FingerPosition position, FingerState state) {
        switch (position) {
            case LEFT_THUMB:
                if (state == FingerState.NOT_CAPTURED) {
                    leftThumbButton.setImageResource(R.drawable.left_thumb_not_captured);
                } else if (state == FingerState.CAPTURED) {
                    leftThumbButton.setImageResource(R.drawable.left_thumb_captured);
                } else if (state == FingerState.MEDIUM_QUALITY) {
                    leftThumbButton.setImageResource(R.drawable.left_thumb_medium_quality);
                }
                break;
            case LEFT_INDEX:
                if (state == FingerState.NOT_CAPTURED) {
                    leftIndexButton.setImageResource(R.drawable.left_index_not_captured);
                } else if (state == FingerState.CAPTURED) {
                    leftIndexButton.setImageResource(R.drawable.left_index_captured);
                } else if (state == FingerState.MEDIUM_QUALITY) {
                    leftIndexButton.setImageResource(R.drawable.left_index_medium_quality);
                }
                break;
            case RIGHT_THUMB:
                if (state == FingerState.NOT_CAPTURED) {
                    rightThumbButton.setImageResource(R.drawable.right_thumb_not_captured);
                } else if (state == FingerState.CAPTURED) {
                    rightThumbButton.setImageResource(R.drawable.right_thumb_captured);
                } else if (state == FingerState.MEDIUM_QUALITY) {
                    rightThumbButton.setImageResource(R.drawable.right_thumb_medium_quality);
                }
                break;
            case RIGHT_INDEX:
                if (state == FingerState.NOT_CAPTURED) {
                    rightIndexButton.setImageResource(R.drawable.right_index_not_captured);
                } else if (state == FingerState.CAPTURED) {
                    rightIndexButton.setImageResource(R.drawable.right_index_captured);
                } else if (state == FingerState.MEDIUM_QUALITY) {
                    rightIndexButton.setImageResource(R.drawable.right_index_medium_quality);
                }
                break;
        }
    }

    /**
     * Sets the small marker icon beside the finger; iconByState supplies the drawable for CURRENT
     * or CAPTURED.
     */
    private void setFingerImage(FingerPosition position, IconState state) {
        switch (position) {
            case LEFT_THUMB:
                leftThumbImage.setImageResource(iconByState.get(state));
                break;
            case LEFT_INDEX:
                leftIndexImage.setImageResource(iconByState.get(state));
                break;
            case RIGHT_THUMB:
                rightThumbImage.setImageResource(iconByState.get(state));
                break;
            case RIGHT_INDEX:
                rightIndexImage.setImageResource(iconByState.get(state));
                break;
        }
    }

    /**
     * Rewrites the shared Resources configuration, so strings loaded afterwards come from the
     * Bengali or English resources.
     */
    private void applyLocale(String language) {
        if (language != null && language.equals("bn")) {
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = new Locale("bn");
            resources.updateConfiguration(config, dm);
        } else {
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = new Locale("en");
            resources.updateConfiguration(config, dm);
        }
    }

    private void setFingerScore(FingerPosition position, int score) {
        switch (position) {
            case LEFT_THUMB:
                leftThumbScoreText.setText(formatScore(score));
                break;
            case LEFT_INDEX:
                leftIndexScoreText.setText(formatScore(score));
                break;
            case RIGHT_THUMB:
                rightThumbScoreText.setText(formatScore(score));
                break;
            case RIGHT_INDEX:
                rightIndexScoreText.setText(formatScore(score));
                break;
        }
    }

    /**
     * Clears status, preview, button bitmaps and marker icons, then gives each finger still in the
     * queue its not-captured drawable (all four at start-up).
     */
    private void resetUi() {
        statusText.setText("");
        previewImage.setImageBitmap(null);

        rightThumbButton.setImageBitmap(null);
        rightIndexButton.setImageBitmap(null);
        leftThumbButton.setImageBitmap(null);
        leftIndexButton.setImageBitmap(null);

        clearFingerImages();
        for (FingerPosition pos : fingerQueue) {
            setFingerState(pos, FingerState.NOT_CAPTURED);
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch; its OK button finishes the
     * activity, so every error shown here ends the capture session.
     */
    private void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        View view = getLayoutInflater().inflate(R.layout.dialog_error, null);
        TextView titleTextView = (TextView) view.findViewById(R.id.dialog_title);
        TextView msgTextView = (TextView) view.findViewById(R.id.dialog_message);

        titleTextView.setText(title);
        msgTextView.setText(message);

        builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Skips showing the dialog when the activity is already finishing.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Stops the scanner now and restarts it 800 ms later for the new queue head; removing pending
     * callbacks first keeps only the latest scheduled restart when fingers are tapped quickly.
     */
    private void scheduleNextCapture() {
        if (fingerQueue.size() == 0) return;

        scanner.stop();
        statusText.setTextColor(Color.BLACK);

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                confirmButton.setEnabled(false);
                // Confirm is usable whenever at least one finger has been stored, even before all
                // four are captured.
                if (fingerprintResults.size() > 0) {
                    confirmButton.setEnabled(true);
                }

                previewImage.setImageBitmap(null);

                resetUiStatusText();
                // Puts the new head in its not-captured state with the current marker and no
                // score, so a recaptured finger loses its earlier appearance.
                setFingerState(fingerQueue.getFirst(), FingerState.NOT_CAPTURED);
                setFingerImage(fingerQueue.getFirst(), IconState.CURRENT);
                clearFingerScore(fingerQueue.getFirst());
                scanner.start();
            }
        }, 800);
    }

    /**
     * Prompts for the queue head; the caller must ensure the queue is not empty, since getFirst
     * throws otherwise.
     */
    private void resetUiStatusText() {
        switch (fingerQueue.getFirst()) {
            case LEFT_THUMB:
                statusText.setText(R.string.place_left_thumb);
                break;
            case LEFT_INDEX:
                statusText.setText(R.string.place_left_index);
                break;
            case RIGHT_THUMB:
                statusText.setText(R.string.place_right_thumb);
                break;
            case RIGHT_INDEX:
                statusText.setText(R.string.place_right_index);
                break;
        }
    }

    /**
     * Asks before discarding a stored capture; only the Yes button changes anything, and No just
     * closes the dialog.
     */
    private void confirmRecapture(final FingerPosition position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.recapture_confirmation),
                getFingerLabel(position)));
        builder.setCancelable(false);

        String positiveText = getResources().getString(R.string.yes);
        String negativeText = getResources().getString(R.string.no);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Yes resets the scanner, drops the stored data, moves the finger to the front and
                // schedules its capture, in that order. Example: after all four are captured the
                // queue is empty, so tapping RIGHT_THUMB yields the queue [RIGHT_THUMB].
                scanner.reset();
                removeFingerData(position);
                prioritizeFinger(position);
                scheduleNextCapture();
            }
        });

        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Entry point for a finger button tap; tapping the finger already being captured does nothing.
     */
    private void onFingerSelected(final FingerPosition position) {
        if (!fingerOrder.contains(position)) return;

        if (fingerQueue.size() > 0 && position == fingerQueue.getFirst()) {
            return;
        }

        if (capturedFingers.contains(position)) {
            confirmRecapture(position);
        } else {
            prioritizeFinger(position);
            scheduleNextCapture();
        }
    }

    /**
     * Called for every completed capture; accepts the capture for the current finger, then either
     * finishes the session or moves on to the next finger.
     */
    private void analyzeQuality(ScanResult res) {
        if (res.imageData == null) {
            log.info("analyzeFingerprintQuality(): null byte data for fingerprint");
            return;
        }

        // Drops a capture that arrives while a previous one is still being encrypted, or after all
        // fingers are done.
        if (busy || fingerQueue.size() == 0) return;

        statusText.setTextColor(Color.BLACK);
        // Confirm stays disabled while the capture is stored; scheduleNextCapture or stopScanner
        // enables it again.
        confirmButton.setEnabled(false);

        String scoreText = " [" + getResources().getString(R.string.quality) + ": "
                + formatScore(res.qualityScore) + "]";
        statusText.setText(getResources().getString(R.string.capture_successful) + scoreText);

        // Scanning stops before the capture is recorded so no further result arrives for the same
        // finger.
        scanner.stop();
        recordCapturedFinger(fingerQueue.getFirst(), res);

        // recordCapturedFinger has just removed the head, so an empty queue here means the last
        // finger was captured.
        if (fingerQueue.size() == 0) {
            stopScanner();
        } else {
            scheduleNextCapture();
        }
    }

    @Override
    public void onCaptureCompleted(ScanResult res) {
        if (res == null) {
            log.info("result is null: onCaptureCompleted()");
            return;
        }

        // A missing bitmap only triggers a toast; the capture is still analyzed because storage
        // uses imageData, not the bitmap.
        if (res.bitmap == null)
            Toast.makeText(this, "Empty bitmap found!", Toast.LENGTH_SHORT).show();
        previewImage.setImageBitmap(res.bitmap);
        analyzeQuality(res);
    }

    @Override
    public void onError(ScannerError error, String message) {
        // Maps the four known error kinds to a dialog title; any other kind returns without
        // showing anything.
        String title = "";
        switch (error) {
            case GENERIC:
                title = "Generic Error";
                break;
            case INITIALIZATION_FAILED:
                title = "Scanner initialization failed!";
                break;
            case USB_PERMISSION_NOT_GRANTED:
                title = "Usb permission is not granted!";
                break;
            case CAPTURE_FAILED:
                title = "Fingerprint capture failed!";
                break;
            default:
                return;
        }

        showErrorDialog(title, message);
    }

    @Override
    public void onLivePreview(ScanResult res) {
        if (res == null) {
            log.info("result is null: onLivePreview()");
            return;
        }
        previewImage.setImageBitmap(res.bitmap);
    }

    /**
     * PLACE_FINGER restores the black prompt for the current finger; SAME_FINGER and
     * POOR_FINGERPRINT_QUALITY show red warnings, the latter with the score; other events are
     * ignored.
     */
    @Override
    public void onFeedback(CaptureEvent event, ScanResult res) {
        switch (event) {
            case PLACE_FINGER:
                previewImage.setImageBitmap(null);
                statusText.setTextColor(Color.BLACK);
                resetUiStatusText();
                break;
            case SAME_FINGER:
                statusText.setTextColor(Color.RED);
                statusText.setText(R.string.same_finger);
                break;
            case POOR_FINGERPRINT_QUALITY:
                statusText.setTextColor(Color.RED);
                String text = getString(R.string.poor_quality) + " [" + getString(R.string.quality) + ": "
                        + formatScore(res.qualityScore) + "]";
                statusText.setText(text);
                break;
        }
    }

    @Override
    public void onScannerStatus(ScannerStatus status) {
        String title = "";
        String message = "";

        switch (status) {
            // Dismisses the progress dialog if one is set, then prompts for and marks the queue
            // head and starts scanning; this is where the first capture begins.
            case INITIALIZED:
                statusText.setTextColor(Color.BLACK);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                resetUiStatusText();
                setFingerImage(fingerQueue.getFirst(), IconState.CURRENT);
                scanner.start();
                break;
            case INITIALIZATION_FAILED:
                title = "Initialization failed!";
                break;
            case NOT_FOUND:
                title = "No scanner found!";
                message = "May be scanner is not connected or you don't accept USB permission. Please connect the scanner and accept USB permission.";
                break;
            case DISCONNECTED:
                title = "Device disconnected!";
                message = "Please exit from app and reconnect the scanner.";
                break;
        }

        // These three statuses end the session through showErrorDialog.
        if (status == ScannerStatus.NOT_FOUND || status == ScannerStatus.DISCONNECTED || status == ScannerStatus.INITIALIZATION_FAILED) {
            showErrorDialog(title, message);
        }
    }

    /**
     * Forwards activity results to the scanner, which may need them after starting another
     * activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        scanner.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back returns RESULT_CANCELED with no fingerprint data; the scanner is released later in
     * onDestroy.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(AppCompatActivity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        FingerPosition position;

        if (view.getId() == R.id.right_thumb_button) {
            position = FingerPosition.RIGHT_THUMB;
        } else if (view.getId() == R.id.right_index_button) {
            position = FingerPosition.RIGHT_INDEX;
        } else if (view.getId() == R.id.left_thumb_button) {
            position = FingerPosition.LEFT_THUMB;
        } else if (view.getId() == R.id.left_index_button) {
            position = FingerPosition.LEFT_INDEX;
        } else if (view.getId() == R.id.confirm_button) {
            if (scanner != null) {
                scanner.release();
            }

            Intent intent = new Intent();
            intent.putExtra("FINGERPRINT_DATA", fingerprintResults);
            setResult(AppCompatActivity.RESULT_OK, intent);
            finish();
            return;
        } else {
            return;
        }

        onFingerSelected(position);
    }

    /**
     * Reapplies the chosen locale, since a configuration change would otherwise bring back the
     * system language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyLocale(language);
    }

    /**
     * Carries the delayed restart posted by scheduleNextCapture; onDestroy clears it so the
     * restart cannot run after the activity is gone.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while waiting for fingers.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String scannerName = getIntent().getStringExtra(EXTRA_SCANNER_NAME_KEY);
        scanTimeout = getIntent().getIntExtra(ScannerDetectionActivity.EXTRA_SCAN_TIMEOUT, 100);
        encryptionKey = getIntent().getByteArrayExtra("T");

        language = getIntent().getStringExtra("LANGUAGE");
        // The locale must be applied before setContentView so the inflated layout uses the
        // selected language's strings.
        applyLocale(language);

        setContentView(R.layout.activity_fingerprint_capture);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // This order fixes which finger is prompted first and the default sequence after it.
        fingerOrder = new ArrayList<>();
        fingerOrder.add(FingerPosition.RIGHT_THUMB);
        fingerOrder.add(FingerPosition.RIGHT_INDEX);
        fingerOrder.add(FingerPosition.LEFT_THUMB);
        fingerOrder.add(FingerPosition.LEFT_INDEX);

        statusText = findViewById(R.id.status_text);
        previewImage = findViewById(R.id.preview_image);

        rightThumbButton = findViewById(R.id.right_thumb_button);
        rightIndexButton = findViewById(R.id.right_index_button);
        leftThumbButton = findViewById(R.id.left_thumb_button);
        leftIndexButton = findViewById(R.id.left_index_button);

        rightThumbImage = findViewById(R.id.right_thumb_image);
        rightIndexImage = findViewById(R.id.right_index_image);
        leftThumbImage = findViewById(R.id.left_thumb_image);
        leftIndexImage = findViewById(R.id.left_index_image);

        leftThumbScoreText = findViewById(R.id.left_thumb_score);
        leftIndexScoreText = findViewById(R.id.left_index_score);
        rightThumbScoreText = findViewById(R.id.right_thumb_score);
        rightIndexScoreText = findViewById(R.id.right_index_score);

        confirmButton = findViewById(R.id.confirm_button);

        confirmButton.setOnClickListener(this);
        confirmButton.setEnabled(false);

        rightThumbButton.setOnClickListener(this);
        rightIndexButton.setOnClickListener(this);
        leftThumbButton.setOnClickListener(this);
        leftIndexButton.setOnClickListener(this);

        // Runs last because it resets views found above and copies fingerOrder into the queue.
        initScanner(scannerName);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending delayed restart before releasing the scanner, so the runnable cannot
        // start a released scanner.
        handler.removeCallbacksAndMessages(null);
        if (scanner != null) {
            scanner.release();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button releases the scanner and finishes without calling setResult, so
        // the caller gets the default cancelled result.
        if (item.getItemId() == android.R.id.home) {
            if (scanner != null) {
                scanner.release();
            }

            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume so the chosen language holds when returning from other
        // screens.
        applyLocale(language);
    }
}
