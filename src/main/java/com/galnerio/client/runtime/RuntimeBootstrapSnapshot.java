/*
 * Immutable record of how far runtime bootstrap has got (state, stage, error, retryability,
 * correlation id), plus build and device facts, that can be turned into a JSON object with
 * snake_case keys. toJson writes the enums by their wire names and puts JSONObject.NULL where
 * stage, error or version name is absent. copy builds a changed instance from a bit mask. equals,
 * hashCode and toString cover all eleven fields in declaration order, so two snapshots with the
 * same field values compare equal and hash alike.
 */
package com.galnerio.client.runtime;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class RuntimeBootstrapSnapshot {
    /**
     * Must not be null: toJson reads its wireName and hashCode calls its hashCode without any
     * check.
     */
    public final RuntimeBootstrapState state;
    /**
     * May be null; toJson then writes a JSON null under "stage", and hashCode counts it as 0.
     */
    public final RuntimeBootstrapStage stage;
    /**
     * May be null, like stage; it is written under the key "error_code", not "error".
     */
    public final RuntimeBootstrapError error;
    public final boolean retryable;
    /**
     * hashCode dereferences this field, buildId, distributionChannel and abi without a null check,
     * so a null value here throws NullPointerException when hashed. Only versionName is allowed to
     * be null.
     */
    public final String correlationId;
    public final String versionName;
    public final long versionCode;
    public final String buildId;
    public final String distributionChannel;
    public final String abi;
    public final long pageSize;

    public RuntimeBootstrapSnapshot(RuntimeBootstrapState state, RuntimeBootstrapStage stage, RuntimeBootstrapError error, boolean retryable, String correlationId, String versionName, long versionCode, String buildId, String distributionChannel, String abi, long pageSize) {
        this.state = state;
        this.stage = stage;
        this.error = error;
        this.retryable = retryable;
        this.correlationId = correlationId;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.buildId = buildId;
        this.distributionChannel = distributionChannel;
        this.abi = abi;
        this.pageSize = pageSize;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("state", this.state.wireName);
        RuntimeBootstrapStage runtimeBootstrapStage = this.stage;
        Object stageName;
        // An absent stage is swapped for JSONObject.NULL so that the "stage" key is still present
        // with a JSON null. Passing a plain Java null to JSONObject.put would remove the key
        // instead.
        if (runtimeBootstrapStage == null || (stageName = runtimeBootstrapStage.wireName) == null) {
            stageName = JSONObject.NULL;
        }
        JSONObject json2 = json.put("stage", stageName);
        RuntimeBootstrapError runtimeBootstrapError = this.error;
        Object errorCode;
        if (runtimeBootstrapError == null || (errorCode = runtimeBootstrapError.wireName) == null) {
            errorCode = JSONObject.NULL;
        }
        // correlation_id gets no NULL substitution, so a null correlationId would leave this key
        // out of the object.
        JSONObject json3 = json2.put("error_code", errorCode).put("retryable", this.retryable).put("correlation_id", this.correlationId);
        Object versionNameValue = this.versionName;
        // The two long fields, version_code and page_size, are written as JSON numbers.
        // version_name gets the same NULL substitution as stage and error.
        return json3.put("version_name", versionNameValue == null ? JSONObject.NULL : versionNameValue).put("version_code", this.versionCode).put("build_id", this.buildId).put("distribution_channel", this.distributionChannel).put("abi", this.abi).put("page_size", this.pageSize);
    }

    /**
     * Copies the snapshot; every bit set in {@code mask} keeps the snapshot's own value
     * for the matching field instead of the given argument.
     */
    public static RuntimeBootstrapSnapshot copy(RuntimeBootstrapSnapshot runtimeBootstrapSnapshot, RuntimeBootstrapState state, RuntimeBootstrapStage stage, RuntimeBootstrapError error, boolean retryable, String correlationId, String versionName, long versionCode, String buildId, String distributionChannel, String abi, long pageSize, int mask) {
        // Bits follow field declaration order, from 0x1 (state) up to 0x400 (pageSize). For
        // example, mask 0x21 keeps state and versionName from the snapshot and takes the other
        // nine fields from the arguments, while mask 0 takes every field from the arguments.
        RuntimeBootstrapState newState = (mask & 1) != 0 ? runtimeBootstrapSnapshot.state : state;
        RuntimeBootstrapStage newStage = (mask & 2) != 0 ? runtimeBootstrapSnapshot.stage : stage;
        RuntimeBootstrapError newError = (mask & 4) != 0 ? runtimeBootstrapSnapshot.error : error;
        boolean newRetryable = (mask & 8) != 0 ? runtimeBootstrapSnapshot.retryable : retryable;
        String newCorrelationId = (mask & 0x10) != 0 ? runtimeBootstrapSnapshot.correlationId : correlationId;
        String newVersionName = (mask & 0x20) != 0 ? runtimeBootstrapSnapshot.versionName : versionName;
        long newVersionCode = (mask & 0x40) != 0 ? runtimeBootstrapSnapshot.versionCode : versionCode;
        String newBuildId = (mask & 0x80) != 0 ? runtimeBootstrapSnapshot.buildId : buildId;
        String newDistributionChannel = (mask & 0x100) != 0 ? runtimeBootstrapSnapshot.distributionChannel : distributionChannel;
        String newAbi = (mask & 0x200) != 0 ? runtimeBootstrapSnapshot.abi : abi;
        long newPageSize = (mask & 0x400) != 0 ? runtimeBootstrapSnapshot.pageSize : pageSize;
        return new RuntimeBootstrapSnapshot(newState, newStage, newError, newRetryable, newCorrelationId, newVersionName, newVersionCode, newBuildId, newDistributionChannel, newAbi, newPageSize);
    }

    @Override
    public final boolean equals(Object other) {
        // Returns true right away for the same instance and skips the eleven field checks.
        if (this == other) {
            return true;
        }
        if (!(other instanceof RuntimeBootstrapSnapshot)) {
            return false;
        }
        RuntimeBootstrapSnapshot runtimeBootstrapSnapshot = (RuntimeBootstrapSnapshot)other;
        // The enum fields are compared by reference, which is correct because each enum constant
        // is a single instance. A null stage or error equals only another null.
        if (this.state != runtimeBootstrapSnapshot.state) {
            return false;
        }
        if (this.stage != runtimeBootstrapSnapshot.stage) {
            return false;
        }
        if (this.error != runtimeBootstrapSnapshot.error) {
            return false;
        }
        if (this.retryable != runtimeBootstrapSnapshot.retryable) {
            return false;
        }
        // Intrinsics.areEqual is a null-safe equals: two nulls count as equal, and a single null
        // counts as unequal.
        if (!Intrinsics.areEqual((Object)this.correlationId, (Object)runtimeBootstrapSnapshot.correlationId)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object)this.versionName, (Object)runtimeBootstrapSnapshot.versionName)) {
            return false;
        }
        if (this.versionCode != runtimeBootstrapSnapshot.versionCode) {
            return false;
        }
        if (!Intrinsics.areEqual((Object)this.buildId, (Object)runtimeBootstrapSnapshot.buildId)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object)this.distributionChannel, (Object)runtimeBootstrapSnapshot.distributionChannel)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object)this.abi, (Object)runtimeBootstrapSnapshot.abi)) {
            return false;
        }
        return this.pageSize == runtimeBootstrapSnapshot.pageSize;
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with a factor of 31, in the same order and over the same fields
        // as equals. This keeps equal snapshots at equal hashes. Null stage, error and versionName
        // add 0.
        int hash = this.state.hashCode() * 31;
        RuntimeBootstrapStage runtimeBootstrapStage = this.stage;
        hash = (hash + (runtimeBootstrapStage == null ? 0 : runtimeBootstrapStage.hashCode())) * 31;
        RuntimeBootstrapError runtimeBootstrapError = this.error;
        hash = (hash + (runtimeBootstrapError == null ? 0 : runtimeBootstrapError.hashCode())) * 31;
        hash = (Boolean.hashCode(this.retryable) + hash) * 31;
        hash = (this.correlationId.hashCode() + hash) * 31;
        String versionNameValue = this.versionName;
        // This one expression folds in versionName, then versionCode. It gives the same value as
        // two separate steps would.
        hash = (Long.hashCode(this.versionCode) + (hash + (versionNameValue != null ? versionNameValue.hashCode() : 0)) * 31) * 31;
        hash = (this.buildId.hashCode() + hash) * 31;
        hash = (this.distributionChannel.hashCode() + hash) * 31;
        hash = (this.abi.hashCode() + hash) * 31;
        return Long.hashCode(this.pageSize) + hash;
    }

    @Override
    public final String toString() {
        // The enum values print by their constant names, such as READY, not by their wire names,
        // even though the labels use the JSON key spellings.
        return "RuntimeBootstrapSnapshot(state=" + (Object)this.state + ", stage=" + (Object)this.stage + ", error_code=" + (Object)this.error + ", retryable=" + this.retryable + ", correlation_id=" + this.correlationId + ", version_name=" + this.versionName + ", version_code=" + this.versionCode + ", build_id=" + this.buildId + ", distribution_channel=" + this.distributionChannel + ", abi=" + this.abi + ", page_size=" + this.pageSize + ")";
    }
}
