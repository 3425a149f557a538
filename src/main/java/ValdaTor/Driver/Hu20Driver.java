/*
 * Sets up the checker for 300 by 400 images with nine levels, defaulting to level 1 with threshold
 * -1. Entries 9 and 10 stay zero and unused.
 */
package ValdaTor.Driver;

public class Hu20Driver extends FakeFingerChecker {

	public Hu20Driver(String path) {
		super(path);
		levelTable[0] = -1;
		levelTable[1] = -1;
		levelTable[2] = 31;
		levelTable[3] = 71;
		levelTable[4] = 346;
		levelTable[5] = 775;
		levelTable[6] = 860;
		levelTable[7] = 896;
		levelTable[8] = 965;
		levelCount = 9;
		defaultIndex = 1;
		imageWidth = 300; // 0x12c
		imageHeight = 400; // 0x190

		loadLibraries(path + "/libhu20_231l.so", path + "/libhu20_231m.so");
	}
}
