package callbacks;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives a failure that happened while a camera probe released its session, device or reader.
 * The probe's owner supplies what is done with it.
 */
public interface ErrorCallback extends Function1<Throwable, Unit> {
}
