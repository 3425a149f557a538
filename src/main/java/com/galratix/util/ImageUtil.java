/*
 * Turns raw 8-bit greyscale pixel bytes into Android bitmaps, encodes pixel data to WSQ through
 * WSQCodec, and writes byte arrays or bitmaps to files. The two bitmap builders differ only in
 * whether the height is derived or supplied.
 */
package com.galratix.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.codec.finger.wsqcodec.WSQCodec;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Height comes from integer division, so bytes that do not fill a whole row are ignored. For
     * example, 1000 bytes at width 300 give height 3 and use 900 pixels. A width of 0 throws
     * ArithmeticException.
     */
    public static Bitmap toBitmapByWidth(byte[] darkness, int width) {
        int[] colors = new int[darkness.length];
        int dataLen = darkness.length;
        int height = (dataLen / width);
        Log.d("imaging.i", "Height: " + height);
        for (int i = 0; i < dataLen; i++) {
            // signed byte to unsigned grey value
            int darknessValue = darkness[i];
            if (darknessValue < 0) {
                // Adding 256 maps -1 to 255 and -128 to 128, so every grey value falls in 0..255.
                darknessValue = darknessValue + 256;
            }
            colors[i] = Color.rgb(darknessValue, darknessValue, darknessValue);
        }


        Log.d("imaging.i", "size: " + darkness.length + " width: " + width);
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * darkness must hold at least width*height bytes, or createBitmap throws.
     */
    public static Bitmap toBitmap(byte[] darkness, int width, int height) {
        int[] colors = new int[darkness.length];
        int dataLen = darkness.length;
        Log.d("imaging.i", "Height: " + height);
        for (int i = 0; i < dataLen; i++) {
            int darknessValue = darkness[i];
            if (darknessValue < 0) {
                darknessValue = darknessValue + 256;
            }
            colors[i] = Color.rgb(darknessValue, darknessValue, darknessValue);
        }


        Log.d("imaging.i", "size: " + darkness.length + " width: " + width);
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns null when the codec throws, so callers must check the result. The numeric arguments
     * are passed to CreateWSQ2 unchanged.
     */
    public static byte[] encodeWsq(byte[] bmpImage, int width, int height) {
        byte[] finger = null;


        try {
            String key = "DSA_KEY_PLACEHOLDER";
            finger = WSQCodec.CreateWSQ2(bmpImage, width, height, 16, 0.75f, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finger;
    }

    /**
     * Any failure is rethrown after the finally block closes the stream, so a partly written file
     * may remain.
     */
    public static void writeBytesToFile(String filename, byte[] bytes) throws Exception {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);
            fos.write(bytes);
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Failures are only printed, and the
     * caller gets no sign that the file was not written.
     */
    public static void saveBitmapAsPng(String fileName, Bitmap theBitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            theBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
