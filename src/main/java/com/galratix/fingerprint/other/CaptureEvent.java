/*
 * ScannerFactory's scanners send PLACE_FINGER and SAME_FINGER through onFeedback.
 */
package com.galratix.fingerprint.other;

/**
 * The feedback of a Scanner during a capture.
 */
public enum CaptureEvent {
    PLACE_FINGER, SAME_FINGER, POOR_FINGERPRINT_QUALITY
}
