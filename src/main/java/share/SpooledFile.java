/*
 * Immutable value pairing a handle string with a byte size, compared and hashed on both fields
 * together.
 */
package share;

import java.util.Objects;

/**
 * A spooled file identified by its handle, together with its size in bytes.
 */
public final class SpooledFile {
    public final String handle;
    public final long sizeBytes;

    /**
     * Arguments come size first, then handle, the reverse of the field order, e.g. new
     * SpooledFile(1024, "a").
     */
    public SpooledFile(long sizeBytes, String handle) {
        this.handle = handle;
        this.sizeBytes = sizeBytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpooledFile)) {
            return false;
        }
        SpooledFile other = (SpooledFile) o;
        if (!Objects.equals(handle, other.handle)) {
            return false;
        }
        return sizeBytes == other.sizeBytes;
    }

    @Override
    public int hashCode() {
        // The handle hash is scaled by 31 before the size hash is added, so both fields that
        // equals compares feed the result.
        int result = handle.hashCode() * 31;
        return Long.hashCode(sizeBytes) + result;
    }

    @Override
    public String toString() {
        return "SpooledFile(handle=" + handle + ", size_bytes=" + sizeBytes + ")";
    }
}
