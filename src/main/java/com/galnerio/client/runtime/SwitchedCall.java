package com.galnerio.client.runtime;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * kind selects the call. 0, 1 and 2 pass the string to the bridge's stage-input, cleanup-staging
 * and staging-output calls. Any other value delivers an audio packet. first and second must have the types each
 * case casts them to.
 */
public final class SwitchedCall implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchedCall(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return GalnerioSandboxRunner.Bridge.runStageInput((GalnerioSandboxRunner.Bridge) this.first, (String) this.second);
            case 1:
                return GalnerioSandboxRunner.Bridge.runCleanupStaging((GalnerioSandboxRunner.Bridge) this.first, (String) this.second);
            case 2:
                return GalnerioSandboxRunner.Bridge.runStagingOutput((GalnerioSandboxRunner.Bridge) this.first, (String) this.second);
            default:
                TamaigotAudioDelivery delivery = (TamaigotAudioDelivery) this.first;
                TamaigotAudioPacket packet = (TamaigotAudioPacket) this.second;
                boolean eligible;
                // Only the still-pending packet of an open delivery is delivered, so a superseded
                // packet is dropped. A throwing callback closes the delivery.
                synchronized (delivery.lock) {
                    eligible = !delivery.closed && delivery.pendingPacket == packet;
                }
                if (eligible) {
                    try {
                        delivery.onDeliver.invoke(packet);
                    } catch (Exception error) {
                        delivery.close();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
