/*
 * Supplies NativeHaptics' two lazy values. Building the effect set reads the vibrator value first,
 * so building it also builds the vibrator if needed.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.valbeza.app.NativeHaptics;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Builds NativeHaptics' lazy values: kind 0 the device's default vibrator (null when there is
 * none), kind 1 the set of its predefined effect ids the vibrator reports as supported (empty
 * below API 30, where support cannot be asked).
 */
public final class HapticsLoader implements Supplier<Object> {
    public final NativeHaptics haptics;
    public final int kind;

    public HapticsLoader(NativeHaptics haptics, int kind) {
        this.haptics = haptics;
        this.kind = kind;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0: {
                Context context = haptics.context;
                // From API 31 the default vibrator comes through VibratorManager; earlier levels
                // ask for the Vibrator service directly.
                if (Build.VERSION.SDK_INT >= 31) {
                    VibratorManager manager = context.getSystemService(VibratorManager.class);
                    // A missing manager gives null, which the effect set treats as no vibrator.
                    return manager != null ? manager.getDefaultVibrator() : null;
                }
                return context.getSystemService(Vibrator.class);
            }
            default /* case 1 */: {
                Vibrator vibrator = (Vibrator) haptics.vibrator.getValue();
                // areEffectsSupported exists only from API 30, so earlier levels report no
                // supported effects.
                if (vibrator == null || Build.VERSION.SDK_INT < 30) {
                    return Collections.emptySet();
                }
                // Only the map's values, the effect ids, are asked about; each Integer is unboxed
                // into the int array the platform call takes.
                Integer[] ids = (Integer[]) haptics.effects.values().toArray(new Integer[0]);
                int[] effects = new int[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    effects[i] = ids[i];
                }
                int[] support = vibrator.areEffectsSupported(effects);
                Set<Integer> supported = new LinkedHashSet<>();
                for (int i = 0; i < effects.length; i++) {
                    // support is index-aligned with effects, and only YES counts, so an unknown
                    // answer is treated as unsupported. For example, effects [a, b] with support
                    // [YES, UNKNOWN] give {a}, in the ids' original order.
                    if (support[i] == Vibrator.VIBRATION_EFFECT_SUPPORT_YES) {
                        supported.add(effects[i]);
                    }
                }
                return supported;
            }
        }
    }
}
