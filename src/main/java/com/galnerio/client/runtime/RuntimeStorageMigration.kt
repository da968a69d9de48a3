/*
 * Copies a fixed set of runtime database and key files, plus wasm modules named by their own
 * SHA-256, from a legacy directory into a protected directory, checking every file by size and
 * hash. migrate first rejects overlapping roots, then scans both roots with scanStorage. If a
 * manifest exists it resumes against it; otherwise it installs every legacy file and writes the
 * manifest last. Each copy goes through a synced ".migration.part" file that is verified and then
 * renamed. The manifest is replaced through a pending file and a ".previous" rollback copy, so a
 * failed run can be retried. Legacy files are only read, and every failed check throws
 * MigrationError carrying a code string.
 */
package com.galnerio.client.runtime

import java.io.File
import java.security.MessageDigest

internal object RuntimeStorageMigration {
    /**
     * Lowercase 64-digit hex, the same form that sha256 returns.
     */
    private val hashPattern = Regex("^[0-9a-f]{64}$")
    private val wasmFilePattern = Regex("^([0-9a-f]{64})\\.wasm$")
    /**
     * Matches the part-file names that partFileFor builds for wasm modules; group 1 is the module
     * file name that the part belongs to.
     */
    private val migrationPartPattern = Regex("^\\.([0-9a-f]{64}\\.wasm)\\.migration\\.part$")

    /**
     * Only these names are taken from a root's top level, besides "wasm-modules"; other entries
     * are ignored. Its size also bounds the manifest's line count in readManifest.
     */
    private val runtimeFileNames = listOf(
        "runtime.sqlcipher",
        "runtime.sqlcipher-wal",
        "runtime.sqlcipher-shm",
        "runtime.sqlcipher-journal",
        "runtime.master-key.wrap",
        "runtime.master-key.tmp",
        "runtime.master-key.backup",
        "runtime.master-key.backup-new",
        "runtime.master-key.recovery",
        "device-keyring.bin",
    )

