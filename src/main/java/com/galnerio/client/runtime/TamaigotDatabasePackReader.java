/*
 * Holds a pack directory and its manifest JSON, with an insertion-ordered entries map that starts
 * empty.
 */
package com.galnerio.client.runtime;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class TamaigotDatabasePackReader {

    public final File directory;

    public final JSONObject manifest;

    public final LinkedHashMap entries = new LinkedHashMap();

    public TamaigotDatabasePackReader(File directory, JSONObject manifest) {
        this.directory = directory;
        this.manifest = manifest;
    }
}
