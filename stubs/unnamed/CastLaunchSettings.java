// Stand-in for the Play services Cast framework (not served here): part of the Cast options.
package unnamed;

/**
 * Part of the Cast options: the receiver launch options (the app keeps the defaults).
 */
public final class CastLaunchSettings {
}
