/*
 * Runs one sandboxed script at a time and links it back to the host through JSON envelopes.
 * startRun claims the single run slot under lock, gives it a new run id and starts a daemon thread
 * with a TaskRunner; deliverEvent, cancelRun and markRunFinished accept only that current id. Each
 * Bridge is bound to one run id and one staging area. It batches log lines into pendingLines,
 * which flushLogs sends as one "log" envelope; it forwards progress and messages at once; and its
 * staging calls copy files into and out of the run directory. Envelopes go through callback;
 * staging calls instead return JSON strings with "ok" set.
 */
package com.galnerio.client.runtime;

public final class GalnerioSandboxRunner {

    public final android.content.Context context;
    public final CallbackDispatcher callback;

    /**
     * Id of the latest started run, guarded by lock; calls carrying any other id get
     * SANDBOX_RUN_UNKNOWN, and markRunFinished ignores them.
     */
    public java.lang.String currentRunId;
    /**
     * "idle" from the constructor, "running" after startRun, "cancelling" after cancelRun,
     * otherwise whatever finalState markRunFinished stores; guarded by lock.
     */
    public java.lang.String state;
    public java.lang.String url;
    /**
     * Runner object that deliverEvent and cancelRun call into; startRun and markRunFinished reset
     * it to null, and while it is null those calls reach no script.
     */
    public com.chaquo.python.PyObject pyRunner;
    /**
     * Appended to the run id, so two runs started in the same millisecond still get different ids;
     * only changed under lock.
     */
    public long runCounter;

    /**
     * Guards currentRunId, state, url, pyRunner and runCounter; pendingLines and flushScheduled
     * are guarded by the list's own monitor instead.
     */
    public final java.lang.Object lock = new java.lang.Object();

    /**
     * Runs the delayed task that log posts; it is bound to the main looper, not to the script
     * thread.
     */
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Buffered log entries, each holding stream, line and a millisecond timestamp, waiting to be
     * sent by flushLogs.
     */
    public final java.util.ArrayList<org.json.JSONObject> pendingLines = new java.util.ArrayList<>();
    /**
     * True from the moment log posts its delayed task until flushLogs clears it, so a burst of
     * lines posts only one task.
     */
    public boolean flushScheduled;

    @androidx.annotation.Keep
    public final class Bridge {

        private final java.lang.String run_id;
        private final com.galnerio.client.runtime.GalnerioSandboxStaging staging;

        public Bridge(java.lang.String run_id, com.galnerio.client.runtime.GalnerioSandboxStaging staging) {
            this.run_id = run_id;
            this.staging = staging;
        }

        public final void log(java.lang.String stream, java.lang.String line) throws org.json.JSONException {
            boolean flush = false;
            synchronized (pendingLines) {
                pendingLines.add(new org.json.JSONObject()
                    .put("stream", stream)
                    .put("line", line)
                    .put("at", java.lang.System.currentTimeMillis()));
                if (pendingLines.size() >= 200) {
                    flush = true;
                } else if (!flushScheduled) {
                    flushScheduled = true;
                    handler.postDelayed(
                        new com.galnerio.client.runtime.TaskRunnable(7, GalnerioSandboxRunner.this),
                        100);
                }
            }
            // Flushed only after the monitor is released, so callback never runs while
            // pendingLines is held.
            if (flush) {
                flushLogs();
            }
        }

