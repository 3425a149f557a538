/*
 * Wraps an Android USB device that exposes a single bulk endpoint. setDevice and setUsbManager
 * must be called before initialize, which opens the device and claims its interface; bulkRead and
 * controlTransfer then use that connection. All state is static, so every instance shares the same
 * device, manager, endpoint and connection. Methods return 0 on success and small non-zero codes
 * on failure, except bulkRead, which returns the byte count.
 */
package ValdaTor.Driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbTransport {

	/**
	 * Both timeouts are in milliseconds and are passed straight to UsbDeviceConnection.
	 */
	private static final int controlTimeoutMs = 2000;
	private static final int bulkTimeoutMs = 2000;
	private static final String logTag = "ValdaTor.Driver.SGUsbInterface";
	private static UsbDevice usbDevice;
	private static UsbDeviceConnection connection;
	private static UsbEndpoint bulkEndpoint;
	private static UsbManager usbManager;

	/**
	 * Returns the bulkTransfer result: bytes read, or a negative value on failure, which is only
	 * logged.
	 */
	public long bulkRead(int length, byte[] buffer) {
		long bytesRead = connection.bulkTransfer(bulkEndpoint, buffer, length, bulkTimeoutMs);
		if (bytesRead < 0) {
			Log.e(logTag, "fduUSBBulkRead() request failed");
		}
		return bytesRead;
	}

	public long bulkWrite(int length, int address, byte[] buffer) {
		return 0;
	}

	/**
	 * Nulls the connection even when none was open, so controlTransfer then returns 53.
	 */
	public void closeConnection() {
		if (connection != null) {
			connection.close();
		}
		connection = null;
	}

	/**
	 * Synchronised on the instance. length is clamped to the buffer size; for example, 64
	 * requested with a 16-byte buffer sends 16. Returns 53 with no open connection, 2 when the
	 * transfer fails and 0 otherwise.
	 */
	public long controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
		synchronized (this) {
			if (buffer != null && length > buffer.length) {
				length = buffer.length;
			}

			if (connection == null) {
				return 53L; // 0x35
			}

			long nresult =
					connection.controlTransfer(requestType, request, value, index, buffer, length, controlTimeoutMs);
			if (nresult < 0L) {
				DeviceLog.logError(logTag, "fduUSBControlMessage() request failed");
				DeviceLog.logError(logTag, "fduUSBControlMessage() requestType[" + Integer.toHexString(requestType)
						+ "] request[" + Integer.toHexString(request) + "] value[" + Integer.toHexString(value)
						+ "] index[" + Integer.toHexString(index) + "]length[" + Integer.toHexString(length) + "]");
				return 2L;
			}
			return 0L;
		}
	}

	public long getStatus() {
		return 0L;
	}

	/**
	 * Requires exactly one interface holding exactly one bulk endpoint, plus granted permission.
	 * Any earlier connection is closed before reopening, and claimInterface is forced so a kernel
	 * driver holding the interface is detached.
	 */
	public long initialize() {
		if (usbDevice == null) {
			Log.e(logTag, "fduUSBInitialize() - mDevice is null");
			return 2L;
		}

		if (usbDevice.getInterfaceCount() != 1) {
			DeviceLog.logError(logTag, "fduUSBInitialize() could not find interface");
			return 2L;
		}

		UsbInterface usbInterface = usbDevice.getInterface(0);
		if (usbInterface.getEndpointCount() != 1) {
			DeviceLog.logError(logTag, "fduUSBInitialize() could not find endpoint");
			return 2L;
		}

		UsbEndpoint endpoint = usbInterface.getEndpoint(0);
		if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
			bulkEndpoint = endpoint;
			if (usbManager.hasPermission(usbDevice)) {
				if (connection != null) {
					closeConnection();
				}

				connection = usbManager.openDevice(usbDevice);
				if (connection == null) {
					DeviceLog.logError(logTag, "fduUSBInitialize() openDevice FAIL\n");
					return 2L;
				}

				boolean claimSuccess = connection.claimInterface(usbInterface, true);
				if (!claimSuccess) {
					DeviceLog.logError(logTag, "fduUSBInitialize() Unable to claim Interface [0]\n");
					return 2L;
				}

				if (connection == null || !claimSuccess) {
					DeviceLog.logError(logTag, "setDevice() open FAIL\n");
					connection = null;
					return 2L;
				}
				return 0L;
			} else {
				DeviceLog.logError(logTag, "fduUSBInitialize() User does not have permission\n");
				return 2L;
			}
		} else {
			DeviceLog.logError(logTag, "fduUSBInitialize() endpoint is not bulk type.");
			return 2L;
		}
	}

	public long setDelay(int delay) {
		return 0;
	}

	public long getVersion() {
		return 0;
	}

	public UsbDeviceConnection getConnection() {
		return connection;
	}

	public UsbDevice getDevice() {
		return usbDevice;
	}

	public UsbManager getUsbManager() {
		return usbManager;
	}

	public void setConnection(UsbDeviceConnection conn) {
		connection = conn;
	}

	public void setDevice(UsbDevice device) {
		usbDevice = device;
	}

	public void setUsbManager(UsbManager manager) {
		usbManager = manager;
	}

	public long getState() {
		return 0;
	}
}
