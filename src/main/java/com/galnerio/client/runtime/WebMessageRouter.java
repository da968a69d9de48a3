/*
 * Routes messages posted from WebView JavaScript to one of two handlers, chosen by the mode given
 * at construction. In mode 0 the handler is a native bridge. The envelope is checked step by step,
 * and the first failed check posts an error code back. Message ids are deduplicated with a SHA-256
 * fingerprint kept in the bridge's pending and cached-reply maps under its lock, and then the
 * request is resolved and its reply posted. In any other mode the handler is the overlay service.
 * Main-frame messages from the app asset origin are dispatched on their "kind" field, and messages
 * that fail a check are dropped without a reply.
 */
package com.galnerio.client.runtime;

import android.net.Uri;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.webkit.WebView;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * One listener class serves both WebViews, so the meaning of handler depends on mode. A caller
 * must pair mode 0 with a GalnerioNativeBridge and any other mode with a
 * GalnerioTamaigotOverlayService, or the cast in the matching branch throws ClassCastException.
 */
public final class WebMessageRouter implements WebViewCompat.WebMessageListener {
    /**
     * 0 selects the native bridge path; every other value selects the overlay path.
     */
    public final int mode;
    /**
     * Target of the routed messages; it is cast on each message according to mode.
     */
    public final Object handler;

    /**
     * Stores the pair unchecked; a mismatched mode and handler surfaces only when the first
     * message arrives.
     */
    public WebMessageRouter(int i, Object obj) {
        this.mode = i;
        this.handler = obj;
    }