    @JvmStatic
    fun migrate(
        legacyRoot: File,
        protectedRoot: File,
        keyringAlias: String,
    ) {
        // Canonical paths resolve links and "..", so the overlap test compares real locations.
        val legacyCanonical = legacyRoot.canonicalFile
        val protectedCanonical = protectedRoot.canonicalFile
        val legacyPath = legacyCanonical.path.trimEnd(File.separatorChar)
        val protectedPath = protectedCanonical.path.trimEnd(File.separatorChar)
        // A backslash separator means Windows-style paths, which are compared without case.
        val samePath = if (File.separatorChar == '\\') {
            legacyPath.equals(protectedPath, ignoreCase = true)
        } else {
            legacyPath == protectedPath
        }
        // Example: with protected "/data/app", legacy "/data/app/files" is allowed,
        // "/data/app/cache" overlaps, and legacy "/data" overlaps because it contains the
        // protected root.
        val overlapping = when {
            samePath -> true
            // Adding the separator keeps "/data/app2" from counting as inside "/data/app".
            pathHasPrefix(legacyPath, protectedPath + File.separator) -> {
                // A legacy "files" directory directly under the protected root is allowed.
                val legacyParent = legacyCanonical.parentFile
                !(legacyCanonical.name == "files" && legacyParent != null &&
                    isSamePath(legacyParent, protectedCanonical))
            }
            else -> pathHasPrefix(protectedPath, legacyPath + File.separator)
        }
        if (overlapping) throwConflict()
        // Its presence marks a migration whose manifest was written at least once; it maps each
        // relative path to its hash.
        val manifestFile = File(protectedRoot, ".galnerio-runtime-migration-v1")
        val rollbackBackup = File(
            manifestFile.parentFile,
            "..galnerio-runtime-migration-v1.previous",
        )
        // If an earlier writeManifest moved the manifest to the backup and then stopped, the
        // backup is put back so the resume path can see it.
        if (rollbackBackup.exists() && !manifestFile.exists() &&
            !rollbackBackup.renameTo(manifestFile)
        ) {
            throwMigrationFailed()
        }
        // Legacy is scanned with no allowed part files, so any part file in its wasm-modules is a
        // conflict.
        var legacy = scanStorage(legacyRoot, emptySet())
        if (legacy.isEmpty()) {
            // With no legacy storage left, a manifest ends in a conflict whether or not it parses;
            // with no manifest there is nothing to do.
            if (manifestFile.exists()) {
                readManifest(manifestFile, protectedRoot)
                throwConflict()
            }
            return
        }
        // Part files in the protected root are accepted only for modules that legacy also has.
        val allowedWasm = legacy.keys
            .filterTo(linkedSetOf()) { it.startsWith("wasm-modules/") }
        var protected = scanStorage(protectedRoot, allowedWasm)
        // Example: alias "Key-Ring_01" gives "keyring01"; an alias with no letters or digits gives
        // "unknown".
        val transactionId = keyringAlias.lowercase()
            .filter { it.isLetterOrDigit() }
            .take(32)
            .ifEmpty { "unknown" }
        if (manifestFile.exists()) {
            // Each recorded file must still exist in legacy with the recorded hash and unchanged
            // contents, so legacy has not been altered since the manifest was written.
            val expected = readManifest(manifestFile, manifestFile.parentFile ?: throwMigrationFailed())
            for (path in expected.keys) {
                if (path !in legacy) throwConflict()
            }
            for ((path, hash) in expected) {
                val source = legacy.getValue(path)
                if (source.hash != hash || !matchesArtifact(source, source.file)) throwConflict()
                ensureInside(legacyRoot, source.file, path)
            }
            // Files added to legacy since the manifest; an empty manifest treats all of legacy as
            // added. Only the keyring and wasm modules may show up later.
            val copied = if (expected.isEmpty()) legacy.keys else legacy.keys - expected.keys
            if (copied.any { it != "device-keyring.bin" && !it.startsWith("wasm-modules/") }) {
                throwConflict()
            }
            // A recorded file missing from the protected root means an earlier copy did not
            // finish.
            for (path in expected.keys) {
                if (path !in protected) {
                    throw MigrationError("RUNTIME_STORAGE_MIGRATION_INCOMPLETE", null)
                }
            }
            for (path in copied) {
                val source = legacy.getValue(path)
                val target = protected[path]
                // An existing target must match byte for byte; otherwise the file is copied and
                // then checked.
                if (target != null && !sameArtifact(source, target)) throwConflict()
                if (target == null) copyArtifact(source, protectedRoot)
                if (!isInstalled(source, protectedRoot)) throwMigrationFailed()
            }
            // The manifest is rewritten only when files were added, and then it lists all of
            // legacy.
            if (copied.isNotEmpty()) {
                writeManifest(
                    manifestFile = manifestFile,
                    protectedRoot = protectedRoot,
                    files = legacy.mapValues { (_, artifact) -> artifact.hash },
                    transactionId = transactionId,
                )
            }
            cleanupPartFiles(legacy.values, protectedRoot)
            deletePreviousBackup(manifestFile)
            return
        }
        // Without a manifest, the protected root may hold only identical copies of legacy files,
        // such as those left by an interrupted run.
        if (protected.keys.any { it !in legacy } ||
            protected.any { (path, artifact) -> !sameArtifact(legacy.getValue(path), artifact) }
        ) {
            throwConflict()
        }
        if (!protectedRoot.isDirectory && !protectedRoot.mkdirs()) throwMigrationFailed()
        for (artifact in legacy.values) {
            // Skipping files that are already installed lets a rerun pick up where it stopped.
            if (!isInstalled(artifact, protectedRoot)) copyArtifact(artifact, protectedRoot)
            if (!isInstalled(artifact, protectedRoot)) throwMigrationFailed()
        }
        // Written after every copy checks out, so a manifest means the whole set is in place.
        writeManifest(
            manifestFile = manifestFile,
            protectedRoot = protectedRoot,
            files = legacy.mapValues { (_, artifact) -> artifact.hash },
            transactionId = transactionId,
        )
        cleanupPartFiles(legacy.values, protectedRoot)
    }

