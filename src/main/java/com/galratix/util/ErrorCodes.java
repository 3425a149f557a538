/*
 * Holds two error-message strings as shared constants.
 */
package com.galratix.util;

public class ErrorCodes {
    public static final String ERROR_CODE_87 = "ERROR CODE 87";
    public static final String ERROR_CODE_88 = "ERROR CODE 88";
}
