/*
 * Declares a final class that has no fields or methods.
 */
package com.galnerio.client.runtime;

public final class GalnerioTamaigotEarKt {}
