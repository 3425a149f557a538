/*
 * ScannerFactory's scanners treat reset as stop and ignore setTimeout and onActivityResult. Their
 * release stops any capture, closes the device and drops the listener.
 */
package com.galratix.fingerprint.other;

import android.content.Intent;

/**
 * A fingerprint scanner as the generic capture screen drives it. Once it has a listener it opens
 * its device and reports INITIALIZED; start captures one image.
 */
public interface Scanner {

    void setListener(ScannerListener listener);

    void setTimeout(int timeout);

    void start();

    void stop();

    void reset();

    void release();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
