/*
 * Filters files by name: kind 0 accepts in-progress write markers, and any other kind accepts
 * names ending in ".json".
 */
package com.galnerio.client.runtime;

import java.io.File;
import java.io.FileFilter;

public final class TamaigotFileFilter implements FileFilter {
   public final int kind;

   public TamaigotFileFilter(int kind) {
      this.kind = kind;
   }

   @Override
   public final boolean accept(File file) {
      int kind = this.kind;
      boolean accepted;
      // Matching is case-sensitive, so "a.JSON" is rejected.
      if(kind != 0) {
         String name = file.getName();
         accepted = name.endsWith(".json");
      } else {
         // In-progress writes carry a ".writing-" marker in their names.
         String name = file.getName();
         accepted = name.startsWith(".writing-");
      }

      return accepted;
   }
}
