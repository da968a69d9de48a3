/*
 * Not-ready error with the fixed message RUNTIME_NOT_READY. It keeps the underlying cause and
 * records whether retrying may help.
 */
package com.galnerio.client.runtime;

public final class RuntimeCoreNotReadyException
extends IllegalStateException {
    public final boolean retryable;

    public RuntimeCoreNotReadyException(String correlationId, Throwable throwable, boolean retryable) {
        super("RUNTIME_NOT_READY", throwable);
        this.retryable = retryable;
    }
}
