// Stand-in for the Play services Cast framework (not served here): the client side of a session's
// binder.
package unnamed;

import android.os.IBinder;

/**
 * Calls a session through its binder (code 10 asks whether it is suspended).
 */
public final class SessionBinderProxy extends BinderProxy implements SessionBinder {
	public SessionBinderProxy(IBinder remote) {
		super(remote);
	}
}
