/*
 * Hosts a web view made by the native core inside an activity. onCreate registers two result
 * launchers and, optionally, a back handler, then calls Rust.onCreate. Every later lifecycle
 * callback runs super first and then the matching Rust method with this activity.
 * requestPermissions and launchActivityForResult store a callback in a public field and then
 * launch the matching launcher, so a second call before the answer overwrites the stored callback.
 * The back handler reads the webView field that setWebView fills.
 */
package com.galnerio.client.runtime;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ProcessLifecycleOwner;

import kotlin.jvm.functions.Function1;

/**
 * The activity base of the web host. Each lifecycle step runs the framework's part first and is
 * then forwarded to the native core (Rust). During onCreate the native core creates the web view
 * and hands it back through setWebView, which passes it on to onWebViewReady.
 */
public abstract class WryActivity extends ComponentActivity {
    /**
     * Set by requestPermissions and launchActivityForResult. WryActivityCallback hands the answer
     * of the matching launcher to the callback set last.
     */
    public Function1 permissionsCallback;
    public Function1 activityResultCallback;
    /**
     * Null until the native core calls setWebView, which is why the back handler checks for null.
     */
    public RustWebView webView;
    /**
     * Both launchers are null until onCreate registers them, so calling requestPermissions or
     * launchActivityForResult before then throws a NullPointerException.
     */
    private ActivityResultLauncher<String[]> permissionsLauncher;
    private ActivityResultLauncher<Intent> activityLauncher;

    /**
     * True when the back key walks the web view's history before leaving the activity.
     */
    public boolean isWryFeatureEnabled() {
        // Subclasses may override this to return false; onCreate reads it once, so a later change
        // has no effect on the registered back handling.
        return true;
    }

    /**
     * Receives the web view the native core created for this activity, on the main thread.
     */
    public abstract void onWebViewReady(RustWebView webView);

    /**
     * Called by the native core through JNI once its web view exists.
     */
    public final void setWebView(RustWebView webView) {
        // Stored before onWebViewReady runs, so the subclass and the back handler see the same
        // view.
        this.webView = webView;
        onWebViewReady(webView);
    }

    /**
     * Asks for the permissions at once; callback receives true only when all were granted.
     */
    public final void requestPermissions(String[] permissions, Function1 callback) {
        // The callback is stored before the launch so the result handler can find it; a callback
        // still waiting from an earlier call is replaced.
        this.permissionsCallback = callback;
        this.permissionsLauncher.launch(permissions);
    }

    /**
     * Starts intent; callback receives its ActivityResult.
     */
    public final void launchActivityForResult(Intent intent, Function1 callback) {
        this.activityResultCallback = callback;
        this.activityLauncher.launch(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launchers must be registered before the activity starts.
        this.permissionsLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new WryActivityCallback(this, 0));
        this.activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new WryActivityCallback(this, 1));
        // addCallback with this activity as owner ties the handler to the activity's lifecycle, so
        // it goes away when the activity is destroyed.
        if (isWryFeatureEnabled()) {
            getOnBackPressedDispatcher().addCallback(this, new WebViewBackCallback(this));
        }
        // Runs after the launchers and the back handler exist, so anything the core does with this
        // activity during creation can already use them.
        Rust.onCreate(this);
        // Added once the native core is reachable: the observer then sees the process's create
        // once (adding the same observer again does nothing). A core that failed to load throws
        // above, and the process lifecycle is left without an observer that would throw too.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same order holds in every lifecycle method: super first, so a failure thrown by the
        // native call comes after the framework has already updated its state.
        Rust.onStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Rust.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Rust.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Rust.onStop(this);
    }

    @Override
    public void onDestroy() {
        // The framework's part runs first, so the activity is destroyed even when the native core
        // cannot be reached.
        super.onDestroy();
        Rust.onDestroy(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Rust.onWindowFocusChanged(this, hasFocus);
    }

    /**
     * Goes back in the web view while it has history; with none left, the activity finishes.
     */
    private static final class WebViewBackCallback extends OnBackPressedCallback {
        private final WryActivity activity;

        WebViewBackCallback(WryActivity activity) {
            // Created enabled and never disabled, so while it is registered the dispatcher sends
            // back presses here instead of to the default handling.
            super(true);
            this.activity = activity;
        }

        @Override
        public void handleOnBackPressed() {
            RustWebView view = this.activity.webView;
            // A null view means the core has not delivered one yet, and back finishes the
            // activity. Example: on the second of two pages, the first back goes to page one;
            // there canGoBack is false, so the second back finishes.
            if (view != null && view.canGoBack()) {
                view.goBack();
                return;
            }
            // The activity is finished directly; because the callback stays enabled, the system's
            // default back handling never runs in its place.
            this.activity.finish();
        }
    }
}
