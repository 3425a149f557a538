/*
 * A plain enum with no fields or methods; each constant is only a tag.
 */
package com.galratix.fingerprint.other;

/**
 * The states of a finger's button.
 */
public enum FingerState {
    NOT_CAPTURED, CAPTURED, MEDIUM_QUALITY
}
