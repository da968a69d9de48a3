/*
 * Receives a share intent, limits how many instances may run at once, and hands a copy of the
 * intent to a single background worker under a share id of the form share_<millis>_<uuid>.
 * onCreate moves state from IDLE to PREPARING and submits the work. resolveOwnership then settles
 * the outcome: it asks the native bridge whether the share is absent, quarantined, pending or
 * otherwise held, and routes to rollback or commitShare, which set the final state and return an
 * OperationResult. Writes to state, the current id, the active task and the active operation
 * happen under stateLock. onDestroy cancels the operation and any queued task and returns the
 * admission permit, while the share id survives recreation through the saved instance state.
 */
package com.galnerio.client.runtime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnerio.client.input.GalnerioRustBridge;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import share.CleanupResult;
import share.MigrationTracker;
import share.ShareCancellation;
import share.ShareIntentParser;
import share.ShareThreadFactory;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class ShareIngressActivity extends Activity {

    /**
     * Checks an id restored from saved state: "share_", decimal digits, "_", then 36 hex digits or
     * hyphens, which is the length of a UUID string, so every id onCreate generates also matches.
     */
    public static final Regex shareIdPattern;

    /**
     * Maps each OperationState ordinal to a switch index from 1 to 6; each store is guarded so
     * that a missing constant leaves its slot at 0 instead of failing class initialization.
     */
    public static final class WhenMappings {
        static {
            int[] iArr = new int[OperationState.values().length];
            try {
                iArr[OperationState.PREPARING.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                iArr[OperationState.ENQUEUEING.ordinal()] = 2;
            } catch (NoSuchFieldError e2) {
            }
            try {
                iArr[OperationState.FAILED.ordinal()] = 3;
            } catch (NoSuchFieldError e3) {
            }
            try {
                iArr[OperationState.IDLE.ordinal()] = 4;
            } catch (NoSuchFieldError e4) {
            }
            try {
                iArr[OperationState.COMMITTED.ordinal()] = 5;
            } catch (NoSuchFieldError e5) {
            }
            try {
                iArr[OperationState.CANCELLING.ordinal()] = 6;
            } catch (NoSuchFieldError e6) {
            }
        }
    }

    /**
     * The outcomes the ownership routing returns: Cancelled and Quarantined are singletons equal
     * by type, while Committed and Failed carry a Throwable and compare it with equals.
     */
    public interface OperationResult {

        public static final class Cancelled implements OperationResult {

            public static final Cancelled INSTANCE = new Cancelled();

            @Override
            public final boolean equals(Object other) {
                return this == other || (other instanceof Cancelled);
            }

            @Override
            public final int hashCode() {
                return 1411788798;
            }

            @Override
            public final String toString() {
                return "Cancelled";
            }
        }

        public static final class Committed implements OperationResult {

            /**
             * The commitError handed to commitShare: null after a clean commit, otherwise the
             * enqueue error that came back although the share was committed.
             */
            public final Throwable reconciliationError;

            public Committed(Throwable th) {
                this.reconciliationError = th;
            }

            @Override
            public final boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Committed)) {
                    return false;
                }
                return Intrinsics.areEqual(this.reconciliationError, ((Committed) other).reconciliationError);
            }

            @Override
            public final int hashCode() {
                Throwable th = this.reconciliationError;
                // A null error hashes to 0, so all Committed(null) values are equal and hash
                // alike.
                if (th == null) {
                    return 0;
                }
                return th.hashCode();
            }

            @Override
            public final String toString() {
                return "Committed(reconciliation_error=" + this.reconciliationError + ")";
            }
        }

        public static final class Failed implements OperationResult {

            public final Throwable error;

            public Failed(Throwable error) {
                this.error = error;
            }

            @Override
            public final boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Failed)) {
                    return false;
                }
                return Intrinsics.areEqual(this.error, ((Failed) other).error);
            }

            @Override
            public final int hashCode() {
                // Dereferences error, so a Failed needs a non-null error; each Failed built in
                // this class is given one.
                return this.error.hashCode();
            }

            @Override
            public final String toString() {
                return "Failed(error=" + this.error + ")";
            }
        }

        public static final class Quarantined implements OperationResult {

            public static final Quarantined INSTANCE = new Quarantined();

            @Override
            public final boolean equals(Object other) {
                return this == other || (other instanceof Quarantined);
            }

            @Override
            public final int hashCode() {
                return -594262173;
            }

            @Override
            public final String toString() {
                return "Quarantined";
            }
        }
    }

    public static final class Companion {
    }

    public enum OperationState {
        IDLE,
        PREPARING,
        ENQUEUEING,
        COMMITTED,
        FAILED,
        CANCELLING
    }

    static {
        shareIdPattern = new Regex("^share_[0-9]+_[0-9a-fA-F-]{36}$");
    }

    /**
     * At most nine instances hold a permit at a time across the process; onCreate only tries to
     * acquire, so a tenth instance is turned away at once instead of waiting.
     */
    public static final Semaphore admissionPermits = new Semaphore(9, true);

    /**
     * One worker thread plus a queue of eight holds nine tasks, the same as the permit count; a
     * task beyond that makes AbortPolicy throw RejectedExecutionException, which submitIngress
     * turns into FAILED and finish.
     */
    public static final ThreadPoolExecutor ingressExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue(8), new ShareThreadFactory(3), new ThreadPoolExecutor.AbortPolicy());

    /**
     * Set by onCreate; submitIngress compares it with the operation it submitted to tell whether
     * the new Future still belongs to the live operation.
     */
    public ShareCancellation activeOperation;

    /**
     * Future of the submitted worker task; onDestroy takes it and clears the field under stateLock
     * before cancelling it.
     */
    public Future<?> activeTask;

    /**
     * Written into the saved instance state and checked against shareIdPattern when restored.
     */
    public String currentShareId;
    /**
     * destroyed is set at the very start of onDestroy; resumed is true only between onResume and
     * onPause.
     */
    public boolean destroyed;
    public boolean completed;
    public boolean resumed;

    /**
     * The copy of the launch intent held while the operation prepares; cleared when the executor
     * rejects the task.
     */
    public Intent pendingIntent;

    /**
     * Bound to the main looper; onDestroy removes all of its pending callbacks and messages so
     * none runs after destruction.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Each write to this field in this class is made while holding stateLock.
     */
    public OperationState state = OperationState.IDLE;

    public final Object stateLock = new Object();
    /**
     * Set only after tryAcquire succeeds; onDestroy releases the permit only while this is set and
     * clears it first, so a refused instance never releases a permit and an admitted one releases
     * exactly once.
     */
    public boolean admitted;

    /**
     * Set by the worker when it starts the active operation, reset by a retry. Lets cancel drop a
     * queued task that never started. Guarded by stateLock.
     */
    public boolean operationStarted;

    /**
     * Built on the first getLedger call by a RuntimeTaskFunction; Kotlin's default lazy is
     * synchronized, so concurrent first calls get one instance. commitShare and rollback pass its
     * context to MigrationTracker.
     */
    public final Lazy ledger = LazyKt.lazy(new RuntimeTaskFunction(5, this));

    /**
     * The recorded exception carries nothing but the code as its message, so the crash vault sees
     * the code and not the text of the underlying error.
     */
    public static void recordFailure(String area, String code) {
        GalnerioCrashVault.record(area, new IllegalStateException(code), false);
    }

    /** Walks the cause chain for the first message prefix that looks like an error code. */
    public static String errorCodeOf(String str, Throwable th) {
        String code;
        Throwable th2 = th;
        // Bounded to eight links, which also stops a cyclic cause chain; once the chain ends, the
        // remaining passes see null and the loop falls through to the fallback str, as it does at
        // once for a null th.
        for (int i = 0; i < 8; i++) {
            if (th2 == null || (code = th2.getMessage()) == null) {
                code = null;
            } else {
                // "SHARE_ROLLBACK_EXECUTION_FAILED: disk" becomes
                // "SHARE_ROLLBACK_EXECUTION_FAILED"; a message without ':' is tested whole.
                code = StringsKt.substringBefore(code, ':', code);
                // One uppercase letter followed by 2 to 96 uppercase letters, digits or
                // underscores, so accepted codes are 3 to 97 characters long; a message such as
                // "Io error" fails and the next cause is tried.
                Pattern patternCompile = Pattern.compile("^[A-Z][A-Z0-9_]{2,96}$");
                if (!patternCompile.matcher(code).matches()) {
                    code = null;
                }
            }
            if (code != null) {
                return code;
            }
            th2 = th2 != null ? th2.getCause() : null;
        }
        return str;
    }

    /**
     * With require_reconciliation set, asks MigrationTracker to move share_id to "committed" from
     * either "enqueueing" or "committed", catching any throw as a Kotlin Result failure. A failed
     * move yields Failed(SHARE_COMMIT_RECONCILIATION_PENDING) with the move error as cause and
     * commitError suppressed, and state FAILED. Otherwise, including when no reconciliation is
     * asked, state becomes COMMITTED and commitError travels in Committed.
     */
    public final OperationResult commitShare(String share_id, IllegalStateException commitError, boolean require_reconciliation) {
        Object obj;
        Throwable errorReconciliationError = null;
        if (require_reconciliation) {
            try {
                ShareIntentParser ledger = getLedger();
                MigrationTracker.updateShareState(ledger.context, share_id, ArraysKt.toSet(new String[]{"enqueueing", "committed"}), "committed");
                obj = Unit.INSTANCE;
            } catch (Throwable th) {
                obj = ResultKt.createFailure(th);
            }
            errorReconciliationError = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
        }
        if (errorReconciliationError != null) {
            Throwable pendingError = new IllegalStateException("SHARE_COMMIT_RECONCILIATION_PENDING", errorReconciliationError);
            if (commitError != null) {
                pendingError.addSuppressed(commitError);
            }
            synchronized (this.stateLock) {
                this.state = OperationState.FAILED;
            }
            return new OperationResult.Failed(pendingError);
        }
        synchronized (this.stateLock) {
            this.state = OperationState.COMMITTED;
        }
        return new OperationResult.Committed(commitError);
    }

    public final ShareIntentParser getLedger() {
        return (ShareIntentParser) this.ledger.getValue();
    }

    /**
     * The bridge result is either a Result.Failure or a status string. A failed query yields
     * FAILED and Failed(SHARE_OWNERSHIP_UNRESOLVED); "absent" sends the share to rollback;
     * "quarantined" returns Quarantined and leaves state as it was; any other status counts as
     * committed, with ledger reconciliation only for "pending".
     */
    public final OperationResult resolveOwnership(String share_id, Throwable enqueueError, ShareCancellation operation) {
        Object ownership = GalnerioRustBridge.INSTANCE.share_ownership_IoAF18A(share_id);
        Throwable queryError = ownership instanceof Result.Failure ? ((Result.Failure) ownership).exception : null;
        if (queryError != null) {
            if (enqueueError == null) {
                // With no enqueue error, a placeholder gives the query error something to be
                // attached to.
                enqueueError = new IllegalStateException("SHARE_ENQUEUE_OWNERSHIP_QUERY_FAILED");
            }
            // This modifies the caller's throwable, which then becomes the cause of the returned
            // failure.
            enqueueError.addSuppressed(queryError);
            synchronized (this.stateLock) {
                this.state = OperationState.FAILED;
            }
            return new OperationResult.Failed(new IllegalStateException("SHARE_OWNERSHIP_UNRESOLVED", enqueueError));
        }
        // Relies on a non-failure result being a String; any other type would throw
        // ClassCastException here.
        String status = (String) ownership;
        if (Intrinsics.areEqual(status, "absent")) {
            return rollback(share_id, enqueueError == null ? new IllegalStateException("SHARE_ENQUEUE_NOT_COMMITTED") : enqueueError, operation);
        }
        if (Intrinsics.areEqual(status, "quarantined")) {
            return OperationResult.Quarantined.INSTANCE;
        }
        // Example: status "committed" with no enqueue error calls commitShare(id, null, false) and
        // yields COMMITTED and Committed(null); "pending" with an enqueue error wraps it as
        // SHARE_ENQUEUE_RETURNED_ERROR_AFTER_COMMIT and reconciles the ledger first.
        return commitShare(share_id, enqueueError != null ? new IllegalStateException("SHARE_ENQUEUE_RETURNED_ERROR_AFTER_COMMIT", enqueueError) : null, Intrinsics.areEqual(status, "pending"));
    }

    /**
     * Releases share_id through MigrationTracker.releaseShare, whose success value is a
     * CleanupResult. A throw is recorded and replaced by an incomplete result listing
     * SHARE_ROLLBACK_EXECUTION_FAILED, so the steps below see the same shape either way.
     */
    public final OperationResult rollback(String share_id, Throwable enqueueError, ShareCancellation operation) {
        Object outcome;
        Object result;
        try {
            ShareIntentParser ledger = getLedger();
            result = MigrationTracker.releaseShare(ledger.context, share_id);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            recordFailure("share_ingress.rollback", errorCodeOf("SHARE_ROLLBACK_EXECUTION_FAILED", error));
            outcome = new CleanupResult(false, Collections.singletonList("SHARE_ROLLBACK_EXECUTION_FAILED"));
        } else {
            outcome = result;
        }
        CleanupResult cleanupResult = (CleanupResult) outcome;
        if (!cleanupResult.complete) {
            // Incomplete cleanup wraps the enqueue error as "SHARE_ENQUEUE_ROLLBACK_PENDING:"
            // followed by the result's errorSummary, keeping the original error as cause.
            enqueueError = new IllegalStateException("SHARE_ENQUEUE_ROLLBACK_PENDING:" + cleanupResult.errorSummary(), enqueueError);
        }
        // onDestroy sets finished, so a fully cleaned-up rollback after destruction reports
        // Cancelled with state CANCELLING; every other case is FAILED with the possibly wrapped
        // error.
        boolean cancelled = operation.finished.get() && cleanupResult.complete;
        synchronized (this.stateLock) {
            this.state = cancelled ? OperationState.CANCELLING : OperationState.FAILED;
        }
        return cancelled ? OperationResult.Cancelled.INSTANCE : new OperationResult.Failed(enqueueError);
    }

    /**
     * Replaces the content with a centered vertical layout: the message takes all the height the
     * buttons leave, then an optional retry button and a cancel button that is always shown, each
     * 52 dp tall. Every size is multiplied by the display density to turn dp into pixels.
     */
    public final void showErrorScreen(String message, boolean cancelable) {
        float density = getResources().getDisplayMetrics().density;
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(1);
        linearLayout.setGravity(17);
        // 28 dp at the sides and 36 dp at top and bottom; at density 2.0 that is 56 and 72 pixels.
        int i = (int) (28 * density);
        linearLayout.setPadding(i, (int) (36 * density), i, (int) (density * 36));
        linearLayout.setBackgroundColor(Color.rgb(7, 6, 8));
        TextView textView = new TextView(this);
        textView.setText(message);
        textView.setTextColor(Color.rgb(241, 236, 233));
        textView.setTextSize(20.0f);
        textView.setGravity(17);
        // Full width, zero height and weight 1, so the text grows into the space left after the
        // fixed-height buttons.
        linearLayout.addView(textView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        if (cancelable) {
            Button button = new Button(this);
            button.setText("Tentar novamente");
            button.setAllCaps(false);
            button.setOnClickListener(new ShareIngressClickListener(this, 0));
            linearLayout.addView(button, new LinearLayout.LayoutParams(-1, (int) (52 * density)));
        }
        Button button2 = new Button(this);
        button2.setText("Cancelar");
        button2.setAllCaps(false);
        button2.setOnClickListener(new ShareIngressClickListener(this, 1));
        linearLayout.addView(button2, new LinearLayout.LayoutParams(-1, (int) (52 * density)));
        setContentView(linearLayout);
    }

    /**
     * Passes the caller's package to the worker only when it is known and differs from this app's
     * own package. After submitting, the Future is stored only if this operation is still the
     * active one; otherwise it is cancelled without interrupting and purged from the queue.
     */
    public final void submitIngress(Intent intent, String share_id, ShareCancellation operation) {
        String callingPackage = getCallingPackage();
        String str = (callingPackage == null || callingPackage.equals(getPackageName())) ? null : callingPackage;
        try {
            ThreadPoolExecutor threadPoolExecutor = ingressExecutor;
            Future<?> futureSubmit = threadPoolExecutor.submit(new ShareIngressAlarmTask(this, intent, str, share_id, operation, 0));
            synchronized (this.stateLock) {
                if (this.activeOperation == operation) {
                    this.activeTask = futureSubmit;
                } else {
                    futureSubmit.cancel(false);
                    threadPoolExecutor.purge();
                }
            }
        } catch (RejectedExecutionException e) {
            // A full queue ends the operation: its deadline is cancelled, state becomes FAILED,
            // task and intent are dropped, and the activity finishes with RESULT_CANCELED.
            operation.cancelDeadline();
            synchronized (this.stateLock) {
                this.state = OperationState.FAILED;
                this.activeTask = null;
                this.pendingIntent = null;
            }
            recordFailure("share_ingress.queue", "SHARE_INGRESS_QUEUE_FULL");
            Toast.makeText(this, "Nao foi possivel receber outro compartilhamento agora.", 1).show();
            setResult(0);
            finish();
        }
    }

    /**
     * Shows a single centered TextView with the same colors, text size and padding as the error
     * screen, but without buttons.
     */
    public final void showStatus(String message) {
        float density = getResources().getDisplayMetrics().density;
        TextView textView = new TextView(this);
        textView.setText(message);
        textView.setTextColor(Color.rgb(241, 236, 233));
        textView.setBackgroundColor(Color.rgb(7, 6, 8));
        textView.setTextSize(20.0f);
        textView.setGravity(17);
        int i = (int) (28 * density);
        textView.setPadding(i, (int) (36 * density), i, (int) (density * 36));
        setContentView(textView);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        String string;
        super.onCreate(savedInstanceState);
        // FLAG_SECURE
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // A refused instance finishes without touching state or setting admitted, so onDestroy
        // will not release a permit it never took.
        if (!admissionPermits.tryAcquire()) {
            recordFailure("share_ingress.admission", "SHARE_INGRESS_CAPACITY_EXCEEDED");
            Toast.makeText(this, "Nao foi possivel receber outro compartilhamento agora.", 1).show();
            setResult(0);
            finish();
            return;
        }
        this.admitted = true;
        if (savedInstanceState != null) {
            string = savedInstanceState.getString("galnerio.share.current_share_id");
        } else {
            string = null;
        }
        // A restored id that fails the pattern shows an error screen without retry and starts no
        // operation; a null id means a fresh launch.
        if (string != null && !shareIdPattern.matches(string)) {
            recordFailure("share_ingress.invalid_payload", errorCodeOf("SHARE_PAYLOAD_INVALID", new IllegalStateException("SHARE_RESTORED_ID_INVALID")));
            showErrorScreen("O conteudo compartilhado nao pode ser lido com seguranca.", false);
            return;
        }
        Intent intent = getIntent();
        if (intent == null) {
            recordFailure("share_ingress.invalid_payload", errorCodeOf("SHARE_PAYLOAD_INVALID", new IllegalArgumentException("SHARE_PAYLOAD_EMPTY")));
            showErrorScreen("O conteudo compartilhado nao pode ser lido com seguranca.", false);
            return;
        }
        // A fresh id joins the current millis and a random UUID, which always matches
        // shareIdPattern.
        String shareId = string == null ? "share_" + System.currentTimeMillis() + "_" + UUID.randomUUID() : string;
        // The worker receives a copy, so later changes to the activity's own intent do not reach
        // it.
        Intent intent2 = new Intent(intent);
        ShareCancellation shareCancellation = new ShareCancellation();
        synchronized (this.stateLock) {
            // Any state other than IDLE throws, so a second start on the same instance fails.
            if (this.state != OperationState.IDLE) {
                throw new IllegalStateException("SHARE_OPERATION_ALREADY_ACTIVE");
            }
            this.state = OperationState.PREPARING;
            this.pendingIntent = intent2;
            this.currentShareId = shareId;
            this.activeOperation = shareCancellation;
        }
        // The status view is set before submitting, so a screen is in place even when
        // submitIngress rejects the task and finishes.
        showStatus("Preparando o compartilhamento com seguranca...");
        submitIngress(intent2, shareId, shareCancellation);
    }

    @Override
    public final void onDestroy() {
        this.destroyed = true;
        ShareCancellation shareCancellation;
        Future<?> future;
        synchronized (this.stateLock) {
            shareCancellation = this.activeOperation;
            future = this.activeTask;
            this.activeTask = null;
        }
        // Marks the operation finished, which rollback reads to report Cancelled; the deadline
        // future is cancelled only if compareAndSet wins the armed flag, so it is cancelled at
        // most once.
        if (shareCancellation != null) {
            shareCancellation.finished.set(true);
            if (shareCancellation.armed.compareAndSet(true, false)) {
                shareCancellation.deadlineFuture.cancel(false);
            }
            shareCancellation.cancel();
        }
        if (future != null) {
            future.cancel(false);
        }
        // purge drops cancelled tasks still in the queue, freeing their places among the eight
        // queue slots for other instances.
        ingressExecutor.purge();
        this.mainHandler.removeCallbacksAndMessages(null);
        if (this.admitted) {
            this.admitted = false;
            admissionPermits.release();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null action is not in the set, so it is refused too; the running share is left as it
        // is.
        if (!ArraysKt.toSet(new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE, Intent.ACTION_PROCESS_TEXT}).contains(intent.getAction())) {
            recordFailure("share_ingress.unexpected_new_intent", "SHARE_UNEXPECTED_NEW_INTENT");
            Toast.makeText(this, "Compartilhamento recusado.", 1).show();
            return;
        }
        // Only the URI grant flags are carried over; the relaunch goes to a separate task.
        int flags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            // The copy keeps the new share's extras, data and clip data but is pinned to this
            // activity's component.
            Intent intent2 = new Intent(intent);
            intent2.setComponent(getComponentName());
            // With FLAG_ACTIVITY_NEW_DOCUMENT and FLAG_ACTIVITY_MULTIPLE_TASK the new share gets its
            // own instance instead of replacing the current one.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | flags);
            startActivity(intent2);
        } catch (Exception error) {
            recordFailure("share_ingress.new_intent_handoff", "SHARE_NEW_INTENT_HANDOFF_FAILED");
            Toast.makeText(this, "Nao foi possivel receber o novo compartilhamento.", 1).show();
        }
    }

    @Override
    public final void onPause() {
        this.resumed = false;
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        synchronized (this.stateLock) {
            String str = this.currentShareId;
            // A null id writes nothing, so a recreated instance starts with a freshly generated
            // id.
            if (str != null) {
                outState.putString("galnerio.share.current_share_id", str);
            }
        }
        super.onSaveInstanceState(outState);
    }
}
