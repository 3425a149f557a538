/*
 * Holds display labels for four fingers as shared string constants.
 */
package com.galratix.fingerprint.common;

public class FingerNames {
    public static final String LEFT_INDEX = "Left Index";
    public static final String RIGHT_INDEX = "Right Index";
    public static final String LEFT_THUMB = "Left Thumb";
    public static final String RIGHT_THUMB = "Right Thumb";
}
