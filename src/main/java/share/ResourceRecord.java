/*
 * Value type for one share-resource row. It has twelve final fields set by the constructor, and
 * copy is the only way to derive a changed row. copy always builds a new record, so an update
 * never alters a row that other code still holds. Fields outside the five replaceable ones are
 * always taken from the original.
 */
package share;

/**
 * One row of the share-resource ledger ("resource:" + handle), as MigrationTracker serializes it.
 * Immutable; a changed row is made with copy.
 */
public final class ResourceRecord {
    public final String handle;
    public final String shareId;
    public final String storage;
    public final String state;
    public final String uriEncrypted;
    public final int grantFlags;
    public final long reservedBytes;
    public final String sourceFingerprint;
    public final long createdAt;
    public final long updatedAt;
    public final int cleanupAttempts;
    public final String lastError;

    public ResourceRecord(String handle, String shareId, String storage, String state, String uriEncrypted, int grantFlags, long reservedBytes, String sourceFingerprint, long createdAt, long updatedAt, int cleanupAttempts, String lastError) {
        this.handle = handle;
        this.shareId = shareId;
        this.storage = storage;
        this.state = state;
        this.uriEncrypted = uriEncrypted;
        this.grantFlags = grantFlags;
        this.reservedBytes = reservedBytes;
        this.sourceFingerprint = sourceFingerprint;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.cleanupAttempts = cleanupAttempts;
        this.lastError = lastError;
    }

    /**
     * Copy of record with some fields replaced. Bit i of keep stands for the i-th constructor
     * argument (0 handle ... 11 lastError): a set bit keeps record's own value, a clear bit takes
     * the argument given here. Only state (bit 3), reservedBytes (6), updatedAt (9),
     * cleanupAttempts (10) and lastError (11) can be replaced.
     */
    public static ResourceRecord copy(ResourceRecord record, String state, long reservedBytes, long updatedAt, int cleanupAttempts, String lastError, int keep) {
        // Example: keep = (1 << 3) | (1 << 6) = 72 keeps state and reservedBytes and takes the
        // given updatedAt, cleanupAttempts and lastError. keep = 0 replaces all five, and bits for
        // the other fields have no effect.
        return new ResourceRecord(
                record.handle,
                record.shareId,
                record.storage,
                (keep & (1 << 3)) != 0 ? record.state : state,
                record.uriEncrypted,
                record.grantFlags,
                (keep & (1 << 6)) != 0 ? record.reservedBytes : reservedBytes,
                record.sourceFingerprint,
                record.createdAt,
                (keep & (1 << 9)) != 0 ? record.updatedAt : updatedAt,
                (keep & (1 << 10)) != 0 ? record.cleanupAttempts : cleanupAttempts,
                (keep & (1 << 11)) != 0 ? record.lastError : lastError);
    }
}
