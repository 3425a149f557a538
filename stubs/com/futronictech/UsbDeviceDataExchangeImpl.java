/*
 * Does no USB transfer, unlike the real library: opening only checks that a device of the listed
 * vendors is attached and permitted, and the instance argument is ignored, so the first such
 * device in the vendor order is taken.
 */
package com.futronictech;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import standin.FingerSource;

/**
 * Stand-in for the Futronic scanner library's USB access (a device library, not served anywhere),
 * after shared/device-standins.md: finds the Futronic device among UsbManager's devices and honours
 * its permission. Without permission, OpenDevice asks for it and the open stays pending; the
 * answer reaches the handler as message 255 (granted) or 256 (denied).
 */
public class UsbDeviceDataExchangeImpl {

    static final String ACTION_USB_PERMISSION = "com.futronictech.USB_PERMISSION";
    private static final int[] VENDORS = {5265, 2100, 2392, 8122};
    private static final int MESSAGE_ALLOW_DEVICE = 255;
    private static final int MESSAGE_DENY_DEVICE = 256;

    private final Context context;
    private final Handler handler;
    private final UsbManager usbManager;
    private UsbDevice device;
    private boolean open;
    private boolean pending;
    private BroadcastReceiver receiver;
    private FingerSource finger;

    public UsbDeviceDataExchangeImpl(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public boolean OpenDevice(int instance, boolean askPermission) {
        device = findDevice();
        if (device == null) {
            pending = false;
            return false;
        }
        if (usbManager.hasPermission(device)) {
            return opened();
        }
        if (askPermission && !pending) {
            pending = true;
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    pending = false;
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            || usbManager.hasPermission(device);
                    if (granted) {
                        opened();
                    }
                    handler.obtainMessage(granted ? MESSAGE_ALLOW_DEVICE : MESSAGE_DENY_DEVICE).sendToTarget();
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
        return false;
    }

    private boolean opened() {
        open = true;
        if (finger == null) {
            finger = new FingerSource();
        }
        return true;
    }

    /** The finger on this device's glass, the same across the scanner's opens. */
    FingerSource finger() {
        return finger;
    }

    public boolean IsPendingOpen() {
        return pending;
    }

    public boolean ValidateContext() {
        return open && isAttached();
    }

    public void CloseDevice() {
        open = false;
    }

    public void Destroy() {
        CloseDevice();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    boolean isAttached() {
        return device != null && usbManager.getDeviceList().containsValue(device);
    }

    private UsbDevice findDevice() {
        for (int vendor : VENDORS) {
            UsbDevice found = FingerSource.findDevice(usbManager, vendor);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
