/*
 * Writes files to content URIs for JSON commands and holds the state of at most one in-progress
 * transfer. Commands are queued on a single-threaded scheduled executor, so they run one at a time
 * in arrival order after a setup job queued by the constructor. copyToUri streams a cached file
 * into a URI through the activity's content resolver. cancelTransfer stops a pending timeout and
 * discards the partial file of the current Transfer.
 */
package com.valbeza.app;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

import unnamed.StringLists;
import unnamed.IndexedCallback;
import unnamed.ReplyCallback;
import unnamed.ResultContract;
import unnamed.ImageSaverTask;
import unnamed.CloseUtils;
import unnamed.ResultLauncher;
import unnamed.ErrorLog;

public final class NativeImageSaver {
  /**
   * Entries match as exact strings, so a MIME type with parameters or different casing is not
   * found in either set.
   */
  public static final Set IMAGE_MIME_TYPES = StringLists.setOf(new String[] {
      "image/jpeg",
      "image/png",
      "image/webp",
      "image/gif",
      "image/avif",
      "image/svg+xml",
      "image/bmp",
      "image/tiff",
      "image/x-icon",
      "image/vnd.microsoft.icon"});
  public static final Set AUDIO_MIME_TYPES = StringLists.setOf(new String[] {
      "audio/mpeg",
      "audio/mp4",
      "audio/aac",
      "audio/wav",
      "audio/x-wav",
      "audio/flac",
      "audio/ogg",
      "audio/opus",
      "audio/webm"});

  final public MainActivity activity;
  final public ScheduledExecutorService executor;
  final public File imageCacheDir;
  public ReplyCallback resultCallback;
  public final ResultLauncher saveLauncher;
  /**
   * activeTransfer and timeoutFuture together describe one transfer; cancelTransfer cancels the
   * future and clears the transfer.
   */
  public Transfer activeTransfer;
  public ScheduledFuture timeoutFuture;

  public NativeImageSaver(MainActivity activity) {
    this.activity = activity;
    this.executor = Executors.newSingleThreadScheduledExecutor();
    this.imageCacheDir = new File(activity.getCacheDir(), "image-saves");
    // The launcher is registered once here and kept for the object's life.
    this.saveLauncher = activity.registerForResult(
        new IndexedCallback(2, this),
        new ResultContract(2));
    // This job is queued first on a single-threaded executor, so it runs before any handleCommand job.
    this.executor.execute(new ImageSaverTask(this, 1));
  }

  public final void handleCommand(String id, JSONObject data, ReplyCallback callback) {
    // Each command becomes its own job on the single executor thread, so a long copy delays later
    // commands; the id and callback travel with the job.
    executor.execute(new ImageSaveRunnable(this, data, callback, id));
  }

  public final void copyToUri(File source, Uri uri)
      throws IOException, IllegalAccessException, InvocationTargetException {
    // A null stream from the resolver is reported as a state error and nothing is copied.
    OutputStream output = activity.getContentResolver().openOutputStream(uri, "w");
    if (output == null) {
      ErrorLog.stateError("Required value was null.");
      return;
    }
    OutputStream outputCtx = output;
    // Both streams are closed on failure, keeping the original error.
    try {
      FileInputStream input = new FileInputStream(source);
      FileInputStream inputCtx = input;
      try {
        // Copies in 8 KiB chunks until read returns -1; a 20000-byte file takes three writes of
        // 8192, 8192 and 3616 bytes.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputCtx.read(buffer)) >= 0) {
          outputCtx.write(buffer, 0, read);
        }
      } catch (Throwable thrown) {
        try {
          throw thrown;
        } catch (Throwable thrownOuter) {
          // closeFinally closes the input while keeping the copy error as the primary one, then
          // the error goes on to the outer handler.
          CloseUtils.closeFinally(inputCtx, thrownOuter);
          throw thrownOuter;
        }
      }
      // On success the input is closed first, then the output after the outer block.
      inputCtx.close();
    } catch (Throwable thrown) {
      try {
        throw thrown;
      } finally {
        // The output stream is closed the same way before the error propagates, so a failed copy
        // leaves neither stream open.
        CloseUtils.closeFinally(outputCtx, thrown);
      }
    }
    outputCtx.close();
  }

  public final void cancelTransfer() {
    ScheduledFuture future = timeoutFuture;
    if (future != null) {
      // cancel(false) lets a timeout job that is already running finish instead of interrupting
      // it.
      future.cancel(false);
    }
    Transfer transfer = activeTransfer;
    if (transfer != null) {
      try {
        // Close failures are ignored so the partial file is still deleted and the state still
        // cleared.
        transfer.output.close();
      } catch (Throwable ignored) {
      }
      transfer.file.delete();
    }
    // Cleared even when no transfer was active, so repeated calls do nothing further.
    activeTransfer = null;
  }

  /**
   * One partial file being written, with its name, MIME type, URI string and expected total size;
   * bytesWritten starts at 0 and is the only mutable field.
   */
  public static final class Transfer {
    public final String fileName;
    public final File file;
    public final String mimeType;
    public final String uriString;
    public final long totalSize;
    public final FileOutputStream output;
    public long bytesWritten;

    public Transfer(String fileName, File file, String mimeType, String uriString, long totalSize,
        FileOutputStream output) {
      this.fileName = fileName;
      this.file = file;
      this.mimeType = mimeType;
      this.uriString = uriString;
      this.totalSize = totalSize;
      this.output = output;
      this.bytesWritten = 0;
    }
  }

  public static final class Companion {
  }
}
