/*
 * Immutable value pairing a share id with the list of legacy resources that belong to it, with
 * equality, hashing and text form over both fields.
 */
package share;

import java.util.List;
import java.util.Objects;

public final class LegacyMigrationBatch {
    public final String shareId;
    public final List<LegacyMigrationResource> resources;

    public LegacyMigrationBatch(
            String shareId,
            List<LegacyMigrationResource> resources
    ) {
        this.shareId = shareId;
        this.resources = resources;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The instanceof check also rejects null, so equals(null) returns false.
        if (!(other instanceof LegacyMigrationBatch)) {
            return false;
        }
        LegacyMigrationBatch that = (LegacyMigrationBatch) other;
        if (!Objects.equals(shareId, that.shareId)) {
            return false;
        }
        if (!Objects.equals(resources, that.resources)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The share id's hash is multiplied by 31 before the list's hash is added, so equal
        // batches hash alike and the two fields' contributions stay distinct.
        int hash = shareId.hashCode() * 31;
        return resources.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "LegacyMigrationBatch(share_id=" + shareId + ", resources=" + resources + ")";
    }
}
