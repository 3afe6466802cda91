/*
 * Turns a media action broadcast into a media_action event for the page, reading the shell's
 * playing flag at the moment the broadcast arrives. For example, with playing true the page
 * receives {action: pause}. Any error from building the JSON or sending the event propagates out
 * of onReceive.
 */
package com.valbeza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import unnamed.Intrinsics;

public final class MediaActionReceiver extends BroadcastReceiver {

    public final YnShell shell;

    public MediaActionReceiver(YnShell shell) {
        super();
        this.shell = shell;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // Other actions delivered to this receiver are ignored.
            if (Intrinsics.areEqual(intent.getAction(), "com.valbeza.app.MEDIA_ACTION")) {
                // Asks the page for the opposite of the current state: pause while playing, play
                // otherwise.
                shell.sendEvent("media_action", new JSONObject().put("action", shell.playing ? "pause" : "play"));
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
