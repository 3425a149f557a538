/*
 * Flashes camera firmware from an app asset. updateFirmware loads the whole asset into memory,
 * then flashFirmware queries the camera's external ROM, writes the bytes and compares them back.
 * Any CameraException propagates to the caller.
 */
package com.melrizo.alcamsdk;

import ValdaTor.Driver.v_2;

import android.content.Context;
import android.content.res.AssetManager;

import com.melrizo.camera.AKXUS;
import com.melrizo.camera.CameraException;

import java.io.IOException;
import java.io.InputStream;

public class FirmwareUpdater {

    public  final String name = "FirmwareHelper";

    private static v_2 secuDriver;

    private static void flashFirmware(AKXUS camera, byte[] byteToWrite) throws CameraException {
        int length = byteToWrite.length;
        camera.MpQueryExtRom();
        v_2.a("======MpFwUpgrade=====>" + length + " bytes");

        // The same buffer and length feed the compare step, so verification checks exactly what
        // was written.
        camera.MpFwUpgrade(byteToWrite, length, null);
        camera.MpFwCompare(byteToWrite, length);
    }

    private static byte[] readAsset(Context context, String assetName) {
        AssetManager am = context.getAssets();
        InputStream is;
        try {
            is = am.open(assetName);
            // The buffer is sized from available() and filled by one read; on IOException the
            // trace is printed and null is returned.
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void updateFirmware(Context c, AKXUS camera,
                                      String assetName) throws CameraException {
        flashFirmware(camera, readAsset(c, assetName));
    }
}