    private fun scanStorage(
        root: File,
        allowedWasmPaths: Set<String>,
    ): Map<String, Artifact> {
        // Keys are relative paths using '/'. A missing root gives an empty map; a root that is not
        // a directory is a conflict.
        val result = mutableMapOf<String, Artifact>()
        if (!root.exists()) return result
        if (!root.isDirectory) throwConflict()
        val children = root.listFiles()?.associateBy { it.name } ?: throwMigrationFailed()
        for (name in runtimeFileNames) {
            val file = children[name] ?: continue
            result[name] = createArtifact(root, file, name)
        }
        val wasmDirectory = children["wasm-modules"] ?: return result
        ensureInside(root, wasmDirectory, "wasm-modules")
        if (!wasmDirectory.exists() || !wasmDirectory.isDirectory) throwConflict()
        val wasmFiles =
            wasmDirectory.listFiles() ?: throwMigrationFailed()
        // Limits: 1024 entries in the directory, 512 modules, each 1 to 8 MiB (8_388_608 bytes),
        // and 512 MiB in total. Part files may be empty, since a copy can stop at any point.
        if (wasmFiles.size > 1024) throwConflict()
        var importSize = 0L
        var importCount = 0
        // Sorting by name makes the scan order, and so the limit checks, the same on every run.
        for (file in wasmFiles.sortedBy { it.name }) {
            val partMatch = migrationPartPattern.matchEntire(file.name)
            if (partMatch != null) {
                val relativeWasmPath = "wasm-modules/${partMatch.groupValues[1]}"
                if (relativeWasmPath !in allowedWasmPaths) throwConflict()
                val part = createArtifact(root, file, "wasm-modules/${file.name}")
                if (part.size !in 0..8_388_608L) throwConflict()
                continue
            }
            // Any other name in wasm-modules is a conflict.
            val match = wasmFilePattern.matchEntire(file.name) ?: throwConflict()
            importCount += 1
            if (importCount > 512) throwConflict()
            val artifact = createArtifact(root, file, "wasm-modules/${file.name}")
            if (artifact.size !in 1..8_388_608L) throwConflict()
            // Guards the running total against Long overflow before adding.
            if (artifact.size < 0 || importSize > Long.MAX_VALUE - artifact.size) throwConflict()
            importSize += artifact.size
            if (importSize > 512L * 1024L * 1024L) throwConflict()
            // A module's file name must equal the hash of its contents.
            if (artifact.hash != match.groupValues[1]) throwConflict()
            result["wasm-modules/${file.name}"] = artifact
        }
        return result
    }

    private fun createArtifact(
        root: File,
        file: File,
        relativeName: String,
    ): Artifact {
        // Hashes the whole file, so scanning reads every byte once.
        ensureInside(root, file, relativeName)
        if (!file.exists() || !file.isFile) throwConflict()
        return Artifact(relativeName, file, file.length(), sha256(file))
    }

    private fun copyArtifact(artifact: Artifact, protectedRoot: File) {
        val target = File(protectedRoot, artifact.relativeName.replace('/', File.separatorChar))
        if (isSymbolicLink(target)) throwConflict()
        val targetParent = target.parentFile ?: throwMigrationFailed()
        if (!targetParent.isDirectory && !targetParent.mkdirs()) throwMigrationFailed()
        // Top-level files must land directly in the protected root; nested ones in a checked
        // subdirectory.
        val parentPath = artifact.relativeName.substringBeforeLast('/', missingDelimiterValue = "")
        if (parentPath.isEmpty()) {
            if (!isSamePath(targetParent, protectedRoot) || !targetParent.isDirectory) {
                throwConflict()
            }
        } else {
            ensureInside(protectedRoot, targetParent, parentPath)
            if (!targetParent.exists() || !targetParent.isDirectory) throwConflict()
        }
        // An existing target is accepted only if it already matches; it is never overwritten.
        if (target.exists()) {
            if (!isInstalled(artifact, protectedRoot)) throwConflict()
            return
        }
        val part = partFileFor(artifact, protectedRoot)
        if (isSymbolicLink(part)) throwConflict()
        // A stale part file from a failed run is removed before copying again.
        if (part.exists()) {
            ensureInside(protectedRoot, part, part.relativeTo(protectedRoot).invariantSeparatorsPath)
            if (!part.isFile || !part.delete()) throwMigrationFailed()
        }
        artifact.file.inputStream().use { input ->
            part.outputStream().use { output ->
                input.copyTo(output)
                // Syncing before the rename keeps the renamed file's contents on disk.
                output.fd.sync()
            }
        }
        if (!matchesArtifact(artifact, part)) throwMigrationFailed()
        // If the rename fails but a matching target is already there, the leftover part is deleted
        // and the copy counts as done.
        val installed = part.renameTo(target)
        if (!installed) {
            if (!isInstalled(artifact, protectedRoot)) throwMigrationFailed()
            if (part.exists() && !part.delete()) throwMigrationFailed()
        }
        if (!isInstalled(artifact, protectedRoot)) throwMigrationFailed()
        // Opening for append writes nothing; it only lets the target be synced.
        java.io.FileOutputStream(target, true).use { it.fd.sync() }
    }

    /**
     * Both files are hashed again, so changes after the scan are caught.
     */
    private fun sameArtifact(first: Artifact, second: Artifact): Boolean =
        first.size == second.size &&
            first.hash == second.hash &&
            matchesArtifact(first, first.file) &&
            matchesArtifact(second, second.file)

