package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.ShadowRust;
import host.ShadowWebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void aCoreThatCannotStartHandsOffToRecoveryAndTheScreenStillDestroys() throws Exception {
        StartExample.emulateDevice("x86_64");
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("origin", "notification");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();

        Intent recovery = shadowOf(main).getNextStartedActivity();
        assertEquals(BootstrapActivity.class.getName(), recovery.getComponent().getClassName());
        assertTrue(recovery.getBooleanExtra("galnerio.bootstrap.recovery_only", false));
        assertEquals("notification", recovery.getStringExtra("origin"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, recovery.getFlags());
        assertTrue(main.isFinishing());
        // The core still sets up its window (super.onCreate is required), but no bridge goes in.
        assertFalse(ShadowWebViewCompat.isRegistered(main.webView, "GalnerioNativeBridge"));
        // The destroy must reach the framework's (Android throws otherwise) and, after it, the core's.
        controller.pause().stop().destroy();
        assertFalse(ShadowRust.lifecycle.containsKey(main));

        Activity shown = Robolectric.buildActivity(BootstrapActivity.class, recovery).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String screen = StartExample.describe(shown);
        assertTrue(screen, screen.contains("Codigo: " + RuntimeBootstrapError.RUNTIME_ABI_UNSUPPORTED.wireName));
        assertFalse(shown.isFinishing());
        assertEquals(RuntimeBootstrapState.FATAL_FAILURE, RuntimeBootstrap.snapshot.state);
    }
}
