/*
 * Keeps a JSON diagnostics log for the current app run and the one before it, persisted as one
 * file in the app's files directory. initStorage and startSession read the old file, sanitize its
 * "current" session into previousSession, open a fresh currentSession and flush. record builds a
 * sanitized entry, appends it under the entry budget, and flushes at once for boot and error
 * levels. flush and exportJson serialize a deep-copied snapshot and drop entries from that copy
 * until it fits their byte budget, so the in-memory sessions keep everything. Session state is
 * shared static state guarded by LOCK, and entries recorded before startSession are discarded.
 */
package com.galnerio.client.runtime;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.ExceptionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bounded diagnostics log kept in the app's files directory.
 *
 * Holds the previous and the current run. Every entry is sanitized on write and
 * on reload: at most 200 entries per run, 4 causes per error and a stack capped
 * at 1200. The file on disk is capped at 512 KiB, an export at 64 KiB.
 */
public final class GalnerioLog {
    /**
     * Cap on entries per session, enforced by appendEntry on write and by sanitizeSession on
     * reload, where only the first 200 stored entries are even examined.
     */
    private static final int MAX_ENTRIES = 200;
    /**
     * Files larger than this are ignored by readSessionFile; flush checks against the same figure
     * written as 512 * 1024, so the two must change together.
     */
    private static final int MAX_FILE_BYTES = 524288;
    private static final int MAX_EXPORT_BYTES = 65536;
    private static final int MAX_CAUSES = 4;
    private static final int MAX_STACK_BYTES = 1200;
    private static final int MAX_ERROR_FIELD_BYTES = 320;
    /**
     * Allowed levels. buildEntry stores whatever level record receives, but sanitizeEntry drops
     * any entry whose level is not in this set, so an unlisted level survives only until the next
     * reload.
     */
    public static final Set<String> LEVELS = new LinkedHashSet<>(Arrays.asList(new String[]{"boot", "debug", "info", "warn", "error"}));
    public static final Set<String> STATUSES = new LinkedHashSet<>(Arrays.asList(new String[]{"enter", "ok", "fail"}));
    /**
     * Origins are 1 to 80 characters, start with a letter and may use either case because of
     * IGNORE_CASE; anything else is stored as "unknown".
     */
    public static final Regex ORIGIN_RULE = new Regex("^[a-z][a-z0-9_./:#-]{0,79}$", RegexOption.IGNORE_CASE);
    public static final Regex CLASS_RULE = new Regex("^[A-Za-z][A-Za-z0-9_$]{0,63}$");
    /**
     * Error codes are taken from exception messages and need 3 to 64 characters: "IO_ERROR"
     * passes, while "IO" or "disk full" leave code as JSON null.
     */
    public static final Regex CODE_RULE = new Regex("^[A-Z][A-Z0-9_]{2,63}$");
    public static final Regex VERSION_RULE = new Regex("^[0-9][0-9A-Za-z.+-]{0,31}$");
    /**
     * Ids made by startSession have this form; a stored session whose id fails it is discarded on
     * reload, so changing the id format means changing this rule too.
     */
    public static final Regex RUN_ID_RULE = new Regex("^run_[a-z0-9]{1,16}$");

    /**
     * Guards previousSession, currentSession, startNanos and pendingFlush. flush does not take it
     * itself; each caller shown here already holds it when calling flush.
     */
    public static final Object LOCK = new Object();
    public static volatile File logFile;
    /**
     * Set to LOG_STORAGE_UNAVAILABLE, LOG_STORAGE_OK or LOG_STORAGE_WRITE_FAILED by the code
     * below; it reflects the latest storage step and is copied into each snapshot.
     */
    public static volatile String storageStatus = "LOG_STORAGE_UNAVAILABLE";
    public static volatile boolean dirty;
    /**
     * Monotonic base from which buildEntry derives at_ms, so entry times are milliseconds since
     * the session started rather than wall-clock times.
     */
    public static long startNanos;
    /**
     * Sanitized last session read from disk, or null when the file had none usable; snapshot then
     * exports it as JSON null.
     */
    public static JSONObject previousSession;
    public static JSONObject currentSession;
    /**
     * True while the in-memory sessions hold changes not yet written; only a successful flush
     * clears it.
     */
    public static boolean pendingFlush;
    /**
     * Set once the current session holds its "boot.sealed" entry.
     */
    public static volatile boolean sealed;

