// Stand-in for the Play services Cast framework (not served here): a pause or play request.
package unnamed;

/**
 * action 3 pauses, 4 plays. The flag belongs to requests merged into this class that the app does
 * not send; pause and play do not read it.
 */
public final class PlayPauseCall extends ClientCall {
	public final int action;

	public final boolean flag;

	public PlayPauseCall(MediaClient client, int action, boolean flag) {
		super(client);
		this.action = action;
		this.flag = flag;
	}

	@Override
	public int apply() {
		client.holdPosition();
		client.status.playerState = action == 4 ? 2 : 3;
		return 0;
	}
}
