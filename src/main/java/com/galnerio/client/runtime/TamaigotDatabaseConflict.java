/*
 * An IllegalStateException that carries only the given message.
 */
package com.galnerio.client.runtime;

public final class TamaigotDatabaseConflict extends IllegalStateException {
    public TamaigotDatabaseConflict(String message) {
        super(message);
    }
}
