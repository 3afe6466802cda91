/*
 * Drives button and predictive back through the OnBackInvokedDispatcher's top callback, with
 * Engine standing in for the WebView engine and PageHarness for the page's bridge. Engine frames
 * happen only when draw runs, so each test decides when a capture, preview or navigation
 * completes. Each test runs optIn, then start, then sends navigation_state so the shell knows the
 * page's history before any back.
 */
package com.valbeza.app;

import static com.valbeza.app.PageHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackNavigationTest.Engine.class)
public class BackNavigationTest {
    /** The WebView engine's part: sizes the view as asked, and completes visual-state callbacks on its next frame. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * Static, so it outlives a single test; optIn clears it before each one.
         */
        static final List<Runnable> frames = new ArrayList<>();
        @RealObject WebView view;

        @Implementation
        protected void onMeasure(int width, int height) {
            // setMeasuredDimension is protected on View, hence the reflective call; the view takes
            // exactly the sizes in the specs.
            ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(width)), ClassParameter.from(int.class, View.MeasureSpec.getSize(height)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // The @Direct reflector runs View's own setFrame, whereas calling view.setFrame here
            // would re-enter this shadow. The gesture tests need these real bounds from
            // getLocationOnScreen.
            return reflector(Frame.class, view).setFrame(left, top, right, bottom);
        }

