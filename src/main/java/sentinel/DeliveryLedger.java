/*
 * Keeps a bounded, persisted list of sentinel events as JSON objects in one SharedPreferences
 * entry, stored as a Base64 envelope made by protectSentinel and read back through
 * unprotectSentinel. appendEvent, readEventStrings and removeEvent each take lock and load the
 * whole list with loadEvents; the two writers then replace the list wholesale with saveEvents, so
 * every change rewrites the full list. validateEvent checks event shape on append and again for
 * every entry on load, so one stored entry that fails it makes every later load throw. clearLedger
 * wipes the preferences file and then the delivery key.
 */
package sentinel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.galnerio.client.runtime.GalnerioKeyStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeliveryLedger {
    private static final String PREFS_NAME = "galnerio_sentinel_delivery_ledger_v1";
    private static final String DEBTS_KEY = "encrypted_debts";
    /**
     * Upper bound on stored events, enforced on append, save and load; once 64 entries are held,
     * appendEvent refuses any new id.
     */
    private static final int MAX_DEBTS = 64;
    /**
     * Limit on the Base64 text kept in preferences, checked before decoding on load and after
     * encoding on save.
     */
    private static final int MAX_ENVELOPE_CHARS = 2 * 1024 * 1024;
    /**
     * Limit on the JSON bytes, checked on both the save and load paths.
     */
    private static final int MAX_PLAINTEXT_BYTES = 1024 * 1024;

    /**
     * Accepts 1 to 160 characters: an ASCII letter or digit first, then up to 159 of letters,
     * digits, '.', '_', ':' or '-'. For example "evt-7" matches, while ".evt" and the empty string
     * do not.
     */
    public static final Regex EVENT_ID_PATTERN = new Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,159}$");
    /**
     * The only values validateEvent accepts in an event's "type" field; matching is exact and
     * case-sensitive.
     */
    public static final Set<String> eventTypes = SetsKt.setOf(new String[]{
            "sentinel.detected",
            "sentinel.error",
            "sentinel.service.error",
            "sentinel.service.started",
            "sentinel.service.stopped",
            "sentinel.timeout"
    });
    /**
     * Guards every load-modify-save sequence in this class; loadEvents and saveEvents do not take
     * it themselves, so other callers of them must hold it to avoid lost updates.
     */
    public static final Object lock = new Object();

    /**
     * Appends an event idempotently: resending the same event is a no-op, while a different body
     * under an existing event_id throws a collision error. Equality is checked on the serialized
     * JSON text, so the same fields in a different key order may count as a collision.
     */
    public static void appendEvent(Context context, String eventUtf8Json) throws JSONException {
        String eventId;
        // Validation runs before the lock is taken, so malformed input fails without touching
        // storage.
        JSONObject event = validateEvent(eventUtf8Json);
        eventId = event.getString("event_id");

        synchronized (lock) {
            ArrayList<JSONObject> events = new ArrayList<JSONObject>(loadEvents(context));

            int existingIndex = -1;
            // The scan stops at the first match; loadEvents already rejects duplicate ids, so at
            // most one can exist.
            for (int index = 0; index < events.size() && existingIndex < 0; index++) {
                JSONObject existing = events.get(index);
                if (Intrinsics.areEqual(existing.optString("event_id"), eventId)) {
                    existingIndex = index;
                }
            }

            if (existingIndex >= 0) {
                if (!Intrinsics.areEqual(events.get(existingIndex).toString(), event.toString())) {
                    throw new IllegalStateException("SENTINEL_DELIVERY_EVENT_ID_COLLISION");
                }
                return;
            }
            // Capacity is checked only for new ids, so repeating an identical event still succeeds
            // when the ledger holds 64 events.
            if (events.size() >= MAX_DEBTS) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_CAPACITY_EXCEEDED");
            }
            events.add(event);
            saveEvents(context, events);
        }
    }

    /**
     * Parses and checks one event, returning the parsed object or throwing
     * IllegalArgumentException, or JSONException for text that does not parse. The size rule
     * counts UTF-8 bytes and allows 2 to 16384: for instance, 8193 two-byte characters make 16386
     * bytes and are rejected, with the same message used for inputs under 2 bytes.
     */
    public static JSONObject validateEvent(String eventUtf8Json) throws JSONException {
        byte[] utf8Bytes = eventUtf8Json.getBytes(StandardCharsets.UTF_8);

        try {
            if (utf8Bytes.length < 2 || utf8Bytes.length >= 16385) {
                throw new IllegalArgumentException("SENTINEL_DELIVERY_EVENT_TOO_LARGE");
            }
        } finally {
            // The byte copy is only needed for its length, so it is zeroed in finally whether or
            // not the size check throws.
            Arrays.fill(utf8Bytes, (byte) 0);
        }

        JSONObject event = new JSONObject(eventUtf8Json);
        String eventId = event.optString("event_id");
        // optString yields an empty string for a missing id, which the pattern rejects.
        if (!EVENT_ID_PATTERN.matches(eventId)) {
            throw new IllegalArgumentException("SENTINEL_DELIVERY_EVENT_ID_INVALID");
        }

        String type = event.optString("type");
        if (!eventTypes.contains(type)) {
            throw new IllegalArgumentException("SENTINEL_DELIVERY_EVENT_TYPE_INVALID");
        }
        // raw_stored must be present as the JSON boolean false; a missing field, true, or the
        // string "false" all fail.
        if (!Intrinsics.areEqual(event.opt("raw_stored"), Boolean.FALSE)) {
            throw new IllegalArgumentException("SENTINEL_DELIVERY_RAW_PAYLOAD_FORBIDDEN");
        }
        return event;
    }

    /**
     * Returns each stored event re-serialized with toString, in stored order, as a new list; an
     * absent ledger gives an empty list.
     */
    public static ArrayList<String> readEventStrings(Context context) throws JSONException {
        ArrayList<String> events;
        synchronized (lock) {
            List<JSONObject> objects = loadEvents(context);
            events = new ArrayList<String>(objects.size());
            Iterator<JSONObject> iterator = objects.iterator();

            while (iterator.hasNext()) {
                JSONObject object = iterator.next();
                String utf8JsonString = object.toString();
                events.add(utf8JsonString);
            }
        }
        return events;
    }

    /**
     * Removes every entry with the given id and confirms the removal by reading storage back; an
     * unknown id or an empty ledger returns without writing.
     */
    public static void removeEvent(Context context, String eventId) throws JSONException {
        if (!EVENT_ID_PATTERN.matches(eventId)) {
            throw new IllegalArgumentException("SENTINEL_DELIVERY_EVENT_ID_INVALID");
        }

        synchronized (lock) {
            List<JSONObject> currentEvents = loadEvents(context);

            if (currentEvents.isEmpty()) {
                return;
            }

            boolean eventExists = false;
            Iterator<JSONObject> iterator = currentEvents.iterator();

            while (iterator.hasNext()) {
                JSONObject event = iterator.next();
                if (Intrinsics.areEqual(event.optString("event_id"), eventId)) {
                    eventExists = true;
                    break;
                }
            }

            // Skipping the save when nothing matches avoids a needless preferences commit.
            if (!eventExists) {
                return;
            }

            ArrayList<JSONObject> remainingEvents = new ArrayList<JSONObject>();
            Iterator<JSONObject> remainingIterator = currentEvents.iterator();

            while (remainingIterator.hasNext()) {
                JSONObject candidate = remainingIterator.next();
                if (!Intrinsics.areEqual(candidate.optString("event_id"), eventId)) {
                    remainingEvents.add(candidate);
                }
            }

            // When the last event is removed this passes an empty list, which makes saveEvents
            // delete the preference key instead of storing an empty array.
            saveEvents(context, remainingEvents);

            // Re-reading decodes the stored envelope again, so the check covers what was persisted
            // rather than the in-memory list.
            List<JSONObject> updatedEvents = loadEvents(context);

            if (!updatedEvents.isEmpty()) {
                Iterator<JSONObject> verificationIterator = updatedEvents.iterator();

                while (verificationIterator.hasNext()) {
                    JSONObject candidate = verificationIterator.next();
                    if (Intrinsics.areEqual(candidate.optString("event_id"), eventId)) {
                        throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_REMOVE_FAILED");
                    }
                }
            }
        }
    }

    /**
     * Clears the whole preferences file rather than just DEBTS_KEY, confirms that nothing remains,
     * and only then calls clearSentinelDeliveryKey, so a failed clear throws before the key is
     * touched.
     */
    public static void clearLedger(Context context) {
        synchronized (lock) {
            Context applicationContext = context.getApplicationContext();
            SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, 0);
            if (!prefs.edit().clear().commit()) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_CLEAR_FAILED");
            }

            Map<String, ?> allEntries = prefs.getAll();
            if (!allEntries.isEmpty()) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_CLEAR_FAILED");
            }
            GalnerioKeyStore.clearSentinelDeliveryKey(applicationContext);
        }
    }

    /**
     * Decodes and checks the stored state. An absent key means an empty ledger, while any
     * malformed, oversized or duplicate content throws IllegalStateException instead of being
     * skipped. The empty case returns an immutable list, so callers copy the result before editing
     * it, as appendEvent does.
     */
    public static List loadEvents(Context context) throws JSONException {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, 0);
        String encryptedValue = prefs.getString(DEBTS_KEY, null);

        if (encryptedValue == null) {
            return Collections.emptyList();
        }
        // A value that is present but empty or only whitespace is treated as corrupt, unlike the
        // absent case above.
        if (StringsKt.isBlank(encryptedValue) || encryptedValue.length() > MAX_ENVELOPE_CHARS) {
            throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_ENVELOPE_INVALID");
        }

        byte[] envelope = null;
        byte[] plaintext = null;

        try {
            envelope = Base64.decode(encryptedValue, Base64.NO_WRAP);
            plaintext = GalnerioKeyStore.unprotectSentinel(applicationContext, envelope);

            if (plaintext.length > MAX_PLAINTEXT_BYTES) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_PLAINTEXT_TOO_LARGE");
            }

            JSONObject root = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            Iterator<String> keysIterator = root.keys();

            // The stored state must hold exactly the "version" and "events" keys.
            Set<String> keySet = SequencesKt.toSet(SequencesKt.asSequence(keysIterator));
            if (!Intrinsics.areEqual(keySet, SetsKt.setOf(new String[]{"version", "events"}))) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_STATE_INVALID");
            }

            Object versionValue = root.opt("version");
            // Any JSON number passes the type test; its intValue must then equal 1.
            Number versionNumber = versionValue instanceof Number ? (Number) versionValue : null;
            if (versionNumber == null || versionNumber.intValue() != 1) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_VERSION_INVALID");
            }

            JSONArray eventsArray = root.optJSONArray("events");
            if (eventsArray == null) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_STATE_INVALID");
            }
            // Checked before iterating, so an oversized array is rejected without validating each
            // entry.
            if (eventsArray.length() > MAX_DEBTS) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_CAPACITY_EXCEEDED");
            }

            Set<String> eventIds = new LinkedHashSet<String>();
            ArrayList<JSONObject> loadedEvents = new ArrayList<JSONObject>();

            int index = 0;
            int length = eventsArray.length();

            while (index < length) {
                // optJSONObject returns null for an element that is not an object, such as a
                // string or a number.
                JSONObject rawEvent = eventsArray.optJSONObject(index);

                if (rawEvent == null) {
                    throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_EVENT_INVALID");
                }

                String rawEventJson = rawEvent.toString();

                // Each stored event goes through the same checks as on append, by way of its
                // serialized text.
                JSONObject event = validateEvent(rawEventJson);
                String eventId = event.getString("event_id");

                // LinkedHashSet.add returns false for a repeated id, so two entries that both
                // carry "evt-1" make the whole load fail.
                if (!eventIds.add(eventId)) {
                    throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_DUPLICATE");
                }

                loadedEvents.add(event);
                index++;
            }

            return loadedEvents;
        } finally {
            // The decoded buffers are zeroed on every exit, including each throw above.
            if (envelope != null) {
                Arrays.fill(envelope, (byte) 0);
            }
            if (plaintext != null) {
                Arrays.fill(plaintext, (byte) 0);
            }
        }
    }

    /**
     * Replaces the whole stored list. An empty list deletes DEBTS_KEY, so loadEvents later sees
     * the absent case; otherwise it writes {"version":1,"events":[...]} in list order, passes the
     * bytes through protectSentinel, Base64-encodes the result without line breaks and commits
     * synchronously.
     */
    public static void saveEvents(Context context, ArrayList<JSONObject> events) throws JSONException {
        if (events.size() > MAX_DEBTS) {
            throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_CAPACITY_EXCEEDED");
        }

        Context applicationContext = context.getApplicationContext();
        SharedPreferences prefs = applicationContext.getSharedPreferences(PREFS_NAME, 0);

        if (events.isEmpty()) {
            if (!prefs.edit().remove(DEBTS_KEY).commit()) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_PERSISTENCE_FAILED");
            }
            // A true result from commit is not taken as proof on its own; the key must also be
            // gone.
            if (prefs.contains(DEBTS_KEY)) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_PERSISTENCE_FAILED");
            }
            return;
        }

        JSONObject root = new JSONObject().put("version", 1);
        JSONArray array = new JSONArray();

        Iterator<JSONObject> iterator = events.iterator();
        while (iterator.hasNext()) {
            JSONObject event = iterator.next();
            array.put(event);
        }

        JSONObject rootWithEvents = root.put("events", array);
        byte[] plaintext = null;
        byte[] plaintextCopy = null;
        byte[] envelope = null;
        byte[] envelopeCopy = null;
        try {
            String rootStringUtf8 = rootWithEvents.toString();
            plaintext = rootStringUtf8.getBytes(StandardCharsets.UTF_8);
            // plaintextCopy and envelopeCopy refer to the same arrays and are what the finally
            // block zeroes once the write is done.
            plaintextCopy = plaintext;

            // Checked before protectSentinel runs, with the same limit loadEvents applies to the
            // plaintext it reads back.
            if (plaintext.length > MAX_PLAINTEXT_BYTES) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_PLAINTEXT_TOO_LARGE");
            }

            envelope = GalnerioKeyStore.protectSentinel(applicationContext, plaintext);
            envelopeCopy = envelope;
            String encodedEnvelope = Base64.encodeToString(envelope, Base64.NO_WRAP);

            // Uses the same comparison loadEvents applies, so a value written here is not refused
            // on read for its length.
            if (encodedEnvelope.length() > MAX_ENVELOPE_CHARS) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_ENVELOPE_TOO_LARGE");
            }
            if (!prefs.edit().putString(DEBTS_KEY, encodedEnvelope).commit()) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_PERSISTENCE_FAILED");
            }

            // Read the value back to confirm the commit really stored it.
            String storedValue = prefs.getString(DEBTS_KEY, null);
            if (!Intrinsics.areEqual(storedValue, encodedEnvelope)) {
                throw new IllegalStateException("SENTINEL_DELIVERY_LEDGER_PERSISTENCE_FAILED");
            }
        } finally {
            if (plaintextCopy != null) {
                Arrays.fill(plaintextCopy, (byte) 0);
            }
            if (envelopeCopy != null) {
                Arrays.fill(envelopeCopy, (byte) 0);
            }
        }
    }
}