    /**
     * A MigrationError from ensureInside, such as for a link or a path outside the root, means
     * "not installed" rather than an error.
     */
    private fun isInstalled(artifact: Artifact, protectedRoot: File): Boolean {
        val target = File(protectedRoot, artifact.relativeName.replace('/', File.separatorChar))
        try {
            ensureInside(protectedRoot, target, artifact.relativeName)
            if (target.isFile && matchesArtifact(artifact, target)) return true
        } catch (ignored: MigrationError) {
        }
        return false
    }

    /**
     * Example: "wasm-modules/X.wasm" gives "wasm-modules/.X.wasm.migration.part", and
     * "runtime.sqlcipher" gives ".runtime.sqlcipher.migration.part" in the root.
     */
    private fun partFileFor(artifact: Artifact, protectedRoot: File): File {
        val target = File(protectedRoot, artifact.relativeName.replace('/', File.separatorChar))
        val parent = target.parentFile ?: throwMigrationFailed()
        return File(parent, ".${target.name}.migration.part")
    }

    private fun cleanupPartFiles(artifacts: Collection<Artifact>, protectedRoot: File) {
        for (artifact in artifacts) {
            val part = partFileFor(artifact, protectedRoot)
            if (isSymbolicLink(part)) throwConflict()
            if (!part.exists()) continue
            ensureInside(protectedRoot, part, part.relativeTo(protectedRoot).invariantSeparatorsPath)
            if (!part.isFile || !part.delete()) throwMigrationFailed()
        }
    }

    /**
     * The backup is removed only while the manifest exists, so it is never deleted while it is the
     * only copy.
     */
    private fun deletePreviousBackup(manifestFile: File) {
        val rollbackBackup = File(
            manifestFile.parentFile,
            "..galnerio-runtime-migration-v1.previous",
        )
        if (manifestFile.exists() && rollbackBackup.exists() && !rollbackBackup.delete()) {
            throwMigrationFailed()
        }
    }

