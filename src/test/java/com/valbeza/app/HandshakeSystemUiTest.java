/*
 * Exercises the bridge's handshake and system-UI commands. hello reports capabilities and stores
 * the page's feature flags, and a systemUi policy, sent in hello or later through system_ui, sets
 * the cutout mode, bar visibility, bar behavior, icon appearance and colors on the window. The
 * static builders assemble policy JSON; the readers inspect the window's InsetsController and the
 * fullscreen flags of the presentation events. system_ui is accepted only after hello has
 * negotiated a policy, and an invalid policy is refused with the parser's message while the
 * previous one stays in force.
 */
package com.valbeza.app;

import static android.content.pm.ActivityInfo.*;
import static android.view.WindowInsetsController.*;
import static com.valbeza.app.PageHarness.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.*;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The handshake and system UI: hello, system_bars, system_ui, fullscreen, release_player (system_palette: LifecycleTest). */
@RunWith(RobolectricTestRunner.class)
public class HandshakeSystemUiTest {
    /**
     * visible and color are Object so cases can pass the wrong types, such as a string flag or a
     * fractional color.
     */
    static JSONObject bar(Object visible, String layout, String icons, Object color) throws Exception {
        return json("visible", visible, "layout", layout, "icons", icons, "color", color);
    }

    /**
     * Every policy carries the same page background, which the shell stores with full alpha:
     * 0x405060 becomes 0xFF405060.
     */
    static JSONObject policy(String behavior, String cutout, JSONObject status, JSONObject nav) throws Exception {
        return json("behavior", behavior, "cutout", cutout, "statusBar", status, "navigationBar", nav, "background", 0x405060);
    }

    /**
     * Valid default behavior and safe cutout, so an invalid case differs from an accepted policy
     * in one bar field only.
     */
    static JSONObject safe(JSONObject status, JSONObject nav) throws Exception {
        return policy("default", "safe", status, nav);
    }

    /**
     * Baseline policy: a hidden overlay status bar with dark icons and a visible inset navigation
     * bar with automatic icons.
     */
    static JSONObject policy() throws Exception {
        return policy("default", "always", bar(false, "overlay", "dark", 0x102030), bar(true, "inset", "auto", 0x101010));
    }

    /** Requested visible types (1 status, 2 navigation), behavior, appearance. */
    static InsetsController bars(PageHarness app) {
        return (InsetsController) app.activity.getWindow().getInsetsController();
    }

