/*
 * Sets up the checker for 252 by 330 images with nine levels. The default level 1 has threshold
 * -1, so verify passes only for scores below -1.
 */
package ValdaTor.Driver;

public class Hu10Driver extends FakeFingerChecker {

	public Hu10Driver(String path) {
		super(path);
		levelTable[0] = -1;
		levelTable[1] = -1;
		levelTable[2] = 38;
		levelTable[3] = 76;
		levelTable[4] = 307;
		levelTable[5] = 850;
		levelTable[6] = 915;
		levelTable[7] = 936;
		levelTable[8] = 977;
		levelTable[9] = -1;
		levelTable[10] = -1;
		levelCount = 9;
		defaultIndex = 1;
		imageWidth = 252; // 0xfc
		imageHeight = 330; // 0x14a

		loadLibraries(path + "/libhu10_231l.so", path + "/libhu10_231m.so");
	}
}
