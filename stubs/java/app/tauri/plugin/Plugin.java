/*
 * Stand-in for app.tauri.plugin.Plugin of the Tauri Android library (tauri-android), which has no
 * package served here: the base of a plugin, as PluginManager passes lifecycle steps to it.
 */
package app.tauri.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Each hook is optional: a plugin overrides the steps it acts on, and the others do nothing.
 */
public abstract class Plugin {
    public void onNewIntent(Intent intent) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRestart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
