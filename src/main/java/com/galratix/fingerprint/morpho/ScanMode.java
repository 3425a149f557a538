/*
 * With one constant, a ScanMode value is either Normal_0 or null.
 */
package com.galratix.fingerprint.morpho;

/**
 * The scan mode that SdkConfig keeps; Normal_0 is its default.
 */
public enum ScanMode {
    Normal_0
}
