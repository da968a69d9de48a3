/*
 * Checks RuntimeCoreReadiness.launchAsync, which ensures the runtime core has booted before
 * running a service's work on a background thread and then hands the Result to a callback on the
 * main thread. On a supported device the work sees storage ready. On an unsupported ABI the work
 * never runs, and the callback receives RUNTIME_NOT_READY wrapping the bootstrap failure, recorded
 * in the crash vault under the source. A work body that throws and a resolveRuntimeCore call made
 * on the main thread both come back as failures.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6 (runtime-core gate for services). */
@RunWith(RobolectricTestRunner.class)
public class RuntimeCoreReadinessTest {

    /** launchAsync as the services call it; waits on the main looper for the callback. */
    private static Object launch(String source, kotlin.jvm.functions.Function0<?> work, List<Thread> workThread) throws Exception {
        // The callback records the result it was given and the thread it ran on, for the checks
        // after the wait.
        List<Object> results = new ArrayList<>();
        List<Thread> callbackThread = new ArrayList<>();
        RuntimeCoreReadiness.INSTANCE.launchAsync(RuntimeEnvironment.getApplication(), source, work, result -> {
            results.add(result);
            callbackThread.add(Thread.currentThread());
            // The callback is a Kotlin function type, so it must return Unit.
            return kotlin.Unit.INSTANCE;
        });
        long deadline = System.currentTimeMillis() + 20000L;
        // Drains the main looper for up to 20 seconds so the posted callback can run. If it never
        // runs, the get below fails the test.
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5L);
        }
        // The callback must have run on the main thread, whichever thread did the work.
        assertEquals(Looper.getMainLooper().getThread(), callbackThread.get(0));
        return results.get(0);
    }

    @Test
    public void workRunsOffTheMainThreadOnlyOnceTheCoreIsReady() throws Exception {
        StartExample.emulateDevice("arm64-v8a");
        List<Thread> workThread = new ArrayList<>();
        Object result = launch("always_armed.start", () -> {
            workThread.add(Thread.currentThread());
            // "armed:true" shows that storage was already open by the time the work began.
            return "armed:" + RuntimeBootstrap.storageReady;
        }, workThread);

        assertEquals("armed:true", result);
        assertNotEquals(Looper.getMainLooper().getThread(), workThread.get(0));
    }

    @Test
    public void aCoreThatCannotStartRefusesTheWorkAndIsRecorded() throws Exception {
        // An x86_64 device makes the core's bootstrap fail as an unsupported ABI.
        StartExample.emulateDevice("x86_64");
        // The vault is installed so that the refusal can be recorded with its origin.
        GalnerioCrashVault.install(RuntimeEnvironment.getApplication());
        List<Thread> ran = new ArrayList<>();
        Object result = launch("always_armed.restore", () -> {
            ran.add(Thread.currentThread());
            return null;
        }, ran);

        assertTrue(ran.isEmpty());
        RuntimeCoreNotReadyException notReady = (RuntimeCoreNotReadyException) ((Result.Failure) result).exception;
        assertEquals("RUNTIME_NOT_READY", notReady.getMessage());
        // The refusal is not retryable, matching the fatal ABI failure it wraps.
        assertEquals(false, notReady.retryable);
        assertEquals(RuntimeBootstrapError.RUNTIME_ABI_UNSUPPORTED, ((RuntimeBootstrapException) notReady.getCause()).error);
        // The vault origin is "runtime_core_readiness." followed by the source passed to
        // launchAsync.
        assertEquals("runtime_core_readiness.always_armed.restore",
                GalnerioCrashVault.snapshot().getJSONObject("last").getString("origin"));

        // A failure thrown by the work reaches the callback as a failed result.
        StartExample.emulateDevice("arm64-v8a");
        Object thrown = launch("always_armed.stop", () -> {
            throw new IllegalStateException("SENTINEL_STOP_FAILED");
        }, ran);
        assertEquals("SENTINEL_STOP_FAILED", ((Result.Failure) thrown).exception.getMessage());
        // Resolving on the main thread is refused.
        Object onMain = RuntimeCoreReadiness.resolveRuntimeCore(RuntimeEnvironment.getApplication(), "share.alarm");
        assertEquals("RUNTIME_CORE_BOOTSTRAP_MAIN_THREAD_FORBIDDEN",
                ((Result.Failure) onMain).exception.getCause().getMessage());
    }
}
