/*
 * Wraps TamaigotHouse.writeAtomically as a two-argument Kotlin function, which appendToDatabase
 * hands to TamaigotDatabaseParts as the writer for writeRecords. invoke casts its arguments to a
 * File and bytes and returns Unit.
 */
package com.galnerio.client.runtime;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class TamaigotKeepWriter extends FunctionReferenceImpl implements Function2 {
   public TamaigotKeepWriter(int arity, Object receiver, Class owner, String name, String signature, int flags) {
      super(arity, receiver, owner, name, signature, flags);
   }

   @Override
   public final Object invoke(Object file, Object bytes) {
      TamaigotHouse.writeAtomically((File) file, (byte[]) bytes);
      return Unit.INSTANCE;
   }
}
