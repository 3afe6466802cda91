// Stand-in for the Play services Cast framework (not served here): a session provider.
package unnamed;

/**
 * Makes sessions of one kind; an options provider may offer extra ones besides Cast's.
 */
public abstract class CastSessionProvider {
}
