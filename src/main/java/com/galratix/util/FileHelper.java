/*
 * Creates files for image data and certificates. One method makes a uniquely named temp file in a
 * wsq_images folder on external storage. The other two write a certificate under one fixed name in
 * the app cache directory, from Base64 text or from a bundled asset. Errors are printed rather
 * than thrown, so callers must check what comes back.
 */
package com.galratix.util;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for on-disk files: a certificate cached in the app's cache
 * directory and temporary files for WSQ image data.
 */
public class FileHelper {

    /**
     * Creates the folder if it is missing, but the mkdirs result is not checked.
     * File.createTempFile puts a unique part between prefix and suffix. Returns null when creation
     * throws IOException, for example when the folder could not be made.
     */
    public static String createTempImageFile(String prefix, String suffix) {
        String extDir = Environment.getExternalStorageDirectory().toString();
        File folder = new File(extDir + "/wsq_images");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File tempFile = null;
        try {
            tempFile = File.createTempFile(prefix, suffix, folder);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return tempFile == null ? null : tempFile.getAbsolutePath();
    }

    /**
     * Decodes a Base64 certificate and writes it to the cache directory as a
     * .cer file unless that file already exists; returns its absolute path.
     */
    public static String writeCertFromBase64(Context ctx, String base64Cert) {
        // Uses the same file name as copyCertFromAssets, so whichever runs first decides the
        // content, and later calls return the existing file untouched. If decoding or writing
        // fails, the path is still returned though the file may be missing or partial.
        File dest = new File(ctx.getCacheDir() + "/ECN_CVLA_IMPORT.cer");
        if (!dest.exists()) {
            try {
                byte[] data = Base64.decode(base64Cert, Base64.DEFAULT);
                FileOutputStream fos = new FileOutputStream(dest);
                fos.write(data);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dest.getAbsolutePath();
    }

    /**
     * Copies the bundled "bec.crt" certificate from assets to the cache
     * directory unless it already exists; returns its absolute path.
     */
    public static String copyCertFromAssets(Context context) {
        File out = new File(context.getCacheDir() + "/ECN_CVLA_IMPORT.cer");
        if (!out.exists()) {
            try {
                InputStream in = context.getAssets().open("bec.crt");
                // Sizes the buffer from available() and fills it with a single read call, which
                // assumes the whole asset can be read at once.
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                FileOutputStream fos = new FileOutputStream(out);
                fos.write(buffer);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return out.getAbsolutePath();
    }
}
