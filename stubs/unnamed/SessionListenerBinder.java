// Stand-in for the Play services Cast framework (not served here): a session listener sent over
// binder.
package unnamed;

import android.os.Binder;

/**
 * Carries a session listener across the session manager's binder.
 */
public final class SessionListenerBinder extends Binder {
	public final SessionListener listener;

	public SessionListenerBinder(SessionListener listener) {
		this.listener = listener;
	}
}
