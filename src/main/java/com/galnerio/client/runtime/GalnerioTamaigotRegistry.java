/*
 * Holds one process-wide volatile flag, read and written without locking.
 */
package com.galnerio.client.runtime;

public final class GalnerioTamaigotRegistry {
  public static volatile boolean enabled;
}
