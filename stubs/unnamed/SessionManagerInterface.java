// Stand-in for the Play services Cast framework (not served here): the session manager's binder
// interface.
package unnamed;

/**
 * The session manager's remote interface; calls reach it through {@link SessionTracker#binder}.
 */
public interface SessionManagerInterface {
}
