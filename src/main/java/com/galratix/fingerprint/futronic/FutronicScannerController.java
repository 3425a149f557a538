/*
 * Runs Futronic fingerprint capture on a background thread and reports to the UI through a Handler
 * with message codes 1 to 4. startCapture creates at most one CaptureThread. Its scan opens the
 * device and waits for any finger still on the sensor to lift. It then loops, reading frames into
 * the activity's static rawImageData, until scanStopping is set or the thread is interrupted.
 * Control flags and image dimensions are static fields of FingerprintCaptureFutronicActivity,
 * shared between that activity and this thread, and stopCapture interrupts, aborts and joins the
 * thread before clearing it.
 */
package com.galratix.fingerprint.futronic;

import android.os.Handler;
import android.os.SystemClock;

import com.futronictech.FtrMath;
import com.futronictech.Scanner;
import com.futronictech.UsbDeviceDataExchangeImpl;
import com.galratix.util.LogFactory;

import org.apache.log4j.Logger;

public class FutronicScannerController {

	private CaptureThread captureThread;
	private UsbDeviceDataExchangeImpl usbDevice;
	private final Handler handler;
	Logger logger = LogFactory.getLogger(FutronicScannerController.class);
	/**
	 * Maps an NFIQ value (index 0 to 5, 1 being best) to a score out of 5; index 0, the starting
	 * value of nfiqValue, gives 0.
	 */
	private int nfiqScores[] = { 0, 5, 4, 3, 2, 1 };
	private int retryCount;

	// Handler messages: 1 = status/error text, 2 = version info, 3 = image captured, 4 = finished
	private class CaptureThread extends Thread {
		private Scanner scanner = null;
		private boolean imageSizeKnown;
		private String statusMessage;
		private FtrMath mathHelper;
		private boolean captureSucceeded;
		private int nfiqValue = 0;
		private int options;
		private int errorCode;
		private int optionBits;

		/**
		 * Closes through the same path openDevice used, chosen by autoCapture; does nothing if no
		 * Scanner exists.
		 */
		public void closeDevice() {
			logger.info("Entered: CloseDevice()");
			if (scanner == null) {
				return;
			}
			if (FingerprintCaptureFutronicActivity.autoCapture) {
				scanner.CloseDeviceUsbHost();
			} else {
				scanner.CloseDevice();
			}
			logger.info("leave: CloseDevice()");
		}

		/**
		 * On failure it posts the error text as message 1, then message 4 so the UI treats capture
		 * as finished; on success it posts the version info as message 2.
		 */
		public boolean openDevice() {
			logger.info("Entered: OpenDevice()");

			if (scanner == null) {
				return false;
			}

			if (FingerprintCaptureFutronicActivity.autoCapture) {
				if (!scanner.OpenDeviceOnInterfaceUsbHost(usbDevice)) {
					handler.obtainMessage(1, -1, -1, scanner.GetErrorMessage()).sendToTarget();
					handler.obtainMessage(4).sendToTarget();
					return false;
				}
			} else {
				if (!scanner.OpenDevice()) {
					handler.obtainMessage(1, -1, -1, scanner.GetErrorMessage()).sendToTarget();
					handler.obtainMessage(4).sendToTarget();
					return false;
				}
			}

			statusMessage = scanner.GetVersionInfo();
			handler.obtainMessage(2, -1, -1, statusMessage).sendToTarget();
			logger.info("Leave: OpenDevice()");
			return true;
		}

