/*
 * Drives one fingerprint capture cycle over a DeviceLink sensor, with a FakeDetect supplying
 * liveness, brightness and image-quality decisions. processFrame is the entry point. It first
 * calls prepareCapture, which checks finger presence, switches the light on and, from mode 2 up,
 * checks liveness. It then takes frames through captureWithBrightness or captureAndStore, both of
 * which read them via captureFrame, and finally switches the light off for modes 1 and up. State
 * shared across calls: lightOn caches the light, fingerDetected keeps the last presence reading,
 * and forceCapture makes the next capture reprogram the sensor.
 */
package ValdaTor.Driver;

public class CaptureController2 {
	/**
	 * Mode 0 skips the finger check, mode 1 checks presence and lights the sensor, and mode 2 and
	 * above also run fake detection. Negative modes are never ready.
	 */
	private static final int MODE_OFF = 0;
	private static final int MODE_ON = 1;
	private static final int MODE_AUTO = 2;

	private FakeDetect fakeDetector;
	private DeviceLink sensor;
	private boolean lightOn;
	private int fakeBrightness;
	private boolean fingerDetected;
	private boolean forceCapture;
	private long deviceId;

	/**
	 * Returns whether capture may proceed, and reports a reinit flag, fake-detection brightness
	 * (-1 if untouched) and an error code through the arrays. Example: in mode 1 with
	 * fingerDetected false and a finger now present, fingerChanged is true, so flag[0] is true and
	 * captureAndStore later calls getDeviceCount twice.
	 */
	private boolean prepareCapture(int mode, int level, boolean forceRecheck, boolean[] flag, int[] brightnessOut,
			long[] errorOut) {
		int[] modeA = {0};
		int[] temp = {0};
		int[] brightnessLevel = {-1};
		boolean reInit = true;
		long errorCode = 0L;
		boolean ready;

		if (mode == MODE_OFF) {
			ready = true;
			if (!forceRecheck) {
				reInit = false;
			}
		} else if (mode >= MODE_ON) {
			boolean[] fingerFlag = new boolean[1];
			errorCode = sensor.checkReady(fingerFlag);
			ready = fingerFlag[0];
			boolean fingerChanged;

			if (errorCode == 0L) {
				if (!ready) {
					errorCode = 57L;
					fingerChanged = false;
				} else {
					// Reinitialise only when the caller forces it or presence flipped since the
					// last reading.
					fingerChanged = forceRecheck || ready != fingerDetected;
				}
			} else {
				fingerChanged = false;
			}

			// Stored even on error, so the next call compares against this reading.
			fingerDetected = ready;
			if (errorCode == 0L) {
				setLight(true);
				if (mode >= MODE_AUTO) {
					// detectFake may write a brightness that captureWithBrightness uses for modes
					// 2 and up. A fake verdict turns the light back off and reports error 62.
					ready = !fakeDetector.detectFake(mode, level, modeA, temp, brightnessLevel);
					if (!ready) {
						setLight(false);
						errorCode = 62L;
						reInit = fingerChanged;
					}
				} else {
					reInit = fingerChanged;
				}
			} else {
				reInit = fingerChanged;
			}
		} else {
			ready = false;
			reInit = false;
		}
		if (flag != null) {
			flag[0] = reInit;
		}
		if (brightnessOut != null) {
			brightnessOut[0] = brightnessLevel[0];
		}
		if (errorOut != null) {
			errorOut[0] = errorCode;
		}
		return ready;
	}

	/**
	 * Reads a frame and then confirms a finger. Sensor status 2 counts as ready; otherwise
	 * detectFinger decides, and its code replaces the success code. No finger gives error 57.
	 */
	public long captureFrame(int mode, byte[] outputBuffer, boolean processImage, int[] qualityOut, int[] countOut,
			boolean[] fingerDetectedOut) {
		long errorCode = sensor.processImage(outputBuffer, processImage, qualityOut, countOut, fingerDetectedOut);
		if (errorCode == 0L) {
			boolean fingerReady = false;
			if (sensor.getStatusCode() == 2L) {
				fingerReady = true;
			} else {
				boolean[] fingerFlag = new boolean[1];
				errorCode = detectFinger(mode, fingerFlag);
				fingerReady = fingerFlag[0];
			}
			if (!fingerReady) {
				errorCode = 57L;
			}
		}
		return errorCode;
	}

	/**
	 * From mode 2 up, after forceCapture is set, or always for device id 4, calls transferData and
	 * forces two getDeviceCount calls. Device 4 also takes one extra frame whose result is
	 * discarded. Returns the final captureFrame code.
	 */
	public long captureAndStore(int mode, byte[] outputBuffer, long address, boolean forceInit, boolean processImage) {
		boolean[] fingerDetectedFlag = new boolean[1];
		int[] countOut = new int[1];
		int[] qualityOut = new int[1];

		fingerDetectedFlag[0] = true;
		if (mode >= MODE_AUTO) {
			sensor.transferData(address, 0L);
			forceInit = true;
		} else if (forceCapture || deviceId == 4L) {
			sensor.transferData(address, 0L);
			forceCapture = false;
			if (deviceId == 4L) {
				captureFrame(mode, outputBuffer, processImage, countOut, qualityOut, fingerDetectedFlag);
			}
			forceInit = true;
		}

		sensor.getDefaultStatus();
		if (forceInit) {
			sensor.getDeviceCount();
			sensor.getDeviceCount();
		}

		return captureFrame(mode, outputBuffer, processImage, countOut, qualityOut, fingerDetectedFlag);
	}

