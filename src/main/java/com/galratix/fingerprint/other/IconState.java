/*
 * A plain enum with no fields or methods; each constant is only a tag.
 */
package com.galratix.fingerprint.other;

/**
 * The marks shown beside a finger.
 */
public enum IconState {
    CURRENT, CAPTURED
}
