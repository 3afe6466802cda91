/*
 * Accepts share intents, keeps the resulting share records in memory and serves each shared file's
 * bytes to the WebView under an app-link path. Intents are copied and handed to a single-threaded
 * executor, with pendingCount raised before queueing. Records are JSONObjects keyed by id in a
 * concurrent map; removeShare drops a record and queues an executor job for UUID-shaped ids, and
 * removeExpired applies it to records older than a day. interceptRequest reads a record's file
 * metadata and streams the data file from the share's cache directory.
 */
package com.valbeza.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.StringLists;
import unnamed.Intrinsics;
import unnamed.MapHelpers;
import unnamed.KeyValuePair;
import unnamed.Failure;
import unnamed.TaskRunnable;
import unnamed.ErrorLog;
import unnamed.ShareReceiverTask;

public final class NativeShareReceiver {
  final public MainActivity activity;
  final public File sharesDir;
  final public ExecutorService executor;
  /**
   * Maps share id to its JSONObject record; getShare, removeShare, interceptRequest and
   * removeExpired all use it.
   */
  final public ConcurrentHashMap shares;
  final public AtomicInteger pendingCount;
  /**
   * Volatile so a write on one thread is seen by readers on others; removeShare clears it when its
   * id is removed.
   */
  public volatile String pendingShareId;

  public NativeShareReceiver(MainActivity activity) {
    this.activity = activity;
    this.sharesDir = new File(activity.getCacheDir(), "incoming-shares");
    this.executor = Executors.newSingleThreadExecutor();
    this.shares = new ConcurrentHashMap();
    this.pendingCount = new AtomicInteger(0);
    this.executor.execute(new ShareReceiverTask(this, 0));
  }

  public final boolean handleShareIntent(Intent intent) {
    String action = intent.getAction();
    // Only ACTION_SEND and ACTION_SEND_MULTIPLE are handled; for any other action false tells the
    // caller the intent was not consumed.
    Set shareActions = StringLists.setOf(new String[] {
        Intent.ACTION_SEND,
        Intent.ACTION_SEND_MULTIPLE});
    if (!shareActions.contains(action)) {
      return false;
    }
    // The intent is copied before queueing so the job sees its extras as they are now, even if the
    // caller changes the original later.
    Intent intentCopy = new Intent(intent);
    // Raised before the job is queued, so the count is already nonzero when this method returns
    // true.
    pendingCount.incrementAndGet();
    executor.execute(new TaskRunnable(3, this, intentCopy));
    return true;
  }

  public final JSONObject getShare(String id) {
    Object data = shares.get(id);
    if (data != null) {
      return (JSONObject) data;
    }
    // Missing ids, including ones already removed or expired, are reported as a state error.
    ErrorLog.stateError("Share expired");
    return null;
  }

  public final void removeShare(String id) {
    shares.remove(id);
    if (Intrinsics.areEqual(pendingShareId, id)) {
      pendingShareId = null;
    }
    // Only ids shaped like a UUID map to a directory on disk.
    Pattern pattern = Pattern.compile("[a-f0-9-]{36}");
    pattern.getClass();
    // A 36-character lowercase hex-and-hyphen id like a standard UUID string passes; other ids
    // only lose their in-memory record.
    if (pattern.matcher(id).matches()) {
      executor.execute(new TaskRunnable(4, this, id));
    }
  }

  public final WebResourceResponse interceptRequest(WebResourceRequest request) {
    Uri url = request.getUrl();
    Set trustedOrigins = YnShell.allowedOrigins;
    url.getClass();
    // Requests outside the app link get null, meaning no response is supplied here.
    if (!YnShell.Companion.isAppLink(url)) {
      return null;
    }
    String path = url.getPath();
    if (path == null) {
      path = "";
    }
    if (!path.startsWith("/__yn_share/")) {
      return null;
    }
    List segments = url.getPathSegments();
    segments.getClass();
    // For /__yn_share/<id>/file the segments are [__yn_share, <id>, file], so segment 1 is the id
    // and exactly three segments are required below.
    Object segment = 1 < segments.size() ? segments.get(1) : null;
    String shareId = segment != null ? (String) segment : "";

    FileInputStream fileStream = null;
    JSONObject fileMeta = null;
    JSONObject share = (JSONObject) shares.get(shareId);
    if (share != null) {
      fileMeta = share.optJSONObject("file");
    }

    // Any failed check (non-GET, wrong path shape, non-UUID id, no file metadata) ends in the same
    // 404 as a file that cannot be opened.
    if (!Intrinsics.areEqual(request.getMethod(), "GET")
        || segments.size() != 3
        || !Intrinsics.areEqual(segments.get(2), "file")
        || !Pattern.compile("[a-f0-9-]{36}").matcher(shareId).matches()
        || fileMeta == null) {
      fileStream = null;
    } else {
      java.lang.Object tmpFileStream = null;
      try {
        // Open failures are caught and wrapped instead of thrown, leaving fileStream null.
        tmpFileStream = new FileInputStream(new File(new File(sharesDir, shareId), "data"));
      } catch (java.lang.Throwable th) {
        tmpFileStream = new Failure(th);
      }
      if (!(tmpFileStream instanceof Failure)) {
        fileStream = (FileInputStream) tmpFileStream;
      }
    }

    if (fileStream == null) {
      // no-store keeps the 404 out of caches, so a later request for the same path is not answered
      // from a cache.
      Map mimeType = Collections.singletonMap("Cache-Control", "no-store");
      mimeType.getClass();
      byte[] emptyBytes = new byte[0];
      ByteArrayInputStream emptyStream = new ByteArrayInputStream(emptyBytes);
      return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", mimeType, emptyStream);
    }

    try {
      // Type and size come from the stored metadata, not the file; a missing key throws
      // JSONException, which leaves this method unchecked.
      String mimeType = fileMeta.getString("type");
      Map headers = MapHelpers.mapOf(new KeyValuePair[] {
          new KeyValuePair("Cache-Control", "no-store"),
          new KeyValuePair("Content-Length", String.valueOf(fileMeta.getLong("size"))),
          new KeyValuePair("X-Content-Type-Options", "nosniff")});
      // Encoding is null because the body is raw bytes; nosniff asks the WebView to keep the
      // stored MIME type instead of guessing one.
      return new WebResourceResponse(mimeType, null, 200, "OK", headers, fileStream);
    } catch (JSONException e) {
      throw rethrowUnchecked(e);
    }
  }

  public final void removeExpired() {
    Iterable entries = shares.entrySet();
    entries.getClass();
    // Expired entries are collected first and removed in a second pass, so removal never runs
    // inside the map iteration.
    ArrayList toRemove = new ArrayList();
    for (java.lang.Object entry : entries) {
      java.lang.Object next = entry;
      Map.Entry expiredEntry = (Map.Entry) next;
      // Records older than 86,400,000 ms (24 hours) expire; a record without createdAt reads as 0
      // and so always counts as expired.
      if (System.currentTimeMillis() - ((JSONObject) expiredEntry.getValue()).optLong("createdAt") > 86_400_000) {
        toRemove.add(next);
      }
    }
    int i = 0;
    for (int length = toRemove.size(); i < length; ++i) {
      java.lang.Object entry = toRemove.get(i);
      Map.Entry expiredEntry = (Map.Entry) entry;
      java.lang.Object key = expiredEntry.getKey();
      key.getClass();
      String keyStr = (String) key;
      // Each removal goes through removeShare, so pendingShareId and the on-disk cleanup are
      // handled as well.
      removeShare(keyStr);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

  public static final class Companion {
  }
}
