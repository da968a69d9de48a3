package com.galnerio.client.runtime;

/**
 * Seals and opens the house's secrets at rest (the device seed); the overlay service backs it with
 * GalnerioKeyStore.
 */
public interface TamaigotSealer {
    byte[] seal(byte[] plain);

    byte[] open(byte[] sealed);
}
