/*
 * When the ear generation still matches the one this task was created for, logs a warning and
 * stops and clears the service's ear and audio delivery.
 */
package com.galnerio.client.runtime;

public final class TamaigotEarReleaseTask implements Runnable {
    public final GalnerioTamaigotOverlayService service;
    public final long generation;

    public TamaigotEarReleaseTask(GalnerioTamaigotOverlayService service, long generation) {
        this.service = service;
        this.generation = generation;
    }

    @Override
    public void run() {
        GalnerioTamaigotOverlayService service = this.service;
        // Only tear down the ear that belongs to the generation this task was scheduled for.
        if (service.earGeneration != generation) {
            return;
        }
        GalnerioLog.record("warn", "tamaigot.ear", null, "TAMAIGOT_AUDIO_DELIVERY", null, null);
        TamaigotEar ear = service.ear;
        if (ear != null) {
            // A matching generation does not guarantee an ear, so stop is guarded separately; both
            // fields are cleared either way.
            ear.stop();
        }
        service.ear = null;
        service.audioDelivery = null;
    }
}
