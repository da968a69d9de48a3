/*
 * Stand-in for app.tauri.plugin.Plugin of the Tauri Android library (tauri-android), which has no
 * package served here: a loaded plugin, as PluginManager passes the activity's lifecycle steps to it.
 */
package app.tauri.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * An interface here, unlike Tauri's Plugin, which is an abstract class.
 */
public interface Plugin {
    void onNewIntent(Intent intent);

    void onPause();

    void onResume();

    void onRestart();

    void onStop();

    void onDestroy();

    void onConfigurationChanged(Configuration newConfig);
}
