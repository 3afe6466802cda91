/*
 * Wraps the API 33 flags factory so that GET_PERMISSIONS can reach the PackageManager calls that
 * take PackageInfoFlags.
 */
package unnamed;

import android.content.pm.PackageManager;

/**
 * Calls that exist only from API 33 (Tiramisu); callers check the level first.
 */
public final class Api33Helpers {
    /** The flags object asking for the requested permissions. */
    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}
