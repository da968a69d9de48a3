package com.galnerio.client.runtime;

import android.net.Uri;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.webkit.WebView;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import json.DiagnosticJson;
import lambda.HexFormatter;

public final class WebMessageRouter {
    public final int mode;
    public final Object handler;

    public WebMessageRouter(int i, Object obj) {
        this.mode = i;
        this.handler = obj;
    }

    /**
     * Mode 0 routes to the native bridge; every other mode treats the handler as the overlay
     * service. The handler's type must match the mode, or the cast throws.
     */
    public final void dispatch(WebView webView, A0.a_2 webMessageCompat, Uri uri, boolean isMainFrame, B0.i overlayController) {
        switch (this.mode) {
            case 0:
                handleNativeRequest(webView, webMessageCompat, uri, isMainFrame, overlayController);
                return;
            default: {
                GalnerioTamaigotOverlayService service = (GalnerioTamaigotOverlayService) this.handler;
                // Messages from subframes or other origins are dropped without a reply.
                if (isMainFrame) {
                    String source = uri.toString();
                    // Only the bundled asset origin may drive the overlay.
                    if (i2.f_2.a(q2.h_2.a0(source, '/'), "https://appassets.androidplatform.net")) {
                        Object parsed;
                        try {
                            String data = webMessageCompat.d();
                            if (data == null) {
                                return;
                            }
                            parsed = new JSONObject(data);
                        } catch (Throwable th) {
                            parsed = P0.h0_2.h(th);
                        }
                        JSONObject message = (JSONObject) (parsed instanceof U1.h_2 ? null : parsed);
                        if (message != null) {
                            String kind = message.optString("kind");
                            // optString never returns null; a missing kind reads as empty and
                            // falls to the default branch, which ignores it.
                            if (kind != null) {
                                switch (kind) {
                                    case "export": {
                                        String name = message.optString("name");
                                        String text = message.optString("text");
                                        service.executor.execute(new ServiceTask(service, name, text, 1));
                                        break;
                                    }
                                    case "ask": {
                                        // A missing id reads as 0.
                                        long id = message.optLong("id");
                                        String method = message.optString("method");
                                        String path = message.optString("path");
                                        // isNull is true both for an absent key and for JSON null,
                                        // and either way body is passed as null. Non-string values
                                        // are turned into their string form.
                                        String body = !message.isNull("body") ? message.optString("body") : null;
                                        service.executor.execute(new AskTask(service, method, path, body, id, overlayController));
                                        break;
                                    }
                                    case "tell": {
                                        String text = message.optString("text");
                                        if (text.equals("opened")) {
                                            service.restoreCompactLayout();
                                            break;
                                        }
                                        if (text.equals("residence:ready")) {
                                            String pendingCall = service.pendingCall;
                                            if (pendingCall != null) {
                                                WebView overlayView = service.webView;
                                                if (overlayView != null) {
                                                    // quote makes the pending call a JSON string
                                                    // literal, so its contents cannot end the call
                                                    // expression. The guard skips the call when the page
                                                    // has not defined tamaigot_call.
                                                    overlayView.evaluateJavascript("globalThis.tamaigot_call && globalThis.tamaigot_call("
                                                            + JSONObject.quote(pendingCall) + ")", null);
                                                }
                                                // Cleared even when there is no web view, so the
                                                // pending call is dropped rather than retried.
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
                                            // Cleared before the view checks, so body-size
                                            // messages stop resizing the overlay even if the
                                            // layout update below is skipped.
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
                                            // Clearing FLAG_NOT_FOCUSABLE (8) lets the window take
                                            // focus. Width and height of -1 are MATCH_PARENT.
                                            params.flags &= ~8;
                                            ViewManager windowManager = service.windowManager;
                                            windowManager.updateViewLayout(overlayView, params);
                                            // Focus is requested only after the updated, focusable
                                            // layout has been applied.
                                            overlayView.requestFocus();
                                            service.setSpatial(true);
                                            break;
                                        }
                                        if (text.equals("game:close")) {
                                            WindowManager.LayoutParams params = service.layoutParams;
                                            if (params != null) {
                                                // Puts back FLAG_NOT_FOCUSABLE, which game:open
                                                // cleared. This runs before restoreCompactLayout.
                                                params.flags |= 8;
                                            }
                                            service.restoreCompactLayout();
                                            break;
                                        }
                                        if (text.equals("ear:open") || text.equals("ear:close")) {
                                            service.earOpen = text.equals("ear:open");
                                            // The controller is stored on both open and close.
                                            service.earReply = overlayController;
                                            service.updateEar();
                                            break;
                                        }
                                        if (q2.p_2.F(text, "body:")) {
                                            Double parsedHeight = q2.n_2.z(q2.h_2.Q(text, "body:"));
                                            if (parsedHeight != null) {
                                                double value = parsedHeight;
                                                // Finite and positive only.
                                                if (Math.abs(value) <= Double.MAX_VALUE && !(value <= 0.0)) {
                                                    TamaigotBodyBox bodyBox = service.bodyBox;
                                                    // The height is capped at 4096 and truncated toward
                                                    // zero. For example, 5000.7 gives 4096, 120.9 gives
                                                    // 120 and 0.5 gives 0.
                                                    int height = (int) Math.min(value, 4096.0);
                                                    long now = System.currentTimeMillis();
                                                    bodyBox.height = height;
                                                    boolean changed = bodyBox.update(now);
                                                    // The overlay is resized only while floating and
                                                    // only when the box reports a change.
                                                    if (service.floating && changed) {
                                                        service.resizeOverlay();
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        if (q2.p_2.F(text, "push:")) {
                                            List list = q2.h_2.U(q2.h_2.Q(text, "push:"), new char[]{','});
                                            // Exactly two comma-separated parts are required;
                                            // push:1,2,3 is ignored.
                                            if (list.size() != 2) {
                                                break;
                                            }
                                            Double parsedX = q2.n_2.z((String) list.get(0));
                                            if (parsedX != null) {
                                                double x = parsedX;
                                                Double parsedY = q2.n_2.z((String) list.get(1));
                                                if (parsedY != null) {
                                                    double y = parsedY;
                                                    TamaigotDrift drift = service.drift;
                                                    // Infinite or NaN coordinates are ignored.
                                                    if (Math.abs(x) <= Double.MAX_VALUE && Math.abs(y) <= Double.MAX_VALUE) {
                                                        drift.targetX = x;
                                                        drift.targetY = y;
                                                        // The first valid push snaps the current and last
                                                        // positions to the target, so the first move does
                                                        // not drift in from the origin.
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
                                        if (q2.p_2.F(text, "failed:")) {
                                            GalnerioLog.log("warn", "tamaigot.page", null, text, null, null);
                                            break;
                                        }
                                        // Any tell text not matched above is only logged.
                                        GalnerioLog.log("info", "tamaigot.page", null, text, null, null);
                                        break;
                                    }
                                    case "ear_received": {
                                        // A missing generation reads as -1. Acknowledgements from
                                        // an older ear generation are ignored.
                                        if (message.optLong("generation", -1L) != service.earGeneration) {
                                            break;
                                        }
                                        TamaigotAudioDelivery delivery = service.audioDelivery;
                                        if (delivery != null) {
                                            long sequence = message.optLong("sequence", -1L);
                                            TamaigotAudioPacket next;
                                            synchronized (delivery.lock) {
                                                TamaigotAudioPacket pending = delivery.pending;
                                                // Duplicate or stale acknowledgements are dropped.
                                                // The break leaves the case and releases the lock.
                                                if (delivery.closed || pending == null || pending.sequence != sequence) {
                                                    break;
                                                }
                                                // The acknowledged packet is done; the queued one becomes pending.
                                                next = delivery.queued;
                                                delivery.pending = next;
                                                delivery.queued = null;
                                            }
                                            // The next packet is sent outside the lock. If sending
                                            // throws, the whole delivery is stopped.
                                            if (next != null) {
                                                try {
                                                    delivery.sender.invoke(new RuntimeTask(3, delivery, next));
                                                } catch (Exception e) {
                                                    delivery.stop();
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

    private final void handleNativeRequest(WebView webView, A0.a_2 webMessageCompat, Uri uri, boolean isMainFrame, B0.i overlayController) {
        try {
            GalnerioNativeBridge galnerioNativeBridge = (GalnerioNativeBridge) this.handler;
            String data = webMessageCompat.d();
            if (data == null) {
                overlayController.a(GalnerioNativeBridge.failureReply(null, "INVALID_NATIVE_BRIDGE_MESSAGE"));
                return;
            }
            byte[] bytes = data.getBytes(q2.a_2.a);
            // The size cap is measured in encoded bytes, 262144 = 256 × 1024, and is checked
            // before parsing so an oversized payload is never parsed.
            if (bytes.length > 262144) {
                overlayController.a(GalnerioNativeBridge.failureReply(null, "NATIVE_BRIDGE_MESSAGE_TOO_LARGE"));
                return;
            }
            Object parsed;
            try {
                parsed = new JSONObject(data);
            } catch (Throwable th) {
                parsed = P0.h0_2.h(th);
            }
            JSONObject envelope = (JSONObject) (parsed instanceof U1.h_2 ? null : parsed);
            if (envelope == null) {
                overlayController.a(GalnerioNativeBridge.failureReply(null, "INVALID_NATIVE_BRIDGE_JSON"));
                return;
            }
            String messageId = envelope.optString("message_id");
            // A missing id reads as an empty string and is rejected here. The id is checked before
            // the main-frame check so that every later failure reply can carry it; earlier
            // failures reply with a null id.
            if (messageId.length() > 160 || !GalnerioNativeBridge.messageIdPattern.a(messageId)) {
                messageId = null;
            }
            if (messageId == null) {
                overlayController.a(GalnerioNativeBridge.failureReply(null, "INVALID_NATIVE_BRIDGE_MESSAGE_ID"));
                return;
            }
            if (!isMainFrame) {
                overlayController.a(GalnerioNativeBridge.failureReply(messageId, "NATIVE_BRIDGE_MAIN_FRAME_REQUIRED"));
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
                overlayController.a(GalnerioNativeBridge.failureReply(messageId, "NATIVE_BRIDGE_ORIGIN_REJECTED"));
                return;
            }
            if (!i2.f_2.a(envelope.optString("channel"), "galnerio-native")) {
                overlayController.a(GalnerioNativeBridge.failureReply(messageId, "INVALID_NATIVE_BRIDGE_CHANNEL"));
                return;
            }
            if (!i2.f_2.a(envelope.optString("kind"), "resolve")) {
                overlayController.a(GalnerioNativeBridge.failureReply(messageId, "INVALID_NATIVE_BRIDGE_KIND"));
                return;
            }
            Iterator<String> keys = envelope.keys();
            // The envelope must carry exactly the expected set of keys.
            if (!p2.i.W(p2.i.U(keys)).equals(GalnerioNativeBridge.expectedLastKey)) {
                overlayController.a(GalnerioNativeBridge.failureReply(messageId, "INVALID_NATIVE_BRIDGE_ENVELOPE"));
                return;
            }
            String scope = envelope.optString("scope");
            String command = envelope.optString("command");
            String requestId = envelope.optString("request_id");
            Object validated;
            // The checks run in this order, so only the first failing field's code is reported.
            if (!V1.i.k0(new String[]{"diagnostics", "runtime", "djow"}).contains(scope)) {
                validated = P0.h0_2.h(new IllegalArgumentException("INVALID_NATIVE_BRIDGE_SCOPE"));
            } else if (!GalnerioNativeBridge.logger.a(command)) {
                validated = P0.h0_2.h(new IllegalArgumentException("INVALID_NATIVE_COMMAND"));
            } else if (requestId.length() > 160 || !GalnerioNativeBridge.messageIdPattern.a(requestId)) {
                validated = P0.h0_2.h(new IllegalArgumentException("INVALID_NATIVE_REQUEST_ID"));
            } else {
                Object opt = envelope.opt("params");
                // Missing or JSON-null params become an empty object. Params of any other type,
                // such as an array or a string, are rejected.
                if (opt == null || opt.equals(JSONObject.NULL)) {
                    validated = new GalnerioNativeBridge.ValidatedRequest(scope, command, requestId, new JSONObject());
                } else if (!(opt instanceof JSONObject)) {
                    validated = P0.h0_2.h(new IllegalArgumentException("INVALID_NATIVE_PARAMS"));
                } else {
                    validated = new GalnerioNativeBridge.ValidatedRequest(scope, command, requestId, (JSONObject) opt);
                }
            }
            if (validated instanceof U1.h_2) {
                Throwable failure = U1.i.a(validated);
                String message;
                // A failure without a message falls back to the generic request code.
                if (failure == null || (message = failure.getMessage()) == null) {
                    message = "INVALID_NATIVE_BRIDGE_REQUEST";
                }
                overlayController.a(GalnerioNativeBridge.failureReply(messageId, message));
                return;
            }
            P0.h0_2.N(validated);
            GalnerioNativeBridge.ValidatedRequest validatedRequest = (GalnerioNativeBridge.ValidatedRequest) validated;
            // The digest covers origin, message id, scope, command, request id and params. The
            // same message id sent from another origin or with other params therefore counts as
            // reuse, not as a retry.
            String canonical = DiagnosticJson.build("source_origin", origin, "message_id", messageId).put("scope", validatedRequest.scope).put("command", validatedRequest.command).put("request_id", validatedRequest.requestId).put("params", validatedRequest.params).toString();
            // Fingerprint of the request, used to tell retries from reused message ids.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            Charset charset = q2.a_2.a;
            byte[] canonicalBytes = canonical.getBytes(charset);
            byte[] hash = messageDigest.digest(canonicalBytes);
            String digest = V1.i.g0(hash, new HexFormatter(19));
            String earlyReply = null;
            // Under the lock, a cached reply with the same digest is replayed without running
            // again, and a different digest is reported as a reused id. An in-flight id with the
            // same digest is reported as in progress. Otherwise the id is reserved, so two
            // identical requests never run at once.
            synchronized (galnerioNativeBridge.lock) {
                GalnerioNativeBridge.CachedReply cachedReply = (GalnerioNativeBridge.CachedReply) galnerioNativeBridge.replies.get(messageId);
                if (cachedReply != null) {
                    earlyReply = i2.f_2.a(cachedReply.digest, digest) ? cachedReply.reply : GalnerioNativeBridge.failureReply(messageId, "NATIVE_BRIDGE_MESSAGE_ID_REUSED");
                } else if (galnerioNativeBridge.inFlight.containsKey(messageId)) {
                    earlyReply = GalnerioNativeBridge.failureReply(messageId, i2.f_2.a((String) V1.w_2.v(galnerioNativeBridge.inFlight, messageId), digest) ? "NATIVE_BRIDGE_REQUEST_IN_PROGRESS" : "NATIVE_BRIDGE_MESSAGE_ID_REUSED");
                } else {
                    galnerioNativeBridge.inFlight.put(messageId, digest);
                }
            }
            if (earlyReply != null) {
                overlayController.a(earlyReply);
                return;
            }
            String runRequest;
            try {
                // Runs outside the lock so other messages are not blocked behind a slow request.
                // The reservation made above stays in place until the request ends.
                runRequest = galnerioNativeBridge.runRequest(validatedRequest, messageId);
            } catch (Throwable th) {
                synchronized (galnerioNativeBridge.lock) {
                    // The two-argument remove drops the reservation only while it still maps to
                    // this digest. Failures are not cached, so a retry with the same id runs
                    // again.
                    galnerioNativeBridge.inFlight.remove(messageId, digest);
                }
                String location = "native_bridge.fatal:" + validatedRequest.scope + ":" + validatedRequest.command;
                GalnerioLog.logError(location, "ANDROID_NATIVE_BRIDGE_FATAL", th);
                GalnerioCrashVault.recordCrash(location, th, true);
                overlayController.a(GalnerioNativeBridge.failureReply(messageId, "ANDROID_NATIVE_BRIDGE_FATAL"));
                return;
            }
            synchronized (galnerioNativeBridge.lock) {
                galnerioNativeBridge.inFlight.remove(messageId, digest);
                byte[] replyBytes = runRequest.getBytes(charset);
                // Oversized replies are not cached.
                if (replyBytes.length <= 262144) {
                    galnerioNativeBridge.replies.put(messageId, new GalnerioNativeBridge.CachedReply(digest, runRequest));
                }
            }
            // The first successful native reply seals the boot log.
            if (!GalnerioLog.sealed) {
                synchronized (GalnerioLog.lock) {
                    if (!GalnerioLog.sealed) {
                        JSONObject session = GalnerioLog.currentSession;
                        if (session != null) {
                            GalnerioLog.appendEntry(session, GalnerioLog.buildEntry("boot", "boot.sealed", "ok", null, null, null));
                            session.put("sealed", true);
                            GalnerioLog.sealed = true;
                            GalnerioLog.pendingFlush = true;
                            GalnerioLog.flush();
                        }
                    }
                }
            }
            overlayController.a(runRequest);
        } catch (Throwable throwable) {
            // Any error, including checked ones from the digest lookup or JSON building, is
            // rethrown unchanged, and no failure reply is sent for it.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
