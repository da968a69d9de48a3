/*
 * Moves an ear release onto the service's main handler: invoking it posts a TamaigotEarReleaseTask
 * for the captured generation, and that generation is checked only when the task runs.
 */
package com.galnerio.client.runtime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TamaigotEarReleaseScheduler implements Function0 {
    public final GalnerioTamaigotOverlayService service;
    public final long generation;

    public TamaigotEarReleaseScheduler(GalnerioTamaigotOverlayService service, long generation) {
        this.service = service;
        this.generation = generation;
    }

    @Override
    public Object invoke() {
        service.mainHandler.post(
                new TamaigotEarReleaseTask(service, generation)
        );
        return Unit.INSTANCE;
    }
}
