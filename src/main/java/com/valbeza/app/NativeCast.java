/*
 * Connects a JavaScript bridge to a Cast session and reports what the receiver is doing. Session
 * lifecycle and media client callbacks become a JSON snapshot from buildState, which is emitted as
 * "cast_state"; failures are emitted as "cast_error". Web-side calls arrive through requestCast,
 * load and control. A request that arrives before a media client exists waits in pendingLoad until
 * a session starts or resumes. attachSession then installs that session's client and
 * loadPendingRequest plays the request. lastState holds the last active snapshot, so buildState
 * can keep showing it while a session is suspended or resuming, and after it ends.
 */
package com.valbeza.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.common.api.internal.BasePendingResult;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResult;
import unnamed.BinderProxy;
import unnamed.CastHub;
import unnamed.ClientCall;
import unnamed.DeviceSession;
import unnamed.Done;
import unnamed.ErrorLog;
import unnamed.Failure;
import unnamed.ImageRef;
import unnamed.Intrinsics;
import unnamed.JsBridge;
import unnamed.LevelCall;

import unnamed.LoadOptions;
import unnamed.MediaClient;
import unnamed.MediaClientCallback;
import unnamed.MediaDetails;
import unnamed.MuteCall;
import unnamed.ParcelUtils;
import unnamed.PlayPauseCall;
import unnamed.PlaybackStatus;
import unnamed.ProgressTicker;
import unnamed.ProgressWatcher;
import unnamed.RepeatCall;
import unnamed.ResultListener;
import unnamed.RouteButton;
import unnamed.RouteButtonSetup;
import unnamed.SeekRequest;
import unnamed.ServicesCheck;
import unnamed.ServicesVersion;
import unnamed.SessionBase;
import unnamed.SessionBinder;
import unnamed.SessionBinderProxy;
import unnamed.SessionListener;
import unnamed.SessionTracker;
import unnamed.StringLists;
import unnamed.StringUtils;
import unnamed.TickTask;

public final class NativeCast {

	/**
	 * Receives every "cast_state" and "cast_error" event; sendState and sendError are the only
	 * callers of its emit.
	 */
	public final JsBridge bridge;

	/**
	 * Null when the services check fails or setup throws; requestCast, load and the "stop" action
	 * then treat Cast as unavailable.
	 */
	public CastHub castContext;

	/**
	 * Set by attachSession, and set directly by the suspended and resuming callbacks, which leave
	 * the media client and its registrations untouched.
	 */
	public DeviceSession castSession;

	/**
	 * Changed only in attachSession, which moves mediaCallback and progressListener from the old
	 * client to the new one; control and loadPendingRequest need it to be non-null.
	 */
	public MediaClient remoteMediaClient;

	public RouteButton routeView;

	/**
	 * Deep copy of a request payload waiting for a media client; cleared when loadPendingRequest
	 * takes it and when a session fails to start, fails to resume or ends.
	 */
	public JSONObject pendingLoad;

	// True while the session is suspended or resuming.
	public boolean connected;

	/**
	 * While true, sendState returns before building or emitting anything.
	 */
	public boolean stateSuppressed;

	/**
	 * Starts as an empty object, so its "active" reads false and its "positionMs" reads 0 until a
	 * first active state is stored.
	 */
	public JSONObject lastState;

	/**
	 * Each status, metadata or queue change re-emits the whole snapshot, not just the part that
	 * changed.
	 */
	public final MediaClientCallback mediaCallback = new MediaClientCallback() {
		@Override
		public void onStatusUpdated() {
			NativeCast.this.sendState();
		}

		@Override
		public void onMetadataUpdated() {
			NativeCast.this.sendState();
		}

		@Override
		public void onQueueStatusUpdated() {
			NativeCast.this.sendState();
		}
	};

	/**
	 * Registered by attachSession on each new client at a 500 ms interval, and removed from the
	 * previous client first.
	 */
	public final ProgressWatcher progressListener = new ProgressWatcher(this);

