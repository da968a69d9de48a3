/*
 * Kotlin property reference to Throwable.message, which toTypedFailure uses to read each message
 * in a cause chain. get casts its argument to Throwable, so other types throw ClassCastException,
 * and a missing message comes back as null.
 */
package com.galnerio.client.runtime;

import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.PropertyReference1Impl;

final class TypedFailureMessages extends PropertyReference1Impl {
    public static final TypedFailureMessages INSTANCE = new TypedFailureMessages(CallableReference.NO_RECEIVER,
            Throwable.class, "message", "getMessage()Ljava/lang/String;", 0);

    @Override
    public final Object get(Object obj) {
        return ((Throwable) obj).getMessage();
    }

    public TypedFailureMessages(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}
