// Stand-in for the Play services Cast framework (not served here): part of the Cast options.
package unnamed;

/**
 * Part of the Cast options: a group of options the app keeps at their defaults.
 */
public final class CastSubOptions {
}
