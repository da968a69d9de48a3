/*
 * Turns validated bridge requests into JSON reply strings on the "galnerio-native" channel.
 * resolve picks one of three handlers by scope, passes the params to it as JSON text, and wraps
 * the handler's JSON object in a success envelope; errorReply builds the matching failure
 * envelope. Both envelopes carry channel, kind "result", message_id and ok, plus either result or
 * error. The static patterns and the envelope key set describe the accepted request shape. Each
 * bridge owns its own lock object, pending map and access-ordered reply cache of CachedReply
 * entries.
 */
package com.galnerio.client.runtime;

import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class GalnerioNativeBridge {
    /**
     * Keys start with a lowercase letter or '#', then take up to 159 lowercase letters, digits or
     * ':./_-', so they are 1 to 160 characters long and any upper case is rejected.
     */
    public static final Pattern keyPattern = Pattern.compile("^[a-z#][a-z0-9:./_-]{0,159}$");
    /**
     * Ids start with an ASCII letter or digit, then take up to 159 letters, digits or '._:-', so a
     * leading '.', '_' or '-' fails.
     */
    public static final Pattern idPattern = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._:-]{0,159}$");
    /**
     * The seven top-level field names an envelope may use.
     */
    public static final Set<String> envelopeKeys = ArraysKt.toSet(new String[]{"channel", "kind", "message_id", "scope",
            "command", "params", "request_id"});

    public WebView webView;
    public final GalnerioAndroidDiagnostics diagnostics;
    public final GalnerioAndroidRuntime runtime;
    public final GalnerioAndroidDjow djow;
    public final Set<String> allowedOrigins;
    public final Object lock;
    public final LinkedHashMap<String, String> pending;
    public final ReplyCache replyCache;

    public GalnerioNativeBridge(GalnerioAndroidDiagnostics diagnostics, GalnerioAndroidRuntime runtime, GalnerioAndroidDjow djow) {
        // This single origin is the only one in the set, and the set cannot be changed after
        // construction.
        Set<String> allowedOrigins = SetsKt.setOf(new String[]{"http://tauri.localhost"});
        this.diagnostics = diagnostics;
        this.runtime = runtime;
        this.djow = djow;
        this.allowedOrigins = allowedOrigins;
        this.lock = new Object();
        this.pending = new LinkedHashMap<>();
        // Access order lets the cache drop its least recently used reply once it holds more than
        // 64.
        this.replyCache = new ReplyCache(65, 0.75F, true);
    }

    /**
     * A null messageId is written as JSON null rather than passed to put, which would drop the
     * key, so message_id is always present in a failure reply.
     */
    public static String errorReply(String messageId, String error) throws JSONException {
        return new JSONObject().put("channel", "galnerio-native").put("kind", "result")
                .put("message_id", messageId == null ? JSONObject.NULL : messageId).put("ok", false).put("error", error)
                .toString();
    }

    // Dispatches a validated request to the handler of its scope and wraps the handler's JSON result.
    public final String resolve(ValidatedRequest request, String messageId) throws JSONException {
        String command = request.command;
        String scope = request.scope;
        try {
            String requestId = request.requestId;
            JSONObject params = request.params;
            String result;
            // Scope is not checked here. Any value other than the three names reaches the default
            // branch, whose exception is caught below and turned into a failure reply, so callers
            // are expected to pass only validated requests.
            switch (scope) {
                case "runtime":
                    result = this.runtime.handleRuntimeCommand(command, params.toString(), requestId);
                    break;
                case "djow":
                    result = this.djow.dispatchCommand(command, params.toString(), requestId);
                    break;
                case "diagnostics":
                    result = this.diagnostics.handleDiagnosticsCommand(command, params.toString(), requestId);
                    break;
                default:
                    throw new IllegalStateException("unreachable");
            }
            // The handler must return the text of a JSON object. An array, a plain value or
            // malformed text throws here and yields the handler-failed reply instead.
            JSONObject object = new JSONObject(result);
            return new JSONObject().put("channel", "galnerio-native").put("kind", "result").put("message_id", messageId)
                    .put("ok", true).put("result", object).toString();
        } catch (Exception e) {
            // The crash label joins scope and command, so a failing runtime command "x" is
            // recorded under "native_bridge.resolve:runtime:x". The exception text itself never
            // reaches the reply.
            GalnerioCrashVault.record("native_bridge.resolve:" + scope + ":" + command, e, false);
            return errorReply(messageId, "ANDROID_NATIVE_BRIDGE_HANDLER_FAILED");
        }
    }

    /**
     * Pairs a reply string with a fingerprint, and both fields take part in equality and hashing.
     */
    public static final class CachedReply {
        public final String fingerprint;
        public final String reply;

        public CachedReply(String fingerprint, String reply) {
            this.fingerprint = fingerprint;
            this.reply = reply;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CachedReply)) {
                return false;
            }
            CachedReply cachedReply = (CachedReply) other;
            if (!Objects.equals(this.fingerprint, cachedReply.fingerprint)) {
                return false;
            }
            return Objects.equals(this.reply, cachedReply.reply);
        }

        @Override
        public final int hashCode() {
            return this.reply.hashCode() + (this.fingerprint.hashCode() * 31);
        }

        @Override
        public final String toString() {
            return "CachedReply(fingerprint=" + this.fingerprint + ", reply=" + this.reply + ")";
        }
    }

    public static final class Companion {
    }

    public static final class ValidatedRequest {
        public final String scope;
        public final String command;
        public final String requestId;
        public final JSONObject params;

        public ValidatedRequest(String scope, String command, String requestId, JSONObject params) {
            this.scope = scope;
            this.command = command;
            this.requestId = requestId;
            this.params = params;
        }

        @Override
        public final int hashCode() {
            // Combines the four hashes as ((scope*31 + command)*31 + requestId)*31 + params.
            int result = this.scope.hashCode() * 31;
            result = (result + this.command.hashCode()) * 31;
            result = (result + this.requestId.hashCode()) * 31;
            return this.params.hashCode() + result;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ValidatedRequest)) {
                return false;
            }
            ValidatedRequest validatedRequest = (ValidatedRequest) other;
            if (!Objects.equals(this.scope, validatedRequest.scope)) {
                return false;
            }
            if (!Objects.equals(this.command, validatedRequest.command)) {
                return false;
            }
            if (!Objects.equals(this.requestId, validatedRequest.requestId)) {
                return false;
            }
            return Objects.equals(this.params, validatedRequest.params);
        }

        @Override
        public final String toString() {
            return "ValidatedRequest(scope=" + this.scope + ", command=" + this.command + ", request_id=" + this.requestId
                    + ", params=" + this.params + ")";
        }
    }
}
