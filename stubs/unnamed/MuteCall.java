// Stand-in for the Play services Cast framework (not served here): a mute request.
package unnamed;

/**
 * Mutes or unmutes the stream.
 */
public final class MuteCall extends ClientCall {
	public final boolean muted;

	public MuteCall(MediaClient client, boolean muted) {
		super(client);
		this.muted = muted;
	}

	@Override
	public int apply() {
		client.status.muted = muted;
		return 0;
	}
}
