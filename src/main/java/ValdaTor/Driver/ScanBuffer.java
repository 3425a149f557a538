/*
 * Allocates a byte array sized by the static bufferSize as read at construction.
 */
package ValdaTor.Driver;

public class ScanBuffer {
	public static int bufferSize = 200; // 0xc8
	private byte[] buffer;
	private boolean dirty;

	public ScanBuffer() {
		buffer = new byte[bufferSize];
	}
}
