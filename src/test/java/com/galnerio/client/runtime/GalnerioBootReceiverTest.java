/*
 * Checks that the runtime's boot receiver, on a boot or package-replaced broadcast, starts the
 * runtime and asks the always-armed service to restore its sentinel, and that it refuses unusable
 * setups. Each test seeds the always-armed preferences, emulates a device ABI through
 * StartExample, then sends the broadcast and waits for the receiver's background thread by polling
 * GalnerioBootReceiver.bootInProgress. Results are read from RuntimeBootstrap.storageReady, the
 * next service Robolectric saw started, the preferences themselves and the crash vault's latest
 * record.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.UserManager;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14 (boot re-arm). */
@RunWith(RobolectricTestRunner.class)
public class GalnerioBootReceiverTest {

    /**
     * Clears the file before writing, so keys left by an earlier run (such as rearm_pending or a
     * removed enabled) cannot leak into this one. commit() rather than apply() makes the write
     * land before the broadcast is sent.
     */
    private static SharedPreferences armedConfig(String targets) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("galnerio_always_armed", 0);
        prefs.edit().clear().putBoolean("enabled", true).putString("targets", targets).commit();
        return prefs;
    }

    /** The system's broadcast, then the receiver's boot thread to its end. */
    private static void boot(String action) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Posting the intent only queues delivery; the idle() below runs onReceive on the main
        // looper, which is what starts the boot thread.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        // Polls every 5 ms for up to 20 s; if the thread is still running at the deadline the loop
        // ends and the assertFalse below fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 20000L;
        while (GalnerioBootReceiver.bootInProgress.get() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5L);
        }
        assertFalse(GalnerioBootReceiver.bootInProgress.get());
    }

    @Test
    public void bootCompletedStartsTheRuntimeAndRestoresTheArmedSentinel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the package's own BOOT_COMPLETED receivers, proving the manifest entry routes
        // the broadcast to GalnerioBootReceiver first.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        assertEquals(GalnerioBootReceiver.class.getName(), receivers.get(0).activityInfo.name);
        StartExample.emulateDevice("arm64-v8a");
        SharedPreferences prefs = armedConfig("significant_motion");

        boot(Intent.ACTION_BOOT_COMPLETED);

        // The runtime counts as started once storageReady is true.
        assertTrue(RuntimeBootstrap.storageReady);
        Intent restore = shadowOf(app).getNextStartedService();
        assertEquals(GalnerioAlwaysArmedService.class.getName(), restore.getComponent().getClassName());
        assertEquals("com.galnerio.client.SENTINEL_RESTORE", restore.getAction());
        // The restore intent alone is not enough; the preferences must also carry rearm_pending.
        assertTrue(prefs.getBoolean("rearm_pending", false));
    }

    @Test
    public void aBadConfigurationIsClearedAndRecordedAndALockedUserIsLeftAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartExample.emulateDevice("arm64-v8a");
        // Installs the crash vault so the receiver's failure record can be read back through
        // snapshot().
        GalnerioCrashVault.install(app);
        SharedPreferences prefs = armedConfig("camera");

        // "camera" as a target is treated as a bad configuration: no service starts, the whole
        // enabled key is removed, and the failure lands in the vault under
        // sentinel.boot_configuration.
        boot(Intent.ACTION_MY_PACKAGE_REPLACED);

        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs.contains("enabled"));
        assertEquals("sentinel.boot_configuration", GalnerioCrashVault.snapshot().getJSONObject("last").getString("origin"));

        // A bootstrap that fails is reported too, and nothing is restored.
        StartExample.emulateDevice("x86_64");
        // With x86_64 emulated the bootstrap fails, and that failure is recorded under the same
        // origin rather than a separate one.
        armedConfig("significant_motion");
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("sentinel.boot_configuration", GalnerioCrashVault.snapshot().getJSONObject("last").getString("origin"));

        StartExample.emulateDevice("arm64-v8a");
        // A locked user receiving LOCKED_BOOT_COMPLETED must get neither a restore nor a started
        // runtime.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        armedConfig("significant_motion");
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(RuntimeBootstrap.storageReady);
    }
}
