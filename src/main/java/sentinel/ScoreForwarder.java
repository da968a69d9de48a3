/*
 * Adapter from a motion sensor's magnitude callback to normalizeCandidate. The target, request,
 * command and minimum confidence are fixed per instance, so the listener passes only the
 * magnitude. Each reading becomes exactly one normalization call; nothing is filtered, throttled
 * or buffered here.
 */
package sentinel;

import com.galnerio.client.input.GalnerioAlwaysArmedService;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands each motion-sensor magnitude to the service's candidate normalization, with the minimum
 * confidence of that sensor (0.86 accelerometer, 0.9 gyro, 0.84 rotation vector).
 */
public final class ScoreForwarder implements Function1<Double, Unit> {
    public final GalnerioAlwaysArmedService service;
    public final String target;
    public final String requestId;
    public final String sourceCommand;
    public final double minConfidence;

    public ScoreForwarder(GalnerioAlwaysArmedService service, String target, String requestId, String sourceCommand, double minConfidence) {
        this.service = service;
        this.target = target;
        this.requestId = requestId;
        this.sourceCommand = sourceCommand;
        this.minConfidence = minConfidence;
    }

    @Override
    public Unit invoke(Double magnitude) {
        service.normalizeCandidate(target, requestId, sourceCommand, magnitude, minConfidence);
        return Unit.INSTANCE;
    }
}
