// Stand-in for the Play services Cast framework (not served here): a request the media client sends
// to the Cast device.
package unnamed;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * A request and its pending answer. kind 0 sets the active tracks, 1 loads media, 2 seeks; the other
 * requests extend this class and apply themselves. When it runs, the device applies it: a load
 * needs nothing loaded, the rest need loaded media or are refused with 2100. An applied request
 * tells the client's callbacks, and the answer is 0.
 */
public class ClientCall extends BasePendingResult implements Runnable {
	public final MediaClient client;

	/** 0 active tracks, 1 load, 2 seek; -1 for a request a subclass applies. */
	public final int kind;

	public long[] trackIds;

	public LoadOptions options;

	public SeekRequest seekRequest;

	protected ClientCall(MediaClient client) {
		this.client = client;
		this.kind = -1;
	}

	public ClientCall(MediaClient client, long[] trackIds) {
		this.client = client;
		this.kind = 0;
		this.trackIds = trackIds;
	}

	public ClientCall(MediaClient client, LoadOptions options, int kind) {
		this.client = client;
		this.kind = kind;
		this.options = options;
	}

	public ClientCall(MediaClient client, SeekRequest seekRequest) {
		this.client = client;
		this.kind = 2;
		this.seekRequest = seekRequest;
	}

	@Override
	public final void run() {
		MediaInfo loaded = client.mediaInfo;
		int code = kind != 1 && !client.hasMediaSession() ? 2100 : apply();
		if (code == 0) {
			client.statusChanged(client.mediaInfo != loaded);
		}
		setResult(new ApiResult(code));
	}

	/**
	 * Applies the request to the device's player and returns the status code of the answer.
	 */
	public int apply() {
		PlaybackStatus status = client.status;
		switch (kind) {
			case 1: {
				// A new player; the volume and mute belong to the device and stay.
				PlaybackStatus player = new PlaybackStatus();
				if (status != null) {
					player.volume = status.volume;
					player.muted = status.muted;
				}
				player.playerState = options.autoplay == null || options.autoplay ? 2 : 3;
				player.position = options.position;
				player.since = SystemClock.elapsedRealtime();
				player.rate = options.rate;
				if (options.activeTrackIds != null) {
					player.activeTrackIds = options.activeTrackIds;
				}
				// An unknown duration becomes the device's own item length.
				if (options.info.streamDuration < 0L) {
					options.info.streamDuration = MediaClient.ITEM_LENGTH;
				}
				client.mediaInfo = options.info;
				client.status = player;
				return 0;
			}
			case 2:
				status.position = seekRequest.position;
				status.since = SystemClock.elapsedRealtime();
				return 0;
			default:
				status.activeTrackIds = trackIds;
				return 0;
		}
	}
}
