// Stand-in for the Play services Cast framework (not served here): the Play services availability check.
package unnamed;

import android.content.Context;

/**
 * Says whether Play services are usable: 0 when the installed version is at least the one asked
 * for, 2 (update required) otherwise. The stand-in services are installed at the client's version.
 */
public final class ServicesCheck {
	public static final ServicesCheck INSTANCE = new ServicesCheck();

	public int installedVersion = ServicesVersion.MIN_VERSION;

	public int isAvailable(Context context, int minVersion) {
		// The context is ignored, and only 0 or 2 ever come out, unlike the real check, which can
		// also report Play services missing or disabled.
		return installedVersion >= minVersion ? 0 : 2;
	}
}
