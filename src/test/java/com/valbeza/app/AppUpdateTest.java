/*
 * Runs the update checker under Robolectric against canned answers: serve stores a status and body
 * in system properties, and the PageHarness page opts in with hello and answers update_action.
 * Time moves only through the main looper, so hours pass at once. The properties are JVM-wide and
 * persist, so whatever was served last is what the next check sees.
 */
package com.valbeza.app;

import static com.valbeza.app.PageHarness.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static void serve(int status, String body) {
        System.setProperty("update.status", "" + status);
        System.setProperty("update.body", body);
    }

    /**
     * One artifact object per ABI, in the order given, alongside versionCode, minSdk and version.
     */
    private static String latest(int code, int minSdk, String version, String... abis) throws Exception {
        JSONArray artifacts = new JSONArray();
        for (String abi : abis) artifacts.put(json("abi", abi));
        return json("versionCode", code, "minSdk", minSdk, "version", version, "artifacts", artifacts).toString();
    }

    /** Idles the main looper until the check the resume started has come back. */
    private static AppUpdateChecker start(PageHarness app) throws Exception {
        // Reading the lazy value creates the checker on first use.
        AppUpdateChecker checker = (AppUpdateChecker) app.activity.updateCheckerLazy.getValue();
        // While prompted is true, polls every 2 ms for up to five seconds, idling the looper so
        // the checker's posted result can land.
        for (long end = System.currentTimeMillis() + 5000; checker.prompted; Thread.sleep(2)) {
            assertTrue(System.currentTimeMillis() < end);
            PageHarness.idle();
        }
        app.controller.windowFocusChanged(true); // as Android does for the shown activity
        return checker;
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The artifact picked, null, or the class of what was thrown. */
    private static Object check(int status, String body) {
        serve(status, body);
        try {
            AppUpdateChecker.Update update = AppUpdateChecker.handleChecking();
            // Strips the fixed download prefix so the asserts name only the artifact file.
            return update == null ? null : update.download.replace("https://app.vendor.example/download/", "");
        } catch (Exception e) {
            return e.getClass();
        }
    }

    @Test
    public void checksOnResumeAndPrompts() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "x86_64"});
        serve(200, latest(16, 21, "1.2.3", "x86_64", "arm64-v8a"));
        PageHarness app = new PageHarness();
        AppUpdateChecker checker = start(app);
        // lastCheckTime holds when the next check is due: six hours past now after a success, give
        // or take a second.
        assertEquals(Duration.ofHours(6).toMillis(), checker.lastCheckTime - SystemClock.elapsedRealtime(), 1000);
        app.result("hello", json("appUpdates", true));
        idleFor(2);
        // Only version and versionCode reach the page.
        assertEquals("[{\"version\":\"1.2.3\",\"versionCode\":16}]", app.events("app_update").toString());
        app.result("update_action", json("versionCode", 16, "action", "download"));
        assertEquals("https://app.vendor.example/download/android.apk", shadowOf(app.activity).getNextStartedActivity().getDataString());

        // A resume within six hours checks nothing, one after it does; pause stops the polling.
        app.controller.pause().resume();
        assertFalse(checker.prompted);
        // The polling is the bridge runnable queued on mainHandler, and pause must take it off.
        assertTrue(checker.mainHandler.hasCallbacks(checker.bridge));
        app.controller.pause();
        assertFalse(checker.mainHandler.hasCallbacks(checker.bridge));
        // Six hours of looper time move SystemClock past the due time, so the next resume checks
        // again.
        idleFor(6 * 3600);
        app.controller.resume();
        assertTrue(checker.prompted);
        start(app);
    }

    @Test
    public void checkRules() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"x86", "armeabi-v7a", "x86_64"});
        // The device's ABI order picks armeabi-v7a, although x86_64 is listed first in the body.
        assertEquals("android-armv7.apk", check(200, latest(16, 21, "2.0.10", "x86_64", "armeabi-v7a")));
        String ok = latest(16, 21, "2.0.10", "x86_64");
        // A body of exactly 65536 characters is read; one character more throws, as a later assert
        // shows.
        assertEquals("android-x86_64.apk", check(200, ok + " ".repeat(65536 - ok.length())));
        // An x86 artifact is not offered even though the device lists x86.
        assertNull(check(200, latest(16, 21, "2.0.10", "x86", "mips")));
        // Code 15 gives no update where 16 does, and minSdk 36 is above the SDK this test runs on.
        assertNull(check(200, latest(15, 21, "2.0.10", "x86_64")));
        assertNull(check(200, latest(16, 36, "2.0.10", "x86_64")));
        assertEquals(IllegalStateException.class, check(200, ok + " ".repeat(65537 - ok.length())));
        // A version with two parts is refused rather than ignored.
        assertEquals(IllegalStateException.class, check(200, latest(16, 21, "2.0", "x86_64")));
        assertEquals(JSONException.class, check(200, "{\"versionCode\":16}"));
        // A redirect status fails the check instead of being followed.
        assertEquals(IllegalStateException.class, check(302, ok));

        // A failed check on resume is tried again 15 minutes later.
        AppUpdateChecker checker = start(new PageHarness());
        assertEquals(Duration.ofMinutes(15).toMillis(), checker.lastCheckTime - SystemClock.elapsedRealtime(), 1000);
        assertNull(checker.pendingUpdate);
    }

    @Test
    public void promptWaitsForPageAndActions() throws Exception {
        ShadowBuild.setSupportedAbis(new String[] {"x86_64"});
        serve(200, latest(17, 21, "1.3.0", "x86_64"));
        PageHarness app = new PageHarness();
        AppUpdateChecker checker = start(app);
        // Actions are refused until the page opts in with hello.
        assertEquals("Update prompts are unavailable", app.error("update_action", json("versionCode", 17, "action", "skip")));
        idleFor(7);
        app.result("hello", json("appUpdates", true));
        idleFor(4);
        // Four seconds after hello the prompt is still held; two more seconds bring exactly one
        // event.
        assertTrue(app.events("app_update").isEmpty());
        idleFor(2);
        assertEquals(1, app.events("app_update").size());
        assertEquals("Unknown update action", app.error("update_action", json("versionCode", 17, "action", "later")));
        assertEquals("Update is no longer available", app.error("update_action", json("versionCode", 16, "action", "skip")));
        app.result("update_action", json("versionCode", 17, "action", "skip"));
        // Skipping stores the code in preferences under skipped-version.
        assertEquals(17, checker.preferences.getInt("skipped-version", -1));

        // The next activity checks again, but the skipped version is not offered.
        app.controller.pause().stop();
        PageHarness again = new PageHarness();
        // The new activity's check still finds code 17; the skip only keeps it from being offered,
        // even after ten seconds.
        assertEquals(17, start(again).pendingUpdate.code);
        again.result("hello", json("appUpdates", true));
        idleFor(10);
        assertTrue(again.events("app_update").isEmpty());
    }
}
