/*
 * Wraps a native library, loaded once when the class initializes, that opens a capture device,
 * reads fixed-size images and builds and compares templates from them. The constructor first reads
 * the sysfs control file and then creates a DeviceHelper. open() uses that helper to pick the
 * device id handed to the native OpenDevice. The handle open() returns is what GetImage,
 * Calibration, GetUUID and close() take, and close() releases both the native handle and the
 * helper.
 */
package com.ZALBEZA;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class LAPI {
    private Activity activity;
	
    public static final int MODE_DEFAULT = 1;
    public static final int STATUS_OK = 0;
    public static final int BUFFER_SIZE = 1024;
    public static final int IMAGE_WIDTH = 288;
    public static final int IMAGE_HEIGHT = 208;
    /**
     * Equals IMAGE_WIDTH times IMAGE_HEIGHT: 288 × 208 = 59904.
     */
    public static final int MAX_TEMPLATE_SIZE = 59904; 
    public static final int TIMEOUT_SECONDS = 45;
    public static final int RETRY_COUNT = 30;
    
    public static long lastHandle =  0;
    
	final static String TAG = "LAPI";

    static{
        try {
            // If the library is missing the error is only logged, so the class still loads and the
            // first native call throws UnsatisfiedLinkError instead.
            System.loadLibrary("biofp_e_lapi");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "biofp_e_lapi", e);
        }
    }

    private DeviceHelper deviceHelper = null;
    
    /**
     * Starts at 0, so without a helper open() passes device 0; close() sets it to -1 after the
     * helper is released.
     */
    private int deviceId = 0;
    
    protected native long OpenDevice(int devId);
    public native long UnCompressFromWSQImage(byte[] hImage, long ihnd, byte[] msg);
    public native String GetVersion();
    public native int Calibration(long hDevice);
    public native String GetUUID(long hDevice);
    public native int IsPressFinger(byte[] img);
    public native int CreateANSITemplate(byte[] bmp, byte[] tmpl);
    public native int CreateISOTemplate(byte[] bmp, byte[] tmpl);
	public native int CompareTemplates(byte[] tmp1, byte[] tmp2);
    public native int GetImage(long hDevice, byte[] hImage);
    public native long CompressToWSQImage(byte[] hImage, byte[] msg);
    public native int GetImageQuality(byte[] img);
    private native int hasSuperUser();
    protected native int CloseDevice(long hDevice);
    
    final File exportFile = new File("/sys/class/power_supply/usb/device/CONTROL_GPIO114");
    
    public void close (long hDevice) {		
		// A zero handle means open() failed, so nothing is closed and the helper stays open.
		if(hDevice != 0){
			CloseDevice(hDevice);
			if(deviceHelper != null) {
				deviceHelper.close();
				deviceId = -1;
			}
		}
	}
	
	public int getImageWidth() {
		return IMAGE_WIDTH;
	}
	
	public int getImageHeight() {
		return IMAGE_HEIGHT;
	}    
    
	public long open() {
		if(deviceHelper != null) {
			deviceHelper.open();
			deviceId = deviceHelper.getDeviceId();
			// A negative id from the helper means no device, and 0 is returned as the
			// failed-handle value, which close() ignores.
			if (deviceId < 0) {
				return 0;
			}
		}
		return OpenDevice(deviceId);
	}
	
	/**
	 * Writes "1" to the sysfs control file; any failure, such as a missing file or no write
	 * permission, is logged and swallowed.
	 */
	protected void powerOn()
    {		
    	try{
    		FileWriter fw = new FileWriter(exportFile);
    		fw.write("1");
    		fw.close();
    	}catch(Exception e){
    		Log.e("jdoe", "jdoe--close--write error");
    	}
    }
    
    /**
     * Reads a single character from the control file and discards it; errors are logged, not
     * thrown, so construction proceeds.
     */
    protected void initGpio()
    {
    	try{
    		FileReader fr = new FileReader(exportFile);
    		fr.read();
    		fr.close();
    	}catch(Exception e){
    		Log.e("jdoe", "jdoe--open--write error");
    	}
    }
	
	public void reset() {
		if(deviceHelper != null) {
			deviceHelper.reset();
		}
	}
	
    /**
     * Spins the calling thread until ms milliseconds have passed; subtracting the truncated
     * millisecond values still gives the elapsed time for short waits.
     */
    protected void busyWait(int ms) {
        int currentTime = (int)System.currentTimeMillis();
        do {
        } while(((int)System.currentTimeMillis() - currentTime) < ms);
    }
    
	/**
	 * initGpio runs before deviceHelper is set, so it must not depend on the helper.
	 */
	public LAPI(Activity activity){
		this.activity = activity;
		initGpio();
		deviceHelper = new DeviceHelper(activity);
	}
}
