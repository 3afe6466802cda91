// Stand-in for the Play services Cast framework (not served here): one progress tick.
package unnamed;

/**
 * Tells the ticker's listeners the client's position and duration, then comes back after the
 * interval while the ticker runs.
 */
public final class TickTask implements Runnable {
	public final ProgressTicker ticker;

	public TickTask(ProgressTicker ticker) {
		this.ticker = ticker;
	}

	@Override
	public void run() {
		MediaClient client = ticker.client;
		for (ProgressWatcher listener : ticker.listeners) {
			listener.onProgressUpdated(client.getPosition(), client.getDuration());
		}
		if (ticker.running) {
			client.handler.postDelayed(this, ticker.interval);
		}
	}
}
