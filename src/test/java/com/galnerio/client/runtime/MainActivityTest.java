/*
 * Robolectric tests that drive the main screen through its real lifecycle and check what it hands
 * to the core, the page and other activities. The shadows in the host package stand in for the
 * native bridge, the core and the web view's message channel, and their static maps and lists
 * carry state between the screen and the assertions. Most tests first build a ready screen, then
 * act through an intent, a bridge post, a click or a lifecycle call. Because replies come back
 * through the main looper and a worker, settle keeps idling the looper, answers the page's scripts
 * and polls a condition until it holds or ten seconds pass.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galnerio.client.input.GalnerioRustBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import host.ShadowGalnerioRustBridge;
import host.ShadowRust;
import host.ShadowWebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The only origin the page bridge answers; J3 posts from another origin and expects no reply,
     * and J1 expects the web view to have loaded this URL.
     */
    private static final String ORIGIN = "http://tauri.localhost";
    /**
     * The single placeholder is the event id, so sentinel("5") yields an event whose event_id is
     * "ev-5"; every other field stays the same in each test.
     */
    private static final String SENTINEL = "{\"event_id\":\"ev-%s\",\"type\":\"sentinel.service.started\",\"status\":\"started\","
            + "\"detected_at\":1700000000000,\"started_at\":1700000000000,\"raw_stored\":false,"
            + "\"request_id\":\"req-s1\",\"command\":\"run:diagnostics/sentinel/start\"}";

    /** A sentinel event as the sentinel service sends it. */
    private static String sentinel(String id) {
        // The id is inserted into the event_id value after the "ev-" prefix, so callers look the
        // event up as "ev-" plus the id.
        return String.format(SENTINEL, id);
    }

    /**
     * Scans every delivery the bridge shadow holds and returns the first one whose kind matches
     * and whose payload id equals the given one, or null if none does. Sentinel payloads are
     * matched on event_id and all other kinds on action_id, so queued("sentinel", "ev-6") finds
     * the event built by sentinel("6").
     */
    private static ShadowGalnerioRustBridge.Delivery queued(String kind, String id) {
        for (ShadowGalnerioRustBridge.Delivery delivery : ShadowGalnerioRustBridge.deliveries.values()) {
            if (delivery.kind.equals(kind) && id.equals(delivery.payload.optString(kind.equals("sentinel") ? "event_id" : "action_id"))) {
                return delivery;
            }
        }
        return null;
    }


    /** Scripts the page was asked to evaluate, as a page that is (or is not) ready answers them. */
    private static final class Page {
        /**
         * The answer to any script that is not a delivery, sent as the text "true" or "false".
         */
        final boolean ready;
        /**
         * The raw string passed to delivery callbacks, already a JSON string literal such as
         * "\"delivered\"" or "\"not_ready\"".
         */
        final String deliveryAnswer;
        /**
         * Every delivery script this page answered, in order, so a test can count how many events
         * reached it.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Compared by identity, so each callback is answered exactly once even when the same last
         * script is seen on many settle rounds.
         */
        private final Set<ValueCallback<String>> answered = Collections.newSetFromMap(new IdentityHashMap<>());

        Page(boolean ready, String deliveryAnswer) {
            this.ready = ready;
            this.deliveryAnswer = deliveryAnswer;
        }

        /**
         * Only the most recent script and callback are visible, so answer has to be called after
         * each looper pass; an earlier callback that was never reached stays unanswered.
         */
        void answer(WebView view) {
            ValueCallback<String> callback = shadowOf(view).getLastEvaluatedJavascriptCallback();
            String script = shadowOf(view).getLastEvaluatedJavascript();
            // Skipping callbacks already answered stops a repeated delivery from counting twice
            // and stops a value from being sent twice to one callback.
            if (callback == null || !answered.add(callback)) {
                return;
            }
            // Scripts that dispatch an event are deliveries; everything else is treated as a
            // readiness probe.
            if (script.contains("dispatchEvent")) {
                events.add(script);
                callback.onReceiveValue(deliveryAnswer);
            } else {
                callback.onReceiveValue(String.valueOf(ready));
            }
        }
    }

    /** Runs the main looper and the app's worker, the page answering, until done holds. */
    private static void settle(MainActivity main, Page page, BooleanSupplier done) throws InterruptedException {
        // The ten-second wall-clock limit stops a condition that never holds from hanging the run;
        // the 5 ms sleep gives the worker thread time to post its result back to the main looper.
        long deadline = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (page != null) {
                page.answer(main.webView);
            }
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(5L);
        }
        throw new AssertionError("did not settle");
    }

    /**
     * A counter shared across all tests that numbers each post; J3 reads it back to check the
     * reply carries the id of the last post.
     */
    private static int messages;

    /**
     * Wraps the command in the envelope the bridge expects, with message_id and request_id taken
     * from the same counter value, for example m-3 and req-3. Returns the first reply message, or
     * null when the shadow returns no replies or the reply list is empty.
     */
    private static String post(MainActivity main, String scope, String command, JSONObject params) throws Exception {
        JSONObject envelope = new JSONObject().put("channel", "galnerio-native").put("kind", "resolve")
                .put("message_id", "m-" + (++messages)).put("scope", scope).put("command", command)
                .put("params", params).put("request_id", "req-" + messages);
        ShadowWebViewCompat.PageReplies replies = ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge", ORIGIN, envelope.toString());
        return replies == null || replies.messages.isEmpty() ? null : (String) replies.messages.get(0);
    }

    private static Intent newIntent(MainActivity main) {
        return new Intent(main, MainActivity.class);
    }

    /**
     * Goes through the instrumentation so the screen sees the intent the same way the framework
     * would deliver it, and plugins get their onNewIntent call too.
     */
    private static void deliverNewIntent(MainActivity main, Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
    }

    // J1: a notification opens the main screen directly; it starts the runtime and the core itself.
    @Test
    public void aDirectLaunchStartsTheRuntimeAndTheCore() throws Exception {
        // With this emulated ABI the start reaches READY; J2 uses x86_64 to get the
        // unsupported-ABI path instead.
        StartExample.emulateDevice("arm64-v8a");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();

        assertEquals(RuntimeBootstrapState.READY, RuntimeBootstrap.snapshot.state);
        assertTrue(RuntimeBootstrap.tauriStarted);
        assertFalse(main.isFinishing());
        assertEquals(ORIGIN, shadowOf(main.webView).getLastLoadedUrl());
        assertEquals("resumed", ShadowRust.lifecycle.get(main));
        assertTrue(ShadowWebViewCompat.isRegistered(main.webView, "GalnerioNativeBridge"));
        // No recovery screen or other activity was started by a successful launch.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    // J2
    @Test
    public void aCoreThatCannotStartHandsOffToRecoveryAndTheScreenStillDestroys() throws Exception {
        // This ABI makes the core fail to start, which J2 expects to see as
        // RUNTIME_ABI_UNSUPPORTED on the recovery screen.
        StartExample.emulateDevice("x86_64");
        // The origin extra is set here so the test can check it is copied onto the recovery
        // intent.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("origin", "notification");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();

        Intent recovery = shadowOf(main).getNextStartedActivity();
        assertEquals(BootstrapActivity.class.getName(), recovery.getComponent().getClassName());
        assertTrue(recovery.getBooleanExtra("galnerio.bootstrap.recovery_only", false));
        assertEquals("notification", recovery.getStringExtra("origin"));
        // The flags must match exactly, so adding any other flag to the recovery intent breaks
        // this assertion.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, recovery.getFlags());
        assertTrue(main.isFinishing());
        // The core still sets up its window (super.onCreate is required), but no bridge goes in.
        assertFalse(ShadowWebViewCompat.isRegistered(main.webView, "GalnerioNativeBridge"));
        // The destroy must reach the framework's (Android throws otherwise) and, after it, the core's.
        controller.pause().stop().destroy();
        // After destroy the core's lifecycle map holds no entry for this screen.
        assertFalse(ShadowRust.lifecycle.containsKey(main));

        // The recovery intent captured above is launched by hand, since Robolectric only records
        // started activities and does not start them.
        Activity shown = Robolectric.buildActivity(BootstrapActivity.class, recovery).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String screen = StartExample.describe(shown);
        assertTrue(screen, screen.contains("Codigo: " + RuntimeBootstrapError.RUNTIME_ABI_UNSUPPORTED.wireName));
        assertFalse(shown.isFinishing());
        assertEquals(RuntimeBootstrapState.FATAL_FAILURE, RuntimeBootstrap.snapshot.state);
    }

    // J3: the page's request reaches the diagnostics handler and its reply comes back; other origins are not heard.
    @Test
    public void thePageBridgeAnswersOnlyTheAppOrigin() throws Exception {
        MainActivity main = StartExample.mainScreen();
        // The input probe command is used because its reply echoes the target back in
        // result.details.
        JSONObject reply = new JSONObject(post(main, "diagnostics", "run:diagnostics/input", new JSONObject().put("target", "touch")));

        assertEquals("galnerio-native", reply.getString("channel"));
        assertEquals("result", reply.getString("kind"));
        assertEquals("m-" + messages, reply.getString("message_id"));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals("touch", reply.getJSONObject("result").getJSONObject("details").getString("target"));
        // A post from a foreign origin gets no reply at all, so the helper's result is null rather
        // than an error reply.
        assertNull(ShadowWebViewCompat.post(main.webView, "GalnerioNativeBridge", "https://example.com", reply.toString()));
    }

    // J4
    @Test
    public void theIpcInterfaceForwardsPageMessagesToTheCore() throws Exception {
        MainActivity main = StartExample.mainScreen();
        // The interface object the screen registered under "ipc" is taken from the shadow web view
        // and called directly.
        Ipc ipc = (Ipc) shadowOf(main.webView).getJavascriptInterface("ipc");
        // The list is cleared first so only the messages posted below are compared.
        ShadowRust.ipcMessages.clear();
        // Posting runs off the main thread, as a page's calls into a JavaScript interface would;
        // the null message must be dropped, so exactly one entry is expected.
        Thread bridge = new Thread(() -> {
            ipc.postMessage("{\"cmd\":\"ping\"}");
            ipc.postMessage(null);
        });
        bridge.start();
        bridge.join();

        // The core receives each message as view id, origin and body joined by "|".
        assertEquals(Collections.singletonList(main.webView.getWebViewId() + "|" + ORIGIN + "|{\"cmd\":\"ping\"}"), ShadowRust.ipcMessages);
    }

    // J5: a queued delivery reaches a ready page and is acked; an unready page gets it nacked and deferred.
    @Test
    public void queuedDeliveriesReachTheReadyPageAndAreSettled() throws Exception {
        MainActivity main = StartExample.mainScreen();
        // The sentinel event is queued straight into the native bridge, skipping the intent path
        // that J6 covers.
        GalnerioRustBridge.INSTANCE.enqueue_sentinel_ui_delivery_IoAF18A(sentinel("5"));
        ShadowGalnerioRustBridge.Delivery delivery = queued("sentinel", "ev-5");

        // The page stops being ready between the probe and the delivery.
        Page notReady = new Page(true, "\"not_ready\"");
        main.drainPendingDeliveries();
        settle(main, notReady, () -> delivery.errorCode != null);
        assertEquals("UI_WEBVIEW_NOT_READY", delivery.errorCode);
        assertEquals("pending", delivery.status);
        // A nacked delivery stays pending with a retry time in the future, so it would not be
        // picked up again at once.
        assertTrue(delivery.nextRetryAt > System.currentTimeMillis());

        // Setting the retry time to zero makes the delivery due right away for the next drain.
        delivery.nextRetryAt = 0;
        Page page = new Page(true, "\"delivered\"");
        main.drainPendingDeliveries();
        // Waiting on deliveryRunning as well makes sure the drain has finished before the counts
        // are checked.
        settle(main, page, () -> "acked".equals(delivery.status) && !main.deliveryRunning);
        assertEquals(1, page.events.size());
        // The first page still holds its single event, so the retry went only to the new page.
        assertEquals(1, notReady.events.size());
        String event = page.events.get(0);
        assertTrue(event, event.contains("\"galnerio:diagnostic\""));
        assertTrue(event, event.contains("\"status\":\"ok\""));
        assertTrue(event, event.contains("\"event_id\":\"ev-5\""));

        // The answer to an alarm prompt reaches the page as an action-alarm response.
        GalnerioRustBridge.INSTANCE.enqueue_action_alarm_prompt_IoAF18A(new JSONObject().put("action_id", "act-5").put("title", "Beber agua")
                .put("options", new JSONObject().put("si", "Sim").put("ps", "Depois").put("ga", "Agora").put("om", "Omitir")).toString());
        // Claiming the prompt gives its delivery_id, which is needed to complete it with the
        // user's answer.
        JSONObject prompt = (JSONObject) GalnerioRustBridge.INSTANCE.claim_action_alarm_prompt_d1pmJ48();
        GalnerioRustBridge.INSTANCE.complete_action_alarm_prompt_gIAlu_s(prompt.getString("delivery_id"),
                new JSONObject().put("action_id", "act-5").put("section", "ps").put("source", "android_action_alarm")
                        .put("ts", System.currentTimeMillis()).toString());
        // The completed answer is then drained to the page as a second event after the sentinel
        // one.
        main.drainPendingDeliveries();
        settle(main, page, () -> page.events.size() == 2 && !main.deliveryRunning);
        String response = page.events.get(1);
        assertTrue(response, response.contains("\"galnerio:action-alarm-response\"")
                && response.contains("{\"section\":\"ps\",\"action_id\":\"act-5\",\"source\":\"android_action_alarm\"}"));
    }

    // J6: an intent's sentinel event goes into the native queue once; a malformed one does not, and both extras go.
    @Test
    public void sentinelIntentsAreQueuedOrRejected() throws Exception {
        MainActivity main = StartExample.mainScreen();
        Intent good = newIntent(main).putExtra("sentinel_event_json", sentinel("6"));
        deliverNewIntent(main, good);
        // The good intent counts as handled only once the event is in the queue and its extra has
        // been removed.
        settle(main, null, () -> queued("sentinel", "ev-6") != null && !good.hasExtra("sentinel_event_json"));

        // The type is not a known sentinel type, so the event must not be queued and no retry may
        // be scheduled for it.
        Intent bad = newIntent(main).putExtra("sentinel_event_json", "{\"event_id\":\"ev-6b\",\"type\":\"sentinel.bogus\"}");
        deliverNewIntent(main, bad);
        settle(main, null, () -> !bad.hasExtra("sentinel_event_json"));
        assertNull(queued("sentinel", "ev-6b"));
        assertTrue(main.pendingRetries.isEmpty());
    }

    // J6: a failed hand-off is retried with a backoff that grows per event; a newer retry replaces the older.
    @Test
    public void aSentinelRetryBacksOffAndHandsTheEventOnAgain() throws Exception {
        MainActivity main = StartExample.mainScreen();
        List<String> processed = new ArrayList<>();
        // Two retries for the same event id keep only the newer one, while the per-event count
        // still rises to 2.
        main.scheduleRetry("ev-r", sentinel("r"), () -> processed.add("first"));
        main.scheduleRetry("ev-r", sentinel("r"), () -> processed.add("second"));
        assertEquals(1, main.pendingRetries.size());
        assertEquals(Integer.valueOf(2), main.retryCounts.get("ev-r"));

        // The second attempt waits 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals(1, main.pendingRetries.size());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        settle(main, null, () -> !processed.isEmpty());
        // Only the newer retry's action ran, so the first one was replaced and not just delayed.
        assertEquals(Collections.singletonList("second"), processed);
        assertNull(queued("sentinel", "ev-6b"));
        assertTrue(main.pendingRetries.isEmpty());
    }

    // J7
    @Test
    public void anAlarmIntentOpensTheClaimedPrompt() throws Exception {
        MainActivity main = StartExample.mainScreen();
        // The start's own check finds nothing to claim.
        settle(main, null, () -> !main.actionAlarmPending);
        GalnerioRustBridge.INSTANCE.enqueue_action_alarm_prompt_IoAF18A(new JSONObject().put("action_id", "act-7")
                .put("title", "Beber agua").put("options", new JSONObject().put("si", "Sim").put("ps", "Depois").put("ga", "Agora").put("om", "Omitir")).toString());
        Intent alarm = newIntent(main).putExtra("galnerio_alarm_section", "si").putExtra("galnerio_action_id", "act-7");
        // The alarm intent names the action and section; the screen must claim the matching queued
        // prompt and open the prompt activity with its data.
        deliverNewIntent(main, alarm);
        settle(main, null, () -> !main.actionAlarmPending);

        Intent prompt = shadowOf(main).getNextStartedActivity();
        // Other activities may have been started first, so the started intents are walked until
        // the prompt activity's intent is found.
        while (prompt != null && !GalnerioActionAlarmActivity.class.getName().equals(prompt.getComponent().getClassName())) {
            prompt = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(prompt);
        assertEquals("act-7", prompt.getStringExtra("galnerio_action_id"));
        assertEquals("Beber agua", prompt.getStringExtra("galnerio_alarm_title"));
        assertEquals("Sim", new JSONObject(prompt.getStringExtra("galnerio_alarm_options_json")).getString("si"));
        assertTrue(prompt.getStringExtra("galnerio_alarm_delivery_id").startsWith("ui_"));
        // Both alarm extras are removed from the handled intent, so delivering the same intent
        // again does not open the prompt a second time.
        assertFalse(alarm.hasExtra("galnerio_alarm_section"));
        assertFalse(alarm.hasExtra("galnerio_action_id"));
    }

    // J8: the camera gesture opens a one-step walkthrough; the grant is remembered and the overlay goes.
    @Test
    public void theGesturePermissionWalkthroughAsksForTheCamera() throws Exception {
        MainActivity main = StartExample.mainScreen();
        // Declaring a camera makes the camera a step that can be asked for, so the walkthrough
        // shows one step.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        deliverNewIntent(main, newIntent(main).putExtra("tamaigot_gesture_permission", true));
        String shown = StartExample.describe(main);
        assertTrue(shown, shown.contains("Preparar Galnerio"));
        assertTrue(shown, shown.contains("PASSO 1 DE 1"));

        main.primaryButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // 9281 is the request code the screen uses for runtime permissions in the walkthrough;
        // J8's recreation test answers with the same code.
        assertEquals(9281, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // The grant is applied to the application before the result arrives, so a later check of
        // the real permission state agrees with the result.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(9281, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertNull(main.flowView);
        assertFalse(StartExample.describe(main).contains("Preparar Galnerio"));
        // The request is remembered under "requested:" plus the permission name in this
        // preferences file.
        assertTrue(main.getSharedPreferences("galnerio_runtime_permission_state_v1", 0).getBoolean("requested:" + Manifest.permission.CAMERA, false));
        // Nothing left to ask: no overlay.
        assertEquals(Boolean.FALSE, main.requestPermission("camera", null));
        // Naming both a target and a command is refused as ambiguous, and naming neither as
        // missing; each failure carries its code as the message.
        assertEquals("PERMISSION_TARGET_AMBIGUOUS", failure(main.requestPermission("camera", "run:diagnostics/input")));
        assertEquals("PERMISSION_TARGET_REQUIRED", failure(main.requestPermission(null, null)));
    }

    // J8: a special permission opens its Settings screen, and the return advances the walkthrough.
    @Test
    public void aSettingsStepAdvancesOnReturn() throws Exception {
        MainActivity main = StartExample.mainScreen();
        // True means the overlay walkthrough was opened for this special permission.
        assertEquals(Boolean.TRUE, main.requestPermission("screen_overlay", null));
        main.primaryButton.performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The button stays disabled while the screen waits for the user to come back from
        // Settings, so the Settings screen cannot be opened twice.
        assertFalse(main.primaryButton.isEnabled());

        // The overlay permission is granted before the pause and resume, so the check made on
        // return finds it and closes the walkthrough.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertNull(main.flowView);
        assertFalse(main.waitingSettings);
    }

    // J8: the walkthrough, with its outstanding request, survives the screen's recreation.
    @Test
    public void theWalkthroughSurvivesRecreation() throws Exception {
        MainActivity main = StartExample.mainScreen();
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        main.requestPermission("camera", null);
        // The click sends the camera request, so the saved state holds a walkthrough with a
        // request still outstanding.
        main.primaryButton.performClick();
        android.os.Bundle state = new android.os.Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);

        // The same launch intent and the saved bundle rebuild the screen as the framework would
        // after recreation.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        String shown = StartExample.describe(again);
        assertTrue(shown, shown.contains("PASSO 1 DE 1"));
        assertTrue(shown, shown.contains("Aguardando a decisao do Android"));
        assertEquals(Manifest.permission.CAMERA, again.pendingRuntime);
        // A denial of the restored request also ends the walkthrough, because the one step has
        // been answered.
        again.onRequestPermissionsResult(9281, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(again.flowView);
    }

    /**
     * The call returns a boxed kotlin.Result: a success compares equal to a plain Boolean, while a
     * failure is a Result.Failure whose exception message is the error code.
     */
    private static String failure(Object result) {
        return ((kotlin.Result.Failure) result).exception.getMessage();
    }

    // J9: the device-admin screen's answer goes back to the page as the request's result.
    @Test
    public void theDeviceAdminAnswerIsReportedToThePage() throws Exception {
        MainActivity main = StartExample.mainScreen();
        JSONObject reply = new JSONObject(post(main, "diagnostics", "run:diagnostics/device-admin/request", new JSONObject()));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        // The device-admin request starts an activity for result; cancelling it must still report
        // back to the page.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        // The result reaches the page through the main looper, so it has to be idled before the
        // last script is read.
        shadowOf(Looper.getMainLooper()).idle();

        String event = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(event, event.contains("galnerio:diagnostic") && event.contains("device-admin"));
        // The pending request id is cleared once its answer is sent, so a later result cannot be
        // matched to it.
        assertNull(main.diagnostics.adminRequestId);
    }

    // J9: the file picker's answer goes back to the page as the request's result.
    @Test
    public void theFilePickerAnswerIsReportedToThePage() throws Exception {
        MainActivity main = StartExample.mainScreen();
        // The pick command replies at once with ok and a request id; the file's outcome comes
        // later as an event.
        JSONObject reply = new JSONObject(post(main, "runtime", "run:file/pick", new JSONObject()));
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Other results may have been asked for first, so the started requests are walked until
        // the one with code 8841, the file picker's, is found.
        while (asked.requestCode != 8841) {
            asked = shadowOf(main).getNextStartedActivityForResult();
        }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        String event = shadowOf(main.webView).getLastEvaluatedJavascript();
        // The command appears as "run:file\/pick" because Android's org.json escapes the slash
        // when the event is serialized.
        assertTrue(event, event.contains("run:file\\/pick") && event.contains(reply.getJSONObject("result").getString("request_id")));
        assertNull(main.runtime.filePickerRequest);
    }

    // J10
    @Test
    public void anInputProbeObservesTheFirstKeyAndTouch() throws Exception {
        MainActivity main = StartExample.mainScreen();
        // Two probes are armed, one for keyboard and one for touch, each waiting for its first
        // event.
        post(main, "diagnostics", "run:diagnostics/input", new JSONObject().put("target", "keyboard"));
        post(main, "diagnostics", "run:diagnostics/input", new JSONObject().put("target", "touch"));

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        shadowOf(Looper.getMainLooper()).idle();
        String keyEvent = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(keyEvent, keyEvent.contains("\"source\":\"android_key_event\"") && keyEvent.contains("\"observed\":true"));

        long now = SystemClock.uptimeMillis();
        // A touch down at the same uptime as its start is enough for the touch probe to report.
        main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        String touchEvent = shadowOf(main.webView).getLastEvaluatedJavascript();
        assertTrue(touchEvent, touchEvent.contains("\"source\":\"android_motion_event\""));
        // Both probes and their timeout tasks are removed after each sees its first event, so no
        // timeout fires later.
        assertTrue(main.diagnostics.inputProbes.isEmpty());
        assertTrue(main.diagnostics.timeoutTasks.isEmpty());
    }

    // J11
    @Test
    public void anArmedSentinelIsRestoredOnResume() throws Exception {
        // The prefs are written before the screen starts, since the restore is checked during the
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences("galnerio_always_armed", 0).edit()
                .putBoolean("enabled", true).putBoolean("rearm_pending", true).commit();
        MainActivity main = StartExample.mainScreen();

        // The restore is started as a service with the sentinel-restore action, and the screen
        // records that it did so.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.galnerio.client.input.GalnerioAlwaysArmedService", service.getComponent().getClassName());
        assertEquals("com.galnerio.client.SENTINEL_RESTORE", service.getAction());
        assertTrue(main.sentinelRestored);
    }

    // J12
    @Test
    public void teardownRemovesTheBridgeAndStopsProbes() throws Exception {
        MainActivity main = StartExample.mainScreen();
        post(main, "diagnostics", "run:diagnostics/input", new JSONObject().put("target", "keyboard"));
        // The probe and the view are kept before destroy, because destroy sets main.diagnostics to
        // null.
        GalnerioAndroidDiagnostics.InputProbe probe = (GalnerioAndroidDiagnostics.InputProbe) main.diagnostics.inputProbes.get("keyboard");
        RustWebView view = main.webView;

        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);

        assertFalse(ShadowWebViewCompat.isRegistered(view, "GalnerioNativeBridge"));
        assertTrue(probe.cancelled.get());
        assertNull(main.diagnostics);
        assertTrue(main.executor.isShutdown());
        assertFalse(ShadowRust.lifecycle.containsKey(main));
        // After shutdown the worker accepts no more tasks, so executeOnWorker returns false.
        assertFalse(main.executeOnWorker(() -> null));
    }

    // J13
    @Test
    public void pausingFlushesPendingLogEntries() throws Exception {
        MainActivity main = StartExample.mainScreen();
        // Recording an entry marks the log as needing a flush until the next pause.
        GalnerioLog.record("info", "test.pause", null, "kept until the pause", null, null);
        assertTrue(GalnerioLog.pendingFlush);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        assertFalse(GalnerioLog.pendingFlush);
    }

    // J14: the plugins follow the main screen's lifecycle, and it is their activity while it lives.
    @Test
    public void pluginsFollowTheScreensLifecycle() throws Exception {
        MainActivity main = StartExample.mainScreen();
        List<String> steps = new ArrayList<>();
        // The recorder plugin logs each callback in order so the whole lifecycle sequence can be
        // compared at the end.
        main.getPluginManager().load("recorder", new app.tauri.plugin.Plugin() {
            public void onNewIntent(Intent intent) { steps.add("intent"); }
            public void onPause() { steps.add("pause"); }
            public void onResume() { steps.add("resume"); }
            public void onRestart() { steps.add("restart"); }
            public void onStop() { steps.add("stop"); }
            public void onDestroy() { steps.add("destroy"); }
            public void onConfigurationChanged(android.content.res.Configuration c) { steps.add("config"); }
        });
        assertEquals(main, app.tauri.plugin.PluginManager.INSTANCE.getActivity());
        android.app.Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        deliverNewIntent(main, newIntent(main));
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnResume(main);
        main.onConfigurationChanged(main.getResources().getConfiguration());
        instrumentation.callActivityOnDestroy(main);

        // The order must match the calls above exactly; each lifecycle call must reach plugins
        // once and in order.
        assertEquals(java.util.Arrays.asList("intent", "pause", "stop", "restart", "resume", "config", "destroy"), steps);
        // After destroy the plugin manager no longer points at this screen.
        assertNotSame(main, app.tauri.plugin.PluginManager.INSTANCE.getActivity());
    }

    // J15: the process-first-activity hook is registered with the process lifecycle by the start.
    @Test
    public void theFirstActivityHookObservesTheProcess() throws Exception {
        StartExample.mainScreen();
        androidx.lifecycle.LifecycleRegistry process =
                (androidx.lifecycle.LifecycleRegistry) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle();
        // Removing the observer and seeing the count fall by exactly one proves it was registered
        // by the start.
        int observers = process.getObserverCount();
        process.removeObserver(WryLifecycleObserver.INSTANCE);
        assertEquals(observers - 1, process.getObserverCount());
        // Adding it back restores the process lifecycle, which outlives this test, for the tests
        // that run after it.
        process.addObserver(WryLifecycleObserver.INSTANCE);
    }

    // J16: the web view's location prompt goes through the permission launcher; approximate location still allows it.
    @Test
    public void theLocationPromptIsAnsweredFromThePermissionResult() throws Exception {
        MainActivity main = StartExample.mainScreen();
        WebChromeClient chrome = shadowOf(main.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Each answer is logged as origin, allow and retain joined by "|".
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + "|" + allow + "|" + retain);

        // Each pair answers the two location permissions in the order the screen asks for them;
        // the first round denies both and the second grants only the second one.
        int[][] answersGiven = {{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED},
                {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}};
        for (int[] given : answersGiven) {
            chrome.onGeolocationPermissionsShowPrompt(ORIGIN, callback);
            ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
            if (given[1] == PackageManager.PERMISSION_GRANTED) {
                // The second permission is granted on the application as well, so a check of the
                // real permission state agrees with the answer.
                shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, given);
        }
        // Allowing only the approximate permission is still enough to allow the origin, and the
        // answer is never retained.
        assertEquals(java.util.Arrays.asList(ORIGIN + "|false|false", ORIGIN + "|true|false"), answers);

        List<Uri[]> picked = new ArrayList<>();
        // The file chooser must also go through an activity for result and hand the chosen URI
        // back to the page's callback.
        chrome.onShowFileChooser(main.webView, picked::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"text/plain"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("text/plain"); }
        });
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // A result of OK with one data URI must reach the callback as a one-element array.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals(1, picked.size());
        assertEquals("content://docs/1", picked.get(0)[0].toString());
    }
}
