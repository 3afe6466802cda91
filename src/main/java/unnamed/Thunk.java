/*
 * Declares a no-argument callback with no result, which a lambda can implement.
 */
package unnamed;

/**
 * A callback without argument, such as the end callback of a back animation.
 */
public interface Thunk {
    void invoke();
}
