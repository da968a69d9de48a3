/*
 * Checks the launch flow on two emulated CPU types. On a device reporting arm64-v8a, the bootstrap
 * screen finishes and hands off to the main screen, which loads the local page and registers the
 * native bridge. On a device reporting only x86_64, the bootstrap screen stays up with a fatal
 * state and shows the error's wire name.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.ShadowWebViewCompat;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherBootstrapsAndHandsOffToTheWebHost() throws Exception {
        // The emulated ABI must be set before launch, because the bootstrap reads it to choose
        // between handing off and failing.
        StartExample.emulateDevice("arm64-v8a");
        List<Activity> screens = StartExample.launch();

        assertEquals(2, screens.size());
        assertTrue(screens.get(0) instanceof BootstrapActivity);
        assertTrue(screens.get(0).isFinishing());
        MainActivity main = (MainActivity) screens.get(1);
        assertTrue(main.getIntent().getBooleanExtra("galnerio.bootstrap.handoff", false));
        assertEquals(RuntimeBootstrapState.READY, RuntimeBootstrap.snapshot.state);
        assertEquals("http://tauri.localhost", shadowOf(main.webView).getLastLoadedUrl());
        assertTrue(ShadowWebViewCompat.isRegistered(main.webView, "GalnerioNativeBridge"));
    }

    @Test
    public void aDeviceWithoutArm64StaysOnTheRecoveryScreen() throws Exception {
        // With only x86_64 reported, no supported ABI is found, so launch stops at one screen with
        // no main activity.
        StartExample.emulateDevice("x86_64");
        List<Activity> screens = StartExample.launch();

        assertEquals(1, screens.size());
        assertEquals(RuntimeBootstrapState.FATAL_FAILURE, RuntimeBootstrap.snapshot.state);
        String shown = StartExample.describe(screens.get(0));
        assertTrue(shown, shown.contains("Este APK nao e compativel com o aparelho"));
        assertTrue(shown, shown.contains("Codigo: " + RuntimeBootstrapError.RUNTIME_ABI_UNSUPPORTED.wireName));
    }
}
