package com.valbeza.app;

import static com.valbeza.app.PageHarness.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTargetTest {
    /** Another app's provider: clip.mp4, video/mp4. */
    public static final class Source extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "video/mp4"; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"clip.mp4"});
            return cursor;
        }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    final byte[] bytes = "frame data \u0000\u00ff".getBytes();
    File shares;

    @Before
    public void setUp() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a");
        Files.write(file.toPath(), bytes);
        Robolectric.setupContentProvider(Source.class, "org.example.source");
        // Its stream as openFile would give it (closing a ParcelFileDescriptor needs java.io opened).
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(Uri.parse("content://org.example.source/a"), new FileInputStream(file));
        shares = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming-shares");
    }

    static Intent send(String action, Uri stream) {
        Intent intent = new Intent(action).setType("video/*").putExtra(Intent.EXTRA_TEXT, "look");
        return action.equals(Intent.ACTION_SEND) ? intent.putExtra(Intent.EXTRA_STREAM, stream)
                : intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(stream,
                        Uri.parse("content://org.example.source/b"))));
    }

    /** Waits for the receiver's executor (and what its tasks queue there), then runs the main looper. */
    static void drain(PageHarness app) throws Exception {
        for (int i = 0; i < 2; i++) {
            app.activity.shareReceiver.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        PageHarness.idle();
    }

    static WebResourceResponse fetch(PageHarness app, String method, String url) {
        return shadowOf(app.activity.shell.webView).getWebViewClient().shouldInterceptRequest(null, request(method, url));
    }

    static WebResourceRequest request(String method, String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void shareAtLaunchIsStoredToldServedAndCompleted() throws Exception {
        File leftover = new File(shares, "0ld");
        assertTrue(leftover.mkdirs());
        PageHarness app = new PageHarness(send(Intent.ACTION_SEND, Uri.parse("content://org.example.source/a")));
        drain(app);
        assertFalse(leftover.exists());
        assertTrue(app.events("share_received").isEmpty());
        app.result("hello", json());
        String id = app.events("share_received").get(0).getString("id");
        JSONObject share = app.result("share_get", json("id", id));
        assertEquals("look", share.getString("text"));
        assertEquals(json("name", "clip.mp4", "type", "video/mp4", "size", bytes.length).toString(),
                share.getJSONObject("file").toString());
        assertTrue(System.currentTimeMillis() - share.getLong("createdAt") < 60_000);
        assertArrayEquals(bytes, Files.readAllBytes(new File(shares, id + "/data").toPath()));

        String url = "https://app-host.example/__yn_share/" + id + "/file";
        WebResourceResponse file = fetch(app, "GET", url);
        assertEquals(200, file.getStatusCode());
        assertEquals("video/mp4", file.getMimeType());
        assertEquals(Map.of("Cache-Control", "no-store", "Content-Length", "" + bytes.length,
                "X-Content-Type-Options", "nosniff"), file.getResponseHeaders());
        assertArrayEquals(bytes, file.getData().readAllBytes());
        // The page's service worker asks for the same file through the engine's controller.
        assertArrayEquals(bytes, PageHarness.EngineServiceWorkers.client.shouldInterceptRequest(request("GET", url))
                .getData().readAllBytes());
        for (String[] bad : new String[][] {{"POST", url}, {"GET", url + "/x"}, {"GET", url.replace("/file", "/data")},
                {"GET", url.replace(id, "00000000-0000-0000-0000-000000000000")}}) {
            assertEquals(404, fetch(app, bad[0], bad[1]).getStatusCode());
        }
        assertNull(fetch(app, "GET", "https://app-host.example/app.js"));

        // Still pending: a new page is told again after its hello.
        app.newPage();
        app.result("hello", json());
        assertEquals(id, app.events("share_received").get(0).getString("id"));

        app.result("share_complete", json("id", id));
        drain(app);
        assertFalse(new File(shares, id).exists());
        assertEquals("Share expired", app.error("share_get", json("id", id)));
        assertEquals(404, fetch(app, "GET", url).getStatusCode());
        app.newPage();
        app.result("hello", json());
        assertTrue(app.events("share_received").isEmpty());
    }

    @Test
    public void sharesToRunningActivityAndExpiry() throws Exception {
        PageHarness app = new PageHarness();
        app.result("hello", json());
        app.controller.newIntent(send(Intent.ACTION_SEND_MULTIPLE, Uri.parse("content://org.example.source/a")));
        drain(app);
        String first = app.events("share_received").get(0).getString("id");
        JSONObject share = app.result("share_get", json("id", first));
        assertTrue(new File(shares, first + "/data").exists());

        // A day later the next share drops the first; a file: stream is not read.
        share.put("createdAt", System.currentTimeMillis() - 86_400_001L);
        app.activity.shareReceiver.shares.put(first, share);
        app.controller.newIntent(send(Intent.ACTION_SEND, Uri.fromFile(new File(shares, "../../files/a"))));
        drain(app);
        JSONObject second = app.result("share_get", json("id", app.events("share_received").get(1).getString("id")));
        assertEquals("look", second.getString("text"));
        assertFalse(second.has("file"));
        assertEquals("Share expired", app.error("share_get", json("id", first)));
        assertFalse(new File(shares, first).exists());
    }
}
