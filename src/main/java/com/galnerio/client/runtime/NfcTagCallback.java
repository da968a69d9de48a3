/*
 * Handles one NFC tag read for a diagnostics request. It hex-encodes the tag id and passes it with
 * hashKey to the Rust bridge normalizer. It then checks the returned candidate with SignalParser
 * against the nfc.tag section. Each successful pass builds one ok or error result with buildResult
 * and posts it to diagnostics.handler in a DispatchRunnable with the cleanup callback, so delivery
 * happens on the handler's thread. A JSONException is rethrown unchecked.
 */
package com.galnerio.client.runtime;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.galnerio.client.input.GalnerioRustBridge;

import sentinel.SignalParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import kotlin.Result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NfcTagCallback implements NfcAdapter.ReaderCallback {
    public final GalnerioAndroidDiagnostics diagnostics;
    public final String sessionId;
    public final String requestId;
    public final long startTimeMillis;
    public final String hashKey;
    public final NfcCleanupCallback callback;

    public NfcTagCallback(GalnerioAndroidDiagnostics diagnostics, String sessionId, String requestId,
                          long startTimeMillis, String hashKey, NfcCleanupCallback callback) {
        this.diagnostics = diagnostics;
        this.sessionId = sessionId;
        this.requestId = requestId;
        this.startTimeMillis = startTimeMillis;
        this.hashKey = hashKey;
        this.callback = callback;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        try {
            // The tag id is hex-encoded before normalization. Only its SHA-256 is reported as
            // tag_id_hash in the ok payload, never the raw id.
            String tagIdHash = GalnerioAndroidDiagnostics.toHex(tag.getId());
            Object normalize = GalnerioRustBridge.INSTANCE.normalize_nfc_hash_gIAlu_s(hashKey, tagIdHash);
            // A Result.Failure result counts as failure. Any other result is cast to String below.
            boolean failed = normalize instanceof Result.Failure;
            JSONObject payload = null;
            if (failed) {
                JSONObject pl = new JSONObject();
                // The error code is the failure's message, or NFC_NORMALIZATION_FAILED when the
                // exception or its message is null.
                Throwable cause = (normalize instanceof Result.Failure ? ((Result.Failure) normalize).exception : null);
                String errStr = (cause != null ? cause.getMessage() : null);
                String errCode = (errStr != null ? errStr : "NFC_NORMALIZATION_FAILED");

                // The data object pl is empty on this path.
                payload = GalnerioAndroidDiagnostics.buildResult(
                        sessionId, requestId, startTimeMillis, "error", true, "not_required",
                        pl, errCode
                );
            } else {
                // failed is false here, so this is a plain cast of the bridge result.
                String candidate = (String) (failed ? null : normalize);
                if (candidate != null) {
                    // Only a candidate accepted by SignalParser.parseSignal against the "nfc.tag" sections gives
                    // an ok result. A null candidate or a null signal falls through to
                    // NFC_CANDIDATE_REJECTED.
                    Set<String> allowedSections = Collections.singleton("nfc.tag");

                    JSONObject signal = SignalParser.parseSignal(candidate, allowedSections);
                    if (signal != null) {
                        // Only the hash of the hex id goes into tag_id_hash; the tech list is
                        // copied into a JSON array in its given order.
                        JSONObject pl = new JSONObject().put("tag_id_hash", GalnerioAndroidDiagnostics.hashIdentifier(tagIdHash))
                                .put("tech_list", new JSONArray(Arrays.asList(tag.getTechList())))
                                .put("candidate", signal);

                        payload = GalnerioAndroidDiagnostics.buildResult(
                                sessionId, requestId, startTimeMillis, "ok", true, "not_required",
                                pl, null
                        );
                        // Postar diagnostic no handler
                        diagnostics.handler.post(new DispatchRunnable(5, callback, payload));
                        // Returning here keeps the rejection payload below from being built and
                        // posted as a second result.
                        return;
                    }
                }

                // Reached both when the bridge returns null and when parseSignal returns null.
                payload = GalnerioAndroidDiagnostics.buildResult(
                        sessionId, requestId, startTimeMillis, "error", true, "not_required",
                        new JSONObject(), "NFC_CANDIDATE_REJECTED"
                );
            }

            // Postar o diagnostic final no handler
            diagnostics.handler.post(new DispatchRunnable(5, callback, payload));
        } catch (JSONException e) {
            // The checked JSONException escapes unwrapped even though onTagDiscovered declares no
            // checked exceptions.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e) so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
