/*
 * Holds one immutable record of a legacy grant tied to a share: share id, source fingerprint,
 * optional legacy handle, optional encrypted uri, grant flags and two timestamps. Two records are
 * equal only when all seven fields match.
 */
package share;

import java.util.Objects;

public final class LegacyGrantDebt {
    public final long createdAt;
    public final int grantFlags;
    public final String legacyHandle;
    public final String shareId;
    public final String sourceFingerprint;
    public final long updatedAt;
    public final String uriEncrypted;

    /**
     * The parameter order differs from the field order: grantFlags and the two longs come first,
     * then shareId, sourceFingerprint, legacyHandle and uriEncrypted.
     */
    public LegacyGrantDebt(int grantFlags, long createdAt, long updatedAt, String shareId, String sourceFingerprint, String legacyHandle, String uriEncrypted) {
        this.shareId = shareId;
        this.sourceFingerprint = sourceFingerprint;
        this.legacyHandle = legacyHandle;
        this.uriEncrypted = uriEncrypted;
        this.grantFlags = grantFlags;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LegacyGrantDebt)) {
            return false;
        }
        LegacyGrantDebt legacyGrantDebt = (LegacyGrantDebt) obj;
        if (!Objects.equals(this.shareId, legacyGrantDebt.shareId) || !Objects.equals(this.sourceFingerprint, legacyGrantDebt.sourceFingerprint) || !Objects.equals(this.legacyHandle, legacyGrantDebt.legacyHandle) || !Objects.equals(this.uriEncrypted, legacyGrantDebt.uriEncrypted) || this.grantFlags != legacyGrantDebt.grantFlags || this.createdAt != legacyGrantDebt.createdAt || this.updatedAt != legacyGrantDebt.updatedAt) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the same seven fields that equals compares, using multiplier 31. shareId and
        // sourceFingerprint must be non-null here, while a null legacyHandle or uriEncrypted
        // counts as 0.
        int hash = (this.shareId.hashCode() * 31 + this.sourceFingerprint.hashCode()) * 31;
        String handle = this.legacyHandle;
        int withHandle = (hash + (handle == null ? 0 : handle.hashCode())) * 31;
        String encrypted = this.uriEncrypted;
        return Long.hashCode(this.updatedAt) + ((((withHandle + (encrypted != null ? encrypted.hashCode() : 0)) * 31 + Integer.hashCode(this.grantFlags)) * 31) + Long.hashCode(this.createdAt)) * 31;
    }

    @Override
    public final String toString() {
        // Labels each field with its snake_case name and prints every stored value as is,
        // uriEncrypted included.
        return "LegacyGrantDebt(share_id=" + this.shareId + ", source_fingerprint=" + this.sourceFingerprint + ", legacy_handle=" + this.legacyHandle + ", uri_encrypted=" + this.uriEncrypted + ", grant_flags=" + this.grantFlags + ", created_at=" + this.createdAt + ", updated_at=" + this.updatedAt + ")";
    }
}
