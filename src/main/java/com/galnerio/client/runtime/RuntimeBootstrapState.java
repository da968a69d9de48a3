/*
 * Overall bootstrap outcomes, from idle through ready or degraded to the failure states; toJson
 * writes each wireName under "state".
 */
package com.galnerio.client.runtime;

public enum RuntimeBootstrapState {
    IDLE("idle"),
    WAITING_FOR_UNLOCK("waiting_for_unlock"),
    LOADING("loading"),
    READY("ready"),
    DEGRADED("degraded"),
    RECOVERABLE_FAILURE("recoverable_failure"),
    FATAL_FAILURE("fatal_failure");

    public final String wireName;

    private RuntimeBootstrapState(String wireName) {
        this.wireName = wireName;
    }
}
