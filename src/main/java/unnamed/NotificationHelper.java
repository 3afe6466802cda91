/*
 * Looks up the notification manager once, in the constructor, and every post reuses it.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The app's handle on the system notification manager; posts notifications by tag.
 */
public final class NotificationHelper {
    public final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts under the tag with id 1, the id the transfer notifications cancel with. */
    public void post(String tag, Notification notification) {
        // Posting again with the same tag and id 1 replaces the earlier notification instead of
        // adding another.
        manager.notify(tag, 1, notification);
    }
}