        /**
         * Channel "progress" becomes a "progress" envelope with value, total and label taken from
         * the payload JSON; any other channel becomes a "message" envelope with channel_name and a
         * parsed payload. The envelope goes to callback right away, with no batching.
         */
        public final void emit(java.lang.String channel, java.lang.String payload) throws org.json.JSONException {
            final boolean isProgress = channel.equals("progress");
            final java.lang.String kind = isProgress ? "progress" : "message";
            final org.json.JSONObject envelope = buildEnvelope(run_id, kind);
            if (isProgress) {
                org.json.JSONObject parsed = null;
                // A null or blank payload is not parsed and leaves parsed null, so all three
                // progress fields become JSON null.
                if (payload != null && !kotlin.text.StringsKt.isBlank(payload)) {
                    java.lang.Object result;
                    // A parse failure is stored as a Result.Failure and turned into null below, so
                    // bad JSON does not throw out of emit.
                    try {
                        result = new org.json.JSONObject(payload);
                    } catch (Throwable th) {
                        result = kotlin.ResultKt.createFailure(th);
                    }
                    parsed = result instanceof kotlin.Result.Failure ? null : (org.json.JSONObject) result;
                }
                // Each field is written as JSON null when missing. For example, payload
                // {"value":3,"total":10} gives value 3, total 10 and label null, and payload "abc"
                // gives three nulls.
                envelope.put("value", parsed == null || parsed.opt("value") == null ? org.json.JSONObject.NULL : parsed.opt("value"));
                envelope.put("total", parsed == null || parsed.opt("total") == null ? org.json.JSONObject.NULL : parsed.opt("total"));
                envelope.put("label", parsed == null || parsed.opt("label") == null ? org.json.JSONObject.NULL : parsed.opt("label"));
            } else {
                envelope.put("channel_name", channel);
                // A payload that is neither a JSON object nor a JSON array is kept as the raw
                // string (see parsePayload).
                envelope.put("payload", parsePayload(payload));
            }
            callback.invoke(envelope);
        }

        /**
         * Returns the storage roots for this context as JSON text; staging_response does not wrap
         * it, so a failure here throws to the caller.
         */
        public final java.lang.String storage() throws org.json.JSONException {
            java.lang.String inv = com.galnerio.client.runtime.GalnerioFileAccess.getStorageRoots(context).toString();
            return inv;
        }

        /**
         * The block is invoked inside staging_response, so anything it throws becomes an error
         * JSON string instead of an exception.
         */
        public final java.lang.String staging_output(java.lang.String fileName) throws org.json.JSONException {
            return staging_response(new com.galnerio.client.runtime.SwitchedCall(2, this, fileName));
        }

        /**
         * Rethrows any failure unchecked, unchanged, so a StagingError still reaches
         * staging_response with its code.
         */
        public static org.json.JSONObject runStagingOutput(com.galnerio.client.runtime.GalnerioSandboxRunner.Bridge bridge, java.lang.String fileName) {
            try {
                return stagingOutputAction(bridge, fileName);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Reserves an empty output file and registers it, all under staging.lock. max_bytes is the
         * smaller of 512 MiB (536870912) and the remaining quota. For example, 100 MiB left gives
         * max_bytes 104857600; nothing left gives SANDBOX_STAGING_QUOTA_EXCEEDED.
         */
        private static final org.json.JSONObject stagingOutputAction(com.galnerio.client.runtime.GalnerioSandboxRunner.Bridge bridge, final java.lang.String fileName) throws java.lang.Exception {
            final com.galnerio.client.runtime.GalnerioSandboxStaging staging = bridge.staging;
            final java.lang.String safeName = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.sanitizeFileName(fileName);
            final long maxBytes;
            final long remainingQuota;
            final java.io.File file;
            synchronized (staging.lock) {
                staging.ensureOpen();
                staging.checkEntryLimit(1);
                maxBytes = Math.min(536870912L, remainingQuota = staging.remainingBytes());
                if (remainingQuota <= 0) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_QUOTA_EXCEEDED");
                }
                final java.lang.String name = com.galnerio.client.runtime.GalnerioSandboxStaging.buildUniqueName("out", safeName);
                file = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.stagingFile(staging.runDir, name, false);
                // createNewFile returns false if the file already exists, so a name clash fails
                // here and the existing file is not overwritten.
                if (!file.createNewFile()) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_OUTPUT_CREATE_FAILED");
                }
                com.galnerio.client.runtime.GalnerioSandboxStaging.Entry entry = new com.galnerio.client.runtime.GalnerioSandboxStaging.Entry(com.galnerio.client.runtime.GalnerioSandboxStaging.EntryKind.OUTPUT, safeName);
                // Keyed by absolute path; publish_output and cleanup_staging look the entry up by
                // that same string, so callers must pass back the "path" returned here exactly.
                staging.entries.put(file.getAbsolutePath(), entry);
            }
            return new org.json.JSONObject()
                    .put("path", file.getAbsolutePath())
                    .put("kind", "output")
                    .put("display_name", safeName)
                    .put("max_bytes", maxBytes)
                    .put("remaining_quota_bytes", remainingQuota);
        }

