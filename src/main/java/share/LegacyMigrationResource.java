/*
 * Immutable value of five strings describing one legacy resource: a uri handle, an optional legacy
 * uri, an optional legacy handle, and source and target storage names. Equality compares all five
 * fields with null-aware checks. hashCode folds the fields in that same order, and toString prints
 * them under snake_case labels.
 */
package share;

import androidx.annotation.Nullable;

import java.util.Objects;

public final class LegacyMigrationResource {
    public final String uriHandle;
    /**
     * May be null; equals treats two nulls as equal, and hashCode counts a null here as 0.
     */
    public final @Nullable String legacyUri;
    public final @Nullable String legacyHandle;
    public final String legacyStorage;
    public final String targetStorage;

    public LegacyMigrationResource(
            String uriHandle,
            @Nullable String legacyUri,
            @Nullable String legacyHandle,
            String legacyStorage,
            String targetStorage
    ) {
        this.uriHandle = uriHandle;
        this.legacyUri = legacyUri;
        this.legacyHandle = legacyHandle;
        this.legacyStorage = legacyStorage;
        this.targetStorage = targetStorage;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LegacyMigrationResource)) {
            return false;
        }
        LegacyMigrationResource that = (LegacyMigrationResource) other;
        if (!Objects.equals(uriHandle, that.uriHandle)) {
            return false;
        }
        if (!Objects.equals(legacyUri, that.legacyUri)) {
            return false;
        }
        if (!Objects.equals(legacyHandle, that.legacyHandle)) {
            return false;
        }
        if (!Objects.equals(legacyStorage, that.legacyStorage)) {
            return false;
        }
        if (!Objects.equals(targetStorage, that.targetStorage)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step adds one field's hash and then multiplies by 31, so field order matters:
        // swapping the legacyStorage and targetStorage values generally yields a different hash.
        int hash = uriHandle.hashCode() * 31;
        hash = (hash + (legacyUri == null ? 0 : legacyUri.hashCode())) * 31;
        hash = (hash + (legacyHandle != null ? legacyHandle.hashCode() : 0)) * 31;
        int combined = (hash + legacyStorage.hashCode()) * 31;
        return targetStorage.hashCode() + combined;
    }

    @Override
    public final String toString() {
        return "LegacyMigrationResource(uri_handle=" + uriHandle + ", legacy_uri=" + legacyUri
                + ", legacy_handle=" + legacyHandle + ", legacy_storage=" + legacyStorage
                + ", target_storage=" + targetStorage + ")";
    }
}
