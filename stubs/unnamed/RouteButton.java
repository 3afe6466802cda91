// Stand-in for the Play services Cast framework's route button (not served here).
package unnamed;

import android.content.Context;
import android.view.View;

/**
 * The button that opens the Cast device picker. The picker lists the one device and picks it, so
 * a session with it starts; with a session already connected nothing is picked.
 */
public final class RouteButton extends View {
	public CastHub hub;

	public RouteButton(Context context) {
		super(context);
	}

	/**
	 * Returns false when the button is not set up or not attached to a window.
	 */
	public boolean showDialog() {
		CastHub castHub = hub;
		if (castHub == null || !isAttachedToWindow()) {
			return false;
		}
		if (castHub.sessions.currentSession() == null) {
			// The real route button opens a chooser dialog and waits for the user to pick; this
			// stub shows none and starts the session itself.
			post(new Runnable() {
				@Override
				public void run() {
					castHub.sessions.startSession(castHub.device);
				}
			});
		}
		return true;
	}
}
