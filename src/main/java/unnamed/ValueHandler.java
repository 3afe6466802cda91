/*
 * Declares a single-method callback over Object, so callers cast both the argument and the result.
 */
package unnamed;

/**
 * A one-argument callback that answers a value: a captured bitmap (or null) for a pixel copy, or
 * an animation fraction for a back animation step.
 */
public interface ValueHandler {
    Object invoke(Object value);
}
