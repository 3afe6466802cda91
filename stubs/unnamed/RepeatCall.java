// Stand-in for the Play services Cast framework (not served here): a repeat mode request.
package unnamed;

/**
 * Sets the repeat mode: 0 off, 2 repeat the item.
 */
public final class RepeatCall extends ClientCall {
	public final int repeatMode;

	public RepeatCall(MediaClient client, int repeatMode) {
		super(client);
		this.repeatMode = repeatMode;
	}

	@Override
	public int apply() {
		client.status.repeatMode = repeatMode;
		return 0;
	}
}
