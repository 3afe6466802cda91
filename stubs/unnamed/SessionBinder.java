// Stand-in for the Play services Cast framework (not served here): a session's binder interface.
package unnamed;

/**
 * The session's remote interface; calls reach it through {@link SessionBinderProxy}.
 */
public interface SessionBinder {
}
