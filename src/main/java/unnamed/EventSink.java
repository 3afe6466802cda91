/*
 * Fixes the event name so that gesture code passes only the payload; the shell's sendEvent does
 * the sending.
 */
package unnamed;

import com.valbeza.app.YnShell;

import org.json.JSONObject;

/**
 * Sends the web back gesture's events to the page as {@code back_gesture} events.
 */
public final class EventSink {
    public final YnShell shell;

    public EventSink(YnShell shell) {
        this.shell = shell;
    }

    public final void send(JSONObject payload) {
        shell.sendEvent("back_gesture", payload);
    }
}
