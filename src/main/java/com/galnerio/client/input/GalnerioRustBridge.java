/*
 * Validates and forwards calls between Android code and a native runtime library loaded with
 * System.loadLibrary. Each public method makes sure the library is loaded and calls one native
 * function. For the UI-delivery calls, it parses the native JSON reply and checks it field by
 * field against fixed key sets, patterns, correlation rules and numeric bounds before returning
 * it. Several inputs, such as delivery ids, error codes and action-alarm payloads, are checked
 * before the native call, so malformed values of those kinds never reach it. The only shared
 * mutable state is the volatile load flag and its lock; the regexes and key sets are built once in
 * the static initializer and only read afterwards.
 */
package com.galnerio.client.input;

import kotlin.ResultKt;

import kotlin.Result;
import kotlin.Unit;

import kotlin.collections.SetsKt;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.Set;

import kotlin.jvm.functions.Function0;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.sequences.SequencesKt;
import kotlin.sequences.Sequence;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Singleton over the native runtime library. Every public call loads the library first and returns
 * either its value or a failure built by ResultKt.createFailure instead of throwing. The
 * library is loaded inside each try as well, so nothing reaches the caller as a throw.
 */
@Keep
public final class GalnerioRustBridge {

    /**
     * The single instance, created first in the static initializer; the public methods and the
     * private validators are reached through it.
     */
    public static final com.galnerio.client.input.GalnerioRustBridge INSTANCE;

    /**
     * Kind text that action-alarm prompt claims and receipts must carry; the checks compare
     * against the same literal.
     */
    private static final String ACTION_ALARM_PROMPT_KIND = "action_alarm_prompt";

    /**
     * The four section codes. validate_action_alarm_prompt_payload requires exactly these as
     * option keys, and validate_action_alarm_response_payload requires the chosen section to be
     * one of them.
     */
    private static final Set<String> ACTION_ALARM_SECTIONS;

    /**
     * Schema name and version that validate_ui_envelope requires on every UI-delivery reply.
     */
    private static final String UI_DELIVERY_SCHEMA = "galnerio.runtime.ui_delivery";
    private static final int UI_DELIVERY_VERSION = 1;

    /**
     * Set only after System.loadLibrary succeeds. It is volatile so that the unlocked read in
     * load_native_library_d1pmJ48 sees a write made under the lock by another thread.
     */
    private static volatile boolean native_loaded;

    /**
     * Serializes library loading so that concurrent first calls do not load the library twice.
     */
    private static final Object native_load_lock;

    /**
     * The only commands a sentinel UI payload may carry, compared as exact strings including the
     * leading '#' or "run:" prefix.
     */
    private static final Set<String> SENTINEL_COMMANDS;

    /**
     * Allowed keys of a sentinel UI payload. A key outside this set fails, but this check alone
     * makes none of them required.
     */
    private static final Set<String> SENTINEL_UI_KEYS;
    /**
     * Bounds matching the literals in the validators: titles up to 160 code points, options up to
     * 24, batches up to 32 deliveries, pending and quarantined counts up to 128, and attempts up
     * to 6.
     */
    private static final int MAX_ACTION_ALARM_TITLE_CHARS = 160;
    private static final int MAX_ACTION_ALARM_OPTION_CHARS = 24;
    private static final int MAX_UI_DELIVERY_BATCH = 32;
    private static final long MAX_UI_DELIVERY_PENDING = 128L;
    private static final int MAX_UI_DELIVERY_ATTEMPTS = 6;

    /**
     * Kinds a claimed or quarantined delivery may have; validate_ui_delivery_item chooses the
     * payload check by which of the two it is.
     */
    private static final Set<String> UI_DELIVERY_KINDS;

    /**
     * A delivery id is "ui_" followed by exactly 64 lowercase hex digits, 67 characters in all;
     * uppercase hex or a shorter digest fails.
     */
    private static final Regex UI_DELIVERY_ID_PATTERN;

    /**
     * Identifiers are 1 to 160 characters: a letter or digit, then up to 159 letters, digits, '.',
     * '_', ':' or '-'. For example "a:b-1" passes, while "-ab" and the empty string fail.
     */
    private static final Regex UI_IDENTIFIER_PATTERN;

    /**
     * "UI_" plus up to 61 of A-Z, 0-9 or '_', so an error code is at most 64 characters;
     * "UI_TIMEOUT" passes and "ui_timeout" fails.
     */
    private static final Regex UI_DELIVERY_ERROR_PATTERN;

    /**
     * Sentinel error text: an uppercase letter, then up to 159 of A-Z, 0-9 or '_', at most 160
     * characters in all.
     */
    private static final Regex SENTINEL_ERROR_PATTERN;

    /**
     * Native entry points resolve against the loaded library; calling one before loading succeeds
     * raises UnsatisfiedLinkError, which is why every wrapper loads first.
     */
    private static final native boolean galnerio_accept_screenshot_event(String session_id, boolean screenshot_success, boolean screenshot_attempted);

    /**
     * claim_action_alarm_prompt_d1pmJ48 maps a null reply, or the text null, to a plain null
     * result rather than a failure.
     */
    private static final native String galnerio_ui_delivery_action_alarm_prompt_claim();

    private static final native String galnerio_ui_delivery_action_alarm_prompt_complete(String delivery_id, String response_json);

    private static final native String galnerio_ui_delivery_action_alarm_prompt_enqueue(String payload_json);

    private static final native String galnerio_ui_delivery_claim();

    /**
     * The payload goes through unchecked; enqueue_sentinel_ui_delivery_IoAF18A validates only the
     * receipt that comes back.
     */
    private static final native String galnerio_ui_delivery_sentinel_enqueue(String payload_json);

