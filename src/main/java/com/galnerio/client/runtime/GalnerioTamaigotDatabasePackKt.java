/*
 * Hashes raw bytes with SHA-256 and returns 64 lower-case hex characters. Any input, including an
 * empty array, gives this length, with no charset step.
 */
package com.galnerio.client.runtime;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GalnerioTamaigotDatabasePackKt {

    /** Lower-case hex SHA-256 of the raw bytes. */
    @NonNull
    public static final String sha256Hex(@NonNull byte[] raw) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] out = digest.digest(raw);
        StringBuilder value = new StringBuilder();
        // Negative bytes print as unsigned, e.g. -1 becomes "ff".
        for (byte b : out) value.append(String.format("%02x", b));
        return value.toString();
    }
}