        @Implementation
        protected void postVisualStateCallback(long id, WebView.VisualStateCallback callback) {
            // Queued instead of run, so nothing counts as drawn until draw is called.
            frames.add(() -> callback.onComplete(id));
        }
    }

    @ForType(View.class)
    interface Frame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    PageHarness app;
    YnShell shell;

    /**
     * Runs before start creates the activity, so that activity already sees the opt-in flag.
     */
    @Before
    public void optIn() {
        // The manifest's android:enableOnBackInvokedCallback="true" (ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK).
        RuntimeEnvironment.getApplication().getApplicationInfo().privateFlagsExt |= 1 << 3;
        Engine.frames.clear();
    }

    /**
     * A null hello leaves the page without a bridge, as backWithoutBridgeRunsNativeOrder needs.
     */
    void start(JSONObject hello) throws Exception {
        app = new PageHarness();
        shell = app.activity.shell;
        // The window manager's part: the activity's window is shown.
        ReflectionHelpers.callInstanceMethod(app.activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
                ClassParameter.from(boolean.class, true));
        later(20);
        // The shadow now reports history behind the current entry, so native back can call goBack.
        shadowOf(shell.webView).setCanGoBack(true);
        if (hello != null) {
            app.result("hello", hello);
        }
    }

    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The engine draws: pending visual-state callbacks complete, then the next animation frame runs. */
    static void draw() {
        // Loops until no callback remains, including ones queued by the work an earlier frame ran.
        while (!Engine.frames.isEmpty()) {
            Engine.frames.remove(0).run();
            later(20);
        }
    }

    /** The callback Android's back dispatch now calls first. */
    OnBackAnimationCallback system() {
        Object root = app.activity.getWindow().getDecorView().getParent();
        Object dispatcher = ReflectionHelpers.callInstanceMethod(root, "getOnBackInvokedDispatcher");
        // Looked up on every call, so it reflects any callback the app has added or removed since.
        return (OnBackAnimationCallback) ReflectionHelpers.callInstanceMethod(dispatcher, "getTopCallback");
    }

    void back() {
        // onBackInvoked is the commit of a button press or a finished gesture; idle then runs
        // whatever it posted.
        system().onBackInvoked();
        PageHarness.idle();
    }

    void gesture(float x, float y) {
        system().onBackStarted(new BackEvent(x, y, 0f, BackEvent.EDGE_LEFT));
        PageHarness.idle();
    }

    void progress(float progress) {
        system().onBackProgressed(new BackEvent(40f, 300f, progress, BackEvent.EDGE_LEFT));
        PageHarness.idle();
    }

    JSONObject state(int index, String entry, boolean canGoBack) throws Exception {
        // The content box, 320 by 400 at the origin of a 320-wide viewport, gives captures and
        // previews their size.
        return json("index", index, "entryId", entry, "canGoBack", canGoBack,
                "content", json("viewportWidth", 320, "x", 0, "y", 0, "width", 320, "height", 400));
    }

    /** capture_page of entry 0 "a" as the page posts it; the replies to it once the engine has drawn (late: after 200 ms). */
    List<String> capture(int id, boolean late) throws Exception {
        // Posted the way the page itself would post it, with v, id, command and payload.
        app.page.postMessage(json("v", 1, "id", id, "command", "capture_page", "payload", json("index", 0, "entryId", "a")).toString());
        // With late, 200 ms pass before the engine draws; the second later(200) catches replies
        // sent after the draw.
        later(late ? 200 : 0);
        draw();
        later(200);
        List<String> replies = new ArrayList<>();
        for (String message : app.page.received) {
            // Replies are matched by id, so a test expecting one reply would see two here if the
            // shell answered twice.
            if (new JSONObject(message).optInt("id") == id) {
                replies.add(new JSONObject(message).getJSONObject("result").toString());
            }
        }
        return replies;
    }

    JSONObject last(String event) throws Exception {
        List<JSONObject> events = app.events(event);
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    @Test
    public void backWithoutBridgeRunsNativeOrder() throws Exception {
        start(null);
        // Fullscreen is set first, so the first back has something to leave before any navigation.
        app.result("set_fullscreen", json("enabled", true));
        back();
        assertFalse(shell.fullscreen);
        assertEquals(0, shadowOf(shell.webView).getGoBackInvocations());
        later(7500);
        // Sent after 7.5 s of looper time, this back reaches goBack exactly once.
        back();
        assertEquals(1, shadowOf(shell.webView).getGoBackInvocations());
    }

    @Test
    public void backAsksThePageThenFallsBack() throws Exception {
        // With picture-in-picture available, the last unhandled back can enter picture-in-picture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // An empty hello connects the bridge without options, so each back is first offered to the
        // page as a back event.
        start(json());
        app.result("navigation_state", state(1, "b", true));
        back();
        // A button back is not predictive, and request ids count up from 1.
        assertEquals("{\"requestId\":1,\"predictive\":false}", last("back").toString());
        // handled true means native goBack does not run.
        app.result("back_result", json("requestId", 1, "handled", true));
        back();
        assertEquals(2, last("back").getInt("requestId"));
        // handled false makes the shell fall back to goBack.
        app.result("back_result", json("requestId", 2, "handled", false));
        assertEquals(1, shadowOf(shell.webView).getGoBackInvocations());
        // At index 0 an unhandled back has no history left, and the task moves to the back.
        app.result("navigation_state", json("index", 0, "entryId", "a", "localBack", true));
        draw();
        back();
        app.result("back_result", json("requestId", 3, "handled", false));
        assertTrue(shadowOf(app.activity).isTaskMovedToBack());
        // 7.5 s later, with video playing, the same unhandled back enters picture-in-picture
        // instead.
        later(7500);
        app.result("navigation_state", json("index", 0, "entryId", "a"));
        app.result("playback", json("width", 16, "height", 9, "playing", true));
        back();
        app.result("back_result", json("requestId", 4, "handled", false));
        assertTrue(app.activity.isInPictureInPictureMode());
        assertEquals(1, shadowOf(shell.webView).getGoBackInvocations());
    }

    @Test
    public void phaseRules() throws Exception {
        // With both flags on, a committed back stays open until the page sends navigation_ready.
        start(json("navigationReady", true, "predictiveBackLive", true));
        app.result("navigation_state", state(2, "c", true));
        back();
        // Request 0 is not the outstanding one (1), so this answer changes nothing.
        app.result("back_result", json("requestId", 0, "handled", false));
        later(700);
        assertEquals("stale back_result ignored", 0, shadowOf(shell.webView).getGoBackInvocations());
        later(50);
        // With no valid answer within 750 ms, the shell runs goBack itself.
        assertEquals("no answer in 750 ms", 1, shadowOf(shell.webView).getGoBackInvocations());
        app.result("back_result", json("requestId", 1, "handled", false));
        assertEquals("fallback runs once", 1, shadowOf(shell.webView).getGoBackInvocations());
        back();
        assertEquals("a back during the wait is held", 1, app.events("back").size());
        app.result("navigation_state", state(1, "b", true));
        // Only a navigation_ready naming the outstanding request, 1, is accepted.
        assertFalse(app.result("navigation_ready", json("requestId", 0, "index", 1, "entryId", "b")).getBoolean("accepted"));
        assertTrue(app.result("navigation_ready", json("requestId", 1, "index", 1, "entryId", "b")).getBoolean("accepted"));
        assertNull(last("back_preview"));
        draw();
        // The preview ends only once the engine has drawn the new entry.
        assertEquals("end 1", last("back_preview").getString("phase") + " " + last("back_preview").getInt("requestId"));
        assertEquals("the held back follows", 2, last("back").getInt("requestId"));
        later(7500);
        assertEquals("7.5 s ends the wait", 2, last("back_preview").getInt("requestId"));
    }

    @Test
    public void capturedPreviewFollowsTheGesture() throws Exception {
        start(json("navigationReady", true, "predictiveBackLive", true));
        app.result("navigation_state", state(0, "a", false));
        // A capture not drawn within 200 ms answers captured false once; the late draw adds no
        // second reply.
        assertEquals("replied once", List.of("{\"captured\":false}"), capture(98, true));
        // A timely capture stores entry a's picture for the gesture below.
        assertEquals(List.of("{\"captured\":true}"), capture(99, false));
        app.result("navigation_state", state(1, "b", true));
        BackContentLayout layout = shell.backContentLayout;
        // A left-edge gesture at b shows a's stored picture as a native preview once drawn.
        gesture(40, 300);
        draw();
        assertNotNull(layout.getPreview());
        progress(0.5f);
        // At half progress the content is scaled to 0.95.
        assertEquals(0.95f, layout.getContentScale(), 0.001f);
        system().onBackCancelled();
        // 300 ms after a cancel the preview is gone and the page has received back_preview end.
        later(300);
        assertNull(layout.getPreview());
        assertEquals("end", last("back_preview").getString("phase"));
        gesture(40, 300);
        draw();
        back();
        // 250 ms after the commit, the page receives back as predictive.
        later(250);
        assertEquals("{\"requestId\":1,\"predictive\":true}", last("back").toString());
        app.result("navigation_state", state(0, "a", false));
        assertTrue(app.result("navigation_ready", json("requestId", 1, "index", 0, "entryId", "a")).getBoolean("accepted"));
        draw();
        // An accepted navigation_ready plus a drawn frame returns the shell to IDLE.
        assertEquals(YnShell.BackPhase.IDLE, shell.backPhase);
        app.result("navigation_state", state(1, "b", true));
        // clear_previews drops the stored captures, so a gesture at b finds no preview and stays
        // IDLE.
        app.result("clear_previews", json());
        gesture(40, 300);
        assertEquals(YnShell.BackPhase.IDLE, shell.backPhase);
    }

    @Test
    public void webRenderedPreview() throws Exception {
        // predictiveBackWeb lets the page draw the preview: it answers each back_preview start
        // with back_preview_ready for that gestureId.
        start(json("navigationReady", true, "predictiveBackLive", true, "predictiveBackWeb", true));
        app.result("navigation_state", state(0, "a", false));
        capture(99, false);
        app.result("navigation_state", state(1, "b", true));
        gesture(40, 300);
        long id = last("back_preview").getLong("gestureId");
        assertEquals("start", last("back_preview").getString("phase"));
        app.result("back_preview_ready", json("gestureId", id, "index", 1, "entryId", "b"));
        draw();
        assertEquals("frame", last("back_preview").getString("phase"));
        back();
        later(250);
        app.result("navigation_state", state(0, "a", false));
        app.result("navigation_ready", json("requestId", 1, "index", 0, "entryId", "a"));
        draw();
        assertEquals("end", last("back_preview").getString("phase"));
        assertNotNull("kept until released", shell.backContentLayout.getPreview());
        // Releasing with the same gestureId removes the kept preview on the next draw.
        app.result("back_preview_released", json("gestureId", id));
        draw();
        assertNull(shell.backContentLayout.getPreview());
        app.result("navigation_state", state(1, "b", true));
        gesture(40, 300);
        app.result("back_preview_ready", json("gestureId", id = last("back_preview").getLong("gestureId"), "index", 1, "entryId", "b"));
        draw();
        app.result("clear_previews", json());
        BackContentLayout.Preview kept = shell.backContentLayout.getPreview();
        assertFalse("the kept preview is not recycled under the screen", kept.background.isRecycled());
        app.result("back_preview_released", json("gestureId", id));
        draw();
        assertTrue("recycled once released", kept.background.isRecycled());
    }

    @Test
    public void webBackGestureEvents() throws Exception {
        // predictiveBackProgress together with a backGestureTarget sends gestures to the page as
        // back_gesture events instead of back events.
        start(json("predictiveBackProgress", true));
        app.result("navigation_state", state(0, "a", false).put("backGestureTarget", "sheet"));
        int[] at = new int[2];
        // Touches are offset by the view's screen position, so the reported touchX and touchY are
        // view-relative: 10 and 200.
        shell.webView.getLocationOnScreen(at);
        gesture(at[0] + 10, at[1] + 200);
        progress(0.4f);
        back();
        gesture(at[0] + 10, at[1] + 200);
        system().onBackCancelled();
        List<JSONObject> events = app.events("back_gesture");
        assertEquals("{\"phase\":\"start\",\"target\":\"sheet\",\"gestureId\":1,\"progress\":0,\"edge\":\"left\",\"touchX\":10,\"touchY\":200}",
                events.get(0).toString());
        assertEquals("progress 0.4", events.get(1).getString("phase") + " " + events.get(1).getDouble("progress"));
        assertEquals("commit", events.get(2).getString("phase"));
        // Event 3 is the second gesture's start; each gesture gets its own id, so its cancel
        // carries 2.
        assertEquals("cancel 2", events.get(4).getString("phase") + " " + events.get(4).getLong("gestureId"));
        assertEquals(5, events.size());
        assertTrue(app.events("back").isEmpty());
    }

    @Test
    public void miniPlayerExclusionAndRestore() throws Exception {
        start(json());
        app.result("mini_player_gesture_exclusion", json("viewportWidth", 320,
                "rects", new JSONArray().put(json("side", "left", "x", 0, "y", 300, "width", 200, "height", 80))));
        // The exclusion set on the view is narrower than the rect asked for, while y and height
        // stay as given.
        assertEquals(List.of(new Rect(0, 300, 64, 380)), shell.webView.getSystemGestureExclusionRects());
        int[] at = new int[2];
        shell.webView.getLocationOnScreen(at);
        // A gesture starting inside the excluded strip (y 340 lies between 300 and 380) and then
        // committed restores the mini player instead of sending back.
        gesture(at[0] + 5, at[1] + 340);
        back();
        assertNotNull(last("restore_mini_player"));
        assertTrue(app.events("back").isEmpty());
        app.result("set_fullscreen", json("enabled", true));
        assertTrue(shell.webView.getSystemGestureExclusionRects().isEmpty());
    }
}
