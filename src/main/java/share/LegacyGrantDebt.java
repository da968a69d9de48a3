package share;

/**
 * Record of a legacy grant debt. Equality covers all seven fields, timestamps included, so two
 * records that differ only in updatedAt are unequal.
 */
public final class LegacyGrantDebt {
    public final long createdAt;
    public final int grantFlags;
    public final String legacyHandle;
    public final String shareId;
    public final String sourceFingerprint;
    public final long updatedAt;
    public final String uriEncrypted;

    /**
     * Arguments take the numbers first, then four Strings in this order. Swapping any two Strings
     * still compiles, so call sites must keep the order.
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
        if (!i2.f_2.a(this.shareId, legacyGrantDebt.shareId) || !i2.f_2.a(this.sourceFingerprint, legacyGrantDebt.sourceFingerprint) || !i2.f_2.a(this.legacyHandle, legacyGrantDebt.legacyHandle) || !i2.f_2.a(this.uriEncrypted, legacyGrantDebt.uriEncrypted) || this.grantFlags != legacyGrantDebt.grantFlags || this.createdAt != legacyGrantDebt.createdAt || this.updatedAt != legacyGrantDebt.updatedAt) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // shareId must be non-null or this throws. legacyHandle and uriEncrypted may be null and
        // then contribute 0.
        int hash = B.a_2.h(this.sourceFingerprint, this.shareId.hashCode() * 31, 31);
        String handle = this.legacyHandle;
        int withHandle = (hash + (handle == null ? 0 : handle.hashCode())) * 31;
        String encrypted = this.uriEncrypted;
        return Long.hashCode(this.updatedAt) + B.a_2.g(B.a_2.f(this.grantFlags, (withHandle + (encrypted != null ? encrypted.hashCode() : 0)) * 31, 31), 31, this.createdAt);
    }

    @Override
    public final String toString() {
        return "LegacyGrantDebt(share_id=" + this.shareId + ", source_fingerprint=" + this.sourceFingerprint + ", legacy_handle=" + this.legacyHandle + ", uri_encrypted=" + this.uriEncrypted + ", grant_flags=" + this.grantFlags + ", created_at=" + this.createdAt + ", updated_at=" + this.updatedAt + ")";
    }
}
