/*
 * Drives the native Cast bridge end to end under Robolectric. Each test builds a PageHarness,
 * sends the page's hello, then issues cast_show, cast_load and cast_control commands. It checks
 * the replies, the cast_state and cast_error events the page received, and the MediaClient on the
 * activity's NativeCast, so what the page was told is paired with what the device was asked to do.
 * The helpers share the app field, so connected must run, or a test must assign app, before
 * client, lastState or control are used. Timed behaviour such as the progress tick and the end of
 * playback is driven by idling the main looper.
 */
package com.valbeza.app;

import static com.valbeza.app.PageHarness.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.MediaClient;
import unnamed.ServicesCheck;
import unnamed.ServicesVersion;

/** Cast through the stand-in device, played by the page over the bridge. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * Post id carried by every cast command here; a control naming a different id is refused as no
     * longer casting, and the upper-cased form of this id is rejected as an invalid video.
     */
    static final String POST = "0123abcd-0123-4567-89ab-0123456789ab";
    /**
     * Prefix of media URLs that are accepted for casting; the refusal test changes one part of it
     * at a time to show each part is checked.
     */
    static final String MEDIA = "https://app-host.example/api/v1/media/";

    /**
     * Assigned by connected or directly by a test; client, lastState and control all read it.
     */
    PageHarness app;

    /**
     * Builds a fresh harness, negotiates hello and shows the given video; in these tests the show
     * connects the device and loads the video at once, so a session is active on return.
     */
    PageHarness connected(JSONObject show) throws Exception {
        app = new PageHarness();
        app.call("hello");
        app.result("cast_show", show);
        return app;
    }

    /**
     * Reads the current session's MediaClient to check what was actually sent to the device rather
     * than what the page was told.
     */
    MediaClient client() {
        return app.activity.getCast().remoteMediaClient;
    }

    /**
     * Returns the newest cast_state event; with none emitted yet, states.get(-1) throws
     * IndexOutOfBoundsException.
     */
    JSONObject lastState() throws Exception {
        List<JSONObject> states = app.events("cast_state");
        return states.get(states.size() - 1);
    }

    /**
     * postId and action are put after the extra pairs, so they override any same-named keys in
     * more; the state returned is the one the control produced.
     */
    JSONObject control(String action, Object... more) throws Exception {
        JSONObject payload = json(more).put("postId", POST).put("action", action);
        app.result("cast_control", payload);
        return lastState();
    }

    /**
     * Before any show, cast_state answers a fully default state; a show with subtitles, a start
     * position and loop then connects and starts playback with those settings applied.
     */
    @Test
    public void showPicksTheDeviceAndLoadsTheQueuedVideo() throws Exception {
        app = new PageHarness();
        app.call("hello");
        assertEquals("{\"connected\":false,\"active\":false,\"postId\":\"\",\"deviceName\":\"\",\"playing\":false,"
                + "\"positionMs\":0,\"durationMs\":0,\"volume\":1,\"muted\":false,\"rate\":1}",
                app.result("cast_state", new JSONObject()).toString());
        JSONArray subs = new JSONArray().put(json("url", MEDIA + "s.vtt", "label", "English", "language", "en"));
        // subtitle 1 selects the first entry of subs: below, tracks.get(0) is the English track
        // and the active track id is 1.
        app.result("cast_show", json("url", MEDIA + "v/master.m3u8", "postId", POST, "title", "Clip",
                "subtitles", subs, "subtitle", 1, "positionMs", 1000, "loop", true));
        JSONObject state = lastState();
        assertTrue(state.getBoolean("connected"));
        assertTrue(state.getBoolean("active"));
        assertEquals(POST, state.getString("postId"));
        assertEquals("Living Room TV", state.getString("deviceName"));
        assertTrue(state.getBoolean("playing"));
        assertEquals(1000, state.getLong("positionMs"));
        MediaClient client = client();
        // An .m3u8 URL is sent as the HLS content type with fmp4 segments, while the .mp4 and
        // extension-less loads later go out as video/mp4.
        assertEquals("application/x-mpegURL", client.mediaInfo.contentType);
        assertEquals("fmp4", client.mediaInfo.hlsSegmentFormat);
        assertEquals("English", client.mediaInfo.tracks.get(0).name);
        assertArrayEquals(new long[]{1}, client.status.activeTrackIds);
        // loop true sets repeatMode 2; the loop control in the next test shows false sets 0.
        assertEquals(2, client.status.repeatMode);
        // The 500 ms progress tick reports the state.
        int before = app.events("cast_state").size();
        // Idling exactly 500 ms fires one progress tick, so exactly one more cast_state event
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(before + 1, app.events("cast_state").size());
    }

    /**
     * Every control answers with the state it produced, so each assertion reads that state
     * directly.
     */
    @Test
    public void controlsAndLoadsWhileConnected() throws Exception {
        connected(json("url", MEDIA + "a.mp4", "postId", POST));
        assertFalse(control("pause").getBoolean("playing"));
        assertEquals(30000, control("seek", "positionMs", 30000).getLong("positionMs"));
        long duration = lastState().getLong("durationMs");
        // Seek clamps into [0, durationMs]: one past the duration lands on the duration, and -500
        // lands on 0.
        assertEquals(duration, control("seek", "positionMs", duration + 1).getLong("positionMs"));
        assertEquals(0, control("seek", "positionMs", -500).getLong("positionMs"));
        // Showing the video already casting only opens the picker: no reload, still paused.
        app.result("cast_show", json("url", MEDIA + "a.mp4", "postId", POST));
        // playerState keeps the value the earlier pause left, which shows this show did not
        // trigger a new load.
        assertEquals(3, client().status.playerState);
        assertTrue(control("play").getBoolean("playing"));
        assertTrue(control("mute", "muted", true).getBoolean("muted"));
        // Raising the volume while muted unmutes first.
        JSONObject state = control("volume", "volume", 0.5);
        assertEquals(0.5, state.getDouble("volume"), 0);
        assertFalse(state.getBoolean("muted"));
        assertEquals(1.5, control("rate", "rate", 1.5).getDouble("rate"), 0);
        control("loop", "loop", true);
        assertEquals(2, client().status.repeatMode);
        control("loop", "loop", false);
        assertEquals(0, client().status.repeatMode);
        // The subtitles control replaces the active track ids with exactly the ids given.
        control("subtitles", "ids", new JSONArray().put(3));
        assertArrayEquals(new long[]{3}, client().status.activeTrackIds);
        assertTrue(app.events("cast_error").isEmpty());
        // A second video loads on the connected device, paused as asked.
        String other = "ffffffff-0123-4567-89ab-0123456789ab";
        // autoplay false loads the second post paused, and it becomes the post that later commands
        // must name.
        app.result("cast_load", json("url", "https://app-host.example/api/v1/playback/b", "postId", other,
                "autoplay", false));
        assertEquals(other, lastState().getString("postId"));
        assertFalse(lastState().getBoolean("playing"));
        assertEquals("video/mp4", client().mediaInfo.contentType);
        // These commands must use the new post id; POST would now be refused as no longer casting.
        app.result("cast_control", json("postId", other, "action", "seek", "positionMs", 42000));
        // stop ends the session: connected and active drop to false and castSession becomes null.
        app.result("cast_control", json("postId", other, "action", "stop"));
        assertFalse(lastState().getBoolean("connected"));
        assertFalse(lastState().getBoolean("active"));
        // The page keeps the last active position after the cast stops.
        assertEquals(42000, lastState().getLong("positionMs"));
        assertNull(app.activity.getCast().castSession);
    }

    /**
     * Refusals come back as command errors, while failures that happen after a queued show are
     * reported as cast_error events.
     */
    @Test
    public void refusalsAndFailuresAreReported() throws Exception {
        app = new PageHarness();
        app.call("hello");
        JSONObject load = json("url", MEDIA + "a.mp4", "postId", POST);
        // With no device connected, load and control are refused before their payloads are
        // otherwise checked.
        assertEquals("No Cast device is connected.", app.error("cast_load", load));
        assertEquals("No Cast device is connected.", app.error("cast_control", json("postId", POST, "action", "play")));
        // Each URL differs from the accepted prefix in exactly one part: the scheme, the host, the
        // API version or the port.
        for (String url : new String[]{"http://app-host.example/api/v1/media/a", "https://other.example/api/v1/media/a",
                "https://app-host.example/api/v2/media/a", "https://app-host.example:8443/api/v1/media/a"}) {
            // The URL is passed as the assertion message so a failure names the rejected case.
            assertEquals(url, "Only public Vondelio media can be cast.",
                    app.error("cast_show", json("url", url, "postId", POST)));
        }
        // The id check is case-sensitive. The refusals leave no session, which the next line
        // confirms.
        assertEquals("Invalid video.", app.error("cast_show", json("url", MEDIA + "a", "postId", POST.toUpperCase())));
        assertNull(app.activity.getCast().castSession);
        // A poster outside the app's media fails the queued load once the device connects.
        app.result("cast_show", json("url", MEDIA + "a.mp4", "postId", POST, "poster", "https://cdn.example/p.jpg"));
        assertEquals("Only public Vondelio media can be cast.", app.events("cast_error").get(0).getString("message"));
        assertNull(client().mediaInfo);
        // The same load without a poster now succeeds on the session the failed show connected.
        app.result("cast_load", load);
        assertEquals("This video is no longer casting.",
                app.error("cast_control", json("postId", "ffffffff-0123-4567-89ab-0123456789ab", "action", "play")));
        assertEquals("Unknown Cast action.", app.error("cast_control", json("postId", POST, "action", "rewind")));
        // A volume of 1.5 is refused, and a rate of 1.1 is refused although 1.5 was accepted in
        // the previous test.
        assertEquals("Failed requirement.", app.error("cast_control", json("postId", POST, "action", "volume", "volume", 1.5)));
        assertEquals("Failed requirement.", app.error("cast_control", json("postId", POST, "action", "rate", "rate", 1.1)));
        // Played to its end without loop, the video is finished: a play the device refuses is
        // reported as a cast_error.
        control("seek", "positionMs", lastState().getLong("durationMs") - 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(lastState().getBoolean("playing"));
        assertEquals(1, client().status.idleReason);
        control("play");
        // Index 1, because the poster refusal above is cast_error event 0.
        assertEquals("The Cast device could not complete that action.",
                app.events("cast_error").get(1).getString("message"));
        // Without usable Play services, Cast is unavailable.
        ServicesCheck.INSTANCE.installedVersion = 0;
        try {
            app = new PageHarness();
            // hello advertises chromecast false when the check fails, and cast_show is then
            // refused.
            assertFalse(app.result("hello", new JSONObject()).getBoolean("chromecast"));
            assertEquals("Google Cast is unavailable on this device.", app.error("cast_show", load));
        } finally {
            ServicesCheck.INSTANCE.installedVersion = ServicesVersion.MIN_VERSION;
        }
    }

    /**
     * Destroying the activity must detach the media callback, the progress tickers, the session
     * listener and the route button.
     */
    @Test
    public void destroyRemovesTheCastListenersAndButton() throws Exception {
        connected(json("url", MEDIA + "a.mp4", "postId", POST));
        NativeCast cast = app.activity.getCast();
        MediaClient client = client();
        assertTrue(client.callbacks.contains(cast.mediaCallback));
        assertTrue(cast.castContext.sessions.listeners.contains(cast.sessionListener));
        assertTrue(cast.routeView.isAttachedToWindow());
        // Runs the lifecycle through pause, stop and destroy in that order, as the platform would.
        app.controller.pause().stop().destroy();
        assertFalse(client.callbacks.contains(cast.mediaCallback));
        assertTrue(client.listenerTickers.isEmpty());
        assertFalse(cast.castContext.sessions.listeners.contains(cast.sessionListener));
        assertNull(cast.routeView.getParent());
    }
}
