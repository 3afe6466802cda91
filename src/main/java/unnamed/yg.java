package unnamed;

/**
 * A lifecycle observer (like androidx.lifecycle's DefaultLifecycleObserver), told by its owner
 * {@link fx} of each lifecycle event: f created, a started, b resumed, c paused, d stopped,
 * e destroyed.
 */
public interface yg {
    /** Started. */
    void a(fx owner);

    /** Resumed. */
    void b(fx owner);

    /** Paused. */
    void c(fx owner);

    /** Stopped. */
    void d(fx owner);

    /** Destroyed. */
    void e(fx owner);

    /** Created. */
    void f(fx owner);
}
