// Stand-in for Tauri's Android plugin manager (app.tauri.plugin.PluginManager in Tauri's Android
// library, which is not served here). It keeps the live activities and the loaded plugins.
package app.tauri.plugin;

import android.content.Intent;

import com.valbeza.app.TauriActivity;

import java.util.LinkedHashMap;

import unnamed.ActivityHost;

/**
 * The process-wide plugin manager ({@link #INSTANCE}). It holds every live Tauri activity in
 * {@link #activities} (with the intent it was created with, which plugins read when they load), the
 * one plugins act on in {@link #activity}, and the loaded plugins by name in {@link #plugins}. The
 * activity removes itself from {@link #activities} and picks the next {@link #activity} when it is
 * destroyed.
 */
public final class PluginManager {
    public static final PluginManager INSTANCE = new PluginManager();

    /** The live activities, in creation order, each with the intent it was created with. */
    public static final LinkedHashMap<ActivityHost, Intent> activities = new LinkedHashMap<>();

    /** The activity plugins act on: the one created last that is still alive, or null. */
    public static ActivityHost activity;

    /** The loaded plugins by name (none in this project). */
    public static final LinkedHashMap<String, PluginHandle> plugins = new LinkedHashMap<>();

    private PluginManager() {
    }

    /** Takes a newly created activity: it joins {@link #activities} and becomes {@link #activity}. */
    public static void onActivityCreate(TauriActivity created) {
        activities.put(created, created.getIntent());
        activity = created;
    }
}
