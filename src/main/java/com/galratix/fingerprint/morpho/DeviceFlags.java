/*
 * Holds static flags shared across the app; connect sets isVpAvailable from the product
 * descriptor.
 */
package com.galratix.fingerprint.morpho;

public abstract class DeviceFlags {

	public static Boolean isVpAvailable = false;
	public static Boolean isVpChecked = false;

	@Override
	public abstract String toString();
}