    static {
        // INSTANCE is assigned before the sets and patterns exist, which works because the
        // constructor is empty and reads none of them.
        com.galnerio.client.input.GalnerioRustBridge galnerioRustBridge0 = new com.galnerio.client.input.GalnerioRustBridge();
        INSTANCE = galnerioRustBridge0;
        native_load_lock = new Object();
        // setOf keeps insertion order, so the loop over ACTION_ALARM_SECTIONS in
        // validate_action_alarm_prompt_payload checks options in the order listed here.
        UI_DELIVERY_KINDS = SetsKt.setOf(new String[]{"sentinel", "action_alarm"});
        ACTION_ALARM_SECTIONS = SetsKt.setOf(new String[]{"si", "ps", "ga", "om"});
        // Kotlin's Regex.matches requires the whole input to match, so none of these patterns
        // accepts a value with extra leading or trailing text.
        UI_DELIVERY_ID_PATTERN = new Regex("^ui_[0-9a-f]{64}$");
        UI_IDENTIFIER_PATTERN = new Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{0,159}$");
        UI_DELIVERY_ERROR_PATTERN = new Regex("^UI_[A-Z0-9_]{0,61}$");
        SENTINEL_ERROR_PATTERN = new Regex("^[A-Z][A-Z0-9_]{0,159}$");
        SENTINEL_COMMANDS = SetsKt.setOf(new String[]{"#always-armed", "run:diagnostics/sentinel/start", "run:diagnostics/sentinel/stop"});
        SENTINEL_UI_KEYS = SetsKt.setOf(new String[]{"event_id", "type", "command", "request_id", "detected_at", "started_at", "status", "raw_stored", "error", "section", "action", "source", "confidence", "runner_enqueued", "output_message", "requested_targets", "active_targets", "starting_targets", "cleanup_targets", "cleanup_session_count", "service_running"});
    }

    /**
     * Private, so INSTANCE stays the only instance.
     */
    private GalnerioRustBridge() {
    }

    /**
     * Startup error text from the native side, passed back unchanged by
     * tauri_startup_error_d1pmJ48; the reset below is exposed through
     * reset_tauri_startup_error_d1pmJ48.
     */
    private static final native String galnerio_tauri_startup_error();

    private static final native void galnerio_tauri_startup_reset();

