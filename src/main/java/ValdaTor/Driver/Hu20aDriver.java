/*
 * Sets up the checker for 300 by 400 images with nine levels. The fields must be set before
 * loadLibraries, which copies levelTable into thresholds.
 */
package ValdaTor.Driver;

public class Hu20aDriver extends FakeFingerChecker {

	public Hu20aDriver(String path) {
		super(path);
		levelTable[0] = -1;
		levelTable[1] = -1;
		levelTable[2] = 159;
		levelTable[3] = 758;
		levelTable[4] = 905;
		levelTable[5] = 931;
		levelTable[6] = 943;
		levelTable[7] = 951;
		levelTable[8] = 970;
		levelTable[9] = -1;
		levelTable[10] = -1;
		levelCount = 9;
		defaultIndex = 1;
		imageWidth = 300; // 0x12c
		imageHeight = 400; // 0x190

		loadLibraries(path + "/libhu20a_231l.so", path + "/libhu20a_231m.so");
	}
}
