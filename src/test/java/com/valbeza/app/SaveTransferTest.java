/*
 * Exercises the image and file saver and the transfer notifications through the page bridge. A
 * save is a begin that returns a token, then base64 chunks at byte offsets, then a finish that
 * either writes a MediaStore row or copies the file into the cache and opens a share chooser.
 * Cancel, validation failures and an idle timer also end a save. The saver replies from its own
 * executor thread, so send polls instead of using PageHarness.call. The last test drives
 * transfer_notification through progress, completion, cancel, failure, a cap on active ids and
 * disabled notifications.
 */
package com.valbeza.app;

import static android.app.Notification.*;
import static com.valbeza.app.PageHarness.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SaveTransferTest {
    private final PageHarness app = new PageHarness();
    private final NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
    /**
     * Ids for send start at 1001, apart from the harness's own counter that starts at 1, so a
     * reply is never matched to the wrong request.
     */
    private int id = 1000;

    /** Posts a command as the page does; waits for the reply from the saver's thread. */
    private JSONObject send(String command, JSONObject payload) throws Exception {
        int n = ++id;
        app.page.postMessage(json("v", 1, "id", n, "command", command, "payload", payload).toString());
        // Polls for up to five seconds, draining the main looper every 2 ms until the reply with
        // this id is among the received messages.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            PageHarness.idle();
            for (String message : app.page.received) {
                JSONObject reply = new JSONObject(message);
                // Success returns the result object; a reply without a result, such as an error,
                // is returned whole so callers can read its error field.
                if (reply.optInt("id") == n) return reply.has("result") ? reply.getJSONObject("result") : reply;
            }
        }
        throw new AssertionError("no reply to " + command);
    }

    private String err(String command, Object... payload) throws Exception {
        return send(command, json(payload)).getString("error");
    }

    private String begin(String command, String mime, String name, int size) throws Exception {
        JSONObject reply = send(command, json("size", size, "mime", mime, "name", name));
        // Gives the token on success or the error text on refusal, so checks can compare either
        // one with a single string.
        return reply.optString("token", reply.optString("error"));
    }

    private String upload(String command, String mime, String name, byte[] data) throws Exception {
        String token = begin(command, mime, name, data.length);
        // Flag 2 is Base64.NO_WRAP; the whole payload goes in one chunk at offset 0, which lets
        // the finish that follows succeed.
        send("image_save_chunk", json("token", token, "offset", 0, "data", Base64.encodeToString(data, 2)));
        return token;
    }

    @Test
    public void savesToMediaStoreAndShares() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.activity.getContentResolver());
        // Writes opened on the first images row go to this stream, so the saved bytes can be read
        // back.
        Uri row = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(row, written);
        // The mime may carry parameters: "image/png; q=1" is accepted as a PNG.
        String token = upload("image_save_begin", "image/png; q=1", "cat.png", new byte[] {1, 2, 3});
        assertTrue(send("image_save_finish", json("token", token, "action", "save")).getBoolean("saved"));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The row is created under a Pictures subfolder with the given display name, and after
        // writing, the update sets is_pending to 0.
        assertEquals("Pictures/Brightmoss cat.png", values.get("relative_path") + " " + values.get("_display_name"));
        assertEquals(row + " is_pending=0", resolver.getUpdateStatements().get(0).getUri() + " " + resolver.getUpdateStatements().get(0).getContentValues());
        assertArrayEquals(new byte[] {1, 2, 3}, written.toByteArray());
        // The saved notification is tagged with the row URI, has id 1, and opens that row.
        Notification saved = shadowOf(manager).getNotification("yn-saved:" + row, 1);
        assertEquals(row, shadowOf(saved.contentIntent).getSavedIntent().getData());

        // A file_save_begin transfer is also finished with image_save_finish, and sharing copies
        // it to shared-images/<token>/<name> in the cache.
        token = upload("file_save_begin", "audio/mpeg", "song.mp3", new byte[] {4});
        assertTrue(send("image_save_finish", json("token", token, "action", "share")).getBoolean("shared"));
        assertTrue(new File(app.activity.getCacheDir(), "shared-images/" + token + "/song.mp3").isFile());
        // The share goes through a chooser whose inner SEND intent carries a FileProvider content
        // URI for that file and only the read-grant flag.
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("content://com.valbeza.app.fileprovider/shared_images/" + token + "/song.mp3",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags());
    }

    @Test
    public void saveChecksAndExpiry() throws Exception {
        // A size of 0 is refused with the too-large message, an image save refuses an audio type,
        // and a name of ".." is refused.
        assertEquals("Image is too large", begin("image_save_begin", "image/png", "a", 0));
        assertEquals("Unsupported image type", begin("image_save_begin", "audio/mpeg", "a", 1));
        assertEquals("Invalid image name", begin("file_save_begin", "image/png", "..", 1));
        String token = begin("image_save_begin", "image/gif", "a", 2);
        // Only one transfer may be open at a time, whichever command began it.
        assertEquals("An image save is already in progress", begin("file_save_begin", "image/png", "c", 1));
        // A wrong token is refused without touching the open transfer.
        assertEquals("Invalid image save", err("image_save_cancel", "token", "other"));
        // Finishing with 0 of the 2 declared bytes received fails as incomplete.
        assertEquals("Incomplete image", err("image_save_finish", "token", token));
        // A failed command drops its transfer.
        assertEquals("Image save expired", err("image_save_cancel", "token", token));
        token = upload("image_save_begin", "image/png", "a", new byte[] {1});
        // After a full one-byte upload, another chunk at offset 0 no longer matches the next
        // expected offset.
        assertEquals("Invalid image offset", err("image_save_chunk", "token", token, "offset", 0, "data", "AQ=="));
        token = upload("image_save_begin", "image/png", "a", new byte[] {1});
        // The finish action must be save or share.
        assertEquals("Invalid image action", err("image_save_finish", "token", token, "action", "x"));
        token = begin("image_save_begin", "image/png", "a", 1);
        // A successful cancel replies with an empty result.
        assertEquals(0, send("image_save_cancel", json("token", token)).length());

        // The idle save's two-minute timer is run on the saver's thread as it would fire.
        token = begin("image_save_begin", "image/png", "a", 1);
        NativeImageSaver saver = app.activity.imageSaver;
        // The timer is scheduled for about 120 seconds, and the delta of 2 allows for time already
        // passed.
        assertEquals(120, saver.timeoutFuture.getDelay(TimeUnit.SECONDS), 2);
        // Running the future's task on the executor and waiting for it fires the expiry in order
        // with the saver's other work, without a two-minute wait.
        saver.executor.submit((Runnable) saver.timeoutFuture).get();
        assertEquals("Image save expired", err("image_save_chunk", "token", token, "offset", 0, "data", "AQ=="));
    }

    private Notification notified(String id, String state) throws Exception {
        // Every call uses kind download and progress 3, and the notification is tagged
        // yn-transfer: plus the id, with id 1.
        app.result("transfer_notification", json("id", id, "kind", "download", "state", state, "progress", 3));
        return shadowOf(manager).getNotification("yn-transfer:" + id, 1);
    }

    @Test
    public void transferNotifications() throws Exception {
        // The base id has 34 characters, so appending two digits gives 36-character ids, the same
        // length as the stale one.
        String stale = "yn-transfer:" + "0".repeat(36), id = "123e4567-e89b-12d3-a456-4266141740";
        // An ongoing transfer notification left from earlier is expected to be removed when the
        // first transfer notification is posted.
        manager.notify(stale, 1, new Notification.Builder(app.activity, "x").setOngoing(true).build());
        Notification n = notified(id + "00", "progress");
        assertNull(shadowOf(manager).getNotification(stale, 1));
        assertEquals("transfers", n.getChannelId());
        assertEquals("Downloading…", n.extras.getString(EXTRA_TITLE));
        assertEquals(3, n.extras.getInt(EXTRA_PROGRESS));
        int mask = FLAG_AUTO_CANCEL | FLAG_ONGOING_EVENT;
        // While in progress the notification is ongoing and not auto-cancelled; once complete, the
        // flags flip.
        assertEquals(FLAG_ONGOING_EVENT, n.flags & mask);
        n = notified(id + "00", "complete");
        assertEquals("Download complete", n.extras.getString(EXTRA_TITLE));
        assertEquals(FLAG_AUTO_CANCEL, n.flags & mask);
        // Canceling removes the notification.
        assertNull(notified(id + "00", "canceled"));
        // Ids ending 10 to 25 give sixteen active transfers.
        for (int i = 10; i < 26; i++) notified(id + i, "progress");
        // A new id while those sixteen are shown is expected to fail with this message.
        assertEquals("Failed requirement.", app.error("transfer_notification", json("id", id + "99", "kind", "upload", "state", "progress")));
        // An id already shown can still move to failed.
        assertEquals("Download failed", notified(id + "10", "failed").extras.getString(EXTRA_TITLE));
        // With notifications disabled, nothing is posted for a new id.
        shadowOf(manager).setNotificationsEnabled(false);
        assertNull(notified(id + "99", "progress"));
    }
}
