// Stand-in for the Play services Cast framework (not served here): a volume or playback rate
// request.
package unnamed;

/**
 * Sets the stream volume (which 0) or the playback rate (which 1).
 */
public final class LevelCall extends ClientCall {
	public final double value;

	public final int which;

	public LevelCall(MediaClient client, double value, int which) {
		super(client);
		this.value = value;
		this.which = which;
	}

	@Override
	public int apply() {
		if (which == 0) {
			client.status.volume = value;
		} else {
			client.holdPosition();
			client.status.rate = value;
		}
		return 0;
	}
}
