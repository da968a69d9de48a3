/*
 * Packs the five arguments of a publish into a no-argument function, so the staging wrapper can
 * run it when it chooses and map whatever it throws.
 */
package com.galnerio.client.runtime;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * The body of the Bridge's publish_output, run inside staging_response so a StagingError becomes
 * its error_code.
 */
public final class PublishTask implements Function0<JSONObject> {
    public final GalnerioSandboxRunner.Bridge bridge;
    public final String stagingPath;
    public final String destinationHandle;
    public final String displayName;
    public final String mimeType;

    public PublishTask(GalnerioSandboxRunner.Bridge bridge, String stagingPath, String destinationHandle, String displayName, String mimeType) {
        this.bridge = bridge;
        this.stagingPath = stagingPath;
        this.destinationHandle = destinationHandle;
        this.displayName = displayName;
        this.mimeType = mimeType;
    }

    @Override
    public JSONObject invoke() {
        // Delegates unchanged to the static runPublishOutput; nothing is caught here, so its
        // exceptions reach whoever calls invoke.
        return GalnerioSandboxRunner.Bridge.runPublishOutput(this.bridge, this.stagingPath, this.destinationHandle, this.displayName, this.mimeType);
    }
}
