/*
 * Drives the action-alarm prompt from both ends. The main screen claims a prompt queued in the
 * bridge and starts GalnerioActionAlarmActivity. The prompt screen checks its extras, shows one
 * button per section, saves the chosen section and sends the answer back to MainActivity.
 * GalnerioActionAlarmActivity.deliveryId is static and shared between tests, so launch resets it,
 * and waitUntil runs the main looper until work that ends off the main thread is done. Other tests
 * cover an answer that cannot be saved and extras that the screen rejects.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.galnerio.client.input.GalnerioRustBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.ShadowGalnerioRustBridge;

/** The action-alarm prompt (J7): claimed by the main screen, answered on its own screen. */
@RunWith(RobolectricTestRunner.class)
public class GalnerioActionAlarmActivityTest {
    /**
     * Four section keys, each with a label. Buttons are found by these labels, and a chosen label
     * maps back to its key ("Agir" to "ga").
     */
    private static final String OPTIONS = "{\"si\":\"Sentir\",\"ps\":\"Perceber\",\"ga\":\"Agir\",\"om\":\"Mostrar\"}";
    private MainActivity main;
    private Application app;

    @Before
    public void launch() throws Exception {
        main = StartExample.mainScreen();
        app = RuntimeEnvironment.getApplication();
        // The main screen may still be checking for a prompt as it starts. Waiting for that check
        // and then clearing started activities keeps its intent from being read as this test's.
        waitUntil(() -> !main.actionAlarmPending);
        shadowOf(app).clearNextStartedActivities();
        // no prompt screen is left over from an earlier test
        GalnerioActionAlarmActivity.deliveryId = null;
    }

    /**
     * Idles the main looper before each check, so work that was just posted can meet the
     * condition. Sleeps 10 ms between checks and fails after 10 s.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(10L);
        }
    }

    /**
     * A depth-first walk that collects buttons in child order into out.
     */
    private static List<Button> buttons(View view, List<Button> out) {
        if (view instanceof Button) out.add((Button) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static Button button(Activity screen, String label) {
        for (Button button : buttons(screen.getWindow().getDecorView(), new ArrayList<>())) {
            // Matching by prefix also finds a button whose text has gained a suffix, such as " -
            // confirmar".
            if (button.getText().toString().startsWith(label)) return button;
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * The prompt intent with fixed action id "act-1", for tests that open the screen without a
     * claim.
     */
    private static Intent prompt(String deliveryId, String title, String options) {
        return new Intent(RuntimeEnvironment.getApplication(), GalnerioActionAlarmActivity.class)
                .putExtra("galnerio_action_id", "act-1").putExtra("galnerio_alarm_delivery_id", deliveryId)
                .putExtra("galnerio_alarm_title", title).putExtra("galnerio_alarm_options_json", options);
    }

    @Test
    public void aClaimedPromptIsShownOverTheLockScreenAndTheChosenSectionIsSaved() throws Exception {
        // The receipt comes back as a JSONObject; its delivery_id is what the claimed prompt has
        // to carry.
        JSONObject receipt = (JSONObject) GalnerioRustBridge.INSTANCE.enqueue_action_alarm_prompt_IoAF18A(new JSONObject()
                .put("action_id", "act-1").put("title", "Hora de agir?").put("options", new JSONObject(OPTIONS)).toString());
        String deliveryId = receipt.getString("delivery_id");

        main.checkActionAlarm();
        waitUntil(() -> !main.actionAlarmPending);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(GalnerioActionAlarmActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(deliveryId, shown.getStringExtra("galnerio_alarm_delivery_id"));

        GalnerioActionAlarmActivity screen = Robolectric.buildActivity(GalnerioActionAlarmActivity.class, shown).setup().get();
        // While the screen is shown, it records its delivery id in the static field.
        assertEquals(deliveryId, GalnerioActionAlarmActivity.deliveryId);
        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertTrue(shadowOf(screen).getTurnScreenOn());
        // FLAG_SECURE keeps the prompt out of screenshots and off non-secure displays.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(StartExample.describe(screen).contains("Hora de agir?"));
        // One button for each of the four options.
        assertEquals(4, buttons(screen.getWindow().getDecorView(), new ArrayList<>()).size());

        button(screen, "Agir").performClick();
        waitUntil(screen::isFinishing);
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("ga", back.getStringExtra("galnerio_alarm_section"));
        assertEquals("act-1", back.getStringExtra("galnerio_action_id"));
        assertEquals(deliveryId, back.getStringExtra("galnerio_alarm_delivery_id"));
        // The bridge shadow keeps the saved response under the delivery id.
        JSONObject saved = ShadowGalnerioRustBridge.prompts.get(deliveryId).response;
        assertEquals("ga", saved.getString("section"));
        // while this prompt is on screen, no new claim is made for it
        main.checkActionAlarm();
        assertFalse(main.actionAlarmPending);
    }

    @Test
    public void anUnsavedAnswerKeepsOnlyTheChosenButtonForConfirmation() throws Exception {
        // a well-formed prompt the runtime does not know: saving its answer fails
        String unknown = "ui_" + "0".repeat(64);
        GalnerioActionAlarmActivity screen = Robolectric.buildActivity(GalnerioActionAlarmActivity.class,
                prompt(unknown, "Escolha", OPTIONS)).setup().get();
        // Two clicks in a row: the first starts the save, and the second must not replace the
        // first choice.
        button(screen, "Sentir").performClick();
        button(screen, "Perceber").performClick();
        // promptHandled goes back to false once the save has failed, so the screen can accept the
        // confirmation.
        waitUntil(() -> !screen.promptHandled.get());
        assertFalse(screen.isFinishing());
        assertEquals("Nao foi possivel salvar a resposta. Tente novamente.", ShadowToast.getTextOfLatestToast());
        Button chosen = button(screen, "Sentir");
        assertEquals("Sentir - confirmar", chosen.getText().toString());
        // Only the first choice stays clickable, relabelled for confirmation; the other buttons
        // are disabled.
        assertTrue(chosen.isEnabled());
        assertFalse(button(screen, "Perceber").isEnabled());
        // No answer went back to MainActivity, because nothing was saved.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMalformedPromptClosesWithoutShowingAnything() throws Exception {
        String id = "ui_" + "a".repeat(64);
        // Each row breaks one rule: an uppercase id, a title with a leading space, a title with a
        // line break, only three of the four sections, an "om" label of 25 characters, and options
        // that are not JSON.
        String[][] bad = {
                {"ui_" + "A".repeat(64), "Escolha", OPTIONS},
                {id, " Escolha", OPTIONS},
                {id, "Escolha\nagora", OPTIONS},
                {id, "Escolha", "{\"si\":\"a\",\"ps\":\"b\",\"ga\":\"c\"}"},
                {id, "Escolha", "{\"si\":\"a\",\"ps\":\"b\",\"ga\":\"c\",\"om\":\"" + "x".repeat(25) + "\"}"},
                {id, "Escolha", "not json"},
        };
        for (String[] extras : bad) {
            GalnerioActionAlarmActivity screen = Robolectric.buildActivity(GalnerioActionAlarmActivity.class,
                    prompt(extras[0], extras[1], extras[2])).setup().get();
            // The failing title and options become the message, so the rejected row is named.
            assertTrue(extras[1] + " " + extras[2], screen.isFinishing());
            assertTrue(buttons(screen.getWindow().getDecorView(), new ArrayList<>()).isEmpty());
            // A rejected prompt never records its delivery id.
            assertNull(GalnerioActionAlarmActivity.deliveryId);
        }
    }
}
