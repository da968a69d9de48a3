/*
 * Stand-in for app.tauri.plugin.PluginHandle of the Tauri Android library (tauri-android), which
 * has no package served here: the loaded plugin, as PluginManager keeps it.
 */
package app.tauri.plugin;

public final class PluginHandle {
    public final Plugin instance;

    public PluginHandle(Plugin instance) {
        this.instance = instance;
    }
}
