package com.galnerio.client.runtime;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;

/**
 * Each lifecycle override calls super first, then walks PluginManager.d.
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
      for (Object entry : PluginManager.d.values()) {
         PluginHandle handle = (PluginHandle) entry;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      PluginManager.c(this);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      for (Object entry : PluginManager.d.values()) {
         PluginHandle handle = (PluginHandle) entry;
      }
      // The map keeps insertion order, so the earliest remaining activity replaces this one in
      // PluginManager.c. That field becomes null when none remain.
      LinkedHashMap activities = PluginManager.b;
      activities.remove(this);
      if (Objects.equals(PluginManager.c, this)) {
         Set remaining = activities.keySet();
         // Fall back to the first activity still registered, if any.
         Iterator iterator = remaining.iterator();
         PluginManager.c = (h.i) (iterator.hasNext() ? iterator.next() : null);
      }
   }

   @Override
   public void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      for (Object entry : PluginManager.d.values()) {
         PluginHandle handle = (PluginHandle) entry;
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      // Each handle's b is only dereferenced here, which throws NullPointerException if b is null.
      // Nothing else is called on the handles.
      for (Object entry : PluginManager.d.values()) {
         ((PluginHandle) entry).b.getClass();
      }
   }

   @Override
   public final void onRestart() {
      super.onRestart();
      for (Object entry : PluginManager.d.values()) {
         ((PluginHandle) entry).b.getClass();
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      for (Object entry : PluginManager.d.values()) {
         ((PluginHandle) entry).b.getClass();
      }
   }

   @Override
   public final void onStop() {
      super.onStop();
      for (Object entry : PluginManager.d.values()) {
         ((PluginHandle) entry).b.getClass();
      }
   }
}
