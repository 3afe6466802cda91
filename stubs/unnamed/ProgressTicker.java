// Stand-in for the Play services Cast framework (not served here): a media client's progress
// ticker.
package unnamed;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Every 500 ms while running, tells its progress listeners the position and duration.
 */
public final class ProgressTicker {
	public final MediaClient client;

	/**
	 * This stub fixes the interval at 500 ms, where the real client ticks at the interval a
	 * listener was added with.
	 */
	public final long interval = 500L;

	public final Set<ProgressWatcher> listeners = new CopyOnWriteArraySet<>();

	public final TickTask task = new TickTask(this);

	public boolean running;

	public ProgressTicker(MediaClient client) {
		this.client = client;
	}

	public void start() {
		client.handler.removeCallbacks(task);
		running = true;
		client.handler.postDelayed(task, interval);
	}

	public void stop() {
		client.handler.removeCallbacks(task);
		running = false;
	}
}
