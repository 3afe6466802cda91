// Stand-in for the Play services Cast framework (not served here): part of the Cast options.
package unnamed;

/**
 * Part of the Cast options: the media options (notification and controller settings; the app keeps the defaults).
 */
public final class CastMediaSettings {
}
