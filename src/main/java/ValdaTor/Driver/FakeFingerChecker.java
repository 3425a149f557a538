/*
 * Wraps a NexID_SDK session that scores a fingerprint image against a selectable threshold level.
 * Subclass constructors must set levelTable, levelCount, defaultIndex and the image size before
 * calling loadLibraries. loadLibraries sizes the stored image, initialises the SDK from two
 * library files, loads the model and copies levelTable into thresholds. verify passes only when
 * the SDK reports no error and the score is below the selected threshold. finalize releases
 * whatever loadLibraries left open.
 */
package ValdaTor.Driver;

import java.io.File;

import nex_sdk.NexID_SDK;

public class FakeFingerChecker {

	/**
	 * Sizes thresholds and levelTable when each checker is built; only the first levelCount
	 * entries are used.
	 */
	public static int sampleCount = 11;

	private int selectedIndex;
	private double lastScore;
	private boolean initialized;
	private boolean modelLoaded;
	private NexID_SDK sdk;
	private double[] thresholds;
	private byte[] imageData;
	protected int defaultIndex;
	protected int imageWidth;
	protected int imageHeight;
	protected int levelCount = 11;
	protected int[] levelTable;
	protected String dataDir;

	public boolean verify(byte[] image, int width, int height, double[] score) {
		sdk.load_image_bytes(image, height, width);
		double result = sdk.get_score(29);
		boolean valid = (sdk.error_query() == 0) && (result < thresholds[selectedIndex]);
		if (score != null) {
			score[0] = result;
		}
		lastScore = result;
		return valid;
	}

	public int getDefaultIndex() {
		return defaultIndex;
	}

	public byte[] copyImage(int[] sizeOut) {
		byte[] copy = new byte[imageData.length];
		for (int i = 0; i < imageData.length; i++) {
			copy[i] = imageData[i];
		}
		if (sizeOut != null) {
			sizeOut[0] = imageData.length;
		}
		return copy;
	}

	public int getLevelCount() {
		return levelCount;
	}

	public double getLastScore() {
		return lastScore;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public double getThreshold() {
		return thresholds[selectedIndex];
	}

	/**
	 * Clamps into 0..levelCount-1; for example, level 12 with levelCount 9 reads thresholds[8].
	 */
	public double getThresholdAt(int level) {
		int safeLevel = level;
		if (safeLevel < 0) {
			safeLevel = 0;
		}
		if (safeLevel >= levelCount) {
			safeLevel = levelCount - 1;
		}
		return thresholds[safeLevel];
	}

	protected boolean isReady() {
		return initialized && modelLoaded;
	}

	/**
	 * On any failure both flags stay false and the SDK is destroyed here, so finalize has nothing
	 * left to release.
	 */
	protected void loadLibraries(String libPath1, String libPath2) {
		initialized = false;
		modelLoaded = false;
		thresholds = new double[sampleCount];
		imageData = new byte[imageWidth * imageHeight];
		sdk = new NexID_SDK();
		boolean exists1 = new File(libPath1).exists();
		boolean exists2 = new File(libPath2).exists();
		if (exists2 && exists1) {
			sdk.initialize(libPath1, libPath2);
			if (sdk.error_query() != 0) {
				sdk.destroy();
				return;
			}
			initialized = true;
			modelLoaded = loadModel();
			if (!modelLoaded) {
				initialized = false;
				sdk.destroy();
				return;
			}
			for (int i = 0; i < levelCount; i++) {
				thresholds[i] = levelTable[i];
			}
			selectedIndex = defaultIndex;
			lastScore = 0.0;
		} else {
			sdk.destroy();
		}
	}

	/**
	 * Copies imageWidth*imageHeight bytes whatever width and height are passed, so image must be
	 * at least that long.
	 */
	public boolean verifyAndStore(byte[] image, int width, int height, double[] score) {
		boolean valid = verify(image, width, height, score);
		for (int i = 0; i < imageWidth * imageHeight; i++) {
			imageData[i] = image[i];
		}
		return valid;
	}

	protected boolean loadModel() {
		sdk.load_model(29);
		return sdk.error_query() == 0;
	}

	public void setSelectedIndex(int index) {
		int safeIndex = index;
		if (safeIndex < 0) {
			safeIndex = 0;
		}
		if (safeIndex >= levelCount) {
			safeIndex = levelCount - 1;
		}
		selectedIndex = safeIndex;
	}

	public int resetToDefault() {
		selectedIndex = defaultIndex;
		return selectedIndex;
	}

	public FakeFingerChecker(String path) {
		dataDir = path;
		levelTable = new int[sampleCount];
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (modelLoaded) {
			sdk.destroy_model();
		}
		if (initialized) {
			sdk.destroy();
		}
	}
}
