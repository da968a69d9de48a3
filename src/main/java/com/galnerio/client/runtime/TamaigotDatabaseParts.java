/*
 * Stores a database of string key/value records either as one flat JSON array file or as a sibling
 * parts directory of content-addressed chunks described by a manifest. readHead picks which form
 * is on disk. readRecords rebuilds and verifies every record chunk by chunk and reports a
 * revision, the SHA-256 of the current head bytes. writeRecords accepts a full replacement or a
 * change set only when the caller's revision matches, and stores chunks through the pack writer.
 * It then hands the new manifest to callback as head.json after the old one as previous.json, and
 * deletes hash-named files that neither manifest references. parseManifest applies the same limits
 * to every manifest read or written.
 */
package com.galnerio.client.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TamaigotDatabaseParts {
 /**
  * Receives each target file with its bytes (previous.json, head.json) and is also handed to the
  * pack writer.
  */
 public final Function2<? super File, ? super byte[], Unit> callback;
 /**
  * Bytes per part; a 70000-byte record splits into parts of 32768, 32768 and 4464 bytes.
  */
 public final int chunkSize;
 public final File file;
 public final File headFile;
 /**
  * Sixty-four lowercase hex characters, the form required of record hashes, part names, pack names
  * and deletable file base names.
  */
 public final Pattern hashPattern;
 /**
  * Caps the manifest size, each record's size and the sum of all record sizes at 201326592 bytes.
  */
 public final int maxBytes;
 public final File partsDirectory;
 /**
  * Holds the head replaced by the last write; readHead refuses a directory that has this file but
  * no head.json.
  */
 public final File previousFile;
 public final String schemaV1;
 public final String schemaV2;

 public TamaigotDatabaseParts(File file, Function2<? super File, ? super byte[], Unit> function2) {
  this.file = file;
  this.callback = function2;
  File parentFile = file.getParentFile();
  String name = file.getName();
  // strip a trailing ".json" before adding ".parts"
  if (name.endsWith(".json")) {
   name = name.substring(0, name.length() - ".json".length());
  }
  // For example, "db.json" gives "db.parts" and "db.txt" gives "db.txt.parts".
  this.partsDirectory = new File(parentFile, name.concat(".parts"));
  this.headFile = new File(this.partsDirectory, "head.json");
  this.previousFile = new File(this.partsDirectory, "previous.json");
  this.schemaV2 = "galnerio.tamaigot.database.parts.v2";
  this.schemaV1 = "galnerio.tamaigot.database.parts.v1";
  this.chunkSize = 32768;
  this.maxBytes = 201326592;
  this.hashPattern = Pattern.compile("^[0-9a-f]{64}$");
 }

 /** Adds the names of the part or pack files that the given manifest refers to. */
 public static final void collectReferencedFiles(LinkedHashSet fileNames, TamaigotDatabaseParts parts, JSONObject manifest) throws JSONException {
  JSONArray records = manifest.getJSONArray("records");
  int length = records.length();
  for (int i = 0; i < length; i++) {
   JSONArray recordParts = records.getJSONObject(i).getJSONArray("parts");
   int partCount = recordParts.length();
   for (int k = 0; k < partCount; k++) {
    String string = recordParts.getString(k);
    if (Objects.equals(manifest.getString("schema"), parts.schemaV2)) {
     string = manifest.getJSONObject("locations").getJSONObject(string).getString("pack") + ".pack";
    } else {
     string = string + ".part";
    }
    fileNames.add(string);
   }
  }
 }

 public final JSONObject parseManifest(byte[] bytes) throws JSONException {
  if (bytes.length > this.maxBytes) {
   throw new TamaigotNotDatabase();
  }
  JSONObject manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
  JSONArray records = manifest.optJSONArray("records");
  // Only the two known schemas pass, and a manifest holds at most 65536 records.
  if (records == null || !Arrays.asList(this.schemaV2, this.schemaV1).contains(manifest.optString("schema")) || records.length() > 65536) {
   throw new TamaigotNotDatabase();
  }
  Set<String> keys = new LinkedHashSet<>();
  int length = records.length();
  long total = 0;
  for (int i = 0; i < length; i++) {
   JSONObject record = records.optJSONObject(i);
   if (record == null) {
    throw new TamaigotNotDatabase();
   }
   String key = record.optString("key");
   int size = record.optInt("bytes", -1);
   JSONArray parts = record.optJSONArray("parts");
   if (parts == null) {
    throw new TamaigotNotDatabase();
   }
   // Keys must carry the storage prefix, stay within 4096 characters and appear only once, and
   // each size must be 1 to maxBytes.
   if (!key.startsWith("galnerio.storage.v2:") || key.length() > 4096 || !keys.add(key) || size < 1 || size > this.maxBytes) {
    throw new TamaigotNotDatabase();
   }
   String hash = record.optString("hash");
   // one part per started chunk
   if (!this.hashPattern.matcher(hash).matches() || parts.length() != ((size + this.chunkSize) - 1) / this.chunkSize) {
    throw new TamaigotNotDatabase();
   }
   // The total is a long so that summing up to 65536 large records cannot wrap before the maxBytes
   // check.
   total += size;
   if (total > this.maxBytes) {
    throw new TamaigotNotDatabase();
   }
   int partCount = parts.length();
   int k = 0;
   while (k < partCount) {
    Object part = parts.opt(k);
    if (!(part instanceof String)) {
     throw new TamaigotNotDatabase();
    }
    String partHash = (String) part;
    if (!this.hashPattern.matcher(partHash).matches()) {
     throw new TamaigotNotDatabase();
    }
    if (Objects.equals(manifest.getString("schema"), this.schemaV2)) {
     JSONObject locations = manifest.optJSONObject("locations");
     JSONObject location = locations != null ? locations.optJSONObject(parts.getString(k)) : null;
     if (location == null) {
      throw new TamaigotNotDatabase();
     }
     // Only the last part may be short; for size 70000 and k = 2 it must be 70000 - 65536 = 4464
     // bytes.
     int expected = k == parts.length() + (-1) ? size - (this.chunkSize * k) : this.chunkSize;
     int offset = location.optInt("offset", -1);
     String pack = location.optString("pack");
     // The chunk must lie inside a pack of at most 4194304 bytes, the cap readRecords also applies
     // to pack files; comparing against 4194304 - expected avoids adding offset and expected.
     if (!this.hashPattern.matcher(pack).matches() || location.optInt("bytes", -1) != expected || offset < 0 || offset > 4194304 - expected) {
      throw new TamaigotNotDatabase();
     }
    }
    k++;
   }
  }
  return manifest;
 }

 /**
  * Returns a JSON object whose only field, revision, is the hash of the new head, ready for the
  * next write.
  */
 public final String writeRecords(JSONObject request) throws IOException, NoSuchAlgorithmException, JSONException {
  JSONArray records = request.optJSONArray("records");
  JSONArray changes = request.optJSONArray("changes");
  // exactly one of "records" and "changes"; "removed" only goes with "changes"
  if ((records == null && changes == null) || ((records != null && changes != null) || (changes == null && request.has("removed")))) {
   throw new TamaigotNotDatabase();
  }
  if (records == null) {
   records = changes;
  }
  Set<String> writtenKeys = new LinkedHashSet<>();
  int length = records.length();
  for (int i = 0; i < length; i++) {
   JSONArray entry = records.optJSONArray(i);
   if (entry == null) {
    throw new TamaigotNotDatabase();
   }
   String key = entry.optString(0);
   // Each entry must be a two-element array of a key string and a value string.
   if (entry.length() != 2 || !(entry.opt(0) instanceof String) || !(entry.opt(1) instanceof String)) {
    throw new TamaigotNotDatabase();
   }
   if (!key.startsWith("galnerio.storage.v2:")) {
    throw new TamaigotNotDatabase();
   }
   String value = entry.optString(1);
   // An empty value or a key repeated within the request rejects the whole request.
   if (value.length() == 0 || !writtenKeys.add(key)) {
    throw new TamaigotNotDatabase();
   }
  }
  Set<String> removedKeys = new LinkedHashSet<>();
  JSONArray removed;
  if (request.has("removed")) {
   removed = request.optJSONArray("removed");
   if (removed == null) {
    throw new TamaigotNotDatabase();
   }
  } else {
   removed = new JSONArray();
  }
  int removedCount = removed.length();
  for (int i = 0; i < removedCount; i++) {
   Object item = removed.opt(i);
   // A removed key may not also be written and may not be listed twice.
   if (!(item instanceof String) || !((String) item).startsWith("galnerio.storage.v2:") || writtenKeys.contains(item) || !removedKeys.add((String) item)) {
    throw new TamaigotNotDatabase();
   }
  }
  Pair<byte[], Boolean> head = readHead();
  byte[] current = head.getFirst();
  boolean partitioned = head.getSecond();
  String revision = "";
  if (current != null) {
   String hash = GalnerioTamaigotDatabasePackKt.sha256Hex(current);
   if (hash != null) {
    revision = hash;
   }
  }
  // A missing revision reads as the empty string, which matches only when no database exists yet;
  // any other mismatch means another write replaced the head since the caller's read.
  if (!revision.equals(request.optString("revision"))) {
   throw new TamaigotDatabaseConflict("database generation changed");
  }
  JSONObject manifest = partitioned ? parseManifest(current) : null;
  JSONObject locations;
  // A v2 manifest's locations are passed to the writer, so it starts from the existing part
  // placements; v1 and flat data start with none.
  if (Objects.equals(manifest != null ? manifest.optString("schema") : null, this.schemaV2)) {
   locations = manifest.optJSONObject("locations");
   if (locations == null) {
    locations = new JSONObject();
   }
  } else {
   locations = new JSONObject();
  }
  TamaigotDatabasePackWriter writer = new TamaigotDatabasePackWriter(this.partsDirectory, (Function2) this.callback, locations);
  LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
  // A v2 change set carries the stored records over unchanged, without rereading their chunks; a
  // full replacement starts from an empty map.
  if (Objects.equals(manifest != null ? manifest.optString("schema") : null, this.schemaV2)) {
   JSONArray previousRecords = manifest.getJSONArray("records");
   // only a change set keeps the records that are already stored
   if (changes != null) {
    int previousCount = previousRecords.length();
    for (int i = 0; i < previousCount; i++) {
     JSONObject record = previousRecords.getJSONObject(i);
     if (!removedKeys.contains(record.getString("key"))) {
      entries.put(record.getString("key"), record);
     }
    }
   }
  } else if (current != null && changes != null) {
   JSONArray previousRecords = partitioned ? new JSONObject(readRecords()).getJSONArray("records") : new JSONArray(new String(current, StandardCharsets.UTF_8));
   Set<String> previousKeys = new LinkedHashSet<>();
   int previousCount = previousRecords.length();
   for (int i = 0; i < previousCount; i++) {
    JSONArray entry = previousRecords.optJSONArray(i);
    if (entry == null) {
     throw new TamaigotNotDatabase();
    }
    if (entry.length() != 2 || !(entry.opt(0) instanceof String) || !(entry.opt(1) instanceof String)) {
     throw new TamaigotNotDatabase();
    }
    String key = entry.getString(0);
    if (!key.startsWith("galnerio.storage.v2:")) {
     throw new TamaigotNotDatabase();
    }
    String value = entry.getString(1);
    if (value.length() == 0 || !previousKeys.add(entry.getString(0))) {
     throw new TamaigotNotDatabase();
    }
    if (!removedKeys.contains(entry.getString(0))) {
     entries.put(entry.getString(0), writer.storeEntry(entry));
    }
   }
  }
  JSONObject newManifest;
  byte[] bytes;
  try {
   int recordCount = records.length();
   for (int i = 0; i < recordCount; i++) {
    JSONArray entry = records.getJSONArray(i);
    // A key already in the map is overwritten but keeps its original position; new keys are
    // appended in request order.
    entries.put(entry.getString(0), writer.storeEntry(entry));
   }
   JSONArray recordList = new JSONArray();
   for (JSONObject record : entries.values()) {
    recordList.put(record);
   }
   writer.flushPack();
   JSONObject usedLocations = new JSONObject();
   for (JSONObject record : entries.values()) {
    JSONArray parts = record.getJSONArray("parts");
    int partCount = parts.length();
    for (int k = 0; k < partCount; k++) {
     // usedLocations keeps only entries for parts still referenced, so locations of dropped
     // records leave the manifest.
     usedLocations.put(parts.getString(k), locations.getJSONObject(parts.getString(k)));
    }
   }
   newManifest = new JSONObject().put("schema", this.schemaV2).put("records", recordList).put("locations", usedLocations);
   bytes = newManifest.toString().getBytes(StandardCharsets.UTF_8);
   // The new manifest meets the same limits as a read before any head is written; a total above
   // maxBytes fails here and leaves the stored database unchanged.
   parseManifest(bytes);
  } catch (Throwable error) {
   // Packs written for a database that had no head would leave the parts directory without one,
   // which every later read refuses; a first write that fails leaves nothing behind.
   if (current == null) {
    FilesKt.deleteRecursively(this.partsDirectory);
   }
   throw error;
  }
  // The old head is passed on as previous.json before the new head, so the cleanup below can keep
  // files the old manifest still needs.
  if (partitioned) {
   this.callback.invoke(this.previousFile, current);
  }
  this.callback.invoke(this.headFile, bytes);
  LinkedHashSet<String> referenced = new LinkedHashSet<>();
  // The new manifest's files are always kept, whether or not a previous manifest exists.
  collectReferencedFiles(referenced, this, newManifest);
  cleanup:
  {
   // When there is no previous.json, only files named by the new manifest are kept.
   if (this.previousFile.exists()) {
    JSONObject previousManifest;
    try {
     previousManifest = parseManifest(FilesKt.readBytes(this.previousFile));
    } catch (Throwable error) {
     previousManifest = null;
    }
    // without a readable previous manifest no file is safe to delete
    if (previousManifest == null) {
     break cleanup;
    }
    collectReferencedFiles(referenced, this, previousManifest);
   }
   try {
    File[] files = this.partsDirectory.listFiles();
    if (files != null) {
     for (File partFile : files) {
      if (partFile.isFile()) {
       List<String> extensions = Arrays.asList("part", "pack");
       String name = partFile.getName();
       int dot = name.lastIndexOf('.');
       String extension = dot == -1 ? "" : name.substring(dot + 1);
       if (extensions.contains(extension)) {
        String baseName = partFile.getName();
        int lastDot = baseName.lastIndexOf(".");
        if (lastDot != -1) {
         baseName = baseName.substring(0, lastDot);
        }
        // Only files named as a 64-hex hash with a part or pack extension are candidates, so
        // head.json, previous.json and any other names are never deleted.
        if (this.hashPattern.matcher(baseName).matches() && !referenced.contains(partFile.getName())) {
         partFile.delete();
        }
       }
      }
     }
    }
   } catch (Throwable error) {
    // removing unreferenced files is best effort
   }
  }
  // The revision is the hash of exactly the bytes handed over as head.json, the same value
  // readRecords will report next.
  return new JSONObject().put("revision", GalnerioTamaigotDatabasePackKt.sha256Hex(bytes)).toString();
 }

 /** Returns the stored bytes and whether they are a parts manifest. */
 public final Pair<byte[], Boolean> readHead() throws IOException {
  // head.json takes precedence over the flat file when both exist.
  if (this.headFile.exists()) {
   return new Pair<>(FilesKt.readBytes(this.headFile), Boolean.TRUE);
  }
  if (this.previousFile.exists()) {
   throw new TamaigotNotDatabase();
  }
  if (this.file.exists()) {
   return new Pair<>(FilesKt.readBytes(this.file), Boolean.FALSE);
  }
  // An empty parts directory counts as no database; a non-empty one without head.json, or one that
  // cannot be listed, is refused.
  if (this.partsDirectory.exists()) {
   File[] listFiles = this.partsDirectory.listFiles();
   if (listFiles == null || listFiles.length != 0) {
    throw new TamaigotNotDatabase();
   }
  }
  // The null bytes mean no database exists, so callers report an empty revision and no records.
  return new Pair<>(null, Boolean.FALSE);
 }

 /**
  * Returns JSON holding the revision, the records as key/value string pairs, and write_mode
  * "changes".
  */
 public final String readRecords() throws IOException, NoSuchAlgorithmException, JSONException {
  Pair<byte[], Boolean> head = readHead();
  byte[] current = head.getFirst();
  boolean partitioned = head.getSecond();
  JSONArray records;
  if (current == null) {
   records = new JSONArray();
  } else if (!partitioned) {
   records = new JSONArray(new String(current, StandardCharsets.UTF_8));
  } else {
   JSONObject manifest = parseManifest(current);
   TamaigotDatabasePackReader reader = new TamaigotDatabasePackReader(this.partsDirectory, manifest);
   JSONArray manifestRecords = manifest.getJSONArray("records");
   records = new JSONArray();
   int length = manifestRecords.length();
   for (int i = 0; i < length; i++) {
    JSONObject record = manifestRecords.getJSONObject(i);
    JSONArray parts = record.getJSONArray("parts");
    ByteArrayOutputStream stream = new ByteArrayOutputStream(record.getInt("bytes"));
    int partCount = parts.length();
    for (int k = 0; k < partCount; k++) {
     String part = parts.getString(k);
     JSONObject readerManifest = reader.manifest;
     // The reader's manifest is the one parsed above, so the schema and locations come from the
     // same validated head.
     boolean legacy = Objects.equals(readerManifest.getString("schema"), "galnerio.tamaigot.database.parts.v1");
     File directory = reader.directory;
     byte[] chunk;
     if (legacy) {
      File partFile = new File(directory, part.concat(".part"));
      if (!partFile.isFile()) {
       throw new TamaigotNotDatabase();
      }
      chunk = FilesKt.readBytes(partFile);
     } else {
      JSONObject location = readerManifest.getJSONObject("locations").getJSONObject(part);
      String pack = location.getString("pack");
      // Pack bytes are cached by name, so each pack file is read and hashed at most once per call.
      LinkedHashMap packs = reader.entries;
      Object cached = packs.get(pack);
      if (cached == null) {
       File packFile = new File(directory, pack + ".pack");
       if (!packFile.isFile()) {
        throw new TamaigotNotDatabase();
       }
       byte[] packBytes = FilesKt.readBytes(packFile);
       // A pack's name must equal the SHA-256 of its contents, and it may not exceed 4194304
       // bytes.
       if (packBytes.length > 4194304 || !Objects.equals(GalnerioTamaigotDatabasePackKt.sha256Hex(packBytes), pack)) {
        throw new TamaigotNotDatabase();
       }
       packs.put(pack, packBytes);
       cached = packBytes;
      }
      byte[] packBytes = (byte[]) cached;
      int offset = location.getInt("offset");
      int size = location.getInt("bytes");
      // Written as offset > length - size, so a large offset plus size cannot overflow before the
      // comparison.
      if (offset < 0 || size < 1 || offset > packBytes.length - size) {
       throw new TamaigotNotDatabase();
      }
      chunk = Arrays.copyOfRange(packBytes, offset, size + offset);
     }
     // every part but the last holds a full chunk
     int expected = this.chunkSize;
     if (k == parts.length() - 1) {
      expected = record.getInt("bytes") - expected * k;
     }
     // Parts are content-addressed: each chunk must hash to its own name and have the length that
     // parseManifest's chunk rule implies.
     if (chunk.length != expected || !Objects.equals(GalnerioTamaigotDatabasePackKt.sha256Hex(chunk), part)) {
      throw new TamaigotNotDatabase();
     }
     stream.write(chunk);
    }
    byte[] data = stream.toByteArray();
    // The reassembled bytes must also match the record's whole-value hash before they are decoded
    // as UTF-8.
    if (!Objects.equals(GalnerioTamaigotDatabasePackKt.sha256Hex(data), record.getString("hash"))) {
     throw new TamaigotNotDatabase();
    }
    records.put(new JSONArray().put(record.getString("key")).put(new String(data, StandardCharsets.UTF_8)));
   }
  }
  JSONObject result = new JSONObject();
  // With no database the revision is the empty string, which is what a first write must present.
  String revision = "";
  if (current != null) {
   String hash = GalnerioTamaigotDatabasePackKt.sha256Hex(current);
   if (hash != null) {
    revision = hash;
   }
  }
  return result.put("revision", revision).put("records", records).put("write_mode", "changes").toString();
 }
}
