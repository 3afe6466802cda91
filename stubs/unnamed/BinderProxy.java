// Stand-in for the Play services Cast framework (not served here): the client side of its binder
// interfaces.
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Sends a call written in a parcel to the remote binder and returns the reply, positioned after
 * the reply's exception header (a remote exception is thrown here).
 */
public class BinderProxy {
	public final IBinder remote;

	public BinderProxy(IBinder remote) {
		this.remote = remote;
	}

	public Parcel obtainParcel() {
		return Parcel.obtain();
	}

	public Parcel transact(Parcel data, int code) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
		} catch (RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
		return reply;
	}
}
