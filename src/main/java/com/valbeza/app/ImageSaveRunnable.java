/*
 * Executes one save command from a JSON message (kind 0), or opens a share chooser on the UI
 * thread for a file that is already finished (kind 1). Save commands act in sequence on the
 * saver's single activeTransfer. Begin creates a temp file and a token, chunk appends base64 data
 * in offset order, finish publishes, shares or hands off to a document picker, and cancel drops
 * the transfer. A kind-0 run replies once unless a UI-thread task takes over the reply, and it
 * re-arms a two-minute expiry while a transfer stays open.
 */
package com.valbeza.app;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.CommandResult;
import unnamed.Failure;
import unnamed.Intrinsics;
import unnamed.ReplyCallback;
import unnamed.SaverTask;
import unnamed.StringUtils;

/*
 * Runs one image save command against the saver's transfer state, or shares a finished image.
 */
public final class ImageSaveRunnable implements Runnable {
    public final NativeImageSaver saver;
    public final ReplyCallback reply;
    /**
     * Selects the branch in run: 0 handles a save command, and any other value shares a file.
     * payload and extra then hold either the command and its action, or the shared file and its
     * transfer.
     */
    public final int kind;
    public final Object payload;
    public final Object extra;

    public ImageSaveRunnable(
            NativeImageSaver saver,
            JSONObject command,
            ReplyCallback reply,
            String action
    ) {
        kind = 0;
        this.saver = saver;
        this.reply = reply;
        payload = command;
        extra = action;
    }

    public ImageSaveRunnable(
            ReplyCallback reply,
            NativeImageSaver saver,
            File file,
            NativeImageSaver.Transfer transfer
            ) {
        kind = 1;
        this.reply = reply;
        this.saver = saver;
        payload = file;
        extra = transfer;
    }


