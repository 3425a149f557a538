/*
 * Controls a Morpho fingerprint device and turns its acquisition callbacks into ScanCallback
 * status strings and images. initialize replaces the static MorphoDevice. When USB permission is
 * held, enumerate picks the first device and connect opens it and reports "connected"; otherwise
 * "finish" is reported. startCapture runs one blocking getImage on a worker thread with this
 * object as the Observer, so update receives its messages during capture. Results from the worker
 * thread and from update are posted to uiHandler, while capture state is shared through static
 * fields here, in SdkConfig and in FingerprintCaptureMorphoActivity.
 */
package com.galratix.fingerprint.morpho;

import android.content.Context;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.morpho.android.usb.USBManager;
import com.morpho.morphosmart.sdk.CallbackMask;
import com.morpho.morphosmart.sdk.CallbackMessage;
import com.morpho.morphosmart.sdk.CompressionAlgorithm;
import com.morpho.morphosmart.sdk.DetectionMode;
import com.morpho.morphosmart.sdk.LatentDetection;
import com.morpho.morphosmart.sdk.MorphoDatabase;
import com.morpho.morphosmart.sdk.MorphoDevice;
import com.morpho.morphosmart.sdk.MorphoImage;
import com.galratix.fingerprint.common.ScanCallback;
import com.galratix.util.LogFactory;

import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Drives a Morpho device and takes its live acquisition callbacks as an Observer. The callback
 * must be set before initialize, since failures report "finish" through it.
 */
public class MorphoScannerController implements Observer {

	private Context context;
	private ScanCallback callback;
	/**
	 * Static, and replaced on every initialize call.
	 */
	public static MorphoDevice morphoDevice;
	private int deviceState;
	private MorphoImage image;
	private int imageWidth;
	private int imageHeight;
	private byte[] imageBuffer;
	String fingerMessage = new String();
	private String deviceName = "";
	Button actionButton;
	TextView statusView;

	private int connectionState = 0;
	private MorphoDatabase database;
	private boolean isEnrolling = false;

	public static boolean isImageCapturing;

	/**
	 * Created without a Looper argument, so it posts to the Looper of the thread that constructs
	 * this object.
	 */
	private Handler uiHandler = new Handler();

	private int timeout = 0;
	Logger logger = LogFactory.getLogger(MorphoScannerController.class);
	int resultCode = -1;

	private Thread captureThread = null;

	public void enumerate() {
		logger.info("Entered: enumerate()");
		Integer nbUsbDevice = new Integer(0);
		// A nonzero return means enumeration failed; a zero return with no devices means none is
		// visible or permission is missing, and both cases end with "finish".
		if (morphoDevice.initUsbDevicesNameEnum(nbUsbDevice) == 0) {
			if (nbUsbDevice.intValue() > 0) {
				// Only the first enumerated device is used.
				deviceName = morphoDevice.getUsbDeviceName(0);
				try {
					connect();
				} catch (Exception e) {
					logger.error(e);
				}

			} else {
				Toast.makeText(context, "The device is not detected, or you have not asked USB permissions", Toast.LENGTH_LONG).show();
				callback.onStatus("finish");
			}
		} else {
			Toast.makeText(context, "Please connect fingerprint scanner", Toast.LENGTH_LONG).show();
			callback.onStatus("finish");
		}
		logger.info("leave: enumerate()");
	}

	public void connect() {
		logger.info("Entered: connection()");
		if (morphoDevice.openUsbDevice(deviceName, 0) != 0) {
			Toast.makeText(context, "Please connect fingerprint scanner", Toast.LENGTH_LONG).show();
			callback.onStatus("finish");
		} else {
			SdkConfig.getInstance().setLabelText(deviceName);
			String descriptor = morphoDevice.getProductDescriptor();
			// Only the first line of the product descriptor is checked; a match sets
			// isVpAvailable, which nothing here resets to false.
			StringTokenizer descriptorTokens = new StringTokenizer(descriptor, "\n");

			if (descriptorTokens.hasMoreTokens()) {
				String name = descriptorTokens.nextToken();
				if (name.contains("FINGER VP") || name.contains("FVP")) {
					DeviceFlags.isVpAvailable = true;
				}
			}
			callback.onStatus("connected");
		}
		logger.info("leave: connection()");
	}

	public void initialize(final Context context, int timeOut) {

		logger.info("Entered: initialize()");

		this.context = context;
		timeout = timeOut;

		morphoDevice = new MorphoDevice();

		USBManager usbManager = USBManager.getInstance();
		if (usbManager.isDevicesHasPermission()) {
			try {
				enumerate();
			} catch (Exception e) {
				logger.error(e);
			}
		} else {
			// USBManager is initialized with the same action string that UsbDeviceBroadcast uses,
			// and the caller is told to finish.
			usbManager.initialize(context, "com.galratix.fingerprint.morpho.USB_ACTION");
			callback.onStatus("finish");
		}
		logger.info("leave: initialize()");
	}

