/*
 * Runs a four-finger capture screen that polls a fingerprint scanner, keeps one encrypted WSQ
 * image per finger and hands the list back to the calling activity. onCreate builds the UI, shows
 * a blocking spinner and starts a 5-second timer that creates the device object and opens it on a
 * worker thread; on success a retry timer starts the polling loop, on failure the activity
 * finishes cancelled. The loop calls the synchronized pollFingerImage every 100 ms, which posts
 * status text and finished images to messageHandler on the main thread; displayFingerImage stores
 * the image and uiHandler then starts the next uncaptured finger 800 ms later. Flags such as
 * captureActive, imageCaptured and the sample counters are shared by the polling thread and the
 * main thread, and each path that finishes the activity goes through scheduleDeviceShutdown, which
 * stops the loop before the device is closed.
 */
package com.galratix.fingerprint.tazpad;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZALBEZA.LAPI;
import com.galratix.fingerprint.R;
import com.galratix.fingerprint.ScannerDetectionActivity;
import com.galratix.helper.FingerprintData;
import com.galratix.util.ImageUtil;
import com.galratix.util.LogFactory;
import com.galratix.util.StreamCrypto;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class TazpadFingerprintCaptureActivity extends AppCompatActivity implements
        View.OnClickListener {

    private Button confirmButton;

    private ArrayList<FingerprintData> fingerprints;
    private Bitmap fingerBitmap;

    private LAPI device;
    private long deviceHandle = 0;
    /**
     * One byte per grey-level pixel for a 208 x 288 frame (59904 bytes); GetImage writes into this
     * array in place, and it may later be replaced by the best multi-sample copy.
     */
    private byte[] imageBuffer = new byte[208 * 288];

    /**
     * Controls the polling loop in startFingerprintCapture: the loop runs while this is true, so
     * clearing it from any thread ends the loop after its current 100 ms sleep.
     */
    private boolean captureActive = true;
    /**
     * Set once an image is accepted and cleared only when the scanner reports no finger, so one
     * press yields at most one capture.
     */
    private boolean imageCaptured;

    private TextView statusText;

    private ImageView fingerprintImage;

    private ImageButton rightThumbButton;     //右拇指按钮
    private ImageButton rightIndexButton;
    private ImageButton leftThumbButton;
    private ImageButton leftIndexButton;

    private ImageView rightThumbImage;

    private ImageView leftThumbImage;
    private ImageView rightIndexImage;
    private ImageView leftIndexImage;

    private TextView leftThumbLabel;
    private TextView rightThumbLabel;
    private TextView leftIndexLabel;
    private TextView rightIndexLabel;

    /**
     * Overwritten in onCreate by the intent extra (default 30), so 65 only applies before onCreate
     * runs.
     */
    private int qualityThreshold = 65;
    private byte[] templateData;

    private AlertDialog progressDialog;
    /**
     * Number of presses whose best image is kept when quality stays below the threshold; 1
     * disables multi-sampling.
     */
    private int requiredSamples = 3;
    /**
     * One-based count of the sample currently being taken, reset to 1 whenever a set completes or
     * a finger is chosen.
     */
    int sampleIndex = 1;
    /**
     * True after a low-quality press has been counted and until the finger is lifted, so one press
     * is not counted again on every 100 ms poll.
     */
    private boolean multiSampleInProgress = false;
    private byte[] bestImageData;
    private int bestSampleScore = 0;
    private int lastQuality = 0;
    private int fingerprintQuality = 0;


    static final int CAPTURE_MODE_SINGLE = 1;

    private int captureIndex;
    private int currentFinger;
    private String[] fingerNames = { "Left Thumb", "Left Index", "Right Thumb",
            "Right Index" };
    /**
     * Indexed by the same finger index as fingerCaptured (0 left thumb, 1 left index, 2 right
     * thumb, 3 right index); these values become FingerprintData.fingerID and are the key used to
     * find an existing entry.
     */
    private int[] fingerIds = { 6, //左大拇指
            7,  //左食指
            1,   //右大拇指
            2 };  //右食指
    /**
     * Per-finger capture state in the order of fingerIds; the all-true state triggers the success
     * message and ends automatic advancing.
     */
    private boolean[] fingerCaptured = { false, false, false, false };
    /**
     * True while the retake dialog for an already captured finger is open; while set,
     * displayFingerImage does not advance to the next finger.
     */
    private boolean retakePending;

    private boolean hasFingerprints;

    private String language = "en";
    private String[] bengaliDigits = { "০", "১", "২", "৩", "৪", "৫", "৬", "৭", "৮", "৯" };

    /**
     * Set on the toolbar home action so the exit sequence runs once; startFingerprintCapture and
     * the polling loop also refuse to run once it is set.
     */
    private boolean exitRequested;
    /**
     * Message codes for messageHandler: status text carries the String in obj; image display
     * carries the bytes in obj with width in arg1 and height in arg2.
     */
    public static final int MSG_STATUS_TEXT = 101;
    public static final int MSG_SHOW_IMAGE = 102;

    Logger logger = LogFactory.getLogger(TazpadFingerprintCaptureActivity.class);

    /**
     * Holds the device-initialisation timer so a shutdown can cancel it if it has not fired yet;
     * retryTimer likewise holds the delayed first capture start.
     */
    private Timer timeoutTimer = null;
    private Timer retryTimer = null;
    private boolean backPressed = false;
    private boolean confirmPressed = false;
    /**
     * Created on the main thread, so its delayed Runnables (finger switching, preview clearing)
     * run on the UI thread; removeCallbacksAndMessages(null) cancels every one of them.
     */
    final Handler uiHandler = new Handler();
    final File voltageControlFile = new File("/sys/class/power_supply/usb/device/CONTROL_GPIO114");

    /**
     * Any click first stops the polling loop, clears the preview and cancels pending delayed
     * finger switches, so a new selection cannot race with an automatic advance.
     */
    @Override
    public void onClick(View view) {
        captureActive = false;
        fingerprintImage.setImageBitmap(null);
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        // The confirm button only returns results once at least one fingerprint is stored; it
        // locks all buttons before finishing so a second tap cannot run the exit twice.
        if (view.getId() == R.id.right_index_c && hasFingerprints) {
            confirmPressed = true;
            confirmButton.setEnabled(false);
            disableFingerButtons();
            finishWithResult();
            return;
        }
        // Maps each finger button to its finger index: right thumb 2, right index 3, left thumb 0,
        // left index 1.
        if (view.getId() == R.id.right_thumb_button) {

            selectFinger(2);
        } else if (view.getId() == R.id.right_index_button) {
            selectFinger(3);
        } else if (view.getId() == R.id.left_thumb_button) {
            selectFinger(0);
        } else if (view.getId() == R.id.left_index_button) {
            selectFinger(1);
        }
    }

    //捕捉图像的Call back
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_STATUS_TEXT:
                    statusText.setText((String) message.obj);
                    break;
                case MSG_SHOW_IMAGE:
                    displayFingerImage((byte[]) message.obj, message.arg1, message.arg2);
                    break;
                default:
                    break;
            }
        };

    };

    /**
     * Re-applies the Bengali locale when the device configuration changes, since a configuration
     * change would otherwise bring back the system locale for this context.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (language != null && language.equals("bn")) {
            Locale locale = new Locale("bn");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext()
                    .getResources()
                    .updateConfiguration(config,
                            getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onResume() {
        // Re-applies the locale chosen by the LANGUAGE extra on each resume, with English for any
        // value other than "bn", including null.
        super.onResume();
        if (language != null && language.equals("bn")) {
            Locale locale = new Locale("bn");

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(locale.getLanguage());
            res.updateConfiguration(conf, dm);
        } else {
            Locale locale = new Locale("en");

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(locale.getLanguage());
            res.updateConfiguration(conf, dm);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is set before setContentView so the inflated layout and later getString calls
        // resolve in the chosen language.
        language = getIntent().getStringExtra("LANGUAGE");
        if (language != null && language.equals("bn")) {
            Resources res = getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale("bn");
            res.updateConfiguration(conf, dm);
        } else {
            Resources res = getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale("en");
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.tcap_fingerprint_capture_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Keeps the screen on during the capture session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Passed unchanged to StreamCrypto.encrypt for each stored image.
        templateData = getIntent().getByteArrayExtra("T");
        // A local with the same name as the field reads the extra first and is then copied into
        // this.qualityThreshold.
        final int qualityThreshold = getIntent().getIntExtra(
                ScannerDetectionActivity.EXTRA_MIN_QUALITY_SCORE, 30);
        requiredSamples = getIntent().getIntExtra(ScannerDetectionActivity.EXTRA_MIN_ATTEMPT, 1);
        this.qualityThreshold = qualityThreshold;
        fingerprints = new ArrayList<FingerprintData>();

        statusText = findViewById(R.id.action_text);
        fingerprintImage = findViewById(R.id.fingerprint_image);
        rightThumbButton = findViewById(R.id.right_thumb_button);
        rightIndexButton = findViewById(R.id.right_index_button);
        leftThumbButton = findViewById(R.id.left_thumb_button);
        leftIndexButton = findViewById(R.id.left_index_button);
        rightThumbImage = findViewById(R.id.right_thumb_image);
        leftThumbImage = findViewById(R.id.left_thumb_image);
        rightIndexImage = findViewById(R.id.right_index_image);
        leftIndexImage = findViewById(R.id.left_index_image);

        leftThumbLabel = findViewById(R.id.left_thumb_label);
        rightThumbLabel = findViewById(R.id.right_thumb_label);
        leftIndexLabel = findViewById(R.id.left_index_label);
        rightIndexLabel = findViewById(R.id.right_index_label);
        confirmButton = findViewById(R.id.right_index_c);
        confirmButton.setOnClickListener(this);
        confirmButton.setEnabled(false);
        rightThumbButton.setOnClickListener(this);
        rightIndexButton.setOnClickListener(this);
        leftThumbButton.setOnClickListener(this);
        leftIndexButton.setOnClickListener(this);
        // Reads the scanner control file before the device is opened.
        openVoltage();
        currentFinger = 0;

        // Capture starts with finger index 0, the left thumb, whose prompt is shown through
        // messageHandler like every other status update.
        String text = getFingerStatusText(currentFinger);

        Message newMessage = messageHandler
                .obtainMessage(
                         MSG_STATUS_TEXT, 0, 0,
                        text);
        messageHandler.sendMessage(newMessage);

        // The spinner cannot be dismissed by the user; only the device-open thread dismisses it,
        // after success or failure.
        progressDialog = new SpotsDialog(TazpadFingerprintCaptureActivity.this, R.style.SpotsDialog);
        progressDialog.setMessage(getResources().getString(R.string.tcap_fingerprint_initialize_device));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        initDeviceAfterDelay();
    }

    /**
     * Counts one low-quality press and returns true once requiredSamples presses have been seen,
     * leaving the best one in imageBuffer. Example with requiredSamples 3, threshold 30 and
     * qualities 20, 25, 22: press 1 keeps 20 and moves to sample 2, press 2 keeps 25 and moves to
     * 3, press 3 finds index 3 >= 3, keeps the 25 image, resets counters and returns true, so that
     * image is accepted even though it is below the threshold.
     */
    private boolean isSampleSetComplete() {
        multiSampleInProgress = true;

        // single sample capture
        if (requiredSamples == CAPTURE_MODE_SINGLE) {
            return false;
        }
        // test if no finger is on the sensor
        if (lastQuality == 0) {
            return false;
        }
        // multi-sample capture
        if (sampleIndex < requiredSamples && lastQuality > 0) {
            // another sample is needed
            if (bestSampleScore < lastQuality) {
                // A copy is needed because later GetImage calls overwrite imageBuffer in place.
                bestImageData = imageBuffer.clone();
                fingerprintQuality = lastQuality;
                bestSampleScore = lastQuality;
            }
            // increment sample index
            sampleIndex++;
            return false;
        }

        if (sampleIndex >= requiredSamples) {
            multiSampleInProgress = false;

            if (bestSampleScore < lastQuality) {
                bestImageData = imageBuffer.clone();
                fingerprintQuality = lastQuality;
                bestSampleScore = lastQuality;
            }

            resetStatusTextColor();
            // From here imageBuffer refers to the best copy, which is what the image message and
            // encodeImageTemplate read.
            imageBuffer = bestImageData;
            sampleIndex = 1;
            bestSampleScore = 0;

            // The status shows the quality of the last press, while fingerprintQuality and the
            // stored score hold the best one.
            String qualityText = formatQuality(lastQuality);
            String text = getResources().getString(R.string.tcap_fingerprint_press_finger) + " ["
                    + getResources().getString(R.string.tcap_fingerprint_quality)
                    + ": " + qualityText + "]";

            Message newMessage = messageHandler
                    .obtainMessage(
                             MSG_STATUS_TEXT, 0, 0,
                            text);
            messageHandler.sendMessage(newMessage);

            return true;
        }

        return false;
    }

    protected void closeDevice() {
        // A handle of 0 means open failed or never ran, so close is skipped.
        if (deviceHandle != 0) {
            logger.info("CLOSE_DEVICE(): closing device");
            device.close(deviceHandle);
        }
    }

    /**
     * Encodes the current imageBuffer as a 208 x 288 WSQ image and encrypts it with StreamCrypto
     * using the activity and templateData; storeFingerprint keeps the result per finger.
     */
    private byte[] encodeImageTemplate() {
        byte[] wsqImage = ImageUtil.encodeWsq(imageBuffer, 208, 288);
        byte[] encryptedImage = StreamCrypto.encrypt(this, wsqImage,
                templateData);
        return encryptedImage;
    }

    //捕捉手指图像key handler
    private synchronized void pollFingerImage() {
        int pollResult = device.GetImage(deviceHandle, imageBuffer);

        // Any result other than 1 is logged and ends the polling loop by clearing captureActive.
        if (pollResult != 1) {
            logger.info("GET_IMAGE(): " + pollResult);
            captureActive = false;
        } else {
            int isPressFinger = device.IsPressFinger(imageBuffer);
            // A new capture is judged only while a finger is down, the loop is active and nothing
            // has been accepted since the finger was last lifted.
            if (isPressFinger != 0 && captureActive && !imageCaptured) {

                disableFingerButtons();
                int imageQuality = device.GetImageQuality(imageBuffer);
                lastQuality = imageQuality;
                // Below the threshold the user is told in red to lift the finger; multi-sampling
                // then decides whether this press still ends the capture.
                if (imageQuality < qualityThreshold) {
                    String qualityText = formatQuality(imageQuality);
                    setStatusTextErrorColor();
                    String textToDisplay = getResources().getString(R.string.tcap_fingerprint_release_finger)
                            + " ["
                            + getResources().getString(R.string.tcap_fingerprint_quality)
                            + ": " + qualityText + "]";

                    Message newMessage = messageHandler.obtainMessage(
                            MSG_STATUS_TEXT, 0, 0, textToDisplay);
                    messageHandler.sendMessage(newMessage);

                    // Only the first poll of each press is counted: isSampleSetComplete sets
                    // multiSampleInProgress, and only lifting the finger clears it again.
                    if (!multiSampleInProgress && requiredSamples > 1) {
                        if (isSampleSetComplete()) {
                            imageCaptured = true;
                            captureActive = false;
                            newMessage = messageHandler.obtainMessage(
                                    MSG_SHOW_IMAGE, 208, 288, imageBuffer);
                            messageHandler.sendMessage(newMessage);
                        }
                    }
                } else {
                    // Quality at or above the threshold: the image is accepted at once, the loop
                    // stops and the buffer is sent to the main thread, where displayFingerImage
                    // stores it.
                    resetStatusTextColor();
                    imageCaptured = true;
                    captureActive = false;
                    String qualityText = formatQuality(lastQuality);
                    String textToDisplay = getResources().getString(R.string.tcap_fingerprint_press_finger)
                            + " ["
                            + getResources().getString(R.string.tcap_fingerprint_quality)
                            + ": "
                            + qualityText
                            + "]";

                    Message newMessage = messageHandler.obtainMessage(
                            MSG_STATUS_TEXT, 0, 0, textToDisplay);
                    messageHandler.sendMessage(newMessage);

                    newMessage = messageHandler.obtainMessage(MSG_SHOW_IMAGE,
                            208, 288, imageBuffer);
                    messageHandler.sendMessage(newMessage);

                    // Sampling state is reset so the next finger starts its own sample count.
                    fingerprintQuality = lastQuality;
                    multiSampleInProgress = false;
                    sampleIndex = 1;
                    bestSampleScore = 0;
                }
            } else {
                // Reached when no finger is on the sensor, or when a finger stays on after a
                // capture or while the loop is stopping.
                resetStatusTextColor();
                disableFingerButton(currentFinger);
                String textToDisplay = "";
                Message newMessage;
                // Lifting the finger re-arms capture: imageCaptured and multiSampleInProgress are
                // cleared so the next press is judged anew.
                if (device.IsPressFinger(imageBuffer) == 0) {
                    imageCaptured = false;
                    multiSampleInProgress = false;
                    textToDisplay = getFingerStatusText(currentFinger);

                    newMessage = messageHandler.obtainMessage(MSG_STATUS_TEXT,
                            0, 0, textToDisplay);

                } else {
                    // A finger still down after a capture keeps all buttons locked and shows a
                    // wait message.
                    disableFingerButtons();
                    textToDisplay = getResources().getString(R.string.tcap_fingerprint_wait_for_screen_update);
                    newMessage = messageHandler.obtainMessage(MSG_STATUS_TEXT,
                            0, 0, textToDisplay);

                }
                messageHandler.sendMessage(newMessage);

            }
        }
    }

    private boolean openDevice() {
        // A handle of 0 from open is treated as failure.
        deviceHandle = device.open();

        if (deviceHandle == 0) {
            logger.info("OPEN_DEVICE(): unsuccessful");
            return false;
        } else {
            logger.info("OPEN_DEVICE(): successful");
            return true;
        }

    }

    /**
     * Handles a finger button: all buttons except the chosen one are enabled, sampling is reset,
     * and a captured finger goes through the retake dialog instead of starting directly.
     */
    private void selectFinger(int buttonIndex) {
        final int index = buttonIndex;
        disableFingerButton(index);

        sampleIndex = 1;
        multiSampleInProgress = false;
        bestSampleScore = 0;

        if (fingerCaptured[index]) {
            retakePending = true;
            showRecaptureDialog(index);
        } else {
            // The previous polling loop was stopped by onClick; the 800 ms delay exceeds its 100
            // ms sleep, so the old thread exits before startFingerprintCapture sets captureActive
            // true again.
            captureActive = false;
            retakePending = false;
            currentFinger = index;
            captureIndex = index;
            statusText.setText(getFingerStatusText(index));

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startFingerprintCapture();
                }
            }, 800);

            refreshFingerImages(currentFinger);
        }
    }


    /**
     * Runs on the main thread from MSG_SHOW_IMAGE; zero width or height is ignored before any
     * state changes.
     */
    private void displayFingerImage(final byte[] image, final int imageWidth,
                                    final int imageHeight) {

        if(imageWidth == 0) return;
        if(imageHeight == 0) return;
        // mark the current finger as captured
        fingerCaptured[currentFinger] = true;
        storeFingerprint();
        // An index of -1 matches no finger, so this enables all four finger buttons and confirm
        // when data exists.
        disableFingerButton(-1);

        // convert the grey-level image into RGB pixels
        int size = imageWidth * imageHeight;
        int[] colorImage = new int[size];

        // Each unsigned grey byte becomes an equal-RGB pixel; for example byte -56 masked with
        // 0xff is 200, giving Color.rgb(200, 200, 200). A null image produces an all-black bitmap
        // of the given size.
        for (int i = 0; i < size; ++i) {
            int greyLevel;
            if (image != null) {
                greyLevel = (int) image[i] & 0x000000ff;
            } else {
                greyLevel = 0;
            }
            colorImage[i] = Color.rgb(greyLevel, greyLevel, greyLevel);
        }
        final Bitmap bitmap = Bitmap.createBitmap(colorImage, imageWidth,
                imageHeight, Bitmap.Config.RGB_565);
        // Already on the main thread here, so runOnUiThread runs this block immediately.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                fingerprintImage.setImageBitmap(bitmap);
                //判断是否还有手印需要保存
                if (!retakePending
                        && ((!fingerCaptured[0]) || (!fingerCaptured[1]) || (!fingerCaptured[2]) || (!fingerCaptured[3]))) {
                    // Advances to the lowest-numbered missing finger unless a retake dialog is
                    // pending.
                    advanceToNextFinger();
                } else if (fingerCaptured[0] && fingerCaptured[1] && fingerCaptured[2] && fingerCaptured[3]) {
                    statusText.setText(R.string.tcap_fingerprint_capture_success);
                    enableFingerButtons();
                    markButtonReady();
                    if (uiHandler != null) {
                        uiHandler.removeCallbacksAndMessages(null);
                    }
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fingerprintImage.setImageBitmap(null);
                        }
                    }, 800);
                }
                // Turns the just-captured finger's icon green and enables confirm on the first
                // stored fingerprint.
                markButtonReady();
            }
        });
    }


    //初始化捕捉设备
    private void initDeviceAfterDelay() {
        // Device setup waits 5 seconds, then the device object is created on the timer thread and
        // opened on a new thread so the open call does not block the UI.
        TimerTask timeoutTimerTask = new TimerTask() {

            @Override
            public void run() {
                device = new LAPI(TazpadFingerprintCaptureActivity.this);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        boolean opened = openDevice();
                        if (opened) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            // After a successful open the first polling loop starts 800 ms later
                            // via retryTimer.
                            scheduleCaptureRestart();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                            // A failed open shuts down, returns RESULT_CANCELED and closes the
                            // activity.
                            scheduleDeviceShutdown();
                            Intent returnIntent = new Intent();
                            setResult(RESULT_CANCELED, returnIntent);
                            finish();
                        }
                    }
                }).start();
            }
        };

        timeoutTimer = new Timer();
        timeoutTimer.schedule(timeoutTimerTask, 5000);
    }

    //多线程方式
    private synchronized void startFingerprintCapture() {
        // Cancels pending delayed switches so an automatic advance cannot start a second loop on
        // top of this one.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        // No new capture starts once the user has pressed back, confirmed or used the home action.
        if (backPressed || confirmPressed || exitRequested) return;
        logger.info("captureFingerprint(): entered");
        // highlight the selected finger
        updateFingerImage(currentFinger);
        captureActive = true;
        /** disable all button to allow only the scanner to be used */
        disableFingerButtons();

        // The loop polls every 100 ms until captureActive is cleared, either by an accepted image,
        // a device error, a button click or shutdown.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (captureActive) {
                    if (!backPressed && !confirmPressed && !exitRequested) {
                        pollFingerImage();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        logger.info("captureFingerprint(): " + e);
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Schedules capture of the first uncaptured finger 800 ms after the current image is shown;
     * for example with state {true, false, true, false} it picks index 1, the left index finger.
     */
    private void advanceToNextFinger() {
        for (int i = 0; i < 4; i++) {
            if (!fingerCaptured[i]) {
                if (uiHandler != null) {
                    uiHandler.removeCallbacksAndMessages(null);
                }
                final int next = i;
                // Earlier pending switches were removed above, so only this one remains; it
                // updates the current finger, clears the preview, shows the prompt and restarts
                // polling.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureIndex = next;
                        currentFinger = captureIndex;

                        fingerprintImage.setImageBitmap(null);
                        String text = getFingerStatusText(currentFinger);
                        Message newMessage = messageHandler
                                .obtainMessage(
                                         MSG_STATUS_TEXT, 0, 0,
                                        text);
                        messageHandler.sendMessage(newMessage);
                        captureActive = true;
                        startFingerprintCapture();
                    }
                }, 800);
                break;
            }

        }
    }

    /**
     * Highlights the finger stored in currentFinger, not the argument, and clears its finger image
     * while it is being captured.
     */
    private void updateFingerImage(int num) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (currentFinger == 2) {
                    rightThumbButton
                            .setImageResource(R.drawable.right_thumb_button_selected);
                    rightThumbImage.setImageResource(R.drawable.transparent);
                } else if (currentFinger == 3) {
                    rightIndexButton
                            .setImageResource(R.drawable.right_index_button_selected);
                    rightIndexImage.setImageResource(R.drawable.transparent);
                } else if (currentFinger == 0) {
                    leftThumbButton
                            .setImageResource(R.drawable.left_thumb_button_selected);
                    leftThumbImage.setImageResource(R.drawable.transparent);
                } else if (currentFinger == 1) {
                    leftIndexButton
                            .setImageResource(R.drawable.left_index_button_selected);
                    leftIndexImage.setImageResource(R.drawable.transparent);
                }
            }
        });
    }

    /**
     * Returns the plain finger name used in the retake question; indexes outside 0..3 give null.
     */
    private String getFingerPromptText(int fingerNum) {
        String text = null;
        if (fingerNum == 2) {
            text = getResources().getString(R.string.tcap_fingerprint_right_thumb);
        } else if (fingerNum == 3) {
            text = getResources().getString(R.string.tcap_fingerprint_right_index);
        } else if (fingerNum == 0) {
            text = getResources().getString(R.string.tcap_fingerprint_left_thumb);
        } else if (fingerNum == 1) {
            text = getResources().getString(R.string.tcap_fingerprint_left_index);
        }
        return text;
    }

    /**
     * Returns the heading-style prompt for a finger index shown in the status text; indexes
     * outside 0..3 give null.
     */
    private String getFingerStatusText(int fingerNum) {
        String text = null;
        if (fingerNum == 2) {
            text = getResources().getString(R.string.tcap_fingerprint_right_thumb_title);
        } else if (fingerNum == 3) {
            text = getResources().getString(R.string.tcap_fingerprint_right_index_title);
        } else if (fingerNum == 0) {
            text = getResources().getString(R.string.tcap_fingerprint_left_thumb_title);
        } else if (fingerNum == 1) {
            text = getResources().getString(R.string.tcap_fingerprint_left_index_title);
        }
        return text;
    }

    /**
     * Asks whether to retake an already captured finger; the dialog cannot be dismissed without
     * choosing an option.
     */
    private void showRecaptureDialog(int fingerNum) {
        final int finger = fingerNum;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getResources().getString(R.string.tcap_fingerprint_capture_quetion), getFingerPromptText(fingerNum)));
        builder.setCancelable(false);
        String retakeLabel = getResources().getString(R.string.tcap_fingerprint_retake);
        String cancelLabel = getResources().getString(R.string.tcap_fingerprint_cancel);
        builder.setPositiveButton(retakeLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retake drops the stored image and its quality label, restarts polling
                        // for this finger and marks it uncaptured before redrawing the icons.
                        dialog.cancel();
                        currentFinger = finger;
                        retakePending = false;
                        captureActive = true;
                        captureIndex = captureIndex - 1;
                        removeFingerprint(currentFinger);
                        clearFingerLabel(currentFinger);
                        startFingerprintCapture();
                        fingerCaptured[currentFinger] = false;
                        refreshFingerImages(currentFinger);
                    }
                });
        builder.setNegativeButton(cancelLabel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel keeps the stored image and resumes polling only if some finger is
                        // still missing.
                        dialog.cancel();
                        retakePending = false;
                        if (!fingerCaptured[0] || !fingerCaptured[1] || !fingerCaptured[2] || !fingerCaptured[3]) {
                            startFingerprintCapture();
                        }
                        disableFingerButton(-1);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Removes the entry whose fingerID matches this finger; at most one exists because
     * storeFingerprint updates an existing entry instead of adding another.
     */
    private void removeFingerprint(int fingerNum) {
        int fingerId = fingerIds[fingerNum];
        for (int i = 0; i < fingerprints.size(); i++) {
            FingerprintData fingerprint = fingerprints.get(i);
            if (fingerprint.fingerID == fingerId) {
                fingerprints.remove(i);
                // Once the list is empty the confirm button is disabled, so an empty result cannot
                // be returned.
                if (fingerprints.size() == 0) {
                    hasFingerprints = false;
                    confirmButton.setEnabled(false);
                }
                break;
            }
        }
    }
    //标记有数据需要保存，并且更新标签
    private void markButtonReady() {
        // The first call turns on the confirm button; every call turns the current finger's icon
        // green.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (!hasFingerprints) {
                    hasFingerprints = true;
                    confirmButton
                            .setBackgroundResource(R.drawable.bottom_button_def_bg);

                    if (!confirmButton.isEnabled()) {
                        confirmButton.setEnabled(true);
                    }
                }
                if (currentFinger == 2) {
                    rightThumbButton
                            .setImageResource(R.drawable.right_thumb_button_selected_green);
                    rightThumbImage.setImageResource(R.drawable.finger_image);
                } else if (currentFinger == 3) {
                    rightIndexButton
                            .setImageResource(R.drawable.right_index_button_selected_green);
                    rightIndexImage.setImageResource(R.drawable.finger_image);
                } else if (currentFinger == 0) {
                    leftThumbButton
                            .setImageResource(R.drawable.left_thumb_button_selected_green);
                    leftThumbImage.setImageResource(R.drawable.finger_image);
                } else if (currentFinger == 1) {
                    leftIndexButton
                            .setImageResource(R.drawable.left_index_button_selected_green);
                    leftIndexImage.setImageResource(R.drawable.finger_image);
                }

            }
        });
    }

    /**
     * Encrypts the current image and either replaces the data and score of this finger's existing
     * entry or appends a new one, so a retake never duplicates a fingerID.
     */
    private void storeFingerprint() {
        byte[] encryptedImage = encodeImageTemplate();       //获取加密文件
        boolean isUpdated = updateExistingFingerprint(encryptedImage);
        if (isUpdated) {
            Log.d("tcap", "Data updated");
        } else {
            FingerprintData fingerprint = new FingerprintData();
            fingerprint.fingerID = fingerIds[currentFinger];
            fingerprint.fingerprintData = encryptedImage;
            fingerprint.fingerprintImageScore = fingerprintQuality;
            fingerprints.add(fingerprint);
            updateFingerLabel(currentFinger);
        }

    }

    /**
     * Returns true after updating the entry for the current finger's ID; false means no entry
     * exists yet.
     */
    private boolean updateExistingFingerprint(byte[] fingerprintData) {
        for (int i = 0; i < fingerprints.size(); i++) {
            if (fingerprints.get(i).fingerID == fingerIds[currentFinger]) {
                FingerprintData data = fingerprints.get(i);
                data.fingerprintData = fingerprintData;
                data.fingerprintImageScore = fingerprintQuality;
                updateFingerLabel(currentFinger);
                return true;
            }
        }

        return false;
    }
    //刷新图片图标
    private void refreshFingerImages(int currentFingerNum) {
        final int finger = currentFingerNum;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                rightThumbButton
                        .setImageResource(R.drawable.right_thumb_button_selected);
                rightIndexButton
                        .setImageResource(R.drawable.right_index_button_selected);
                leftThumbButton
                        .setImageResource(R.drawable.left_thumb_button_selected);
                leftIndexButton
                        .setImageResource(R.drawable.left_index_button_selected);

                rightThumbImage.setImageBitmap(null);
                leftThumbImage.setImageBitmap(null);
                rightIndexImage.setImageBitmap(null);
                leftIndexImage.setImageBitmap(null);

                for (int i = 0; i < 4; i++) {
                    if (i == 2 && fingerCaptured[i]) {
                        rightThumbButton
                                .setImageResource(R.drawable.right_thumb_button_selected_green);
                        rightThumbImage.setImageResource(R.drawable.finger_image);
                    } else if (i == 3 && fingerCaptured[i]) {
                        rightIndexButton
                                .setImageResource(R.drawable.right_index_button_selected_green);
                        rightIndexImage.setImageResource(R.drawable.finger_image);
                    } else if (i == 0 && fingerCaptured[i]) {
                        leftThumbButton
                                .setImageResource(R.drawable.left_thumb_button_selected_green);
                        leftThumbImage.setImageResource(R.drawable.finger_image);
                    } else if (i == 1 && fingerCaptured[i]) {
                        leftIndexButton
                                .setImageResource(R.drawable.left_index_button_selected_green);
                        leftIndexImage.setImageResource(R.drawable.finger_image);
                    }
                }
                if (finger == 2) {
                    rightThumbButton
                            .setImageResource(R.drawable.right_thumb_button_selected);
                    rightThumbImage.setImageResource(R.drawable.transparent);
                } else if (finger == 3) {
                    rightIndexButton
                            .setImageResource(R.drawable.right_index_button_selected);
                    rightIndexImage.setImageResource(R.drawable.transparent);
                } else if (finger == 0) {
                    leftThumbButton
                            .setImageResource(R.drawable.left_thumb_button_selected);
                    leftThumbImage.setImageResource(R.drawable.transparent);
                } else if (finger == 1) {
                    leftIndexButton
                            .setImageResource(R.drawable.left_index_button_selected);
                    leftIndexImage.setImageResource(R.drawable.transparent);
                }
            }
        });
    }

    private void resetStatusTextColor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setTextColor(Color.BLACK);
            }
        });
    }

    private void setStatusTextErrorColor() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setTextColor(Color.RED);
            }
        });
    }

    /**
     * Renders the score in Bengali digits when the language is "bn", one digit per character; for
     * example 72 becomes bengaliDigits[7] followed by bengaliDigits[2]. Other languages get the
     * plain decimal string.
     */
    private String formatQuality(int imageQuality) {
        String qualityText = "";

        if (language != null && language.equals("bn")) {
            String strText = String.valueOf(imageQuality);
            for (int i = 0; i < strText.length(); i++) {
                int segt = strText.charAt(i) - '0';
                qualityText += bengaliDigits[segt];
            }
        } else {
            qualityText = String.valueOf(imageQuality);
        }
        return qualityText;

    }

    /**
     * Locks every finger button and confirm, used while the scanner is in control.
     */
    private void disableFingerButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rightThumbButton.setEnabled(false);
                rightIndexButton.setEnabled(false);
                leftThumbButton.setEnabled(false);
                leftIndexButton.setEnabled(false);

                if (confirmButton.isEnabled()) {
                    confirmButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Unlocks every finger button and confirm, used when all four fingers are captured.
     */
    private void enableFingerButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rightThumbButton.setEnabled(true);
                rightIndexButton.setEnabled(true);
                leftThumbButton.setEnabled(true);
                leftIndexButton.setEnabled(true);

                if (!confirmButton.isEnabled()) {
                    confirmButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Enables every finger button except the given index, and confirm only when data exists; -1 or
     * any index outside 0..3 leaves all four enabled.
     */
    private void disableFingerButton(int fingerNum) {
        final int finger = fingerNum;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rightThumbButton.setEnabled(true);
                rightIndexButton.setEnabled(true);
                leftThumbButton.setEnabled(true);
                leftIndexButton.setEnabled(true);

                if (hasFingerprints && !confirmButton.isEnabled()) {
                    confirmButton.setEnabled(true);
                }

                if (finger == 2) {
                    rightThumbButton.setEnabled(false);
                } else if (finger == 3) {
                    rightIndexButton.setEnabled(false);
                } else if (finger == 0) {
                    leftThumbButton.setEnabled(false);
                } else if (finger == 1) {
                    leftIndexButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Shows the finger's stored score in black when it meets the threshold and in red otherwise;
     * with threshold 30 a multi-sample result of 25 is shown red.
     */
    private void updateFingerLabel(int currentFingerNum) {
        if (currentFingerNum == 2) {
            if (fingerprintQuality >= qualityThreshold) {
                rightThumbLabel.setTextColor(Color.BLACK);
            } else {
                rightThumbLabel.setTextColor(Color.RED);
            }
            rightThumbLabel.setText(formatQuality(fingerprintQuality));
        } else if (currentFingerNum == 3) {
            if (fingerprintQuality >= qualityThreshold) {
                rightIndexLabel.setTextColor(Color.BLACK);
            } else {
                rightIndexLabel.setTextColor(Color.RED);
            }
            rightIndexLabel.setText(formatQuality(fingerprintQuality));
        } else if (currentFingerNum == 0) {
            if (fingerprintQuality >= qualityThreshold) {
                leftThumbLabel.setTextColor(Color.BLACK);
            } else {
                leftThumbLabel.setTextColor(Color.RED);
            }
            leftThumbLabel.setText(formatQuality(fingerprintQuality));
        } else if (currentFingerNum == 1) {
            if (fingerprintQuality >= qualityThreshold) {
                leftIndexLabel.setTextColor(Color.BLACK);
            } else {
                leftIndexLabel.setTextColor(Color.RED);
            }
            leftIndexLabel.setText(formatQuality(fingerprintQuality));
        }
    }

    //清理标签
    private void clearFingerLabel(int currentFingerNum) {
        if (currentFingerNum == 2) {
            rightThumbLabel.setTextColor(Color.BLACK);
            rightThumbLabel.setText("");
        } else if (currentFingerNum == 3) {
            rightIndexLabel.setTextColor(Color.BLACK);
            rightIndexLabel.setText("");

        } else if (currentFingerNum == 0) {
            leftThumbLabel.setTextColor(Color.BLACK);
            leftThumbLabel.setText("");
        } else if (currentFingerNum == 1) {
            leftIndexLabel.setTextColor(Color.BLACK);
            leftIndexLabel.setText("");
        }
    }

    /**
     * Returns the collected list under FINGERPRINT_DATA with RESULT_OK after starting device
     * shutdown.
     */
    private void finishWithResult() {
        scheduleDeviceShutdown();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("FINGERPRINT_DATA",
                fingerprints);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    //退出键
    private void scheduleDeviceShutdown() {
        captureActive = false;
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        // cancel pending timers
        if (timeoutTimer != null) {
            // Cancelling these timers stops device initialisation or the first capture start from
            // running after exit, if they have not fired yet.
            timeoutTimer.cancel();
        }
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                closeVoltage();
                closeDevice();
                if (device != null) {
                    device.reset();
                }
            }
        };
        new Timer().schedule(timerTask, 200);
    }

    /**
     * Starts the first polling loop 800 ms after a successful open, off the UI thread.
     */
    private void scheduleCaptureRestart() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                startFingerprintCapture();
            }
        };
        retryTimer = new Timer();
        retryTimer.schedule(timerTask, 800);
    }


    @Override
    public void onBackPressed() {
        // Pending delayed switches are cancelled even when the press is otherwise ignored.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        logger.info("onBackPressed(): Back key pressed");
        /* avoid downline application access once device was removed */
        if (backPressed) return;

        /* avoid multiple access on scheduleDeviceShutdown */
        if (device != null) {
            logger.info("onBackPressed(): Back key pressed called once");
            backPressed = true;
            captureActive = false;
            scheduleDeviceShutdown();
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow runs the same cancel-and-shutdown sequence as back, guarded by
        // exitRequested so it happens once.
        if (item.getItemId() == android.R.id.home) {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }
            /* avoid multiple access */
            if (!exitRequested) {
                exitRequested = true;
                scheduleDeviceShutdown();
                captureActive = false;
                Intent returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads one character from the control file; any failure is logged and capture setup
     * continues.
     */
    private void openVoltage(){
        try{
            FileReader reader = new FileReader(voltageControlFile);
            reader.read();
            reader.close();
        } catch (Exception ex) {
            logger.info("openVoltage(): successful");
            Log.e("hm71", "scanner--open--write error");
        }
    }

    /**
     * Writes "1" to the control file during shutdown; any failure is logged and the shutdown
     * continues with closing the device.
     */
    private void closeVoltage(){
        try {
            FileWriter writer = new FileWriter(voltageControlFile);   //присоединились к файлу
            writer.write("1");                         //записали в текст для закрытия напряжения
            writer.close();                             //закрыли доступ
        } catch (Exception ex) {
            logger.info("closeVoltage(): Error in closing voltage");
            Log.e("hm71", "scanner--close---write error");
        }
    }
}
