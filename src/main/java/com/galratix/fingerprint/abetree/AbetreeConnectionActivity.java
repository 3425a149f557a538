/*
 * Requests USB permission for a fingerprint device found by the JSGFPLib SDK, then finishes
 * without showing anything. onCreate builds a broadcast PendingIntent for this package and
 * registers a receiver for the same action. It then initializes the SDK and, if the SDK reports a
 * device, asks UsbManager for permission with that intent. The receiver only logs a missing device
 * or a denial, and onDestroy unregisters the receiver that onCreate registered.
 */
package com.galratix.fingerprint.abetree;

import ValdaTor.FDxSDKPro.JSGFPLib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.galratix.util.LogFactory;

import org.apache.log4j.Logger;

public class AbetreeConnectionActivity extends Activity{

    private PendingIntent mPermissionIntent;
    private static final String USB_PERMISSION_ACTION = "com.android.example.USB_PERMISSION";
    private static final String LOG_TAG = "Abtree";
    private JSGFPLib scanner;

    private IntentFilter usbFilter;

    Logger logger = LogFactory.getLogger(AbetreeConnectionActivity.class);

    @Override
    protected void onCreate(Bundle state){
        super.onCreate(state);

        logger.info("onCreate(): strating usb permission");

        Intent intent = new Intent(USB_PERMISSION_ACTION);
        // Restricting the intent to this package keeps the permission result from reaching other
        // apps' receivers.
        intent.setPackage(getPackageName());
        int flags;
        // On API 30 and above the PendingIntent is mutable, so UsbManager can add the device and
        // granted extras that the receiver reads.
        if (Build.VERSION.SDK_INT >= 30) {
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }
        mPermissionIntent = PendingIntent.getBroadcast(this, 0,intent, flags);
        usbFilter = new IntentFilter(USB_PERMISSION_ACTION);
        // API 33 added the flag argument; RECEIVER_NOT_EXPORTED limits the receiver to broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mUsbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED); // **Register Broadcast Receiver
        } else {
            registerReceiver(mUsbReceiver, usbFilter); // **Register Broadcast Receiver
        }


        scanner = new JSGFPLib(this, (UsbManager) getSystemService(Context.USB_SERVICE));
        // 255: let the SDK pick the attached device automatically
        scanner.Init(255L);
        // GetUsbDevice can return null when no device was found; then no request is made and the
        // activity still finishes.
        UsbDevice usbDevice = scanner.GetUsbDevice();
        if (usbDevice != null) {
            scanner.GetUsbManager().requestPermission(usbDevice, mPermissionIntent); // **Ask permission to use device
        }

        finish();
        logger.info("onCreate(): ending usb permission");
    }

    @Override
    protected void onDestroy() {

        // This balances the registration made in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mUsbReceiver);
        logger.info("onDestroy(): unregistering usb permission");
        super.onDestroy();
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions are ignored, and a grant leads to no further action here: the receiver
            // logs only when a granted intent lacks the device or when permission is denied.
            if (USB_PERMISSION_ACTION.equals(action)) { // **reference to permission request
                synchronized (this) {
                    UsbDevice usbDevicefromIntent = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean isPermissionGranted = intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (isPermissionGranted) {
                        if (usbDevicefromIntent == null) {
                            Log.e(LOG_TAG, "mUsbReceiver.onReceive() Device is null");
                        }
                    }
                    else {
                        Log.e(LOG_TAG, "mUsbReceiver.onReceive() permission denied for device " + usbDevicefromIntent);
                    }

                }
            }
        }
    };

}
