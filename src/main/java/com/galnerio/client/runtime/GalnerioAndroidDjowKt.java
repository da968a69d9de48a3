/*
 * Provides helpers for native failure reporting and event envelopes. sanitizeCode keeps a trimmed
 * code only if it matches the uppercase code pattern and otherwise returns the fallback;
 * reportNativeFailure records a non-fatal crash whose message is the sanitized code. buildEnvelope
 * creates an event that includes the current registry status, and buildEnvelopeWithDefaults
 * applies optional defaults before delegating to it.
 */
package com.galnerio.client.runtime;

import android.content.Context;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class GalnerioAndroidDjowKt {
    /**
     * Accepts 3 to 64 characters: an uppercase letter, then uppercase letters, digits or
     * underscores; "io_err" fails and gets the fallback.
     */
    public static final Regex codePattern = new Regex("^[A-Z][A-Z0-9_]{2,63}$");

    public static final void reportNativeFailure(String key, String code) {
        GalnerioCrashVault.record(key, new IllegalStateException(sanitizeCode(code, "DJOW_NATIVE_FAILED")), false);
    }

    public static final String sanitizeCode(String code, String fallback) {
        // Trims before matching, so " NATIVE_X " passes as "NATIVE_X"; null goes straight to the
        // fallback.
        String trimmed = code != null ? StringsKt.trim((CharSequence) code).toString() : null;
        if (trimmed != null && codePattern.matches(trimmed)) {
            return trimmed;
        }
        return fallback;
    }

    public static final JSONObject buildEnvelope(Context context, String channel, String type, String name,
            String requestId, long issuedAtEpochMs, JSONObject payload, JSONObject details, String error) {
        return GalnerioSensoryWebBoundary.createEvent(channel, type, name, requestId, issuedAtEpochMs,
                GalnerioDjowRegistry.status(context), payload, details, error);
    }

    // Bit 0x20 of the mask defaults the timestamp to now, bit 0x100 defaults the error to null.
    public static JSONObject buildEnvelopeWithDefaults(Context context, String channel, String type, String name,
            String requestId, long issuedAtEpochMs, JSONObject payload, JSONObject details, String error, int mask) {
        // No other mask bits are read; with mask 0x120 both defaults apply, so the passed
        // issuedAtEpochMs and error have no effect.
        return GalnerioAndroidDjowKt.buildEnvelope(context, channel, type, name, requestId,
                (mask & 0x20) != 0 ? System.currentTimeMillis() : issuedAtEpochMs, payload, details,
                (mask & 0x100) != 0 ? null : error);
    }
}
