/*
 * Of these, ScannerFactory's scanners report only USB_PERMISSION_NOT_GRANTED.
 */
package com.galratix.fingerprint.other;

/**
 * The errors that a Scanner reports.
 */
public enum ScannerError {
    GENERIC, INITIALIZATION_FAILED, USB_PERMISSION_NOT_GRANTED, CAPTURE_FAILED
}
