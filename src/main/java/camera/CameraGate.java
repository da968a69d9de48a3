package camera;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import sentinel.TargetRegistry;

/**
 * Called on the main thread when the camera sentinel's capture turns ACTIVE. While that sentinel
 * still owns its target for the same request, the target is marked active and the notification
 * refreshed.
 */
public final class CameraGate implements Function0<Unit> {
    public final GalnerioAlwaysArmedService service;
    public final String target;
    public final String requestId;
    public final Ref.ObjectRef holder;
    public final int kind;

    public CameraGate(GalnerioAlwaysArmedService service, String target, String requestId, Ref.ObjectRef holder, int kind) {
        this.service = service;
        this.target = target;
        this.requestId = requestId;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        if (service.activeTargets.get(target) == holder.element
                && requestId.equals(service.targetRequestIds.get(target))) {
            TargetRegistry.setTargetActive(target, true);
            service.updateNotification();
        }
        return Unit.INSTANCE;
    }
}