    // Boot phase markers. Boot entries are written to disk at once and are the
    // last ones dropped when a session runs over its entry budget.
    public static void bootStep(String step) {
        record("boot", step, "enter", null, null, null);
    }

    public static void bootFail(String step, Throwable error) {
        record("boot", step, "fail", null, error, null);
    }

    public static void bootOk(String step) {
        record("boot", step, "ok", null, null, null);
    }

    /**
     * Error entries carry no status and, like boot entries, are flushed to disk as soon as they
     * are recorded.
     */
    public static void error(String origin, String message, Throwable error) {
        record("error", origin, null, message, error, null);
    }

    // Builds the device object: SDK level and app version only.
    public static JSONObject deviceInfo(Application app) throws JSONException {
        // sdk is set before the try, so it survives the fallback below.
        JSONObject device = new JSONObject().put("sdk", Build.VERSION.SDK_INT);
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // From API 28 the long version code is read; older releases use the int field.
            device.put("version_code", Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode)
                    .put("version_name", cleanField(info.versionName, VERSION_RULE) == null
                            ? JSONObject.NULL : cleanField(info.versionName, VERSION_RULE));
            return device;
        } catch (Throwable ignored) {
            // Any failure, including a missing package, leaves version_code 0 and version_name
            // null.
            return device.put("version_code", 0).put("version_name", JSONObject.NULL);
        }
    }

    // Opens the log file; returns early while storage is already set up and healthy.
    public static void initStorage(Application app) {
        // Any other status, such as after a failed write, falls through and starts a new session,
        // so the run last written to disk becomes the previous one.
        if (logFile != null && "LOG_STORAGE_OK".equals(storageStatus)) return;
        try {
            startSession(new File(app.getFilesDir(), "galnerio-log.json"), deviceInfo(app));
        } catch (Throwable ignored) {
            // deviceInfo failures land here too; no new session is started.
            storageStatus = "LOG_STORAGE_UNAVAILABLE";
        }
    }

    // Starts a new run, keeps the sanitized last run from the file as the
    // previous session, and writes both out.
    public static void startSession(File file, JSONObject device) {
        synchronized (LOCK) {
            try {
                long startedAt = System.currentTimeMillis();
                // The old file must be read before the flush below overwrites it; its "current"
                // run becomes previousSession, or null when the file is missing, oversized,
                // unparsable, of another version or fails sanitizeSession.
                previousSession = sanitizeSession(readSessionFile(file).optJSONObject("current"));
                logFile = file;
                // The id is the start time in base 36: a start time of 1000000 ms gives
                // "run_lfls", which matches RUN_ID_RULE.
                currentSession = new JSONObject()
                        .put("id", "run_" + Long.toString(startedAt, 36))
                        .put("started_at", startedAt)
                        .put("sealed", false)
                        .put("dropped", 0)
                        .put("device", device)
                        .put("entries", new JSONArray());
                startNanos = System.nanoTime();
                dirty = false;
                // Status is set to OK before flushing so that flush alone decides whether it
                // degrades to WRITE_FAILED.
                storageStatus = "LOG_STORAGE_OK";
                pendingFlush = true;
                flush();
            } catch (Throwable ignored) {
                storageStatus = "LOG_STORAGE_WRITE_FAILED";
            }
        }
    }

    public static void flush() {
        File file = logFile;
        if (file == null) return;
        try {
            // The snapshot is a deep copy, so trimming shortens only what is written; the
            // in-memory sessions keep their entries and each flush trims again. Entries trimmed
            // here are not counted in dropped.
            JSONObject snapshot = snapshot();
            String text = snapshot.toString();
            // Drop older entries, previous session first, until the file fits its byte budget.
            while (text.getBytes(StandardCharsets.UTF_8).length > 512 * 1024 && trimEntries(snapshot)) {
                text = snapshot.toString();
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // Reached only when trimming has emptied both sessions and what remains is still too
            // big; nothing is written and the old file stays.
            if (bytes.length > 512 * 1024) {
                storageStatus = "LOG_STORAGE_WRITE_FAILED";
                return;
            }
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            // Write to a side file and rename it over the log; if the rename fails,
            // delete the old log and rename again.
            File tmp = new File(file.getParentFile(), file.getName() + ".part");
            try {
                FilesKt.writeText(tmp, text, StandardCharsets.UTF_8);
                if (!tmp.renameTo(file) && !(file.delete() && tmp.renameTo(file))) {
                    storageStatus = "LOG_STORAGE_WRITE_FAILED";
                    return;
                }
                storageStatus = "LOG_STORAGE_OK";
                // After any failure pendingFlush stays true, so a later flush writes the changes
                // again.
                pendingFlush = false;
            } finally {
                // Removes a side file left behind by a failed write or rename.
                if (tmp.exists()) tmp.delete();
            }
        } catch (Throwable ignored) {
            storageStatus = "LOG_STORAGE_WRITE_FAILED";
        }
    }

    public static String exportJson() throws JSONException {
        synchronized (LOCK) {
            JSONObject export;
            try {
                // This trims a copy against the smaller 64 KiB budget and leaves memory untouched;
                // it does not flush pending entries unless it fails and falls back below.
                export = snapshot();
                String text;
                try {
                    // Indented output is tried first; the compact form is the fallback.
                    text = export.toString(1);
                } catch (Throwable ignored) {
                    text = export.toString();
                }
                // Over budget, drop up to 16 entries per pass, previous session first.
                while (text.getBytes(StandardCharsets.UTF_8).length > MAX_EXPORT_BYTES
                        && trimEntries(export)) {
                    try { text = export.toString(1); } catch (Throwable ignored) { text = export.toString(); }
                }
                return text;
            } catch (Throwable failure) {
                storageStatus = "LOG_STORAGE_WRITE_FAILED";
                // The fallback flushes pending changes first and may return only the header
                // without sessions.
                return snapshotOrFallback().toString();
            }
        }
    }

    public static JSONObject buildEntry(String level, String origin, String status,
                                        String message, Throwable error, JSONObject object) throws IOException, JSONException {
        JSONObject entry = new JSONObject()
                .put("at_ms", (System.nanoTime() - startNanos) / 1_000_000L)
                .put("level", level)
                .put("origin", cleanField(origin, ORIGIN_RULE) != null ? cleanField(origin, ORIGIN_RULE) : "unknown");
        // Statuses outside STATUSES, such as "done", are stored as JSON null rather than rejected.
        String accept = status == null ? null : STATUSES.contains(status) ? status : null;
        entry.put("status", accept == null ? JSONObject.NULL : accept);
        entry.put("message", redactedOrNull(MAX_ERROR_FIELD_BYTES, message));
        if (error != null) {
            JSONArray causes = new JSONArray();
            // Causes start below the thrown error: for a chain A caused by B through F, causes
            // hold B, C, D and E, and F is left out.
            Throwable cause = error.getCause();
            for (int i = 0; i < MAX_CAUSES && cause != null; i++, cause = cause.getCause()) {
                // Class names failing CLASS_RULE, such as the empty simple name of an anonymous
                // class, become "Throwable".
                causes.put(new JSONObject()
                        .put("class", cleanField(cause.getClass().getSimpleName(), CLASS_RULE) != null
                                ? cleanField(cause.getClass().getSimpleName(), CLASS_RULE) : "Throwable")
                        .put("code", cleanField(cause.getMessage(), CODE_RULE) != null
                                ? cleanField(cause.getMessage(), CODE_RULE) : JSONObject.NULL)
                        .put("message", redactedOrNull(MAX_ERROR_FIELD_BYTES, cause.getMessage())));
            }
            // When a Throwable is given, the object argument is replaced; a caller-supplied object
            // is used only when error is null, and then goes through sanitizeError.
            object = new JSONObject()
                    .put("class", cleanField(error.getClass().getSimpleName(), CLASS_RULE) != null
                            ? cleanField(error.getClass().getSimpleName(), CLASS_RULE) : "Throwable")
                    .put("code", cleanField(error.getMessage(), CODE_RULE) != null
                            ? cleanField(error.getMessage(), CODE_RULE) : JSONObject.NULL)
                    .put("message", redactedOrNull(MAX_ERROR_FIELD_BYTES, error.getMessage()))
                    .put("causes", causes)
                    .put("stack", GalnerioRedaction.redact(MAX_STACK_BYTES, ExceptionsKt.stackTraceToString(error)));
        } else if (object != null) {
            object = sanitizeError(object);
        }
        return entry.put("error", object == null ? JSONObject.NULL : object);
    }

    public static void appendEntry(JSONObject session, JSONObject entry) {
        try {
            // A session without an entries array throws here; the entry is not added and the
            // status becomes WRITE_FAILED.
            JSONArray entries = session.getJSONArray("entries");
            entries.put(entry);
            // Each overflow removes the oldest non-boot entry: with 200 entries whose first 3 are
            // boot, appending one more removes index 3 and raises dropped by 1.
            while (entries.length() > MAX_ENTRIES) {
                entries.remove(firstRemovableIndex(entries));
                session.put("dropped", session.optInt("dropped") + 1);
            }
        } catch (Throwable ignored) {
            storageStatus = "LOG_STORAGE_WRITE_FAILED";
        }
    }

    // Index of the oldest non-boot entry, or 0 when every entry is a boot entry.
    public static int firstRemovableIndex(JSONArray entries) {
        int length = entries.length();
        for (int index = 0; index < length; index++) {
            JSONObject entry = entries.optJSONObject(index);
            // Slots that are not objects count as removable.
            if (!"boot".equals(entry == null ? null : entry.optString("level"))) return index;
        }
        // Only an all-boot array reaches this, and then its oldest boot entry goes.
        return 0;
    }

    // Removes up to 16 entries, previous session first; true if anything was removed.
    public static boolean trimEntries(JSONObject object) {
        // The 16-entry budget is shared across both sessions: with 10 previous and 30 current
        // entries, one call empties previous, removes 6 from current and returns true.
        int removed = 0;
        for (String sessionName : Arrays.asList(new String[]{"previous", "current"})) {
            JSONObject session = object.optJSONObject(sessionName);
            if (session == null) continue;
            JSONArray entries = session.optJSONArray("entries");
            if (entries == null) continue;
            // Within a session removal follows firstRemovableIndex, so boot entries leave last
            // there, but all of previous, boot entries included, goes before anything in current.
            while (removed < 16 && entries.length() > 0) {
                entries.remove(firstRemovableIndex(entries));
                removed++;
            }
            if (removed >= 16) return true;
        }
        // False only when both sessions are empty or absent, which is what ends the trimming loops
        // of flush and exportJson.
        return removed > 0;
    }

    public static JSONObject readSessionFile(File file) {
        try {
            // Missing, empty or oversized files yield an empty object, which callers treat as
            // having no previous run.
            if (!file.isFile() || file.length() <= 0 || file.length() > MAX_FILE_BYTES) return new JSONObject();
            JSONObject parsed = new JSONObject(FilesKt.readText(file, StandardCharsets.UTF_8));
            // Only format version 1 is accepted; any other version is ignored, not migrated.
            return parsed.optInt("version") == 1 ? parsed : new JSONObject();
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    public static JSONObject snapshot() throws JSONException {
        return new JSONObject()
                .put("version", 1)
                .put("source", "android_log")
                .put("storage_status", storageStatus)
                // Snapshot at export time gives callers a complete, stable copy.
                .put("previous", copySession(previousSession))
                .put("current", copySession(currentSession));
    }

    public static JSONObject snapshotOrFallback() throws JSONException {
        synchronized (LOCK) {
            // Pending changes are written before the copy is taken, so the disk matches what is
            // returned.
            if (pendingFlush) flush();
            try {
                return snapshot();
            } catch (Throwable ignored) {
                storageStatus = "LOG_STORAGE_WRITE_FAILED";
                // The fallback keeps the header fields but has no previous or current keys.
                return new JSONObject().put("version", 1).put("source", "android_log")
                        .put("storage_status", storageStatus);
            }
        }
    }

    private static Object copySession(JSONObject session) {
        if (session == null) return JSONObject.NULL;
        try {
            // Round-tripping through text gives an independent copy, so callers can trim it
            // without touching the live session.
            return new JSONObject(session.toString());
        } catch (Throwable ignored) {
            return JSONObject.NULL;
        }
    }

    public static JSONObject sanitizeSession(JSONObject raw) {
        if (raw == null) return null;
        try {
            String id = raw.optString("id");
            Number startedAt = raw.opt("started_at") instanceof Number ? (Number) raw.opt("started_at") : null;
            // A session needs a run id matching RUN_ID_RULE and a positive numeric start time;
            // otherwise the whole session is dropped, entries included.
            if (!RUN_ID_RULE.matches(id) || startedAt == null || startedAt.longValue() <= 0) return null;
            JSONArray entries = new JSONArray();
            JSONArray rawEntries = raw.optJSONArray("entries");
            if (rawEntries == null) rawEntries = new JSONArray();
            // Entries failing sanitizeEntry are skipped, so a reloaded session can hold fewer than
            // it stored.
            int count = Math.min(rawEntries.length(), MAX_ENTRIES);
            for (int i = 0; i < count; i++) {
                JSONObject entry = sanitizeEntry(rawEntries.optJSONObject(i));
                if (entry != null) entries.put(entry);
            }
            // dropped is clamped to zero or more and sealed defaults to false.
            return new JSONObject()
                    .put("id", id)
                    .put("started_at", startedAt.longValue())
                    .put("sealed", raw.optBoolean("sealed", false))
                    .put("dropped", Math.max(0, raw.optInt("dropped", 0)))
                    .put("device", sanitizeDevice(raw.optJSONObject("device")))
                    .put("entries", entries);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static JSONObject sanitizeDevice(JSONObject rawDevice) throws JSONException {
        // Wrong-typed or missing fields fall back to defaults.
        if (rawDevice == null) return new JSONObject();
        // version_code must already be a JSON number, so a string such as "12" becomes 0, while
        // sdk goes through optInt, which also accepts numeric strings.
        Number versionCode = rawDevice.opt("version_code") instanceof Number
                ? (Number) rawDevice.opt("version_code") : null;
        return new JSONObject()
                .put("sdk", Math.max(0, rawDevice.optInt("sdk", 0)))
                .put("version_code", Math.max(0, versionCode == null ? 0 : versionCode.longValue()))
                .put("version_name", cleanField(rawDevice.optString("version_name"), VERSION_RULE) == null
                        ? JSONObject.NULL : cleanField(rawDevice.optString("version_name"), VERSION_RULE));
    }

    public static JSONObject sanitizeEntry(JSONObject raw) throws IOException, JSONException {
        if (raw == null) return null;
        // An entry with an unknown or missing level is dropped outright, unlike other bad fields,
        // which fall back to defaults.
        String level = LEVELS.contains(raw.optString("level")) ? raw.optString("level") : null;
        Number atMs = raw.opt("at_ms") instanceof Number ? (Number) raw.opt("at_ms") : null;
        if (level == null) return null;
        String status = raw.optString("status");
        status = STATUSES.contains(status) ? status : null;
        // A missing, non-numeric or negative at_ms becomes 0.
        return new JSONObject()
                .put("at_ms", Math.max(0, atMs == null ? 0 : atMs.longValue()))
                .put("level", level)
                .put("origin", cleanField(raw.optString("origin"), ORIGIN_RULE) != null
                        ? cleanField(raw.optString("origin"), ORIGIN_RULE) : "unknown")
                .put("status", status == null ? JSONObject.NULL : status)
                .put("message", redactedOrNull(MAX_ERROR_FIELD_BYTES, optStringField("message", raw)))
                .put("error", sanitizeError(raw.optJSONObject("error")) == null
                        ? JSONObject.NULL : sanitizeError(raw.optJSONObject("error")));
    }

    public static JSONObject sanitizeError(JSONObject raw) throws IOException, JSONException {
        if (raw == null) return null;
        JSONArray causes = new JSONArray();
        JSONArray rawCauses = raw.optJSONArray("causes");
        if (rawCauses == null) rawCauses = new JSONArray();
        // Only the first four slots are examined and non-object slots are skipped, so a non-object
        // in slot 0 leaves at most three causes.
        int count = Math.min(rawCauses.length(), MAX_CAUSES);
        for (int i = 0; i < count; i++) {
            JSONObject rawCause = rawCauses.optJSONObject(i);
            if (rawCause == null) continue;
            causes.put(new JSONObject()
                    .put("class", cleanField(rawCause.optString("class"), CLASS_RULE) != null
                            ? cleanField(rawCause.optString("class"), CLASS_RULE) : "Throwable")
                    .put("code", cleanField(rawCause.optString("code"), CODE_RULE) != null
                            ? cleanField(rawCause.optString("code"), CODE_RULE) : JSONObject.NULL)
                    .put("message", redactedOrNull(MAX_ERROR_FIELD_BYTES, optStringField("message", rawCause))));
        }
        // Top-level fields follow the same rules as in buildEntry, with the stored stack redacted
        // again under MAX_STACK_BYTES.
        return new JSONObject()
                .put("class", cleanField(raw.optString("class"), CLASS_RULE) != null
                        ? cleanField(raw.optString("class"), CLASS_RULE) : "Throwable")
                .put("code", cleanField(raw.optString("code"), CODE_RULE) != null
                        ? cleanField(raw.optString("code"), CODE_RULE) : JSONObject.NULL)
                .put("message", redactedOrNull(MAX_ERROR_FIELD_BYTES, optStringField("message", raw)))
                .put("causes", causes)
                .put("stack", redactedOrNull(MAX_STACK_BYTES, optStringField("stack", raw)));
    }

    // Redacted text, or JSON null when there is no text or the redaction yields nothing.
    private static Object redactedOrNull(int limit, String text) throws IOException {
        if (text == null) return JSONObject.NULL;
        Object redacted = GalnerioRedaction.redact(limit, text);
        return redacted != null ? redacted : JSONObject.NULL;
    }

    // Non-empty string value of the key, or null.
    public static String optStringField(String key, JSONObject object) {
        if (!object.has(key) || object.isNull(key)) return null;
        Object value = object.opt(key);
        // Non-string values such as numbers give null here, whereas optString would turn them into
        // text.
        String text = value instanceof String ? (String) value : null;
        return text == null || text.length() <= 0 ? null : text;
    }

    // Trimmed value if it matches the rule, else null.
    public static String cleanField(String value, Regex rule) {
        if (value == null) return null;
        // Trimming comes first, so " net.sync " matches ORIGIN_RULE and is stored as "net.sync".
        String cleaned = StringsKt.trim(value).toString();
        return cleaned != null && rule.matches(cleaned) ? cleaned : null;
    }

    public static void record(String level, String origin, String status, String message, Throwable error, JSONObject object) {
        synchronized (LOCK) {
            // Entries arriving before startSession has built a session are dropped without any
            // status change.
            if (currentSession == null) return;
            try {
                appendEntry(currentSession, buildEntry(level, origin, status, message, error, object));
            } catch (Throwable ignored) {
                storageStatus = "LOG_STORAGE_WRITE_FAILED";
                return;
            }
            pendingFlush = true;
            // Other levels are only marked pending and reach disk with the next flush, for example
            // from a later boot or error entry or from snapshotOrFallback.
            if (level.equals("boot") || level.equals("error")) flush();
        }
    }
}
