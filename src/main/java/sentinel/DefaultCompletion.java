/*
 * A Kotlin Function0 completion with no effect: invoke always returns Unit.INSTANCE, and the kind
 * given to the constructor is only kept in a public field.
 */
package sentinel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The completion used for events that need nothing done after their delivery (service events and
 * events restored from the ledger).
 */
public final class DefaultCompletion implements Function0<Unit> {
    public final int kind;

    public DefaultCompletion(int kind) {
        this.kind = kind;
    }

    @Override
    public Unit invoke() {
        return Unit.INSTANCE;
    }
}
