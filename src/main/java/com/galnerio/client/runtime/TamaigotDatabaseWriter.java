package com.galnerio.client.runtime;

import java.io.File;

import kotlin.jvm.functions.Function2;

/**
 * Wraps writeAtomically as a two-argument function. readDatabase passes it to
 * TamaigotDatabaseParts.
 */
final class TamaigotDatabaseWriter extends i2.e implements Function2 {
   public TamaigotDatabaseWriter(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
      super(arity, receiver, owner, name, signature, flags, kind);
   }

   @Override
   public final Object invoke(Object file, Object bytes) {
      TamaigotHouse.writeAtomically((File) file, (byte[]) bytes);
      return U1.m_2.a;
   }
}
