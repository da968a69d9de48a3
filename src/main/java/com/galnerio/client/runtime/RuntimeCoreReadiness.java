/*
 * Controls access to the runtime core. resolveRuntimeCore runs bootstrap synchronously on a
 * non-main thread and returns either the current snapshot or a Kotlin Result.Failure holding a
 * RuntimeCoreNotReadyException. launchAsync hands work to a single background thread and sends any
 * submission failure back to the callback on the main thread. The executor and the main-thread
 * Handler are created lazily on first use and shared by all callers through the static fields.
 * Every not-ready failure is built by buildNotReadyException, which merges retryability from the
 * snapshot and from the cause.
 */
package com.galnerio.client.runtime;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dispatch.RuntimeCoreLaunchTask;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RuntimeCoreReadiness {
    public static final RuntimeCoreReadiness INSTANCE;
    /**
     * A single-thread executor, so submitted launch tasks run one at a time in the order they were
     * submitted.
     */
    public static final Lazy<ExecutorService> executorLazy;
    public static final Lazy<Handler> mainHandlerLazy;

    static {
        INSTANCE = new RuntimeCoreReadiness();
        executorLazy = LazyKt.lazy(RuntimeCoreReadiness::createExecutor);
        mainHandlerLazy = LazyKt.lazy(RuntimeCoreReadiness::createMainHandler);
    }

    private RuntimeCoreReadiness() {
    }

    private static ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    private static Handler createMainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public static RuntimeCoreNotReadyException buildNotReadyException(RuntimeBootstrapSnapshot runtimeBootstrapSnapshot, Throwable throwable) {
        RuntimeBootstrapException runtimeBootstrapException = throwable instanceof RuntimeBootstrapException ? (RuntimeBootstrapException)throwable : null;
        // The result is retryable if either source says so. The cause counts only when it is a
        // RuntimeBootstrapException. For example, a snapshot with retryable false and a retryable
        // RuntimeBootstrapException give true, while any other Throwable type adds nothing.
        boolean retryable = runtimeBootstrapSnapshot.retryable || runtimeBootstrapException != null && runtimeBootstrapException.retryable;
        return new RuntimeCoreNotReadyException(runtimeBootstrapSnapshot.correlationId, throwable, retryable);
    }

    public final void launchAsync(Context context, String source, Function0<?> work, Function1<Object, ?> callback) {
        // The task keeps the application context rather than the caller's context, so a queued
        // task does not hold a short-lived context such as an Activity.
        Context applicationContext = context.getApplicationContext();
        Object submitResult;
        try {
            // Both creating the executor and execute can throw, for example
            // RejectedExecutionException from a shut-down executor. The catch below turns that
            // into a Result failure instead of letting it reach the caller.
            RuntimeCoreReadiness.executorLazy.getValue().execute(new RuntimeCoreLaunchTask(applicationContext, source, callback, work));
            submitResult = Unit.INSTANCE;
        }
        catch (Throwable throwable) {
            submitResult = ResultKt.createFailure(throwable);
        }
        // If submission fails, the callback still gets a not-ready failure on the main thread, so
        // the failed launch reaches the caller instead of being lost.
        if (submitResult instanceof Result.Failure) {
            RuntimeBootstrapSnapshot snapshot = RuntimeBootstrap.currentSnapshot(applicationContext);
            Throwable failure = ((Result.Failure)submitResult).exception;
            // The snapshot is read at the time of failure. The source string is passed on as the
            // callback's phase.
            RuntimeCoreReadiness.runCallbackOnMainRecoverable(callback, ResultKt.createFailure(RuntimeCoreReadiness.buildNotReadyException(snapshot, failure == null ? new IllegalStateException("RUNTIME_CORE_WORKER_UNAVAILABLE") : failure)), source);
        }
    }

    /** Runs the callback right away on the main thread, otherwise posts it to the main looper. */
    public static void runCallbackOnMainRecoverable(Function1<Object, ?> block, Object result, String phase) {
        RecoverableCallback recoverableCallback = new RecoverableCallback(block, result, phase);
        if (Intrinsics.areEqual((Object)Looper.myLooper(), (Object)Looper.getMainLooper())) {
            recoverableCallback.run();
            return;
        }
        // Only calls from off the main thread reach this line, so the Handler is created only the
        // first time that happens.
        RuntimeCoreReadiness.mainHandlerLazy.getValue().post(recoverableCallback);
    }

    public static Object resolveRuntimeCore(Context context, String source) {
        // startRuntime is called synchronously further down, so a call made on the main thread is
        // refused at once with a failure and never runs bootstrap there.
        if (Intrinsics.areEqual((Object)Looper.myLooper(), (Object)Looper.getMainLooper())) {
            return ResultKt.createFailure(RuntimeCoreReadiness.buildNotReadyException(RuntimeBootstrap.currentSnapshot(context), new IllegalStateException("RUNTIME_CORE_BOOTSTRAP_MAIN_THREAD_FORBIDDEN")));
        }
        Application application;
        // The Application is taken from the context itself or from its application context. If
        // neither is an Application, the call fails with RUNTIME_APPLICATION_UNAVAILABLE.
        if (context instanceof Application) {
            application = (Application)context;
        } else {
            Context applicationContext = context.getApplicationContext();
            application = applicationContext instanceof Application ? (Application)applicationContext : null;
        }
        if (application == null) {
            return ResultKt.createFailure(RuntimeCoreReadiness.buildNotReadyException(RuntimeBootstrap.currentSnapshot(context), new IllegalStateException("RUNTIME_APPLICATION_UNAVAILABLE")));
        }
        Object bootstrapResult = RuntimeBootstrap.startRuntime(application);
        // Any success value is replaced with Unit, because from here on only whether the call
        // failed matters.
        if (!(bootstrapResult instanceof Result.Failure)) {
            bootstrapResult = Unit.INSTANCE;
        }
        // Bootstrap success alone is not enough: storageReady must also be set. Otherwise
        // the call reports not ready with the generic RUNTIME_CORE_NOT_READY cause.
        if (!(bootstrapResult instanceof Result.Failure) && RuntimeBootstrap.storageReady) {
            return RuntimeBootstrap.currentSnapshot(application);
        }
        // The snapshot is read after startRuntime returns, so it reflects whatever state that call
        // left behind.
        RuntimeBootstrapSnapshot snapshot = RuntimeBootstrap.currentSnapshot(application);
        Throwable failure = bootstrapResult instanceof Result.Failure ? ((Result.Failure)bootstrapResult).exception : null;
        RuntimeCoreNotReadyException notReadyException = RuntimeCoreReadiness.buildNotReadyException(snapshot, failure == null ? new IllegalStateException("RUNTIME_CORE_NOT_READY") : failure);
        try {
            // Records the failure under the key "runtime_core_readiness." plus the source; for
            // example, source "sync" gives "runtime_core_readiness.sync".
            GalnerioCrashVault.record("runtime_core_readiness.".concat(source), notReadyException, false);
        }
        catch (Throwable throwable) {
            // An error while recording is swallowed, so it cannot replace the not-ready failure
            // returned below.
            ResultKt.createFailure(throwable);
        }
        return ResultKt.createFailure(notReadyException);
    }
}
