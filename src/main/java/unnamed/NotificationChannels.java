/*
 * Below API 26 the call does nothing and never touches the channel, so callers need no version
 * check of their own.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

/**
 * Registers notification channels where the system has them (API 26+).
 */
public final class NotificationChannels {
    public static void create(NotificationManager manager, NotificationChannel channel) {
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(channel);
        }
    }
}
