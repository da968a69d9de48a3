package com.galnerio.client.runtime;

/**
 * Maps a Throwable to its message when toTypedFailure walks a cause chain. The result may be null,
 * and null messages are dropped there.
 */
final class TypedFailureMessages extends i2.i {
    public static final TypedFailureMessages INSTANCE = new TypedFailureMessages(i2.a_2.e,
            Throwable.class, "message", "getMessage()Ljava/lang/String;", 0);

    @Override
    public final Object e(Object obj) {
        return ((Throwable) obj).getMessage();
    }

    public TypedFailureMessages(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}