	/**
	 * Start and resume go through attachSession and then loadPendingRequest. Suspend and resuming
	 * only store the session and set connected, so buildState replays lastState until the session
	 * is back.
	 */
	public final SessionListener sessionListener = new SessionListener() {
		@Override
		public void onSessionSuspended(SessionBase session, int reason) {
			NativeCast nativeCast = NativeCast.this;
			nativeCast.castSession = (DeviceSession) session;
			nativeCast.connected = true;
			nativeCast.sendState();
		}

		@Override
		public void onSessionStartFailed(SessionBase session, int error) {
			NativeCast nativeCast = NativeCast.this;
			nativeCast.pendingLoad = null;
			nativeCast.sendError("Could not connect to the Cast device.");
			// Passing null detaches the old client and emits a state with connected and active
			// both false.
			nativeCast.attachSession(null);
		}

		@Override
		public void onSessionEnded(SessionBase session, int error) {
			NativeCast nativeCast = NativeCast.this;
			nativeCast.pendingLoad = null;
			nativeCast.attachSession(null);
		}

		@Override
		public void onSessionEnding(SessionBase session) {
			NativeCast nativeCast = NativeCast.this;
			// Snapshot taken before the session goes away, so the inactive state emitted
			// afterwards still carries the last positionMs.
			nativeCast.lastState = nativeCast.buildState();
		}

		@Override
		public void onSessionResumeFailed(SessionBase session, int error) {
			NativeCast nativeCast = NativeCast.this;
			nativeCast.pendingLoad = null;
			nativeCast.attachSession(null);
		}

		@Override
		public void onSessionResumed(SessionBase session, boolean wasSuspended) {
			NativeCast nativeCast = NativeCast.this;
			nativeCast.attachSession((DeviceSession) session);
			// Order matters: loadPendingRequest does nothing until attachSession has set
			// remoteMediaClient.
			nativeCast.loadPendingRequest();
		}

		@Override
		public void onSessionStarted(SessionBase session, String sessionId) {
			NativeCast nativeCast = NativeCast.this;
			nativeCast.attachSession((DeviceSession) session);
			nativeCast.loadPendingRequest();
		}

		@Override
		public void onSessionStarting(SessionBase session) {
			NativeCast.this.sendState();
		}

		@Override
		public void onSessionResuming(SessionBase session, String sessionId) {
			NativeCast nativeCast = NativeCast.this;
			nativeCast.castSession = (DeviceSession) session;
			nativeCast.connected = true;
			nativeCast.sendState();
		}
	};

	/**
	 * Cast setup runs only when the services check returns 0. Any throwable from setup becomes a
	 * Failure, and castContext is then reset to null, so the public methods report Cast as
	 * unavailable.
	 */
	public NativeCast(MainActivity context, JsBridge bridge) {
		this.bridge = bridge;
		lastState = new JSONObject();
		if (ServicesCheck.INSTANCE.isAvailable(context, ServicesVersion.MIN_VERSION) == 0) {
			Object result;
			try {
				CastHub ctx = CastHub.get(context);
				castContext = ctx;
				if (ctx != null) {
					StringLists.checkMainThread();
					SessionTracker sessionManager = ctx.sessions;
					if (sessionManager != null) {
						sessionManager.addListener(sessionListener);
					}
				}
				// Invisible 1x1 route button, only used to open the device picker.
				RouteButton button = new RouteButton(context);
				RouteButtonSetup.setUp(context, button);
				button.setAlpha(0.0f);
				// Value 4 is View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, which keeps the
				// hidden button and its children away from accessibility services.
				button.setImportantForAccessibility(4);
				// The decor view is cast to ViewGroup; if that cast throws, the catch below turns
				// it into a Failure.
				View decorView = context.getWindow().getDecorView();
				((ViewGroup) decorView).addView(button, new ViewGroup.LayoutParams(1, 1));
				routeView = button;
				DeviceSession session;
				if (ctx != null) {
					StringLists.checkMainThread();
					SessionTracker currentManager = ctx.sessions;
					if (currentManager != null) {
						session = currentManager.currentSession();
					} else {
						session = null;
					}
				} else {
					session = null;
				}
				// Picks up a session the tracker already holds, so it is reported without waiting
				// for a new start event.
				attachSession(session);
				result = Done.INSTANCE;
			} catch (Throwable throwable) {
				result = new Failure(throwable);
			}
			if ((result instanceof Failure ? ((Failure) result).error : null) != null) {
				castContext = null;
			}
		}
	}

