/*
 * Plays a named haptic effect on the device vibrator and reports which path it took. playEffect
 * maps the name to a platform effect id, checks for a vibrator and the system haptic-feedback
 * setting, then picks a predefined effect or a short one-shot vibration. It tags the vibration
 * with touch or sonification usage depending on API level. The vibrator and the set of supported
 * effect ids are two values created in the constructor and read on each call.
 */
package com.valbeza.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.Map;
import java.util.Set;

import unnamed.LazyValue;
import unnamed.MapHelpers;
import unnamed.KeyValuePair;
import unnamed.HapticsLoader;
import unnamed.ErrorLog;

public final class NativeHaptics {
  public final Context context;
  public final LazyValue vibrator;
  public final LazyValue supportedEffects;

  /**
   * Only these four names are accepted by playEffect; any other name fails the lookup below.
   */
  public final Map effects = MapHelpers.mapOf(new KeyValuePair[] {
      new KeyValuePair("tick", VibrationEffect.EFFECT_TICK),
      new KeyValuePair("click", VibrationEffect.EFFECT_CLICK),
      new KeyValuePair("heavy-click", VibrationEffect.EFFECT_HEAVY_CLICK),
      new KeyValuePair("double-click", VibrationEffect.EFFECT_DOUBLE_CLICK)});

  public NativeHaptics(Context context) {
    this.context = context;
    this.vibrator = new LazyValue(new HapticsLoader(this, 0));
    this.supportedEffects = new LazyValue(new HapticsLoader(this, 1));
  }

  public final String playEffect(String effectName) {
    Integer effectId = (Integer) effects.get(effectName);
    if (effectId == null) {
      // Unknown names go to ErrorLog.argumentError; if that returns, the caller gets null instead
      // of a status string.
      ErrorLog.argumentError("Unsupported haptic effect");
      return null;
    }

    // A missing vibrator yields "unavailable" before the settings check runs.
    Vibrator vibrator = (Vibrator) this.vibrator.getValue();
    if (vibrator == null || !vibrator.hasVibrator()) {
      return "unavailable";
    }

    // A missing setting reads as 1 (enabled), so only an explicit 0 returns "disabled"; neither
    // early return vibrates.
    if (Settings.System.getInt(context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 0) {
      return "disabled";
    }

    // Falls back to a plain click, then to a one-shot vibration, when the effect is not supported.
    Set supportedEffects = (Set) this.supportedEffects.getValue();
    Integer supportedEffect = supportedEffects.contains(effectId)
        ? effectId
        : supportedEffects.contains(VibrationEffect.EFFECT_CLICK)
            ? VibrationEffect.EFFECT_CLICK
            : null;
    // Predefined effects need API 29 (Q); below that the 20 ms one-shot at default amplitude is
    // built instead.
    VibrationEffect vibrationEffect = (supportedEffect != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        ? VibrationEffect.createPredefined(supportedEffect)
        : VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE);

    // API 33 and later take VibrationAttributes with touch usage; older releases take
    // AudioAttributes marked as sonification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      vibrator.vibrate(
          vibrationEffect,
          new VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_TOUCH).build());
    } else {
      vibrator.vibrate(
          vibrationEffect,
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build());
    }

    // Example: "double-click" unsupported but click supported picks EFFECT_CLICK and returns
    // "haptic"; neither supported returns "vibration".
    return supportedEffect != null ? "haptic" : "vibration";
  }
}
