/*
 * Shows file transfer progress as notifications on a low-importance "transfers" channel. The
 * constructor creates the channel and cancels ongoing "yn-transfer:" notifications left showing
 * from before. onTransferUpdate checks each message, tracks in-progress tags in activeTransfers
 * (at most 16), and posts through showNotification. showSavedFile posts a finished download that
 * opens the file when tapped.
 */
package com.valbeza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MathUtils;
import unnamed.StringLists;
import unnamed.NotificationPermissions;
import unnamed.NotificationChannels;
import unnamed.Intrinsics;
import unnamed.NotificationHelper;
import unnamed.StringUtils;
import unnamed.NotificationBuilder;

/**
 * JavaScript-driven file transfer progress notifications.
 * At most 16 transfers are tracked as in progress at the same time.
 */
public final class TransferNotifications {
    public final MainActivity activity;
    public final NotificationHelper notifier;
    /**
     * Holds "yn-transfer:<id>" tags whose latest state was "progress", in insertion order.
     */
    public final LinkedHashSet activeTransfers;
    
    public TransferNotifications(MainActivity activity) {
        this.activity = activity;
        notifier = new NotificationHelper(activity);
        activeTransfers = new LinkedHashSet(); // tags of transfers in progress
        
        NotificationChannel channel = new NotificationChannel(
            "transfers", 
            "Uploads and downloads",
            NotificationManager.IMPORTANCE_LOW);
        NotificationManager nm = notifier.manager;
        NotificationChannels.create(nm, channel);
        
        // This returns only the notifications this app has posted.
        StatusBarNotification[] activeNotifications = activity.getSystemService(NotificationManager.class)
                .getActiveNotifications();
        
        // Ongoing transfer notifications that are already showing get removed.
        ArrayList<StatusBarNotification> staleNotifications = new ArrayList<>();
        // Only ongoing notifications are collected, so finished "complete" or "failed" notices
        // stay visible.
        for(StatusBarNotification stale : activeNotifications) {
            String tag = stale.getTag();
            if(tag != null && tag.startsWith("yn-transfer:")
                    && (stale.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                staleNotifications.add(stale);
            }
        }
        for(StatusBarNotification stale : staleNotifications) {
            String tag = stale.getTag();
            int id = stale.getId();
            
            NotificationManager nort = notifier.manager;
            nort.cancel(tag, id);
        }
    }
    
    public final void onTransferUpdate(JSONObject msg) throws JSONException {
        // Locking keeps the size check and the add on activeTransfers atomic across threads.
        synchronized (this) {
            String id = msg.getString("id");
            // The id must be exactly 36 characters of lowercase hex digits and hyphens, for
            // example a UUID. Uppercase letters fail because matches tests the whole string.
            Pattern pattern = Pattern.compile("[a-f0-9-]{36}");
            boolean matches = pattern.matcher(id).matches();
            if (!matches) {
                // Each failed check throws before any notification or tracking state changes.
                throw new IllegalArgumentException("Failed requirement.");
            }
            String kind = msg.getString("kind");
            if (!(StringLists.listOf(new String[]{"upload", "download"})).contains(kind)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String state = msg.getString("state");
            if (!(StringLists.listOf(new String[]{"progress", "complete", "failed", "canceled"})).contains(state)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String tag = "yn-transfer:" + id;
            if (Intrinsics.areEqual(state, "canceled")) {
                // Canceling removes the notification under this tag with id 1 and frees its
                // tracking slot, and nothing new is posted.
                notifier.manager.cancel(tag, 1);
                activeTransfers.remove(tag);
            } else {
                if (state.equals("progress")) {
                    // New tags are refused once 16 are tracked. An update to a tag that is already
                    // tracked still passes, so with 16 active, a 17th id throws while the existing
                    // ones keep updating.
                    if (activeTransfers.size() >= 16 && !activeTransfers.contains(tag)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    activeTransfers.add(tag);
                } else {
                    // "complete" and "failed" stop tracking the tag, which frees a slot for
                    // another transfer.
                    activeTransfers.remove(tag);
                }
                // The title comes from the kind and state. For example, download with failed gives
                // "Download failed", and upload with progress gives "Uploading…".
                String title = kind.equals("upload") ? 
                    state.equals("complete") ? "Upload complete" :
                        (Intrinsics.areEqual(state,"failed")) ? "Upload failed" : "Uploading…" :
                    (Intrinsics.areEqual(state,"complete")) ? "Download complete" :
                        (Intrinsics.areEqual(state,"failed")) ? "Download failed" : "Downloading…";
                Intent intent = new Intent(activity, MainActivity.class);
                // SINGLE_TOP reuses the activity when it is already on top instead of stacking a
                // new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                
                // optString returns an empty string when "name" is absent.
                String name = msg.optString("name");
                
                // Only "progress" is ongoing. A missing "progress" value becomes -1, which later
                // shows an indeterminate bar.
                showNotification(
                    tag, 
                    title,
                    StringUtils.take(180, name),
                    Intrinsics.areEqual(state, "progress"),
                    msg.optInt("progress", -1),
                    intent);
            }
        }
    }
    
    /** Shows a finished download that opens the saved file when tapped. */
    public final void showSavedFile(String name, Uri uri, String mime) {
        // The read grant lets the viewing app open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The "yn-saved:" prefix is not matched by the constructor's cleanup, and the notice is
        // not ongoing, so its progress value of 100 is never applied.
        showNotification(
            "yn-saved:" + uri,
            "Download complete",
            name,
            false,
            100,
            intent);
    }
    
    /**
     * Posts a transfer notification under the given tag if notifications are enabled.
     */
    public final void showNotification(String tag, 
            String title,
            String body,
            boolean ongoing,
            int progress, 
            Intent intent)  {
        NotificationManager nm  = notifier.manager;
        // When notifications are disabled this returns silently. Tracking in onTransferUpdate has
        // already been updated by then.
        if (!(NotificationPermissions.areEnabled(nm))) return;
        
        MainActivity context = activity;
        NotificationBuilder builder = new NotificationBuilder(context, "transfers");
        builder.notification.icon = R.drawable.ic_notification;
        builder.contentTitle = NotificationBuilder.limitLength(title);
        builder.contentText = NotificationBuilder.limitLength(body);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
        // Ongoing notices stay until they are updated or canceled, and finished ones dismiss when
        // tapped.
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, !ongoing);
        builder.priority = 0;
        // The tag's hash is the request code, so each tag gets its own PendingIntent, and repeated
        // posts for a tag reuse the same one.
        int hashCode = tag.hashCode();
        
        PendingIntent pendingIntent = 
                PendingIntent.getActivity(context, hashCode, intent, 201326592);
        builder.contentIntent = pendingIntent;
        if(ongoing) {
            // The percent is clamped to 0 to 100. For example, 150 shows as 100, and -1 shows as 0
            // with the bar marked indeterminate.
            final int percent = MathUtils.clamp(progress, 0, 100);
            final boolean indeterminate = progress < 0;
            builder.progressMax = 100;
            builder.progress = percent;
            builder.progressIndeterminate = indeterminate;
        }
        
        try {
            Notification notification = builder.build();
            notifier.post(tag, notification);
        } catch (Throwable ignored) {
            // failures to post are ignored
        }
    }
    
    public static final class Companion {
    }
}
