/*
 * Receives status text, and raw image bytes with their width and height, from a scanner
 * controller.
 */
package com.galratix.fingerprint.common;

public interface ScanCallback {

    void onStatus(String msg);

    public void onImage(byte[] bytes, int width, int height);

}
