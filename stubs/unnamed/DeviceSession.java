// Stand-in for the Play services Cast framework (not served here): a session with a Cast device.
package unnamed;

import com.google.android.gms.cast.CastDevice;

/**
 * A session with one Cast device and the media client that plays on it.
 */
public final class DeviceSession extends SessionBase {
	public final CastDevice device;

	public final MediaClient mediaClient;

	public DeviceSession(CastDevice device) {
		this.device = device;
		this.mediaClient = new MediaClient(this);
	}
}
