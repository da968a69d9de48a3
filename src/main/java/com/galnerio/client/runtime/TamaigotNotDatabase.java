/*
 * Unchecked error thrown when a database identifier fails the name pattern.
 */
package com.galnerio.client.runtime;

public final class TamaigotNotDatabase extends IllegalArgumentException {
   public TamaigotNotDatabase() {
      super("not an encrypted Galnerio database");
   }
}
