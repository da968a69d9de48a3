/*
 * Lists the typed bootstrap errors, each with a wire name equal to its constant name. That name
 * becomes the exception message, so toTypedFailure's keyword scan also matches these codes when
 * they appear deeper in a cause chain.
 */
package com.galnerio.client.runtime;

public enum RuntimeBootstrapError {
    RUNTIME_NOT_READY("RUNTIME_NOT_READY"),
    RUNTIME_USER_LOCKED("RUNTIME_USER_LOCKED"),
    RUNTIME_ABI_UNSUPPORTED("RUNTIME_ABI_UNSUPPORTED"),
    RUNTIME_NATIVE_LOAD_FAILED("RUNTIME_NATIVE_LOAD_FAILED"),
    RUNTIME_KEYSTORE_FAILED("RUNTIME_KEYSTORE_FAILED"),
    RUNTIME_STORAGE_MIGRATION_FAILED("RUNTIME_STORAGE_MIGRATION_FAILED"),
    RUNTIME_STORAGE_CORRUPT("RUNTIME_STORAGE_CORRUPT"),
    RUNTIME_STORAGE_CONFLICT("RUNTIME_STORAGE_CONFLICT"),
    RUNTIME_TAURI_START_FAILED("RUNTIME_TAURI_START_FAILED");

    public final String wireName;

    RuntimeBootstrapError(String wireName) {
        this.wireName = wireName;
    }
}
