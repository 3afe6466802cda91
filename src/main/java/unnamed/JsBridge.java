/*
 * Reads activity.shell again on every emit instead of holding a shell, so a replacement shell gets
 * later events and a disposed one gets none; nothing is buffered for a later shell.
 */
package unnamed;

import com.valbeza.app.MainActivity;
import com.valbeza.app.YnShell;

import org.json.JSONObject;

/**
 * NativeCast's way to the page: sends an event through the activity's current shell. With no shell
 * attached (before the web view, or after the shell is disposed) the event is dropped.
 */
public final class JsBridge {
	public final MainActivity activity;

	public JsBridge(MainActivity activity) {
		this.activity = activity;
	}

	public void emit(String event, JSONObject payload) {
		YnShell shell = activity.shell;
		if (shell != null) {
			shell.sendEvent(event, payload);
		}
	}
}
