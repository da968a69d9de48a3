package com.galnerio.client.runtime;

import android.text.TextUtils;

/** Builds log tags under the {@code "Tauri"} prefix. */
public final class Logger {
  /** Tag-composition helpers. */
  public static final class Companion {
    /**
     * Builds a slash-delimited tag, or {@code "Tauri"} when no parts are given.
     */
    public static String buildTag(String... parts) {
      // Example: buildTag("Ipc", "x") gives "Tauri/Ipc/x".
      return parts.length == 0
          ? "Tauri"
          : "Tauri/" + TextUtils.join("/", parts);
    }
  }
}
