/*
 * Ordered steps of runtime bootstrap; toJson writes each step's lowercase wireName under the key
 * "stage".
 */
package com.galnerio.client.runtime;

public enum RuntimeBootstrapStage {
    PREFLIGHT("preflight"),
    NATIVE_LOAD("native_load"),
    KEYSTORE_BIND("keystore_bind"),
    STORAGE_OPEN("storage_open"),
    MIGRATION("migration"),
    TAURI_START("tauri_start");

    public final String wireName;

    private RuntimeBootstrapStage(String wireName) {
        this.wireName = wireName;
    }
}