	/**
	 * Returns the parsed Uri when it is accepted. Otherwise it calls argumentError and returns
	 * null. load and requestCast call it only to reject bad input, while loadPendingRequest uses
	 * the returned Uri for the media, poster and subtitle URLs.
	 */
	public static Uri validateMediaUri(String url) {
		Uri uri = Uri.parse(url);
		// A URL passes only if it is https, its host is accepted by isAppLink, and its path
		// starts with one of the two prefixes below. The query is not checked.
		if (Intrinsics.areEqual(uri.getScheme(), "https")) {
			Set allowedHosts = YnShell.allowedOrigins;
			if (YnShell.Companion.isAppLink(uri)) {
				String path = uri.getPath();
				String empty = "";
				// A null path is compared as "", which matches neither prefix, so a URL without a
				// path is rejected.
				if ((path == null ? "" : path).startsWith("/api/v1/playback/")) {
					return uri;
				}
				String path1 = uri.getPath();
				if ((path1 != null ? path1 : empty).startsWith("/api/v1/media/")) {
					return uri;
				}
			}
		}
		ErrorLog.argumentError("Only public Vondelio media can be cast.");
		return null;
	}

	/**
	 * Detaches both listeners from the current client, stores the new session and works out
	 * connected. It then registers on the new session's client and emits state. With null, the
	 * client and connected are both cleared.
	 */
	public final void attachSession(DeviceSession castSession) {
		MediaClient oldClient = this.remoteMediaClient;
		MediaClientCallback callback = this.mediaCallback;
		if (oldClient != null) {
			StringLists.checkMainThread();
			if (callback != null) {
				oldClient.callbacks.remove(callback);
			}
		}
		MediaClient previousClient = this.remoteMediaClient;
		ProgressWatcher listener = this.progressListener;
		if (previousClient != null) {
			previousClient.removeProgressListener(listener);
		}
		this.castSession = castSession;
		boolean suspended = false;
		// connected becomes true when the binder call logged as isSuspended returns nonzero, or
		// when the session is resuming. A missing binder or a RemoteException counts as not
		// suspended.
		check: {
			if (castSession != null) {
				StringLists.checkMainThread();
				SessionBinder binder = castSession.binder;
				int isSuspended;
				if (binder != null) {
					try {
						if (false) {
							throw (RemoteException) null;
						}
						BinderProxy caller = (SessionBinderProxy) binder;
						Parcel parcel = caller.transact(caller.obtainParcel(), 10);
						int marker = ParcelUtils.marker;
						isSuspended = parcel.readInt() != 0 ? 1 : 0;
						parcel.recycle();
					} catch (RemoteException e1) {
						SessionBase.logger.warn(e1, "Unable to call %s on %s.", "isSuspended",
								SessionBinder.class.getSimpleName());
						isSuspended = 0;
					}
				} else {
					isSuspended = 0;
				}
				if (isSuspended == 1) {
					suspended = true;
					break check;
				}
			}
			if (castSession != null && castSession.isResuming()) {
				suspended = true;
			}
		}
		connected = suspended;
		MediaClient client;
		if (castSession != null) {
			StringLists.checkMainThread();
			client = castSession.mediaClient;
		} else {
			client = null;
		}
		this.remoteMediaClient = client;
		if (client != null) {
			client.registerCallback(callback);
		}
		// The listener is skipped if listenerTickers already maps it, so it is never added twice.
		// Listeners with the same interval share one ProgressTicker, created on first use under
		// the key 500.
		MediaClient currentClient = this.remoteMediaClient;
		if (currentClient != null) {
			StringLists.checkMainThread();
			if (listener != null) {
				ConcurrentHashMap tickers = currentClient.listenerTickers;
				if (!tickers.containsKey(listener)) {
					ConcurrentHashMap tickersByInterval = currentClient.tickersByInterval;
					Long interval = 500L;
					ProgressTicker ticker = (ProgressTicker) tickersByInterval.get(interval);
					if (ticker == null) {
						ticker = new ProgressTicker(currentClient);
						tickersByInterval.put(interval, ticker);
					}
					ticker.listeners.add(listener);
					tickers.put(listener, ticker);
					// Without a media session the ticker keeps the listener but is not started
					// here.
					if (currentClient.hasMediaSession()) {
						MediaClient owner = ticker.client;
						Handler handler = owner.handler;
						TickTask task = ticker.task;
						// Removing the task before posting it leaves at most one pending tick,
						// even if the ticker was already running.
						handler.removeCallbacks(task);
						ticker.running = true;
						long delay = ticker.interval;
						owner.handler.postDelayed(task, delay);
					}
				}
			}
		}
		sendState();
	}

