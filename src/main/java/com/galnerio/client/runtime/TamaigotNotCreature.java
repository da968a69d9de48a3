/*
 * Unchecked error thrown when a memory or archive manifest fails its checks.
 */
package com.galnerio.client.runtime;

public final class TamaigotNotCreature extends IllegalArgumentException {
   public TamaigotNotCreature() {
      super("not a Tamaigot memory");
   }
}
