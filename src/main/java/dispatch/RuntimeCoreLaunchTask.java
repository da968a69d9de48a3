/*
 * Runs a piece of work behind the runtime core's readiness check and delivers one Result-shaped
 * value to a callback through runCallbackOnMainRecoverable.
 */
package dispatch;

import android.content.Context;

import com.galnerio.client.runtime.RuntimeCoreReadiness;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * RuntimeCoreReadiness.launchAsync's task on the worker thread: the work runs only once the runtime
 * core is ready, and the outcome (the work's result, a failure it threw, or the not-ready failure)
 * goes to the callback on the main thread.
 */
public final class RuntimeCoreLaunchTask implements Runnable {
    public final Context context;
    public final String source;
    public final Function1<Object, ?> callback;
    public final Function0<?> work;

    public RuntimeCoreLaunchTask(Context context, String source, Function1<Object, ?> callback, Function0<?> work) {
        this.context = context;
        this.source = source;
        this.callback = callback;
        this.work = work;
    }

    @Override
    public void run() {
        // A Result.Failure here marks a core that could not be made ready. Any other value means
        // ready, and it is then replaced by the work's result.
        Object result = RuntimeCoreReadiness.resolveRuntimeCore(context, source);
        if (!(result instanceof Result.Failure)) {
            try {
                // The work's plain return value is passed on as a success. Any throw, Errors
                // included, is wrapped with createFailure, so a throwing work still reaches the
                // callback.
                result = work.invoke();
            } catch (Throwable throwable) {
                result = ResultKt.createFailure(throwable);
            }
        }
        RuntimeCoreReadiness.runCallbackOnMainRecoverable(callback, result, source);
    }
}
