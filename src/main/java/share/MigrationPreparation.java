/*
 * Pairs a state string with a recorded size in bytes, compared by value.
 */
package share;

import java.util.Objects;

public final class MigrationPreparation {
    public final String state;
    public final long recordedSizeBytes;

    /**
     * The constructor takes the size first, though state is declared first.
     */
    public MigrationPreparation(long recordedSizeBytes, String state) {
        this.state = state;
        this.recordedSizeBytes = recordedSizeBytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MigrationPreparation)) {
            return false;
        }
        MigrationPreparation migrationPreparation = (MigrationPreparation) obj;
        if (!Objects.equals(this.state, migrationPreparation.state) || this.recordedSizeBytes != migrationPreparation.recordedSizeBytes) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds state, then size, with multiplier 31, matching the two fields equals checks; state
        // must be non-null.
        return Long.hashCode(this.recordedSizeBytes) + (this.state.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "MigrationPreparation(state=" + this.state + ", recorded_size_bytes=" + this.recordedSizeBytes + ")";
    }
}