		public void scan() {
			logger.info("Entered: Scan()");
			if (!openDevice()) {
				return;
			}
			// Waits for a finger left from the last capture to be lifted, posting "samefinger" on
			// every pass with no delay; clearing scanAllowed lets the capture loop below proceed.
			while (FingerprintCaptureFutronicActivity.scanAllowed && !captureThread.isInterrupted()) {
				if (!scanner.IsFingerPresent()) {
					FingerprintCaptureFutronicActivity.scanAllowed = false;
					break;
				}
				handler.obtainMessage(1, -1, -1, "samefinger").sendToTarget();
			}

			while (!FingerprintCaptureFutronicActivity.scanStopping && !captureThread.isInterrupted()) {
				// While scanAllowed is true the loop spins without capturing, until another thread
				// clears it or sets scanStopping.
				if (FingerprintCaptureFutronicActivity.scanAllowed) {
					continue;
				}
				// The size is read once per thread; the buffer holds one byte per pixel, so a 320
				// by 480 sensor gives 153600 bytes.
				if (!imageSizeKnown) {
					if (!scanner.GetImageSize()) {
						handler.obtainMessage(1, -1, -1, scanner.GetErrorMessage())
								.sendToTarget();
						closeDevice();
						handler.obtainMessage(4).sendToTarget();
						return;
					} else {
						FingerprintCaptureFutronicActivity.imageWidth = scanner.GetImageWidth();

						FingerprintCaptureFutronicActivity.imageHeight = scanner.GetImaegHeight();

						FingerprintCaptureFutronicActivity.rawImageData = new byte[FingerprintCaptureFutronicActivity.imageWidth
								* FingerprintCaptureFutronicActivity.imageHeight];

						imageSizeKnown = true;
					}
				}

				optionBits = 0;
				// 65 equals 0x40 | 0x01, the same two bits that optionBits may set below.
				options = 65;

				if (FingerprintCaptureFutronicActivity.pauseRequested) {
					optionBits |= 1;
				}
				if (FingerprintCaptureFutronicActivity.autoRetryEnabled) {
					optionBits |= 0x40;
				}
				if (!scanner.SetOptions(options, optionBits)) {
					handler.obtainMessage(1, -1, -1, scanner.GetErrorMessage()).sendToTarget();
				}

				long startTime = SystemClock.uptimeMillis();

				// autoAdvance selects GetFrame with NFIQ grading; otherwise GetImage2 is timed and
				// no image message is sent.
				if (FingerprintCaptureFutronicActivity.autoAdvance) {
					captureSucceeded = scanner.GetFrame(FingerprintCaptureFutronicActivity.rawImageData);
				} else {
					captureSucceeded = scanner.GetImage2(4, FingerprintCaptureFutronicActivity.rawImageData);
				}
				if (!captureSucceeded) {
					handler.obtainMessage(1, -1, -1, scanner.GetErrorMessage()).sendToTarget();
					errorCode = scanner.GetErrorCode();
					// any error other than these three ends the scan
					if (errorCode != 4306 && errorCode != 536870913 && errorCode != 536870914) {
						closeDevice();
						handler.obtainMessage(4).sendToTarget();
						return;
					}
				} else {
					if (FingerprintCaptureFutronicActivity.autoAdvance) {
						// If the NFIQ call fails, nfiqValue keeps its value from the previous
						// frame, or 0 at first.
						if (scanner.GetNfiqFromImage(FingerprintCaptureFutronicActivity.rawImageData,
								FingerprintCaptureFutronicActivity.imageWidth, FingerprintCaptureFutronicActivity.imageHeight)) {
							nfiqValue = scanner.GetNIFQValue();
						}

						// The score is scaled to 0..100: NFIQ 2 gives 4 * 100 / 5 = 80, and NFIQ 5
						// gives 20.
						int qualityScore = (nfiqScores[nfiqValue] * 100) / 5;

						handler.obtainMessage(1, -1, -1, "Image quality: " + qualityScore).sendToTarget();

						if (qualityScore >= FingerprintCaptureFutronicActivity.qualityThreshold) {
							// If the finger is still down, scanAllowed becomes true and the loop
							// idles until it is cleared elsewhere; message 3 tells the UI that
							// rawImageData holds the new image.
							FingerprintCaptureFutronicActivity.scanAllowed = scanner.IsFingerPresent();
							statusMessage = "Fingerprint captured";
							handler.obtainMessage(1, -1, -1, "captured").sendToTarget();
							handler.obtainMessage(3).sendToTarget();

						}

					} else {
						long captureTime = SystemClock.uptimeMillis() - startTime;
						statusMessage = String.format("OK. GetImage2 time is %d(ms).", captureTime);
					}
					if (FingerprintCaptureFutronicActivity.captureCancelled) {
						statusMessage += String.format("NFIQ=%d", nfiqValue);
					}
				}
				try {

					// Paces the frames; catching InterruptedException clears the interrupt status,
					// so after that only scanStopping ends the loop.
					Thread.sleep(100);

				} catch (InterruptedException e) {
					e.printStackTrace();
					logger.error(e);
				}
			}
			closeDevice();
			logger.info("Leave: Scan()");
		}

		/**
		 * Must be called from another thread, since join waits for this thread to finish;
		 * RollAbort is issued only while a scan is paused.
		 */
		public void abortCapture() {
			FingerprintCaptureFutronicActivity.scanStopping = true;
			if (FingerprintCaptureFutronicActivity.scanPaused) {
				scanner.RollAbort(false);
			}
			try {
				join();
			} catch (InterruptedException e) {
				logger.error(e);
			}
		}

		/**
		 * Resetting imageSizeKnown makes each new thread read the image size again.
		 */
		public CaptureThread() {
			FingerprintCaptureFutronicActivity.scanState = 0;
			imageSizeKnown = false;
			scanner = new Scanner();
		}

		@Override
		public void run() {
			scan();
		}

	}

	public FutronicScannerController(UsbDeviceDataExchangeImpl usbDevice, Handler handler) {
		this.handler = handler;
		this.usbDevice = usbDevice;
	}

	/**
	 * Starts at most one capture thread, and further calls do nothing until stopCapture clears it.
	 */
	public synchronized void startCapture() {
		logger.info("Entered: start()");
		if (captureThread == null) {
			captureThread = new CaptureThread();
			captureThread.start();
		}
		logger.info("Leave: start()");
	}

	/**
	 * Interrupts the thread, waits for it to finish, then clears it so startCapture can create a new
	 * one.
	 */
	public synchronized void stopCapture() {
		logger.info("Entered: stop()");
		if (captureThread != null) {
			// Interrupting first lets both scan loops see isInterrupted before abortCapture sets
			// scanStopping and joins; this method holds the lock while it waits.
			captureThread.interrupt();
			captureThread.abortCapture();
			captureThread = null;
		}
		logger.info("Leave: stop()");
	}
}
