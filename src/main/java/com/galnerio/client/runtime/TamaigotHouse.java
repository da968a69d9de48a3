/*
 * Keeps a creature's files under a root directory in two trees: being (core.json, memory.json,
 * kept copies) and machine (ground.json territory, sealed device seed, databases, previous memory,
 * daily snapshots). writeCore and writeMemory check their JSON before they take the shared lock,
 * and each writer goes through writeAtomically, which stages the bytes in a temp file, syncs it
 * and renames it over the target. readSnapshot joins territory, memory and core into one JSON
 * string, and creates the territory on the first read. keep either stores a checked archive
 * manifest, after comparing its revisions against readDatabase, or files a memory copy under kept
 * and moves a matching core beside it.
 */
package com.galnerio.client.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TamaigotHouse {
   /**
    * One to 128 ASCII letters, digits, underscores or hyphens; a matching name is used directly as
    * a file name, so "abc-1" becomes "abc-1.json", while keptFileName hashes any other identity
    * and databaseFile rejects it.
    */
   public static final Pattern identifierPattern = Pattern.compile("^[A-Za-z0-9_-]{1,128}$");
   /**
    * The choices silenceFile accepts; it holds only "silence".
    */
   public static final Set<String> silenceChoices = Collections.singleton("silence");
   /**
    * Seals the device seed before it is written and opens it again when it is read back.
    */
   public final TamaigotSealer keystoreSealer;
   public final File beingDir;
   public final File machineDir;
   /**
    * Monitor held by the methods that read or change files, so that a multi-step update such as
    * writeMemory's backup and replace is not interleaved with another call on this instance;
    * separate instances over the same root each have their own lock.
    */
   public final Object lock;

   /**
    * Creates the four directories. mkdirs results are ignored, and listFiles returns null for a
    * directory that could not be made, which the null check below skips.
    */
   public TamaigotHouse(File root, TamaigotSealer keystoreSealer) {
      this.keystoreSealer = keystoreSealer;
      this.beingDir = new File(root, "being");
      this.machineDir = new File(root, "machine");
      this.lock = new Object();
      List<File> dirs = Arrays.asList(
         this.beingDir, new File(this.beingDir, "kept"), this.machineDir, new File(this.machineDir, "days")
      );
      for (File dir : dirs) {
         dir.mkdirs();
         long now = System.currentTimeMillis();
         // Remove matching leftovers that are older than a minute.
         File[] leftovers = dir.listFiles(new TamaigotFileFilter(0));
         if (leftovers != null) {
            for (File leftover : leftovers) {
               // lastModified returns 0 for a file that vanished in the meantime, so it counts as
               // old and its delete simply fails; a file touched 30 seconds ago stays, one touched
               // 90 seconds ago goes.
               if (now - leftover.lastModified() > 60000L) {
                  leftover.delete();
               }
            }
         }
      }
   }

   /**
    * Callers need not declare IOException, because it is rethrown unchecked through sneakyThrow.
    */
   public static void writeAtomically(File file, byte[] bytes) {
      try {
         File parent = file.getParentFile();
         if (parent != null) {
            parent.mkdirs();
         }
         // The temp file lives in the target's own directory, because renameTo cannot move across
         // file systems; a null suffix gives the name a ".tmp" ending.
         File temp = File.createTempFile(".writing-", null, file.getParentFile());
         try {
            try (FileOutputStream stream = new FileOutputStream(temp)) {
               stream.write(bytes);
               // Syncing before the rename puts the bytes on disk before the target name points at
               // them.
               stream.getFD().sync();
            }
            // renameTo reports failure by returning false rather than throwing, so the failure is
            // raised here.
            if (!temp.renameTo(file)) {
               throw new IllegalStateException("TAMAIGOT_HOUSE_RENAME_FAILED");
            }
         } finally {
            // Removes the temp only when the write or rename failed; after a successful rename it
            // no longer exists.
            if (temp.exists()) {
               temp.delete();
            }
         }
      } catch (IOException e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Returns the being field only when all seven checks pass; any failure to parse or check throws
    * TamaigotNotCore. optString yields "" for a missing key, so a missing being, identifier, code
    * or key fails. The being is returned untrimmed.
    */
   public static String parseCoreBeing(String json) throws JSONException {
      JSONObject object;
      try {
         object = new JSONObject(json);
      } catch (Throwable e) {
         object = null;
      }
      if (object == null) {
         throw new TamaigotNotCore();
      }
      // lineage only has to be present and not JSON null; its type is not checked.
      if ("galnerio.tamaigot.core.v3".equals(object.optString("schema"))
            && !isBlank(object.optString("being"))
            && object.optString("identifier").length() > 0
            && object.optString("code").length() > 0
            && object.has("lineage") && !object.isNull("lineage")
            && object.optString("source").startsWith("module.exports = ")
            && !isBlank(object.optString("key"))) {
         return object.getString("being");
      }
      throw new TamaigotNotCore();
   }

   /**
    * Accepts any schema starting with "galnerio.tamaigot.memory.". The identity is trimmed with
    * this class's whitespace rule and must not be empty after trimming.
    */
   public static String parseMemoryIdentity(String json) {
      JSONObject object;
      try {
         object = new JSONObject(json);
      } catch (Throwable e) {
         object = null;
      }
      if (object == null) {
         throw new TamaigotNotCreature();
      }
      String identity = trim(object.optString("identity"));
      String schema = object.optString("schema");
      if (!schema.startsWith("galnerio.tamaigot.memory.") || identity.length() == 0) {
         throw new TamaigotNotCreature();
      }
      return identity;
   }

   /**
    * Identities that match identifierPattern keep their text; any other identity, such as "Mo Mo"
    * with its space, becomes the hex of the first 16 bytes of its SHA-256 hash, which is 32
    * characters plus ".json". The name therefore never carries a path separator and has a bounded
    * length.
    */
   public static String keptFileName(String identity) throws NoSuchAlgorithmException {
      if (identifierPattern.matcher(identity).matches()) {
         return identity.concat(".json");
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(identity.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      // Hex of the first 16 bytes of the hash.
      for (int i = 0; i < hash.length && i < 16; i++) {
         // Formatter treats a negative byte as unsigned, so -1 is written as "ff" and each byte
         // gives exactly two digits.
         builder.append(String.format("%02x", hash[i]));
      }
      builder.append(".json");
      return builder.toString();
   }

   /**
    * The literal 'Z' is correct only because the zone is set to UTC just below; Locale.ROOT keeps
    * the digits ASCII.
    */
   public static String newTerritoryJson() throws JSONException {
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return new JSONObject().put("id", UUID.randomUUID().toString())
         .put("created_at", format.format(new Date())).toString();
   }

   /**
    * Returns the path of machine/silence.on without creating the file or checking that it exists.
    */
   public final File silenceFile() {
      if (!silenceChoices.contains("silence")) {
         throw new IllegalArgumentException("unknown choice: silence");
      }
      return new File(this.machineDir, "silence.on");
   }

   /**
    * Under the lock, builds a TamaigotDatabaseParts for the checked database path and a writer
    * backed by writeAtomically, then returns whatever readRecords yields. keep parses that result
    * as JSON with "revision" and "records".
    */
   public final String readDatabase(String identifier) throws IOException, NoSuchAlgorithmException, JSONException {
      String result;
      synchronized (this.lock) {
         result = new TamaigotDatabaseParts(this.databaseFile(identifier),
            new TamaigotDatabaseWriter(2, this, TamaigotHouse.class, "atomic_write",
               "atomic_write(Ljava/io/File;[B)V", 0)).readRecords();
      }
      return result;
   }

   /**
    * Throws TamaigotNotDatabase unless the identifier matches identifierPattern, so the path stays
    * machine/database/<identifier>.json; the database directory is not created here.
    */
   public final File databaseFile(String identifier) {
      if (!identifierPattern.matcher(identifier).matches()) {
         throw new TamaigotNotDatabase();
      }
      return new File(new File(this.machineDir, "database"), identifier + ".json");
   }

   /**
    * Returns the seed as text, while the file on disk holds only sealed bytes. Because the catch
    * wraps readBytes too, an I/O error counts the same as a seal that will not open or a null
    * result: the file is moved aside and a fresh seed replaces it.
    */
   public final String loadOrCreateDeviceSeed() throws IOException {
      synchronized (this.lock) {
         File file = new File(this.machineDir, "device.seed");
         if (file.exists()) {
            byte[] seed;
            try {
               seed = this.keystoreSealer.open(readBytes(file));
            } catch (Throwable e) {
               seed = null;
            }
            if (seed != null) {
               return new String(seed, StandardCharsets.UTF_8);
            }
            // The rename result is ignored; if it fails, writeAtomically below still overwrites
            // the old file.
            file.renameTo(new File(this.machineDir, "device.seed.unreadable"));
         }
         byte[] random = new byte[32];
         new SecureRandom().nextBytes(random);
         StringBuilder builder = new StringBuilder();
         for (byte b : random) {
            // 32 random bytes become 64 lowercase hex characters, and that hex text is what gets
            // sealed.
            builder.append(String.format("%02x", b));
         }
         String seed = builder.toString();
         byte[] bytes = seed.getBytes(StandardCharsets.UTF_8);
         writeAtomically(file, this.keystoreSealer.seal(bytes));
         return seed;
      }
   }

   public final File coreFile() {
      return new File(this.beingDir, "core.json");
   }

   /**
    * The stored files are pasted in as raw text and never re-parsed, so a malformed memory.json
    * makes the snapshot invalid JSON. On a fresh root the result is
    * {"territory":{...},"memory":null,"core":null}, and even this read writes ground.json.
    */
   public final String readSnapshot() throws IOException, JSONException {
      String snapshot;
      synchronized (this.lock) {
         String territory;
         if (new File(this.machineDir, "ground.json").exists()) {
            territory = readText(new File(this.machineDir, "ground.json"));
         } else {
            territory = newTerritoryJson();
            writeAtomically(new File(this.machineDir, "ground.json"), territory.getBytes(StandardCharsets.UTF_8));
         }
         snapshot = "{\"territory\":" + territory + ",\"memory\":"
            + (new File(this.beingDir, "memory.json").exists() ? readText(new File(this.beingDir, "memory.json")) : "null")
            + ",\"core\":" + (this.coreFile().exists() ? readText(this.coreFile()) : "null") + "}";
      }
      return snapshot;
   }

   public final void writeCore(String json) throws JSONException {
      // Checking before the lock means an invalid core throws TamaigotNotCore and nothing is
      // written.
      parseCoreBeing(json);
      synchronized (this.lock) {
         writeAtomically(this.coreFile(), json.getBytes(StandardCharsets.UTF_8));
      }
   }

   /**
    * recordJson is parsed inside the lock, and bad JSON throws JSONException; the parsed object
    * goes to writeRecords together with a writeAtomically writer, and its string is returned.
    */
   public final String appendToDatabase(String identifier, String recordJson) throws IOException, NoSuchAlgorithmException, JSONException {
      String result;
      synchronized (this.lock) {
         result = new TamaigotDatabaseParts(this.databaseFile(identifier),
            new TamaigotKeepWriter(2, this, TamaigotHouse.class, "atomic_write",
               "atomic_write(Ljava/io/File;[B)V", 0)).writeRecords(new JSONObject(recordJson));
      }
      return result;
   }

   /**
    * Names the day file in the default time zone, unlike newTerritoryJson's UTC. The first call of
    * a day wins, and later calls that day do nothing. The method takes no lock of its own;
    * writeMemory calls it while holding the lock.
    */
   public final void writeDailySnapshot(byte[] bytes) {
      File daysDir = new File(this.machineDir, "days");
      File dayFile = new File(daysDir, new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()) + ".json");
      if (!dayFile.exists()) {
         writeAtomically(dayFile, bytes);
         File[] days = daysDir.listFiles(new TamaigotFileFilter(1));
         if (days != null) {
            List<File> sorted = new ArrayList<>(Arrays.asList(days));
            Collections.sort(sorted, new TamaigotDayComparator<File>());
            // Keep only the 14 newest days.
            int excess = Math.max(0, sorted.size() - 14);
            // With 16 day files, excess is 2, so the two earliest names are deleted; with 14 or
            // fewer nothing is removed.
            for (File old : new ArrayList<>(sorted.subList(0, excess))) {
               old.delete();
            }
         }
      }
   }

   public final void writeMemory(String json) throws IOException {
      // Throws TamaigotNotCreature before any file is touched.
      parseMemoryIdentity(json);
      synchronized (this.lock) {
         if (new File(this.beingDir, "memory.json").exists()) {
            byte[] previous = readBytes(new File(this.beingDir, "memory.json"));
            // Both backups are written before memory.json is replaced, so a failure here leaves
            // the current memory untouched.
            writeAtomically(new File(this.machineDir, "memory.previous.json"), previous);
            // Because an existing day file is never rewritten, the days directory keeps only the
            // first memory replaced on each day.
            this.writeDailySnapshot(previous);
         }
         writeAtomically(new File(this.beingDir, "memory.json"), json.getBytes(StandardCharsets.UTF_8));
      }
   }

   /**
    * JSON with the archive v1 schema takes the strict manifest path and returns or throws
    * TamaigotNotCreature there. Anything else, including text that does not parse, is handled as a
    * memory below.
    */
   public final void keep(String json) throws IOException, NoSuchAlgorithmException, JSONException {
      JSONObject object;
      try {
         object = new JSONObject(json);
      } catch (Throwable e) {
         object = null;
      }
      if (object != null && "galnerio.tamaigot.archive.v1".equals(object.optString("schema"))) {
         synchronized (this.lock) {
            // Set equality ignores order, so the manifest needs exactly these six keys: one extra
            // or missing key fails.
            Set<String> archiveKeys = new LinkedHashSet<>(Arrays.asList("schema", "identity", "archive_database",
               "archive_revision", "payload_sha512", "parts"));
            Pattern databasePattern = Pattern.compile("^archive_[0-9a-f]{64}$");
            Pattern revisionPattern = Pattern.compile("^[0-9a-f]{64}$");
            JSONArray parts = object.optJSONArray("parts");
            if (parts == null) {
               throw new TamaigotNotCreature();
            }
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            // The 8192 limit counts UTF-8 bytes, not characters.
            if (bytes.length <= 8192 && keysOf(object).equals(archiveKeys)) {
               String identity = object.optString("identity");
               if (!isBlank(identity) && identity.length() <= 128) {
                  Pattern sha512Pattern = Pattern.compile("^[0-9a-f]{128}$");
                  if (sha512Pattern.matcher(object.optString("payload_sha512")).matches()) {
                     int length = parts.length();
                     // Allows 1 to 32 parts, so together with the archive's own entry 2 to 33
                     // databases are checked.
                     if (1 <= length && length < 33) {
                        // Each entry is a database name and its expected revision.
                        List<String[]> databases = new ArrayList<>();
                        databases.add(new String[]{object.optString("archive_database"), object.optString("archive_revision")});
                        for (int i = 0; i < length; i++) {
                           JSONObject part = parts.optJSONObject(i);
                           if (part == null) {
                              throw new TamaigotNotCreature();
                           }
                           if (!keysOf(part).equals(new LinkedHashSet<>(Arrays.asList("database", "revision")))) {
                              throw new TamaigotNotCreature();
                           }
                           databases.add(new String[]{part.optString("database"), part.optString("revision")});
                        }
                        Set<String> seen = new LinkedHashSet<>();
                        for (String[] entry : databases) {
                           String database = entry[0];
                           String revision = entry[1];
                           // seen.add returns false on a repeat, so a part naming archive_database
                           // again fails.
                           if (!databasePattern.matcher(database).matches()
                                 || !revisionPattern.matcher(revision).matches()
                                 || !seen.add(database)) {
                              throw new TamaigotNotCreature();
                           }
                           // readDatabase takes the lock this method already holds, which works
                           // because synchronized is reentrant. A stored object without "records"
                           // throws JSONException rather than TamaigotNotCreature.
                           JSONObject stored = new JSONObject(this.readDatabase(database));
                           if (!revision.equals(stored.optString("revision"))
                                 || stored.getJSONArray("records").length() == 0) {
                              throw new TamaigotNotCreature();
                           }
                        }
                        File keptDir = new File(this.beingDir, "kept");
                        // archive_database already passed databasePattern, so the file name holds
                        // only "archive_" and hex digits.
                        File archiveFile = new File(keptDir, object.getString("archive_database") + ".archive.json");
                        if (archiveFile.exists()) {
                           // Sending the identical text again succeeds without a write; the
                           // comparison is on exact text, so the same JSON with different spacing
                           // is rejected.
                           if (!readText(archiveFile).equals(json)) {
                              throw new TamaigotNotCreature();
                           }
                        } else {
                           writeAtomically(archiveFile, json.getBytes(StandardCharsets.UTF_8));
                        }
                        return;
                     }
                  }
               }
            }
            // Reached when the size, key set, identity or hash check fails, or the part count is
            // out of range.
            throw new TamaigotNotCreature();
         }
      }
      // Also throws TamaigotNotCreature for text that did not parse as JSON.
      String identity = parseMemoryIdentity(json);
      synchronized (this.lock) {
         File keptFile = new File(new File(this.beingDir, "kept"), keptFileName(identity));
         // Keeping the same identity again overwrites its earlier copy.
         writeAtomically(keptFile, json.getBytes(StandardCharsets.UTF_8));
         if (this.coreFile().exists()) {
            String core = readText(this.coreFile());
            String being;
            try {
               being = parseCoreBeing(core);
            } catch (Throwable e) {
               being = null;
            }
            // A missing or invalid core.json is left where it is.
            if (being == null) {
               return;
            }
            // The untrimmed being is compared with the trimmed identity, so a core whose being is
            // " Mo" does not match the identity "Mo".
            if (!being.equals(identity)) {
               return;
            }
            // Move the matching core next to the kept memory.
            String name = keptFile.getName();
            // keptFileName always ends in ".json", so "Mo.json" becomes "Mo.core.json".
            String baseName = name.endsWith(".json") ? name.substring(0, name.length() - ".json".length()) : name;
            File coreCopy = new File(keptFile.getParentFile(), baseName.concat(".core.json"));
            writeAtomically(coreCopy, core.getBytes(StandardCharsets.UTF_8));
            // The delete follows the copy, so if the copy throws, core.json is still in place.
            this.coreFile().delete();
         }
      }
   }

   /**
    * Collects key names into an insertion-ordered set so key sets can be compared.
    */
   private static Set<String> keysOf(JSONObject object) {
      Set<String> keys = new LinkedHashSet<>();
      Iterator<String> iterator = object.keys();
      while (iterator.hasNext()) {
         keys.add(iterator.next());
      }
      return keys;
   }

   /**
    * Reads the whole file in 8 KiB chunks.
    */
   private static byte[] readBytes(File file) throws IOException {
      try (FileInputStream stream = new FileInputStream(file)) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int count;
         while ((count = stream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
         }
         return out.toByteArray();
      }
   }

   private static String readText(File file) throws IOException {
      return new String(readBytes(file), StandardCharsets.UTF_8);
   }

   private static boolean isWhitespace(char ch) {
      // Also counts the no-break space U+00A0, which Character.isWhitespace excludes.
      return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
   }

   /**
    * Returns true for the empty string.
    */
   private static boolean isBlank(String value) {
      for (int i = 0; i < value.length(); i++) {
         if (!isWhitespace(value.charAt(i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Strips from both ends by this class's whitespace rule, not String.trim's; a value made only
    * of whitespace becomes "".
    */
   private static String trim(String value) {
      int start = 0;
      int end = value.length();
      while (start < end && isWhitespace(value.charAt(start))) {
         start++;
      }
      while (end > start && isWhitespace(value.charAt(end - 1))) {
         end--;
      }
      return value.substring(start, end);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so the compiler demands no throws
      // clause and the original IOException is thrown unchanged; the RuntimeException return type
      // only lets callers write throw sneakyThrow(e).
      throw (T) thrown;
   }

   public static final class Companion {
   }
}
