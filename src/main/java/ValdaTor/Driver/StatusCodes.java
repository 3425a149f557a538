/*
 * Named integer status and command codes; STATUS_OK equals 2, the status value captureFrame
 * accepts as a ready finger.
 */
package ValdaTor.Driver;

public abstract class StatusCodes {
	public static final int STATUS_OK = 2;
	public static final int CMD_OPEN = 203; // 0xcb
	public static final int CMD_CLOSE = 204; // 0xcc
	public static final int CMD_CAPTURE = 205; // 0xcd
	public static final int CMD_GET_IMAGE = 206; // 0xce
	public static final int CMD_SET_MODE = 207; // 0xcf
	public static final int CMD_GET_INFO = 208; // 0xd0
	public static final int CMD_RESET = 210; // 0xd2
	public static final int CMD_STATUS = 211; // 0xd3
}
