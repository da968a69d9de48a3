/*
 * Covers the message output target. A diagnostics output command with target message replies ok
 * and starts OutputMessageActivity carrying the text, and the screen stays open until its close
 * button is pressed. A message with duration_ms finishes itself once the looper clock passes that
 * duration, and an extra that does not parse as JSON finishes the activity during setup.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutputMessageActivityTest {

    /**
     * Returns the first Button among the direct children of the content view's root layout. The
     * test fails if that layout has no button.
     */
    private static Button closeButton(OutputMessageActivity screen) {
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button) {
                return (Button) child;
            }
        }
        throw new AssertionError("no close button");
    }

    @Test
    public void anOutputMessageIsShownUntilClosed() throws Exception {
        MainActivity main = StartExample.mainScreen();
        JSONObject reply = GalnerioNativeBridgeTest.post(main, GalnerioNativeBridgeTest.envelope("o1", "diagnostics",
                "run:diagnostics/output", new JSONObject().put("target", "message").put("text", "Sinapse SI")));
        assertEquals("ok", reply.getJSONObject("result").getString("status"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(OutputMessageActivity.class.getName(), started.getComponent().getClassName());

        // The screen is built from the exact intent the main screen started, so it sees the same
        // message extra.
        OutputMessageActivity screen = Robolectric.buildActivity(OutputMessageActivity.class, started).setup().get();
        String shown = StartExample.describe(screen);
        assertTrue(shown, shown.contains("Sinapse SI"));
        assertFalse(screen.isFinishing());
        closeButton(screen).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTimedMessageClosesItselfAndABadOneNeverShows() throws Exception {
        Intent timed = new Intent(RuntimeEnvironment.getApplication(), OutputMessageActivity.class)
                .putExtra(OutputMessageActivity.EXTRA_MESSAGE, new JSONObject().put("text", "x").put("duration_ms", 1500).toString());
        OutputMessageActivity screen = Robolectric.buildActivity(OutputMessageActivity.class, timed).setup().get();
        assertFalse(screen.isFinishing());
        // Advancing the clock by exactly the 1500 ms duration_ms is enough for the screen to
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(screen.isFinishing());

        // A copy of the timed intent whose message is replaced by "{", which cannot be parsed as
        // JSON.
        Intent bad = new Intent(timed).putExtra(OutputMessageActivity.EXTRA_MESSAGE, "{");
        assertTrue(Robolectric.buildActivity(OutputMessageActivity.class, bad).setup().get().isFinishing());
    }
}
