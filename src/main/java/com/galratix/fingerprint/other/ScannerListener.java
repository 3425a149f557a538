/*
 * ScannerFactory's scanners call every method here except onLivePreview, and they pass a null
 * result to onFeedback.
 */
package com.galratix.fingerprint.other;

/**
 * Receives a Scanner's reports, on the main thread.
 */
public interface ScannerListener {

    void onCaptureCompleted(ScanResult result);

    void onError(ScannerError error, String message);

    void onLivePreview(ScanResult result);

    void onFeedback(CaptureEvent event, ScanResult result);

    void onScannerStatus(ScannerStatus status);
}
