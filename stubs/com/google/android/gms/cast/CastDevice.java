// Stand-in for the Cast device as the Play services Cast framework describes it (the framework is
// not served here).
package com.google.android.gms.cast;

/**
 * A Cast device found on the network: its id and its friendly name.
 */
public final class CastDevice {
	/**
	 * The fields are public here, whereas the Cast framework's CastDevice exposes getDeviceId and
	 * getFriendlyName instead.
	 */
	public final String deviceId;

	/** The friendly name, shown to the user as the device name. */
	public final String friendlyName;

	public CastDevice(String deviceId, String friendlyName) {
		this.deviceId = deviceId;
		this.friendlyName = friendlyName;
	}
}
