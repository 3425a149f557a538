/*
 * ScannerFactory's scanners report every status except INITIALIZATION_FAILED.
 */
package com.galratix.fingerprint.other;

/**
 * The states of a Scanner's device.
 */
public enum ScannerStatus {
    INITIALIZED, INITIALIZATION_FAILED, NOT_FOUND, DISCONNECTED
}
