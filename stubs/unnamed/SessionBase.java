// Stand-in for the Play services Cast framework (not served here): a session.
package unnamed;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A session with a receiver and its state. Its binder answers code 10, is it suspended. The one
 * stand-in device never drops its connection, so the tracker sets only starting, connected and
 * ended.
 */
public abstract class SessionBase {
	public static final CastLogger logger = new CastLogger("Session");

	public static final int ENDED = 0;
	public static final int STARTING = 1;
	public static final int CONNECTED = 2;
	public static final int SUSPENDED = 3;
	public static final int RESUMING = 4;

	public int state = STARTING;

	public final SessionBinder binder = new SessionBinderProxy(new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != 10) {
				// Only code 10 is answered here; a real session binder serves many more calls.
				return super.onTransact(code, data, reply, flags);
			}
			reply.writeNoException();
			reply.writeInt(state == SUSPENDED ? ParcelUtils.marker : 0);
			return true;
		}
	});

	public boolean isConnected() {
		return state == CONNECTED;
	}

	public boolean isResuming() {
		return state == RESUMING;
	}
}
