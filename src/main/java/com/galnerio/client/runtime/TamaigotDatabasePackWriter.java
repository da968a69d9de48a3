/*
 * Stores string values as content-addressed chunks packed into files named by a sha256Hex digest.
 * storeEntry splits a value's UTF-8 bytes into 32 KiB chunks, buffers only chunks not yet in the
 * manifest or the pending map, and returns an entry listing every chunk hash in order. flushPack
 * writes the buffer of at most 4 MiB as one pack and only then records each buffered chunk's pack
 * in the manifest, so a final flushPack is needed after the last storeEntry.
 */
package com.galnerio.client.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TamaigotDatabasePackWriter {

    public final File directory;

    public final Function2 fileWriter;

    public final JSONObject manifest;

    public ByteArrayOutputStream buffer;

    public final LinkedHashMap pendingEntries;

    public TamaigotDatabasePackWriter(File directory, Function2 function, JSONObject manifest) {
        this.directory = directory;
        this.fileWriter = function;
        this.manifest = manifest;
        this.buffer = new ByteArrayOutputStream();
        this.pendingEntries = new LinkedHashMap();
    }

    public final void flushPack() throws IOException, NoSuchAlgorithmException, JSONException {
        // An empty buffer writes no pack and leaves the manifest unchanged.
        if (this.buffer.size() == 0) {
            return;
        }
        byte[] byteArray = this.buffer.toByteArray();
        String packHash = GalnerioTamaigotDatabasePackKt.sha256Hex(byteArray);
        File file = new File(this.directory, packHash + ".pack");
        // A pack with the same name must hold identical bytes, so it is reused without writing;
        // any difference throws TamaigotNotDatabase before the manifest is touched.
        if (file.exists()) {
            if (!Arrays.equals(FilesKt.readBytes(file), byteArray)) {
                throw new TamaigotNotDatabase();
            }
        } else {
            this.fileWriter.invoke(file, byteArray);
        }
        for (Map.Entry entry : (Set<Map.Entry>) this.pendingEntries.entrySet()) {
            this.manifest.put((String) entry.getKey(), ((JSONObject) entry.getValue()).put("pack", packHash));
        }
        this.pendingEntries.clear();
        this.buffer = new ByteArrayOutputStream();
    }

    public final JSONObject storeEntry(JSONArray entry) throws IOException, NoSuchAlgorithmException, JSONException {
        String key = entry.getString(0);
        String value = entry.getString(1);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Keys over 4096 characters, empty values and values over 192 MiB are rejected. Example: a
        // 70000-byte value splits into chunks of 32768, 32768 and 4464 bytes.
        if (key.length() > 4096 || bytes.length == 0 || bytes.length > 201326592) {
            throw new TamaigotNotDatabase();
        }
        JSONArray parts = new JSONArray();
        for (int offset = 0; offset < bytes.length; offset += 32768) {
            byte[] chunkBytes = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 32768));
            String chunkHash = GalnerioTamaigotDatabasePackKt.sha256Hex(chunkBytes);
            if (!this.manifest.has(chunkHash) && !this.pendingEntries.containsKey(chunkHash)) {
                // Flushing first keeps each pack at or below 4 MiB.
                if (this.buffer.size() + chunkBytes.length > 4194304) {
                    flushPack();
                }
                // The offset is the chunk's position in the pack being built, taken before the
                // write.
                this.pendingEntries.put(chunkHash, new JSONObject().put("offset", this.buffer.size()).put("bytes", chunkBytes.length));
                this.buffer.write(chunkBytes);
            }
            parts.put(chunkHash);
        }
        JSONObject entryObject = new JSONObject().put("key", key).put("bytes", bytes.length).put("hash", GalnerioTamaigotDatabasePackKt.sha256Hex(bytes)).put("parts", parts);
        return entryObject;
    }
}
