package ValdaTor.Driver;

import android.util.Log;

/**
 * Logging facade in which only logDebug and logError reach android.util.Log; every other level
 * discards its message.
 */
public class DeviceLog {

	public static void logVerbose(String string) {
	}

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logWarning(String string) {
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logTrace(String tag, String message) {
	}

	public static void logInfo(String string) {
	}

	public static void logFatal(String string) {
	}
}
