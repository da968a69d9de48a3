/*
 * Immutable pair of an optional display name and an optional byte size, with null-aware equality,
 * hashing and text form.
 */
package share;

import java.util.Objects;

public final class UriMetadata {
    public final String displayName;
    /**
     * Boxed, so a missing size can be null, which is distinct from a size of 0.
     */
    public final Long sizeBytes;

    public UriMetadata(String displayName, Long sizeBytes) {
        this.displayName = displayName;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UriMetadata)) {
            return false;
        }
        UriMetadata that = (UriMetadata) other;
        if (!Objects.equals(displayName, that.displayName)) {
            return false;
        }
        if (!Objects.equals(sizeBytes, that.sizeBytes)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Null fields count as 0: a null name with size 5L gives 0 * 31 + Long.hashCode(5) = 5.
        int hash = (displayName == null ? 0 : displayName.hashCode()) * 31;
        return hash + (sizeBytes != null ? sizeBytes.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "UriMetadata(display_name=" + displayName + ", size_bytes=" + sizeBytes + ")";
    }
}
