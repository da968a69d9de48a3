package com.galnerio.client.runtime;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginManager;

/**
 * Each lifecycle override calls super first, then passes the step on to the plugins.
 */
public abstract class TauriActivity extends WryActivity {
   public final PluginManager getPluginManager() {
      return PluginManager.INSTANCE;
   }

   @Override
   public final boolean isWryFeatureEnabled() {
      // final, so no subclass can turn Wry features back on.
      return false;
   }

   @Override
   public final void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      PluginManager.INSTANCE.onConfigurationChanged(newConfig);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      PluginManager.INSTANCE.onCreate(this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // The earliest activity still registered replaces this one as the plugins' activity, or
      // none when none remain.
      PluginManager.INSTANCE.onDestroy(this);
   }

   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      PluginManager.INSTANCE.onNewIntent(intent);
   }

   @Override
   public void onPause() {
      super.onPause();
      PluginManager.INSTANCE.onPause();
   }

   @Override
   public final void onRestart() {
      super.onRestart();
      PluginManager.INSTANCE.onRestart();
   }

   @Override
   public void onResume() {
      super.onResume();
      PluginManager.INSTANCE.onResume();
   }

   @Override
   public final void onStop() {
      super.onStop();
      PluginManager.INSTANCE.onStop();
   }
}
