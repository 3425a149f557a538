package com.ZALBEZA;

import android.app.Activity;

/**
 * Stand-in for the tablet's power and device control of its built-in scanner (part of the device,
 * not served anywhere): the scanner is always powered and is device 0.
 */
public class DeviceHelper {

    private boolean open;

    public DeviceHelper(Activity activity) {
    }

    public void open() {
        open = true;
    }

    public int getDeviceId() {
        return open ? 0 : -1;
    }

    public void close() {
        open = false;
    }

    public void reset() {
    }
}
