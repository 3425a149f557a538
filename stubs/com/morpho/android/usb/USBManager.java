package com.morpho.android.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Morpho scanner library's USB access (a device library, not served anywhere),
 * after shared/device-standins.md: the Morpho devices are the attached ones with the vendor and
 * product ids that ScannerDetectionActivity lists; initialize keeps the context and asks
 * UsbManager for permission for each one not yet permitted.
 */
public class USBManager {

    private static final int[][] IDS = {
            {1947, 35}, {1947, 36}, {1947, 38}, {1947, 37}, {1947, 71}, {1947, 82},
            {8797, 1}, {8797, 2}, {8797, 3}, {8797, 7}};
    private static USBManager instance;

    private Context context;

    public static synchronized USBManager getInstance() {
        if (instance == null) {
            instance = new USBManager();
        }
        return instance;
    }

    public void initialize(Context context, String action) {
        this.context = context.getApplicationContext();
        UsbManager manager = usbManager();
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        PendingIntent permission = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        for (UsbDevice device : morphoDevices()) {
            if (!manager.hasPermission(device)) {
                manager.requestPermission(device, permission);
            }
        }
    }

    /** False until initialize has given a context, or while an attached Morpho device lacks permission. */
    public boolean isDevicesHasPermission() {
        if (context == null) {
            return false;
        }
        List<UsbDevice> devices = morphoDevices();
        return !devices.isEmpty() && permittedDevices().size() == devices.size();
    }

    /** The attached Morpho devices that have permission. */
    public List<UsbDevice> permittedDevices() {
        List<UsbDevice> permitted = new ArrayList<UsbDevice>();
        if (context != null) {
            for (UsbDevice device : morphoDevices()) {
                if (usbManager().hasPermission(device)) {
                    permitted.add(device);
                }
            }
        }
        return permitted;
    }

    private List<UsbDevice> morphoDevices() {
        List<UsbDevice> found = new ArrayList<UsbDevice>();
        if (context != null) {
            for (UsbDevice device : usbManager().getDeviceList().values()) {
                for (int[] id : IDS) {
                    if (device.getVendorId() == id[0] && device.getProductId() == id[1]) {
                        found.add(device);
                    }
                }
            }
        }
        return found;
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
