/*
 * Maps the names the Futronic capture screen uses onto ids from the layout it shares with the
 * Morpho screen. Screen code reads these holders instead of R. As with the other resource holders,
 * the fields are static and non-final ints, filled when each nested class first loads, so they are
 * not compile-time constants.
 */
package com.galratix.fingerprint;

/**
 * Resource ids of the Futronic capture screen, grouped by kind. It shares the Morpho screen's
 * layout, views and art, so each id is taken from R.
 */
public final class FingerprintResources {

    private FingerprintResources() {
    }

    public static final class Layouts {
        public static int fingerprintCaptureFutronic = R.layout.activity_fingerprint_capture_morpho;
    }

    /**
     * statusText reads txt and fingerprintImage reads portraitImage. Each finger has a score view
     * here, where the Abetree screen has a label.
     */
    public static final class Ids {
        public static int toolbar = R.id.toolbar;
        public static int statusText = R.id.txt;
        public static int fingerprintImage = R.id.portraitImage;
        public static int leftThumbButton = R.id.ibLeftThumb;
        public static int leftIndexButton = R.id.ibLeftIndex;
        public static int rightThumbButton = R.id.ibRightThumb;
        public static int rightIndexButton = R.id.ibRightIndex;
        public static int leftThumbImage = R.id.leftThumb;
        public static int leftIndexImage = R.id.leftIndex;
        public static int rightThumbImage = R.id.rightThumb;
        public static int rightIndexImage = R.id.rightIndex;
        public static int leftThumbScore = R.id.tvLeftThumbScore;
        public static int leftIndexScore = R.id.tvLeftIndexScore;
        public static int rightThumbScore = R.id.tvRightThumbScore;
        public static int rightIndexScore = R.id.tvRightIndexScore;
        public static int doneButton = R.id.bDone;
    }

    /**
     * Some names and ids point opposite ways: qualityFailedMessage reads good_quality,
     * qualityRetryMessage reads low_quality, and the retry and cancel labels read yes and no.
     */
    public static final class Strings {
        public static int allCapturedMessage = R.string.all_captured;
        public static int samefingerMessage = R.string.same_finger;
        public static int capturedMessage = R.string.status_lbl_capture;
        public static int qualityFailedMessage = R.string.good_quality;
        public static int qualityRetryMessage = R.string.low_quality;
        public static int qualityLabel = R.string.score;
        public static int leftThumbName = R.string.left_thumb;
        public static int leftIndexName = R.string.left_index;
        public static int rightThumbName = R.string.right_thumb;
        public static int rightIndexName = R.string.right_index;
        public static int promptLeftThumb = R.string.place_left_thumb;
        public static int promptLeftIndex = R.string.place_left_index;
        public static int promptRightThumb = R.string.place_right_thumb;
        public static int promptRightIndex = R.string.place_right_index;
        public static int retryDialogMessage = R.string.recapture_message;
        public static int retryLabel = R.string.yes;
        public static int cancelLabel = R.string.no;
    }

    /**
     * Each finger has a default drawable and a captured variant whose name ends in 2. The status
     * image switches between fp_status_current and fp_status_done2.
     */
    public static final class Drawables {
        public static int leftThumbDefault = R.drawable.left_thumb;
        public static int leftIndexDefault = R.drawable.left_index;
        public static int rightThumbDefault = R.drawable.right_thumb;
        public static int rightIndexDefault = R.drawable.right_index;
        public static int leftThumbCaptured = R.drawable.left_thumb2;
        public static int leftIndexCaptured = R.drawable.left_index2;
        public static int rightThumbCaptured = R.drawable.right_thumb2;
        public static int rightIndexCaptured = R.drawable.right_index2;
        public static int emptyFingerImage = R.drawable.fp_status_current;
        public static int capturedFingerImage = R.drawable.fp_status_done2;
        public static int doneBackground = R.drawable.selector_accept_button;
    }
}