        public final java.lang.String stage_input(java.lang.String uriHandle) throws org.json.JSONException {
            return staging_response(new com.galnerio.client.runtime.SwitchedCall(0, this, uriHandle));
        }

        public static org.json.JSONObject runStageInput(com.galnerio.client.runtime.GalnerioSandboxRunner.Bridge bridge, java.lang.String uriHandle) {
            try {
                return stageInputAction(bridge, uriHandle);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Copies a document named by a file handle into the run directory. The quota is checked
         * under the lock and the copy runs without it, so a long copy does not block other staging
         * calls. The total is checked again once the file exists.
         */
        private static final org.json.JSONObject stageInputAction(com.galnerio.client.runtime.GalnerioSandboxRunner.Bridge bridge, final java.lang.String uriHandle) throws java.lang.Exception {
            final com.galnerio.client.runtime.GalnerioSandboxStaging staging = bridge.staging;
            final com.galnerio.client.runtime.GalnerioSandboxStaging.HandleTarget target = staging.resolveHandle(uriHandle, false);
            // Handles of any other kind are rejected, including directory handles.
            if (!target.kind.equals("file")) {
                throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_FILE_HANDLE_REQUIRED");
            }
            final kotlin.Triple<java.lang.String, java.lang.String, java.lang.Long> document = staging.queryDocumentInfo(target.uri);
            final java.lang.String displayName = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.sanitizeDisplayName(document.getFirst());
            // The document info gives display name, MIME type and size in that order; size may be
            // null.
            final Object mimeValue = document.getSecond();
            java.lang.String mimeType;
            try {
                Object obj = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.normalizeMimeType((java.lang.String) mimeValue);
                mimeType = (java.lang.String) obj;
            } catch (Throwable th) {
                // A MIME type that cannot be normalized does not fail staging; the generic binary
                // type is used.
                mimeType = "application/octet-stream";
            }
            final long remainingQuota;
            final long maxBytes;
            final java.lang.String name;
            synchronized (staging.lock) {
                staging.ensureOpen();
                staging.checkEntryLimit(2);
                remainingQuota = staging.remainingBytes();
                maxBytes = Math.min(536870912L, remainingQuota);
                final Long size = document.getThird();
                // An unknown size skips this early check and leaves the limit to the copy. The
                // code tells why the file does not fit: with 100 MiB left, a 200 MiB file gives
                // QUOTA_EXCEEDED; with 1 GiB left, a 600 MiB file goes past the 512 MiB cap and
                // gives FILE_TOO_LARGE.
                if (size != null && size > maxBytes) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError(remainingQuota < 536870912L ? "SANDBOX_STAGING_QUOTA_EXCEEDED" : "SANDBOX_STAGING_FILE_TOO_LARGE");
                }
                name = com.galnerio.client.runtime.GalnerioSandboxStaging.buildUniqueName("in", displayName);
            }
            final com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.FileMetadata metadata;
            try {
                final java.io.InputStream input = staging.appContext.getContentResolver().openInputStream(target.uri);
                // openInputStream can return null for a provider that has no stream, and that
                // counts as unreadable.
                if (input == null) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_SOURCE_UNREADABLE");
                }
                try {
                    metadata = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.copyToStaging(input, staging.runDir, name, maxBytes, remainingQuota < 536870912L ? "SANDBOX_STAGING_QUOTA_EXCEEDED" : "SANDBOX_STAGING_FILE_TOO_LARGE");
                } catch (Throwable th2) {
                    // closeFinally closes the stream but keeps the copy failure as the one thrown.
                    kotlin.io.CloseableKt.closeFinally(input, th2);
                    throw th2;
                }
                input.close();
            } catch (com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError stagingError) {
                throw stagingError;
            } catch (Throwable th3) {
                throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_SOURCE_UNREADABLE");
            }
            final java.io.File file = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.stagingFile(staging.runDir, name, true);
            synchronized (staging.lock) {
                staging.ensureOpen();
                // The quota is checked again because copies running at the same time may each have
                // passed the first check; the new file is deleted before the error is thrown.
                if (com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.totalSize(staging.runDir) > staging.quotaBytes) {
                    file.delete();
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_QUOTA_EXCEEDED");
                }
                com.galnerio.client.runtime.GalnerioSandboxStaging.Entry entry = new com.galnerio.client.runtime.GalnerioSandboxStaging.Entry(com.galnerio.client.runtime.GalnerioSandboxStaging.EntryKind.INPUT, displayName);
                staging.entries.put(file.getAbsolutePath(), entry);
            }
            return new org.json.JSONObject()
                    .put("path", file.getAbsolutePath())
                    .put("kind", "input")
                    .put("display_name", displayName)
                    .put("mime_type", mimeType)
                    .put("size_bytes", metadata.sizeBytes)
                    .put("sha256", metadata.sha256);
        }

