/*
 * An activity with no UI that initializes the Morpho USB manager with the same action string that
 * MorphoScannerController uses, then closes at once.
 */
package com.galratix.fingerprint.morpho;

import android.os.Bundle;

import com.morpho.android.usb.USBManager;

public class UsbDeviceBroadcast extends android.support.v7.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		USBManager.getInstance().initialize(this, "com.galratix.fingerprint.morpho.USB_ACTION");
		finish();
	}
}
