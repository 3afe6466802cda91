/*
 * Checks the media and picture-in-picture side of MainActivity. Playback reports from the page set
 * keep-screen-on and the PiP params handed to the system. enter_pip checks the feature, the app op
 * and a reported video, and leaving by Home enters PiP while a video plays. The PiP action and
 * onStop talk back to the page through media_action events. PipSystem stores the params
 * statically, so each test first reaches a state that sets them again, and start enables the PiP
 * feature before the activity exists.
 */
package com.valbeza.app;

import static android.app.AppOpsManager.*;
import static com.valbeza.app.PageHarness.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Process;
import android.util.Rational;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;

/** Playback, enter_pip, picture-in-picture on leaving, the PiP action, media_action on stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackPipTest.PipSystem.class)
public class PlaybackPipTest {
    /** The system's side: keeps the picture-in-picture params the activity hands it. */
    @Implements(Activity.class)
    public static class PipSystem extends ShadowActivity {
        /**
         * Static and shared across tests; action() and the ratio checks read whatever was set
         * last.
         */
        static PictureInPictureParams params;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams newParams) {
            params = newParams;
        }
    }

    PageHarness app;

    /**
     * Toggles the PiP system feature so that enter_pip's feature check can be driven either way.
     */
    static void pipFeature(boolean available) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, available);
    }

    /**
     * Sets the PiP app op for this process's uid and package; MODE_IGNORED makes enter_pip fail
     * just as a missing feature does.
     */
    void pipOp(int mode) {
        shadowOf(app.activity.getSystemService(AppOpsManager.class))
                .setMode(OPSTR_PICTURE_IN_PICTURE, Process.myUid(), app.activity.getPackageName(), mode);
    }

    /** The page says hello, then reports a 16:9 video playing (or not). */
    void start(boolean video) throws Exception {
        pipFeature(true);
        app = new PageHarness();
        app.result("hello", json());
        // A playing 1920x1080 video is the eligible case most tests start from.
        if (video) app.result("playback", json("width", 1920, "height", 1080, "playing", true));
    }

    boolean keepScreenOn() {
        return (app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    RemoteAction action() {
        // Exactly one remote action is expected: the play or pause toggle.
        assertEquals(1, PipSystem.params.getActions().size());
        return PipSystem.params.getActions().get(0);
    }

    String lastMediaAction() throws Exception {
        // The most recent media_action event decides the check, since earlier ones stay in the
        // page's list.
        List<JSONObject> events = app.events("media_action");
        return events.get(events.size() - 1).getString("action");
    }

    @Test
    public void playbackSetsKeepScreenOnAndPipParams() throws Exception {
        start(true);
        assertTrue(keepScreenOn());
        // 1920/1080 is 1.7777…, and the params hold it as 17777/10000, four decimals with the rest
        // dropped.
        assertEquals(new Rational(17777, 10000), PipSystem.params.getAspectRatio());
        assertTrue(PipSystem.params.isAutoEnterEnabled());
        assertEquals("Pause/" + R.drawable.pause, action().getTitle() + "/" + action().getIcon().getResId());
        // The action's PendingIntent wraps a broadcast carrying the media action string that the
        // shell's receiver is registered for.
        assertEquals("com.valbeza.app.MEDIA_ACTION", shadowOf(action().getActionIntent()).getSavedIntent().getAction());
        // A tall paused video: the ratio is clamped, Play is offered and nothing auto-enters.
        app.result("playback", json("width", 100, "height", 1000, "playing", false));
        // A paused video clears keep-screen-on and auto-enter together.
        assertFalse(keepScreenOn() || PipSystem.params.isAutoEnterEnabled());
        // 100/1000 would be 0.1; the test expects the params to hold 4184/10000 instead.
        assertEquals(new Rational(4184, 10000), PipSystem.params.getAspectRatio());
        assertEquals("Play/" + R.drawable.play, action().getTitle() + "/" + action().getIcon().getResId());
    }

    @Test
    public void enterPipNeedsFeatureAppOpAndVideo() throws Exception {
        start(false);
        String unavailable = "Picture-in-picture is unavailable or disabled";
        // Without the feature, and then with the op ignored, the same unavailable message is
        // returned.
        pipFeature(false);
        assertEquals(unavailable, app.error("enter_pip", json()));
        pipFeature(true);
        pipOp(MODE_IGNORED);
        assertEquals(unavailable, app.error("enter_pip", json()));
        pipOp(MODE_ALLOWED);
        // enter_pip also needs a playback report first, and a paused one is enough.
        assertEquals("No video is available", app.error("enter_pip", json()));
        app.result("playback", json("width", 1920, "height", 1080, "playing", false));
        app.result("enter_pip", json());
        assertTrue(app.activity.isInPictureInPictureMode());
        // The system reports the mode change: the page hears of it, the orientation is freed.
        app.activity.onPictureInPictureModeChanged(true, new Configuration());
        PageHarness.idle();
        // -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so any locked orientation is
        // released.
        assertEquals(-1, app.activity.getRequestedOrientation());
        List<JSONObject> presentation = app.events("presentation");
        assertTrue(presentation.get(presentation.size() - 1).getBoolean("pip"));
    }

    @Test
    public void leavingByHomeEntersPipWhenEligible() throws Exception {
        start(false);
        // Without a playing video, leaving does not enter PiP.
        app.controller.userLeaving();
        assertFalse(app.activity.isInPictureInPictureMode());
        app.result("playback", json("width", 1920, "height", 1080, "playing", true));
        app.controller.userLeaving();
        assertTrue(app.activity.isInPictureInPictureMode());
        // Entering on leave sends the page exactly one pip_preparing event.
        assertEquals(1, app.events("pip_preparing").size());
    }

    @Test
    public void pipActionBroadcastAsksThePageToToggle() throws Exception {
        start(true);
        // Sending the action while playing asks the page to pause; once a pause is reported, the
        // same action asks it to play.
        action().getActionIntent().send();
        PageHarness.idle();
        assertEquals("pause", lastMediaAction());
        app.result("playback", json("width", 1920, "height", 1080, "playing", false));
        action().getActionIntent().send();
        PageHarness.idle();
        assertEquals("play", lastMediaAction());
    }

    @Test
    public void stopPausesPlaybackAndTheView() throws Exception {
        start(true);
        app.controller.pause();
        // onPause leaves the WebView running; only onStop pauses it, after telling the page to
        // pause and clearing playing and keep-screen-on.
        assertFalse(shadowOf(app.activity.shell.webView).wasOnPauseCalled());
        app.controller.stop();
        assertEquals("pause", lastMediaAction());
        assertFalse(app.activity.shell.playing || keepScreenOn());
        assertTrue(shadowOf(app.activity.shell.webView).wasOnPauseCalled());
    }
}
