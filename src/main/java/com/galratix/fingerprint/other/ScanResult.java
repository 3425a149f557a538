/*
 * ScannerFactory.result fills all five fields. Nothing here checks that imageData holds width
 * times height bytes.
 */
package com.galratix.fingerprint.other;

import android.graphics.Bitmap;

/**
 * One image from a Scanner: the 8-bit grey pixels, their size, the quality score and the bitmap
 * shown to the user.
 */
public class ScanResult {
    public byte[] imageData;
    public int width;
    public int height;
    public int qualityScore;
    public Bitmap bitmap;
}
