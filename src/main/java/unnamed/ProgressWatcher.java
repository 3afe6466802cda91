/*
 * Both arguments are ignored; every tick starts a full sendState, whatever values were reported.
 */
package unnamed;

import com.valbeza.app.NativeCast;

/**
 * NativeCast's progress listener: each tick re-sends the Cast state, so the page sees the position.
 */
public final class ProgressWatcher {
	public final NativeCast cast;

	public ProgressWatcher(NativeCast cast) {
		this.cast = cast;
	}

	public void onProgressUpdated(long progressMs, long durationMs) {
		cast.sendState();
	}
}
