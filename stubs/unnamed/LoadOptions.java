// Stand-in for the Play services Cast framework (not served here): a load request's data.
package unnamed;

import com.google.android.gms.cast.MediaInfo;

import org.json.JSONObject;

/**
 * What to load and how to start: autoplay (null means yes), start position, rate and the active
 * tracks. Queue, custom data and credentials are not kept: the app sends none.
 */
public final class LoadOptions {
	public final MediaInfo info;
	public final Boolean autoplay;
	public final long position;
	public final double rate;
	public final long[] activeTrackIds;

	public LoadOptions(MediaInfo info, Object queueData, Boolean autoplay, long position, double rate,
			long[] activeTrackIds, JSONObject customData, String credentials, String credentialsType,
			String atvCredentials, String atvCredentialsType, long requestId) {
		this.info = info;
		this.autoplay = autoplay;
		this.position = position;
		this.rate = rate;
		this.activeTrackIds = activeTrackIds;
	}
}
