/*
 * Carries one step as a Runnable and casts target and argument per kind when it runs. A share
 * passes through three kinds: kind 3 copies it, then posts kind 2 to the UI thread to announce its
 * id, and kind 4 later removes its folder by that id. Kind 1 always ends by posting a
 * DispatchRunnable with the outcome to the checker's main handler. Checked exceptions from any
 * body, such as JSONException from put, are rethrown unwrapped.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.valbeza.app.AppUpdateChecker;
import com.valbeza.app.DispatchRunnable;
import com.valbeza.app.NativeShareReceiver;
import com.valbeza.app.YnShell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Background steps of the update checker and the share receiver; kind picks the body:
 * 1 runs the update check on the checker's executor and hands the result (or its Failure) to the
 * main thread; 2 tells the page, on the main thread, about the pending share; 3 stores a received
 * SEND / SEND_MULTIPLE intent on the receiver's executor; 4 deletes a share's folder.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    /**
     * An AppUpdateChecker for kind 1 and a NativeShareReceiver for kinds 2 to 4; a wrong pairing
     * fails the cast with ClassCastException.
     */
    public final Object target;
    /**
     * An Intent for kind 3, the share id string for kind 4, and null otherwise.
     */
    public final Object argument;

    public TaskRunnable(int kind, Object target) {
        this(kind, target, null);
    }

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        try {
            switch (kind) {
                case 1: {
                    AppUpdateChecker checker = (AppUpdateChecker) target;
                    Object result;
                    // Catching Throwable, Errors included, means the main thread always gets a
                    // result: the update, null, or a Failure.
                    try {
                        result = AppUpdateChecker.handleChecking();
                    } catch (Throwable thrown) {
                        result = new Failure(thrown);
                    }
                    checker.mainHandler.post(new DispatchRunnable(0, checker, result));
                    break;
                }
                case 2: {
                    NativeShareReceiver receiver = (NativeShareReceiver) target;
                    // Read when this task runs, not when it was posted, so two quick shares can
                    // both announce the later id.
                    String id = receiver.pendingShareId;
                    YnShell shell = receiver.activity.shell;
                    // sendEvent sends nothing while the page has no bridge; its next hello asks
                    // again.
                    if (id != null && shell != null) {
                        shell.sendEvent("share_received", new JSONObject().put("id", id));
                    }
                    break;
                }
                case 3:
                    receiveShare((NativeShareReceiver) target, (Intent) argument);
                    break;
                case 4: {
                    NativeShareReceiver receiver = (NativeShareReceiver) target;
                    // A share's id is also the name of its folder under sharesDir.
                    FileUtils.deleteRecursively(new File(receiver.sharesDir, (String) argument));
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stores the share under a new id: its text, and for a stream (the first one of a
     * SEND_MULTIPLE) the bytes in incoming-shares/<id>/data with file {name, type, size}.
     * Expired shares go first. A share that cannot be read is dropped with its folder.
     */
    public static void receiveShare(NativeShareReceiver receiver, Intent intent) {
        // Stays null until a folder is named, so a failure before that point deletes nothing.
        File directory = null;
        try {
            receiver.removeExpired();
            // One random UUID names both the entry in shares and the folder.
            String id = UUID.randomUUID().toString();
            JSONObject share = new JSONObject().put("id", id);
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                share.put("text", text.toString());
            }
            Uri stream = firstStream(intent);
            // Only content URIs are read, so a share cannot point at the app's own files.
            if (stream != null && ContentResolver.SCHEME_CONTENT.equals(stream.getScheme())) {
                ContentResolver resolver = receiver.activity.getContentResolver();
                directory = new File(receiver.sharesDir, id);
                // mkdirs also returns false when the folder already exists; either way the share
                // fails, and the catch removes the folder.
                if (!directory.mkdirs()) {
                    throw new IllegalStateException("Check failed.");
                }
                // Counted from the bytes actually copied, not from any size the provider reports.
                long size = 0;
                InputStream input = resolver.openInputStream(stream);
                if (input == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // Both streams close even when the copy throws; the catch then removes the partial
                // data file along with its folder.
                try (InputStream source = input;
                        OutputStream output = new FileOutputStream(new File(directory, "data"))) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = source.read(buffer)) >= 0) {
                        output.write(buffer, 0, read);
                        size += read;
                    }
                }
                String type = resolver.getType(stream);
                // The type falls back from the provider's answer to the intent's, then to
                // application/octet-stream.
                if (type == null) {
                    type = intent.getType();
                }
                share.put("file", new JSONObject()
                        .put("name", displayName(resolver, stream))
                        .put("type", type != null ? type : "application/octet-stream")
                        .put("size", size));
            }
            share.put("createdAt", System.currentTimeMillis());
            // The share is in shares before its id is announced, so the id the page receives is
            // already present.
            receiver.shares.put(id, share);
            receiver.pendingShareId = id;
            receiver.activity.runOnUiThread(new TaskRunnable(2, receiver));
        } catch (Exception error) {
            if (directory != null) {
                FileUtils.deleteRecursively(directory);
            }
        } finally {
            // Runs on every path (stored, dropped, or Error), so pendingCount falls by exactly one
            // per receive.
            receiver.pendingCount.decrementAndGet();
        }
    }

    public static Uri firstStream(Intent intent) {
        // Every action other than SEND_MULTIPLE, SEND included, reads a single EXTRA_STREAM; a
        // missing extra gives null.
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            return streams == null || streams.isEmpty() ? null : streams.get(0);
        }
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** The provider's display name, else the URI's last segment, else "file". */
    public static String displayName(ContentResolver resolver, Uri uri) {
        // try-with-resources skips close on a null cursor, and the cursor is closed before either
        // fallback runs.
        try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // moveToFirst is false for an empty result, and a null name falls through as well.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // A provider that cannot be queried still gives its bytes.
        }
        // A path ending in /docs/42 gives 42; a URI with no path segments gives file.
        String segment = uri.getLastPathSegment();
        return segment != null ? segment : "file";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
