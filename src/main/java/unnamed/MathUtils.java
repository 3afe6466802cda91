/*
 * Three overloads share one rule: cap at max first, then raise to min.
 */
package unnamed;

/**
 * Clamps a value into [min, max].
 */
public final class MathUtils {
    public static int clamp(int value, int min, int max) {
        // If min exceeds max, min wins: clamp(5, 10, 0) gives 10.
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
