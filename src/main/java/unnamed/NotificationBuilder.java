/*
 * Fields are set by direct assignment, then build copies them into a platform
 * Notification.Builder. Of the inner notification, build reads only when, icon and flags. The
 * posting time is stamped when the builder is made, not at build.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * Collects a notification's parts (icon and flags in notification, texts, tap intent, priority,
 * progress) and builds it for the given channel.
 */
public final class NotificationBuilder {
    /** Longest text kept; longer titles and texts are cut. */
    public static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    public final Notification notification;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        this.notification = new Notification();
        this.notification.when = System.currentTimeMillis();
    }

    /**
     * Null passes through; a 6000-character text comes back as its first 5120 characters.
     */
    public static CharSequence limitLength(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    /**
     * Sets or clears one bit of the flags; build reads back only the ongoing, only-alert-once and
     * auto-cancel bits.
     */
    public void setFlag(int flag, boolean on) {
        if (on) {
            notification.flags |= flag;
        } else {
            notification.flags &= ~flag;
        }
    }

    public Notification build() {
        // Below API 26 the channel id is left out, since the two-argument builder is not used
        // there.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        int flags = notification.flags;
        builder.setWhen(notification.when)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setOngoing((flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setPriority(priority)
                .setProgress(progressMax, progress, progressIndeterminate);
        return builder.build();
    }
}
