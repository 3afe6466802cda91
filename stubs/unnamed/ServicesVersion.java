// Stand-in for the Play services Cast framework (not served here): the Play services version it needs.
package unnamed;

/**
 * The lowest Play services version the Cast client library works with.
 */
public final class ServicesVersion {
	public static final int MIN_VERSION = 12451000;
}
