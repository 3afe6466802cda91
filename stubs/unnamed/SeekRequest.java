// Stand-in for the Play services Cast framework (not served here): seek options.
package unnamed;

/**
 * Where to seek to, in milliseconds.
 */
public final class SeekRequest {
	public final long position;

	public SeekRequest(long position) {
		this.position = position;
	}
}
