package share;

import java.util.List;

/**
 * Outcome of a cleanup run. Equality and hashing cover both the flag and the error list, and the
 * list is stored as given.
 */
public final class CleanupResult {
    public final boolean complete;
    public final List errors;

    public CleanupResult(boolean complete, List errors) {
        this.complete = complete;
        this.errors = errors;
    }

    // Null when cleanup completed, otherwise the distinct errors joined with "|".
    public final String errorSummary() {
        if (this.complete) {
            return null;
        }
        return V1.k_2.Q(V1.k_2.J(this.errors), "|", null, null, null, 62);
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
        return i2.f_2.a(this.errors, cleanupResult.errors);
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