    private fun writeManifest(
        manifestFile: File,
        protectedRoot: File,
        files: Map<String, String>,
        transactionId: String,
    ) {
        if (isSymbolicLink(manifestFile)) throwConflict()
        // Lines are "version=1" followed by one "path=hash" per file, in map order.
        val payload = buildString {
            append("version=1\n")
            for ((path, hash) in files) append("$path=$hash\n")
        }
        // The pending name carries transactionId, so runs with different aliases write different
        // pending files.
        val pending = File(
            manifestFile.parentFile,
            "..galnerio-runtime-migration-v1-$transactionId.part",
        )
        if (pending.exists() && !pending.delete()) throwMigrationFailed()
        pending.outputStream().use { output ->
            output.write(payload.toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        // The pending copy is read back and must parse to exactly the given map before it replaces
        // anything.
        if (readManifest(pending, protectedRoot) != files) throwMigrationFailed()
        val rollbackBackup = File(
            manifestFile.parentFile,
            "..galnerio-runtime-migration-v1.previous",
        )
        if (isSymbolicLink(rollbackBackup)) throwConflict()
        if (manifestFile.exists()) {
            if (rollbackBackup.exists() && !rollbackBackup.delete()) {
                throwMigrationFailed()
            }
            // The current manifest becomes the rollback copy before the swap; migrate restores it
            // at startup if the swap never finished.
            if (!manifestFile.renameTo(rollbackBackup)) throwMigrationFailed()
        }
        if (!pending.renameTo(manifestFile)) {
            // On a failed swap the backup is put back if possible, then the failure is raised
            // anyway.
            if (!manifestFile.exists() && rollbackBackup.exists()) {
                rollbackBackup.renameTo(manifestFile)
            }
            throwMigrationFailed()
        }
        java.io.FileOutputStream(manifestFile, true).use { it.fd.sync() }
        if (readManifest(manifestFile, protectedRoot) != files) throwMigrationFailed()
        deletePreviousBackup(manifestFile)
    }

    private fun readManifest(
        manifestFile: File,
        protectedRoot: File,
    ): Map<String, String> {
        // The manifest must sit directly in the given root and must not be a link.
        ensureInside(protectedRoot, manifestFile, manifestFile.name)
        // Size must be 1 to 131_072 bytes (128 KiB), so an empty file is a conflict.
        if (!manifestFile.isFile || manifestFile.length() !in 1..131_072L) throwConflict()
        val lines = manifestFile.useLines { it.toList() }
        if (lines.first() != "version=1") throwConflict()
        // At most 10 + 512 + 1 = 523 lines: the version line plus one per top-level name and
        // module.
        if (lines.size > runtimeFileNames.size + 512 + 1) throwConflict()
        val result = mutableMapOf<String, String>()
        for (line in lines.drop(1).filter { it.isNotBlank() }) {
            val separator = line.indexOf('=')
            // A line with no '=' or with an empty path is rejected; blank lines were already
            // skipped.
            if (separator <= 0) throwConflict()
            val path = line.substring(0, separator)
            val hash = line.substring(separator + 1)
            val validPath =
                path in runtimeFileNames ||
                    (
                        path.startsWith("wasm-modules/") &&
                            wasmFilePattern.matches(path.removePrefix("wasm-modules/"))
                        )
            // put returning a previous value means a duplicate path, which is a conflict.
            if (!validPath || !hashPattern.matches(hash) || result.put(path, hash) != null) {
                throwConflict()
            }
        }
        return result
    }

    /**
     * Example: root "/p" and relativeName "wasm-modules/X.wasm" require the target to resolve to
     * exactly "/p/wasm-modules/X.wasm", and that path must also start with "/p/".
     */
    private fun ensureInside(root: File, target: File, relativeName: String) {
        if (isSymbolicLink(target)) throwConflict()
        val expected = File(root.canonicalFile, relativeName.replace('/', File.separatorChar)).absoluteFile
        if (!isSamePath(expected, target.canonicalFile)) throwConflict()
        val rootPath = root.canonicalFile.path.trimEnd(File.separatorChar) + File.separator
        if (!pathHasPrefix(target.canonicalFile.path, rootPath)) throwConflict()
    }

    /**
     * Case-insensitive on Windows-style paths, to agree with isSamePath.
     */
    private fun pathHasPrefix(path: String, prefix: String): Boolean =
        if (File.separatorChar == '\\') {
            path.lowercase().startsWith(prefix.lowercase())
        } else {
            path.startsWith(prefix)
        }

    private fun isSamePath(first: File, second: File): Boolean {
        val firstPath = first.canonicalFile.path
        val secondPath = second.canonicalFile.path
        return if (File.separatorChar == '\\') {
            firstPath.equals(secondPath, ignoreCase = true)
        } else {
            firstPath == secondPath
        }
    }

    private fun isSymbolicLink(file: File): Boolean {
        try {
            // java.nio.file is reached by reflection, so the check also runs where it is missing.
            val path = Class.forName("java.nio.file.Path")
            val value = File::class.java.getMethod("toPath").invoke(file)
            val files = Class.forName("java.nio.file.Files")
            return files.getMethod("isSymbolicLink", path).invoke(null, value) as Boolean
        } catch (ignored: Exception) {
            // Fall back to lstat on Android when java.nio.file is unavailable.
        }
        return try {
            val os = Class.forName("android.system.Os")
            val stat = os.getMethod("lstat", String::class.java).invoke(null, file.absolutePath)
            val mode = (stat.javaClass.getField("st_mode").get(stat) as Number).toInt()
            val constants = Class.forName("android.system.OsConstants")
            // S_IFMT masks the file-type bits of st_mode; the file is a link when those bits equal
            // S_IFLNK. If both lookups fail, the file is treated as not a link.
            mode and constants.getField("S_IFMT").getInt(null) ==
                constants.getField("S_IFLNK").getInt(null)
        } catch (ignored: Exception) {
            false
        }
    }

    private fun matchesArtifact(artifact: Artifact, file: File): Boolean =
        file.isFile && file.length() == artifact.size && sha256(file) == artifact.hash

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Zero-length reads are skipped; only a negative count ends the loop.
                if (read > 0) digest.update(buffer, 0, read)
            }
            // The buffer is zeroed after use so file contents do not stay in it.
            buffer.fill(0)
        }
        // Each byte is formatted as two lowercase hex digits, giving 64 characters that
        // hashPattern accepts.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Raised when storage is in a state the migration will not touch; it stops the run with no
     * attempt at repair.
     */
    private fun throwConflict(): Nothing =
        throw MigrationError("RUNTIME_STORAGE_CONFLICT", null)

    /**
     * Raised when a filesystem operation fails or a copy does not verify; rerunning migrate
     * retries from the saved state.
     */
    private fun throwMigrationFailed(): Nothing =
        throw MigrationError("RUNTIME_STORAGE_MIGRATION_FAILED", null)

    private data class Artifact(
        val relativeName: String,
        val file: File,
        val size: Long,
        val hash: String,
    ) {
        // Uses snake_case field names in its string form instead of the data-class default.
        override fun toString(): String =
            "Artifact(relative_name=$relativeName, file=$file, size=$size, hash=$hash)"
    }

    /**
     * The message is a fixed code string; every shown call passes a null cause.
     */
    class MigrationError(message: String, cause: Throwable?) : IllegalStateException(message, cause)
}
