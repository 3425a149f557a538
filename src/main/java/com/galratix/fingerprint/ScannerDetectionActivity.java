/*
 * Checks the caller's intent extras, resolves a scanner ID (by scanning attached USB devices when
 * the caller passes "OTHER"), then tests the access token by decrypting a bundled Base64 payload
 * with it. On success it opens the capture activity for that scanner and passes the returned
 * fingerprint list back to its own caller. The flow is onCreate, then startCapture, which calls
 * verifyAccessToken, then startActivityForResult and finally onActivityResult. verifyAccessToken
 * stores the decrypted bytes in decryptedKey, and startCapture forwards them in the same call. Any
 * failure shows a long toast and finishes with RESULT_CANCELED.
 */
package com.galratix.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.galratix.fingerprint.abetree.AbetreeFingerprintCaptureActivity;
import com.galratix.fingerprint.futronic.FingerprintCaptureFutronicActivity;
import com.galratix.fingerprint.morpho.FingerprintCaptureMorphoActivity;
import com.galratix.fingerprint.tazpad.TazpadFingerprintCaptureActivity;
import com.galratix.helper.FingerprintData;
import com.galratix.util.AesDecryptor;
import com.galratix.util.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class ScannerDetectionActivity extends Activity {

    /**
     * Extra key under which the decrypted key bytes are handed to the capture activity.
     */
    public static String EXTRA_DATA = "T";

    /**
     * Keys read from the incoming intent and reused unchanged when forwarding values to the
     * capture activity.
     */
    public static String EXTRA_MIN_QUALITY_SCORE = "MIN_QUALITY_SCORE";

    public static String EXTRA_MIN_ATTEMPT = "MIN_ATTEMPT";

    public static String EXTRA_LANGUAGE = "LANGUAGE";

    public static String EXTRA_SCAN_TIMEOUT = "SCAN_TIMEOUT";

    /**
     * Request code that onActivityResult checks before handling a result.
     */
    private static final int REQUEST_FINGERPRINT = 1;

    private ArrayList<FingerprintData> fingerprintData;

    /**
     * Null until verifyAccessToken decrypts the payload successfully; the value is then sent as
     * EXTRA_DATA.
     */
    private byte[] decryptedKey;

    /**
     * Matched on vendor ID alone, so any product from these vendors counts.
     */
    private String[] FUTRONIC_VENDOR_IDS = new String[]{"5265", "2100", "2392", "8122"};

    /**
     * Each index pairs with MORPHO_PRODUCT_IDS at the same index, which is why vendor IDs repeat.
     * All IDs are decimal strings because they are compared with String.valueOf of the device's
     * int IDs.
     */
    private String[] MORPHO_VENDOR_IDS = new String[]{"1947", "1947", "1947", "1947", "1947", "1947", "8797", "8797", "8797", "8797"};

    private String[] MORPHO_PRODUCT_IDS = new String[]{"35", "36", "38", "37", "71", "82", "1", "2", "3", "7"};

    /**
     * Index-aligned with VALDATOR_PRODUCT_IDS, like the Morpho pair.
     */
    private String[] VALDATOR_VENDOR_IDS = new String[]{"4450", "4450", "4450", "4450", "4450"};

    private String[] VALDATOR_PRODUCT_IDS = new String[]{"4096", "8192", "8704", "8705", "8707"};

    Logger log = LogFactory.getLogger(ScannerDetectionActivity.class);

    /**
     * Sets RESULT_CANCELED with an empty intent. The isFinishing check avoids calling finish twice
     * when a finish is already under way.
     */
    private void finishWithCancel() {
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_CANCELED, resultIntent);
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Returns the first attached USB device that matches, checking Futronic, then ValdaTor, then
     * Morpho for each device, or null if none match.
     */
    private String detectScanner() {
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Returns on the first device that matches, so when several devices are attached the map's
        // iteration order decides the result. Example: vendor 1947 with product 71 fails the
        // Futronic and ValdaTor tables, then matches Morpho index 4 and returns "MORPHO". Vendor
        // 1947 with product 99 matches nothing, so the loop moves on to the next device.
        for (Iterator<UsbDevice> usbIt = manager.getDeviceList().values().iterator(); usbIt.hasNext(); ) {
            UsbDevice usbDevice = usbIt.next();
            String vendorId = String.valueOf(usbDevice.getVendorId());
            String productId = String.valueOf(usbDevice.getProductId());

            for (int i = 0; i < FUTRONIC_VENDOR_IDS.length; i++) {
                if (vendorId.equals(FUTRONIC_VENDOR_IDS[i])) {
                    return "FUTRONIC";
                }
            }

            for (int i = 0; i < VALDATOR_VENDOR_IDS.length; i++) {
                if (vendorId.equals(VALDATOR_VENDOR_IDS[i]) && productId.equals(VALDATOR_PRODUCT_IDS[i])) {
                    return "VALDATOR";
                }
            }

            for (int i = 0; i < MORPHO_VENDOR_IDS.length; i++) {
                if (vendorId.equals(MORPHO_VENDOR_IDS[i]) && productId.equals(MORPHO_PRODUCT_IDS[i])) {
                    return "MORPHO";
                }
            }
        }
        return null;
    }


    /**
     * Only one branch launches a capture; the later error check finishes the activity when the
     * token fails or the ID is unknown. The scannerId value is non-null here because onCreate
     * rejects null first.
     */
    private void startCapture(String accessToken, String scannerId, int minQualityScore, int minAttempt, String language) {
        // validate access token
        String errorMessage = null;
        // Cleared so that a key from an earlier call can never be forwarded when this token fails.
        decryptedKey = null;
        if (verifyAccessToken(accessToken)) {
            if (scannerId.equals("TAZPAD")) {
                // taz
                Intent intent = new Intent(ScannerDetectionActivity.this, TazpadFingerprintCaptureActivity.class);
                // CLEAR_TOP reuses an existing instance of the target activity in the task and
                // removes any activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_MIN_QUALITY_SCORE, minQualityScore);
                intent.putExtra(EXTRA_MIN_ATTEMPT, minAttempt);
                intent.putExtra(EXTRA_LANGUAGE, language);
                intent.putExtra(ScannerDetectionActivity.EXTRA_DATA, decryptedKey);
                startActivityForResult(intent, REQUEST_FINGERPRINT);
            } else if (scannerId.equals("ABETREE")) {
                // abetree
                Intent intent = new Intent(ScannerDetectionActivity.this, AbetreeFingerprintCaptureActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_MIN_QUALITY_SCORE, minQualityScore);
                intent.putExtra(EXTRA_MIN_ATTEMPT, minAttempt);
                intent.putExtra(EXTRA_LANGUAGE, language);
                intent.putExtra(ScannerDetectionActivity.EXTRA_DATA, decryptedKey);
                startActivityForResult(intent, REQUEST_FINGERPRINT);
            } else if (scannerId.equals("FUTRONIC")) {
                // futronic
                Intent intent = new Intent(ScannerDetectionActivity.this, FingerprintCaptureFutronicActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_MIN_QUALITY_SCORE, minQualityScore);
                intent.putExtra(EXTRA_LANGUAGE, language);
                intent.putExtra(ScannerDetectionActivity.EXTRA_DATA, decryptedKey);
                startActivityForResult(intent, REQUEST_FINGERPRINT);

            } else if (scannerId.equals("MORPHO")) {
                // morpho
                Intent intent = new Intent(ScannerDetectionActivity.this, FingerprintCaptureMorphoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_MIN_QUALITY_SCORE, minQualityScore);
                intent.putExtra(EXTRA_LANGUAGE, language);
                intent.putExtra(ScannerDetectionActivity.EXTRA_DATA, decryptedKey);
                startActivityForResult(intent, REQUEST_FINGERPRINT);
            } else if (scannerId.equals("VALDATOR")) {
                // valdator is captured through the abetree activity
                Intent intent = new Intent(ScannerDetectionActivity.this, AbetreeFingerprintCaptureActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_MIN_QUALITY_SCORE, minQualityScore);
                intent.putExtra(EXTRA_LANGUAGE, language);
                intent.putExtra(ScannerDetectionActivity.EXTRA_DATA, decryptedKey);
                startActivityForResult(intent, REQUEST_FINGERPRINT);
            } else {
                // Reached for any ID outside the five known values, for example "XYZ". A failed
                // "OTHER" detection never gets here, because onCreate has already turned it into a
                // null-ID error.
                errorMessage = "Please specify scanner";
            }
        } else {
            errorMessage = "Invalid access token";
        }

        // Still null after a launch, so this activity stays open and waits for onActivityResult.
        if (errorMessage != null) {
            Toast.makeText(ScannerDetectionActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            finishWithCancel();
        }
    }

    /**
     * Uses the token's UTF-8 bytes as the key to decrypt the bundled payload. Success means no
     * exception was thrown, and the decrypted bytes are stored in decryptedKey as a side effect.
     * Any exception is logged and reported as false.
     */
    private boolean verifyAccessToken(String accessToken) {
        try {
            String encryptedContent = AesDecryptor.encryptedPayload;
            decryptedKey = AesDecryptor.decryptAes(Base64.decode(encryptedContent, Base64.DEFAULT), accessToken.getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            log.info(e);
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_FINGERPRINT) {
            if (resultCode == RESULT_OK) {
                // The list comes back under the same "FINGERPRINT_DATA" key that the capture
                // activity used. Result codes other than OK and CANCELED match neither branch, so
                // no result is set here.
                fingerprintData = (ArrayList<FingerprintData>) data.getSerializableExtra("FINGERPRINT_DATA");
                Intent resultIntent = new Intent();
                resultIntent.putExtra("FINGERPRINT_DATA", fingerprintData);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finishWithCancel();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes the application context to LogFactory at the very start of onCreate, before
        // anything later in this path logs.
        LogFactory.setAppContext(getApplication());
        super.onCreate(savedInstanceState);
        String accessToken = getIntent().getStringExtra("ACCESS_TOKEN");
        String scannerId = getIntent().getStringExtra("SCANNER_ID");
        String language = getIntent().getStringExtra(EXTRA_LANGUAGE);
        // A default of -1 marks a missing extra, so a missing score gets its own message. A
        // missing attempt count has no such message and fails the range check instead.
        int minQualityScore = getIntent().getIntExtra(EXTRA_MIN_QUALITY_SCORE, -1);
        int minAttempt = getIntent().getIntExtra(EXTRA_MIN_ATTEMPT, -1);
        // Detection can return null, which the scanner-ID check below then reports.
        if ("OTHER".equals(scannerId)) {
            scannerId = detectScanner();
        }

        String errorMsg = null;
        // The first failing check sets the message. Example: a score of 0 passes the -1 test but
        // fails the range test, giving "Invalid image quality score". Valid ranges are 1–100 for
        // the score and 1–9 for attempts.
        if (accessToken == null) {
            errorMsg = "You are not authorized to use this SDK. Please call with your customer id";
        } else if (scannerId == null) {
            errorMsg = "Please specify scanner ID";
        } else if (minQualityScore == -1) {
            errorMsg = "Please provide image quality score";
        } else if (minQualityScore > 100 || minQualityScore <= 0) {
            errorMsg = "Invalid image quality score";
        } else if(minAttempt <= 0 || minAttempt > 9){
            errorMsg = "Invalid min attempt";
        } else if(language == null){
            errorMsg = "Please provide language";
        } else {
            // startCapture shows its own errors and finishes the activity itself, so errorMsg
            // stays null on this path.
            startCapture(accessToken, scannerId, minQualityScore, minAttempt, language);
        }

        if(errorMsg!=null){
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            finishWithCancel();
        }
    }
}