    /**
     * The return value of each dispatch is ignored; the overlay branch answers only "ask" messages
     * and ear state, through replyProxy.
     */
    @Override
    public final void onPostMessage(WebView webView, WebMessageCompat webMessageCompat, Uri uri, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        switch (this.mode) {
            case 0:
                handleNativeRequest(webView, webMessageCompat, uri, isMainFrame, replyProxy);
                return;
            default: {
                GalnerioTamaigotOverlayService service = (GalnerioTamaigotOverlayService) this.handler;
                if (isMainFrame) {
                    // Trailing slashes are trimmed before comparing, so the bare asset origin
                    // matches with or without a trailing slash.
                    String source = uri.toString();
                    // Only the bundled asset origin may drive the overlay.
                    if (Objects.equals(StringsKt.trimEnd(source, new char[]{'/'}), "https://appassets.androidplatform.net")) {
                        Object parsed;
                        try {
                            // A null payload and a payload that is not a JSON object both end here
                            // with no effect.
                            String data = webMessageCompat.getData();
                            if (data == null) {
                                return;
                            }
                            parsed = new JSONObject(data);
                        } catch (Throwable th) {
                            // The failure value is then mapped to null, so a parse error is
                            // handled like an absent message.
                            parsed = ResultKt.createFailure(th);
                        }
                        JSONObject message = (JSONObject) (parsed instanceof Result.Failure ? null : parsed);
                        if (message != null) {
                            // optString yields "" for a missing key, and "" matches no case, so
                            // messages without a kind fall to the default and are ignored.
                            String kind = message.optString("kind");
                            if (kind != null) {
                                switch (kind) {
                                    case "export": {
                                        String name = message.optString("name");
                                        String text = message.optString("text");
                                        // The dispatch runs on the service executor rather than
                                        // the WebView callback thread; name and text are "" when
                                        // absent.
                                        service.executor.execute(new ActionDispatchRunnable(service, name, text, 1));
                                        break;
                                    }
                                    case "ask": {
                                        // A missing id reads as 0, and a missing method or path
                                        // reads as "". replyProxy travels with the task so it can
                                        // answer the page later.
                                        long id = message.optLong("id");
                                        String method = message.optString("method");
                                        String path = message.optString("path");
                                        // isNull is true both for a missing key and for JSON null,
                                        // so either case passes a null body instead of the string
                                        // "null".
                                        String body = !message.isNull("body") ? message.optString("body") : null;
                                        service.executor.execute(new AskTask(service, method, path, body, id, replyProxy));
                                        break;
                                    }
                                    case "tell": {
                                        String text = message.optString("text");
                                        if (text.equals("opened")) {
                                            service.restoreCompactLayout();
                                            break;
                                        }
                                        if (text.equals("residence:ready")) {
                                            // A call queued before the page signalled readiness is
                                            // delivered once here.
                                            String pendingCall = service.pendingCall;
                                            if (pendingCall != null) {
                                                WebView overlayView = service.webView;
                                                if (overlayView != null) {
                                                    // JSONObject.quote turns the call into a JavaScript
                                                    // string literal. The guard on
                                                    // globalThis.tamaigot_call skips the call if the
                                                    // page has not defined the function.
                                                    overlayView.evaluateJavascript("globalThis.tamaigot_call && globalThis.tamaigot_call("
                                                            + JSONObject.quote(pendingCall) + ")", null);
                                                }
                                                // Cleared even when the overlay view is gone, so a
                                                // queued call is never replayed on a later ready
                                                // signal.
                                                service.pendingCall = null;
                                            }
                                            break;
                                        }
                                        if (text.equals("closed")) {
                                            service.onPageClosed();
                                            break;
                                        }
                                        if (text.equals("sound")) {
                                            service.playSound();
                                            break;
                                        }
                                        if (text.equals("spatial")) {
                                            service.setSpatial(true);
                                            break;
                                        }
                                        if (text.equals("game:open")) {
                                            // Cleared before the null checks, so the overlay stops
                                            // counting as floating even if the layout update below
                                            // is skipped.
                                            service.floating = false;
                                            View overlayView = service.webView;
                                            if (overlayView == null) {
                                                break;
                                            }
                                            WindowManager.LayoutParams params = service.layoutParams;
                                            if (params == null) {
                                                break;
                                            }
                                            // Full screen and focusable while the game is open.
                                            params.width = -1;
                                            params.height = -1;
                                            params.x = 0;
                                            params.y = 0;
                                            params.flags &= ~8;
                                            ViewManager windowManager = service.windowManager;
                                            windowManager.updateViewLayout(overlayView, params);
                                            overlayView.requestFocus();
                                            service.setSpatial(true);
                                            break;
                                        }
                                        if (text.equals("game:close")) {
                                            WindowManager.LayoutParams params = service.layoutParams;
                                            if (params != null) {
                                                // Sets the not-focusable flag again before the
                                                // compact layout is restored, reversing the change
                                                // made by game:open.
                                                params.flags |= 8;
                                            }
                                            service.restoreCompactLayout();
                                            break;
                                        }
                                        if (text.equals("ear:open") || text.equals("ear:close")) {
                                            // Both texts share one branch, and the flag is true
                                            // only for "ear:open". The latest reply proxy is kept
                                            // so updateEar can answer the page that sent the
                                            // request.
                                            service.earOpen = text.equals("ear:open");
                                            service.earReply = replyProxy;
                                            service.updateEar();
                                            break;
                                        }
                                        if (text.startsWith("body:")) {
                                            // Text after the prefix must parse as a number. For
                                            // example, "body:812.7" gives 812.7 and "body:abc" is
                                            // ignored.
                                            Double parsedHeight = StringsKt.toDoubleOrNull(StringsKt.removePrefix(text, "body:"));
                                            if (parsedHeight != null) {
                                                double value = parsedHeight;
                                                // Finite and positive only.
                                                if (Math.abs(value) <= Double.MAX_VALUE && !(value <= 0.0)) {
                                                    TamaigotBodyBox bodyBox = service.bodyBox;
                                                    // The value is capped and then truncated. For
                                                    // example, 812.7 becomes 812 and 9000 becomes 4096.
                                                    int height = (int) Math.min(value, 4096.0);
                                                    long now = System.currentTimeMillis();
                                                    bodyBox.baseline = height;
                                                    // The new baseline is stored first; the overlay is
                                                    // resized only when tryGrow reports a change and the
                                                    // overlay is still floating.
                                                    boolean changed = bodyBox.tryGrow(now);
                                                    if (service.floating && changed) {
                                                        service.resizeOverlay();
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        if (text.startsWith("push:")) {
                                            // Only exactly two comma-separated parts are accepted.
                                            // For example, "push:10,20" gives x=10, y=20, while
                                            // "push:1,2,3" has three parts and is ignored.
                                            List list = StringsKt.split(StringsKt.removePrefix(text, "push:"), new char[]{','}, false, 0);
                                            if (list.size() != 2) {
                                                break;
                                            }
                                            Double parsedX = StringsKt.toDoubleOrNull((String) list.get(0));
                                            if (parsedX != null) {
                                                double x = parsedX;
                                                Double parsedY = StringsKt.toDoubleOrNull((String) list.get(1));
                                                if (parsedY != null) {
                                                    double y = parsedY;
                                                    TamaigotDrift drift = service.drift;
                                                    // Infinite or NaN coordinates are dropped and leave
                                                    // the drift target unchanged.
                                                    if (Math.abs(x) <= Double.MAX_VALUE && Math.abs(y) <= Double.MAX_VALUE) {
                                                        drift.targetX = x;
                                                        drift.targetY = y;
                                                        // The first accepted push also sets the last and
                                                        // current positions to the target, so motion starts
                                                        // in place instead of drifting in from the initial
                                                        // values.
                                                        if (!drift.initialized) {
                                                            drift.lastX = x;
                                                            drift.lastY = y;
                                                            drift.currentX = x;
                                                            drift.currentY = y;
                                                            drift.initialized = true;
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        // Any other text is logged, as a warning when it carries
                                        // the failure prefix and as info otherwise.
                                        if (text.startsWith("failed:")) {
                                            GalnerioLog.record("warn", "tamaigot.page", null, text, null, null);
                                            break;
                                        }
                                        GalnerioLog.record("info", "tamaigot.page", null, text, null, null);
                                        break;
                                    }
                                    case "ear_received": {
                                        // A missing generation reads as -1. Acknowledgements from
                                        // an earlier ear session no longer match earGeneration and
                                        // are discarded.
                                        if (message.optLong("generation", -1L) != service.earGeneration) {
                                            break;
                                        }
                                        TamaigotAudioDelivery delivery = service.audioDelivery;
                                        if (delivery != null) {
                                            // A missing sequence reads as -1 and can then match no
                                            // pending packet.
                                            long sequence = message.optLong("sequence", -1L);
                                            TamaigotAudioPacket next;
                                            synchronized (delivery.lock) {
                                                TamaigotAudioPacket pending = delivery.pendingPacket;
                                                // The break leaves the switch and releases the lock.
                                                // A closed delivery, no pending packet or a sequence
                                                // other than the pending one's leaves the queue
                                                // untouched.
                                                if (delivery.closed || pending == null || pending.sequence != sequence) {
                                                    break;
                                                }
                                                // The acknowledged packet is done; the queued one becomes pending.
                                                next = delivery.queuedPacket;
                                                delivery.pendingPacket = next;
                                                delivery.queuedPacket = null;
                                            }
                                            // The sink is invoked outside the lock, so sending the
                                            // next packet does not hold the lock. If the send
                                            // throws, the whole delivery is closed.
                                            if (next != null) {
                                                try {
                                                    delivery.sink.invoke(new SwitchedCall(3, delivery, next));
                                                } catch (Exception e) {
                                                    delivery.close();
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Runs the checks in a fixed order, and every rejection posts an error reply and returns.
     * Size, JSON shape and message id are checked first, and until the id is known, errors carry a
     * null id. Then come main frame, origin, channel, kind, exact key set, scope, command, request
     * id and params, followed by deduplication and resolution.
     */
    private final void handleNativeRequest(WebView webView, WebMessageCompat webMessageCompat, Uri uri, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        try {
            GalnerioNativeBridge galnerioNativeBridge = (GalnerioNativeBridge) this.handler;
            String data = webMessageCompat.getData();
            if (data == null) {
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(null, "INVALID_NATIVE_BRIDGE_MESSAGE"));
                return;
            }
            // The limit is measured in UTF-8 bytes, not characters: 262144 bytes is 256 KiB, so
            // multi-byte text reaches it with fewer characters.
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 262144) {
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(null, "NATIVE_BRIDGE_MESSAGE_TOO_LARGE"));
                return;
            }
            Object parsed;
            try {
                parsed = new JSONObject(data);
            } catch (Throwable th) {
                parsed = ResultKt.createFailure(th);
            }
            JSONObject envelope = (JSONObject) (parsed instanceof Result.Failure ? null : parsed);
            if (envelope == null) {
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(null, "INVALID_NATIVE_BRIDGE_JSON"));
                return;
            }
            String messageId = envelope.optString("message_id");
            // An id longer than 160 characters, or one that fails idPattern, is treated like a
            // missing one ("" from optString).
            if (messageId.length() > 160 || !GalnerioNativeBridge.idPattern.matcher(messageId).matches()) {
                messageId = null;
            }
            if (messageId == null) {
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(null, "INVALID_NATIVE_BRIDGE_MESSAGE_ID"));
                return;
            }
            // The frame is checked only after the id is valid, so even this rejection can be
            // matched to its request by the page.
            if (!isMainFrame) {
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(messageId, "NATIVE_BRIDGE_MAIN_FRAME_REQUIRED"));
                return;
            }
            String origin = "";
            String scheme = uri.getScheme();
            if (scheme != null) {
                String host = uri.getHost();
                if (host != null) {
                    int port = uri.getPort();
                    if (port < 0) {
                        origin = scheme + "://" + host;
                    } else {
                        origin = scheme + "://" + host + ":" + port;
                    }
                }
            }
            if (!galnerioNativeBridge.allowedOrigins.contains(origin)) {
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(messageId, "NATIVE_BRIDGE_ORIGIN_REJECTED"));
                return;
            }
            if (!Objects.equals(envelope.optString("channel"), "galnerio-native")) {
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(messageId, "INVALID_NATIVE_BRIDGE_CHANNEL"));
                return;
            }
            if (!Objects.equals(envelope.optString("kind"), "resolve")) {
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(messageId, "INVALID_NATIVE_BRIDGE_KIND"));
                return;
            }
            Iterator<String> keys = envelope.keys();
            // The envelope must carry exactly the expected set of keys.
            if (!SequencesKt.toSet(SequencesKt.asSequence(keys)).equals(GalnerioNativeBridge.envelopeKeys)) {
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(messageId, "INVALID_NATIVE_BRIDGE_ENVELOPE"));
                return;
            }
            String scope = envelope.optString("scope");
            String command = envelope.optString("command");
            String requestId = envelope.optString("request_id");
            Object validated;
            // Each check produces a Result failure whose message is the error code posted back, so
            // the first failing check decides the reply.
            if (!ArraysKt.toSet(new String[]{"diagnostics", "runtime", "djow"}).contains(scope)) {
                validated = ResultKt.createFailure(new IllegalArgumentException("INVALID_NATIVE_BRIDGE_SCOPE"));
            } else if (!GalnerioNativeBridge.keyPattern.matcher(command).matches()) {
                validated = ResultKt.createFailure(new IllegalArgumentException("INVALID_NATIVE_COMMAND"));
            } else if (requestId.length() > 160 || !GalnerioNativeBridge.idPattern.matcher(requestId).matches()) {
                validated = ResultKt.createFailure(new IllegalArgumentException("INVALID_NATIVE_REQUEST_ID"));
            } else {
                Object opt = envelope.opt("params");
                // Absent or JSON-null params become an empty object, so resolve always receives a
                // JSONObject. Any other non-object value, such as an array or string, is rejected.
                if (opt == null || opt.equals(JSONObject.NULL)) {
                    validated = new GalnerioNativeBridge.ValidatedRequest(scope, command, requestId, new JSONObject());
                } else if (!(opt instanceof JSONObject)) {
                    validated = ResultKt.createFailure(new IllegalArgumentException("INVALID_NATIVE_PARAMS"));
                } else {
                    validated = new GalnerioNativeBridge.ValidatedRequest(scope, command, requestId, (JSONObject) opt);
                }
            }
            if (validated instanceof Result.Failure) {
                Throwable failure = ((Result.Failure) validated).exception;
                String message;
                // A failure without a message falls back to the generic code.
                if (failure == null || (message = failure.getMessage()) == null) {
                    message = "INVALID_NATIVE_BRIDGE_REQUEST";
                }
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(messageId, message));
                return;
            }
            GalnerioNativeBridge.ValidatedRequest validatedRequest = (GalnerioNativeBridge.ValidatedRequest) validated;
            // The fingerprint covers the origin, the id and every validated field. The same
            // message id sent with different params or from another origin therefore hashes
            // differently.
            String canonical = new JSONObject().put("source_origin", origin).put("message_id", messageId).put("scope", validatedRequest.scope).put("command", validatedRequest.command).put("request_id", validatedRequest.requestId).put("params", validatedRequest.params).toString();
            // Fingerprint of the request, used to tell retries from reused message ids.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            Charset charset = StandardCharsets.UTF_8;
            byte[] canonicalBytes = canonical.getBytes(charset);
            byte[] hash = messageDigest.digest(canonicalBytes);
            // Each of the 32 digest bytes is written as two lowercase hex digits, which gives a
            // 64-character string. The limit of -1 disables truncation.
            String digest = ArraysKt.joinToString(hash, "", "", "", -1, "...", b -> String.format("%02x", b));
            String earlyReply = null;
            synchronized (galnerioNativeBridge.lock) {
                // The maps are checked and claimed under one lock. An identical resend replays the
                // cached reply. A resend while the first is still running gets IN_PROGRESS. The
                // same id with a different fingerprint gets MESSAGE_ID_REUSED in either map, and
                // only a new id is claimed in pending.
                GalnerioNativeBridge.CachedReply cachedReply = galnerioNativeBridge.replyCache.get(messageId);
                if (cachedReply != null) {
                    earlyReply = Objects.equals(cachedReply.fingerprint, digest) ? cachedReply.reply : GalnerioNativeBridge.errorReply(messageId, "NATIVE_BRIDGE_MESSAGE_ID_REUSED");
                } else if (galnerioNativeBridge.pending.containsKey(messageId)) {
                    earlyReply = GalnerioNativeBridge.errorReply(messageId, Objects.equals(galnerioNativeBridge.pending.get(messageId), digest) ? "NATIVE_BRIDGE_REQUEST_IN_PROGRESS" : "NATIVE_BRIDGE_MESSAGE_ID_REUSED");
                } else {
                    galnerioNativeBridge.pending.put(messageId, digest);
                }
            }
            if (earlyReply != null) {
                replyProxy.postMessage(earlyReply);
                return;
            }
            String runRequest;
            try {
                // Resolution runs outside the lock, so other messages are not blocked. The pending
                // entry keeps concurrent duplicates out meanwhile.
                runRequest = galnerioNativeBridge.resolve(validatedRequest, messageId);
            } catch (Throwable th) {
                synchronized (galnerioNativeBridge.lock) {
                    // Two-argument remove clears the entry only if it still holds this digest. A
                    // failed request is not cached, so the page may retry the same id.
                    galnerioNativeBridge.pending.remove(messageId, digest);
                }
                String location = "native_bridge.fatal:" + validatedRequest.scope + ":" + validatedRequest.command;
                GalnerioLog.error(location, "ANDROID_NATIVE_BRIDGE_FATAL", th);
                GalnerioCrashVault.record(location, th, true);
                replyProxy.postMessage(GalnerioNativeBridge.errorReply(messageId, "ANDROID_NATIVE_BRIDGE_FATAL"));
                return;
            }
            synchronized (galnerioNativeBridge.lock) {
                galnerioNativeBridge.pending.remove(messageId, digest);
                // With no cache entry, an oversized reply lets the same id run resolve again on
                // retry instead of being replayed.
                byte[] replyBytes = runRequest.getBytes(charset);
                // Oversized replies are not cached.
                if (replyBytes.length <= 262144) {
                    galnerioNativeBridge.replyCache.put(messageId, new GalnerioNativeBridge.CachedReply(digest, runRequest));
                }
            }
            // The first successful native reply seals the boot log.
            if (!GalnerioLog.sealed) {
                synchronized (GalnerioLog.LOCK) {
                    if (!GalnerioLog.sealed) {
                        JSONObject session = GalnerioLog.currentSession;
                        if (session != null) {
                            GalnerioLog.appendEntry(session, GalnerioLog.buildEntry("boot", "boot.sealed", "ok", null, null, null));
                            session.put("sealed", true);
                            GalnerioLog.sealed = true;
                            GalnerioLog.pendingFlush = true;
                            // pendingFlush is set before flush, so the sealed session is marked
                            // for writing.
                            GalnerioLog.flush();
                        }
                    }
                }
            }
            replyProxy.postMessage(runRequest);
        } catch (Throwable throwable) {
            // Rethrows any error from this method unchanged, including the checked exception that
            // getInstance may throw, without declaring it.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is. The
        // method never returns normally; its return type only lets callers write throw.
        throw (T) thrown;
    }
}
