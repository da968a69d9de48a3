/*
 * Runs a delayed cleanup step on the service. It first removes its own key from the matching
 * scheduled map, so a new retry for the same key can be scheduled while or after it runs.
 */
package sentinel;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

/**
 * Backoff retry of a failed cleanup. Kind 0 stops a target again, while it is still marked for
 * cleanup. Kind 1 closes an orphaned native session again.
 */
public final class CleanupTask implements Runnable {
    public final GalnerioAlwaysArmedService service;
    public final String key;
    public final int kind;

    public CleanupTask(GalnerioAlwaysArmedService service, String key, int kind) {
        this.service = service;
        this.key = key;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kind 1 closes the session with no check for a mark; every other kind is treated as a
        // target stop.
        if (kind == 1) {
            service.scheduledSessionCloses.remove(key);
            service.closeSession(key);
        } else {
            service.scheduledRetries.remove(key);
            // A new activation of the target clears its cleanup mark; the retry is then obsolete.
            if (!TargetRegistry.cleanupTargets.contains(key)) {
                service.stopIfIdle();
                return;
            }
            service.deactivateTarget(key, true, true);
        }
        // The notification refresh and idle check run after either kind of retry.
        service.updateNotification();
        service.stopIfIdle();
    }
}