    @Override
    public void run() {
        switch (kind){
            case 0: {
                JSONObject command = (JSONObject) payload;
                String action = (String) extra;
                final Set<String> IMAGE_MIME_TYPES = NativeImageSaver.IMAGE_MIME_TYPES;
                final Set<String> AUDIO_MIME_TYPES = NativeImageSaver.AUDIO_MIME_TYPES;
                Object result;
                try {
                    // Every command except a begin must belong to the open transfer.
                    if (!action.equals("image_save_begin") && !action.equals("file_save_begin")) {
                        final NativeImageSaver.Transfer current = saver.activeTransfer;
                        if (current == null)
                            throw new IllegalStateException("Image save expired");
                        // The command's token is compared with the open transfer's fileName field,
                        // so a token from any other transfer is refused before it can touch this
                        // one.
                        if (!Intrinsics.areEqual(command.getString("token"), current.fileName))
                            throw new IllegalArgumentException("Invalid image save");
                        // While resultCallback is set, a document picker is waiting on the
                        // finished transfer, so every non-begin command, cancel included, is
                        // rejected.
                        if (saver.resultCallback != null)
                            throw new IllegalStateException("An image save is already open");
                    }
                    switch (action) {
                        case "image_save_begin":
                        case "file_save_begin":
                            // Only one transfer may be open at a time, so a second begin fails
                            // until the first finishes or is cancelled.
                            if (saver.activeTransfer != null)
                                throw new IllegalStateException("An image save is already in progress");
                            final long size = command.getLong("size");
                            // Declared sizes from 1 to 67108864 bytes are accepted; zero and
                            // negative sizes are refused with the same message.
                            if (size < 1 || size > 64 * 1024 * 1024)
                                throw new IllegalArgumentException("Image is too large");
                            String mime = command.getString("mime").toLowerCase(Locale.ROOT);
                            // MIME parameters are cut off after lowercasing, so "Image/PNG;q=1" is
                            // checked as "image/png".
                            final int separator = mime.indexOf(';');
                            if (separator != -1)
                                mime = mime.substring(0, separator);
                            // Audio types are accepted only through file_save_begin;
                            // image_save_begin allows image types alone.
                            if (!IMAGE_MIME_TYPES.contains(mime) &&
                                    !(action.equals("file_save_begin") && AUDIO_MIME_TYPES.contains(mime)))
                                throw new IllegalArgumentException("Unsupported image type");
                            // Control characters, slashes and backslashes become underscores, so
                            // "a/b\c" turns into "a_b_c", and the result is passed through
                            // StringUtils.take with a limit of 180.
                            final String name = StringUtils.take(180, Pattern.compile("[\\p{Cntrl}/\\\\]").matcher(command.getString("name")).replaceAll("_"));
                            // Blank names and names meaning the current or parent directory are
                            // refused.
                            if (StringUtils.isBlank(name) || name.equals(".") || name.equals(".."))
                                throw new IllegalArgumentException("Invalid image name");
                            final File file = File.createTempFile("save-", ".tmp", saver.imageCacheDir);
                            String token = UUID.randomUUID().toString();
                            // The output stream stays open across the chunk commands and is closed
                            // in the finish branch.
                            saver.activeTransfer = new NativeImageSaver.Transfer(token, file, name, mime, size, new FileOutputStream(file));
                            result = new JSONObject().put("token", token);
                            break;
                        case "image_save_chunk":
                            final NativeImageSaver.Transfer activeTransfer = saver.activeTransfer;
                            // Chunks must arrive in order with no gap or overlap: the offset has
                            // to equal the number of bytes already written.
                            if (command.getLong("offset") != activeTransfer.bytesWritten)
                                throw new IllegalArgumentException("Invalid image offset");
                            final String encodedChunk = command.getString("data");
                            // The limit applies to the base64 text, so one chunk decodes to at
                            // most 49152 bytes.
                            if (encodedChunk.length() > 64 * 1024)
                                throw new IllegalArgumentException("Image chunk is too large");
                            final byte[] chunk = Base64.decode(encodedChunk, Base64.NO_WRAP);
                            // With totalSize 100000 and 98000 bytes written, a 3000-byte chunk
                            // would reach 101000, so it is refused before anything is written.
                            if (chunk.length == 0 ||
                                    activeTransfer.bytesWritten + chunk.length > activeTransfer.totalSize)
                                throw new IllegalArgumentException("Invalid image size");
                            activeTransfer.output.write(chunk);
                            activeTransfer.bytesWritten += chunk.length;
                            result = new JSONObject();
                            break;
                        case "image_save_finish":
                            final NativeImageSaver.Transfer finished = saver.activeTransfer;
                            // Finishing is allowed only once bytesWritten equals the declared
                            // size.
                            if (finished.bytesWritten != finished.totalSize)
                                throw new IllegalArgumentException("Incomplete image");
                            finished.output.close();
                            final var operation = saver.timeoutFuture;
                            // The expiry is cancelled here because the share and picker branches
                            // return before the rescheduling at the end of run.
                            if (operation != null) operation.cancel(false);
                            // The action defaults to "save"; any value other than save or share is
                            // refused.
                            if (!Intrinsics.areEqual(command.optString("action", "save"), "save")) {
                                if (!Intrinsics.areEqual(command.optString("action", "save"), "share"))
                                    throw new IllegalArgumentException("Invalid image action");
                                final MainActivity activity = saver.activity;
                                final File directory = new File(activity.getCacheDir(), "shared-images/" + finished.fileName);
                                // mkdirs returns false both when the directory already exists and
                                // when it cannot be made, and either case fails the share.
                                if (!directory.mkdirs()) throw new IllegalStateException("Check failed.");
                                final File shared = new File(directory, finished.mimeType);
                                if (!finished.file.renameTo(shared)) throw new IllegalStateException("Check failed.");
                                saver.cancelTransfer();
                                // The chooser is started from the UI thread, so a kind-1 runnable
                                // holding the renamed file takes over and sends the reply.
                                activity.runOnUiThread(new ImageSaveRunnable(reply, saver, shared, finished));
                                return; /* The share task on the UI thread sends the reply. */
                            }

                            final MainActivity activity = saver.activity;
                            final ContentValues values;
                            final Uri uri;
                            final ContentResolver resolver;
                            // From API 29 the file is published through MediaStore; on earlier
                            // versions the document picker is used instead.
                            if (Build.VERSION.SDK_INT >= 29) {
                                resolver = activity.getContentResolver();
                                values = new ContentValues();
                                values.put(MediaStore.MediaColumns.DISPLAY_NAME, finished.mimeType);
                                values.put(MediaStore.MediaColumns.MIME_TYPE, finished.uriString);
                                // MIME types starting with image/ go to the images collection
                                // under Pictures; everything else, such as audio, goes to
                                // Downloads.
                                values.put(
                                    MediaStore.MediaColumns.RELATIVE_PATH,
                                    (finished.uriString.startsWith("image/") ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/Brightmoss"
                                );
                                // IS_PENDING 1 keeps the new entry hidden from other apps until
                                // the copy is done and the flag is cleared below.
                                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                                uri = resolver.insert(
                                    finished.uriString.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                    values
                                );
                                if (uri == null) throw new IllegalStateException("Required value was null.");
                                boolean published = false;
                                try {
                                    saver.copyToUri(finished.file, uri);
                                    final ContentValues readyValues = new ContentValues();
                                    readyValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                    // The entry counts as published only if clearing the pending
                                    // flag changes exactly one row.
                                    if (resolver.update(uri, readyValues, null, null) != 1)
                                        throw new IllegalStateException("Check failed.");
                                    published = true;
                                } catch (Exception error) {
                                    // On any failure the partly written MediaStore entry is
                                    // deleted, ignoring errors from the delete itself. The
                                    // original error is then rethrown to the outer catch.
                                    try { resolver.delete(uri, null, null); } catch (Throwable ignored) { }
                                    throw error;
                                } finally {
                                    // Without publication the transfer is cancelled here; after
                                    // success it is cancelled on the next line instead.
                                    if (!published) saver.cancelTransfer();
                                }
                                saver.cancelTransfer();
                                ((TransferNotifications) activity.auxLazy.getValue()).showSavedFile(finished.mimeType, uri, finished.uriString);
                                activity.runOnUiThread(new SaverTask(saver, 2));
                                result = new JSONObject().put("saved", true);
                            } else {
                                // Setting resultCallback marks the reply as owned by the picker
                                // flow, which blocks other commands and keeps the expiry from
                                // being re-armed.
                                saver.resultCallback = reply;
                                activity.runOnUiThread(new CreateDocumentRunnable(saver, finished, reply));
                                return;
                                /* The document picker flow sends the reply. */
                            }
                            break;
                        case "image_save_cancel":
                            saver.cancelTransfer();
                            result = new JSONObject();
                            break;
                        default:
                            throw new IllegalStateException("Unknown image command");
                    }
                } catch (final Throwable e) {
                    // Any throwable, including JSON errors from missing fields, becomes a Failure
                    // result that is sent as the reply.
                    result = new Failure(e);
                }

                // While a document picker owns the reply, a failed command does not drop the transfer.
                if (result instanceof Failure && saver.resultCallback == null && command.optString("token").equals(saver.activeTransfer != null ? saver.activeTransfer.fileName : null))
                    saver.cancelTransfer();
                /* Restart the expiry timer while a transfer is still open. */
                final var timeout = saver.timeoutFuture;
                if (timeout != null) timeout.cancel(false);
                // No timer is armed while the picker owns the reply or after the transfer is gone.
                if (saver.activeTransfer != null && saver.resultCallback == null)
                    saver.timeoutFuture = saver.executor.schedule(new SaverTask(saver, 3), 2, TimeUnit.MINUTES);
                // Every kind-0 path that does not return early replies here, with either the JSON
                // result or the Failure.
                reply.complete(new CommandResult(result));
            } break;

            // Runs on the UI thread after the share branch has moved the file and cancelled the
            // transfer, so only the chooser and the reply remain.
            default: {
                final File shared = (File) payload;
                final NativeImageSaver.Transfer transfer = (NativeImageSaver.Transfer) extra;
                Object result;
                try {
                    final var activity = saver.activity;
                    // The authority is the package name plus ".fileprovider", and FileProvider
                    // resolves the shared file against the provider registered under that
                    // authority.
                    final var uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", shared);
                    final Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType(transfer.uriString);
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    // The ClipData with the URI, together with FLAG_GRANT_READ_URI_PERMISSION,
                    // lets the receiving app read the file; the transfer's mimeType field serves
                    // as the clip label.
                    send.setClipData(ClipData.newUri(activity.getContentResolver(), transfer.mimeType, uri));
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(send, null));
                    result = new JSONObject().put("shared", true);
                } catch (final Throwable error) {
                    result = new Failure(error);
                }
                reply.complete(new CommandResult(result));
            }
        }
    }
}