        public final java.lang.String publish_output(java.lang.String stagingPath, java.lang.String destinationHandle, java.lang.String displayName, java.lang.String mimeType) throws org.json.JSONException {
            return staging_response(new com.galnerio.client.runtime.PublishTask(this, stagingPath, destinationHandle, displayName, mimeType));
        }

        public static org.json.JSONObject runPublishOutput(com.galnerio.client.runtime.GalnerioSandboxRunner.Bridge bridge, java.lang.String stagingPath, java.lang.String destinationHandle, java.lang.String displayName, java.lang.String mimeType) {
            try {
                return publishOutputAction(bridge, stagingPath, destinationHandle, displayName, mimeType);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Publishes a staged output through a sealed copy. The entry is marked publishing under
         * the lock, so a second publish or a cleanup of it is refused. The file is then copied and
         * checked, and the copy is what goes out, so later writes to the staged file can't change
         * what is sent. Every exit, success or failure, clears publishing again.
         */
        private static final org.json.JSONObject publishOutputAction(com.galnerio.client.runtime.GalnerioSandboxRunner.Bridge bridge, final java.lang.String stagingPath, final java.lang.String destinationHandle, java.lang.String displayName, java.lang.String mimeType) throws java.lang.Exception {
            final com.galnerio.client.runtime.GalnerioSandboxStaging staging = bridge.staging;
            final com.galnerio.client.runtime.GalnerioSandboxStaging.Entry entry;
            synchronized (staging.lock) {
                staging.ensureOpen();
                entry = (com.galnerio.client.runtime.GalnerioSandboxStaging.Entry) staging.entries.get(stagingPath);
                if (entry == null) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_OUTPUT_UNKNOWN");
                }
                if (entry.kind != com.galnerio.client.runtime.GalnerioSandboxStaging.EntryKind.OUTPUT) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_OUTPUT_REQUIRED");
                }
                if (entry.publishing) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_PUBLISH_IN_PROGRESS");
                }
                // Set before the lock is released. Anything that throws after this point lands in
                // the outer catch, which clears the flag.
                entry.publishing = true;
            }
            java.io.File temp = null;
            java.io.File sourceFile;
            com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.FileMetadata beforeMetadata;
            try {
                sourceFile = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.resolveInside(staging.runDir, stagingPath);
                beforeMetadata = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.readMetadata(sourceFile, staging.runDir);
                final long remainingQuota;
                synchronized (staging.lock) {
                    staging.checkEntryLimit(2);
                    remainingQuota = staging.remainingBytes();
                }
                // The sealed copy needs as much room as the source, so, for example, a 10 MiB
                // output with 8 MiB of quota left fails here before any copying.
                if (beforeMetadata.sizeBytes > remainingQuota) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_QUOTA_EXCEEDED");
                }
                final java.lang.String staged = com.galnerio.client.runtime.GalnerioSandboxStaging.buildUniqueName("sealed", entry.displayName);
                final java.io.InputStream source = new java.io.FileInputStream(sourceFile);
                final com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.FileMetadata sealedMetadata;
                try {
                    // The size read before the copy is the limit, so a source that grows during
                    // the copy gives SANDBOX_STAGING_FILE_TOO_LARGE.
                    sealedMetadata = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.copyToStaging(source, staging.runDir, staged, beforeMetadata.sizeBytes, "SANDBOX_STAGING_FILE_TOO_LARGE");
                } catch (Throwable th) {
                    kotlin.io.CloseableKt.closeFinally(source, th);
                    throw th;
                }
                source.close();
                // Set as soon as the sealed copy exists, so every failure below deletes it.
                temp = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.stagingFile(staging.runDir, staged, true);
                // Checked again now that the copy exists, as in stage_input.
                if (com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.totalSize(staging.runDir) > staging.quotaBytes) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_QUOTA_EXCEEDED");
                }
                // A sealed copy whose metadata does not match the earlier reading, or a source
                // that reads differently now, shows the output changed during the copy.
                if (!sealedMetadata.equals(beforeMetadata)) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_OUTPUT_CHANGED");
                }
                if (!com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.readMetadata(sourceFile, staging.runDir).equals(beforeMetadata)) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_OUTPUT_CHANGED");
                }
                final com.galnerio.client.runtime.GalnerioSandboxStaging.HandleTarget target = staging.resolveHandle(destinationHandle, true);
                if (!target.kind.equals("file") && !target.kind.equals("dir")) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_DESTINATION_HANDLE_INVALID");
                }
                // Not caught here, unlike in stage_input: a MIME type that fails to normalize
                // aborts the publish, and the outer catch cleans up.
                final java.lang.String mime = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.normalizeMimeType(mimeType);
                final boolean toDirectory = target.kind.equals("dir");
                java.lang.String nameResolved = displayName;
                if (toDirectory) {
                    // When publishing into a directory with no name given, the entry's display
                    // name is used; a name given for a file destination is not used.
                    if (displayName == null) {
                        nameResolved = entry.displayName;
                    }
                    nameResolved = com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.sanitizeFileName(nameResolved);
                }
                final org.json.JSONObject result;
                if (toDirectory) {
                    result = staging.publishViaTempDocument(temp, sealedMetadata, target, nameResolved, mime);
                } else {
                    result = staging.publishToFile(temp, sealedMetadata, target, mime);
                }
                try {
                    // Failing to delete the sealed copy does not fail a publish that already
                    // succeeded. The failure is ignored.
                    temp.delete();
                } catch (Throwable th) {
                }
                // The entry is looked up again by path and null-checked rather than reused.
                synchronized (staging.lock) {
                    com.galnerio.client.runtime.GalnerioSandboxStaging.Entry current = (com.galnerio.client.runtime.GalnerioSandboxStaging.Entry) staging.entries.get(stagingPath);
                    if (current != null) {
                        current.publishing = false;
                    }
                }
                return result;
            } catch (Throwable thOuter) {
                if (temp != null) {
                    try {
                        temp.delete();
                    } catch (Throwable th) {
                    }
                }
                synchronized (staging.lock) {
                    final com.galnerio.client.runtime.GalnerioSandboxStaging.Entry entryInner = (com.galnerio.client.runtime.GalnerioSandboxStaging.Entry) staging.entries.get(stagingPath);
                    if (entryInner != null) {
                        entryInner.publishing = false;
                    }
                }
                throw thOuter;
            }
        }

        public final java.lang.String cleanup_staging(java.lang.String path) throws org.json.JSONException {
            return staging_response(new com.galnerio.client.runtime.SwitchedCall(1, this, path));
        }

        public static org.json.JSONObject runCleanupStaging(com.galnerio.client.runtime.GalnerioSandboxRunner.Bridge bridge, java.lang.String path) {
            try {
                return cleanupStagingCall(bridge, path);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * A null path clears the whole run: if any entry is publishing it refuses and deletes
         * nothing. Otherwise it deletes the directory, makes it again and clears entries. Any
         * other path removes a single registered file.
         */
        private static final org.json.JSONObject cleanupStagingCall(com.galnerio.client.runtime.GalnerioSandboxRunner.Bridge b, java.lang.String fullPath) throws java.lang.Exception {
            com.galnerio.client.runtime.GalnerioSandboxStaging s = b.staging;
            if (fullPath == null) {
                synchronized (s.lock) {
                    s.ensureOpen();
                    java.util.Collection<com.galnerio.client.runtime.GalnerioSandboxStaging.Entry> values = s.entries.values();
                    if (!values.isEmpty()) {
                        java.util.Iterator it = values.iterator();
                        while (it.hasNext()) {
                            if (((com.galnerio.client.runtime.GalnerioSandboxStaging.Entry) it.next()).publishing) {
                                throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_PUBLISH_IN_PROGRESS");
                            }
                        }
                    }
                    java.io.File dir = s.runDir;
                    // If deleting or making the directory again fails, the call fails with
                    // CLEANUP_FAILED, and entries stay as they were.
                    if (!com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.deleteRecursively(dir) || !dir.mkdirs()) {
                        throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_CLEANUP_FAILED");
                    }
                    s.entries.clear();
                }
                org.json.JSONObject j = new org.json.JSONObject().put("cleaned", true).put("scope", "run");
                return j;
            }
            synchronized (s.lock) {
                s.ensureOpen();
                com.galnerio.client.runtime.GalnerioSandboxStaging.Entry entry = (com.galnerio.client.runtime.GalnerioSandboxStaging.Entry) s.entries.get(fullPath);
                if (entry == null) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_PATH_UNKNOWN");
                }
                if (entry.publishing) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_PUBLISH_IN_PROGRESS");
                }
                // Made absolute because the keys in entries are absolute paths.
                java.io.File jFile = new java.io.File(fullPath).getAbsoluteFile();
                // A failed delete is an error only while the file still exists, so a file that is
                // already gone counts as cleaned.
                if (!jFile.delete() && jFile.exists()) {
                    throw new com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError("SANDBOX_STAGING_CLEANUP_FAILED");
                }
                s.entries.remove(fullPath);
            }
            org.json.JSONObject j = new org.json.JSONObject().put("cleaned", true).put("scope", "file");
            return j;
        }

        /**
         * Runs the block and wraps its result. Success gives {"ok":true,"data":{...}}, and a
         * StagingError gives, for example,
         * {"ok":false,"error_code":"SANDBOX_STAGING_QUOTA_EXCEEDED"}.
         */
        private final java.lang.String staging_response(final kotlin.jvm.functions.Function0<? extends org.json.JSONObject> block) throws org.json.JSONException {
            try {
                final org.json.JSONObject response = new org.json.JSONObject()
                        .put("ok", true)
                        .put("data", block.invoke());
                final java.lang.String s = response.toString();
                return s;
            } catch (Throwable t) {
                // Staging errors report their own code, anything else is an internal failure.
                if (t instanceof com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError) {
                    final java.lang.String err = new org.json.JSONObject()
                            .put("ok", false)
                            .put("error_code", ((com.galnerio.client.runtime.GalnerioSandboxStagingPolicy.StagingError) t).code).toString();
                    return err;
                }
                final java.lang.String internal = new org.json.JSONObject()
                        .put("ok", false)
                        .put("error_code", "SANDBOX_STAGING_INTERNAL_FAILED").toString();
                return internal;
            }
        }
    }

    public static final class Companion {}

    public GalnerioSandboxRunner(android.content.Context context, CallbackDispatcher callback) {
        this.context = context;
        this.callback = callback;
        // A new runner starts idle, so the first startRun always passes the active check.
        this.state = "idle";
    }

    // -----------------------------------------------------------------------
    // Public API
    // -----------------------------------------------------------------------

    public final org.json.JSONObject startRun(java.lang.String url, org.json.JSONObject payload) throws org.json.JSONException, com.galnerio.client.runtime.GalnerioSandboxScriptStore.ScriptError {
        // Claims the run slot, then starts the script on its own thread and returns at once. The
        // reply says "starting" even though state is already "running".
        String runId;
        // The state check and the new id are set under one lock, so two concurrent starts cannot
        // both pass. A cancelled run still holds its slot until its script thread has finished.
        synchronized (lock) {
            // Only "running" and "cancelling" block a new run; "idle" and any final state stored
            // by markRunFinished allow one.
            if (kotlin.jvm.internal.Intrinsics.areEqual(state, "running") || kotlin.jvm.internal.Intrinsics.areEqual(state, "cancelling")) {
                throw new com.galnerio.client.runtime.GalnerioSandboxScriptStore.ScriptError("SANDBOX_RUN_ALREADY_ACTIVE");
            }
            runCounter++;
            // For example, the third run gives "sbx_<current millis>_3".
            runId = "sbx_" + java.lang.System.currentTimeMillis() + "_" + runCounter;
            currentRunId = runId;
            state = "running";
            this.url = url;
            // Cleared so that events and cancels for the new run can't reach the previous run's
            // runner.
            pyRunner = null;
        }
        if (runId == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        // Serialized on the calling thread before the script thread starts, so that thread gets a
        // fixed string rather than the live object.
        final java.lang.String payloadText = payload.toString();
        final Thread thread = new Thread(
                new scheduling.TaskRunner(this, runId, url, payloadText, 5),
                "galnerio-sandbox");
        // A daemon thread does not keep the process alive when all other threads have ended.
        thread.setDaemon(true);
        thread.start();
        return new org.json.JSONObject()
            .put("run_id", runId)
            .put("state", "starting");
    }

    /**
     * Passes an event to the current run, but only while it is "running"; once a cancel has begun,
     * events are refused with SANDBOX_RUN_NOT_RUNNING.
     */
    public final org.json.JSONObject deliverEvent(java.lang.String runId, java.lang.String channel, org.json.JSONObject payload) throws org.json.JSONException, com.galnerio.client.runtime.GalnerioSandboxScriptStore.ScriptError {
        com.chaquo.python.PyObject runner;
        synchronized (lock) {
            if (!kotlin.jvm.internal.Intrinsics.areEqual(currentRunId, runId)) {
                throw new com.galnerio.client.runtime.GalnerioSandboxScriptStore.ScriptError("SANDBOX_RUN_UNKNOWN");
            }
            if (!kotlin.jvm.internal.Intrinsics.areEqual(state, "running")) {
                throw new com.galnerio.client.runtime.GalnerioSandboxScriptStore.ScriptError("SANDBOX_RUN_NOT_RUNNING");
            }
            runner = pyRunner;
        }
        // A null payload is passed to the runner as null, not as JSON "null".
        final java.lang.String payloadJson = payload != null ? payload.toString() : null;
        // Python is called outside the lock. Failures in the runner are ignored, and delivered is
        // still true.
        if (runner != null) {
            try {
                runner.callAttr("_deliver", channel, payloadJson);
            } catch (Throwable th) {
            }
        }
        return new org.json.JSONObject()
            .put("run_id", runId)
            .put("delivered", true);
    }

    /**
     * Asks the current run to stop. If the run is not "running", it returns the current state and
     * changes nothing; for example, a second cancel just reports "cancelling".
     */
    public final org.json.JSONObject cancelRun(java.lang.String runId) throws org.json.JSONException, com.galnerio.client.runtime.GalnerioSandboxScriptStore.ScriptError {
        com.chaquo.python.PyObject runner;
        synchronized (lock) {
            if (!kotlin.jvm.internal.Intrinsics.areEqual(currentRunId, runId)) {
                throw new com.galnerio.client.runtime.GalnerioSandboxScriptStore.ScriptError("SANDBOX_RUN_UNKNOWN");
            }
            if (!kotlin.jvm.internal.Intrinsics.areEqual(state, "running")) {
                return new org.json.JSONObject()
                    .put("run_id", runId)
                    .put("state", state);
            }
            // Set under the lock before the runner is called, so at most one cancel reaches the
            // runner.
            state = "cancelling";
            runner = pyRunner;
        }
        if (runner != null) {
            try {
                // The cancel reaches the runner through the same "_deliver" entry point as events,
                // on channel "cancel" with no payload; errors are ignored.
                runner.callAttr("_deliver", "cancel", null);
            } catch (Throwable th) {
            }
        }
        return new org.json.JSONObject()
            .put("run_id", runId)
            .put("state", "cancelling");
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    public final void flushLogs() {
        // Takes every buffered line in one step and clears flushScheduled even when nothing is
        // buffered, so the next log posts a new task. The lines are sent as one "log" envelope
        // under the current run id, and any failure, such as a JSONException, is rethrown
        // unchecked.
        try {
            org.json.JSONArray logs;
            synchronized (pendingLines) {
                flushScheduled = false;
                if (pendingLines.isEmpty()) return;
                logs = new org.json.JSONArray();
                for (org.json.JSONObject line : pendingLines) {
                    logs.put(line);
                }
                pendingLines.clear();
            }
            String runId;
            synchronized (lock) {
                runId = currentRunId;
            }
            // With no run id yet, the lines already taken are dropped, not put back.
            if (runId == null) return;
            final org.json.JSONObject inv = buildEnvelope(runId, "log").put("lines", logs);
            callback.invoke(inv);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final void markRunFinished(java.lang.String runId, java.lang.String finalState) {
        // Only the matching run id updates state, so a late finish from an older run can't
        // overwrite a newer run's state.
        synchronized (lock) {
            if (kotlin.jvm.internal.Intrinsics.areEqual(currentRunId, runId)) {
                state = finalState;
                pyRunner = null;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Static helpers
    // -----------------------------------------------------------------------

    public static org.json.JSONObject buildEnvelope(java.lang.String runId, java.lang.String kind) throws org.json.JSONException {
        // For example, buildEnvelope("sbx_1_1", "log") gives
        // {"channel":"sandbox","run_id":"sbx_1_1","kind":"log"}; callers add the fields for each
        // kind.
        final org.json.JSONObject inv = new org.json.JSONObject()
            .put("channel", "sandbox")
            .put("run_id", runId)
            .put("kind", kind);
        return inv;
    }

    /**
     * Best-effort parse: tries JSONObject then JSONArray and falls back to the raw string.
     * Null, blank or "null" input yields JSONObject.NULL.
     */
    public static java.lang.Object parsePayload(java.lang.String payload) {
        // For example, "[1,2]" becomes a JSONArray and "hello" stays the string "hello".
        if (payload != null && !kotlin.text.StringsKt.isBlank(payload) && !payload.equals("null")) {
            try {
                return new org.json.JSONObject(payload);
            } catch (Throwable th) {
                try {
                    return new org.json.JSONArray(payload);
                } catch (Throwable th2) {
                    return payload;
                }
            }
        }
        return org.json.JSONObject.NULL;
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime and the original throwable is
        // thrown unchanged; the RuntimeException return type lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }
}
