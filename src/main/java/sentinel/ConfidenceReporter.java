/*
 * One reporter per target and request: invoke sends a reading to normalizeCandidate with the
 * target, request id and source command it was built with. kind chooses how the reading becomes a
 * value and which confidence goes with it.
 */
package sentinel;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands a sentinel reading to the service's candidate normalization. Kind 0: microphone level
 * (peak / 32768) with confidence 0.85. Kind 1: camera mean frame difference (0..255) with
 * confidence 0.8. Kind 2: significant motion, which carries no value, so 1.0 is used for both.
 */
public final class ConfidenceReporter implements Function1<Object, Unit> {
    public final GalnerioAlwaysArmedService service;
    public final String target;
    public final String requestId;
    public final String sourceCommand;
    public final int kind;

    public ConfidenceReporter(GalnerioAlwaysArmedService service, String target, String requestId, String sourceCommand, int kind) {
        this.service = service;
        this.target = target;
        this.requestId = requestId;
        this.sourceCommand = sourceCommand;
        this.kind = kind;
    }

    @Override
    public Unit invoke(Object reading) {
        switch (kind) {
            case 0:
                // The reading must be a Number; any other type fails with a ClassCastException.
                // Example: a microphone level of 0.5 (peak 16384) is passed with confidence 0.85.
                service.normalizeCandidate(target, requestId, sourceCommand, ((Number) reading).doubleValue(), 0.85);
                break;
            case 1:
                service.normalizeCandidate(target, requestId, sourceCommand, ((Number) reading).doubleValue(), 0.8);
                break;
            // Every kind other than 0 and 1 lands here, and the reading itself is ignored.
            default:
                service.normalizeCandidate(target, requestId, sourceCommand, 1.0, 1.0);
                break;
        }
        return Unit.INSTANCE;
    }
}
