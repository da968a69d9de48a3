/*
 * Bootstrap failure carrying a typed error and a retryable flag; its message is the error's wire
 * name, so a null error fails in the constructor.
 */
package com.galnerio.client.runtime;

public final class RuntimeBootstrapException extends IllegalStateException {
    public final RuntimeBootstrapError error;
    public final boolean retryable;

    public RuntimeBootstrapException(RuntimeBootstrapError error, boolean retryable, Throwable cause) {
        super(error.wireName, cause);
        this.error = error;
        this.retryable = retryable;
    }
}
