package com.galratix.fingerprint.other;

/**
 * Receives a Scanner's reports, on the main thread.
 */
public interface ScannerListener {

    void onCaptureCompleted2(ScanResult result);

    void onError(ScannerError error, String message);

    void onLivePreview2(ScanResult result);

    void onFeedback(CaptureEvent event, ScanResult result);

    void onScannerStatus(ScannerStatus status);
}
