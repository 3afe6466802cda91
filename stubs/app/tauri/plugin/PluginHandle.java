// Stand-in for Tauri's Android plugin handle (app.tauri.plugin.PluginHandle in Tauri's Android
// library, which is not served here). No plugin is loaded in this project, so none is made.
package app.tauri.plugin;

/**
 * One loaded Tauri plugin as the plugin manager keeps it. The activity walks them on each
 * lifecycle callback; the app uses no member of its own.
 */
public final class PluginHandle {
}
