package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.ShadowGalnerioRustBridge;
import share.MigrationTracker;
import share.SharedDocuments;

/** Shares the system hands to the app (share sheet, text selection), as the manifest routes them. */
@RunWith(RobolectricTestRunner.class)
public class ShareIngressActivityTest {
    private final List<ActivityController<ShareIngressActivity>> opened = new ArrayList<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private Application app;

    @Before
    public void device() {
        StartExample.emulateDevice("arm64-v8a");
        SharedDocuments.register();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void closeScreens() throws Exception {
        gate.countDown();
        for (ActivityController<ShareIngressActivity> screen : opened) {
            if (!screen.get().destroyed) {
                screen.pause().stop().destroy();
            }
        }
        settle();
    }

    /** The intent the system sends, resolved to the one component the manifest names for it. */
    private Intent sheet(String action, String type) {
        Intent intent = new Intent(action).setType(type);
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, targets.size());
        return intent.setClassName(targets.get(0).activityInfo.packageName, targets.get(0).activityInfo.name);
    }

    private ActivityController<ShareIngressActivity> start(Intent intent, Bundle saved) {
        ActivityController<ShareIngressActivity> screen = Robolectric.buildActivity(ShareIngressActivity.class, intent);
        opened.add(screen);
        return saved == null ? screen.setup() : screen.setup(saved);
    }

    /** Holds the ingress worker until the test's gate opens. */
    private void holdWorker() {
        ShareIngressActivity.ingressExecutor.submit(() -> {
            gate.await(20, TimeUnit.SECONDS);
            return null;
        });
    }

    /** Waits until the ingress worker has done what is queued, then runs what it posted. */
    private static void settle() throws Exception {
        while (!ShareIngressActivity.ingressExecutor.getQueue().isEmpty()) {
            Thread.sleep(5L);
        }
        ShareIngressActivity.ingressExecutor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button button(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (Button) found.get(0);
    }

    private static Bundle restored(String shareId) {
        Bundle saved = new Bundle();
        saved.putString("galnerio.share.current_share_id", shareId);
        return saved;
    }

    @Test
    public void aSharedTextIsHandedToTheRuntime() throws Exception {
        ShareIngressActivity share = start(sheet(Intent.ACTION_SEND, "text/plain")
                .putExtra(Intent.EXTRA_TEXT, "veja https://example.org/a"), null).get();
        assertTrue((share.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(StartExample.describe(share).contains("Preparando o compartilhamento com seguranca..."));
        settle();

        String id = share.currentShareId;
        assertTrue(id, ShareIngressActivity.shareIdPattern.matches(id));
        assertEquals("pending", ShadowGalnerioRustBridge.shareOwnership.get(id));
        Intent runtime = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), runtime.getComponent().getClassName());
        assertEquals(0x34000000, runtime.getFlags() & 0x34000000);
        assertTrue(share.isFinishing());
        assertFalse(MigrationTracker.ACTIVE_SHARES.contains(id));
    }

    @Test
    public void aFailedShareOffersRetryWithTheSameIdAndCancel() throws Exception {
        assertNull(MigrationTracker.beginReconciliation());
        ShareIngressActivity share;
        try {
            share = start(sheet(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "nota"), null).get();
            settle();
        } finally {
            MigrationTracker.endReconciliation();
        }
        String id = share.currentShareId;
        String shown = StartExample.describe(share);
        assertTrue(shown, shown.contains("Nao foi possivel guardar o compartilhamento com seguranca."));
        assertFalse(ShadowGalnerioRustBridge.shareOwnership.containsKey(id));

        button(share, "Tentar novamente").performClick();
        assertTrue(StartExample.describe(share).contains("Preparando o compartilhamento novamente..."));
        settle();
        assertEquals(id, share.currentShareId);
        assertEquals("pending", ShadowGalnerioRustBridge.shareOwnership.get(id));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        ShareIngressActivity other = start(sheet(Intent.ACTION_SEND, "text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/nota.txt")), null).get();
        settle();
        assertEquals(ShareIngressActivity.OperationState.FAILED, other.state);
        button(other, "Cancelar").performClick();
        assertTrue(other.isFinishing());
        assertFalse(ShadowGalnerioRustBridge.shareOwnership.containsKey(other.currentShareId));
    }

