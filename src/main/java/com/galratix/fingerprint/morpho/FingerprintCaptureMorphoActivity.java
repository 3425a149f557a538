/*
 * Runs a four-finger capture session on a Morpho scanner for the right thumb, right index, left
 * thumb and left index, and returns the captures as a list of encrypted WSQ records. onCreate
 * reads the intent extras, sets the locale, wires the views and starts a MorphoScannerController
 * that reports back through onStatus (status strings and quality scores) and onImage (raw pixels).
 * Each image is encoded, encrypted and stored under its slot's finger ID, and captureInSequence
 * then moves to the next uncaptured slot. Finger buttons pick a slot or offer a recapture, and
 * Done returns the list. All delayed steps share one Handler and the exit flags, and every cancel
 * first clears the connected flag in the SdkConfig singleton.
 */
package com.galratix.fingerprint.morpho;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

import com.galratix.fingerprint.R;
import com.galratix.fingerprint.ScannerDetectionActivity;
import com.galratix.fingerprint.common.ScanCallback;
import com.galratix.helper.FingerprintData;
import com.galratix.util.ImageUtil;
import com.galratix.util.LogFactory;
import com.galratix.util.StreamCrypto;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FingerprintCaptureMorphoActivity extends AppCompatActivity implements ScanCallback, View.OnClickListener {

    public static boolean scannerReady = false;

    static final int requestCode = 1;

    private MorphoScannerController scanner;

    /**
     * Set true as soon as an image arrives. It is cleared on no-finger, on either dialog answer,
     * on exit and on pause. While it is true, onStatus skips the good-quality message for later
     * scores.
     */
    public static volatile boolean capturing = false;
    /**
     * The last score parsed from an "Image quality: N" status. addFingerprintDataToList stores
     * whatever value is here when the next image arrives, capped at 100.
     */
    public static int currentScore = 0;

    private ImageView fingerprintImage;

    private TextView statusText;
    private Bitmap fingerprintBitmap;

    private ImageButton leftThumbButton;
    private ImageButton leftIndexButton;
    private ImageButton rightThumbButton;
    private ImageButton rightIndexButton;
    private Button doneButton;
    private ImageView leftThumbImage;
    private ImageView rightThumbImage;
    private ImageView leftIndexImage;
    private ImageView rightIndexImage;

    private TextView rightThumbScore;
    private TextView leftThumbScore;
    private TextView rightIndexScore;
    private TextView leftIndexScore;

    /**
     * Comes from the intent extra and must be at least 20. It is the threshold for red or black
     * score labels and for choosing the low-quality or good-quality message.
     */
    private int minQuality;
    /**
     * Raw pixels of the latest capture. onImage fills this field and the two dimension fields
     * before getEncryptedWsqData reads them.
     */
    private byte[] imageData;
    /**
     * The "T" intent extra. It is passed as the third argument of StreamCrypto.encrypt for every
     * capture.
     */
    private byte[] templateData;
    private int imageWidth;
    private int imageHeight;

    private int lastSelectedIndex = 0;

    /**
     * Holds at most one entry per finger ID, because checkIfDataExistsThenUpdate replaces an
     * existing entry instead of adding a second one. It is returned as the "FINGERPRINT_DATA"
     * extra.
     */
    private ArrayList<FingerprintData> fingerprintList;

    /**
     * Slot being captured, from 0 to 3. Every index switch in this class uses 0 = right thumb, 1 =
     * right index, 2 = left thumb, 3 = left index.
     */
    private int currentFingerIndex;

    // finger slot full size = 4
    private String[] fingerNames = {"Right Thumb", "Right Index", "Left Thumb", "Left Index"};
    /**
     * Parallel to the slot indices, giving the fingerID stored for each slot. For example, slot 2
     * (left thumb) stores fingerID 1.
     */
    private int[] fingerIds = {6, 7, 1, 2};
    /**
     * Marks which slots hold a capture, using the same indexing as fingerIds. A recapture sets a
     * slot back to false.
     */
    private boolean[] fingerCaptured = new boolean[4];
    /**
     * Becomes true only on the "connected" status. onPause and onResume cancel or restart capture
     * only once it is set.
     */
    private boolean scannerConnected = false;

    /**
     * Set when the user taps an already captured slot. While it stays true, onImage does not chain
     * to the next slot. Either dialog answer clears it.
     */
    private boolean recaptureRequested = false;


    public static boolean autoCapture = true;

    /**
     * True once any capture has been stored. It gates the Done button and is cleared when the list
     * empties or the result is submitted.
     */
    private boolean canSubmit = false;

    Logger logger = LogFactory.getLogger(FingerprintCaptureMorphoActivity.class);
    private String language = "en";

    /**
     * Indexed by decimal digit value. formatScore uses it to render scores in Bengali.
     */
    private String[] bengaliDigits = {"০", "১", "২", "৩", "৪", "৫", "৬", "৭", "৮", "৯"};

    /**
     * The three exit flags below are read by every delayed capture task when it runs. Once any of
     * them is set, no new capture is started.
     */
    private boolean homeExitRequested = false;
    private boolean backExitRequested = false;
    private boolean resultSubmitted = false;

    /**
     * Keeps a second recapture dialog from opening while one is already showing. Both dialog
     * buttons reset it.
     */
    private boolean recaptureInProgress = false;

    /**
     * Set in onPause and cleared in onResume. While it is set, onImage does not schedule the next
     * slot.
     */
    private boolean paused = false;

    /**
     * One handler shared by every delayed step. removeCallbacksAndMessages(null) drops all pending
     * tasks, so scheduling a new step also cancels any earlier one that has not run yet.
     */
    final Handler handler = new Handler();



    /**
     * Reapplies the Bengali locale after a configuration change so that strings stay in Bengali.
     * Only the "bn" case is handled here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(language != null && language.equals("bn")){
            Locale locale = new Locale("bn");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras may be absent. Every language check is null-guarded, and a null language
        // falls back to English.
        language = getIntent().getStringExtra("LANGUAGE");
        templateData = getIntent().getByteArrayExtra("T");

        // The locale is set before setContentView so that the inflated layout and later getString
        // calls use the chosen language.
        if(language != null && language.equals("bn")){
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            conf.locale = new Locale ("bn");
            res.updateConfiguration(conf, dm);
        } else{
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            conf.locale = new Locale ("en");
            res.updateConfiguration(conf, dm);
        }

        setContentView(R.layout.activity_fingerprint_capture_morpho);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The support action bar shows Up and Home. The Home item handled in
        // onOptionsItemSelected is android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Keeps the screen on for as long as this window shows, so it does not time out during
        // capture.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fingerprintList = new ArrayList<>();

        statusText = findViewById(R.id.txt);
        fingerprintImage = findViewById(R.id.portraitImage);

        leftThumbButton = findViewById(R.id.ibLeftThumb);
        leftIndexButton = findViewById(R.id.ibLeftIndex);
        rightThumbButton = findViewById(R.id.ibRightThumb);
        rightIndexButton = findViewById(R.id.ibRightIndex);

        leftThumbButton.setOnClickListener(this);
        leftIndexButton.setOnClickListener(this);
        rightThumbButton.setOnClickListener(this);
        rightIndexButton.setOnClickListener(this);

        leftThumbImage = findViewById(R.id.leftThumb);
        rightThumbImage = findViewById(R.id.rightThumb);
        leftIndexImage = findViewById(R.id.leftIndex);
        rightIndexImage = findViewById(R.id.rightIndex);

        rightThumbScore = findViewById(R.id.tvRightThumbScore);
        leftThumbScore = findViewById(R.id.tvLeftThumbScore);
        rightIndexScore = findViewById(R.id.tvRightIndexScore);
        leftIndexScore = findViewById(R.id.tvLeftIndexScore);

        doneButton = findViewById(R.id.bDone);
        doneButton.setOnClickListener(this);
        // Stays disabled until setDoneImage enables it after the first stored capture.
        doneButton.setEnabled(false);

        minQuality = getIntent().getIntExtra(ScannerDetectionActivity.EXTRA_MIN_QUALITY_SCORE, 0);
        // If the extra is missing, minQuality is 0 and this branch runs. finish() does not return
        // from onCreate, so the scanner below is still created and initialized.
        if (minQuality < 20) {
            Toast.makeText(this, "For Morpho, min quality score must greater than 19",
                    Toast.LENGTH_SHORT).show();

            finish();
        }

        // The controller calls back into onStatus and onImage on this activity.
        scanner = new MorphoScannerController();
        scanner.setCallback(this);
        scanner.initialize(this, minQuality);

        // Capture starts at slot 0, the right thumb.
        currentFingerIndex = lastSelectedIndex;
    }

    /**
     * WSQ-encodes the raw image using the dimensions that onImage stored, then encrypts the
     * result. Call it only after those fields are set.
     */
    private byte[] getEncryptedWsqData() {
        logger.info("Entered: ConverToWSQAndGetEncryptedData()");

        byte[] data = ImageUtil.encodeWsq(imageData, imageWidth, imageHeight);

        // The WSQ bytes are passed through StreamCrypto.encrypt together with the "T" extra read
        // in onCreate. The returned bytes are what gets stored in the list.
        data = StreamCrypto.encrypt(this, data, templateData);

        logger.info("leave: ConverToWSQAndGetEncryptedData()");
        return data;
    }

    /**
     * Stores the latest capture under the current slot's finger ID, either replacing an existing
     * entry or appending a new one. It also shows the score on that slot's label.
     */
    private void addFingerprintDataToList() {
        logger.info("Entered: addFingerprintdataToList()");

        // This local variable shadows the field. It holds the encrypted bytes, while the field
        // keeps the raw pixels that onImage later turns into the preview bitmap.
        byte[] imageData = getEncryptedWsqData();

        // Returns true after updating an existing entry with the same finger ID in place, which
        // keeps one entry per finger.
        if (!checkIfDataExistsThenUpdate(imageData)) {
            FingerprintData fingerprint = new FingerprintData();

            // For example, currentFingerIndex 1 (right index) stores fingerID 7.
            fingerprint.fingerID = fingerIds[currentFingerIndex];
            fingerprint.fingerprintData = imageData;

            // Scores are clamped to 100 before they are stored or shown. The same clamp appears in
            // checkIfDataExistsThenUpdate.
            if(currentScore > 100) {
                currentScore = 100;
            }

            fingerprint.fingerprintImageScore = currentScore;
            fingerprintList.add(fingerprint);
            setScoreValue(currentFingerIndex);
        }
        else {
            Log.d("tcap", "Data updated");
        }

        logger.info("leave: addFingerprintdataToList()");
    }

    /**
     * Cancels any capture in progress and drops pending tasks. It then clears the preview, marks
     * the slot as current and starts a new capture for currentFingerIndex.
     */
    private void captureFingerprint() {
        logger.info("Entered: captureFingerprint()");

        // Clearing the SdkConfig connected flag before cancelCapturing is repeated at every cancel
        // in this class.
        SdkConfig.getInstance().setConnected(false);
        scanner.cancelCapturing();

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        fingerprintImage.setImageBitmap(null);

        // placeCurrentFingerImage reads the currentFingerIndex field, so that field must already
        // name the slot to capture.
        placeCurrentFingerImage(currentFingerIndex);

        scanner.startCapture();

        logger.info("leave: captureFingerprint()");
    }


    /**
     * Finds the lowest slot not yet captured and schedules its capture 800 ms later, then stops
     * looking. For example, with fingerCaptured {true, true, false, false} it picks slot 2, the
     * left thumb. If all four are captured, nothing is posted.
     */
    private void captureInSequence() {
        logger.info("Entered: captureInSequence()");

        for (int i = 0; i < 4; i++) {
            if (fingerCaptured[i] == true) continue;

                if(handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                SdkConfig.getInstance().setConnected(false);
                scanner.cancelCapturing();

                final int index = i;
                // The slot index and the exit flags are read when the task runs, not when it is
                // posted. A back or home press during the delay therefore still stops the capture.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastSelectedIndex = index;
                        currentFingerIndex = lastSelectedIndex;

                        fingerprintImage.setImageBitmap(null);
                        SdkConfig.getInstance().setConnected(false);
                        scanner.cancelCapturing();

                        if( homeExitRequested == false && backExitRequested == false && resultSubmitted == false) {
                            captureFingerprint();
                        }

                    }
                }, 800);

            break;
        }

        logger.info("leave: captureInSequence()");
    }


    /**
     * The color change is posted through runOnUiThread so it can be called from a non-UI callback.
     * setStatusTextRed below works the same way.
     */
    private void setStatusTextBlack() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setTextColor(Color.BLACK);
            }
        });

    }

    private void setStatusTextRed() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setTextColor(Color.RED);
            }
        });

    }

    /**
     * Searches the list linearly for an entry whose fingerID matches the current slot. On the
     * first match it overwrites the data and score, refreshes the label and returns true. It
     * returns false when no entry matches, including when the list is empty.
     */
    private boolean checkIfDataExistsThenUpdate(byte[] imageData) {
        logger.info("Entered: checkIfDataExistsThenUpdate()");

        for (int i = 0; i < fingerprintList.size(); i++) {
            if (fingerprintList.get(i).fingerID == fingerIds[currentFingerIndex]) {
                FingerprintData fingerprint = fingerprintList.get(i);
                fingerprint.fingerprintData = imageData;

                if(currentScore > 100) {
                    currentScore = 100;
                }

                fingerprint.fingerprintImageScore = currentScore;

                setScoreValue(currentFingerIndex);

                return true;
            }
        }

        logger.info("leave: checkIfDataExistsThenUpdate()");
        return false;
    }

    /**
     * Blanks the score label of a slot and resets its color to black. An index outside 0 to 3 does
     * nothing.
     */
    private void clearScoreValue(int index) {
        logger.info("Entered: clearScoreValue()");

        if (index == 2) {
            leftThumbScore.setTextColor(Color.BLACK);
            leftThumbScore.setText("");

        } else if (index == 3) {
            leftIndexScore.setTextColor(Color.BLACK);
            leftIndexScore.setText("");

        } else if (index == 0) {
            rightThumbScore.setTextColor(Color.BLACK);
            rightThumbScore.setText("");

        } else if (index == 1) {
            rightIndexScore.setTextColor(Color.BLACK);
            rightIndexScore.setText("");

        }


        logger.info("leave: clearScoreValue()");
    }



    /**
     * Disables all four finger buttons and Done while a quality or same-finger message is showing,
     * so the user cannot switch slots mid-result.
     */
    private void disableFingerButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                leftThumbButton.setEnabled(false);
                leftIndexButton.setEnabled(false);
                rightThumbButton.setEnabled(false);
                rightIndexButton.setEnabled(false);

                if( doneButton.isEnabled() ) {
                    doneButton.setEnabled(false);
                }
            }
        });
    }
    /**
     * Enables all finger buttons, enables Done only if canSubmit is set, then disables the button
     * for the given slot. An index of -1, as onImage passes, leaves all four enabled.
     */
    private void updateFingerButtons(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                leftThumbButton.setEnabled(true);
                leftIndexButton.setEnabled(true);
                rightThumbButton.setEnabled(true);
                rightIndexButton.setEnabled(true);

                if( canSubmit == true && doneButton.isEnabled() == false ) {
                    doneButton.setEnabled(true);
                }

                if (index == 2) {
                    leftThumbButton.setEnabled(false);

                } else if (index == 3) {
                    leftIndexButton.setEnabled(false);

                } else if (index == 0) {
                    rightThumbButton.setEnabled(false);

                } else if (index == 1) {
                    rightIndexButton.setEnabled(false);

                }

            }
        });
    }



    /**
     * Returns the localized finger name used in the recapture prompt, or null for an index outside
     * 0 to 3.
     */
    private String getFingerName(int index) {
        if (index == 2) {
            return getResources().getString(R.string.left_thumb);
        } else if (index == 3) {
            return getResources().getString(R.string.left_index);
        } else if (index == 0) {
            return getResources().getString(R.string.right_thumb);
        } else if (index == 1) {
            return getResources().getString(R.string.right_index);
        }

        return null;
    }


    private int countCapturedFingers() {
        int count = 0;

        for (int i = 0; i < 4; i++) {
            if (fingerCaptured[i] == true) {
                count++;
            }
        }

        return count;
    }


    /**
     * Returns the lowest uncaptured slot, or -1 when all four are captured.
     */
    private int findNextUncapturedFinger() {
        for (int i = 0; i < 4; i++) {
            if (fingerCaptured[i] == false) {

                return i;
            }
        }

        return -1;
    }

    /**
     * Each decimal digit is turned into a digit value by subtracting '0' and looked up in
     * bengaliDigits. For example, 57 becomes bengaliDigits[5] followed by bengaliDigits[7].
     * Outside Bengali, the plain decimal string is returned.
     */
    private String formatScore(int value) {
        if (language != null && language.equals("bn")) {
            String tempString = String.valueOf(value);
            int d;

            String tempValueString = "";

            for (int i = 0; i < tempString.length(); i++) {
                d = tempString.charAt(i) - '0';

                tempValueString = tempValueString + bengaliDigits[d];
            }

            return tempValueString;
        }

        return String.valueOf(value);
    }

    /**
     * Returns the localized prompt telling the user which finger to place, or null for an index
     * outside 0 to 3.
     */
    private String getFingerPlacementHint(int index) {
        if (index == 2) {
            return getResources().getString(R.string.place_left_thumb);
        } else if (index == 3) {
            return getResources().getString(R.string.place_left_index);
        } else if (index == 0) {
            return getResources().getString(R.string.place_right_thumb);
        } else if (index == 1) {
            return getResources().getString(R.string.place_right_index);
        }

        return null;
    }


    private boolean allFingersCaptured() {
        for (int i = 0; i < 4; i++) {
            if (fingerCaptured[i] == false) {
                return false;
            }
        }

        return true;
    }


    /**
     * Tapping a captured slot opens the recapture dialog. Tapping any other slot selects it, shows
     * its placement hint and schedules its capture after 800 ms.
     */
    private void handleFingerButtonClick(int index) {
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        logger.info("Entered: onClickFingerButton()");

        // if self click - recapture.
        if (fingerCaptured[index] == true) {
            // This flag is set even when a dialog is already open, so onImage stops chaining until
            // the user answers.
            recaptureRequested = true;

            if (recaptureInProgress == false) {
                recaptureInProgress = true;

                showDialogForRecapture(index);

            }
        } else {


            currentFingerIndex = index;
            lastSelectedIndex = index;

            // Disables the selected slot's button so the same slot cannot be requested again while
            // it is being captured.
            updateFingerButtons(index);

            statusText.setText(getFingerPlacementHint(currentFingerIndex));

            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            SdkConfig.getInstance().setConnected(false);
            scanner.cancelCapturing();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SdkConfig.getInstance().setConnected(false);
                    scanner.cancelCapturing();

                    if( homeExitRequested == false && backExitRequested == false && resultSubmitted == false) {
                        captureFingerprint();
                    }
                }
            }, 800);

            // The button images are redrawn right away, while the capture itself waits for the 800
            // ms task.
            resetButtonImage(currentFingerIndex);
        }

        logger.info("leave: onClickFingerButton()");
    }


    /**
     * Sets resultSubmitted first so that no delayed task can start a capture after submission. It
     * then sets RESULT_OK with the list and finishes 200 ms later.
     */
    private void finishWithResult() {
        capturing = false;
        resultSubmitted = true;

        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        Intent intent = new Intent();
        // An ArrayList is passed through the Serializable overload of putExtra, so each
        // FingerprintData element must serialize at runtime.
        intent.putExtra("FINGERPRINT_DATA", fingerprintList);

        setResult(RESULT_OK, intent);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                    finish();
            }
        }, 200);

    }


    /**
     * Restores the plain button drawable and shows the current-finger marker for the slot in
     * currentFingerIndex.
     */
    private void placeCurrentFingerImage(final int index) {
        logger.info("Entered: placeCurrentFingerImage()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFingerIndex == 2) {
                    leftThumbButton.setImageResource(R.drawable.left_thumb);
                    leftThumbImage.setImageResource(R.drawable.fp_status_current);

                } else if (currentFingerIndex == 3) {
                    leftIndexButton.setImageResource(R.drawable.left_index);
                    leftIndexImage.setImageResource(R.drawable.fp_status_current);

                } else if (currentFingerIndex == 0) {
                    rightThumbButton.setImageResource(R.drawable.right_thumb);
                    rightThumbImage.setImageResource(R.drawable.fp_status_current);

                } else if (currentFingerIndex == 1) {
                    rightIndexButton.setImageResource(R.drawable.right_index);
                    rightIndexImage.setImageResource(R.drawable.fp_status_current);
                }
            }
        });



        logger.info("leave: placeCurrentFingerImage()");
    }

    /**
     * Removes the first entry whose fingerID matches the slot. If that leaves the list empty, Done
     * is disabled and canSubmit is cleared, so an empty result cannot be submitted.
     */
    private void removeFingerData(int index) {
        logger.info("Entered: removeFingerData()");

        int fingerId = fingerIds[index];

        for (int i = 0; i < fingerprintList.size(); i++) {
            if (fingerprintList.get(i).fingerID == fingerId) {
                fingerprintList.remove(i);


                if (fingerprintList.size() == 0) {
                    canSubmit = false;
                    doneButton.setEnabled(false);
                }

                break;
            }

        }

        logger.info("leave: removeFingerData()");
    }

    /**
     * Redraws all four slots from fingerCaptured and then marks the given slot as current,
     * overriding its done drawable. For example, with captured {true, false, true, false} and
     * index 1, both thumbs show as done and the right index shows as current.
     */
    private void resetButtonImage(final int index) {
        logger.info("Entered: resetButtonImage()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                leftThumbButton.setImageResource(R.drawable.left_thumb);
                leftIndexButton.setImageResource(R.drawable.left_index);
                rightThumbButton.setImageResource(R.drawable.right_thumb);
                rightIndexButton.setImageResource(R.drawable.right_index);
                leftThumbImage.setImageBitmap(null);
                rightThumbImage.setImageBitmap(null);
                leftIndexImage.setImageBitmap(null);
                rightIndexImage.setImageBitmap(null);

                for (int i = 0; i < 4; i++) {
                    if (i == 2) {
                        if (fingerCaptured[i] == true) {
                            leftThumbButton.setImageResource(R.drawable.left_thumb2);
                            leftThumbImage.setImageResource(R.drawable.fp_status_done2);
                        }
                    } else if (i == 3) {
                        if (fingerCaptured[i] == true) {
                            leftIndexButton.setImageResource(R.drawable.left_index2);
                            leftIndexImage.setImageResource(R.drawable.fp_status_done2);
                        }

                    } else if (i == 0) {
                        if (fingerCaptured[i] == true) {
                            rightThumbButton.setImageResource(R.drawable.right_thumb2);
                            rightThumbImage.setImageResource(R.drawable.fp_status_done2);
                        }

                    } else if (i == 1) {
                        if (fingerCaptured[i] == true) {
                            rightIndexButton.setImageResource(R.drawable.right_index2);
                            rightIndexImage.setImageResource(R.drawable.fp_status_done2);
                        }
                    }
                }

                if (index == 2) {
                    leftThumbButton.setImageResource(R.drawable.left_thumb);
                    leftThumbImage.setImageResource(R.drawable.fp_status_current);

                } else if (index == 3) {
                    leftIndexButton.setImageResource(R.drawable.left_index);
                    leftIndexImage.setImageResource(R.drawable.fp_status_current);

                } else if (index == 0) {
                    rightThumbButton.setImageResource(R.drawable.right_thumb);
                    rightThumbImage.setImageResource(R.drawable.fp_status_current);

                } else if (index == 1) {
                    rightIndexButton.setImageResource(R.drawable.right_index);
                    rightIndexImage.setImageResource(R.drawable.fp_status_current);
                }
            }
        });


        logger.info("leave: resetButtonImage()");
    }


    /**
     * The first call enables Done and switches its background. Every call marks the slot in
     * currentFingerIndex as done, so a single capture is enough to allow submission.
     */
    private void setDoneImage() {


        logger.info("Entered: setDoneImage()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( canSubmit == false ) {
                    canSubmit = true;
                    doneButton.setBackgroundResource(R.drawable.selector_accept_button);
                    if (doneButton.isEnabled() == false) {
                        doneButton.setEnabled(true);
                    }
                }

                if (currentFingerIndex == 2) {
                    leftThumbButton.setImageResource(R.drawable.left_thumb2);
                    leftThumbImage.setImageResource(R.drawable.fp_status_done2);

                } else if (currentFingerIndex == 3) {
                    leftIndexButton.setImageResource(R.drawable.left_index2);
                    leftIndexImage.setImageResource(R.drawable.fp_status_done2);

                } else if (currentFingerIndex == 0) {
                    rightThumbButton.setImageResource(R.drawable.right_thumb2);
                    rightThumbImage.setImageResource(R.drawable.fp_status_done2);

                } else if (currentFingerIndex == 1) {
                    rightIndexButton.setImageResource(R.drawable.right_index2);
                    rightIndexImage.setImageResource(R.drawable.fp_status_done2);
                }
            }
        });

        logger.info("leave: setDoneImage()");
    }


    /**
     * Colors the label by comparing currentScore with minQuality, then shows it in the session
     * language. For example, with minQuality 40, a score of 35 shows in red and 40 shows in black.
     */
    private void setScoreValue(final int index) {
        logger.info("Entered: setScoreValue()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index == 2) {
                    if (currentScore >= minQuality) {
                        leftThumbScore.setTextColor(Color.BLACK);
                    } else {
                        leftThumbScore.setTextColor(Color.RED);
                    }

                    leftThumbScore.setText(formatScore(currentScore));

                } else if (index == 3) {
                    if (currentScore >= minQuality) {
                        leftIndexScore.setTextColor(Color.BLACK);
                    } else {
                        leftIndexScore.setTextColor(Color.RED);
                    }

                    leftIndexScore.setText(formatScore(currentScore));

                } else if (index == 0) {
                    if (currentScore >= minQuality) {
                        rightThumbScore.setTextColor(Color.BLACK);
                    } else {
                        rightThumbScore.setTextColor(Color.RED);
                    }

                    rightThumbScore.setText(formatScore(currentScore));

                } else if (index == 1) {
                    if (currentScore >= minQuality) {
                        rightIndexScore.setTextColor(Color.BLACK);
                    } else {
                        rightIndexScore.setTextColor(Color.RED);
                    }

                    rightIndexScore.setText(formatScore(currentScore));
                }
            }
        });


        logger.info("leave: setScoreValue()");
    }


    /**
     * Builds a dialog the user cannot dismiss, so one of the two buttons always runs. Yes discards
     * the slot and captures it again. No resumes capture unless all four slots are already filled.
     */
    private void showDialogForRecapture(final int fingerIndex) {
        logger.info("Entered: showDialogForRecapture()");

        AlertDialog.Builder builderInner = new AlertDialog.Builder(this);
        builderInner.setMessage(String.format(getResources().getString(R.string.recapture_message), getFingerName(fingerIndex)));
        builderInner.setCancelable(false);

        String yesString = getResources().getString(R.string.yes);
        String noString = getResources().getString(R.string.no);

        builderInner.setPositiveButton(yesString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                capturing = false;

                dialog.cancel();

                currentFingerIndex = fingerIndex;

                recaptureRequested = false;

                lastSelectedIndex = lastSelectedIndex - 1;

                statusText.setText(getFingerPlacementHint(currentFingerIndex));

                // The slot's data, label and captured mark are cleared before rescheduling, so
                // resetButtonImage below draws it as current rather than done.
                removeFingerData(currentFingerIndex);
                clearScoreValue(currentFingerIndex);
                fingerCaptured[currentFingerIndex] = false;


                if(handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                SdkConfig.getInstance().setConnected(false);
                scanner.cancelCapturing();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        SdkConfig.getInstance().setConnected(false);
                        scanner.cancelCapturing();

                        if( homeExitRequested == false && backExitRequested == false && resultSubmitted == false) {
                            captureFingerprint();
                        }

                        // The finger buttons are refreshed only after the capture has started,
                        // keeping the recaptured slot's button disabled.
                        updateFingerButtons(currentFingerIndex);
                    }
                }, 800);

                resetButtonImage(currentFingerIndex);

                recaptureInProgress = false;
            }
        });

        builderInner.setNegativeButton(noString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                recaptureRequested = false;

                // This condition holds whenever at least one slot is still uncaptured. In that
                // case capture restarts for currentFingerIndex, which onImage last moved to the
                // lowest empty slot.
                if((fingerCaptured[0] && fingerCaptured[1] && fingerCaptured[2] && fingerCaptured[3]) == false) {
                    if(handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }

                    SdkConfig.getInstance().setConnected(false);
                    scanner.cancelCapturing();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            SdkConfig.getInstance().setConnected(false);
                            scanner.cancelCapturing();

                            if( homeExitRequested == false && backExitRequested == false && resultSubmitted == false) {
                                captureFingerprint();
                            }

                            updateFingerButtons(currentFingerIndex);
                        }
                    }, 800);
                }

                recaptureInProgress = false;

                capturing = false;
            }
        });

        AlertDialog selectImageDialog = builderInner.create();
        selectImageDialog.show();


        logger.info("leave: showDialogForRecapture()");
    }


    /**
     * Asks the runtime to run finalizers and collect garbage. These are requests, and the VM is
     * free to defer them.
     */
    public void forceGarbageCollection() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }




    /**
     * Handles each status string on the UI thread. "close" and "finish" end the activity,
     * "connected" records the scanner, "move-no-finger" resets the prompt, "same finger" restarts
     * the slot, and "Image quality: N" updates the message and the stored score.
     */
    @Override
    public void onStatus(final String status) {
        logger.info("Entered: showScannerStatus()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "finish" is not part of the else-if chain below. After finish() is called, the
                // chain still runs but none of its branches match this string.
                if (status.equals("finish")) {
                    finish();
                }

                if (status.equals("close")) {
                    capturing = false;

                    scanner.cancelCapturing();

                    finish();
                } else if (status.equals("connected")) {
                    scannerConnected = true;


                } else if (status.equals("move-no-finger") || status.equals("Image quality: 0")) {
                // if no finger or empty
                    capturing = false;

                    updateFingerButtons(currentFingerIndex);

                    setStatusTextBlack();
                    statusText.setText(getFingerPlacementHint(currentFingerIndex));


                } else if (status.equals("same finger")) {
                    // The same slot is captured again after 800 ms, without changing
                    // currentFingerIndex.
                    disableFingerButtons();

                    setStatusTextBlack();

                    String textMessage = getResources().getString(R.string.same_finger);
                    statusText.setText(textMessage);

                    SdkConfig.getInstance().setConnected(false);
                    scanner.cancelCapturing();

                    if(handler != null) {
                        handler.removeCallbacksAndMessages(null);
                    }


                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SdkConfig.getInstance().setConnected(false);
                            scanner.cancelCapturing();

                            if( homeExitRequested == false && backExitRequested == false && resultSubmitted == false) {
                                captureFingerprint();
                            }
                        }
                    }, 800);

                } else if (status.contains("Image quality")) {
                    // the score follows the "Image quality: " prefix
                    int score = Integer.parseInt(status.substring(15));

                    // A score from 1 to minQuality minus 1 shows a red low-quality message. A
                    // negative score matches neither branch but is still stored below.
                    if (score > 0 && score < minQuality) {
                        disableFingerButtons();

                        setStatusTextRed();

                        String textString = formatScore(score);
                        textString = getResources().getString(R.string.low_quality)+" [" +  getResources().getString(R.string.score) + ": " + textString + "]";
                        statusText.setText(textString);

                    } else if (score >= minQuality && !capturing) {
                        if(score > 100) {
                            score = 100;
                        }

                        disableFingerButtons();

                        setStatusTextBlack();
                        String textString = formatScore(score);
                        textString = getResources().getString(R.string.good_quality)+" [" +  getResources().getString(R.string.score) + ": " + textString + "]";
                        statusText.setText(textString);

                    }

                    // Stored on every branch, so the next onImage records this value. For example,
                    // a score of 130 is shown and stored as 100.
                    currentScore = score;
                }

            }
        });

        logger.info("leave: onOptionsItemSelected()");
    }


    /**
     * Receives a finished raw capture. It stores the image under the current slot, shows a
     * preview, marks the slot captured, then either moves on to the next slot or reports that all
     * four are done.
     */
    @Override
    public void onImage(byte[] imageData, int imageWidth, int imageHeight) {
        logger.info("Entered: onCapturedImage()");

        capturing = true;

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageData = imageData;

        // The data is stored while currentFingerIndex still names the slot just captured. The
        // index is advanced only at the end of this method.
        addFingerprintDataToList();

        // The previous preview bitmap is recycled before it is replaced, so only one is held at a
        // time.
        if (fingerprintBitmap != null) {
            fingerprintBitmap.recycle();
            fingerprintBitmap = null;
        }
        fingerprintBitmap = ImageUtil.toBitmap(imageData, imageWidth, imageHeight);

        fingerprintImage.setImageBitmap(fingerprintBitmap);

        statusText.setText(R.string.status_lbl_capture);

        // Passing -1 enables all four finger buttons, since none is being captured now.
        updateFingerButtons(-1);

        fingerCaptured[currentFingerIndex] = true;


        // Capture chains to the next slot only when no recapture is pending, some slot is still
        // empty and the activity is not paused.
        if (recaptureRequested == false && (fingerCaptured[0] == false || fingerCaptured[1] == false || fingerCaptured[2] == false || fingerCaptured[3] == false )
        && paused == false) {
            captureInSequence();
        } else if (fingerCaptured[0] == true && fingerCaptured[1] == true && fingerCaptured[2] == true && fingerCaptured[3] == true) {
            statusText.setText(R.string.all_captured);
            setDoneImage();

            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            // After all four are captured, the last preview is cleared after 800 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fingerprintImage.setImageBitmap(null);
                }
            }, 800);


        }

        // Runs on every path, marking the slot just captured as done and enabling Done.
        setDoneImage();

        if(findNextUncapturedFinger() != -1) {
            // If all four are captured the index is left as it is. captureInSequence also sets
            // the index when its delayed task runs.
            currentFingerIndex = findNextUncapturedFinger();
        }

        logger.info("leave: onCapturedImage()");
    }




    /**
     * Only the first press acts, and super.onBackPressed is not called. The activity finishes
     * after 100 ms without calling setResult, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        logger.info("Entered: onBackPressed()");

        if( backExitRequested == false) {
            SdkConfig.getInstance().setConnected(false);
            backExitRequested = true;

            if(handler != null) {
                handler.removeCallbacksAndMessages(null);
            }


            scanner.cancelCapturing();
            capturing = false;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);

        }

        logger.info("leave: onBackPressed()");
    }


    /**
     * Every click, including Done while it is not yet allowed, first clears the preview and
     * cancels the running capture. View IDs then map to slots: left thumb 2, left index 3, right
     * thumb 0, right index 1.
     */
    @Override
    public void onClick(View view) {

        fingerprintImage.setImageBitmap(null);
        SdkConfig.getInstance().setConnected(false);

        scanner.cancelCapturing();

        if (view.getId() == R.id.bDone) {
            // canSubmit is cleared and Done is disabled before finishWithResult runs, so a second
            // tap cannot submit twice.
            if( canSubmit == true ) {
                SdkConfig.getInstance().setConnected(false);
                canSubmit = false;
                doneButton.setEnabled(false);
                finishWithResult();
            }
        } else if (view.getId() == R.id.ibLeftThumb) {
            handleFingerButtonClick(2);
        } else if (view.getId() == R.id.ibLeftIndex) {
            handleFingerButtonClick(3);
        } else if (view.getId() == R.id.ibRightThumb) {
            handleFingerButtonClick(0);
        } else if (view.getId() == R.id.ibRightIndex) {
            handleFingerButtonClick(1);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info("Entered: onOptionsItemSelected()");

        // The toolbar Up/Home item acts like back, but sets RESULT_CANCELED explicitly. Only the
        // first tap is acted on.
        if (item.getItemId() == android.R.id.home) {

            if( homeExitRequested == false) {
                SdkConfig.getInstance().setConnected(false);
                homeExitRequested = true;

                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }

                scanner.cancelCapturing();
                capturing = false;

                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 100);
            }
        }
        logger.info("leave: onOptionsItemSelected()");

        return super.onOptionsItemSelected(item);
    }


    /**
     * Releases the preview bitmap, cancels capture and closes the shared static device. The
     * finally block resets the SdkConfig device, database and selected index even when closing
     * throws, for example when morphoDevice is already null; that exception is caught and logged.
     */
    @Override
    protected void onDestroy() {
        logger.info("Entered: onDestroy()");

        if (fingerprintBitmap != null) {
            fingerprintBitmap.recycle();
            fingerprintBitmap = null;
        }


        try {
            SdkConfig.getInstance().setConnected(false);
            scanner.cancelCapturing();
            MorphoScannerController.morphoDevice.closeDevice();

            MorphoScannerController.morphoDevice = null;
        } catch (Exception ex) {
            Log.e("ERROR", ex.toString());
            logger.info(ex);
        } finally {
            SdkConfig.getInstance().setDevice(null);
            SdkConfig.getInstance().setDatabase(null);
            SdkConfig.getInstance().setSelectedIndex(-1);
        }

        forceGarbageCollection();


        logger.info("leave: onDestroy()");
        super.onDestroy();
    }


    /**
     * Setting paused stops onImage from scheduling the next slot. Pending tasks are dropped, and
     * capture is cancelled only if the scanner ever reported "connected".
     */
    @Override
    protected void onPause() {
        paused = true;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (scannerConnected) {
            capturing = false;

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            SdkConfig.getInstance().setConnected(false);
            scanner.cancelCapturing();
        }


        super.onPause();
    }

    /**
     * Reapplies the session locale, clears the paused flag and cancels any capture. Capture
     * restarts after 800 ms only if the scanner has connected and a slot is still empty. On the
     * first resume after onCreate, scannerConnected is still false, so nothing is restarted here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(language != null && language.equals("bn")){
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            conf.locale = new Locale ("bn");
            res.updateConfiguration(conf, dm);
        }
        else {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            conf.locale = new Locale ("en");
            res.updateConfiguration(conf, dm);
        }

        paused = false;

        SdkConfig.getInstance().setConnected(false);
        scanner.cancelCapturing();


        if (scannerConnected && allFingersCaptured() == false) {


            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SdkConfig.getInstance().setConnected(false);
                    scanner.cancelCapturing();

                    // When at least one finger is already captured, Done is enabled again.
                    if (countCapturedFingers() > 0) {
                        setDoneImage();
                    }

                    if(homeExitRequested == false && backExitRequested == false && resultSubmitted == false) {
                        captureFingerprint();
                    }
                }
            }, 800);
        }

    }

}
