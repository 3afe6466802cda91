// Stand-in for the Play services Cast framework (not served here): the Cast device's media status.
package unnamed;

/**
 * The player on the Cast device. playerState: 1 idle, 2 playing, 3 paused, 4 buffering, 5 loading;
 * idleReason 1 means finished. The position is the one held at {@code since} (elapsed realtime);
 * while playing it moves on at {@code rate}.
 */
public final class PlaybackStatus {
	public int playerState;
	public int idleReason;
	public double volume = 1.0;
	public boolean muted;
	public double rate = 1.0;
	public long position;
	public long since;
	public int repeatMode;
	public long[] activeTrackIds = new long[0];
}
