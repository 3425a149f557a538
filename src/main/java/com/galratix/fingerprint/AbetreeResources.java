/*
 * Maps the names the Abetree capture screen uses onto ids of resources it shares with another
 * screen, so screen code reads these holders rather than R directly. Each nested class holds one
 * kind of id, and its values are read from R when that class is first loaded. The fields are
 * static but not final, so they are not compile-time constants: they cannot be switch case labels,
 * and any code can reassign one for the whole process.
 */
package com.galratix.fingerprint;

/**
 * Resource ids of the Abetree capture screen, grouped by kind. It shares the Tazpad screen's
 * layout, views and art, so each id is taken from R.
 */
public final class AbetreeResources {

    /**
     * No instance is ever made; only the nested holders are read.
     */
    private AbetreeResources() {
    }

    public static final class Layouts {
        public static int activityAbetreeFingerprintCapture = R.layout.tcap_fingerprint_capture_activity;
    }

    /**
     * Several names differ from the view ids they point to: statusText reads action_text and
     * submitButton reads right_index_c, so a layout edit must keep those ids.
     */
    public static final class Ids {
        public static int toolbar = R.id.toolbar;
        public static int statusText = R.id.action_text;
        public static int fingerprintImage = R.id.fingerprint_image;
        public static int rightThumbButton = R.id.right_thumb_button;
        public static int rightIndexButton = R.id.right_index_button;
        public static int leftThumbButton = R.id.left_thumb_button;
        public static int leftIndexButton = R.id.left_index_button;
        public static int rightThumbImage = R.id.right_thumb_image;
        public static int rightIndexImage = R.id.right_index_image;
        public static int leftThumbImage = R.id.left_thumb_image;
        public static int leftIndexImage = R.id.left_index_image;
        public static int rightThumbLabel = R.id.right_thumb_label;
        public static int rightIndexLabel = R.id.right_index_label;
        public static int leftThumbLabel = R.id.left_thumb_label;
        public static int leftIndexLabel = R.id.left_index_label;
        public static int submitButton = R.id.right_index_c;
    }

    public static final class Styles {
        public static int spotsDialog = R.style.SpotsDialog;
    }

    /**
     * Most strings come from the shared tcap_ set. Only liftFinger, tryAgain and keepPrevious use
     * abetree_ resources of their own.
     */
    public static final class Strings {
        public static int deviceOpening = R.string.tcap_fingerprint_initialize_device;
        public static int quality = R.string.tcap_fingerprint_quality;
        public static int captureSuccessful = R.string.capture_successful;
        public static int captureLowQuality = R.string.poor_quality;
        public static int liftFinger = R.string.abetree_lift_finger;
        public static int allFingersCaptured = R.string.tcap_fingerprint_capture_success;
        public static int placeRightThumb = R.string.tcap_fingerprint_right_thumb_title;
        public static int placeRightIndex = R.string.tcap_fingerprint_right_index_title;
        public static int placeLeftThumb = R.string.tcap_fingerprint_left_thumb_title;
        public static int placeLeftIndex = R.string.tcap_fingerprint_left_index_title;
        public static int rightThumb = R.string.tcap_fingerprint_right_thumb;
        public static int rightIndex = R.string.tcap_fingerprint_right_index;
        public static int leftThumb = R.string.tcap_fingerprint_left_thumb;
        public static int leftIndex = R.string.tcap_fingerprint_left_index;
        public static int replaceFingerConfirm = R.string.tcap_fingerprint_capture_quetion;
        public static int tryAgain = R.string.abetree_try_again;
        public static int keepPrevious = R.string.abetree_keep_previous;
    }

    /**
     * Each finger has two icons: the plain selected drawable for the finger being captured, and
     * the _green variant once that finger is captured. The active marker reads the drawable named
     * transparent, and the captured marker reads finger_image.
     */
    public static final class Drawables {
        public static int rightThumbIcon = R.drawable.right_thumb_button_selected;
        public static int rightIndexIcon = R.drawable.right_index_button_selected;
        public static int leftThumbIcon = R.drawable.left_thumb_button_selected;
        public static int leftIndexIcon = R.drawable.left_index_button_selected;
        public static int rightThumbCapturedIcon = R.drawable.right_thumb_button_selected_green;
        public static int rightIndexCapturedIcon = R.drawable.right_index_button_selected_green;
        public static int leftThumbCapturedIcon = R.drawable.left_thumb_button_selected_green;
        public static int leftIndexCapturedIcon = R.drawable.left_index_button_selected_green;
        public static int fingerActiveMarker = R.drawable.transparent;
        public static int fingerCapturedMarker = R.drawable.finger_image;
        public static int submitButtonEnabled = R.drawable.bottom_button_def_bg;
    }
}
