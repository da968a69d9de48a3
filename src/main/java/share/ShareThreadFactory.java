/*
 * Creates threads named by kind: kind 0 and any unlisted kind give daemon threads, while kinds 1
 * and 2 give ordinary threads.
 */
package share;

import java.util.concurrent.ThreadFactory;

public final class ShareThreadFactory implements ThreadFactory {
    public final int kind;

    public ShareThreadFactory(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                final Thread thread = new Thread(runnable, "sample-share-deadline");
                // A daemon thread does not keep the JVM alive, so a pending deadline task does not
                // hold up process exit.
                thread.setDaemon(true);
                return thread;
            case 1:
                return new Thread(runnable, "sample-runtime-bootstrap");
            case 2:
                return new Thread(runnable, "SampleRuntimeCoreReadiness");
            default:
                final Thread ingressThread = new Thread(runnable, "sample-share-ingress");
                ingressThread.setDaemon(true);
                return ingressThread;
        }
    }
}
