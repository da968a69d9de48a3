package com.galnerio.client.runtime;

/**
 * The default uncaught-exception handler that GalnerioCrashVault.install sets. The crash is
 * recorded in the vault as fatal, then handed on to the handler that was installed before, so the
 * platform still ends the process as usual.
 */
public final class CrashReportingHandler implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previous;

    public CrashReportingHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            GalnerioCrashVault.record("runtime.uncaught", throwable, true);
        } catch (Throwable ignored) {
            // A failed record must not keep the crash from the previous handler.
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        } else {
            // Without an earlier handler, report the crash the way the JVM does by default.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace();
        }
    }
}
