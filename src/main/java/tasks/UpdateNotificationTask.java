/*
 * Deferred teardown of the foreground state, checked again when the task runs. Work added between
 * posting and running wins: for example, a single pending delivery sends control back to
 * updateNotification and skips the stop.
 */
package tasks;

import androidx.core.app.ServiceCompat;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

/**
 * Posted by updateNotification when nothing is left to show: the service leaves the foreground and
 * removes its notification, then stops if idle. If work arrived in the meantime, the notification
 * is refreshed instead.
 */
public final class UpdateNotificationTask implements Runnable {
    public final int kind;
    public final GalnerioAlwaysArmedService service;

    public UpdateNotificationTask(int kind, GalnerioAlwaysArmedService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        if (!service.activeTargets.isEmpty()
                || !service.targetSessionIds.isEmpty()
                || !service.orphanedSessions.isEmpty()
                || !service.pendingDeliveries.isEmpty()) {
            service.updateNotification();
            return;
        }
        // STOP_FOREGROUND_REMOVE also takes the notification down; stopIfIdle runs only after the
        // service has left the foreground.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        service.stopIfIdle();
    }
}
