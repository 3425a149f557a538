/*
 * Base class for drivers of USB sensors made by one vendor. detectDevice scans the attached
 * devices and binds the first one whose product ID fits the requested SGFDU selector to a
 * UsbTransport. The protected helpers then send control transfers through that transport to
 * initialise the device, switch the LED, reset or close it, read or write the serial, write a key
 * and read the device descriptor. Results are long codes from the SGERR constants. Several methods
 * also store their result in statusCode, which getLastResult returns. Subclasses supply the
 * abstract capture, transfer and query operations, and captureImage and queryInfo forward to
 * captureRaw and queryValue.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

public abstract class AbstractSensor {
	public final static int PID_SDU03P = 0x1000;
	public final static int PID_SDU04P = 0x2000;
	public final static int PID_U20 = 0x2200;
	public final static int PID_U20_ALT = 0x22BA;
	public static final int PID_UPX = 0x2201;
	public final static int PID_U20AP = 0x2301;
	public final static int PID_U10 = 0x2203;
	public final static int PID_U10_ALT = 0x2303;
	public final static int PID_U20A = 0x2220;
	public final static int PID_U20AP_A = 0x2240;
	public final static int PID_U30A = 0x2250;
	public final static int PID_U30_AIR = 0x2500;
	private final static int VENDOR_ID = 0x1162;
	private static final String SENSOR_TAG = "ValdaTor.Driver.ISensor";
	/**
	 * Passing this to detectDevice lets every product branch match, instead of only the branch for
	 * one SGFDU number.
	 */
	protected static final int SGUsbDeviceDetectionModeAll = 0xFF;

	protected static final int SGERR_NONE = 0;
	protected static final int SGERR_IO = 2;
	protected static final int SGERR_NOT_IMPLEMENT = 4;

	/**
	 * These are the deviceType selectors for detectDevice, and each accepts one or two product
	 * IDs; for example SGFDU06 accepts PID_U20 or PID_U20_ALT, and SGFDU17 accepts IMAGE_PID_B.
	 */
	protected static final int SGFDU04 = 4;
	protected static final int SGFDU05 = 5;
	protected static final int SGFDU06 = 6;
	protected static final int SGFDU07 = 7;
	protected static final int SGFDU08 = 8;
	protected static final int SGFDU09 = 9;
	protected static final int SGFDU10 = 10;
	protected static final int SGFDU11 = 11;
	protected static final int SGFDU17 = 17;
	protected static final int SGFDU18 = 18;
	protected static final int SGFDU19 = 19;

	protected static final int CMD_06 = 0x06;
	protected static final int CMD_07 = 0x07;	
    protected static final int CMD_0C = 0x0C;
	protected static final int CMD_08 = 0x08;
	protected static final int CMD_09 = 0x09;
	protected static final int CMD_0A = 0x0A;
	protected static final int CMD_0B = 0x0B;

	protected static final int SIZE_SET1_LOW = 260;	
	protected static final int SIZE_SET1_MID = 300;
	protected static final int SIZE_SET2_LOW = 258;
	protected static final int SIZE_SET2_MID = 336;
	protected static final int SIZE_SET2_HIGH = 508;
	protected static final int SIZE_SET3_LOW = 300;
	protected static final int SIZE_SET3_MID = 400;
	protected static final int SIZE_SET3_HIGH = 500;
	protected static final int SIZE_SET4_LOW = 260;
	protected static final int SIZE_SET4_MID = 300;
	
	public static final int IMAGE_PID_A = 0x2400;
	public static final int IMAGE_PID_B = 0x2360;
	public static final int IMAGE_PID_C = 0x2410;
	/**
	 * When true, initDeviceInternal sends writeMode as wValue; when false it sends 0.
	 */
	protected boolean hasFlag = false;
	protected byte[] imageBuffer;
	protected int imageDpi;
	protected int imageHeight;
	protected int imageWidth;
	private Context context = null;

	protected boolean enabled;
	protected boolean flag;

	/**
	 * Returned by getStatusCode. No method in this class assigns it.
	 */
	protected long lastResult;
	protected int mode;
	/**
	 * Set by detectDevice, setLedState, initDeviceInternal and captureImage (the last only for
	 * accepted qualities), and read back through getLastResult.
	 */
	protected long statusCode;
	/**
	 * When false, getSupportedLevel skips the device query and reports 1.
	 */
	protected boolean supportsQuery;
	private UsbTransport usbHost = new UsbTransport();

    /**
     * Forwards to the subclass's queryValue unchanged.
     */
    public long queryInfo(long cmd) {
        return queryValue(cmd);
    }
	

	/**
	 * Picks the first attached device whose vendor ID equals VENDOR_ID and whose product ID
	 * fits deviceType; SGUsbDeviceDetectionModeAll accepts every listed product. It hands that
	 * device to the transport and stops. Returns 0 when one is found and 0x37 otherwise; the
	 * result is also stored in statusCode.
	 */
	public long detectDevice(long deviceType) 
	{		
		// Stays 0x37 if the list is empty or no device matches.
		long lResult = 0x37;
		
		HashMap<String, UsbDevice> deviceList = getUsbHost().getUsbManager().getDeviceList();
		
    	if( deviceList.size() > 0)
    	{
	    	Collection<UsbDevice> values = deviceList.values();
			for(int i=0;i< values.size();i++)
			{
	    	
				UsbDevice device = (UsbDevice)values.toArray()[i];
				
		        int vendorId = device.getVendorId();
		        int productId = device.getProductId();		        		        
		        
		        // Each branch pairs an SGFDU selector with its product IDs. For example,
		        // deviceType 6 matches product 0x22BA through the U20 branch, and deviceType 0xFF
		        // matches it as well.
		        if( (deviceType == SGFDU04 || deviceType == SGUsbDeviceDetectionModeAll)
		        	&& (VENDOR_ID == vendorId && PID_SDU03P == productId) )
		        {
		        	lResult = 0;
		        	Log.d(SENSOR_TAG, "Found SDU03P");
		        }
		        else 
			    if( (deviceType == SGFDU05 || deviceType == SGUsbDeviceDetectionModeAll) 
			        && ( VENDOR_ID == vendorId && PID_SDU04P == productId) )
			    {
			    	lResult = 0;
			    	Log.d(SENSOR_TAG, "Found SDU04P");
			    }
			    else if( (  (deviceType == SGFDU06 || deviceType == SGUsbDeviceDetectionModeAll) 
			         && (VENDOR_ID == vendorId && PID_U20 == productId) )
			         ||   (  (deviceType == SGFDU06 || deviceType == SGUsbDeviceDetectionModeAll) 
			         && (VENDOR_ID == vendorId && PID_U20_ALT == productId) )
			        )
			    {
			    	lResult = 0;
			    	Log.d(SENSOR_TAG, "Found U20");
			    }
			    else if( ( (deviceType == SGFDU07 || deviceType == SGUsbDeviceDetectionModeAll) 
			    		&& (VENDOR_ID == vendorId && PID_UPX == productId) )
			    		|| ((deviceType == SGFDU07 || deviceType == SGUsbDeviceDetectionModeAll)
		         		&& (VENDOR_ID == vendorId && PID_U20AP == productId) )
		         		)
			    {
			    	lResult = 0;
			    	Log.d(SENSOR_TAG, "Found UPx");
			    }
			    else if( (  (deviceType == SGFDU08 || deviceType == SGUsbDeviceDetectionModeAll) 
			            && (VENDOR_ID == vendorId && PID_U10 == productId) )
			            || ( (deviceType == SGFDU09 || deviceType == SGUsbDeviceDetectionModeAll) 
	               		&& (VENDOR_ID == vendorId && PID_U10_ALT == productId) )
			           )
			    {
			    	lResult = 0;
			    	Log.d(SENSOR_TAG, "Found U10");
			    }
			    else if( (VENDOR_ID == vendorId && PID_U20AP_A == productId && 
			    		(deviceType == SGFDU10 || deviceType == SGUsbDeviceDetectionModeAll) ) 
			          )
			    {
			    	lResult = 0;
			    	Log.d(SENSOR_TAG, "Found U20A");
			    }
			    else if( (VENDOR_ID == vendorId && PID_U20A == productId && 
			    		(deviceType == SGFDU11 || deviceType == SGUsbDeviceDetectionModeAll) ) 
			          )
			    {
			    	lResult = 0;
			    	Log.d(SENSOR_TAG, "Found U20AP");
			    }
			    else if( (VENDOR_ID == vendorId && IMAGE_PID_B == productId && 
			    		( deviceType == SGFDU17 || deviceType == SGUsbDeviceDetectionModeAll) ) 
				      
			          )
			    {
			    	lResult = 0;
			    	Log.d(SENSOR_TAG, "Found U20AP-A");
			    }			    
			    else if( (VENDOR_ID == vendorId && IMAGE_PID_C == productId && 
			    		(deviceType == SGFDU18 || deviceType == SGUsbDeviceDetectionModeAll) ) 
			          )
			    {
			    	lResult = 0;
			    	Log.d(SENSOR_TAG, "Found U30A");
			    }
			    else if( (VENDOR_ID == vendorId && PID_U30_AIR == productId && 
			    		(deviceType == SGFDU19 || deviceType == SGUsbDeviceDetectionModeAll) ) 
			          )
			    {
			    	lResult = 0;
			    	Log.d(SENSOR_TAG, "Found UAIR");
			    }
				else
			    {
			    	// A non-matching device skips setDevice, so the transport keeps whatever
			    	// device it already had.
			    	continue;
			    }		        		 
		        	
				// Only a matching device reaches this point. Binding it and breaking means the
				// first match in the map's iteration order wins.
				getUsbHost().setDevice(device);
				
		        break;
			}    	    	    	
    	}
		

		statusCode = lResult;

		return lResult;
	}

	/**
	 * A quality above 100 returns 3 without calling captureRaw and leaves statusCode unchanged, so
	 * 101 gives 3 while 100 becomes captureRaw(100, true). Any lower value, negatives included, is
	 * passed on.
	 */
	public long captureImage(int nQuality) {
		long lResult = SGERR_NOT_IMPLEMENT;

		if (nQuality <= 100)
		{
			lResult = captureRaw(nQuality, true);
			statusCode = lResult;			
		}
		else
		{
			lResult = 3;			
		}		
		return lResult;

	}

	/**
	 * Delegates to getStatusFlag, which in this class returns 4 whatever the flag is.
	 */
	protected long getDefaultStatus() {
		return getStatusFlag(this.flag);
	}

	protected long getStatusFlag(boolean flag) {
		return 4L;
	}

	public long initDevice2(boolean writeMode) {
		return initDeviceInternal(writeMode);
	}

	/**
	 * 64 is 0x40, a vendor host-to-device control request. writeMode is sent as wValue only when hasFlag
	 * is set; otherwise 0 is sent.
	 */
	protected long initDeviceInternal(boolean writeMode) {
		long status = SGERR_NONE;
		int wValue = 0;
		UsbTransport usbHost = getUsbHost();
		// A null transport sets SGERR_IO and skips the whole block below.
		if (usbHost == null) {
			status = SGERR_IO;
			this.statusCode = status;
		}
		if (status == SGERR_NONE) {
			this.statusCode = SGERR_NONE;
			if (this.hasFlag) {
				wValue = writeMode ? 1 : 0;
			}
			usbHost = getUsbHost();
			// With no bound device no transfer is made, statusCode stays SGERR_NONE and the call
			// reports success.
			if (usbHost.getDevice() != null) {
				this.statusCode = usbHost.controlTransfer(64, 17, wValue, 0, null, 0);
			}
			// Any nonzero transfer status is folded into SGERR_IO.
			if (this.statusCode != SGERR_NONE) {
				this.statusCode = SGERR_IO;
			}
			status = this.statusCode;
		}
		return status;
	}

	public void setUsbHost(UsbTransport usbHost) {
		this.usbHost = usbHost;
	}

	/**
	 * 192 is 0xC0, a vendor device-to-host request; request 49 reads one byte into a 4-byte
	 * buffer. The level stays 1 if querying is off or the transfer fails.
	 */
	protected int getSupportedLevel() {
		int level = 1;
		if (this.supportsQuery) {
			byte[] response = new byte[4];
			long status = getUsbHost().controlTransfer(192, 49, 0, 0, response, 1);
			if (status == SGERR_NONE) {
				// The byte is signed, so a reply of 0x80 or above gives a negative level.
				level = response[0];
			}
		}
		return level;
	}

	protected boolean isSuccess(long lResult) {
		return lResult == 4;
	}

	/**
	 * The device returns 30 bytes and only even offsets are kept, so serial receives buffer[0],
	 * buffer[2] and so on up to buffer[28]. That is 15 bytes, so serial must hold at least 15.
	 */
	protected long readSerial(byte[] serial) {
		long lResult = SGERR_NOT_IMPLEMENT;

		byte[] buffer = new byte[30];

		// Request 37 equals 0x25, the request writeSerial uses to send the same 30-byte layout.
		long status = getUsbHost().controlTransfer(192, 37, 0x0, 0x0, buffer, 30);

		if ( status == SGERR_NONE) 
		{
			lResult = SGERR_NONE;

			for( int i=0;i<15;i++)
			{
				int idx = i*2;
				serial[i]= buffer[idx];
			}
		} 
		else 
		{
			// On failure serial is left untouched.
			lResult = SGERR_IO;
		}
		return lResult;
	}

	/**
	 * Returns the 16-bit value readInfoBlock stores in productId, or 0 if the descriptor read
	 * fails, so a device value of 0 cannot be told apart from a failure.
	 */
	protected long readVersion() 
	{
		DeviceSettings info = new DeviceSettings();
		if (readInfoBlock(info) == SGERR_NONE) 
		{
			return info.productId;
		}
		return 0;
	}

	/**
	 * Sends the low 32 bits of key, most significant byte first, so 0x12345678 goes out as 12 34
	 * 56 78 and higher bits of the long are dropped. Any nonzero transfer status becomes 51.
	 */
	protected long writeKey(long key) {
		long status = SGERR_NOT_IMPLEMENT;

		byte[] keyBytes = new byte[4];
		keyBytes[0] = (byte) ((key & 0xFF000000) >> 24);
		keyBytes[1] = (byte) ((key & 0xFF0000) >> 16);
		keyBytes[2] = (byte) ((key & 0xFF00) >> 8);
		keyBytes[3] = (byte) (key & 0xFF);
		status = getUsbHost().controlTransfer(64, 64, 0x0, 0x0, keyBytes, 4);
		if (status == 0) 
		{
			status = SGERR_NONE;
		} 
		else 
		{
			status = 51;
		}
		return status;
	}

	protected long setLedState(boolean enable) 
	{
		// wValue is 1 to enable and 0 to disable. The raw transfer status is stored and returned
		// without mapping to SGERR codes.
		this.statusCode = getUsbHost().controlTransfer(64, 18, enable ? 1 : 0, 0x0, null, 0);
		return this.statusCode;
	}
	
    /**
     * Vendor request 2 with no data stage; closeDevice2 follows the same pattern with request 1.
     */
    protected long resetDevice()
    {
        long lResult = SGERR_NOT_IMPLEMENT;

        lResult = getUsbHost().controlTransfer(0x40, 2, 0x0, 0x0, null, 0);
        if(lResult != 0)
        {
        	lResult = SGERR_IO;            
        }
        else
        {
        	lResult = SGERR_NONE;
        }

        return lResult;
    }
    
    protected long closeDevice2()
    {
        long lResult = SGERR_NOT_IMPLEMENT;
                
        lResult = getUsbHost().controlTransfer(0x40, 1, 0x0, 0x0, null, 0);
        if(lResult != 0)
        {
        	lResult = SGERR_IO;            
        }
        else
        {
        	lResult = SGERR_NONE;
        }
                        
        return lResult;
    }
	
	/**
	 * Mirrors readSerial. The first 15 bytes of serial go to the even offsets of a 30-byte (0x1e)
	 * block, with odd offsets zero, so serial must hold at least 15 bytes.
	 */
	protected long writeSerial(byte[] serial) 
	{	
		long lResult = SGERR_NOT_IMPLEMENT;
		
		byte[] buffer = new byte[30];

		for ( int i=0;i<30;i++ )
		{
			buffer[i] = 0;
		}
		
		for ( int i=0;i<15;i++ )
		{
			int idx = i*2;
			buffer[idx] = serial[i];
		}

		lResult = getUsbHost().controlTransfer(0x40, 0x25, 0x0, 0x0, buffer, 0x1e);

		if (lResult != 0) 
		{
		    lResult = SGERR_IO;
		} 
		else 
		{
		    lResult = SGERR_NONE;
		}
		
		return lResult;		
	}

	public boolean isAvailable() {
		return false;
	}

	/**
	 * Returns lastResult; statusCode is read through getLastResult instead.
	 */
	public long getStatusCode() {
		return this.lastResult;
	}

	/**
	 * writeBit selects writeSerial, otherwise readSerial fills serial; either way serial needs 15
	 * bytes.
	 */
	public long readSerialOrWrite(byte[] serial, boolean writeBit) {
		return writeBit ? writeSerial(serial) : readSerial(serial);
	}

	public Context getContext() {
		return context;

	}

	/**
	 * 128 with request 6 and wValue 256 (0x0100) is the standard USB GET_DESCRIPTOR request for
	 * the 18-byte device descriptor. Only a negative return counts as failure here, and on failure
	 * info is left untouched.
	 */
	protected long readInfoBlock(DeviceSettings info) {
		long lResult = SGERR_NOT_IMPLEMENT;
		byte[] descriptor = new byte[18];
		if (getUsbHost().controlTransfer(128, 6, 256, 0, descriptor, 18) < 0) {
			lResult = SGERR_IO;
		} else {
			lResult = SGERR_NONE;
			info.modeA = descriptor[0];
			info.modeB = descriptor[1];
			// little-endian 16-bit values; the low byte is unsigned
			info.timeout = (short) (descriptor[3] << 8 | descriptor[2] & 0xFF);
			info.retryCount = descriptor[4];
			info.brightness = descriptor[5];
			info.contrast = descriptor[6];
			info.gain = descriptor[7];
			// For example, bytes 8 and 9 of 0x34 and 0x12 give 0x1234. The mask stops a low byte
			// such as 0xF0 from sign-extending over the high byte.
			info.frameRate = (short) (descriptor[9] << 8 | descriptor[8] & 0xFF);
			info.exposure = (short) (descriptor[11] << 8 | descriptor[10] & 0xFF);
			// In the standard device descriptor, offsets 12 and 13 carry the device release
			// number, and readVersion returns this value.
			info.productId = (short) (descriptor[13] << 8 | descriptor[12] & 0xFF);
			info.flagK = descriptor[14];
			info.flagL = descriptor[15];
			info.flagM = descriptor[16];
			info.flagN = descriptor[17];
		}
		return lResult;
	}

	public UsbTransport getUsbHost() {
		return this.usbHost;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	protected void finalize() throws Throwable {
		this.usbHost = null;
		this.imageBuffer = null;
		super.finalize();
	}

	public long getLastResult() {
		return this.statusCode;
	}

	/**
	 * Null flags returns 3 and writes nothing; otherwise flags[0] receives flag, so the array
	 * needs at least one element.
	 */
	protected long fillFlags(boolean[] flags) {
		long lResult = SGERR_NONE;
		if (flags == null) {
			lResult = 3;
		}
		if (lResult == SGERR_NONE) {
			flags[0] = this.flag;
		}
		return lResult;
	}

	protected long checkFlags(boolean[] flags) {
		return 4L;
	}

	protected boolean validateBlock(int width, int height, byte[] image, int mode) {
		return true;
	}

	protected long getDefaultResult() {
		return 4L;
	}

	public abstract void setFlags(byte value1, byte value2);

	/**
	 * FirmwareDataManager calls this with cmd 0, its buffer and false to fetch the firmware block.
	 */
	public abstract long sendBlock(int cmd, byte[] data, int len, boolean result);

	public abstract long sendCommand(int command, byte[] data);

	public abstract long checkReady(boolean[] flags);

	public abstract long queryValue(long command);

	public abstract long readData(byte[] buffer);

	public abstract long writeBlock(byte[] buffer, long length, long position, long offset);

	public abstract byte mapByte(byte b);

	public abstract long receiveBlock(byte[] buffer, int length, boolean write);
	
	public abstract long transferData(long opcode, long opParam);

	public abstract long extractImage(byte[] imageBuffer, boolean captured, boolean isfinger, int[] timeout, int[] baseCode,
			boolean[] flag);

	public abstract long processImage(byte[] imageBuffer, boolean modify, int[] widthOut, int[] heightOut, boolean[] modified);

	public abstract long getDeviceCount();

	public abstract long getDeviceInfo();

	public abstract long getImageStatus();

	public abstract long captureRaw(int quality, boolean modal);
	
	public abstract long readDeviceInfo(DeviceInfo deviceInfo);
}
