/*
 * Captures four fingers (left thumb, left index, right thumb, right index) from a USB fingerprint
 * scanner, one at a time. It scores each image and keeps an encrypted WSQ copy per finger for the
 * calling activity. onCreate sets the locale, wires the views and starts the library; a background
 * thread opens the device, then a presence thread polls finger presence into fingerPresent while a
 * capture thread reads an image whenever a finger is down. Accepted images reach
 * storeCapturedImage on the UI thread through messageHandler, which stores the image and schedules
 * the next uncaptured finger through uiHandler. Shared flags (capturing, paused, exitRequested,
 * sampleComplete, threadFinished) coordinate the threads, and shutdown stops them before closing
 * the device.
 */
package com.galratix.fingerprint.abetree;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.SGDeviceInfoParam;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratix.fingerprint.AbetreeResources;
import com.galratix.fingerprint.ScannerDetectionActivity;
import com.galratix.helper.FingerprintData;
import com.galratix.util.ImageUtil;
import com.galratix.util.LogFactory;
import com.galratix.util.StreamCrypto;

import dmax.dialog.SpotsDialog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Serves as the click listener for the four finger buttons and the submit button, all routed
 * through onClick.
 */
public class AbetreeFingerprintCaptureActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * What messageHandler receives: MSG_STATUS carries a String for statusText, and MSG_IMAGE
     * carries the raw image bytes for storeCapturedImage.
     */
    public static final int MSG_STATUS = 101;
    public static final int MSG_IMAGE = 102;
    /**
     * Created during construction on the main thread, so its runnables run on the UI thread even
     * when posted from the device-open thread. It holds the 800 ms delayed capture starts, and
     * removeCallbacksAndMessages(null) cancels all of them at once.
     */
    final Handler uiHandler = new Handler();
    /**
     * Starting value of sampleCount; each finger restarts its best-of sampling from here.
     */
    static final int FIRST_SAMPLE = 1;
    Logger log = LogFactory.getLogger(AbetreeFingerprintCaptureActivity.class);
    private static final String TAG = "Abtree";
    /**
     * Static and volatile so the capture thread can see whether the replace dialog is showing and
     * end its loop while it is.
     */
    private static volatile AlertDialog activeDialog = null;
    /**
     * Slot 0 to 3 that is being captured, indexing fingerIds, fingerNames and fingerCaptured. Both
     * the capture thread and the UI thread read it.
     */
    private int currentFingerIndex;
    /**
     * Parallel to fingerNames by slot. The value becomes FingerprintData.fingerID and is how an
     * existing entry for a slot is found and replaced or removed.
     */
    private int[] fingerIds = {6, 7, 1, 2};
    private String[] fingerNames = {"Left Thumb", "Left Index", "Right Thumb", "Right Index"};
    /**
     * One flag per slot. storeCapturedImage sets it, and the Try again dialog button clears it.
     */
    private boolean[] fingerCaptured = new boolean[4];
    private Button submitButton;

    private TextView leftThumbLabel, rightThumbLabel, leftIndexLabel, rightIndexLabel;
    private ImageView rightThumbImage, leftThumbImage, rightIndexImage, leftIndexImage;

    private ImageButton rightThumbButton;
    private ImageButton rightIndexButton;
    private ImageButton leftThumbButton;
    private ImageButton leftIndexButton;

    private Thread presenceThread;
    private Bitmap fingerprintBitmap;
    private ImageView fingerprintImage;
    /**
     * Result list handed back on submit. addFingerprintToList replaces an entry with the same
     * fingerID rather than adding a second one, so it holds at most one entry per finger.
     */
    private ArrayList<FingerprintData> fingerprints;
    private AlertDialog spotsDialog = null;
    private TextView statusText;
    private Thread captureThread;
    /**
     * Loop condition of the capture thread; clearing it makes the loop exit at its next check, and
     * captureFingerprint sets it again.
     */
    private volatile boolean capturing = true;
    private int imageHeight;
    private int imageWidth;
    /**
     * Most recent raw image. processSampleResult may swap in the best sample, and
     * getEncryptedWsqData encodes whatever it holds at store time.
     */
    private byte[] lastImage;
    /**
     * True while the replace dialog for an already captured finger is pending; it keeps
     * storeCapturedImage and onResume from starting capture on their own.
     */
    private boolean needsRecapture = false;
    /**
     * Set by the first stored fingerprint and cleared when the list empties; the submit click only
     * returns a result while it is true.
     */
    private boolean hasSavedFingerprints = false;
    /**
     * Set once an image is accepted for the current placement; no further image is read until the
     * finger is lifted, which clears it.
     */
    private boolean sampleComplete = false;
    /**
     * Minimum score for direct acceptance; onCreate replaces this value with the intent extra or
     * 50.
     */
    private int qualityThreshold = 65;
    /**
     * Passed to StreamCrypto.encrypt with every image; null when the intent carries no "T" extra.
     */
    private byte[] extraToken;
    /**
     * Indexed by decimal digit in formatScore to write scores in Bengali numerals.
     */
    private String[] bengaliDigits = {"০", "১", "২", "৩", "৪", "৫", "৬", "৭", "৮", "৯"};
    private String language = "en";

    private PendingIntent mPermissionIntent;
    private IntentFilter filter;
    private JSGFPLib sgfplib;

    private boolean backPressed = false;
    private boolean submitted = false;
    /**
     * Counts low-quality samples for the current finger while best-of sampling runs.
     */
    int sampleCount = FIRST_SAMPLE;
    /**
     * True after a sample has been counted; it stays set until the finger is lifted, so one
     * placement adds at most one sample.
     */
    boolean sampling = false;
    /**
     * Number of low-quality samples after which the best one is kept; set from the intent, default
     * 1, which disables sampling.
     */
    private int requiredSamples = 3;
    private int bestScore = 0;
    private byte[] bestImage;
    /**
     * One-element array the library writes presence into from the presence thread;
     * isFingerPresentNow reads element 0.
     */
    boolean[] fingerPresent = new boolean[1];
    /**
     * Loop condition of the presence thread.
     */
    private volatile boolean presenceMonitoring = false;

    private int imageQuality = 0;
    private int fingerQuality = 0;
    private boolean stopRequested = false;

    /**
     * Written alongside currentFingerIndex when a slot is chosen.
     */
    private int pendingFingerIndex = 0;
    /**
     * Set by the open thread only when OpenDevice returns 0; onPause and onResume stop and restart
     * threads only when it is true.
     */
    private boolean deviceOpen = false;
    private boolean paused = false;
    /**
     * Set by shutdown so onDestroy does not run shutdown a second time.
     */
    private boolean destroyed = false;
    private boolean exitRequested = false;
    /**
     * Cleared while the capture thread is inside an image read; shutdown waits for it to be true
     * before closing the device.
     */
    private volatile boolean threadFinished = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.info("Entered: onCreate()");
        super.onCreate(savedInstanceState);

        // A missing LANGUAGE extra gives null, which takes the English branch.
        language = getIntent().getStringExtra("LANGUAGE");

        if (language != null && language.equals("bn")) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration config = res.getConfiguration();
            // The locale is set before setContentView so the layout and every later getString
            // resolve in the chosen language.
            config.locale = new Locale("bn");
            res.updateConfiguration(config, dm);
        } else {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration config = res.getConfiguration();
            config.locale = new Locale("en");
            res.updateConfiguration(config, dm);
        }

        setContentView(AbetreeResources.Layouts.activityAbetreeFingerprintCapture);

        Toolbar toolbar = findViewById(AbetreeResources.Ids.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Key material for encrypting each stored image.
        extraToken = getIntent().getByteArrayExtra("T");

        Intent intent = getIntent();
        // Missing extras fall back to a threshold of 50 and one sample.
        qualityThreshold = intent.getIntExtra(ScannerDetectionActivity.EXTRA_MIN_QUALITY_SCORE, 50);
        requiredSamples = intent.getIntExtra(ScannerDetectionActivity.EXTRA_MIN_ATTEMPT, 1);

        fingerprints = new ArrayList<FingerprintData>();

        statusText = findViewById(AbetreeResources.Ids.statusText);
        fingerprintImage = findViewById(AbetreeResources.Ids.fingerprintImage);

        rightThumbButton = findViewById(AbetreeResources.Ids.rightThumbButton);
        rightIndexButton = findViewById(AbetreeResources.Ids.rightIndexButton);
        leftThumbButton = findViewById(AbetreeResources.Ids.leftThumbButton);
        leftIndexButton = findViewById(AbetreeResources.Ids.leftIndexButton);

        rightThumbImage = findViewById(AbetreeResources.Ids.rightThumbImage);
        leftThumbImage = findViewById(AbetreeResources.Ids.leftThumbImage);
        rightIndexImage = findViewById(AbetreeResources.Ids.rightIndexImage);
        leftIndexImage = findViewById(AbetreeResources.Ids.leftIndexImage);

        leftThumbLabel = findViewById(AbetreeResources.Ids.leftThumbLabel);
        rightThumbLabel = findViewById(AbetreeResources.Ids.rightThumbLabel);
        leftIndexLabel = findViewById(AbetreeResources.Ids.leftIndexLabel);
        rightIndexLabel = findViewById(AbetreeResources.Ids.rightIndexLabel);

        submitButton = findViewById(AbetreeResources.Ids.submitButton);
        submitButton.setOnClickListener(this);
        // Submit stays disabled until updateFingerUiNow stores the first fingerprint.
        submitButton.setEnabled(false);

        rightThumbButton.setOnClickListener(this);
        rightIndexButton.setOnClickListener(this);
        leftThumbButton.setOnClickListener(this);
        leftIndexButton.setOnClickListener(this);

        // Progress dialog for the device open; it can't be dismissed by the user, and
        // hideSpotsDialogUi hides it once the open succeeds.
        spotsDialog = new SpotsDialog(this, AbetreeResources.Styles.spotsDialog);
        spotsDialog.setMessage(getResources().getString(AbetreeResources.Strings.deviceOpening));
        spotsDialog.setCanceledOnTouchOutside(false);
        spotsDialog.setCancelable(false);

        // The library object has to exist before initializeConnection uses it.
        sgfplib = new JSGFPLib(this, (UsbManager) getSystemService(Context.USB_SERVICE));

        // Either starts openDevice or shows an error dialog whose only button finishes the
        // activity.
        initializeConnection();

        // Capture starts with slot 0, the left thumb; the first capture is posted 800 ms after the
        // open succeeds.
        currentFingerIndex = 0;
        log.info("Leaving: onCreate()");
    }

    @Override
    protected void onDestroy() {
        log.info("Entered: onDestroy()");
        // Back, home and submit already call shutdown, which sets destroyed, so the cleanup here
        // runs only for other exits such as finish on a device error.
        if (!destroyed)
            shutdown();
        super.onDestroy();
        log.info("Leaving: onDestroy()");
    }

    /**
     * Tears down in order: cancel pending starts, clear the loop flags, interrupt and briefly join
     * both threads, wait for threadFinished, close the device, free the bitmap, then finish.
     */
    private void shutdown() {

        // deviceOpen is cleared first so that a later onResume does not restart the presence and
        // capture threads.
        deviceOpen = false;
        lastImage = null;

        // Cancels the delayed captureFingerprint runnables so none starts a thread after teardown
        // begins.
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);

        presenceMonitoring = false;
        capturing = false;

        if (spotsDialog != null) {
            spotsDialog.dismiss();
            spotsDialog = null;
        }

        // join(100) bounds the wait to 100 ms per thread; a thread still inside a library call may
        // outlive it, which is why threadFinished is checked below.
        if (presenceThread != null) {
            presenceThread.interrupt();
            try {
                this.presenceThread.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (captureThread != null) {
            captureThread.interrupt();
            try {
                captureThread.join(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Set before the wait so onDestroy, arriving later, skips a second shutdown.
        destroyed = true;
        boolean firstAttempt = true;

        // Wait for the capture thread to finish its current image before closing the device
        while (!threadFinished) {
            // firstAttempt makes scheduleThreadReset post its runnable once rather than on every
            // pass of the loop.
            if (firstAttempt) {
                scheduleThreadReset();
                firstAttempt = false;
            }
        }

        // The device is closed before the library itself.
        sgfplib.CloseDevice();
        sgfplib.Close();

        // Cleared again to drop anything posted since the first clear, including the
        // scheduleThreadReset runnable.
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);

        // The preview bitmap is recycled here, and the field is nulled so nothing draws a recycled
        // bitmap.
        if (fingerprintBitmap != null) {
            fingerprintBitmap.recycle();
            fingerprintBitmap = null;
        }
        finish();
    }

    @Override
    protected void onResume() {
        log.info("Entered: onResume()");
        // Cleared before any restart because both thread loops and the delayed runnables stop
        // while paused is true.
        paused = false;
        super.onResume();

        // Reapplied on each resume because the locale set in onCreate may have been replaced while
        // the activity was in the background.
        if (language != null && language.equals("bn")) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration config = res.getConfiguration();
            config.locale = new Locale("bn");
            res.updateConfiguration(config, dm);
        } else {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration config = res.getConfiguration();
            config.locale = new Locale("en");
            res.updateConfiguration(config, dm);
        }

        // deviceOpen becomes true only once the background open succeeds. On the first resume it
        // is false, and openDevice starts capture itself.
        if (deviceOpen) {
            // Clears the preview so an image from before the pause is not shown under a new
            // prompt.
            fingerprintImage.setImageBitmap(null);

            // Clearing both flags makes any surviving loop exit at its next check.
            presenceMonitoring = false;
            capturing = false;

            // The old threads are stopped first because startPresenceMonitor and
            // captureFingerprint each return early while their thread is alive.
            if (presenceThread != null) {
                presenceThread.interrupt();
                try {
                    presenceThread.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (captureThread != null) {
                captureThread.interrupt();
                try {
                    captureThread.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Must be true before the new presence thread starts, or its loop ends at once.
            presenceMonitoring = true;
            startPresenceMonitor();

            // Nothing restarts when every slot is done. When needsRecapture is true, the dialog
            // buttons start capture instead.
            if (!allFingersCapturedCheck()) {
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!needsRecapture) captureFingerprint();
                    }
                }, 800);
            }
        }
        log.info("Leaving: onResume()");
    }

    @Override
    protected void onPause() {
        // Read by both loops and by the delayed runnables, so no capture starts while the activity
        // is not visible.
        paused = true;

        // Cancels delayed capture starts so none fires while paused.
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);

        presenceMonitoring = false;
        capturing = false;

        // Threads exist only after a successful open, so before that there is nothing to stop.
        if (deviceOpen) {
            if (presenceThread != null) {
                presenceThread.interrupt();
                try {
                    this.presenceThread.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (captureThread != null) {
                captureThread.interrupt();
                try {
                    captureThread.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        super.onPause();
    }

    /**
     * Starts at most one presence thread; it asks the library for presence every 100 ms until
     * presenceMonitoring or paused ends the loop or the thread is seen as interrupted.
     */
    private void startPresenceMonitor() {

        if (presenceThread != null && presenceThread.isAlive()) return;

        presenceThread = new Thread() {
            public void run() {
                while (presenceMonitoring && !presenceThread.isInterrupted() && !paused) {
                    sgfplib.FingerPresent(fingerPresent);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        presenceThread.start();
    }

    /**
     * Picks the lowest slot not yet captured and, after 800 ms, makes it current, clears the
     * preview, shows its prompt and starts capture unless paused. The break posts one runnable;
     * when every slot is captured nothing is posted.
     */
    private void captureInSequence() {
        log.info("Entered: captureInSequence()");

        // Clears capturing so the running capture loop exits during the 800 ms delay, letting
        // captureFingerprint start a fresh thread.
        capturing = false;
        for (int i = 0; i < fingerNames.length; i++) {
            if (!fingerCaptured[i]) {
                final int fingerIndex = i;

                // Drops any other pending start so only this slot's runnable remains.
                if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pendingFingerIndex = fingerIndex;
                        currentFingerIndex = pendingFingerIndex;
                        fingerprintImage.setImageBitmap(null);
                        String fingerName = getFingerName(currentFingerIndex);
                        Message m = messageHandler.obtainMessage(MSG_STATUS, 0, 0, fingerName);
                        messageHandler.sendMessage(m);
                        if (!paused) {
                            captureFingerprint();
                        }
                    }
                }, 800);
                break;
            }
        }

        log.info("Leaving: captureInSequence()");
    }

    /**
     * Prepares the UI for the current slot and starts a capture thread that polls every 100 ms. An
     * image is read only when a finger is present and no image was accepted yet for this
     * placement. Accepted images go to messageHandler; low-quality ones are counted toward best-of
     * sampling.
     */
    private void captureFingerprint() {
        log.info("Entered: captureFingerprint()");

        // Cancels other delayed starts so two captures are not launched for different slots.
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);

        // Only interrupts the presence thread; presenceMonitoring is left as it is.
        stopPresenceThread();
        capturing = true;

        highlightCurrentFinger(currentFingerIndex);
        disableCaptureButtonsUi();

        // If the previous thread has not exited yet, it keeps running. Because capturing is
        // already true again, it continues with the new currentFingerIndex.
        if (captureThread != null && captureThread.isAlive()) {
            return;
        }

        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("Entered: captureThred");

                // Any of these flags ends the loop: capturing cleared, the thread interrupted at
                // the check, the activity paused, or exit requested.
                while (capturing && !captureThread.isInterrupted() && !paused && !exitRequested) {

                    // While the replace dialog is showing, the capture thread ends. Both dialog
                    // buttons start capture again through captureFingerprint.
                    if (activeDialog != null && activeDialog.isShowing()) {
                        return;
                    }

                    // sampleComplete blocks further reads until the finger is lifted, so one
                    // placement yields one accepted image.
                    if (isFingerPresentNow() && capturing && !sampleComplete) {

                        long result = 0;

                        // Marks an image read in progress so shutdown waits before closing the
                        // device.
                        threadFinished = false;
                        disableCaptureButtonsUi();

                        // The buffer holds one byte per pixel at the size reported by
                        // GetDeviceInfo. For example, 300 x 400 gives 120000 bytes. The size is
                        // valid only after openDevice has filled imageWidth and imageHeight.
                        byte[] fpImage = new byte[imageWidth * imageHeight];
                        try {
                            // When an exit flag is set, result stays 0, and the check further down
                            // also rejects the unfilled buffer.
                            if (!backPressed && !stopRequested && !exitRequested)
                                result = sgfplib.GetImage(fpImage);

                        } catch (Exception e) {
                            threadFinished = true;
                            showReconnectPermissionToast();
                            finish();
                            log.info("sgfplib.GetImage() error code: " + result);
                            return;
                        }

                        // These two result codes show the disconnected toast, stop capture and
                        // finish the activity.
                        if (result == 51 || result == 53) {
                            showScannerDisconnectedToast();
                            capturing = false;
                            threadFinished = true;
                            finish();
                            log.info("sgfplib.GetImage() error code: " + result);
                            return;
                        }

                        // This result code stops capture without finishing the activity.
                        if (result == 52 || result == 51) {
                            capturing = false;
                            threadFinished = true;
                            return;
                        } else {

                            log.info("sgfplib.GetImage() error code: " + result);

                            if (result == 0 && !backPressed && !stopRequested && !exitRequested) {
                                // Scores the image with the library; lastImage then holds it for
                                // sampling and encoding.
                                imageQuality = computeImageQualityScore(fpImage);
                                lastImage = fpImage;
                                // For example, with threshold 50 a score of 62 is accepted here,
                                // while 48 goes to the low-quality branch.
                                if (imageQuality >= qualityThreshold) {
                                    sampleComplete = true;

                                    // Besides posting the success status, this clears capturing,
                                    // so the loop ends after this pass.
                                    showRetryLimitMessageNow();

                                    fingerQuality = imageQuality;
                                    // The image goes to storeCapturedImage on the UI thread
                                    // through messageHandler.
                                    Message m = messageHandler.obtainMessage(AbetreeFingerprintCaptureActivity.MSG_IMAGE, fpImage);
                                    messageHandler.sendMessage(m);

                                    // Resets sampling state so the next finger starts from the
                                    // first sample.
                                    sampling = false;
                                    sampleCount = FIRST_SAMPLE;
                                    bestScore = 0;
                                } else {
                                    showBadCaptureMessageNow();
                                    // Once a sample has been counted, sampling stays true until
                                    // the finger is lifted. Further low scores during the same
                                    // placement are not counted.
                                    if (!sampling) {
                                        // With a single required sample, a low score is never
                                        // accepted, and the user must place the finger again until
                                        // it reaches the threshold.
                                        if (requiredSamples > 1) {
                                            boolean sampled = processSampleResult();

                                            if (sampled) {
                                                // processSampleResult has swapped the best sample
                                                // into lastImage, so that image is sent, not this
                                                // one.
                                                sampleComplete = true;
                                                capturing = false;
                                                Message m = messageHandler.obtainMessage(AbetreeFingerprintCaptureActivity.MSG_IMAGE, lastImage);
                                                messageHandler.sendMessage(m);
                                            }
                                        }
                                    }
                                }
                            }

                            // Marks the read finished for shutdown after every outcome that
                            // reaches here.
                            threadFinished = true;
                        }
                    } else {
                        // Reached when no finger is present, when an image was already accepted
                        // and the finger is still down, or when capturing was cleared.
                        setStatusTextBlackNow();
                        updateButtonStatesUi(currentFingerIndex);
                        String fingerName = "";

                        // Lifting the finger resets both flags, so the next placement is read and
                        // sampled afresh.
                        if (!isFingerPresentNow()) {
                            sampleComplete = false;
                            sampling = false;
                            fingerName = getFingerName(currentFingerIndex);
                        } else {
                            // The finger is still down after an accepted image, so the user is
                            // told to lift it and the buttons stay disabled.
                            disableCaptureButtonsUi();
                            fingerName = getResources().getString(AbetreeResources.Strings.liftFinger);
                        }
                        Message m = messageHandler.obtainMessage(MSG_STATUS, 0, 0, fingerName);
                        messageHandler.sendMessage(m);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                log.info("Leaving: captureThred");
                // Also set on the normal loop exit so shutdown never waits on a thread that has
                // ended.
                threadFinished = true;
            }
        });
        captureThread.start();
        log.info("Leaving: captureFingerprint()");
    }

    /**
     * Runs on the UI thread and reads the field currentFingerIndex when the runnable executes.
     * Slot 0 is left thumb, 1 left index, 2 right thumb, 3 right index, matching fingerNames.
     */
    private void highlightCurrentFinger(int fingerIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFingerIndex == 2) {
                    rightThumbButton.setImageResource(AbetreeResources.Drawables.rightThumbIcon);
                    rightThumbImage.setImageResource(AbetreeResources.Drawables.fingerActiveMarker);
                } else if (currentFingerIndex == 3) {
                    rightIndexButton.setImageResource(AbetreeResources.Drawables.rightIndexIcon);
                    rightIndexImage.setImageResource(AbetreeResources.Drawables.fingerActiveMarker);
                } else if (currentFingerIndex == 0) {
                    leftThumbButton.setImageResource(AbetreeResources.Drawables.leftThumbIcon);
                    leftThumbImage.setImageResource(AbetreeResources.Drawables.fingerActiveMarker);
                } else if (currentFingerIndex == 1) {
                    leftIndexButton.setImageResource(AbetreeResources.Drawables.leftIndexIcon);
                    leftIndexImage.setImageResource(AbetreeResources.Drawables.fingerActiveMarker);
                }
            }
        });
    }

    /**
     * Callable from any thread, since the work is posted to the UI thread; it also enables submit.
     */
    private void enableCaptureButtonsUi() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rightThumbButton.setEnabled(true);
                rightIndexButton.setEnabled(true);
                leftThumbButton.setEnabled(true);
                leftIndexButton.setEnabled(true);
                if (!submitButton.isEnabled()) {
                    submitButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Called from the capture thread while an image is read, so the user cannot switch fingers
     * mid-read.
     */
    private void disableCaptureButtonsUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rightThumbButton.setEnabled(false);
                rightIndexButton.setEnabled(false);
                leftThumbButton.setEnabled(false);
                leftIndexButton.setEnabled(false);
                if (submitButton.isEnabled()) {
                    submitButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Posted to the UI thread because the capture thread calls it.
     */
    private void setStatusTextRed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setTextColor(Color.RED);
            }
        });
    }

    private void setStatusTextBlackNow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setTextColor(Color.BLACK);
            }
        });
    }

    /**
     * Redraws all four fingers: first plain icons, then captured markers for captured slots, then
     * the active marker for fingerIndex. The last step wins, so a captured slot being replaced
     * shows as active.
     */
    private void showFingerPromptUi(int fingerIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                rightThumbButton.setImageResource(AbetreeResources.Drawables.rightThumbIcon);
                rightIndexButton.setImageResource(AbetreeResources.Drawables.rightIndexIcon);
                leftThumbButton.setImageResource(AbetreeResources.Drawables.leftThumbIcon);
                leftIndexButton.setImageResource(AbetreeResources.Drawables.leftIndexIcon);

                rightThumbImage.setImageBitmap(null);
                leftThumbImage.setImageBitmap(null);
                rightIndexImage.setImageBitmap(null);
                leftIndexImage.setImageBitmap(null);

                for (int i = 0; i < fingerCaptured.length; i++) {
                    if (i == 2 && fingerCaptured[i]) {
                        rightThumbButton.setImageResource(AbetreeResources.Drawables.rightThumbCapturedIcon);
                        rightThumbImage.setImageResource(AbetreeResources.Drawables.fingerCapturedMarker);
                    } else if (i == 3 && fingerCaptured[i]) {
                        rightIndexButton.setImageResource(AbetreeResources.Drawables.rightIndexCapturedIcon);
                        rightIndexImage.setImageResource(AbetreeResources.Drawables.fingerCapturedMarker);
                    } else if (i == 0 && fingerCaptured[i]) {
                        leftThumbButton.setImageResource(AbetreeResources.Drawables.leftThumbCapturedIcon);
                        leftThumbImage.setImageResource(AbetreeResources.Drawables.fingerCapturedMarker);
                    } else if (i == 1 && fingerCaptured[i]) {
                        leftIndexButton.setImageResource(AbetreeResources.Drawables.leftIndexCapturedIcon);
                        leftIndexImage.setImageResource(AbetreeResources.Drawables.fingerCapturedMarker);
                    }
                }

                if (fingerIndex == 2) {
                    rightThumbButton.setImageResource(AbetreeResources.Drawables.rightThumbIcon);
                    rightThumbImage.setImageResource(AbetreeResources.Drawables.fingerActiveMarker);
                } else if (fingerIndex == 3) {
                    rightIndexButton.setImageResource(AbetreeResources.Drawables.rightIndexIcon);
                    rightIndexImage.setImageResource(AbetreeResources.Drawables.fingerActiveMarker);
                } else if (fingerIndex == 0) {
                    leftThumbButton.setImageResource(AbetreeResources.Drawables.leftThumbIcon);
                    leftThumbImage.setImageResource(AbetreeResources.Drawables.fingerActiveMarker);
                } else if (fingerIndex == 1) {
                    leftIndexButton.setImageResource(AbetreeResources.Drawables.leftIndexIcon);
                    leftIndexImage.setImageResource(AbetreeResources.Drawables.fingerActiveMarker);
                }
            }
        });
    }

    /**
     * Writes the score under the slot's label, in black when it meets the threshold and red
     * otherwise. For example, threshold 50 and a best sampled score of 42 show 42 in red.
     */
    private void updateFingerScore(int currentFingerIndex) {

        if (currentFingerIndex == 2) {
            if (fingerQuality >= qualityThreshold) {
                rightThumbLabel.setTextColor(Color.BLACK);
            } else {
                rightThumbLabel.setTextColor(Color.RED);
            }
            rightThumbLabel.setText(formatScore(fingerQuality));
        } else if (currentFingerIndex == 3) {
            if (fingerQuality >= qualityThreshold) {
                rightIndexLabel.setTextColor(Color.BLACK);
            } else {
                rightIndexLabel.setTextColor(Color.RED);
            }
            rightIndexLabel.setText(formatScore(fingerQuality));
        } else if (currentFingerIndex == 0) {
            if (fingerQuality >= qualityThreshold) {
                leftThumbLabel.setTextColor(Color.BLACK);
            } else {
                leftThumbLabel.setTextColor(Color.RED);
            }
            leftThumbLabel.setText(formatScore(fingerQuality));
        } else if (currentFingerIndex == 1) {
            if (fingerQuality >= qualityThreshold) {
                leftIndexLabel.setTextColor(Color.BLACK);
            } else {
                leftIndexLabel.setTextColor(Color.RED);
            }
            leftIndexLabel.setText(formatScore(fingerQuality));
        }
    }

    /**
     * For Bengali, each decimal character is mapped through bengaliDigits; 57 becomes
     * bengaliDigits[5] followed by bengaliDigits[7]. Each character must be a digit 0 to 9 for the
     * lookup.
     */
    private String formatScore(int number) {
        if (language != null && language.equals("bn")) {
            String numStr = String.valueOf(number);
            String result = "";
            for (int i = 0; i < numStr.length(); i++) {
                int digit = numStr.charAt(i) - '0';
                result = result + bengaliDigits[digit];
            }
            return result;
        } else {
            return String.valueOf(number);
        }
    }


    /**
     * Returns the place-finger prompt for a slot; any index outside 0 to 3 yields "No finger".
     */
    private String getFingerName(int index) {
        String fingerName = "No finger";
        if (index == 2) {
            fingerName = getResources().getString(AbetreeResources.Strings.placeRightThumb);
        } else if (index == 3) {
            fingerName = getResources().getString(AbetreeResources.Strings.placeRightIndex);
        } else if (index == 0) {
            fingerName = getResources().getString(AbetreeResources.Strings.placeLeftThumb);
        } else if (index == 1) {
            fingerName = getResources().getString(AbetreeResources.Strings.placeLeftIndex);
        }

        return fingerName;
    }

    /**
     * Starts the library and chooses the next step. A nonzero result shows an error dialog, with
     * result 55 choosing the connect-scanner message. Success with a USB device present opens it,
     * and success without one shows a sensor-not-found dialog.
     */
    private void initializeConnection() {
        log.info("Entered: initializeConnection()");
        long result = sgfplib.Init(255L);
        AlertDialog.Builder builder;
        if (result != 0) {

            log.info("sgfplib.Init() error: " + result);

            builder = new AlertDialog.Builder(this);
            AlertDialog alert;
            if (result == 55) {
                builder.setMessage("Please connect fingerprint scanner");
            } else {
                builder.setMessage("Fingerprint device initialization failed!");
            }

            builder.setTitle("TCap");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            // The dialog can't be cancelled, so OK, which finishes the activity, is the only way
            // out.
            builder.setCancelable(false);
            alert = builder.create();
            alert.show();
        } else if (sgfplib.GetUsbDevice() != null) {
            openDevice();
        } else {
            builder = new AlertDialog.Builder(this);
            AlertDialog alert;
            builder.setMessage("Fingerprint sensor not found!");
            builder.setTitle("TCap");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setCancelable(false);
            alert = builder.create();
            alert.show();
        }
        log.info("Leaving: initializeConnection()");
    }

    /**
     * Shows the progress dialog on the UI thread, then opens the device on a new thread so the UI
     * doesn't block. On success it reads the image size, hides the dialog and, if any slot remains
     * and the activity isn't paused, starts presence polling and posts the first capture.
     */
    private void openDevice() {

        log.info("Entered: openDevice()");
        showSpotsDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                log.info("Entered: openDeviceThread");
                long result = sgfplib.OpenDevice(0);
                log.info("Abetree: openDevice, error code: " + result);
                if (result == 0) {
                    // Set as soon as the open succeeds, so a later onPause and onResume stop and
                    // restart the threads.
                    deviceOpen = true;
                    SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
                    sgfplib.GetDeviceInfo(deviceInfo);
                    // These sizes set the capture buffer, the preview bitmap and the WSQ encoding,
                    // so capture must not start before this point.
                    imageWidth = deviceInfo.imageWidth;
                    imageHeight = deviceInfo.imageHeight;
                    hideSpotsDialogUi();

                    if (!allFingersCapturedCheck() && !paused) {
                        presenceMonitoring = true;
                        startPresenceMonitor();

                        // Posted from the open thread; uiHandler runs it on the UI thread 800 ms
                        // later, where it checks paused again.
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!paused) {
                                    captureFingerprint();
                                }
                            }
                        }, 800);
                    }
                }
                log.info("leaving: openDeviceThread");
            }
        }).start();
        log.info("Leaving: openDevice()");
    }

    /**
     * Every click first stops capture, clears the preview, cancels pending starts and stops
     * presence polling. It then either submits or selects the clicked finger.
     */
    @Override
    public void onClick(View v) {
        capturing = false;
        fingerprintImage.setImageBitmap(null);
        sampling = false;
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
        stopPresenceThread();
        // Submit returns a result only when at least one fingerprint is stored.
        if (v.getId() == AbetreeResources.Ids.submitButton && hasSavedFingerprints) {
            submitted = true;
            submitButton.setEnabled(false);
            disableCaptureButtonsUi();
            returnResult();
        } else if (v.getId() == AbetreeResources.Ids.rightThumbButton) {
            // Buttons map to slots: right thumb 2, right index 3, left thumb 0, left index 1.
            selectFinger(2);
        } else if (v.getId() == AbetreeResources.Ids.rightIndexButton) {
            selectFinger(3);
        } else if (v.getId() == AbetreeResources.Ids.leftThumbButton) {
            selectFinger(0);
        } else if (v.getId() == AbetreeResources.Ids.leftIndexButton) {
            selectFinger(1);
        }
    }

    /**
     * Resets best-of sampling for the chosen slot. An uncaptured slot becomes current and capture
     * starts after 800 ms; a captured slot opens the replace dialog instead.
     */
    private void selectFinger(int currentFingerIndex) {

        // Disables the chosen finger's button so it can't be clicked again while it is active.
        updateButtonStatesUi(currentFingerIndex);
        sampleCount = FIRST_SAMPLE;
        sampling = false;
        bestScore = 0;

        if (!fingerCaptured[currentFingerIndex]) {
            capturing = false;
            needsRecapture = false;
            this.currentFingerIndex = currentFingerIndex;
            pendingFingerIndex = currentFingerIndex;
            statusText.setText(getFingerName(this.currentFingerIndex));

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!paused) {
                        captureFingerprint();
                    }
                }
            }, 800);

            // The prompt is drawn at once, while capture itself waits 800 ms.
            showFingerPromptUi(this.currentFingerIndex);
        } else {
            // Holds back automatic sequencing until a dialog button decides; currentFingerIndex is
            // left unchanged here.
            needsRecapture = true;
            showReplaceFingerDialog(currentFingerIndex);
        }
    }


    /**
     * Puts the list under "FINGERPRINT_DATA" with RESULT_OK; shutdown then closes the device and
     * finishes.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("FINGERPRINT_DATA", fingerprints);
        setResult(RESULT_OK, intent);
        shutdown();
    }

    /**
     * Home sets exitRequested to stop image reads, and stopRequested makes the shutdown run only
     * once even if home is pressed again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exitRequested = true;
            if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
            if (!stopRequested) {
                stopRequested = true;
                presenceMonitoring = false;
                capturing = false;
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                shutdown();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * super is not called; shutdown ends the activity with finish, and backPressed keeps a second
     * press from running shutdown again.
     */
    @Override
    public void onBackPressed() {
        exitRequested = true;
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
        log.info("onBackPressed(): Back key pressed");
        if (!backPressed) {
            log.info("onBackPressed(): Back key pressed called once");
            backPressed = true;
            capturing = false;
            presenceMonitoring = false;
            setResult(RESULT_CANCELED, new Intent());
            shutdown();
        }
    }

    /**
     * Sets a cancelled result with an empty intent and does not finish.
     */
    private void setCancelledResult() {
        setResult(RESULT_CANCELED, new Intent());
    }

    /**
     * Sets the same success result as returnResult, without shutting down.
     */
    private void setSuccessResult() {
        Intent intent = new Intent();
        intent.putExtra("FINGERPRINT_DATA", fingerprints);
        setResult(RESULT_OK, intent);
    }

    /**
     * After 200 ms on the UI thread, forces threadFinished to true.
     */
    private void scheduleThreadReset() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                threadFinished = true;
            }
        }, 200);
    }

    /**
     * Removes the first entry whose fingerID matches the slot. When the list becomes empty, submit
     * is disabled and hasSavedFingerprints is cleared; an absent id changes nothing.
     */
    private void removeFingerprintAt(int currentFingerIndex) {
        int fingerId = fingerIds[currentFingerIndex];
        for (int i = 0; i < fingerprints.size(); i++) {
            if (fingerprints.get(i).fingerID == fingerId) {
                fingerprints.remove(i);
                if (fingerprints.size() == 0) {
                    hasSavedFingerprints = false;
                    submitButton.setEnabled(false);
                }
                break;
            }
        }
    }


    /**
     * Toasts must be shown on the UI thread, and the capture thread calls this.
     */
    private void showReconnectPermissionToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AbetreeFingerprintCaptureActivity.this, "Please reconnect fingerprint scanner and accept usb permission", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showScannerDisconnectedToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AbetreeFingerprintCaptureActivity.this, "Please connect fingerprint scanner", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the status black, clears capturing so the loop ends, and posts the success message with
     * the score, for example the captureSuccessful text followed by "[" plus the quality label, ":
     * 72]".
     */
    private void showRetryLimitMessageNow() {
        setStatusTextBlackNow();

        capturing = false;

        String score = formatScore(imageQuality);
        String message = getResources().getString(AbetreeResources.Strings.captureSuccessful)
                + " [" + getResources().getString(AbetreeResources.Strings.quality) + ": " + score + "]";

        Message m = messageHandler.obtainMessage(MSG_STATUS, 0, 0, message);
        messageHandler.sendMessage(m);
    }

    /**
     * Posts the low-quality message with the score and turns the status text red.
     */
    private void showBadCaptureMessageNow() {
        String score = formatScore(imageQuality);
        setStatusTextRed();
        String message = getResources().getString(AbetreeResources.Strings.captureLowQuality)
                + " [" + getResources().getString(AbetreeResources.Strings.quality) + ": " + score + "]";
        Message msg = messageHandler.obtainMessage(MSG_STATUS, 0, 0, message);
        messageHandler.sendMessage(msg);
    }

    /**
     * True only when all four slot flags are set.
     */
    private boolean allFingersCapturedCheck() {
        for (int i = 0; i < fingerCaptured.length; i++) {
            if (!fingerCaptured[i]) return false;
        }
        return true;
    }

    /**
     * Replaces the data and score of the entry matching the current slot's fingerID in place and
     * refreshes its label; returns false when no entry matches.
     */
    private boolean updateExistingFingerprint(byte[] imageData) {
        int fingerId = fingerIds[currentFingerIndex];
        for (int i = 0; i < fingerprints.size(); i++) {
            if (fingerprints.get(i).fingerID == fingerId) {
                FingerprintData fingerData = fingerprints.get(i);
                fingerData.fingerprintData = imageData;
                fingerData.fingerprintImageScore = fingerQuality;
                updateFingerScore(currentFingerIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Blanks the slot's score label and resets it to black.
     */
    private void clearFingerLabel(int currentFingerIndex) {
        if (currentFingerIndex == 2) {
            rightThumbLabel.setTextColor(Color.BLACK);
            rightThumbLabel.setText("");
        } else if (currentFingerIndex == 3) {
            rightIndexLabel.setTextColor(Color.BLACK);
            rightIndexLabel.setText("");
        } else if (currentFingerIndex == 0) {
            leftThumbLabel.setTextColor(Color.BLACK);
            leftThumbLabel.setText("");
        } else if (currentFingerIndex == 1) {
            leftIndexLabel.setTextColor(Color.BLACK);
            leftIndexLabel.setText("");
        }
    }

    /**
     * The first stored print enables submit and switches its background; the current slot then
     * gets its captured icon and marker. Called from the UI thread, runOnUiThread runs it inline,
     * before storeCapturedImage advances currentFingerIndex.
     */
    private void updateFingerUiNow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!hasSavedFingerprints) {
                    hasSavedFingerprints = true;
                    submitButton.setBackgroundResource(AbetreeResources.Drawables.submitButtonEnabled);
                    if (!submitButton.isEnabled()) {
                        submitButton.setEnabled(true);
                    }
                }
                if (currentFingerIndex == 2) {
                    rightThumbButton.setImageResource(AbetreeResources.Drawables.rightThumbCapturedIcon);
                    rightThumbImage.setImageResource(AbetreeResources.Drawables.fingerCapturedMarker);
                } else if (currentFingerIndex == 3) {
                    rightIndexButton.setImageResource(AbetreeResources.Drawables.rightIndexCapturedIcon);
                    rightIndexImage.setImageResource(AbetreeResources.Drawables.fingerCapturedMarker);
                } else if (currentFingerIndex == 0) {
                    leftThumbButton.setImageResource(AbetreeResources.Drawables.leftThumbCapturedIcon);
                    leftThumbImage.setImageResource(AbetreeResources.Drawables.fingerCapturedMarker);
                } else if (currentFingerIndex == 1) {
                    leftIndexButton.setImageResource(AbetreeResources.Drawables.leftIndexCapturedIcon);
                    leftIndexImage.setImageResource(AbetreeResources.Drawables.fingerCapturedMarker);
                }
            }
        });
    }

    /**
     * Counts the set slot flags, from 0 to 4.
     */
    private int countCapturedFingers() {
        int count = 0;
        for (int i = 0; i < fingerCaptured.length; i++) {
            if (fingerCaptured[i]) {
                count = count + 1;
            }
        }

        return count;
    }

    /**
     * Returns the lowest uncaptured slot, or -1 when all are captured; for example, flags {true,
     * false, true, false} give 1.
     */
    private int findMissingFingerIndex() {
        for (int i = 0; i < 4; i++) {
            if (!fingerCaptured[i]) return i;
        }
        return -1;
    }

    /**
     * Enables all finger buttons and, when prints are stored, submit; then disables the button of
     * the given slot. -1 leaves every finger button enabled.
     */
    private void updateButtonStatesUi(int currentFingerIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rightThumbButton.setEnabled(true);
                rightIndexButton.setEnabled(true);
                leftThumbButton.setEnabled(true);
                leftIndexButton.setEnabled(true);
                if (hasSavedFingerprints) {
                    if (!submitButton.isEnabled()) {
                        submitButton.setEnabled(true);
                    }
                }

                if (currentFingerIndex == 2) {
                    rightThumbButton.setEnabled(false);
                } else if (currentFingerIndex == 3) {
                    rightIndexButton.setEnabled(false);
                } else if (currentFingerIndex == 0) {
                    leftThumbButton.setEnabled(false);
                } else if (currentFingerIndex == 1) {
                    leftIndexButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Asks whether to replace an already captured finger; the message resource's format
     * placeholder is filled with the finger's label. The dialog can't be cancelled, so one of the
     * two buttons must be chosen.
     */
    private void showReplaceFingerDialog(int currentFingerIndex) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, 3);
        String fingerName = getFingerLabel(currentFingerIndex);
        String message = getResources().getString(AbetreeResources.Strings.replaceFingerConfirm);
        message = String.format(message, fingerName);
        builder.setMessage(message);
        builder.setCancelable(false);

        String tryAgain = this.getResources().getString(AbetreeResources.Strings.tryAgain);
        String keepPrevious = this.getResources().getString(AbetreeResources.Strings.keepPrevious);

        // Try again makes the slot current, deletes its stored entry and score label, starts
        // capture and marks the slot uncaptured.
        builder.setPositiveButton(tryAgain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                AbetreeFingerprintCaptureActivity.this.currentFingerIndex = currentFingerIndex;
                needsRecapture = false;
                capturing = true;
                pendingFingerIndex = pendingFingerIndex - 1;
                removeFingerprintAt(AbetreeFingerprintCaptureActivity.this.currentFingerIndex);
                clearFingerLabel(AbetreeFingerprintCaptureActivity.this.currentFingerIndex);
                captureFingerprint();
                // This flag is cleared only after captureFingerprint has been called. That order
                // is safe because the new image reaches storeCapturedImage through messageHandler
                // on this same UI thread, and that cannot run until this click handler returns.
                fingerCaptured[AbetreeFingerprintCaptureActivity.this.currentFingerIndex] = false;
                showFingerPromptUi(AbetreeFingerprintCaptureActivity.this.currentFingerIndex);
            }
        });

        // Keep previous resumes capture only if some slot is still missing; it continues with
        // currentFingerIndex as it was before the dialog opened.
        builder.setNegativeButton(keepPrevious, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                needsRecapture = false;
                if (!fingerCaptured[0] || !fingerCaptured[1] || !fingerCaptured[2] || !fingerCaptured[3]) {
                    captureFingerprint();
                }
                // -1 re-enables all finger buttons.
                updateButtonStatesUi(-1);
            }
        });

        // Kept in the static field so the capture loop can see it showing and return.
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Runs on the UI thread through messageHandler for each accepted image. It marks the slot
     * captured, stores the encrypted copy, ends capture, builds the preview, and then either
     * schedules the next uncaptured finger or shows that all are done.
     */
    private void storeCapturedImage(byte[] fpImage) {
        // Must come before addFingerprintToList, which encodes lastImage rather than its argument.
        lastImage = fpImage;
        fingerCaptured[currentFingerIndex] = true;
        addFingerprintToList();
        updateButtonStatesUi(-1);
        capturing = false;
        // The previous preview bitmap is recycled before a new one replaces it.
        if (fingerprintBitmap != null) {
            fingerprintBitmap.recycle();
            fingerprintBitmap = null;
        }
        // toBitmap also assigns fingerprintBitmap, so the field and this result are the same
        // bitmap.
        fingerprintBitmap = toBitmap(fpImage, imageWidth, imageHeight);

        // Already on the UI thread, so this runs inline.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                updateFingerUiNow();
                fingerprintImage.setImageBitmap(fingerprintBitmap);

                // Automatic sequencing continues only when no replace decision is pending and some
                // slot is missing.
                if (!needsRecapture && (!fingerCaptured[0] || !fingerCaptured[1] || !fingerCaptured[2] || !fingerCaptured[3])) {
                    // Posts the next slot's capture, which starts after 800 ms.
                    captureInSequence();
                    int nextFingerIndex = findMissingFingerIndex();
                    if (nextFingerIndex != -1) {
                        // This agrees with the slot captureInSequence schedules, since both pick
                        // the lowest uncaptured index.
                        currentFingerIndex = findMissingFingerIndex();
                    }
                } else if (fingerCaptured[0] && fingerCaptured[1] && fingerCaptured[2] && fingerCaptured[3]) {
                    // All four slots are done: the status shows completion and all buttons,
                    // including submit, are enabled.
                    statusText.setText(AbetreeResources.Strings.allFingersCaptured);
                    enableCaptureButtonsUi();
                    updateFingerUiNow();

                    // Cancels any pending capture start, since nothing is left to capture.
                    if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);

                    // The last preview is cleared after 800 ms.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fingerprintImage.setImageBitmap(null);
                        }
                    }, 800);
                }
            }
        });
    }

    // Expands the 8-bit grayscale image into opaque RGBA pixels
    public Bitmap toBitmap(byte[] imageData, int width, int height) {

        // Four bytes per pixel, so a 300 x 400 image of 120000 bytes becomes 480000 bytes, the
        // size ARGB_8888 copyPixelsFromBuffer reads for that bitmap.
        byte[] rgbaData = new byte[imageData.length * 4];

        for (int i = 0; i < imageData.length; i++) {
            int offset = i * 4;
            byte gray = imageData[i];
            rgbaData[offset + 2] = gray;
            rgbaData[offset + 1] = gray;
            rgbaData[offset] = gray;
            // -1 as a byte is 0xFF, so every pixel is fully opaque.
            rgbaData[offset + 3] = -1;
        }

        // Width times height must equal imageData.length for the copy to fill the bitmap exactly.
        fingerprintBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        fingerprintBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgbaData));

        return fingerprintBitmap;
    }

    /**
     * Returns the value the presence thread last wrote; it may lag the sensor by up to one 100 ms
     * poll.
     */
    private boolean isFingerPresentNow() {
        return fingerPresent[0];
    }


    /**
     * Called on the UI thread from openDevice before the open thread starts.
     */
    private void showSpotsDialog() {
        spotsDialog.show();
    }

    /**
     * hide keeps the dialog object for reuse; shutdown is where it is dismissed and released.
     */
    private void hideSpotsDialogUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                spotsDialog.hide();
            }
        });
    }

    /**
     * Asks the library for a score through a one-element out-array. On the disconnect codes it
     * also shows a toast and finishes. The returned value is quality[0], which is 0 if the library
     * did not write it.
     */
    private int computeImageQualityScore(byte[] fpImage) {
        int[] quality = new int[1];
        long result = sgfplib.GetImageQuality(imageWidth, imageHeight, fpImage, quality);
        if (result == 51 || result == 53) {
            showScannerDisconnectedToast();
            threadFinished = true;
            finish();
        }
        log.info("sgfplib.GetImageQuality() error code: " + result);
        return quality[0];
    }

    // Keeps the best of several low-quality samples; returns true once enough samples were taken
    private boolean processSampleResult() {
        // Set on entry so the capture loop calls this at most once per finger placement.
        sampling = true;

        // A zero score is neither counted nor kept and returns false.
        if (requiredSamples != 1 && imageQuality != 0) {
            // Example with 3 required samples and scores 30, 45, 40: the first keeps 30 and counts
            // 2, the second keeps 45 and counts 3, and the third reaches the limit and returns
            // true with the 45 image.
            if (sampleCount < requiredSamples && imageQuality > 0) {
                if (bestScore < imageQuality) {
                    bestImage = lastImage;
                    fingerQuality = imageQuality;
                    bestScore = imageQuality;
                }
                sampleCount = sampleCount + 1;
                return false;
            }

            if (sampleCount >= requiredSamples) {
                sampling = false;
                // The final sample also competes for best.
                if (bestScore < imageQuality) {
                    bestImage = lastImage;
                    fingerQuality = imageQuality;
                    bestScore = imageQuality;
                }
                setStatusTextBlackNow();
                // The best sample replaces lastImage, so the capture thread sends it and it is
                // what gets encoded.
                lastImage = bestImage;
                sampleCount = FIRST_SAMPLE;
                bestScore = 0;

                // The status shows imageQuality, the last sample's score, while fingerQuality
                // holds the best score that is stored and shown on the label.
                String score = formatScore(imageQuality);
                String message = getResources().getString(AbetreeResources.Strings.captureSuccessful)
                        + " [" + getResources().getString(AbetreeResources.Strings.quality) + ": " + score + "]";

                Message m = messageHandler.obtainMessage(MSG_STATUS, 0, 0, message);
                messageHandler.sendMessage(m);
                return true;
            }
        }

        return false;
    }

    /**
     * Only interrupts the thread; presenceMonitoring is left unchanged.
     */
    private void stopPresenceThread() {
        if (presenceThread != null) {
            presenceThread.interrupt();
        }
    }

    /**
     * Created on the main thread with the activity, so handleMessage runs on the UI thread. This
     * is how the capture thread hands text and images to views.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_STATUS:
                    // MSG_STATUS always carries a String.
                    String s = (String) msg.obj;
                    statusText.setText(s);
                    break;

                case MSG_IMAGE:
                    // storeCapturedImage needs the UI thread, which this handler supplies.
                    storeCapturedImage((byte[]) msg.obj);
                    break;

            }
        }
    };

    /**
     * Encodes lastImage as WSQ at the device image size, then encrypts it with this context and
     * extraToken; lastImage must hold the accepted image when this runs.
     */
    private byte[] getEncryptedWsqData() {
        byte[] wsqData = ImageUtil.encodeWsq(lastImage, imageWidth, imageHeight);
        log.info("ConverToWSQAndGetEncryptedData(): wsqData.length: " + wsqData.length);
        byte[] encryptedData = StreamCrypto.encrypt(this, wsqData, extraToken);
        return encryptedData;
    }

    /**
     * Encrypts the current image and either replaces the data of the entry with this slot's
     * fingerID or appends a new entry with that id and score.
     */
    private void addFingerprintToList() {
        byte[] imageData = getEncryptedWsqData();
        log.info("addFingerprintdataToList(): encryptedData.length: " + imageData.length);

        boolean fingerUpdated = updateExistingFingerprint(imageData);

        if (!fingerUpdated) {
            int fingerId = fingerIds[currentFingerIndex];
            FingerprintData data = new FingerprintData();
            data.fingerID = fingerId;
            data.fingerprintData = imageData;
            data.fingerprintImageScore = fingerQuality;
            fingerprints.add(data);
            updateFingerScore(currentFingerIndex);
        } else {
            Log.d("tcap", "Data updated");
        }
    }

    /**
     * Returns the plain finger name used in the replace dialog; any index outside 0 to 3 yields
     * "NO finger".
     */
    private String getFingerLabel(int index) {
        String fingerName = "NO finger";
        if (index == 2) {
            fingerName = getResources().getString(AbetreeResources.Strings.rightThumb);
        } else if (index == 3) {
            fingerName = getResources().getString(AbetreeResources.Strings.rightIndex);
        } else if (index == 0) {
            fingerName = getResources().getString(AbetreeResources.Strings.leftThumb);
        } else if (index == 1) {
            fingerName = getResources().getString(AbetreeResources.Strings.leftIndex);
        }

        return fingerName;
    }

    /**
     * For Bengali only, sets both the default locale and the base context's resources back to
     * Bengali after a configuration change; English is reapplied by onResume.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        log.info("Entered: onConfigurationChanged()");

        if (language != null && language.equals("bn")) {
            Locale locale = new Locale("bn");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        log.info("Leaving: onConfigurationChanged()");
    }
}
