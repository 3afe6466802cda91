// Stand-in for the Play services Cast framework (not served here): the remote media client, with
// the one Cast device's player behind it. ITEM_LENGTH: a receiver reports an item's length once it
// has probed the stream; this device probes nothing, so an item loaded with an unknown duration
// (-1) gets this one fixed length, ten minutes, and reports it as the item's duration.
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends calls to the device's player (each runs on the main looper and answers through its pending
 * result), tells the callbacks of each change, and ticks progress listeners while media is loaded.
 * A playing item that reaches its duration restarts at 0 in repeat mode 2; otherwise the player
 * stops, idle with reason 1 (finished), and the callbacks are told.
 */
public final class MediaClient {
	public static final long ITEM_LENGTH = 600_000L;

	public final SessionBase session;

	public final Handler handler = new Handler(Looper.getMainLooper());

	public final List<MediaClientCallback> callbacks = new CopyOnWriteArrayList<>();

	public final ConcurrentHashMap<ProgressWatcher, ProgressTicker> listenerTickers = new ConcurrentHashMap<>();

	public final ConcurrentHashMap<Long, ProgressTicker> tickersByInterval = new ConcurrentHashMap<>();

	/** What the device has loaded, and its player; null before the first load. */
	public MediaInfo mediaInfo;

	public PlaybackStatus status;

	/** Runs when the playing item reaches its duration. */
	public final Runnable itemEnd = new Runnable() {
		@Override
		public void run() {
			if (!isPlaying()) {
				return;
			}
			if (status.repeatMode == 2) {
				status.position = 0L;
			} else {
				status.position = getDuration();
				status.playerState = 1;
				status.idleReason = 1;
			}
			status.since = SystemClock.elapsedRealtime();
			statusChanged(false);
		}
	};

	public MediaClient(SessionBase session) {
		this.session = session;
	}

	public static void enqueue(ClientCall call) {
		call.client.handler.post(call);
	}

	/**
	 * A result already answered with status 17, not connected.
	 */
	public static BasePendingResult failedResult() {
		BasePendingResult result = new BasePendingResult();
		result.setResult(new ApiResult(17));
		return result;
	}

	public boolean isReady() {
		return session.isConnected();
	}

	public MediaInfo getMediaInfo() {
		return mediaInfo;
	}

	public PlaybackStatus getPlaybackStatus() {
		return status;
	}

	public long getDuration() {
		MediaInfo info = mediaInfo;
		return info != null ? info.streamDuration : 0L;
	}

	/**
	 * The held position, moved on by the time played since; at most the duration when known.
	 */
	public long getPosition() {
		PlaybackStatus current = status;
		if (current == null) {
			return 0L;
		}
		long position = current.position;
		if (current.playerState == 2) {
			position += (long) ((SystemClock.elapsedRealtime() - current.since) * current.rate);
		}
		long duration = getDuration();
		return duration > 0L && position > duration ? duration : position;
	}

	public boolean isPlaying() {
		return status != null && status.playerState == 2;
	}

	public boolean isBuffering() {
		return status != null && status.playerState == 4;
	}

	/**
	 * True while media is playing, paused, buffering or loading.
	 */
	public boolean hasMediaSession() {
		return status != null && status.playerState >= 2;
	}

	public void registerCallback(MediaClientCallback callback) {
		StringLists.checkMainThread();
		if (callback != null) {
			callbacks.add(callback);
		}
	}

	public void removeProgressListener(ProgressWatcher listener) {
		StringLists.checkMainThread();
		ProgressTicker ticker = listenerTickers.remove(listener);
		if (ticker != null) {
			ticker.listeners.remove(listener);
			if (ticker.listeners.isEmpty()) {
				tickersByInterval.remove(ticker.interval);
				ticker.stop();
			}
		}
	}

	public BasePendingResult seek(SeekRequest request) {
		StringLists.checkMainThread();
		if (!isReady()) {
			return failedResult();
		}
		ClientCall call = new ClientCall(this, request);
		enqueue(call);
		return call;
	}

	/**
	 * Holds the current position now, before the play state, rate or position changes.
	 */
	public void holdPosition() {
		status.position = getPosition();
		status.since = SystemClock.elapsedRealtime();
	}

	/**
	 * Tells the callbacks that the status (and, after a load, the metadata) changed, and sets the
	 * item's end while it plays.
	 */
	public void statusChanged(boolean metadataChanged) {
		for (MediaClientCallback callback : callbacks) {
			if (metadataChanged) {
				callback.onMetadataUpdated();
			}
			callback.onStatusUpdated();
		}
		updateTickers();
		handler.removeCallbacks(itemEnd);
		long duration = getDuration();
		if (isPlaying() && duration > 0L) {
			handler.postDelayed(itemEnd, (long) Math.ceil((duration - getPosition()) / status.rate));
		}
	}

	/**
	 * Tickers run while media is loaded and stop when it is not.
	 */
	public void updateTickers() {
		boolean loaded = hasMediaSession();
		for (ProgressTicker ticker : tickersByInterval.values()) {
			if (loaded && !ticker.running) {
				ticker.start();
			} else if (!loaded && ticker.running) {
				ticker.stop();
			}
		}
	}
}
