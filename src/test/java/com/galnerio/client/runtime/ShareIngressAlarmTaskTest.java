/*
 * Exercises the action-alarm prompt screen against the shadow core: a tap on an option saves the
 * answer off the main thread, then either opens the runtime on the chosen section or, when the
 * core refuses, shows a toast and redraws the prompt for confirmation. The tests pump the main
 * looper themselves until the screen finishes or a toast appears. A last test checks that
 * MainActivity hands a sentinel event from its intent to the core and drops its retry bookkeeping
 * for that event.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galnerio.client.input.GalnerioRustBridge;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Saving the user's answer to an action-alarm prompt (the worker and UI steps of ShareIngressAlarmTask). */
@RunWith(RobolectricTestRunner.class)
public class ShareIngressAlarmTaskTest {
    private Application app;
    /**
     * Option labels keyed by section code; the key of the tapped label is what the runtime
     * receives as galnerio_alarm_section.
     */
    private JSONObject options;

    @Before
    public void device() throws Exception {
        // Resets the shadow core and bootstrap state so deliveries from earlier tests are gone.
        StartExample.emulateDevice("arm64-v8a");
        app = RuntimeEnvironment.getApplication();
        options = new JSONObject().put("si", "Sim").put("ps", "Pausar").put("ga", "Ganhar").put("om", "Omitir");
    }

    /** The prompt screen as the app opens it for a claimed prompt delivery. */
    private GalnerioActionAlarmActivity prompt(String deliveryId) {
        Intent intent = new Intent(app, GalnerioActionAlarmActivity.class).addFlags(603979776)
                .putExtra("galnerio_action_id", "act_1").putExtra("galnerio_alarm_delivery_id", deliveryId)
                .putExtra("galnerio_alarm_title", "Hora da pausa").putExtra("galnerio_alarm_options_json", options.toString());
        // setup drives the activity through create, start and resume, so its option buttons exist
        // before a tap.
        return Robolectric.buildActivity(GalnerioActionAlarmActivity.class, intent).setup().get();
    }

    private static void tap(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches; throws if the label is not shown.
        found.get(0).performClick();
    }

    /** Runs the main looper until the save thread's answer has been shown. */
    private static void awaitAnswer(GalnerioActionAlarmActivity screen) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000L;
        // Stops on finish, on any toast, or after 20 seconds; the assertions after it tell which
        // happened.
        while (System.currentTimeMillis() < deadline && !screen.isFinishing() && ShadowToast.getLatestToast() == null) {
            Thread.sleep(10L);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anAnswerIsSavedInTheCoreAndOpensTheRuntimeOnItsSection() throws Exception {
        // Enqueues the prompt in the core first, so the delivery id is one the core issued and
        // will accept.
        JSONObject receipt = (JSONObject) GalnerioRustBridge.INSTANCE.enqueue_action_alarm_prompt_IoAF18A(
                new JSONObject().put("action_id", "act_1").put("title", "Hora da pausa").put("options", options).toString());
        String deliveryId = receipt.getString("delivery_id");
        GalnerioActionAlarmActivity screen = prompt(deliveryId);

        tap(screen, "Pausar");
        awaitAnswer(screen);

        Intent runtime = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), runtime.getComponent().getClassName());
        // Masks the intent flags so only these bits are checked.
        assertEquals(0x24000000, runtime.getFlags() & 0x24000000);
        assertEquals("ps", runtime.getStringExtra("galnerio_alarm_section"));
        assertEquals("act_1", runtime.getStringExtra("galnerio_action_id"));
        assertEquals(deliveryId, runtime.getStringExtra("galnerio_alarm_delivery_id"));
        assertTrue(screen.isFinishing());
        // A second completion for the same delivery shows the first answer was stored.
        Object again = GalnerioRustBridge.INSTANCE.complete_action_alarm_prompt_gIAlu_s(deliveryId,
                new JSONObject().put("action_id", "act_1").put("section", "ps").put("source", "android_action_alarm").put("ts", 1L).toString());
        assertEquals("already_completed", ((JSONObject) again).getString("status"));
    }

    @Test
    public void anAnswerTheCoreRefusesRebuildsThePromptForAnotherTap() throws Exception {
        // This delivery id was never enqueued, so the core refuses the answer.
        GalnerioActionAlarmActivity screen = prompt("ui_" + "0".repeat(64));

        tap(screen, "Ganhar");
        awaitAnswer(screen);

        assertEquals("Nao foi possivel salvar a resposta. Tente novamente.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // The handled flag is reset so another tap can try again.
        assertFalse(screen.promptHandled.get());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // The redrawn prompt labels the failed option for confirmation instead of the plain
        // option.
        assertTrue(StartExample.describe(screen).contains("[Ganhar - confirmar]"));
    }

    @Test
    public void aSentinelEventTheCoreTookIsReleasedAndItsRetryCleared() throws Exception {
        java.util.List<Activity> screens = StartExample.launch();
        MainActivity main = (MainActivity) screens.get(screens.size() - 1);
        String event = new JSONObject().put("event_id", "ev_1").put("type", "sentinel.detected").put("section", "ps").toString();
        Intent intent = new Intent(app, MainActivity.class).putExtra("sentinel_event_json", event);

        main.onNewIntent(intent);
        long deadline = System.currentTimeMillis() + 20000L;
        // Waits until the activity strips the event extra from the intent, which marks the
        // hand-off as done.
        while (System.currentTimeMillis() < deadline && intent.hasExtra("sentinel_event_json")) {
            Thread.sleep(10L);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(intent.hasExtra("sentinel_event_json"));
        assertFalse(main.pendingRetries.containsKey("ev_1"));
        assertFalse(main.retryCounts.containsKey("ev_1"));
        boolean taken = false;
        for (host.ShadowGalnerioRustBridge.Delivery delivery : host.ShadowGalnerioRustBridge.deliveries.values()) {
            // Looks for a delivery of kind sentinel carrying this event_id among all shadow
            // deliveries.
            taken |= "sentinel".equals(delivery.kind) && "ev_1".equals(delivery.payload.optString("event_id"));
        }
        assertTrue(taken);
    }
}
