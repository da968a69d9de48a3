/*
 * Wraps TamaigotHouse.writeAtomically as a two-argument Kotlin function, so readDatabase can hand
 * it to TamaigotDatabaseParts as that object's file writer. invoke casts its arguments to a File
 * and a byte array, writes, and returns Unit.
 */
package com.galnerio.client.runtime;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class TamaigotDatabaseWriter extends FunctionReferenceImpl implements Function2 {
   public TamaigotDatabaseWriter(int arity, Object receiver, Class owner, String name, String signature, int flags) {
      super(arity, receiver, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object file, Object bytes) {
      TamaigotHouse.writeAtomically((File) file, (byte[]) bytes);
      return Unit.INSTANCE;
   }
}
