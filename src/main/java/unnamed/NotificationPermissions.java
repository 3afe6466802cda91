/*
 * Asks the manager on every call, so the answer follows the current setting; nothing is cached.
 */
package unnamed;

import android.app.NotificationManager;

/**
 * Whether the user lets this app post notifications (the app setting, and on API 33+ the
 * POST_NOTIFICATIONS grant, both reflected by the manager).
 */
public final class NotificationPermissions {
    public static boolean areEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
