/*
 * Unchecked error thrown when JSON fails the core-document checks.
 */
package com.galnerio.client.runtime;

public final class TamaigotNotCore extends IllegalArgumentException {
   public TamaigotNotCore() {
      super("not a Tamaigot core");
   }
}
