/*
 * A Function1 that lets only the first call through, using a shared AtomicBoolean; every later
 * call returns Unit and does nothing. In mode 0 the first call cancels the timeout Runnable held
 * in the ObjectRef, if there is one, and passes the value to the result callback. In mode 1 it
 * removes the dispatch Runnable from the handler and passes the Boolean to the receiver.
 */
package com.galnerio.client.runtime;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class SingleShotCallback implements Function1 {
    public SingleShotCallback(AtomicBoolean called, GalnerioAndroidDiagnostics diagnostics, DispatchRunnable dispatch, CallbackDispatcher receiver) {
        mode = 1;
        this.called = called;
        this.diagnostics = diagnostics;
        this.dispatch = dispatch;
        this.receiver = receiver;
        this.resultCallback = null;
        this.timeoutProbe = null;
    }

    /**
     * Mode 0 constructor; the dispatch and receiver fields stay null.
     */
    public SingleShotCallback(Function1 resultCallback, AtomicBoolean called, Ref.ObjectRef timeoutProbe, GalnerioAndroidDiagnostics diagnostics) {
        mode = 0;
        this.resultCallback = resultCallback;
        this.called = called;
        this.timeoutProbe = timeoutProbe;
        this.diagnostics = diagnostics;
        this.dispatch = null;
        this.receiver = null;
    }

    public final Function1 resultCallback;
    public final AtomicBoolean called;
    public final Ref.ObjectRef timeoutProbe;
    public final GalnerioAndroidDiagnostics diagnostics;

    public final int mode;
    public final DispatchRunnable dispatch;
    public final CallbackDispatcher receiver;

    @Override
    public final Object invoke(Object value) {
                switch (mode) {
                    case 0: {
                        final Function1 resultCallback = this.resultCallback;
                        final AtomicBoolean called = this.called;
                        final Ref.ObjectRef timeoutProbe = this.timeoutProbe;
                        final Object result = value;
                    
                        // A null result callback is checked before the flag, so the flag is never
                        // set and stays free for any other holder of it.
                        if (resultCallback != null && called.compareAndSet(false, true)) {
                            // The ref is read at call time, so a Runnable stored after
                            // construction is still cancelled; if nothing was stored yet, nothing
                            // is removed.
                            Runnable timeout = (Runnable) timeoutProbe.element;
                    
                            if (timeout != null) {
                                // Removed before the callback runs, so a still-pending timeout on
                                // the handler will not run after the result is delivered.
                                diagnostics.handler.removeCallbacks(timeout);
                            }
                    
                            resultCallback.invoke(result);
                        }
                    
                        return Unit.INSTANCE;
                    }
                    default: {
                        final AtomicBoolean called = this.called;
                        final DispatchRunnable dispatch = this.dispatch;
                        final CallbackDispatcher receiver = this.receiver;
                        // The cast accepts a Boolean or null, and null is passed to the receiver
                        // unchanged.
                        final Boolean granted = (Boolean) value;
    
                        if (called.compareAndSet(false, true)) {
                            // The dispatch is removed first, so it does not also run after the
                            // receiver has been answered.
                            diagnostics.handler.removeCallbacks(dispatch);
                            receiver.invoke(granted);
                        }
    
                        return Unit.INSTANCE;
                    }
                }
            }
}
