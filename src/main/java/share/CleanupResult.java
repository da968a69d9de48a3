package share;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;

/**
 * Outcome of a cleanup run. Equality and hashing cover both the flag and the error list, and the
 * list is stored as given.
 */
public final class CleanupResult {
    public final boolean complete;
    public final List<String> errors;

    public CleanupResult(boolean complete, List<String> errors) {
        this.complete = complete;
        this.errors = errors;
    }

    // Null when cleanup completed, otherwise the distinct errors joined with "|".
    public final String errorSummary() {
        if (this.complete) {
            return null;
        }
        return String.join("|", CollectionsKt.distinct(this.errors));
    }

    // Null when cleanup completed, otherwise the first error: the single error code that the
    // share JNI callbacks in GalnerioKeyStore hand back to the native caller.
    public final String errorCode() {
        if (this.complete) {
            return null;
        }
        return this.errors.isEmpty() ? errorSummary() : this.errors.get(0);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CleanupResult)) {
            return false;
        }
        CleanupResult cleanupResult = (CleanupResult) obj;
        if (this.complete != cleanupResult.complete) {
            return false;
        }
        return Objects.equals(this.errors, cleanupResult.errors);
    }

    @Override
    public final int hashCode() {
        // Consistent with equals: 31 times the flag's hash plus the list's hash.
        return this.errors.hashCode() + (Boolean.hashCode(this.complete) * 31);
    }

    @Override
    public final String toString() {
        return "CleanupResult(complete=" + this.complete + ", errors=" + this.errors + ")";
    }
}