    /**
     * Returns the native Boolean, boxed as the result, or a failure; the reply gets no further
     * check.
     */
    public final Object accept_screenshot_event_0E7RQCE(String session_id, boolean screenshot_success, boolean screenshot_attempted) {
        try {
            // A load failure is rethrown here and caught below, so it becomes this method's
            // failure before any native symbol is touched.
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            return com.galnerio.client.input.GalnerioRustBridge.galnerio_accept_screenshot_event(session_id, screenshot_success, screenshot_attempted);
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * Acknowledges one claimed delivery. The id is checked before the native call. The receipt
     * must pass the envelope check, echo the same delivery_id, and report acked or already_acked,
     * so a repeated acknowledgement also succeeds. The receipt object is the result.
     */
    public final Object ack_ui_delivery_IoAF18A(String delivery_id) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            com.galnerio.client.input.GalnerioRustBridge.INSTANCE.validate_ui_delivery_id(delivery_id);
            JSONObject jSONObject0 = this.native_json(com.galnerio.client.input.GalnerioRustBridge.galnerio_ui_delivery_ack(delivery_id), "UI_DELIVERY_ACK_RECEIPT_MISSING");
            this.validate_ui_envelope(jSONObject0);
            // optString yields "" for a missing key, so a receipt without delivery_id fails here
            // even though validate_ui_envelope lets an absent id pass.
            if(!Intrinsics.areEqual(jSONObject0.optString("delivery_id"), delivery_id)) {
                throw new IllegalStateException("UI_DELIVERY_ACK_CORRELATION_MISMATCH");
            }
            if(!SetsKt.setOf(new String[]{"acked", "already_acked"}).contains(jSONObject0.optString("status"))) {
                throw new IllegalStateException("UI_DELIVERY_ACK_STATUS_INVALID");
            }
            return jSONObject0;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * Claims one action-alarm prompt. A null reply or the text null returns a plain null, which
     * callers must tell apart from a failure value. Otherwise the envelope, the kind, a
     * well-formed id, a positive created_at and the prompt payload shape must all pass, and the
     * whole envelope is returned.
     */
    public final Object claim_action_alarm_prompt_d1pmJ48() {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            String s = com.galnerio.client.input.GalnerioRustBridge.galnerio_ui_delivery_action_alarm_prompt_claim();
            if(s == null) {
                return null;
            }
            // The reply is trimmed first, so " null\n" also counts as no prompt.
            if(Intrinsics.areEqual(StringsKt.trim(s).toString(), "null")) {
                return null;
            }
            com.galnerio.client.input.GalnerioRustBridge galnerioRustBridge0 = com.galnerio.client.input.GalnerioRustBridge.INSTANCE;
            JSONObject jSONObject0 = galnerioRustBridge0.native_json(s, "UI_DELIVERY_ACTION_ALARM_PROMPT_CLAIM_MISSING");
            galnerioRustBridge0.validate_ui_envelope(jSONObject0);
            if(!Intrinsics.areEqual(jSONObject0.optString("kind"), "action_alarm_prompt")) {
                throw new IllegalStateException("UI_DELIVERY_KIND_INVALID");
            }
            String s1 = jSONObject0.optString("delivery_id");
            // Here an empty or missing delivery_id is rejected, because "" fails the pattern; the
            // envelope check alone would have skipped it.
            galnerioRustBridge0.validate_ui_delivery_id(s1);
            // created_at must be a whole number above zero. The value 0 fails this comparison, and
            // 12.5 fails earlier inside strict_non_negative_long.
            if(galnerioRustBridge0.strict_non_negative_long(jSONObject0, "created_at") <= 0L) {
                throw new IllegalStateException("UI_DELIVERY_CREATED_AT_INVALID");
            }
            JSONObject jSONObject1 = jSONObject0.optJSONObject("payload");
            if(jSONObject1 == null) {
                throw new IllegalStateException("UI_DELIVERY_PAYLOAD_INVALID");
            }
            galnerioRustBridge0.validate_action_alarm_prompt_payload(jSONObject1);
            return jSONObject0;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * Claims a batch. The steps run in order: the envelope; a deliveries array of at most 32
     * objects, each checked by validate_ui_delivery_item; pending and quarantined counts of 0 to
     * 128; an optional positive next_retry_at; and a quarantine array whose length equals
     * quarantined and whose entries carry an id, a kind, attempts from 1 to 6 and a UI_ error
     * code. One bad element fails the whole batch.
     */
    public final Object claim_ui_deliveries_d1pmJ48() {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            com.galnerio.client.input.GalnerioRustBridge galnerioRustBridge0 = com.galnerio.client.input.GalnerioRustBridge.INSTANCE;
            JSONObject jSONObject0 = galnerioRustBridge0.native_json(com.galnerio.client.input.GalnerioRustBridge.galnerio_ui_delivery_claim(), "UI_DELIVERY_BATCH_MISSING");
            galnerioRustBridge0.validate_ui_envelope(jSONObject0);
            JSONArray jSONArray0 = jSONObject0.optJSONArray("deliveries");
            if(jSONArray0 == null) {
                throw new IllegalStateException("UI_DELIVERY_BATCH_INVALID");
            }
            // 0x20 is 32. An empty array passes, and the loop below then does nothing.
            if(jSONArray0.length() > 0x20) {
                throw new IllegalStateException("UI_DELIVERY_BATCH_TOO_LARGE");
            }
            int v = jSONArray0.length();
            for(int v1 = 0; v1 < v; ++v1) {
                JSONObject jSONObject1 = jSONArray0.optJSONObject(v1);
                if(jSONObject1 == null) {
                    throw new IllegalStateException("UI_DELIVERY_ITEM_INVALID");
                }
                com.galnerio.client.input.GalnerioRustBridge.INSTANCE.validate_ui_delivery_item(jSONObject1);
            }
            galnerioRustBridge0 = com.galnerio.client.input.GalnerioRustBridge.INSTANCE;
            long v2 = galnerioRustBridge0.strict_non_negative_long(jSONObject0, "pending");
            long v3 = galnerioRustBridge0.strict_non_negative_long(jSONObject0, "quarantined");
            if(v2 > 0x80L) {
                throw new IllegalStateException("UI_DELIVERY_PENDING_COUNT_INVALID");
            }
            if(v3 > 0x80L) {
                throw new IllegalStateException("UI_DELIVERY_QUARANTINE_COUNT_INVALID");
            }
            // isNull is true both for a missing key and for JSON null, so either one means no
            // retry time. A value that is present must be a whole number above zero.
            if(!jSONObject0.isNull("next_retry_at") && galnerioRustBridge0.strict_non_negative_long(jSONObject0, "next_retry_at") <= 0L) {
                throw new IllegalStateException("UI_DELIVERY_RETRY_TIMESTAMP_INVALID");
            }
            JSONArray jSONArray1 = jSONObject0.optJSONArray("quarantine");
            if(jSONArray1 == null) {
                throw new IllegalStateException("UI_DELIVERY_QUARANTINE_INVALID");
            }
            // For example, quarantined 2 with a three-entry quarantine array fails here, even
            // though both values are within their own bounds.
            if(((long)jSONArray1.length()) != v3) {
                throw new IllegalStateException("UI_DELIVERY_QUARANTINE_COUNT_INVALID");
            }
            int v4 = jSONArray1.length();
            for(int v5 = 0; v5 < v4; ++v5) {
                JSONObject jSONObject2 = jSONArray1.optJSONObject(v5);
                if(jSONObject2 == null) {
                    throw new IllegalStateException("UI_DELIVERY_QUARANTINE_ITEM_INVALID");
                }
                com.galnerio.client.input.GalnerioRustBridge galnerioRustBridge1 = com.galnerio.client.input.GalnerioRustBridge.INSTANCE;
                String s = jSONObject2.optString("delivery_id");
                galnerioRustBridge1.validate_ui_delivery_id(s);
                if(!com.galnerio.client.input.GalnerioRustBridge.UI_DELIVERY_KINDS.contains(jSONObject2.optString("kind"))) {
                    throw new IllegalStateException("UI_DELIVERY_KIND_INVALID");
                }
                // strict_positive_int already rejects 0 and fractions, so the accepted attempts
                // are 1 through 6.
                if(galnerioRustBridge1.strict_positive_int(jSONObject2, "attempts") > 6) {
                    throw new IllegalStateException("UI_DELIVERY_ATTEMPTS_INVALID");
                }
                // optString returns "" for a missing error_code, and "" fails the pattern because
                // it lacks the UI_ prefix.
                String s1 = jSONObject2.optString("error_code");
                if(!com.galnerio.client.input.GalnerioRustBridge.UI_DELIVERY_ERROR_PATTERN.matches(s1)) {
                    throw new IllegalStateException("UI_DELIVERY_ERROR_CODE_INVALID");
                }
            }
            return jSONObject0;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * The native call reports the outcome as a Boolean: false becomes
     * SENTINEL_SESSION_CLOSE_FAILED, and true becomes Unit.
     */
    public final Object close_sentinel_session_IoAF18A(String session_id) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            if(!com.galnerio.client.input.GalnerioRustBridge.galnerio_sentinel_session_close(session_id)) {
                throw new IllegalStateException("SENTINEL_SESSION_CLOSE_FAILED");
            }
            return Unit.INSTANCE;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * Completes a prompt in two stages. On the request side, the id must be well formed and
     * response_json must parse and hold exactly action_id, section, source and ts. On the receipt
     * side, checks cover the envelope, the kind, the same delivery_id, a completed or
     * already_completed status, persisted true, and then the nested response receipt.
     */
    public final Object complete_action_alarm_prompt_gIAlu_s(String delivery_id, String response_json) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            com.galnerio.client.input.GalnerioRustBridge galnerioRustBridge0 = com.galnerio.client.input.GalnerioRustBridge.INSTANCE;
            galnerioRustBridge0.validate_ui_delivery_id(delivery_id);
            // A parse error throws JSONException here, and the catch below turns it into this
            // method's failure.
            JSONObject jSONObject0 = new JSONObject(response_json);
            galnerioRustBridge0.validate_action_alarm_response_payload(jSONObject0);
            // The native side gets the serialization of the parsed object, not the caller's text,
            // so whitespace and key order may differ from response_json.
            String s = jSONObject0.toString();
            JSONObject jSONObject1 = galnerioRustBridge0.native_json(com.galnerio.client.input.GalnerioRustBridge.galnerio_ui_delivery_action_alarm_prompt_complete(delivery_id, s), "UI_DELIVERY_ACTION_ALARM_PROMPT_COMPLETE_MISSING");
            galnerioRustBridge0.validate_ui_envelope(jSONObject1);
            if(!Intrinsics.areEqual(jSONObject1.optString("kind"), "action_alarm_prompt")) {
                throw new IllegalStateException("UI_DELIVERY_KIND_INVALID");
            }
            if(!Intrinsics.areEqual(jSONObject1.optString("delivery_id"), delivery_id)) {
                throw new IllegalStateException("UI_DELIVERY_ACK_CORRELATION_MISMATCH");
            }
            if(!SetsKt.setOf(new String[]{"completed", "already_completed"}).contains(jSONObject1.optString("status"))) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_PROMPT_COMPLETE_INVALID");
            }
            // Only Boolean true passes; a missing key, false or the string "true" all fail.
            if(!Intrinsics.areEqual(jSONObject1.opt("persisted"), Boolean.TRUE)) {
                throw new IllegalStateException("UI_DELIVERY_NOT_PERSISTED");
            }
            JSONObject jSONObject2 = jSONObject1.optJSONObject("response");
            if(jSONObject2 == null) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_RESPONSE_RECEIPT_INVALID");
            }
            Iterator iterator0 = jSONObject2.keys();
            // The key set must match exactly, so an extra key or a missing one fails, for example
            // a receipt without duplicate.
            if(!SequencesKt.toSet(SequencesKt.asSequence(iterator0)).equals(SetsKt.setOf(new String[]{"action_id", "section", "outbox_id", "request_id", "status", "retry_count", "duplicate", "persisted"}))) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_RESPONSE_RECEIPT_INVALID");
            }
            // getString cannot throw here, because validate_action_alarm_response_payload already
            // required action_id and section to be present.
            if(!Intrinsics.areEqual(jSONObject2.optString("action_id"), jSONObject0.getString("action_id"))) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_RESPONSE_CORRELATION_MISMATCH");
            }
            if(!Intrinsics.areEqual(jSONObject2.optString("section"), jSONObject0.getString("section"))) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_RESPONSE_CORRELATION_MISMATCH");
            }
            // request_id is compared with the submitted action_id, so both receipt fields must
            // equal that one value.
            if(!Intrinsics.areEqual(jSONObject2.optString("request_id"), jSONObject0.getString("action_id"))) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_RESPONSE_CORRELATION_MISMATCH");
            }
            String s1 = jSONObject2.optString("outbox_id");
            if(!com.galnerio.client.input.GalnerioRustBridge.UI_IDENTIFIER_PATTERN.matches(s1)) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_RESPONSE_OUTBOX_ID_INVALID");
            }
            if(!SetsKt.setOf(new String[]{"pending", "confirmed", "corrected", "rolled_back"}).contains(jSONObject2.optString("status"))) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_RESPONSE_STATUS_INVALID");
            }
            // Called only for its check; the count is discarded, so any non-negative whole number
            // passes.
            galnerioRustBridge0.strict_non_negative_long(jSONObject2, "retry_count");
            if(!(jSONObject2.opt("duplicate") instanceof Boolean)) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_RESPONSE_DUPLICATE_INVALID");
            }
            if(!Intrinsics.areEqual(jSONObject2.opt("persisted"), Boolean.TRUE)) {
                throw new IllegalStateException("UI_DELIVERY_NOT_PERSISTED");
            }
            return jSONObject1;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * The native side returns null on success and error text otherwise. That text becomes the
     * failure's message unchanged, and the same convention holds for the runner, share and install
     * calls below.
     */
    public final Object configure_share_spool_IoAF18A(String path) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            String s = com.galnerio.client.input.GalnerioRustBridge.galnerio_share_configure_spool(path);
            if(s != null) {
                throw new IllegalStateException(s);
            }
            return Unit.INSTANCE;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * Enqueues a prompt. The payload shape is checked before the native call and re-serialized.
     * The receipt must have kind action_alarm_prompt, one of three statuses, persisted true, a
     * Boolean duplicate, and a well-formed delivery_id.
     */
    public final Object enqueue_action_alarm_prompt_IoAF18A(String prompt_json) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            JSONObject jSONObject0 = new JSONObject(prompt_json);
            com.galnerio.client.input.GalnerioRustBridge galnerioRustBridge0 = com.galnerio.client.input.GalnerioRustBridge.INSTANCE;
            galnerioRustBridge0.validate_action_alarm_prompt_payload(jSONObject0);
            String s = jSONObject0.toString();
            JSONObject jSONObject1 = galnerioRustBridge0.native_json(com.galnerio.client.input.GalnerioRustBridge.galnerio_ui_delivery_action_alarm_prompt_enqueue(s), "UI_DELIVERY_ACTION_ALARM_PROMPT_RECEIPT_MISSING");
            galnerioRustBridge0.validate_ui_envelope(jSONObject1);
            if(!Intrinsics.areEqual(jSONObject1.optString("kind"), "action_alarm_prompt")) {
                throw new IllegalStateException("UI_DELIVERY_KIND_INVALID");
            }
            // already_pending and already_acked count as success alongside pending.
            if(!SetsKt.setOf(new String[]{"pending", "already_pending", "already_acked"}).contains(jSONObject1.optString("status"))) {
                throw new IllegalStateException("UI_DELIVERY_ENQUEUE_STATUS_INVALID");
            }
            if(!Intrinsics.areEqual(jSONObject1.opt("persisted"), Boolean.TRUE)) {
                throw new IllegalStateException("UI_DELIVERY_NOT_PERSISTED");
            }
            if(!(jSONObject1.opt("duplicate") instanceof Boolean)) {
                throw new IllegalStateException("UI_DELIVERY_DUPLICATE_INVALID");
            }
            String s1 = jSONObject1.optString("delivery_id");
            // The id is required here; an empty id would have passed the envelope check above.
            galnerioRustBridge0.validate_ui_delivery_id(s1);
            return jSONObject1;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * Enqueues an alarm response, passing payload_json through unchecked. A null reply fails, and
     * a reply that is not JSON becomes the failure message. The parsed receipt must have queued
     * true and non-blank outbox_id and request_id.
     */
    public final Object enqueue_alarm_response_IoAF18A(String payload_json) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            String s = com.galnerio.client.input.GalnerioRustBridge.galnerio_alarm_response_enqueue(payload_json);
            if(s == null) {
                throw new IllegalStateException("ALARM_RESPONSE_NATIVE_RECEIPT_MISSING");
            }
            Object object0;
            // Parse errors are caught as a value, so the message thrown below is the reply text
            // itself rather than the JSONException text.
            try {
                object0 = new JSONObject(s);
            }
            catch(Throwable throwable1) {
                object0 = ResultKt.createFailure(throwable1);
            }
            if(object0 instanceof Result.Failure) {
                throw new IllegalStateException(s);
            }
            JSONObject jSONObject0 = (JSONObject)object0;
            // With a default of false, a missing queued key counts as not queued.
            if(!jSONObject0.optBoolean("queued", false)) {
                throw new IllegalStateException("ALARM_RESPONSE_OUTBOX_ENQUEUE_FAILED");
            }
            String s1 = jSONObject0.optString("outbox_id");
            // optString returns "" for a missing key, which isBlank rejects along with
            // whitespace-only ids.
            if(StringsKt.isBlank(s1)) {
                throw new IllegalStateException("ALARM_RESPONSE_OUTBOX_ID_MISSING");
            }
            String s2 = jSONObject0.optString("request_id");
            if(StringsKt.isBlank(s2)) {
                throw new IllegalStateException("ALARM_RESPONSE_REQUEST_ID_MISSING");
            }
            // The raw native receipt is handed back once it has been checked.
            return s;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * Null from the native side means the event was taken; any other text becomes the failure
     * message.
     */
    public final Object enqueue_runner_event_gIAlu_s(String runner_command, String event_json) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            String s = com.galnerio.client.input.GalnerioRustBridge.galnerio_runner_enqueue(runner_command, event_json);
            if(s != null) {
                throw new IllegalStateException(s);
            }
            return Unit.INSTANCE;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * Enqueues a sentinel delivery. The receipt checks mirror the prompt enqueue, except that the
     * kind must be sentinel and no delivery_id is required beyond the envelope's optional check.
     */
    public final Object enqueue_sentinel_ui_delivery_IoAF18A(String payload_json) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            com.galnerio.client.input.GalnerioRustBridge galnerioRustBridge0 = com.galnerio.client.input.GalnerioRustBridge.INSTANCE;
            JSONObject jSONObject0 = galnerioRustBridge0.native_json(com.galnerio.client.input.GalnerioRustBridge.galnerio_ui_delivery_sentinel_enqueue(payload_json), "UI_DELIVERY_SENTINEL_RECEIPT_MISSING");
            galnerioRustBridge0.validate_ui_envelope(jSONObject0);
            if(!Intrinsics.areEqual(jSONObject0.optString("kind"), "sentinel")) {
                throw new IllegalStateException("UI_DELIVERY_KIND_INVALID");
            }
            if(!SetsKt.setOf(new String[]{"pending", "already_pending", "already_acked"}).contains(jSONObject0.optString("status"))) {
                throw new IllegalStateException("UI_DELIVERY_ENQUEUE_STATUS_INVALID");
            }
            if(!Intrinsics.areEqual(jSONObject0.opt("persisted"), Boolean.TRUE)) {
                throw new IllegalStateException("UI_DELIVERY_NOT_PERSISTED");
            }
            // instanceof rejects a missing key as well as non-Boolean values such as the string
            // "false".
            if(!(jSONObject0.opt("duplicate") instanceof Boolean)) {
                throw new IllegalStateException("UI_DELIVERY_DUPLICATE_INVALID");
            }
            return jSONObject0;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    public final Object enqueue_share_IoAF18A(String payload_json) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            String s = com.galnerio.client.input.GalnerioRustBridge.galnerio_share_enqueue(payload_json);
            if(s != null) {
                throw new IllegalStateException(s);
            }
            return Unit.INSTANCE;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * data_dir goes to the native side unchecked; its error text, if any, becomes the failure
     * message.
     */
    public final Object install_runtime_IoAF18A(String data_dir) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            String s = com.galnerio.client.input.GalnerioRustBridge.galnerio_runtime_install(data_dir);
            if(s != null) {
                throw new IllegalStateException(s);
            }
            return Unit.INSTANCE;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    // Loads the native runtime once; the flag is checked again under the lock.
    public final Object load_native_library_d1pmJ48() {
        // Fast path without the lock once a load has succeeded.
        if(com.galnerio.client.input.GalnerioRustBridge.native_loaded) {
            return Unit.INSTANCE;
        }
        synchronized(com.galnerio.client.input.GalnerioRustBridge.native_load_lock) {
            // Checked again under the lock: a thread that waited while another one loaded the
            // library returns here without loading it again.
            if(com.galnerio.client.input.GalnerioRustBridge.native_loaded) {
                return Unit.INSTANCE;
            }
            try {
                System.loadLibrary("galnerio_runtime");
                com.galnerio.client.input.GalnerioRustBridge.native_loaded = true;
                return Unit.INSTANCE;
            }
            catch(Throwable throwable0) {
                return ResultKt.createFailure(throwable0);
            }
        }
    }

    /**
     * Reports failed handling of a delivery. Both inputs are checked before the native call. The
     * receipt must echo the id and report deferred, quarantined or already_acked. For any status
     * other than already_acked, it must also carry attempts from 1 to 6 and a positive
     * next_retry_at.
     */
    public final Object nack_ui_delivery_gIAlu_s(String delivery_id, String error_code) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            com.galnerio.client.input.GalnerioRustBridge galnerioRustBridge0 = com.galnerio.client.input.GalnerioRustBridge.INSTANCE;
            galnerioRustBridge0.validate_ui_delivery_id(delivery_id);
            // An error code such as "UI_RENDER_FAILED" passes; "RENDER_FAILED" fails here without
            // reaching the native side.
            if(!com.galnerio.client.input.GalnerioRustBridge.UI_DELIVERY_ERROR_PATTERN.matches(error_code)) {
                throw new IllegalStateException("UI_DELIVERY_ERROR_CODE_INVALID");
            }
            JSONObject jSONObject0 = galnerioRustBridge0.native_json(com.galnerio.client.input.GalnerioRustBridge.galnerio_ui_delivery_nack(delivery_id, error_code), "UI_DELIVERY_NACK_RECEIPT_MISSING");
            galnerioRustBridge0.validate_ui_envelope(jSONObject0);
            if(!Intrinsics.areEqual(jSONObject0.optString("delivery_id"), delivery_id)) {
                throw new IllegalStateException("UI_DELIVERY_NACK_CORRELATION_MISMATCH");
            }
            String s = jSONObject0.optString("status");
            if(!SetsKt.setOf(new String[]{"deferred", "quarantined", "already_acked"}).contains(s)) {
                throw new IllegalStateException("UI_DELIVERY_NACK_STATUS_INVALID");
            }
            // On the already_acked path, attempts and next_retry_at are not read, so the receipt
            // may omit them.
            if(!Intrinsics.areEqual(s, "already_acked")) {
                if(galnerioRustBridge0.strict_positive_int(jSONObject0, "attempts") > 6) {
                    throw new IllegalStateException("UI_DELIVERY_ATTEMPTS_INVALID");
                }
                if(galnerioRustBridge0.strict_non_negative_long(jSONObject0, "next_retry_at") <= 0L) {
                    throw new IllegalStateException("UI_DELIVERY_RETRY_TIMESTAMP_INVALID");
                }
            }
            return jSONObject0;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    private static final native String galnerio_normalize_nfc_hash(String session_id, String tag_hash);

    /**
     * The native string is returned unchecked, including null.
     */
    public final Object normalize_nfc_hash_gIAlu_s(String session_id, String tag_hash) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            return com.galnerio.client.input.GalnerioRustBridge.galnerio_normalize_nfc_hash(session_id, tag_hash);
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    private static final native String galnerio_normalize_sentinel(String session_id, String target, double x, double y);

    /**
     * session_id, target and both coordinates pass through unchanged; the native string is
     * returned unchecked.
     */
    public final Object normalize_sentinel_BWLJW6A(String session_id, String target, double x, double y) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            return com.galnerio.client.input.GalnerioRustBridge.galnerio_normalize_sentinel(session_id, target, x, y);
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * A false reply becomes OUTBOX_FLUSH_NUDGE_FAILED.
     */
    public final Object nudge_outbox_flush_d1pmJ48() {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            if(!com.galnerio.client.input.GalnerioRustBridge.galnerio_outbox_flush_nudge()) {
                throw new IllegalStateException("OUTBOX_FLUSH_NUDGE_FAILED");
            }
            return Unit.INSTANCE;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * A false reply becomes SENTINEL_SESSION_OPEN_FAILED.
     */
    public final Object open_sentinel_session_IoAF18A(String session_id) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            if(!com.galnerio.client.input.GalnerioRustBridge.galnerio_sentinel_session_open(session_id)) {
                throw new IllegalStateException("SENTINEL_SESSION_OPEN_FAILED");
            }
            return Unit.INSTANCE;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * The native reset returns nothing, so success is always Unit once loading and the call
     * complete without throwing.
     */
    public final Object reset_tauri_startup_error_d1pmJ48() {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            com.galnerio.client.input.GalnerioRustBridge.galnerio_tauri_startup_reset();
            return Unit.INSTANCE;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * A false reply becomes RUNTIME_LOW_POWER_TRANSITION_FAILED.
     */
    public final Object return_low_power_d1pmJ48() {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            if(!com.galnerio.client.input.GalnerioRustBridge.galnerio_return_low_power()) {
                throw new IllegalStateException("RUNTIME_LOW_POWER_TRANSITION_FAILED");
            }
            return Unit.INSTANCE;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * The reply must be one of five state names, and the accepted name is returned. Anything else,
     * including null, becomes SHARE_OWNERSHIP_INVALID.
     */
    public final Object share_ownership_IoAF18A(String share_id) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            String s = com.galnerio.client.input.GalnerioRustBridge.galnerio_share_ownership(share_id);
            if(!SetsKt.setOf(new String[]{"pending", "cleanup_pending", "completed", "quarantined", "absent"}).contains(s)) {
                throw new IllegalStateException("SHARE_OWNERSHIP_INVALID");
            }
            return s;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * Serializes the request and parses the reply. A null reply fails as unavailable, and a
     * non-JSON reply fails with the parse exception. A reply whose ok is not true fails with its
     * error text, or with TAMAIGOT_TRANSPORT_FAILED when it has none. The parsed object is
     * returned on success.
     */
    public final Object tamaigot_transport_IoAF18A(JSONObject request) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            String s = request.toString();
            String s1 = com.galnerio.client.input.GalnerioRustBridge.galnerio_tamaigot_transport(s);
            if(s1 == null) {
                throw new IllegalStateException("TAMAIGOT_TRANSPORT_UNAVAILABLE");
            }
            JSONObject jSONObject0 = new JSONObject(s1);
            // optBoolean defaults to false, so a reply without ok also fails.
            if(!jSONObject0.optBoolean("ok")) {
                String s2 = jSONObject0.optString("error", "TAMAIGOT_TRANSPORT_FAILED");
                throw new IllegalStateException(s2);
            }
            return jSONObject0;
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    /**
     * The native text, including null, is returned unchanged.
     */
    public final Object tauri_startup_error_d1pmJ48() {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            return com.galnerio.client.input.GalnerioRustBridge.galnerio_tauri_startup_error();
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    private static final native String galnerio_alarm_response_enqueue(String payload_json);

    private static final native boolean galnerio_outbox_flush_nudge();

    private static final native boolean galnerio_return_low_power();

    private static final native String galnerio_runner_enqueue(String runner_command, String event_json);

    private static final native String galnerio_runtime_install(String data_dir);

    private static final native boolean galnerio_sentinel_session_close(String session_id);

    private static final native boolean galnerio_sentinel_session_open(String session_id);

    private static final native String galnerio_share_configure_spool(String path);

    private static final native String galnerio_share_enqueue(String payload_json);

    private static final native String galnerio_share_ownership(String share_id);

    private static final native String galnerio_tamaigot_transport(String request_json);

    private static final native String galnerio_ui_delivery_ack(String delivery_id);

    private static final native String galnerio_ui_delivery_nack(String delivery_id, String error_code);

    /**
     * Runs block after loading the library and returns its value, or returns a failure for any
     * throw.
     */
    private final <T> Object native_call(Function0<? extends T> block) {
        try {
            ResultKt.throwOnFailure(this.load_native_library_d1pmJ48());
            return block.invoke();
        }
        catch(Throwable throwable0) {
            return ResultKt.createFailure(throwable0);
        }
    }

    // Parses a native JSON reply; a missing reply throws missingError, an unparsable one throws the raw text.
    private final JSONObject native_json(String value, String missingError) {
        if(value == null) {
            throw new IllegalStateException(missingError);
        }
        Object object0;
        try {
            object0 = new JSONObject(value);
        }
        catch(Throwable throwable0) {
            object0 = ResultKt.createFailure(throwable0);
        }
        // The JSONException text is dropped. For example, a native reply of STORE_LOCKED, which is
        // not JSON, yields a failure whose message is STORE_LOCKED.
        if(object0 instanceof Result.Failure) {
            throw new IllegalStateException(value);
        }
        return (JSONObject)object0;
    }

    /**
     * Reads a field as a non-negative whole number. 42 becomes 42.0, passes every test and returns
     * 42; 2.5 fails the remainder test; -1 fails the sign test; the string "42" or a missing key
     * fails the Number test. Every rejection uses the same message.
     */
    private final long strict_non_negative_long(JSONObject value, String name) {
        Object object0 = value.opt(name);
        Number number0 = object0 instanceof Number ? ((Number)object0) : null;
        if(number0 == null) {
            throw new IllegalStateException("UI_DELIVERY_NUMBER_INVALID");
        }
        double f = number0.doubleValue();
        // NaN fails because any comparison with NaN is false, and both infinities exceed
        // Double.MAX_VALUE.
        if(!(Math.abs(f) <= Double.MAX_VALUE)) {
            throw new IllegalStateException("UI_DELIVERY_NUMBER_INVALID");
        }
        if(!(f >= 0.0)) {
            throw new IllegalStateException("UI_DELIVERY_NUMBER_INVALID");
        }
        if(f % 1.0 != 0.0) {
            throw new IllegalStateException("UI_DELIVERY_NUMBER_INVALID");
        }
        // 9.223372036854776E18 is 2^63, Long.MAX_VALUE rounded to a double, which bounds the cast
        // below; 1e19 fails here.
        if(!(f <= 9.223372036854776E18)) {
            throw new IllegalStateException("UI_DELIVERY_NUMBER_INVALID");
        }
        return (long)f;
    }

    /**
     * Narrows to the range 1 to 2^31-1: 0 fails, 2147483647 passes, and 2147483648 fails.
     */
    private final int strict_positive_int(JSONObject value, String name) {
        long v = this.strict_non_negative_long(value, name);
        if(1L <= v && v < 0x80000000L) {
            return (int)v;
        }
        throw new IllegalStateException("UI_DELIVERY_NUMBER_INVALID");
    }

    /**
     * Text must be non-blank, have no surrounding whitespace, fit within maxCodePoints, and
     * contain no ISO control character. "Snooze" passes with a limit of 24. " Snooze" fails the
     * trim comparison. An emoji counts as one code point although it takes two chars.
     */
    private final boolean valid_action_alarm_text(String value, int maxCodePoints) {
        if(StringsKt.isBlank(value) || !Intrinsics.areEqual(value, StringsKt.trim(value).toString())) {
            return false;
        }
        if(value.codePointCount(0, value.length()) > maxCodePoints) {
            return false;
        }
        // The check runs per UTF-16 unit; surrogate halves are not ISO control characters, so
        // emoji pass, while a tab or newline fails.
        for(int v = 0; v < value.length(); ++v) {
            if(Character.isISOControl(value.charAt(v))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A prompt payload has exactly three keys. action_id must be an identifier, title valid text
     * of up to 160 code points, and options an object whose keys are exactly the four sections,
     * each holding valid text of up to 24 code points.
     */
    private final void validate_action_alarm_prompt_payload(JSONObject payload) {
        Iterator iterator0 = payload.keys();
        if(!SequencesKt.toSet(SequencesKt.asSequence(iterator0)).equals(SetsKt.setOf(new String[]{"action_id", "title", "options"}))) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_PROMPT_INVALID");
        }
        String s = payload.optString("action_id");
        if(!com.galnerio.client.input.GalnerioRustBridge.UI_IDENTIFIER_PATTERN.matches(s)) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_ID_INVALID");
        }
        String s1 = payload.optString("title");
        if(!this.valid_action_alarm_text(s1, 160)) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_TITLE_INVALID");
        }
        JSONObject jSONObject0 = payload.optJSONObject("options");
        if(jSONObject0 == null) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_OPTIONS_INVALID");
        }
        Iterator iterator1 = jSONObject0.keys();
        if(!SequencesKt.toSet(SequencesKt.asSequence(iterator1)).equals(com.galnerio.client.input.GalnerioRustBridge.ACTION_ALARM_SECTIONS)) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_OPTIONS_INVALID");
        }
        // Looping over the fixed set covers the same keys as options itself, since the check above
        // made the two sets equal.
        for(Object object0: com.galnerio.client.input.GalnerioRustBridge.ACTION_ALARM_SECTIONS) {
            String s2 = jSONObject0.optString(((String)object0));
            if(!this.valid_action_alarm_text(s2, 24)) {
                throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_OPTION_INVALID");
            }
        }
    }

    /**
     * A response payload has exactly four keys. section must be one of the four codes, source must
     * be exactly android_action_alarm, and ts must be a whole number above zero.
     */
    private final void validate_action_alarm_response_payload(JSONObject payload) {
        Iterator iterator0 = payload.keys();
        if(!SequencesKt.toSet(SequencesKt.asSequence(iterator0)).equals(SetsKt.setOf(new String[]{"action_id", "section", "source", "ts"}))) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_RESPONSE_INVALID");
        }
        String s = payload.optString("action_id");
        if(!com.galnerio.client.input.GalnerioRustBridge.UI_IDENTIFIER_PATTERN.matches(s)) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_ID_INVALID");
        }
        if(!com.galnerio.client.input.GalnerioRustBridge.ACTION_ALARM_SECTIONS.contains(payload.optString("section"))) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_SECTION_INVALID");
        }
        if(!Intrinsics.areEqual(payload.optString("source"), "android_action_alarm")) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_SOURCE_INVALID");
        }
        if(this.strict_non_negative_long(payload, "ts") <= 0L) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_TIMESTAMP_INVALID");
        }
    }

    /**
     * An action-alarm item in a claimed batch has exactly action_id and section. The literal set
     * here holds the same four codes as ACTION_ALARM_SECTIONS.
     */
    private final void validate_action_alarm_ui_payload(JSONObject payload) {
        Iterator iterator0 = payload.keys();
        if(!SequencesKt.toSet(SequencesKt.asSequence(iterator0)).equals(SetsKt.setOf(new String[]{"action_id", "section"}))) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_PAYLOAD_INVALID");
        }
        String s = payload.optString("action_id");
        if(!com.galnerio.client.input.GalnerioRustBridge.UI_IDENTIFIER_PATTERN.matches(s)) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_ID_INVALID");
        }
        if(!SetsKt.setOf(new String[]{"si", "ps", "ga", "om"}).contains(payload.optString("section"))) {
            throw new IllegalStateException("UI_DELIVERY_ACTION_ALARM_SECTION_INVALID");
        }
    }

    /**
     * Sentinel payload keys must all be in SENTINEL_UI_KEYS. raw_stored must be Boolean false,
     * both ids must be identifiers, command must be in SENTINEL_COMMANDS, detected_at must be a
     * non-negative whole number, and error must be absent, null, or match SENTINEL_ERROR_PATTERN.
     */
    private final void validate_sentinel_ui_payload(JSONObject payload) {
        Iterator iterator0 = payload.keys();
        Sequence sequence0 = (Sequence)SequencesKt.asSequence(iterator0);
        Iterator iterator1 = sequence0.iterator();
        while(iterator1.hasNext()) {
            if(!com.galnerio.client.input.GalnerioRustBridge.SENTINEL_UI_KEYS.contains(((String)iterator1.next()))) {
                throw new IllegalStateException("UI_DELIVERY_SENTINEL_PAYLOAD_INVALID");
            }
        }
        // A missing raw_stored fails too, since opt returns null there and only Boolean.FALSE
        // matches.
        if(!Intrinsics.areEqual(payload.opt("raw_stored"), Boolean.FALSE)) {
            throw new IllegalStateException("UI_DELIVERY_RAW_PAYLOAD_FORBIDDEN");
        }
        String s = payload.optString("event_id");
        if(!com.galnerio.client.input.GalnerioRustBridge.UI_IDENTIFIER_PATTERN.matches(s)) {
            throw new IllegalStateException("UI_DELIVERY_SENTINEL_EVENT_ID_INVALID");
        }
        String s1 = payload.optString("request_id");
        if(!com.galnerio.client.input.GalnerioRustBridge.UI_IDENTIFIER_PATTERN.matches(s1)) {
            throw new IllegalStateException("UI_DELIVERY_SENTINEL_REQUEST_ID_INVALID");
        }
        if(!com.galnerio.client.input.GalnerioRustBridge.SENTINEL_COMMANDS.contains(payload.optString("command"))) {
            throw new IllegalStateException("UI_DELIVERY_SENTINEL_COMMAND_INVALID");
        }
        // strict_non_negative_long already rejects negatives, so detected_at 0 is accepted here,
        // while created_at must be above zero.
        if(this.strict_non_negative_long(payload, "detected_at") < 0L) {
            throw new IllegalStateException("UI_DELIVERY_SENTINEL_TIMESTAMP_INVALID");
        }
        // isNull covers both a missing key and JSON null; only a present, non-null value is
        // matched against the pattern.
        if(!payload.isNull("error")) {
            String s2 = payload.optString("error");
            if(!com.galnerio.client.input.GalnerioRustBridge.SENTINEL_ERROR_PATTERN.matches(s2)) {
                throw new IllegalStateException("UI_DELIVERY_SENTINEL_ERROR_INVALID");
            }
        }
    }

    /**
     * Applied both to ids sent to the native side and to ids read from its replies.
     */
    private final void validate_ui_delivery_id(String delivery_id) {
        if(!com.galnerio.client.input.GalnerioRustBridge.UI_DELIVERY_ID_PATTERN.matches(delivery_id)) {
            throw new IllegalStateException("UI_DELIVERY_ID_INVALID");
        }
    }

    /**
     * Checks one batch item: id, kind, attempts from 1 to 6, positive created_at and a payload
     * object. The kind is already known to be one of the two values, so anything other than
     * sentinel goes to the action-alarm check.
     */
    private final void validate_ui_delivery_item(JSONObject delivery) {
        String s = delivery.optString("delivery_id");
        this.validate_ui_delivery_id(s);
        String s1 = delivery.optString("kind");
        if(!com.galnerio.client.input.GalnerioRustBridge.UI_DELIVERY_KINDS.contains(s1)) {
            throw new IllegalStateException("UI_DELIVERY_KIND_INVALID");
        }
        if(this.strict_positive_int(delivery, "attempts") > 6) {
            throw new IllegalStateException("UI_DELIVERY_ATTEMPTS_INVALID");
        }
        if(this.strict_non_negative_long(delivery, "created_at") <= 0L) {
            throw new IllegalStateException("UI_DELIVERY_CREATED_AT_INVALID");
        }
        JSONObject jSONObject0 = delivery.optJSONObject("payload");
        if(jSONObject0 == null) {
            throw new IllegalStateException("UI_DELIVERY_PAYLOAD_INVALID");
        }
        if(Intrinsics.areEqual(s1, "sentinel")) {
            this.validate_sentinel_ui_payload(jSONObject0);
            return;
        }
        this.validate_action_alarm_ui_payload(jSONObject0);
    }

    // Checks schema and version; a delivery_id, when present, must be well formed.
    private final void validate_ui_envelope(JSONObject result) {
        if(!Intrinsics.areEqual(result.optString("schema"), "galnerio.runtime.ui_delivery")) {
            throw new IllegalStateException("UI_DELIVERY_SCHEMA_INVALID");
        }
        Object object0 = result.opt("version");
        Number number0 = object0 instanceof Number ? ((Number)object0) : null;
        // Any Number whose intValue is 1 passes, while the string "1" or a missing version fails.
        if(number0 == null || number0.intValue() != 1) {
            throw new IllegalStateException("UI_DELIVERY_VERSION_INVALID");
        }
        String s = result.optString("delivery_id");
        Intrinsics.checkNotNull(s);
        // optString yields "" for a missing delivery_id, and mapping "" to null skips the id
        // check. Envelopes without an id therefore pass, and callers that need one check it
        // themselves.
        String s1 = s.length() <= 0 ? null : s;
        if(s1 != null) {
            this.validate_ui_delivery_id(s1);
        }
    }
}
