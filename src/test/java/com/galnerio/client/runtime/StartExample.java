/*
 * Drives the app's launch in Robolectric: emulateDevice resets the shadows and bootstrap state and
 * prepares the device, launch resolves the launcher activity and builds each activity the previous
 * one starts, and nextStartedActivity pumps the main looper until a start appears or the bootstrap
 * settles. describe walks a screen's view tree into the text other tests assert on. Other tests
 * call emulateDevice before launch, or use mainScreen, which does both.
 */
package com.galnerio.client.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.UserManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import host.AndroidKeyStoreProvider;
import host.ShadowGalnerioRustBridge;
import host.ShadowRust;
import host.ShadowWebViewCompat;

/**
 * The start, as a user's launch runs it (README): the host's part only. It emulates the device
 * (its ABIs, an unlocked user, the device keystore), launches the manifest's MAIN/LAUNCHER activity,
 * follows every activity the app starts, and prints what each screen shows.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Prints each screen, in order, for a manual look at the start.
        emulateDevice("arm64-v8a");
        for (Activity screen : launch()) {
            System.out.println(describe(screen));
        }
    }

    /**
     * The emulated device: its supported ABIs, its user unlocked, and the device keystore. The
     * runtime's process-wide start state and the native library's state begin afresh, as in a new
     * process (Robolectric keeps static state between tests).
     */
    static void emulateDevice(String... abis) {
        ShadowGalnerioRustBridge.reset();
        ShadowRust.reset();
        ShadowWebViewCompat.reset();
        // Writes under the bootstrap lock so the three fields change together for any code that
        // reads them under it.
        synchronized (RuntimeBootstrap.LOCK) {
            RuntimeBootstrap.storageReady = false;
            RuntimeBootstrap.tauriStarted = false;
            // A snapshot in the IDLE state, the one nextStartedActivity keeps waiting on.
            RuntimeBootstrap.snapshot = new RuntimeBootstrapSnapshot(RuntimeBootstrapState.IDLE, null, null, true,
                    "boot_pending", null, 0L, "android_unknown", "unknown", "unknown", 0L);
        }
        ShadowBuild.setSupportedAbis(abis);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(true);
        AndroidKeyStoreProvider.install();
    }

    /** The main screen of an emulated arm64-v8a device, reached as a user's launch reaches it. */
    static MainActivity mainScreen() throws Exception {
        emulateDevice("arm64-v8a");
        List<Activity> screens = launch();
        // The last screen of the chain; the cast fails if the launch ended elsewhere.
        return (MainActivity) screens.get(screens.size() - 1);
    }

    /**
     * Launches the activity that the manifest names for MAIN/LAUNCHER, then each activity the app
     * starts, until one starts no other. Returns the screens in the order they were shown.
     */
    static List<Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // resolveActivity finds the component the manifest declares; the setPackage above
        // restricts the lookup to this app.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        List<Activity> screens = new ArrayList<>();
        // Caps the chain at four screens so activities that keep starting each other cannot loop
        // forever.
        while (intent != null && screens.size() < 4) {
            // Loads the class named by the intent's component; asSubclass fails for a
            // non-activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(screen, intent).setup().get());
            // A null result, from no start or a timeout, ends the loop.
            intent = nextStartedActivity(screens.get(screens.size() - 1));
        }
        return screens;
    }

    /**
     * Runs the main looper while the app's background work goes on; the next activity it starts, if any.
     * A bootstrap screen is done once its start task handed its result back (the state settles first).
     */
    static Intent nextStartedActivity(Activity screen) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + 20000L;
        // Gives the app 20 seconds of wall time; real threads keep running while the looper is
        // idled here.
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // Once the state has left IDLE and LOADING, and a bootstrap screen's start flag is
            // cleared, the start is settled.
            RuntimeBootstrapState state = RuntimeBootstrap.snapshot.state;
            if (state != RuntimeBootstrapState.IDLE && state != RuntimeBootstrapState.LOADING
                    && !(screen instanceof BootstrapActivity && ((BootstrapActivity) screen).startingFlag.get())) {
                // One more idle runs work posted while the state changed, so a start made by it is
                // still caught; null if none.
                shadowOf(Looper.getMainLooper()).idle();
                return shadowOf(app).getNextStartedActivity();
            }
            // Sleeps so background threads advance between looper runs.
            Thread.sleep(20L);
        }
        return null;
    }

    /** What the screen shows: its texts and buttons, and the page its web view loaded. */
    static String describe(Activity screen) {
        StringBuilder out = new StringBuilder("== " + screen.getClass().getSimpleName() + "\n");
        describe(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // Hidden views and their whole subtrees are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Checked before ViewGroup, since WebView is a ViewGroup and would otherwise be walked as
        // children.
        if (view instanceof WebView) {
            out.append("web view: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
