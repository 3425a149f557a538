/*
 * Sets up the checker for 300 by 400 images with nine levels. Unlike the other drivers it defaults
 * to level 2, so the starting threshold is 41.
 */
package ValdaTor.Driver;

public class Hu20apDriver extends FakeFingerChecker {

	public Hu20apDriver(String path) {
		super(path);
		levelTable[0] = -1;
		levelTable[1] = -1;
		levelTable[2] = 41;
		levelTable[3] = 87;
		levelTable[4] = 626;
		levelTable[5] = 875;
		levelTable[6] = 919;
		levelTable[7] = 939;
		levelTable[8] = 969;
		levelTable[9] = -1;
		levelTable[10] = -1;
		levelCount = 9;
		defaultIndex = 2;
		imageWidth = 300; // 0x12c
		imageHeight = 400; // 0x190

		loadLibraries(path + "/libhu20ap_231l.so", path + "/libhu20ap_231m.so");
	}
}
