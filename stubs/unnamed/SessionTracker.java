// Stand-in for the Play services Cast framework (not served here): the session manager.
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current session and tells its listeners as a session starts and ends. Its binder
 * answers code 3, remove the session listener carried in the call.
 */
public final class SessionTracker {
	public static final CastLogger LOGGER = new CastLogger("SessionManager");

	public final List<SessionListener> listeners = new CopyOnWriteArrayList<>();

	public DeviceSession session;

	public final BinderProxy binder = new BinderProxy(new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != 3) {
				return super.onTransact(code, data, reply, flags);
			}
			IBinder carried = data.readStrongBinder();
			if (carried instanceof SessionListenerBinder) {
				listeners.remove(((SessionListenerBinder) carried).listener);
			}
			reply.writeNoException();
			return true;
		}
	});

	public void addListener(SessionListener listener) {
		StringLists.checkMainThread();
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public DeviceSession currentSession() {
		StringLists.checkMainThread();
		return session;
	}

	/**
	 * Connects the device picked in the route dialog: starting, then started once connected.
	 */
	public void startSession(CastDevice device) {
		// Unlike the Cast framework, which connects to the receiver in the background, the session
		// starts within this call, with a random UUID as its id.
		DeviceSession started = new DeviceSession(device);
		session = started;
		for (SessionListener listener : listeners) {
			listener.onSessionStarting(started);
		}
		started.state = SessionBase.CONNECTED;
		String sessionId = UUID.randomUUID().toString();
		for (SessionListener listener : listeners) {
			listener.onSessionStarted(started, sessionId);
		}
	}

	/**
	 * Ends the current session: ending (still connected), then ended. Stopping the cast also
	 * stops the receiver, so its media is unloaded.
	 */
	public void endSession(boolean stopCasting) {
		StringLists.checkMainThread();
		DeviceSession ending = session;
		if (ending == null) {
			return;
		}
		// Unlike the Cast framework, which ends sessions asynchronously, both callbacks run within
		// this call, and the ended callback always reports error 0.
		for (SessionListener listener : listeners) {
			listener.onSessionEnding(ending);
		}
		ending.state = SessionBase.ENDED;
		session = null;
		if (stopCasting) {
			MediaClient client = ending.mediaClient;
			client.mediaInfo = null;
			client.status = null;
			client.updateTickers();
		}
		for (SessionListener listener : listeners) {
			listener.onSessionEnded(ending, 0);
		}
	}
}
