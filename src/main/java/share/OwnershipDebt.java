/*
 * Holds one immutable record of an ownership debt for a handle within a share: storage kind, an
 * error string, an attempt count and created and updated timestamps. Two records are equal when
 * all seven fields match.
 */
package share;

import java.util.Objects;

public final class OwnershipDebt {
    public final int attempts;
    public final long createdAt;
    public final String error;
    public final String handle;
    public final String shareId;
    public final String storage;
    public final long updatedAt;

    /**
     * Takes the int and two longs first, then handle, shareId, storage and error in that order.
     */
    public OwnershipDebt(int attempts, long createdAt, long updatedAt, String handle, String shareId, String storage, String error) {
        this.handle = handle;
        this.shareId = shareId;
        this.storage = storage;
        this.error = error;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.attempts = attempts;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OwnershipDebt)) {
            return false;
        }
        OwnershipDebt ownershipDebt = (OwnershipDebt) obj;
        if (!Objects.equals(this.handle, ownershipDebt.handle) || !Objects.equals(this.shareId, ownershipDebt.shareId) || !Objects.equals(this.storage, ownershipDebt.storage) || !Objects.equals(this.error, ownershipDebt.error) || this.createdAt != ownershipDebt.createdAt || this.updatedAt != ownershipDebt.updatedAt || this.attempts != ownershipDebt.attempts) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds handle, shareId, storage, error, createdAt, updatedAt and attempts with multiplier
        // 31. equals tolerates null strings through Objects.equals, but this call requires all
        // four strings to be non-null.
        return Integer.hashCode(this.attempts) + ((((((this.handle.hashCode() * 31 + this.shareId.hashCode()) * 31 + this.storage.hashCode()) * 31 + this.error.hashCode()) * 31 + Long.hashCode(this.createdAt)) * 31) + Long.hashCode(this.updatedAt)) * 31;
    }

    @Override
    public final String toString() {
        return "OwnershipDebt(handle=" + this.handle + ", share_id=" + this.shareId + ", storage=" + this.storage + ", error=" + this.error + ", created_at=" + this.createdAt + ", updated_at=" + this.updatedAt + ", attempts=" + this.attempts + ")";
    }
}
