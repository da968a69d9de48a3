/*
 * Routes a one-argument callback to one of five behaviours chosen by kind, casting target and
 * argument to the types that behaviour expects. Kind 0 acts as a filter that returns true for
 * strings not in the target set. Kind 1 forwards a JSON event to the runtime, and kind 2 posts
 * work onto the overlay service's main handler. Kind 3 turns audio bytes into sequenced packets
 * for a delivery, and any other kind posts a claim runnable carrying a boolean to the activity
 * handler.
 */
package com.galnerio.client.runtime;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class CallbackDispatcher implements Function1 {
    /**
     * Selects the branch in invoke; if target or argument does not match the types that branch
     * casts to, the call fails with ClassCastException.
     */
    public final int kind;
    public final Object target;

    public CallbackDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object argument) {
        Object it = argument;
        switch (this.kind) {
            // Covers every kind except 0 to 3; the argument must be a non-null Boolean, because
            // unboxing null throws NullPointerException.
            default: {
                MainActivity mainActivity = (MainActivity) this.target;
                boolean uiReady = (Boolean) it;
                mainActivity.handler.post(new ClaimDeliveriesRunnable(mainActivity, uiReady));
                return Unit.INSTANCE;
            }
            case 3: {
                byte[] bytes = (byte[]) it;
                TamaigotAudioDelivery tamaigotAudioDelivery = (TamaigotAudioDelivery) this.target;
                TamaigotAudioPacket packet;
                synchronized (tamaigotAudioDelivery.lock) {
                    if (tamaigotAudioDelivery.closed) {
                        packet = null;
                    } else {
                        // Numbers packets consecutively under the lock: with lastSequence 4 the
                        // new packet gets 5 and 5 is stored. The third argument is true when a
                        // packet was already waiting in the queue slot.
                        long lastSequence = tamaigotAudioDelivery.lastSequence;
                        tamaigotAudioDelivery.lastSequence = 1L + lastSequence;
                        TamaigotAudioPacket tamaigotAudioPacket = new TamaigotAudioPacket(bytes, lastSequence + 1L, tamaigotAudioDelivery.queuedPacket != null);
                        // The first packet is delivered right away; later ones wait in the queue slot.
                        if (tamaigotAudioDelivery.pendingPacket == null) {
                            tamaigotAudioDelivery.pendingPacket = tamaigotAudioPacket;
                            packet = tamaigotAudioPacket;
                        } else {
                            // The queue slot holds one packet, so a newer arrival replaces any
                            // packet already queued there.
                            tamaigotAudioDelivery.queuedPacket = tamaigotAudioPacket;
                            packet = null;
                        }
                    }
                }
                // The sink is invoked after the synchronized block ends, so the lock is not held
                // while the sink runs.
                if (packet != null) {
                    try {
                        tamaigotAudioDelivery.sink.invoke(new SwitchedCall(3, tamaigotAudioDelivery, packet));
                    }
                    catch (Exception exception) {
                        // Any exception thrown by the sink closes the delivery.
                        tamaigotAudioDelivery.close();
                    }
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Function0 work = (Function0) it;
                GalnerioTamaigotOverlayService galnerioTamaigotOverlayService = (GalnerioTamaigotOverlayService) this.target;
                galnerioTamaigotOverlayService.mainHandler.post(new ConditionalRunnable(0, work));
                return Unit.INSTANCE;
            }
            case 1: {
                JSONObject event = (JSONObject) it;
                GalnerioAndroidRuntime runtime = (GalnerioAndroidRuntime) this.target;
                runtime.postEvent(event);
                return Unit.INSTANCE;
            }
            case 0: {
                // Returns a Boolean rather than Unit: true for a string absent from the set, so
                // "a" against the set {"a"} gives false.
                return !((Set) this.target).contains((String) it);
            }
        }
    }
}