	@Override
	public synchronized void update(Observable o, Object arg) {
		try {
			CallbackMessage message = (CallbackMessage) arg;
			// Type 1 carries a code mapped to a finger status string, and type 3 an image quality
			// value; other types are ignored.
			switch (message.getMessageType()) {
			case 1:
				// A code outside 0 to 8 leaves fingerMessage as before, so the last status is
				// posted again.
				switch ((Integer) message.getMessage()) {

				case 0:
					fingerMessage = "move-no-finger";
					FingerprintCaptureMorphoActivity.capturing = false;
					break;
				case 1:
					fingerMessage = "move-finger-up";
					break;
				case 2:
					fingerMessage = "move-finger-down";
					break;
				case 3:
					fingerMessage = "move-finger-left";
					break;
				case 4:
					fingerMessage = "move-finger-right";
					break;
				case 5:
					fingerMessage = "press-harder";
					break;
				case 6:
					fingerMessage = "move-latent";
					break;
				case 7:
					fingerMessage = "remove-finger";
					break;
				// While capturing, code 8 posts "same finger" and then "finger-ok", in that order,
				// since both go to the same handler.
				case 8:
					fingerMessage = "finger-ok";
					if (FingerprintCaptureMorphoActivity.capturing) {
						uiHandler.post(new Runnable() {
							public synchronized void run() {
								if (callback != null) {
									callback.onStatus("same finger");

								}
							}
						});
					}

					break;
				}

				final String status = fingerMessage;
				uiHandler.post(new Runnable() {
					public synchronized void run() {
						if (callback != null) {
							callback.onStatus(status);
						}
					}
				});
				break;
			case 3:
				logger.info("Entered: getting image quality");

				// The quality is posted only when capturing is false at the moment the runnable
				// runs.
				final Integer quality = (Integer) message.getMessage();
				uiHandler.post(new Runnable() {
					public synchronized void run() {
						if (!FingerprintCaptureMorphoActivity.capturing) {
							callback.onStatus("Image quality: " + quality);
						}
					}
				});

				logger.info("leave: done image quality");
			}
		} catch (Exception e) {
			logger.info(e);
		}
	}

	private void captureImageAsync(final Observer obs) {
		logger.info("Entered: morphoDeviceGetImage()");
		// At most one capture thread runs; a call while one is alive returns at once.
		if (captureThread != null && captureThread.isAlive()) {
			return;
		}
		captureThread = new Thread(new Runnable() {
			public void run() {

				isImageCapturing = true;
				// Depth is set to 0 and read back, so the detectQuality passed to getImage is 0.
				SdkConfig.getInstance().setDepth(0);
				final int detectQuality = SdkConfig.getInstance().getDepth();

				image = new MorphoImage();

				// Clears the enrollment command bit from the configured callback mask for this
				// plain image capture.
				final int callbackCmd = SdkConfig.getInstance().getCallbackMask()
						& ~CallbackMask.MORPHO_CALLBACK_ENROLLMENT_CMD.getValue();
				final CompressionAlgorithm compressAlgo = CompressionAlgorithm.MORPHO_NO_COMPRESS;
				final int compressRate = 0;
				final int detectModeChoice = DetectionMode.MORPHO_DEFAULT_DETECT_MODE.getValue();
				final LatentDetection latentDetection = LatentDetection.LATENT_DETECT_DISABLE;

				if (morphoDevice == null) {
					logger.info("morphoDevice: ==null");
					uiHandler.post(new Runnable() {
						public synchronized void run() {
							if (callback != null) {
								callback.onStatus("finish");

							}
						}
					});
					return;
				}
				// Cancels any live acquisition before getImage, which blocks this thread until it
				// returns.
				morphoDevice.cancelLiveAcquisition();

				resultCode = morphoDevice.getImage(detectQuality, timeout, compressAlgo, compressRate, detectModeChoice,
						latentDetection, image, callbackCmd, obs);
				SdkConfig.getInstance().setRunning(false);

				// On 0 the image is delivered on the UI thread unless capturing is set; any code
				// other than 0 and -2 reports nothing to the callback.
				if (resultCode == 0) {
					try {
						SdkConfig.getInstance().setConnected(false);
						if (compressAlgo.equals(CompressionAlgorithm.MORPHO_NO_COMPRESS)) {
							if (!FingerprintCaptureMorphoActivity.capturing) {
								uiHandler.post(new Runnable() {
									public synchronized void run() {
										// isImageCapturing is cleared only here, when an image is
										// delivered.
										isImageCapturing = false;
										imageHeight = image.getMorphoImageHeader().getNbRow();

										imageWidth = image.getMorphoImageHeader().getNbColumn();
										callback.onImage(image.getImage(), imageWidth, imageHeight);
									}
								});
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						logger.info(e);
					}
				} else if (resultCode == -2) {
					// The device is gone: the caller ends, as when no device is found.
					uiHandler.post(new Runnable() {
						public synchronized void run() {
							if (callback != null) {
								callback.onStatus("finish");
							}
						}
					});
				}
				SdkConfig.getInstance().setConnected(false);
			}
		});
		captureThread.start();

		logger.info("leave: morphoDeviceGetImage()");
	}

	public void startCapture() {
		// Passing this as the Observer routes the SDK's live callbacks to update.
		captureImageAsync(this);
	}

	/**
	 * Returns the SDK's cancel result, or -1 if the call throws, for example when initialize has
	 * not yet created morphoDevice.
	 */
	public int cancelCapturing() {
		int retValue = -1;
		try {
			logger.info("Entered: cancelCapturing()");
			retValue = morphoDevice.cancelLiveAcquisition();
			SdkConfig.getInstance().setRunning(false);
			SdkConfig.getInstance().setConnected(false);
		} catch (Exception e) {
			logger.info(e);
			retValue = -1;
		}
		logger.info("leave: cancelCapturing()");
		return retValue;
	}

	public void setCallback(ScanCallback callback) {
		this.callback = callback;
	}
}
