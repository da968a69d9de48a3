/*
 * Holds the fixed set of three tamaigot command strings: show, hide and state query.
 */
package com.galnerio.client.runtime;

import java.util.Set;

import kotlin.collections.ArraysKt;

public final class GalnerioAndroidTamaigot {
    public static final Set allowedCommands;

    static {
        allowedCommands = ArraysKt.toSet(new String[]{"run:tamaigot/show", "run:tamaigot/hide", "get:tamaigot/state"});
    }
}