	/**
	 * For modes 0 and 1, brightness is replaced by the gray quality of a first frame; higher modes
	 * use the passed value. A non-negative GetSmartBrightness recaptures at that level and keeps
	 * forceCapture set. A negative one clears forceCapture and, for modes 0 and 1, keeps the first
	 * frame. A lined image costs one more frame.
	 */
	public long captureWithBrightness(int mode, byte[] outputBuffer, int lightIntensity, int brightness,
			boolean processImage) {
		long errorCode = 0L;
		boolean reInit = true;
		boolean[] fingerDetectedFlag = new boolean[1];
		boolean[] sensorFlags = new boolean[1];
		int[] countOut = new int[1];
		int[] qualityOut = new int[1];

		fingerDetectedFlag[0] = true;
		sensorFlags[0] = true;
		int fakeBrightnessLocal = fakeBrightness;

		if (mode <= MODE_ON) {
			if (forceCapture || deviceId == 4L) {
				errorCode = sensor.captureRaw(fakeBrightnessLocal, false);
				if (errorCode == 0L) {
					sensor.getDeviceCount();
					sensor.getDeviceCount();
				}
			}

			if (errorCode == 0L) {
				sensor.fillFlags(sensorFlags);
				errorCode = captureFrame(mode, outputBuffer, processImage, countOut, qualityOut, fingerDetectedFlag);
			}

			if (errorCode == 0L) {
				brightness =
						fakeDetector.GetGrayQuality(countOut[0], qualityOut[0], outputBuffer, fingerDetectedFlag[0]);
			}
		}

		if (errorCode == 0L) {
			int smartBrightness =
					fakeDetector.GetSmartBrightness(brightness, fakeBrightnessLocal, fakeBrightness, sensorFlags[0]);
			sensor.getDefaultStatus();
			if (smartBrightness >= 0) {
				forceCapture = true;
				errorCode = sensor.captureRaw(smartBrightness, false);
			} else {
				forceCapture = false;
				if (mode <= MODE_ON) {
					reInit = false;
				}
			}

			if (reInit && errorCode == 0L) {
				sensor.getDeviceCount();
				sensor.getDeviceCount();
				errorCode = captureFrame(mode, outputBuffer, processImage, countOut, qualityOut, fingerDetectedFlag);
			}

			if (errorCode == 0L) {
				if (fakeDetector.IsLinedImage(countOut[0], qualityOut[0], outputBuffer)) {
					errorCode = captureFrame(mode, outputBuffer, processImage, countOut, qualityOut, fingerDetectedFlag);
				}
			}
		}
		return errorCode;
	}

	public long stop() {
		setLight(false);
		return 0L;
	}

	/**
	 * When not ready, prepareCapture's error is returned and no frame is taken. The reinit flag
	 * reaches captureAndStore as forceInit; the brightness path decides its own reinit.
	 */
	public long processFrame(byte[] outputBuffer, int mode, int lightIntensity, long address, boolean forceInit, boolean processImage, boolean useBrightness) {
		long[] errorRef = new long[1];
		boolean[] fingerDetectedFlag = new boolean[1];
		int[] brightnessRef = new int[1];

		errorRef[0] = 0L;
		brightnessRef[0] = -1;
		fingerDetectedFlag[0] = false;

		boolean ready = prepareCapture(mode, lightIntensity, forceInit, fingerDetectedFlag, brightnessRef, errorRef);
		if (ready) {
			if (useBrightness) {
				errorRef[0] = captureWithBrightness(mode, outputBuffer, lightIntensity, brightnessRef[0], processImage);
			} else {
				errorRef[0] = captureAndStore(mode, outputBuffer, address, fingerDetectedFlag[0], processImage);
			}
			if (mode >= MODE_ON) {
				setLight(false);
			}
		}
		return errorRef[0];
	}

	public long detectFinger(int mode, boolean[] flag) {
		boolean[] fingerFlag = new boolean[1];
		fingerFlag[0] = false;
		long errorCode;
		if (mode >= MODE_ON) {
			errorCode = sensor.checkReady(fingerFlag);
		} else {
			fingerFlag[0] = true;
			errorCode = 0;
		}

		if (flag != null) {
			flag[0] = fingerFlag[0];
		}
		return errorCode;
	}

	public long setLight(boolean on) {
		long errorCode = 0L;
		if (on != lightOn) {
			errorCode = sensor.initDeviceInternal(on);
			lightOn = on;
		}
		return errorCode;
	}

	/**
	 * Sets forceCapture and refreshes the fingerDetected baseline. Mode 0 lights here because
	 * prepareCapture never does for it. Other modes start dark, and prepareCapture lights them
	 * once a finger is present.
	 */
	public long startCapture(int mode) {
		forceCapture = true;
		boolean[] fingerFlag = new boolean[1];
		sensor.checkReady(fingerFlag);
		fingerDetected = fingerFlag[0];
		if (mode == 0) {
			setLight(true);
		} else {
			setLight(false);
		}
		return 0L;
	}

	public void release() {
	}

	public CaptureController2(FakeDetect detector) {
		fakeDetector = detector;
		sensor = fakeDetector.getDeviceLink();
		fakeBrightness = fakeDetector.GetFakeBrightness();
		forceCapture = true;
		deviceId = fakeDetector.GetDeviceId();
	}
}