    /**
     * Keeps only the two light-bar bits of the appearance, so 0 means neither bar is light.
     */
    static int light(PageHarness app) {
        return bars(app).getSystemBarsAppearance() & (APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    /**
     * Collects the fullscreen flag of each presentation event in order, formatted like "[false,
     * true]" for a single string comparison.
     */
    static String fullscreenEvents(PageHarness app) throws Exception {
        List<Boolean> states = new ArrayList<>();
        for (JSONObject event : app.events("presentation")) states.add(event.getBoolean("fullscreen"));
        return states.toString();
    }

    @Test
    public void helloAnswersKeepsFlagsAndAppliesPolicy() throws Exception {
        // Declaring picture-in-picture support lets hello report pip as true.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        PageHarness app = new PageHarness();
        YnShell shell = app.activity.shell;
        JSONObject reply = app.result("hello", json("navigationReady", true, "predictiveBackWeb", true,
                "predictiveBackProgress", true, "navigationInsets", true, "opaqueNavigationBar", true,
                "fullscreenInsets", true, "appUpdates", true, "systemUi", policy()));
        assertTrue(reply.getInt("protocol") == 1 && reply.getBoolean("pip") && reply.getBoolean("chromecast")
                && reply.getBoolean("materialYou"));
        // materialColors must match what buildPalette computes for the same activity.
        assertEquals(SystemPaletteKt.buildPalette(app.activity).toString(), reply.getJSONObject("materialColors").toString());
        // predictiveBackWeb counts only with predictiveBackLive.
        assertTrue(shell.navigationReady && !shell.predictiveBackWeb && shell.getWebBackGesture().progressEnabled
                && shell.navigationInsets && shell.opaqueNavigationBar && shell.fullscreenInsets && shell.appUpdatesEnabled);
        // Cutout "always" yields mode 3 here, while "short-edges" yields 1 in the system_ui test.
        assertEquals(3, app.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // Masked with 3, a result of 2 means only the navigation bar is requested visible,
        // matching the hidden status bar in the policy.
        assertEquals(2, bars(app).getRequestedVisibleTypes() & 3);
        assertEquals(1, bars(app).getSystemBarsBehavior());
        // Dark status icons set the light-status bit; the automatic navigation icons over 0x101010
        // leave the navigation bit clear.
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, light(app));
        assertEquals(0xFF405060, shell.systemBarBackground);
        // The follow-up tells the page, now the responder, its layout (nothing reached it before).
        assertEquals("[false]", fullscreenEvents(app));
    }

    /**
     * A wrong protocol version gets no reply at all, while an unknown command still gets an error
     * answer.
     */
    @Test
    public void badVersionAndUnknownCommandFail() throws Exception {
        PageHarness app = new PageHarness();
        // The version is checked before the id parses, so there is no id to answer.
        int before = app.page.received.size();
        // Posted raw so the message can carry v 2, which the harness helpers would not send.
        app.page.postMessage("{\"v\":2,\"id\":7,\"command\":\"hello\"}");
        PageHarness.idle();
        assertEquals(before, app.page.received.size());
        assertEquals("Unsupported native command", app.error("no_such_command", json()));
    }

    @Test
    public void systemBarsAreOpaqueAndLightByLuminance() throws Exception {
        PageHarness app = new PageHarness();
        // Colors are stored with full alpha, and the icon appearance follows the luminance of each
        // bar's color.
        app.result("system_bars", json("top", 0xffffff, "bottom", 0x202020, "background", 0x123456));
        YnShell shell = app.activity.shell;
        assertEquals(0xFF123456, shell.systemBarBackground);
        assertEquals(0xFF202020, shell.navigationBarColor);
        // The white top bar sets only the light-status bit; the dark 0x202020 bottom leaves the
        // navigation bit clear.
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, light(app));
        // Fullscreen without a policy never has light bars.
        app.result("set_fullscreen", json("enabled", true));
        assertEquals(0, light(app));
    }

    @Test
    public void systemUiNeedsHelloThenReplacesPolicy() throws Exception {
        PageHarness app = new PageHarness();
        // The same policy that hello accepts is refused here because hello has not yet negotiated
        // systemUi.
        assertEquals("Negotiate systemUi in hello first", app.error("system_ui", policy()));
        app.result("hello", json("systemUi", policy()));
        // The replacement swaps everything: swipe behavior, short-edges cutout, a visible status
        // bar with light icons and a hidden navigation bar.
        assertTrue(app.result("system_ui", policy("transient-swipe", "short-edges", bar(true, "inset", "light", 0xffffff),
                bar(false, "overlay", "auto", 0xffffff))).getBoolean("applied"));
        // Only the status bar remains requested visible, and the behavior becomes 2.
        assertEquals(1, app.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(1, bars(app).getRequestedVisibleTypes() & 3);
        assertEquals(2, bars(app).getSystemBarsBehavior());
        // Light status icons clear the light-status bit, while automatic icons over white set the
        // light-navigation bit.
        assertEquals(APPEARANCE_LIGHT_NAVIGATION_BARS, light(app));
    }

    @Test
    public void invalidPoliciesAnswerTheParsingMessage() throws Exception {
        PageHarness app = new PageHarness();
        app.result("hello", json("systemUi", policy()));
        // Captured so the later assertSame can prove that no refused policy replaced it.
        SystemUiPolicy kept = app.activity.shell.systemUiPolicy;
        JSONObject ok = bar(true, "inset", "auto", 0);
        // Each case pairs a policy with the exact error text. Putting null removes the key in
        // org.json, so the last case reads as a missing navigationBar.
        Object[][] cases = {
                {policy("sticky", "safe", ok, ok), "Invalid bar behavior"},
                {policy("default", "never", ok, ok), "Invalid cutout policy"},
                {safe(bar("true", "inset", "auto", 0), ok), "Bar visible must be boolean"},
                {safe(ok, bar(true, "float", "auto", 0)), "Invalid bar layout"},
                {safe(ok, bar(true, "inset", "bright", 0)), "Invalid bar icons"},
                {safe(bar(true, "inset", "auto", -1), ok), "Color is out of range"},
                {safe(ok, bar(true, "inset", "auto", 1.5)), "Color must be an integer RGB value"},
                {safe(ok, ok).put("navigationBar", null), "No value for navigationBar"}};
        for (Object[] c : cases) {
            assertEquals(c[1], app.error("system_ui", (JSONObject) c[0]));
        }
        // The same object is still held after all eight refusals.
        assertSame(kept, app.activity.shell.systemUiPolicy);
        // Integer-valued doubles are colors.
        app.result("system_ui", safe(ok, bar(true, "inset", "auto", 2.0)));
        // The double 2.0 is read as color 2 and gains full alpha.
        assertEquals(0xFF000002, app.activity.shell.navigationBarColor);
    }

    @Test
    public void fullscreenSetsOrientationBarsAndPresentation() throws Exception {
        PageHarness app = new PageHarness();
        // Portrait is set first so the test can show that leaving fullscreen restores it.
        app.activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        app.result("hello", json());
        // "landscape" maps to sensor landscape, and entering fullscreen leaves only the status bar
        // requested visible.
        app.result("set_fullscreen", json("enabled", true, "orientation", "landscape"));
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        assertEquals(1, bars(app).getRequestedVisibleTypes() & 3);
        // Hiding the fullscreen controls also hides the remaining bar, so no bar is requested
        // visible.
        app.result("fullscreen_controls", json("visible", false));
        assertEquals(0, bars(app).getRequestedVisibleTypes() & 3);
        // A bad orientation is refused without leaving fullscreen or changing the orientation
        // already applied.
        assertEquals("Invalid orientation", app.error("set_fullscreen", json("enabled", true, "orientation", "up")));
        assertTrue(app.activity.shell.fullscreen);
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
        app.result("set_fullscreen", json("enabled", false));
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
        // Leaving fullscreen shows both bars again.
        assertEquals(3, bars(app).getRequestedVisibleTypes() & 3);
        // The first false is the layout sent after hello; then the enter and the leave follow.
        assertEquals("[false, true, false]", fullscreenEvents(app));
    }

    @Test
    public void releasePlayerClearsPlaybackAndLeavesFullscreen() throws Exception {
        PageHarness app = new PageHarness();
        app.result("hello", json());
        // Reports a playing 1920x1080 video before entering fullscreen, so release_player has
        // playback state to clear.
        app.result("playback", json("width", 1920, "height", 1080, "playing", true));
        app.result("set_fullscreen", json("enabled", true));
        app.result("release_player", json());
        assertFalse(app.activity.shell.playing || app.activity.shell.hasVideo);
        // The keep-screen-on window flag is clear after the release.
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Releasing the player also leaves fullscreen, which produces the final false.
        assertEquals("[false, true, false]", fullscreenEvents(app));
    }
}
