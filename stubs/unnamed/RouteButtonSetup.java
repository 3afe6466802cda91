// Stand-in for the Play services Cast framework's route button setup (not served here).
package unnamed;

import android.content.Context;

/**
 * Gives a route button the shared Cast context whose devices it offers.
 */
public final class RouteButtonSetup {
	public static void setUp(Context context, RouteButton button) {
		StringLists.checkMainThread();
		button.hub = CastHub.get(context);
	}
}
