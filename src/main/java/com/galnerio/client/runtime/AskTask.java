/*
 * Runs one deferred action chosen by kind, carrying its inputs in seven generic fields whose
 * meaning shifts with that kind. run casts owner, value and payload to the types its branch
 * expects, so the constructor used and the kind must match. The timeout branches build a result
 * record and hand it to the diagnostics object. The save-as branch launches an activity and
 * reports a launch failure as an event. The default branch answers an overlay request with a
 * status and body, then posts a JSON reply to the service's main handler.
 */
package com.galnerio.client.runtime;

import android.content.BroadcastReceiver;
import android.content.Intent;

import androidx.webkit.JavaScriptReplyProxy;

import com.galnerio.client.input.GalnerioRustBridge;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.Result;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Deferred task whose meaning depends on {@code kind}: 0 = input probe timeout, 1 = save-as launch,
 * 2 = Wi-Fi Direct peer query timeout, anything else = overlay house request.
 */
public final class AskTask implements Runnable {
    /**
     * Selects the run branch; the overlay constructor stores 3 so those tasks fall through to the
     * default branch.
     */
    public final int kind;
    /**
     * Cast inside run to diagnostics, runtime or overlay service depending on kind.
     */
    public final Object owner;
    /**
     * Echoed unchanged into the result or reply so the caller can match it to its request.
     */
    public final long requestId;
    /**
     * Request path for overlay tasks; for kind 0 it becomes buildResult's first argument and for
     * kinds 1 and 2 its second.
     */
    public final String route;
    /**
     * HTTP-style method for overlay tasks; in the other kinds it is a target name or buildResult's
     * first argument.
     */
    public final String target;
    /**
     * Holds, by kind, a detail string, the save Intent, a Ref.ObjectRef holding a receiver, or the
     * request body, which may be null.
     */
    public final Object value;
    /**
     * Holds, by kind, an InputProbe, a PendingOutput, an AtomicBoolean or the JavaScriptReplyProxy
     * that receives the reply.
     */
    public final Object payload;

    /**
     * General form: the caller must pair kind with owner, value and payload of the matching types,
     * or run throws ClassCastException.
     */
    public AskTask(Object owner, Object value, Object payload, String target, String route, long requestId, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
        this.payload = payload;
        this.target = target;
        this.route = route;
        this.requestId = requestId;
    }

    /**
     * Overlay request: body goes into value and the reply proxy into payload.
     */
    public AskTask(GalnerioTamaigotOverlayService service, String method, String route, String body, long requestId, JavaScriptReplyProxy replyProxy) {
        this.kind = 3;
        this.owner = service;
        this.target = method;
        this.route = route;
        this.value = body;
        this.requestId = requestId;
        this.payload = replyProxy;
    }