    @Test
    public void leavingWhileTheSenderIsAskedCancelsTheShare() throws Exception {
        SharedDocuments.hold = new CountDownLatch(1);
        SharedDocuments.opened = new CountDownLatch(1);
        ActivityController<ShareIngressActivity> screen = start(sheet(Intent.ACTION_SEND, "*/*")
                .putExtra(Intent.EXTRA_STREAM, SharedDocuments.put("video.mp4", new byte[700])), null);
        String id = screen.get().currentShareId;
        assertTrue(SharedDocuments.opened.await(20, TimeUnit.SECONDS));

        screen.pause().stop().destroy();
        SharedDocuments.hold.countDown();
        settle();

        assertFalse(ShadowGalnerioRustBridge.shareOwnership.containsKey(id));
        assertTrue(MigrationTracker.getResourcesForShare(app, id).isEmpty());
        assertFalse(MigrationTracker.ACTIVE_SHARES.contains(id));
        assertEquals(9, ShareIngressActivity.admissionPermits.availablePermits());
    }

    @Test
    public void aShareOverItsDeadlineFailsWithRetryInsteadOfCancelling() throws Exception {
        SharedDocuments.hold = new CountDownLatch(1);
        SharedDocuments.opened = new CountDownLatch(1);
        ShareIngressActivity share = start(sheet(Intent.ACTION_SEND, "*/*")
                .putExtra(Intent.EXTRA_STREAM, SharedDocuments.put("video.mp4", new byte[700])), null).get();
        assertTrue(SharedDocuments.opened.await(20, TimeUnit.SECONDS));

        ((Runnable) share.activeOperation.deadlineFuture).run();
        SharedDocuments.hold.countDown();
        settle();

        assertEquals(ShareIngressActivity.OperationState.FAILED, share.state);
        assertTrue(button(share, "Tentar novamente") != null);
        assertFalse(share.isFinishing());
        assertFalse(ShadowGalnerioRustBridge.shareOwnership.containsKey(share.currentShareId));
        assertTrue(MigrationTracker.getResourcesForShare(app, share.currentShareId).isEmpty());
    }

    @Test
    public void aShareBeyondCapacityIsRefused() throws Exception {
        Intent text = sheet(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "oi");
        int taken = ShareIngressActivity.admissionPermits.drainPermits();
        try {
            ShareIngressActivity refused = start(text, null).get();
            assertEquals("Nao foi possivel receber outro compartilhamento agora.", ShadowToast.getTextOfLatestToast());
            assertTrue(refused.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
            assertNull(refused.currentShareId);
        } finally {
            ShareIngressActivity.admissionPermits.release(taken);
        }

        holdWorker();
        while (!ShareIngressActivity.ingressExecutor.getQueue().isEmpty()) {
            Thread.sleep(5L);
        }
        for (int i = 0; i < 8; i++) {
            holdWorker();
        }
        ShareIngressActivity queueFull = start(text, null).get();
        assertEquals("Nao foi possivel receber outro compartilhamento agora.", ShadowToast.getTextOfLatestToast());
        assertTrue(queueFull.isFinishing());
        assertEquals(ShareIngressActivity.OperationState.FAILED, queueFull.state);
        assertTrue(queueFull.activeOperation.deadlineFuture.isCancelled());
    }

    @Test
    public void aShareArrivingOnTheOpenScreenGetsItsOwnInstance() throws Exception {
        holdWorker();
        ActivityController<ShareIngressActivity> screen = start(sheet(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "um"), null);
        Intent second = sheet(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "dois")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        screen.newIntent(second);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.get().getComponentName(), started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, started.getFlags());
        assertEquals("dois", started.getStringExtra(Intent.EXTRA_TEXT));

        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")));
        assertEquals("Compartilhamento recusado.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aRecreatedScreenContinuesTheSameShare() throws Exception {
        holdWorker();
        ActivityController<ShareIngressActivity> screen = start(sheet(Intent.ACTION_PROCESS_TEXT, "text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "texto selecionado"), null);
        String id = screen.get().currentShareId;
        int shares = ShadowGalnerioRustBridge.shareOwnership.size();
        screen.recreate();
        assertEquals(id, screen.get().currentShareId);
        gate.countDown();
        settle();
        assertEquals(shares + 1, ShadowGalnerioRustBridge.shareOwnership.size());
        assertEquals("pending", ShadowGalnerioRustBridge.shareOwnership.get(id));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        String quarantined = "share_1_" + UUID.randomUUID();
        ShadowGalnerioRustBridge.shareOwnership.put(quarantined, "quarantined");
        ShareIngressActivity isolated = start(sheet(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "x"), restored(quarantined)).get();
        settle();
        assertEquals("O compartilhamento foi isolado para revisao segura.", ShadowToast.getTextOfLatestToast());
        assertTrue(isolated.isFinishing());

        ShareIngressActivity unreadable = start(sheet(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "x"), restored("share_1_../../x")).get();
        String shown = StartExample.describe(unreadable);
        assertTrue(shown, shown.contains("O conteudo compartilhado nao pode ser lido com seguranca."));
        assertNull(button(unreadable, "Tentar novamente"));
        button(unreadable, "Cancelar").performClick();
        assertTrue(unreadable.isFinishing());
    }
}
