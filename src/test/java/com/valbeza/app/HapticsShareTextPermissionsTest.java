/*
 * Checks the haptic, share_text and notification permission commands. A custom vibrator shadow
 * reports a configurable set of predefined effects, so a test chooses what the device supports by
 * setting Effects.supported before it builds a harness, then reads back the effect that actually
 * played. haptic answers whether an effect played, a plain vibration was used instead, or feedback
 * was disabled or unavailable. permissions_review only records the review, requests the
 * permission, or opens the notification settings, depending on whether notifications are on and
 * the permission is granted.
 */
package com.valbeza.app;

import static com.valbeza.app.PageHarness.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorInfo;
import android.os.vibrator.PrebakedSegment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Installs the Effects shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HapticsShareTextPermissionsTest.Effects.class)
public class HapticsShareTextPermissionsTest {
    /** The device's vibrator supports these predefined effects. */
    @Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
    public static class Effects extends ShadowSystemVibrator {
        /**
         * Static so a test can set it before the harness creates the vibrator; getInfo reads it on
         * each call.
         */
        static int[] supported = {};

        @Implementation
        protected VibratorInfo getInfo() {
            // The info lists exactly the effects in supported, which decides whether a predefined
            // effect or a fallback is played.
            return new VibratorInfo.Builder(0).setSupportedEffects(supported).build();
        }

        /**
         * Casts the first recorded segment to a predefined effect, so it only works after an
         * effect, not a one-shot, was played.
         */
        static int lastEffect() {
            return ((PrebakedSegment) vibrationEffectSegments.get(0)).getEffectId();
        }
    }

    /**
     * Sends haptic with the named effect and returns only the feedback kind from the reply.
     */
    static String feedback(PageHarness app, String effect) throws Exception {
        return app.result("haptic", json("effect", effect)).getString("feedback");
    }

    @Test
    public void hapticPlaysEffectsAndFallsBack() throws Exception {
        Effects.supported = new int[] {VibrationEffect.EFFECT_TICK};
        PageHarness app = new PageHarness();
        ShadowVibrator vibrator = shadowOf(app.activity.getSystemService(Vibrator.class));
        // tick is supported, so it plays as that predefined effect with touch usage.
        assertEquals("haptic", feedback(app, "tick"));
        assertEquals(VibrationEffect.EFFECT_TICK, Effects.lastEffect());
        assertEquals(VibrationAttributes.USAGE_TOUCH,
                ((VibrationAttributes) vibrator.getVibrationAttributesFromLastVibration()).getUsage());
        // haptic_tick needs no payload and also plays the supported tick.
        assertEquals("haptic", app.result("haptic_tick", json()).getString("feedback"));
        // Neither double-click nor click supported: a 20 ms one-shot.
        assertEquals("vibration", feedback(app, "double-click"));
        // The fallback one-shot lasts 20 ms.
        assertEquals(20, vibrator.getMilliseconds());
        assertEquals("Unsupported haptic effect", app.error("haptic", json("effect", "buzz")));
        // With the system haptic setting off, the reply is disabled and no vibration is made.
        Settings.System.putInt(app.activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0);
        assertEquals("disabled", feedback(app, "click"));
        vibrator.setHasVibrator(false);
        // A missing vibrator answers unavailable even while the setting is still off.
        assertEquals("unavailable", feedback(app, "click"));

        // Another device supporting only click: heavy-click falls back to it.
        Effects.supported = new int[] {VibrationEffect.EFFECT_CLICK};
        vibrator.setHasVibrator(true);
        Settings.System.putInt(app.activity.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        // A new harness is built so that the new supported list is used.
        app = new PageHarness();
        assertEquals("haptic", feedback(app, "heavy-click"));
        assertEquals(VibrationEffect.EFFECT_CLICK, Effects.lastEffect());
    }

    @Test
    public void shareTextOpensChooser() throws Exception {
        PageHarness app = new PageHarness();
        ShadowActivity activity = shadowOf(app.activity);
        // A single share starts one chooser, wrapping a plain-text send of the text as given.
        app.result("share_text", json("text", "see this"));
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("see this", send.getStringExtra(Intent.EXTRA_TEXT));
        // 65536 characters are accepted; its chooser is taken off the queue so the final null
        // check covers only the refusals.
        app.result("share_text", json("text", "x".repeat(65536)));
        activity.getNextStartedActivity();
        // Text made only of whitespace, including a non-breaking space, is refused, as is one
        // character over 65536.
        assertEquals("Failed requirement.", app.error("share_text", json("text", " \n\u00a0")));
        assertEquals("Failed requirement.", app.error("share_text", json("text", "x".repeat(65537))));
        // Neither refusal started an activity.
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void permissionsReviewRequestsOrOpensSettings() throws Exception {
        PageHarness app = new PageHarness();
        ShadowActivity activity = shadowOf(app.activity);
        String post = "android.permission.POST_NOTIFICATIONS";
        // Initially notifications are on and nothing has been reviewed.
        assertEquals("{\"notifications\":true,\"reviewed\":false}", app.result("permissions_get", json()).toString());
        // Notifications on: only the flag is stored.
        app.result("permissions_review", json("request", true));
        assertNull(activity.getLastRequestedPermission());
        assertNull(activity.getNextStartedActivity());
        assertTrue(app.result("permissions_get", json()).getBoolean("reviewed"));

        // With notifications off, request false records the review only; request true asks for the
        // permission because it is not yet granted.
        shadowOf(app.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        app.result("permissions_review", json("request", false));
        assertNull(activity.getLastRequestedPermission());
        app.result("permissions_review", json("request", true));
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(post, request.requestedPermissions[0]);
        // Clears started activities so the next read sees only the settings intent.
        activity.clearNextStartedActivities();

        // Granted but switched off: the app's notification settings.
        shadowOf(app.activity.getApplication()).grantPermissions(post);
        // Once the permission is granted but notifications stay off, a review opens settings
        // instead of asking again.
        app.result("permissions_review", json("request", true));
        Intent settings = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The intent names the app's own package, so it opens that app's notification settings.
        assertEquals("com.valbeza.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("{\"notifications\":false,\"reviewed\":true}", app.result("permissions_get", json()).toString());

        // The helper reflects grant state only: the granted permission is true, the camera is
        // false, and any ungranted entry makes hasAllPermissions false.
        assertTrue(PermissionHelper.hasPermission(app.activity, post));
        assertFalse(PermissionHelper.hasPermission(app.activity, "android.permission.CAMERA"));
        assertTrue(PermissionHelper.hasAllPermissions(app.activity, new String[] {post}));
        assertFalse(PermissionHelper.hasAllPermissions(app.activity, new String[] {post, "android.permission.CAMERA"}));
    }
}