    public AskTask(GalnerioAndroidDiagnostics diagnostics, String target, GalnerioAndroidDiagnostics.InputProbe probe, String route, String value, long requestId) {
        this.kind = 0;
        this.owner = diagnostics;
        this.target = target;
        this.payload = probe;
        this.route = route;
        this.value = value;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    GalnerioAndroidDiagnostics diagnostics = (GalnerioAndroidDiagnostics) this.owner;
                    GalnerioAndroidDiagnostics.InputProbe probe = (GalnerioAndroidDiagnostics.InputProbe) this.payload;
                    String detail = (String) this.value;
                    // The 10000 ms timeout and the observed flag are fixed here, not read from
                    // fields.
                    JSONObject details = new JSONObject().put("target", this.target).put("observed", false).put("timeout_ms", 10000L).put("raw_stored", false);
                    // Field roles differ by kind: here route and value fill buildResult's first
                    // two arguments, whereas case 2 passes target and route.
                    diagnostics.recordInputEvent(this.target, probe, GalnerioAndroidDiagnostics.buildResult(this.route, detail, this.requestId, "timeout", true, "not_required", details, "INPUT_PROBE_TIMEOUT"));
                    return;
                }
                case 1: {
                    GalnerioAndroidRuntime runtime = (GalnerioAndroidRuntime) this.owner;
                    Intent intent = (Intent) this.value;
                    GalnerioAndroidRuntime.PendingOutput pendingOutput = (GalnerioAndroidRuntime.PendingOutput) this.payload;
                    try {
                        // On success the outcome arrives later through the activity's result
                        // callback under SAVE_AS_REQUEST; this task reports nothing.
                        runtime.activity.startActivityForResult(intent, GalnerioAndroidRuntime.SAVE_AS_REQUEST);
                    } catch (Exception e) {
                        // Clears the pending save only if it is still this task's output, so a
                        // newer save registered meanwhile is kept.
                        if (runtime.pendingSave == pendingOutput) {
                            runtime.pendingSave = null;
                        }
                        JSONObject details = new JSONObject().put("mode", "save_as");
                        String reason = e.getMessage();
                        if (reason == null) {
                            reason = "FILE_SAVE_LAUNCH_FAILED";
                        }
                        runtime.postEvent(GalnerioAndroidRuntime.buildResponse(this.target, this.route, this.requestId, "error", true, "unknown", details, reason));
                    }
                    return;
                }
                case 2: {
                    GalnerioAndroidDiagnostics diagnostics = (GalnerioAndroidDiagnostics) this.owner;
                    Ref.ObjectRef holder = (Ref.ObjectRef) this.value;
                    AtomicBoolean atomicBoolean = (AtomicBoolean) this.payload;
                    // Read at run time, so it sees whatever receiver was stored after the task was
                    // created; a null element passes the cast as null.
                    Object registered = holder.element;
                    JSONObject details = new JSONObject().put("timeout_ms", 7000L);
                    diagnostics.completePeerQuery((BroadcastReceiver) registered, atomicBoolean, GalnerioAndroidDiagnostics.buildResult(this.target, this.route, this.requestId, "timeout", true, "granted", details, "WIFI_DIRECT_PEER_QUERY_TIMEOUT"));
                    return;
                }
                default: {
                    GalnerioTamaigotOverlayService service = (GalnerioTamaigotOverlayService) this.owner;
                    String str = (String) this.value;
                    JavaScriptReplyProxy replyProxy = (JavaScriptReplyProxy) this.payload;
                    String method = this.target;
                    String route = this.route;

                    Pair pair;
                    // Unknown paths get 404 before the body size is checked.
                    if (!GalnerioTamaigotOverlayService.doorPaths.contains(route) && !route.startsWith("/database/")) {
                        pair = new Pair(Integer.valueOf(404), "no such door");
                    } else {
                        // database writes are allowed a larger body than the other doors
                        int limit = method.equals("PUT") && route.startsWith("/database/") ? 201326592 : 16777216;
                        // Length counts chars, not bytes: 201326592 (192 Mi) for PUT under
                        // /database/, 16777216 (16 Mi) otherwise; a 20,000,000-char body gets 413
                        // on PUT /memory but passes on PUT /database/x. A null body skips the
                        // check.
                        if (str != null && str.length() > limit) {
                            pair = new Pair(Integer.valueOf(413), "too large");
                        } else {
                            try {
                                if (route.equals("/residence") && method.equals("POST")) {
                                    // A null body is parsed as an empty object; malformed JSON
                                    // throws and ends in the 500 branch.
                                    JSONObject request = new JSONObject(str == null ? "{}" : str);
                                    Object result = GalnerioRustBridge.INSTANCE.tamaigot_transport_IoAF18A(request);
                                    if (!(result instanceof Result.Failure)) {
                                        // Any non-failure result is taken as a JSONObject; a
                                        // missing data key makes get throw, which also ends in
                                        // 500.
                                        pair = new Pair(Integer.valueOf(200), ((JSONObject) result).get("data").toString());
                                    } else {
                                        pair = new Pair(Integer.valueOf(503), "TAMAIGOT_RUNTIME_UNAVAILABLE");
                                    }
                                } else if (route.startsWith("/database/")) {
                                    // Everything after the prefix is the id, e.g. /database/a/b
                                    // gives a/b, and /database/ gives an empty id.
                                    String databaseId = StringsKt.removePrefix(route, "/database/");
                                    if (method.equals("GET")) {
                                        TamaigotHouse house = service.house;
                                        pair = new Pair(Integer.valueOf(200), house.readDatabase(databaseId));
                                    } else if (method.equals("PUT")) {
                                        TamaigotHouse house = service.house;
                                        pair = new Pair(Integer.valueOf(200), house.appendToDatabase(databaseId, str == null ? "" : str));
                                    } else {
                                        pair = new Pair(Integer.valueOf(405), "method not allowed");
                                    }
                                } else {
                                    // Other doors are matched on the method and route joined by a
                                    // space, so a known door with the wrong method, such as GET
                                    // /memory, gets 405.
                                    switch (method + " " + route) {
                                        case "POST /legacy":
                                            pair = new Pair(Integer.valueOf(409), "nothing is being inherited");
                                            break;
                                        case "PUT /memory": {
                                            TamaigotHouse house = service.house;
                                            house.writeMemory(str == null ? "" : str);
                                            // Write doors return 204 with no body; it becomes JSON
                                            // null in the reply.
                                            pair = new Pair(Integer.valueOf(204), null);
                                            break;
                                        }
                                        case "GET /engine":
                                            pair = service.engineResponse();
                                            break;
                                        case "GET /ground": {
                                            TamaigotHouse house = service.house;
                                            pair = new Pair(Integer.valueOf(200), house.readSnapshot());
                                            break;
                                        }
                                        case "PUT /core": {
                                            TamaigotHouse house = service.house;
                                            house.writeCore(str == null ? "" : str);
                                            pair = new Pair(Integer.valueOf(204), null);
                                            break;
                                        }
                                        case "PUT /kept": {
                                            TamaigotHouse house = service.house;
                                            house.keep(str == null ? "" : str);
                                            pair = new Pair(Integer.valueOf(204), null);
                                            break;
                                        }
                                        default:
                                            pair = new Pair(Integer.valueOf(405), "method not allowed");
                                            break;
                                    }
                                }
                            } catch (TamaigotDatabaseConflict conflict) {
                                // These catches precede the general one so conflicts map to 409
                                // and the three rejection types to 422, each with its own message
                                // as body.
                                pair = new Pair(Integer.valueOf(409), conflict.getMessage());
                            } catch (TamaigotNotDatabase notDatabase) {
                                pair = new Pair(Integer.valueOf(422), notDatabase.getMessage());
                            } catch (TamaigotNotCreature notCreature) {
                                pair = new Pair(Integer.valueOf(422), notCreature.getMessage());
                            } catch (TamaigotNotCore notCore) {
                                pair = new Pair(Integer.valueOf(422), notCore.getMessage());
                            } catch (Exception e) {
                                // Only unexpected failures are logged, keyed by method and route,
                                // before the generic 500.
                                GalnerioLog.error("tamaigot.house", method + " " + route, e);
                                pair = new Pair(Integer.valueOf(500), "the house failed");
                            }
                        }
                    }

                    int status = ((Number) pair.getFirst()).intValue();
                    Object responseBody = pair.getSecond();

                    // A null body is stored as JSONObject.NULL because put with a plain null would
                    // drop the body key from the reply.
                    String response = new JSONObject().put("id", this.requestId).put("status", status)
                            .put("body", responseBody == null ? JSONObject.NULL : responseBody).toString();
                    // The reply string is handed to a DispatchRunnable on the service's handler,
                    // so the work above runs on this task's thread and only delivery moves.
                    service.mainHandler.post(new DispatchRunnable(service, replyProxy, response));
                    return;
                }
            }
        } catch (Throwable thrown) {
            // JSONObject.put throws the checked JSONException; rethrow lets it leave run unwrapped
            // even though Runnable declares nothing.
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is and the return type
        // only satisfies the caller's throw.
        throw (T) thrown;
    }
}
