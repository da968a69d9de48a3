/*
 * Exercises BootstrapActivity under Robolectric across the locked-user wait, the unlock broadcast,
 * a restart after resume, system-bar insets, retry, a fatal failure with its settings and export
 * buttons, and the recovery screen. StartExample.emulateDevice picks the ABI: "arm64-v8a" can
 * reach MainActivity, while "x86_64" ends in a fatal RUNTIME_ABI_UNSUPPORTED. The settle helper
 * pumps the main looper until the activity's background run clears startingFlag. It then pops the
 * next started activity, so a null result means the screen stayed put. Unlock state comes from the
 * shadowed UserManager that setUnlocked toggles.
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
import android.os.UserManager;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J2 (bootstrap screen): J2a wait for unlock, J2b retry, J2c settings, J2d export, J2e recovery screen. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapActivityTest {

    /**
     * An explicit launcher intent aimed at BootstrapActivity, the way the home screen would start
     * it.
     */
    private static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, BootstrapActivity.class);
    }

    /**
     * Flips the unlock state the activity reads from the shadowed UserManager. Tests call it
     * before building the activity or before sending the unlock.
     */
    private static void setUnlocked(boolean unlocked) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(unlocked);
    }

    /** Runs the main looper until the screen's background run is over; the activity it started, if any. */
    private static Intent settle(BootstrapActivity screen) throws InterruptedException {
        // Polls for up to 20 seconds. Each pass idles the main looper so results posted by the
        // background run get delivered, and stops as soon as startingFlag is false. The 10 ms
        // sleep gives the worker thread time between passes.
        long deadline = System.currentTimeMillis() + 20000L;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!screen.startingFlag.get()) {
                break;
            }
            Thread.sleep(10L);
        }
        // getNextStartedActivity removes the intent it returns, so each settle sees only
        // activities started since the previous one.
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aLockedUserWaitsAndTheUnlockBroadcastStartsTheRuntime() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        setUnlocked(false);
        BootstrapActivity screen = Robolectric.buildActivity(BootstrapActivity.class, launcherIntent()).setup().get();
        // While the user is locked the bootstrap starts nothing, so settle returns null.
        assertNull(settle(screen));

        String shown = StartExample.describe(screen);
        assertTrue(shown, shown.contains("Desbloqueie o aparelho para continuar"));
        assertTrue(shown, shown.contains("[Tentar novamente]"));
        assertTrue(shown, shown.contains("[Abrir configuracoes]"));
        assertTrue(shown, shown.contains("Codigo: RUNTIME_USER_LOCKED"));
        // The unlock receiver is registered only while the screen waits in this state.
        assertTrue(screen.receiverRegistered);

        // The unlock is made true before the broadcast so the rerun the receiver triggers sees an
        // unlocked user. It hands off to MainActivity with the handoff extra and finishes the
        // bootstrap screen.
        setUnlocked(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        Intent main = settle(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("galnerio.bootstrap.handoff", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resumingAfterAnUnlockRestartsTheRuntime() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        setUnlocked(false);
        ActivityController<BootstrapActivity> controller = Robolectric.buildActivity(BootstrapActivity.class, launcherIntent()).setup();
        BootstrapActivity screen = controller.get();
        assertNull(settle(screen));
        // Pause and stop unregister the receiver, so an unlock while stopped cannot arrive by
        // broadcast.
        controller.pause().stop();
        assertFalse(screen.receiverRegistered);

        setUnlocked(true);
        // Instead, resuming has to check the unlock state again and rerun the bootstrap by itself.
        controller.restart().start().resume();
        Intent main = settle(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void systemBarInsetsAddToTheBasePaddingWithoutPilingUp() {
        // x86_64 is used here, which ends in a fatal failure, so no handoff interferes with the
        // layout checks.
        StartExample.emulateDevice("x86_64");
        BootstrapActivity screen = Robolectric.buildActivity(BootstrapActivity.class, launcherIntent()).setup().get();
        View root = (View) screen.titleView.getParent();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 20, 3, 40)).build();
        // The same insets are dispatched twice on purpose. Padding must be the base padding plus
        // the inset, not the current padding plus the inset: top stays dp(40) + 20, where piling
        // up would give dp(40) + 40.
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        // The base padding is dp(24) on both sides, dp(40) on top and dp(32) at the bottom, and
        // each side adds its own system-bar inset.
        int horizontal = screen.dp(24);
        assertEquals(horizontal + 1, root.getPaddingLeft());
        assertEquals(screen.dp(40) + 20, root.getPaddingTop());
        assertEquals(horizontal + 3, root.getPaddingRight());
        assertEquals(screen.dp(32) + 40, root.getPaddingBottom());
    }

    @Test
    public void theRetryButtonRerunsABootstrapThatNeedsAttention() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        setUnlocked(false);
        BootstrapActivity screen = Robolectric.buildActivity(BootstrapActivity.class, launcherIntent()).setup().get();
        settle(screen);
        // A locked-user wait can be retried, so the button is enabled.
        assertTrue(screen.retryButton.isEnabled());

        setUnlocked(true);
        // Clicking hides or disables retry at once, so a second tap cannot start another run while
        // one is active.
        screen.retryButton.performClick();
        assertFalse(screen.retryButton.isShown() && screen.retryButton.isEnabled());
        Intent main = settle(screen);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void aFatalFailureOffersNoRetryButSettingsAndExport() throws Exception {
        // A fatal failure keeps the retry button visible but disabled.
        StartExample.emulateDevice("x86_64");
        BootstrapActivity screen = Robolectric.buildActivity(BootstrapActivity.class, launcherIntent()).setup().get();
        settle(screen);
        assertEquals(View.VISIBLE, screen.retryButton.getVisibility());
        assertFalse(screen.retryButton.isEnabled());

        // Settings: outside WAITING_FOR_UNLOCK the app's own details page.
        screen.settingsButton.performClick();
        // Outside the unlock wait, settings opens this app's details page, addressed by a package:
        // URI.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // Export: a redacted JSON of the snapshot and the log through the chooser.
        screen.exportDiagnosticsButton.performClick();
        // Export goes through a chooser that wraps an ACTION_SEND of JSON text.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Exportar diagnostico redigido", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        assertEquals("Galnerio Runtime diagnostics", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text starts with a newline and two-space indentation, so the JSON is pretty-printed.
        assertTrue(text, text.startsWith("{\n  \""));
        JSONObject export = new JSONObject(text);
        // The export carries the bootstrap snapshot's state and error code along with the Android
        // log section.
        assertEquals("fatal_failure", export.getJSONObject("bootstrap").getString("state"));
        assertEquals("RUNTIME_ABI_UNSUPPORTED", export.getJSONObject("bootstrap").getString("error_code"));
        assertEquals("android_log", export.getJSONObject("log").getString("source"));
    }

    @Test
    public void whileLockedSettingsOpenTheSecurityScreenAndAFailedLaunchIsSwallowed() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        setUnlocked(false);
        BootstrapActivity screen = Robolectric.buildActivity(BootstrapActivity.class, launcherIntent()).setup().get();
        settle(screen);

        screen.settingsButton.performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // While the user is locked, settings opens the security screen with no data URI instead.
        assertEquals("android.settings.SECURITY_SETTINGS", settings.getAction());
        assertNull(settings.getData());

        // With no activity to take them, settings is swallowed and export shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.settingsButton.performClick();
        screen.exportDiagnosticsButton.performClick();
        assertEquals("Nenhum destino disponivel", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    @Test
    public void theRecoveryScreenShowsTheStoredFailureAndWaitsForRetry() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        // The second activity StartExample.launch returns is used as the MainActivity.
        Activity main = StartExample.launch().get(1);
        // The recorded Tauri start failure goes into RuntimeBootstrap.snapshot, which the recovery
        // screen reads back.
        RuntimeBootstrap.onTauriStartFailed(main, new IllegalStateException("webview gone"));
        ((MainActivity) main).startRecoveryActivity();
        Intent recovery = shadowOf(main).getNextStartedActivity();

        // Started from the recovery intent, the screen runs no bootstrap of its own. It starts
        // nothing and shows the stored code and correlation id.
        BootstrapActivity screen = Robolectric.buildActivity(BootstrapActivity.class, recovery).setup().get();
        assertNull(settle(screen));
        String shown = StartExample.describe(screen);
        assertTrue(shown, shown.contains("A inicializacao precisa de atencao"));
        assertTrue(shown, shown.contains("Codigo: RUNTIME_TAURI_START_FAILED"));
        assertTrue(shown, shown.contains("Correlacao: " + RuntimeBootstrap.snapshot.correlationId));

        // Retry performs a full handoff without the recovery_only flag. Setting up MainActivity
        // with that intent brings the snapshot to READY.
        screen.retryButton.performClick();
        Intent handoff = settle(screen);
        assertEquals(MainActivity.class.getName(), handoff.getComponent().getClassName());
        assertFalse(handoff.hasExtra("galnerio.bootstrap.recovery_only"));
        assertTrue(handoff.getBooleanExtra("galnerio.bootstrap.handoff", false));
        Robolectric.buildActivity(MainActivity.class, handoff).setup();
        assertEquals(RuntimeBootstrapState.READY, RuntimeBootstrap.snapshot.state);
    }
}