	/**
	 * Every action must name the postId stored in the current media's customData by
	 * loadPendingRequest; otherwise it is rejected as no longer casting. Each action builds one
	 * call, enqueues it when the client is ready or takes a failed result, and shares the result
	 * callback below.
	 */
	public final void control(JSONObject payload) throws JSONException {
		MediaClient client = this.remoteMediaClient;
		if (client != null) {
			MediaInfo mediaInfo = client.getMediaInfo();
			JSONObject customData;
			String currentPostId;
			if (mediaInfo != null && (customData = mediaInfo.customData) != null) {
				currentPostId = customData.optString("postId");
			} else {
				currentPostId = null;
			}
			if (Intrinsics.areEqual(currentPostId, payload.getString("postId"))) {
				String action = payload.getString("action");
				if (action != null) {
					int i = 0;
					BasePendingResult result;
					PlayPauseCall playPause;
					LevelCall level;
					switch (action) {
						case "volume":
							{
								double volume = payload.getDouble("volume");
								// NaN and infinities fail the Math.abs test; 0.0 to 1.0 inclusive
								// is allowed. For example, 0.4 while muted first enqueues an
								// unmute and then sets level 0.4, while 0.0 sets the level without
								// unmuting.
								if (Math.abs(volume) <= Double.MAX_VALUE && 0.0 <= volume && volume <= 1.0) {
									if (volume > 0.0) {
										PlaybackStatus status = client.getPlaybackStatus();
										if (status != null && status.muted) {
											StringLists.checkMainThread();
											if (!client.isReady()) {
												// The unmute result is not observed; only the level
												// call reaches the shared callback.
												MediaClient.failedResult();
											} else {
												MediaClient.enqueue(new MuteCall(client, false));
											}
										}
									}
									StringLists.checkMainThread();
									if (!client.isReady()) {
										result = MediaClient.failedResult();
										break;
									}
									// The last LevelCall argument is 0 here and 1 in the "rate"
									// case.
									level = new LevelCall(client, volume, 0);
									result = level;
									MediaClient.enqueue(level);
									break;
								}
								ErrorLog.argumentError("Failed requirement.");
								return;
							}
						case "loop":
							{
								if (payload.getBoolean("loop")) {
									// true gives repeat mode 2 and false gives 0;
									// loadPendingRequest uses the same mapping.
									i = 2;
								}
								StringLists.checkMainThread();
								if (!client.isReady()) {
									result = MediaClient.failedResult();
									break;
								}
								RepeatCall repeat = new RepeatCall(client, i);
								result = repeat;
								MediaClient.enqueue(repeat);
								break;
							}
						case "mute":
							{
								boolean muted = payload.getBoolean("muted");
								StringLists.checkMainThread();
								if (!client.isReady()) {
									result = MediaClient.failedResult();
									break;
								}
								MuteCall mute = new MuteCall(client, muted);
								MediaClient.enqueue(mute);
								result = mute;
								break;
							}
						case "play":
							StringLists.checkMainThread();
							if (!client.isReady()) {
								result = MediaClient.failedResult();
								break;
							}
							// "play" uses mode 4 and "pause" uses mode 3 on PlayPauseCall.
							playPause = new PlayPauseCall(client, 4, false);
							result = playPause;
							MediaClient.enqueue(playPause);
							break;
						case "rate":
							{
								double rate = payload.getDouble("rate");
								// Only these six values pass, compared with Double.equals; for
								// example, 1.1 or 1.0000001 fails.
								if (StringLists.listOf(new Double[]{0.5, 0.75, 1.0, 1.25, 1.5, 2.0}).contains(rate)) {
									StringLists.checkMainThread();
									if (!client.isReady()) {
										result = MediaClient.failedResult();
										break;
									}
									level = new LevelCall(client, rate, 1);
									result = level;
									MediaClient.enqueue(level);
									break;
								}
								ErrorLog.argumentError("Failed requirement.");
								return;
							}
						case "seek":
							{
								long position = payload.getLong("positionMs");
								// A negative duration is treated as 0, then the position is
								// clamped to the range 0 to duration. With duration 60000, a
								// positionMs of 75000 becomes 60000 and -5 becomes 0; with an
								// unknown negative duration every seek goes to 0.
								long duration = client.getDuration();
								if (duration < 0L) {
									duration = 0L;
								}
								if (0L > duration) {
									throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum "
											+ duration + " is less than minimum 0.");
								}
								if (position < 0L) {
									position = 0L;
								} else if (position > duration) {
									position = duration;
								}
								result = client.seek(new SeekRequest(position));
								break;
							}
						case "stop":
							{
								// Snapshot taken before ending the session, so the inactive state
								// that follows keeps the last position. The method returns without
								// a result callback, and state comes from sessionListener.
								this.lastState = buildState();
								CastHub hub = this.castContext;
								if (hub != null) {
									StringLists.checkMainThread();
									SessionTracker sessions = hub.sessions;
									if (sessions != null) {
										sessions.endSession(true);
									}
								}
								return;
							}
						case "pause":
							StringLists.checkMainThread();
							if (!client.isReady()) {
								result = MediaClient.failedResult();
								break;
							}
							playPause = new PlayPauseCall(client, 3, false);
							result = playPause;
							MediaClient.enqueue(playPause);
							break;
						case "subtitles":
							{
								// Ids are passed as given; an empty array yields an empty id
								// array.
								JSONArray ids = payload.getJSONArray("ids");
								int length = ids.length();
								long[] trackIds = new long[length];
								for (; i < length; i++) {
									trackIds[i] = ids.getLong(i);
								}
								StringLists.checkMainThread();
								if (!client.isReady()) {
									result = MediaClient.failedResult();
									break;
								}
								ClientCall tracks = new ClientCall(client, trackIds);
								result = tracks;
								MediaClient.enqueue(tracks);
								break;
							}
						default:
							ErrorLog.stateError("Unknown Cast action.");
							return;
					}
					// A status code above 0 triggers a cast_error; state is emitted either way so
					// the page reflects what the device actually did.
					result.setResultCallback(new ResultListener() {
						@Override
						public void onResult(ApiResult outcome) {
							int code = outcome.getStatus().statusCode;
							NativeCast nativeCast = NativeCast.this;
							if (code > 0) {
								nativeCast.sendError("The Cast device could not complete that action.");
							}
							nativeCast.sendState();
						}
					});
					return;
				}
				ErrorLog.stateError("Unknown Cast action.");
				return;
			}
			ErrorLog.argumentError("This video is no longer casting.");
			return;
		}
		ErrorLog.stateError("No Cast device is connected.");
	}

	/**
	 * Anything thrown by put or emit is rethrown unchanged through rethrow.
	 */
	public final void sendError(String message) {
		try {
			JSONObject object = new JSONObject().put("message", message);
			bridge.emit("cast_error", object);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Works only with a connected current session. The url is checked up front, and the payload is
	 * deep-copied through its string form. If the client is not attached yet, the copy waits in
	 * pendingLoad for onSessionStarted or onSessionResumed.
	 */
	public final void load(JSONObject payload) throws JSONException {
		CastHub hub = this.castContext;
		if (hub != null) {
			StringLists.checkMainThread();
			SessionTracker sessions = hub.sessions;
			if (sessions != null) {
				SessionBase session = sessions.currentSession();
				if (session != null && session.isConnected()) {
					validateMediaUri(payload.getString("url"));
					pendingLoad = new JSONObject(payload.toString());
					loadPendingRequest();
					return;
				}
			}
		}
		ErrorLog.argumentError("No Cast device is connected.");
	}

	/**
	 * Does nothing without both a pending request and a client. pendingLoad is cleared before
	 * building, so a request that fails is not retried. The message of any Exception, or a default
	 * text when it has none, is sent as cast_error.
	 */
	public final void loadPendingRequest() {
		JSONObject request = this.pendingLoad;
		if (request != null) {
			MediaClient client = this.remoteMediaClient;
			if (client != null) {
				this.pendingLoad = null;
				try {
					String url = validateMediaUri(request.getString("url")).toString();
					MediaDetails metadata = new MediaDetails(1);
					// The title is cut to 512 by StringUtils.take; subtitle labels are cut to 128
					// and languages to 32 the same way.
					String title = StringUtils.take(512, request.optString("title"));
					MediaDetails.checkKey("com.google.android.gms.cast.metadata.TITLE");
					metadata.bundle.putString("com.google.android.gms.cast.metadata.TITLE", title);
					String poster = request.optString("poster");
					// An empty poster adds no image; a non-empty one must pass validateMediaUri or
					// the whole load fails.
					if (poster.length() <= 0) {
						poster = null;
					}
					if (poster != null) {
						ImageRef image = new ImageRef(validateMediaUri(poster), 0, 0);
						metadata.images.add(image);
					}
					ArrayList tracks = new ArrayList<>();
					JSONArray subtitles = request.optJSONArray("subtitles");
					if (subtitles != null) {
						// At most 32 subtitles are used, with track ids 1 to n in array order, so
						// a "subtitle" value of k selects the k-th entry.
						int count = Math.min(32, subtitles.length());
						for (int i = 0; i < count; i++) {
							JSONObject trackJson = subtitles.getJSONObject(i);
							String trackUrl = validateMediaUri(trackJson.getString("url")).toString();
							String trackLabel = StringUtils.take(128, trackJson.optString("label"));
							String trackLang = StringUtils.take(32, trackJson.optString("language"));
							tracks.add(new MediaTrack(i + 1L, 1, trackUrl, "text/vtt", trackLabel, trackLang, 1, null, null));
						}
					}
					String path = Uri.parse(url).getPath();
					// Chosen from the path suffix only, with the query ignored. For example,
					// "/api/v1/media/a/master.m3u8" gives application/x-mpegURL with fmp4 segment
					// formats, and any other path gives video/mp4 with no segment formats.
					String contentType = (path == null ? "" : path).endsWith(".m3u8") ? "application/x-mpegURL" : "video/mp4";
					String path1 = Uri.parse(url).getPath();
					String hlsSegmentFormat;
					String hlsVideoSegmentFormat;
					if ((path1 != null ? path1 : "").endsWith(".m3u8")) {
						hlsSegmentFormat = "fmp4";
						hlsVideoSegmentFormat = "fmp4";
					} else {
						hlsSegmentFormat = null;
						hlsVideoSegmentFormat = null;
					}
					// postId travels in customData to the receiver; control and buildState read it
					// back from the client's media info to tell which video is casting.
					JSONObject customDataJson = new JSONObject().put("postId", request.getString("postId"));
					String customData = customDataJson.toString();
					int i = 0;
					MediaInfo info = new MediaInfo(url, 1, contentType, metadata, -1L, tracks, null, customData, null, null,
							null, null, -1L, null, null, hlsSegmentFormat, hlsVideoSegmentFormat);
					Boolean autoplay = request.optBoolean("autoplay", true);
					long requestedPosition = request.optLong("positionMs", 0L);
					// A negative positionMs starts playback at 0.
					long position = requestedPosition < 0L ? 0L : requestedPosition;
					long[] requested = {request.optLong("subtitle", 0L)};
					ArrayList selected = new ArrayList<>();
					long subtitleId = requested[0];
					// With 3 subtitle tracks, subtitle 2 gives active ids [2]; 0, the default, or
					// 5 gives no active track.
					if (1L <= subtitleId && subtitleId <= tracks.size()) {
						selected.add(Long.valueOf(subtitleId));
					}
					long[] activeTrackIds = new long[selected.size()];
					int size = selected.size();
					int index = 0;
					while (i < size) {
						Object id = selected.get(i);
						i++;
						activeTrackIds[index] = ((Number) id).longValue();
						index++;
					}
					// autoplay defaults to true and playback rate starts at 1.0.
					LoadOptions options = new LoadOptions(info, null, autoplay, position, 1.0, activeTrackIds, null, null,
							null, null, null, 0L);
					StringLists.checkMainThread();
					BasePendingResult result;
					if (!client.isReady()) {
						result = MediaClient.failedResult();
					} else {
						ClientCall loadCall = new ClientCall(client, options, 1);
						MediaClient.enqueue(loadCall);
						result = loadCall;
					}
					result.setResultCallback(new ResultListener() {
						@Override
						public void onResult(ApiResult outcome) {
							int code = outcome.getStatus().statusCode;
							NativeCast nativeCast = NativeCast.this;
							// The repeat mode is applied only after a successful load, and its own
							// result is not observed.
							if (code <= 0) {
								int repeatMode = request.optBoolean("loop") ? 2 : 0;
								StringLists.checkMainThread();
								if (!client.isReady()) {
									MediaClient.failedResult();
								} else {
									MediaClient.enqueue(new RepeatCall(client, repeatMode));
								}
							} else {
								nativeCast.sendError("Could not play this video on the Cast device.");
							}
							nativeCast.sendState();
						}
					});
					return;
				} catch (Exception e) {
					String message = e.getMessage();
					sendError(message == null ? "Could not cast this video." : message);
					return;
				}
			}
		}
	}

	/**
	 * An active state is stored in lastState as a deep copy; inactive states are emitted but not
	 * stored, so lastState keeps the last active one.
	 */
	public final void sendState() {
		try {
			if (stateSuppressed) {
				return;
			}
			JSONObject state = buildState();
			if (state.optBoolean("active")) {
				lastState = new JSONObject(state.toString());
			}
			bridge.emit("cast_state", state);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The url must be accepted and postId must be 36 characters drawn from lowercase hex and '-'.
	 * A new pendingLoad is set only when postId differs from the one now reported, so asking again
	 * for the casting video just reopens the picker. With a connected session the load starts at
	 * once; the device picker is then shown, and failing to show it raises an error.
	 */
	public final void requestCast(JSONObject payload) throws JSONException {
		CastHub hub = this.castContext;
		if (hub != null) {
			validateMediaUri(payload.getString("url"));
			String postId = payload.getString("postId");
			Pattern pattern = Pattern.compile("[a-f0-9-]{36}");
			if (pattern.matcher(postId).matches()) {
				if (!Intrinsics.areEqual(buildState().optString("postId"), payload.getString("postId"))) {
					pendingLoad = new JSONObject(payload.toString());
				}
				if (hub != null) {
					StringLists.checkMainThread();
					SessionTracker sessions = hub.sessions;
					if (sessions != null) {
						SessionBase session = sessions.currentSession();
						if (session != null && session.isConnected()) {
							loadPendingRequest();
						}
					}
				}
				RouteButton button = this.routeView;
				if (button != null && button.showDialog()) {
					return;
				}
				ErrorLog.argumentError("Could not open Cast devices.");
				return;
			}
			ErrorLog.argumentError("Invalid video.");
			return;
		}
		ErrorLog.argumentError("Google Cast is unavailable on this device.");
	}

	/**
	 * Returns a copy of lastState with connected true while castSession is set, the connected
	 * field is true and lastState is active. Otherwise it builds a fresh state from the session,
	 * client and playback status, with volume 1.0, muted false and rate 1.0 when there is no
	 * status.
	 */
	public final JSONObject buildState() {
		try {
			DeviceSession session = this.castSession;
			if (session != null && this.connected && lastState.optBoolean("active")) {
				return new JSONObject(lastState.toString()).put("connected", true);
			}
			MediaClient client = this.remoteMediaClient;
			String deviceName = null;
			PlaybackStatus status;
			if (client != null) {
				status = client.getPlaybackStatus();
			} else {
				status = null;
			}
			MediaInfo info;
			JSONObject customData;
			String postId;
			if (client != null && (info = client.getMediaInfo()) != null && (customData = info.customData) != null) {
				postId = customData.optString("postId");
			} else {
				postId = null;
			}
			String empty = "";
			if (postId == null) {
				postId = "";
			}
			boolean notMuted = false;
			boolean isConnected;
			if (session != null && session.isConnected()) {
				isConnected = true;
			} else {
				isConnected = false;
			}
			boolean active;
			// Active needs a connected session, a client with a media session and a non-empty
			// postId. The player state must also differ from 1 unless the idle reason is 1; for
			// example, player state 1 with idle reason 2 is inactive.
			if (isConnected && client != null && client.hasMediaSession() && postId.length() > 0
					&& (status == null || status.playerState != 1 || status.idleReason == 1)) {
				active = true;
			} else {
				active = false;
			}
			JSONObject state = new JSONObject().put("connected", isConnected).put("active", active)
					.put("postId", !active ? "" : postId);
			if (session != null) {
				StringLists.checkMainThread();
				CastDevice device = session.device;
				if (device != null) {
					deviceName = device.friendlyName;
				}
			}
			JSONObject withDevice = state.put("deviceName", deviceName != null ? deviceName : empty)
					.put("playing", active && (client != null && client.isPlaying() || client != null && client.isBuffering()));
			long noDuration = 0L;
			long position;
			// Idle reason 1 while active reports the duration as the position. An inactive state
			// reuses lastState's positionMs, and otherwise the live position is read.
			if (active && status != null && status.idleReason == 1) {
				if (client != null) {
					position = client.getDuration();
				} else {
					position = 0L;
				}
			} else if (!active) {
				position = lastState.optLong("positionMs", 0L);
			} else if (client != null) {
				position = client.getPosition();
			} else {
				position = 0L;
			}
			return withDevice.put("positionMs", position).put("durationMs", client != null ? client.getDuration() : noDuration)
					.put("volume", status != null ? status.volume : 1.0).put("muted", status != null ? status.muted : notMuted)
					.put("rate", status != null ? status.rate : 1.0);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged; the
		// RuntimeException return type only lets callers write "throw rethrow(x)".
		throw (T) thrown;
	}
}
