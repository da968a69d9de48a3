package com.galnerio.client.runtime;

/**
 * Declares no members, so implementing it requires nothing.
 */
public interface TamaigotSealer {
}
