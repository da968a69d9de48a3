/*
 * Stand-in for app.tauri.plugin.PluginManager of the Tauri Android library (tauri-android), which
 * has no package served here. Only what this app needs: TauriActivity's lifecycle forwarding, and
 * load, by which the native core (reaching the manager through TauriActivity.getPluginManager())
 * registers a plugin. The activity type is ComponentActivity, the activity base this app builds on.
 */
package app.tauri.plugin;

import android.content.Intent;
import android.content.res.Configuration;

import androidx.activity.ComponentActivity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Keeps the loaded plugins by name and the activities they may act on, and passes each lifecycle
 * step on to every plugin.
 */
public final class PluginManager {
    /**
     * A single shared instance here, while in Tauri each activity creates its own PluginManager.
     */
    public static final PluginManager INSTANCE = new PluginManager();

    private final LinkedHashMap<String, PluginHandle> plugins = new LinkedHashMap<>();
    /** In creation order, so the earliest one still alive replaces a destroyed current one. */
    private final LinkedHashSet<ComponentActivity> activities = new LinkedHashSet<>();
    private ComponentActivity activity;

    private PluginManager() {
    }

    /** Registers plugin under name, replacing an earlier one of that name. */
    public void load(String name, Plugin plugin) {
        // Tauri's load also takes the web view and the plugin's config.
        this.plugins.put(name, new PluginHandle(plugin));
    }

    /** The activity plugins act on: the last one created, while it lives; null when none is left. */
    public ComponentActivity getActivity() {
        return this.activity;
    }

    public void onCreate(ComponentActivity activity) {
        this.activities.add(activity);
        this.activity = activity;
    }

    public void onDestroy(ComponentActivity activity) {
        for (PluginHandle handle : this.plugins.values()) {
            handle.instance.onDestroy();
        }
        this.activities.remove(activity);
        if (this.activity == activity) {
            Iterator<ComponentActivity> remaining = this.activities.iterator();
            this.activity = remaining.hasNext() ? remaining.next() : null;
        }
    }

    public void onNewIntent(Intent intent) {
        for (PluginHandle handle : this.plugins.values()) {
            handle.instance.onNewIntent(intent);
        }
    }

    public void onPause() {
        for (PluginHandle handle : this.plugins.values()) {
            handle.instance.onPause();
        }
    }

    public void onResume() {
        for (PluginHandle handle : this.plugins.values()) {
            handle.instance.onResume();
        }
    }

    public void onRestart() {
        for (PluginHandle handle : this.plugins.values()) {
            handle.instance.onRestart();
        }
    }

    public void onStop() {
        for (PluginHandle handle : this.plugins.values()) {
            handle.instance.onStop();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (PluginHandle handle : this.plugins.values()) {
            handle.instance.onConfigurationChanged(newConfig);
        }
    }
}
