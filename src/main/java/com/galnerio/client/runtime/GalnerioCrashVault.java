package com.galnerio.client.runtime;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.ExceptionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GalnerioCrashVault {
    private static final String STORAGE_NAME = "galnerio_runtime_crash_vault";
    private static final String STORAGE_KEY = "encrypted_vault_v3";
    private static final int ENVELOPE_VERSION = 3;
    private static final int MAX_RECENT = 12;
    private static final int MAX_SCAN_RECENT = 48;
    private static final int MAX_STATE_BYTES = 32 * 1024;
    private static final int MAX_ENVELOPE_LENGTH = 64 * 1024;
    private static final long MAX_COUNTER = 1_000_000L;
    private static final long MAX_RECORD_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final long MAX_CLOCK_SKEW_MS = 5L * 60L * 1000L;
    public static final GalnerioCrashVault INSTANCE = new GalnerioCrashVault();
    public static final Set<String> ENVELOPE_KEYS = Collections.unmodifiableSet(
        new HashSet<String>(Arrays.asList("version", "saved_at", "vault"))
    );
    public static final Set<String> VAULT_KEYS = Collections.unmodifiableSet(
        new HashSet<String>(Arrays.asList("first", "last", "recent", "total"))
    );
    public static final Set<String> RECORD_KEYS = Collections.unmodifiableSet(
        new HashSet<String>(Arrays.asList("id", "ts", "origin", "message", "cause", "stack", "fatal", "code"))
    );
    public static final Pattern CODE_PATTERN = Pattern.compile("^[A-Z][A-Z0-9_]{2,63}$");
    public static final Pattern ID_PATTERN = Pattern.compile("^err_[a-z0-9_:.-]{1,48}$");
    public static final Pattern ORIGIN_PATTERN = Pattern.compile("^[a-z][a-z0-9_./:#-]{0,79}$");
    public static final Pattern NON_ALNUM_PATTERN = Pattern.compile("[^A-Z0-9]+");

    public static volatile Context context;
    public static volatile SharedPreferences preferences;
    public static volatile boolean installed;
    public static volatile String storageStatus = "CRASH_VAULT_STORAGE_OK";
    public static long sequence;
    public static final Object WRITE_LOCK = new Object();
    public static final Object INSTALL_LOCK = new Object();

    public static void install(@NonNull Context appContext) {
        synchronized (INSTALL_LOCK) {
            if (installed) return;
            Context safe = appContext.getApplicationContext();
            SharedPreferences prefs = safe.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
            purgeLegacyStorage(prefs);
            context = safe;
            preferences = prefs;
            installed = true;

            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportingHandler(previous));
        }
    }

    public static void record(@NonNull String origin, @NonNull Throwable throwable, boolean fatal) {
        final SharedPreferences prefs = preferences;
        if (prefs == null) return;
        try {
            synchronized (WRITE_LOCK) {
                final JSONObject state = INSTANCE.loadState(prefs);
                final JSONObject vault = state.getJSONObject("vault");
                final JSONObject record = buildRecord(origin, throwable, fatal);
                if (vault.isNull("first")) vault.put("first", record);
                vault.put("last", record);
                final JSONArray previous = vault.optJSONArray("recent");
                final JSONArray recent = new JSONArray().put(record);
                final int keep = Math.min(previous == null ? 0 : previous.length(), MAX_RECENT - 1);
                for (int index = 0; index < keep; index += 1) recent.put(previous.opt(index));
                vault.put("recent", recent);
                final Object totalValue = vault.opt("total");
                final long total = totalValue instanceof Number ? ((Number) totalValue).longValue() : 0L;
                vault.put("total", Math.min(MAX_COUNTER, total + 1L));
                INSTANCE.saveState(prefs, state);
                storageStatus = "CRASH_VAULT_STORAGE_OK";
            }
        } catch (Throwable ignored) {
            // Falha de escrita só altera o status; nada é gravado em claro.
            storageStatus = "CRASH_VAULT_STORAGE_WRITE_FAILED";
        }
    }

    @NonNull
    public static JSONObject snapshot() throws JSONException {
        final SharedPreferences prefs = preferences;
        if (prefs == null) return defaultState();
        try {
            synchronized (WRITE_LOCK) {
                final JSONObject vault = INSTANCE.loadState(prefs).getJSONObject("vault");
                final JSONArray reportRecent = new JSONArray();
                final JSONArray recent = vault.optJSONArray("recent");
                final int keep = Math.min(recent == null ? 0 : recent.length(), 6);
                for (int index = 0; index < keep; index += 1) {
                    final JSONObject record = recent.optJSONObject(index);
                    final JSONObject converted = record == null ? null : toReportRecord(record);
                    if (converted != null) reportRecent.put(converted);
                }
                final JSONObject first = toReportRecord(vault.optJSONObject("first"));
                final JSONObject last = toReportRecord(vault.optJSONObject("last"));
                final Object totalValue = vault.opt("total");
                final long total = totalValue instanceof Number ? ((Number) totalValue).longValue() : 0L;
                return new JSONObject()
                    .put("first", first == null ? JSONObject.NULL : first)
                    .put("last", last == null ? JSONObject.NULL : last)
                    .put("recent", reportRecent)
                    .put("total", Math.min(MAX_COUNTER, total))
                    .put("source", "android_vault")
                    .put("storage_status", storageStatus);
            }
        } catch (Throwable ignored) {
            storageStatus = "CRASH_VAULT_STORAGE_READ_FAILED";
            return defaultState();
        }
    }

    public static void clear() {
        synchronized (WRITE_LOCK) {
            final SharedPreferences prefs = preferences;
            if (prefs == null) throw new IllegalStateException("CRASH_VAULT_NOT_INSTALLED");
            final Context safeContext = context;
            if (safeContext == null) throw new IllegalStateException("CRASH_VAULT_CONTEXT_UNAVAILABLE");
            try {
                GalnerioKeyStore.clearCrashVaultKey(safeContext);
                if (!prefs.edit().clear().commit()) {
                    throw new IllegalStateException("CRASH_VAULT_CLEAR_FAILED");
                }
                storageStatus = "CRASH_VAULT_STORAGE_OK";
            } catch (Throwable ignored) {
                storageStatus = "CRASH_VAULT_STORAGE_CLEAR_FAILED";
                throw new IllegalStateException("CRASH_VAULT_CLEAR_FAILED");
            }
        }
    }

    @NonNull
    public static JSONObject defaultState() throws JSONException {
        return new JSONObject()
            .put("first", JSONObject.NULL)
            .put("last", JSONObject.NULL)
            .put("recent", new JSONArray())
            .put("total", 0)
            .put("source", "android_vault")
            .put("storage_status", storageStatus);
    }

    @NonNull
    public static JSONObject emptyVault(GalnerioCrashVault instance) throws JSONException {
        return new JSONObject()
            .put("version", ENVELOPE_VERSION)
            .put("saved_at", System.currentTimeMillis())
            .put("vault", new JSONObject()
                .put("first", JSONObject.NULL)
                .put("last", JSONObject.NULL)
                .put("recent", new JSONArray())
                .put("total", 0));
    }

    public static void purgeLegacyStorage(@NonNull SharedPreferences prefs) {
        final List<String> legacyKeys = new ArrayList<String>();
        for (String key : prefs.getAll().keySet()) {
            if (!STORAGE_KEY.equals(key)) legacyKeys.add(key);
        }
        if (!legacyKeys.isEmpty()) {
            final SharedPreferences.Editor editor = prefs.edit();
            for (String key : legacyKeys) editor.remove(key);
            if (!editor.commit()) {
                throw new IllegalStateException("CRASH_VAULT_LEGACY_STORAGE_PURGE_FAILED");
            }
        }
    }

    @NonNull
    public final JSONObject loadState(@NonNull SharedPreferences prefs) throws JSONException {
        final String encoded = prefs.getString(STORAGE_KEY, null);
        if (encoded == null) return emptyVault(this);
        if (trimWhitespace(encoded).isEmpty() || encoded.length() > MAX_ENVELOPE_LENGTH) {
            if (prefs.contains(STORAGE_KEY) && !prefs.edit().remove(STORAGE_KEY).commit()) {
                throw new IllegalStateException("CRASH_VAULT_INVALID_ENVELOPE_PURGE_FAILED");
            }
            return emptyVault(this);
        }
        byte[] envelope = null;
        byte[] plain = null;
        try {
            envelope = Base64.decode(encoded, Base64.NO_WRAP);
            final Context safeContext = context;
            if (safeContext == null) throw new IllegalStateException("CRASH_VAULT_CONTEXT_UNAVAILABLE");
            plain = GalnerioKeyStore.decryptEnvelope(safeContext, envelope,
                GalnerioKeyStore.ProtectionDomain.CRASH_VAULT);
            if (plain.length > MAX_STATE_BYTES) throw new IllegalStateException("CRASH_VAULT_PLAINTEXT_TOO_LARGE");
            final JSONObject state = new JSONObject(decodeUtf8(plain));
            validateState(state);
            return normalizeVault(this, state);
        } catch (Throwable ignored) {
            try {
                if (prefs.contains(STORAGE_KEY) && !prefs.edit().remove(STORAGE_KEY).commit()) {
                    throw new IllegalStateException("CRASH_VAULT_INVALID_ENVELOPE_PURGE_FAILED");
                }
                return emptyVault(this);
            } catch (Throwable purgeFailure) {
                storageStatus = "CRASH_VAULT_STORAGE_PURGE_FAILED";
                throw new IllegalStateException("CRASH_VAULT_INVALID_ENVELOPE_PURGE_FAILED");
            }
        } finally {
            if (envelope != null) Arrays.fill(envelope, (byte) 0);
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    public static void validateState(@NonNull JSONObject state) throws JSONException {
        if (!keySet(state).equals(ENVELOPE_KEYS)) {
            throw new IllegalStateException("CRASH_VAULT_STATE_INVALID");
        }
        if (requireLong("version", state) != ENVELOPE_VERSION) {
            throw new IllegalStateException("CRASH_VAULT_VERSION_INVALID");
        }
        final long now = System.currentTimeMillis();
        final long savedAt = requireLong("saved_at", state);
        // Age alone is no fault: normalizeVault drops records older than MAX_RECORD_AGE_MS and
        // keeps the rest of the vault and its total.
        if (savedAt > now + MAX_CLOCK_SKEW_MS) {
            throw new IllegalStateException("CRASH_VAULT_TIMESTAMP_INVALID");
        }
        final JSONObject vault = state.optJSONObject("vault");
        if (vault == null) throw new IllegalArgumentException("CRASH_VAULT_STATE_INVALID");
        if (!keySet(vault).equals(VAULT_KEYS)) {
            throw new IllegalStateException("CRASH_VAULT_STATE_INVALID");
        }
        final long total = requireLong("total", vault);
        if (total < 0L || total > MAX_COUNTER) throw new IllegalStateException("CRASH_VAULT_TOTAL_INVALID");
        final JSONObject first = optRecord(vault, "first", now);
        final JSONObject last = optRecord(vault, "last", now);
        final JSONArray recent = vault.optJSONArray("recent");
        if (recent == null) throw new IllegalArgumentException("CRASH_VAULT_RECENT_INVALID");
        if (recent.length() > MAX_RECENT) throw new IllegalStateException("CRASH_VAULT_RECENT_INVALID");
        final Set<String> ids = new HashSet<String>();
        for (int index = 0; index < recent.length(); index += 1) {
            final JSONObject record = recent.optJSONObject(index);
            if (record == null) throw new IllegalArgumentException("CRASH_VAULT_RECORD_INVALID");
            validateRecord(record, now);
            final String id = record.getString("id");
            if (!ids.add(id)) throw new IllegalStateException("CRASH_VAULT_RECORD_DUPLICATE");
        }
        if (total < recent.length()) throw new IllegalStateException("CRASH_VAULT_TOTAL_INVALID");
        if (total == 0L) {
            if (first != null || last != null || recent.length() != 0) {
                throw new IllegalStateException("CRASH_VAULT_EMPTY_STATE_INVALID");
            }
        } else if (first == null || last == null) {
            throw new IllegalStateException("CRASH_VAULT_RECORD_INVALID");
        }
    }

    @Nullable
    public static JSONObject optRecord(
        @NonNull JSONObject vault,
        @NonNull String field,
        long now
    ) {
        if (!vault.has(field)) throw new IllegalArgumentException("CRASH_VAULT_RECORD_INVALID");
        if (vault.isNull(field)) return null;
        final JSONObject record = vault.optJSONObject(field);
        if (record == null) throw new IllegalArgumentException("CRASH_VAULT_RECORD_INVALID");
        validateRecord(record, now);
        return record;
    }

    public static void validateRecord(@NonNull JSONObject record, long now) {
        if (!keySet(record).equals(RECORD_KEYS)) {
            throw new IllegalStateException("CRASH_VAULT_RECORD_INVALID");
        }
        final String id = requireString(record, "id", 52);
        if (!ID_PATTERN.matcher(id).matches()) throw new IllegalStateException("CRASH_VAULT_RECORD_ID_INVALID");
        final long timestamp = requireLong("ts", record);
        if (timestamp > now + MAX_CLOCK_SKEW_MS) {
            throw new IllegalStateException("CRASH_VAULT_RECORD_TIMESTAMP_INVALID");
        }
        final String origin = requireString(record, "origin", 80);
        if (!ORIGIN_PATTERN.matcher(origin).matches()) {
            throw new IllegalStateException("CRASH_VAULT_RECORD_ORIGIN_INVALID");
        }
        final String message = requireString(record, "message", 320);
        if (message.length() <= 0) throw new IllegalStateException("CRASH_VAULT_RECORD_MESSAGE_INVALID");
        if (!record.has("cause")) throw new IllegalArgumentException("CRASH_VAULT_STRING_INVALID");
        if (!record.isNull("cause")) requireString(record, "cause", 320);
        if (!record.has("stack")) throw new IllegalArgumentException("CRASH_VAULT_STRING_INVALID");
        if (!record.isNull("stack")) requireString(record, "stack", 1_600);
        if (!(record.opt("fatal") instanceof Boolean)) {
            throw new IllegalStateException("CRASH_VAULT_RECORD_FATAL_INVALID");
        }
        final String code = requireString(record, "code", 64);
        if (!CODE_PATTERN.matcher(code).matches()) {
            throw new IllegalStateException("CRASH_VAULT_RECORD_CODE_INVALID");
        }
    }

    public static long requireLong(@NonNull String key, @NonNull JSONObject object) {
        final Object value = object.opt(key);
        if (!(value instanceof Number)) throw new IllegalArgumentException("CRASH_VAULT_NUMBER_INVALID");
        final double numeric = ((Number) value).doubleValue();
        if (!(Math.abs(numeric) <= Double.MAX_VALUE) || numeric % 1d != 0d || numeric < 0d
            || numeric > Long.MAX_VALUE) {
            throw new IllegalStateException("CRASH_VAULT_NUMBER_INVALID");
        }
        return ((Number) value).longValue();
    }

    @NonNull
    public static String requireString(
        @NonNull JSONObject object,
        @NonNull String key,
        int maxLength
    ) {
        final Object value = object.opt(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("CRASH_VAULT_STRING_INVALID");
        final String text = (String) value;
        if (text.length() > maxLength || text.indexOf('\u0000') >= 0) {
            throw new IllegalStateException("CRASH_VAULT_STRING_INVALID");
        }
        return text;
    }

    @NonNull
    private static Set<String> keySet(@NonNull JSONObject object) {
        final Iterator<String> iterator = object.keys();
        final Set<String> result = new HashSet<String>();
        while (iterator.hasNext()) result.add(iterator.next());
        return result;
    }

    @NonNull
    public static JSONObject normalizeVault(GalnerioCrashVault instance, @NonNull JSONObject state)
        throws IOException, JSONException {
        final long now = System.currentTimeMillis();
        final JSONObject vault = state.optJSONObject("vault");
        final JSONArray recent = new JSONArray();
        final Set<String> seen = new HashSet<String>();
        final JSONArray sourceRecent = vault == null ? null : vault.optJSONArray("recent");
        final int scanCount = Math.min(sourceRecent == null ? 0 : sourceRecent.length(), MAX_SCAN_RECENT);
        for (int index = 0; index < scanCount; index += 1) {
            final JSONObject sanitized = sanitizeRecord(sourceRecent.optJSONObject(index), now);
            if (sanitized == null) continue;
            final String id = sanitized.getString("id");
            if (!seen.add(id)) continue;
            recent.put(sanitized);
            if (recent.length() >= MAX_RECENT) break;
        }
        final JSONObject first = sanitizeRecord(vault == null ? null : vault.optJSONObject("first"), now);
        final JSONObject recentLast = recent.length() > 0 ? recent.optJSONObject(recent.length() - 1) : null;
        final JSONObject safeFirst = first != null ? first : recentLast;
        final JSONObject last = sanitizeRecord(vault == null ? null : vault.optJSONObject("last"), now);
        final JSONObject recentFirst = recent.length() > 0 ? recent.optJSONObject(0) : null;
        final JSONObject safeLast = last != null ? last : recentFirst;
        final Object rawTotal = vault == null ? null : vault.opt("total");
        final long total = rawTotal instanceof Number ? ((Number) rawTotal).longValue() : (long) recent.length();
        final long safeTotal = Math.min(MAX_COUNTER, Math.max(recent.length(), Math.max(total, 0L)));
        return new JSONObject()
            .put("version", ENVELOPE_VERSION)
            .put("saved_at", now)
            .put("vault", new JSONObject()
                .put("first", safeFirst == null ? JSONObject.NULL : safeFirst)
                .put("last", safeLast == null ? JSONObject.NULL : safeLast)
                .put("recent", recent)
                .put("total", safeTotal));
    }

    @Nullable
    public static JSONObject sanitizeRecord(@Nullable JSONObject source, long now) throws IOException, JSONException {
        if (source == null) return null;
        final Object timestampValue = source.opt("ts");
        if (!(timestampValue instanceof Number)) return null;
        final long timestamp = ((Number) timestampValue).longValue();
        if (timestamp < now - MAX_RECORD_AGE_MS || timestamp > now + MAX_CLOCK_SKEW_MS) return null;
        final String origin = trimWhitespace(GalnerioRedaction.redact(80, source.optString("origin", "legacy")));
        final String safeOrigin = ORIGIN_PATTERN.matcher(origin).matches() ? origin : "runtime.error";
        final String message = GalnerioRedaction.redact(320, source.optString("message", "RuntimeError: [REDACTED]"));
        String id = source.optString("id", "");
        if (!ID_PATTERN.matcher(id).matches()) id = "err_legacy_" + Long.toString(timestamp, 36);
        String code = trimWhitespace(GalnerioRedaction.redact(64, source.optString("code", "")));
        if (!CODE_PATTERN.matcher(code).matches()) code = buildCode(message, safeOrigin);
        final String causeText = optStringOrNull("cause", source);
        final String cause = causeText == null ? null : GalnerioRedaction.redact(320, causeText);
        final String stackText = optStringOrNull("stack", source);
        final String stack = stackText == null ? null : GalnerioRedaction.redact(1_600, stackText);
        return new JSONObject()
            .put("id", id)
            .put("ts", timestamp)
            .put("origin", safeOrigin)
            .put("message", message)
            .put("cause", cause == null ? JSONObject.NULL : cause)
            .put("stack", stack == null ? JSONObject.NULL : stack)
            .put("fatal", source.optBoolean("fatal", false))
            .put("code", code);
    }

    public final void saveState(@NonNull SharedPreferences prefs, @NonNull JSONObject state)
        throws IOException, JSONException {
        byte[] plain = null;
        byte[] envelope = null;
        try {
            final JSONObject normalized = normalizeVault(this, state);
            final JSONObject vault = normalized.getJSONObject("vault");
            final JSONArray recent = vault.getJSONArray("recent");
            while (utf8Length(normalized.toString()) > MAX_STATE_BYTES && recent.length() > 0) {
                recent.remove(recent.length() - 1);
            }
            if (utf8Length(normalized.toString()) > MAX_STATE_BYTES) {
                final JSONObject first = vault.optJSONObject("first");
                if (first != null) first.put("stack", JSONObject.NULL);
                final JSONObject last = vault.optJSONObject("last");
                if (last != null) last.put("stack", JSONObject.NULL);
            }
            if (utf8Length(normalized.toString()) > MAX_STATE_BYTES) {
                final JSONObject first = vault.optJSONObject("first");
                if (first != null) first.put("cause", JSONObject.NULL);
                final JSONObject last = vault.optJSONObject("last");
                if (last != null) last.put("cause", JSONObject.NULL);
            }
            if (utf8Length(normalized.toString()) > MAX_STATE_BYTES) {
                vault.put("recent", new JSONArray());
            }
            if (utf8Length(normalized.toString()) > MAX_STATE_BYTES) {
                throw new IllegalStateException("CRASH_VAULT_PLAINTEXT_TOO_LARGE");
            }
            validateState(normalized);
            plain = normalized.toString().getBytes(StandardCharsets.UTF_8);
            if (plain.length > MAX_STATE_BYTES) throw new IllegalStateException("CRASH_VAULT_PLAINTEXT_TOO_LARGE");
            final Context safeContext = context;
            if (safeContext == null) throw new IllegalStateException("CRASH_VAULT_CONTEXT_UNAVAILABLE");
            envelope = GalnerioKeyStore.protectWithDomain(safeContext, plain,
                GalnerioKeyStore.ProtectionDomain.CRASH_VAULT);
            final String encoded = Base64.encodeToString(envelope, Base64.NO_WRAP);
            if (encoded.length() > MAX_ENVELOPE_LENGTH) throw new IllegalStateException("CRASH_VAULT_ENVELOPE_TOO_LARGE");
            if (!prefs.edit().clear().putString(STORAGE_KEY, encoded).commit()) {
                throw new IllegalStateException("CRASH_VAULT_PERSISTENCE_FAILED");
            }
        } finally {
            if (plain != null) Arrays.fill(plain, (byte) 0);
            if (envelope != null) Arrays.fill(envelope, (byte) 0);
        }
    }

    @NonNull
    public static JSONObject buildRecord(
        @NonNull String originInput,
        @NonNull Throwable throwable,
        boolean fatal
    ) throws IOException, JSONException {
        final long timestamp = System.currentTimeMillis();
        sequence = (sequence + 1L) % MAX_COUNTER;
        final String baseMessage = GalnerioRedaction.redact(320, throwable.getClass().getSimpleName()
            + ": " + (throwable.getMessage() == null ? "sem mensagem" : throwable.getMessage()));
        final int maxCauses = 4;
        final List<String> causes = new ArrayList<String>();
        Throwable current = throwable.getCause();
        int depth = 0;
        while (current != null && depth < maxCauses) {
            causes.add(GalnerioRedaction.redact(320, current.getClass().getSimpleName()
                + ": " + (current.getMessage() == null ? "sem mensagem" : current.getMessage())));
            current = current.getCause();
            depth += 1;
        }
        String code = trimWhitespace(GalnerioRedaction.redact(64,
            throwable.getMessage() == null ? "" : throwable.getMessage()));
        if (!CODE_PATTERN.matcher(code).matches()) {
            // Sem código válido na mensagem, deriva o código do tipo da exceção.
            final String typeName = NON_ALNUM_PATTERN
                .matcher(throwable.getClass().getSimpleName().toUpperCase(Locale.ROOT))
                .replaceAll("_");
            int start = 0;
            int end = typeName.length();
            while (start < end && typeName.charAt(start) == '_') start += 1;
            while (end > start && typeName.charAt(end - 1) == '_') end -= 1;
            final String typeCode = typeName.substring(start, end);
            code = typeCode.length() > 0
                ? GalnerioRedaction.sanitizeCode(64, "RUNTIME_" + typeCode)
                : buildCode("", originInput);
        }
        return new JSONObject()
            .put("id", "err_" + Long.toString(timestamp, 36) + "_" + Long.toString(sequence, 36))
            .put("ts", timestamp)
            .put("origin", ORIGIN_PATTERN.matcher(trimWhitespace(GalnerioRedaction.redact(80, originInput))).matches()
                ? trimWhitespace(GalnerioRedaction.redact(80, originInput))
                : "runtime.error")
            .put("message", baseMessage)
            .put("cause", causes.isEmpty()
                ? JSONObject.NULL
                : GalnerioRedaction.redact(320, TextUtils.join(" <- ", causes)))
            .put("stack", GalnerioRedaction.redact(1_600, ExceptionsKt.stackTraceToString(throwable)))
            .put("fatal", fatal)
            .put("code", code);
    }

    @Nullable
    public static JSONObject toReportRecord(@Nullable JSONObject source) throws IOException, JSONException {
        final JSONObject record = sanitizeRecord(source, System.currentTimeMillis());
        if (record == null) return null;
        return new JSONObject()
            .put("id", record.getString("id"))
            .put("ts", record.getLong("ts"))
            .put("origin", GalnerioRedaction.redact(80, record.getString("origin")))
            .put("message", GalnerioRedaction.redact(240, record.getString("message")))
            .put("cause", optStringOrNull("cause", record) == null
                ? JSONObject.NULL
                : GalnerioRedaction.redact(240, optStringOrNull("cause", record)))
            .put("stack", optStringOrNull("stack", record) == null
                ? JSONObject.NULL
                : GalnerioRedaction.redact(800, optStringOrNull("stack", record)))
            .put("fatal", record.optBoolean("fatal", false))
            .put("code", record.getString("code"));
    }

    @Nullable
    public static String optStringOrNull(@NonNull String key, @NonNull JSONObject source) {
        if (!source.has(key) || source.isNull(key)) return null;
        final Object value = source.opt(key);
        return value instanceof String ? (String) value : null;
    }

    @NonNull
    public static String buildCode(@NonNull String message, @NonNull String origin) throws IOException {
        final String compact = trimWhitespace(GalnerioRedaction.redact(64, message));
        if (CODE_PATTERN.matcher(compact).matches()) return compact;
        final String source = java.util.Arrays.asList("window.error", "unhandledrejection", "resource", "mount", "manual").contains(origin)
            ? origin
            : "error";
        return GalnerioRedaction.sanitizeCode(64, "RUNTIME_" + NON_ALNUM_PATTERN.matcher(source.toUpperCase(Locale.ROOT)).replaceAll("_"));
    }

    public static int utf8Length(@NonNull String value) {
        final byte[] data = value.getBytes(StandardCharsets.UTF_8);
        try {
            return data.length;
        } finally {
            Arrays.fill(data, (byte) 0);
        }
    }

    @NonNull
    public static String decodeUtf8(@NonNull byte[] data) {
        if (data.length > MAX_STATE_BYTES) throw new IllegalStateException("CRASH_VAULT_PLAINTEXT_TOO_LARGE");
        final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            return decoder.decode(java.nio.ByteBuffer.wrap(data)).toString();
        } catch (Exception invalidUtf8) {
            throw new IllegalArgumentException("CRASH_VAULT_UTF8_INVALID");
        }
    }

    // Remove espaços Unicode (whitespace e space chars) das pontas.
    @NonNull
    private static String trimWhitespace(@NonNull String value) {
        int start = 0;
        int end = value.length();
        while (start < end && isWhitespace(value.charAt(start))) start += 1;
        while (end > start && isWhitespace(value.charAt(end - 1))) end -= 1;
        return value.substring(start, end);
    }

    private static boolean isWhitespace(char value) {
        return Character.isWhitespace(value) || Character.isSpaceChar(value);
    }
}
