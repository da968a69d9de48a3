package com.galnerio.client.runtime;

import java.io.File;

import kotlin.jvm.functions.Function2;

/**
 * Does the same as TamaigotDatabaseWriter. appendToDatabase passes this one to
 * TamaigotDatabaseParts.
 */
final class TamaigotKeepWriter extends i2.e implements Function2 {
   public TamaigotKeepWriter(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
      super(arity, receiver, owner, name, signature, flags, kind);
   }

   @Override
   public final Object invoke(Object file, Object bytes) {
      TamaigotHouse.writeAtomically((File) file, (byte[]) bytes);
      return U1.m_2.a;
   }
}
