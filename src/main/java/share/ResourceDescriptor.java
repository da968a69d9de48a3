/*
 * Pairs a share resource's uri handle with its storage kind. parseShare builds one for each
 * resources entry after validating both values.
 */
package share;

import java.util.Objects;

public final class ResourceDescriptor {
    public final String uriHandle;
    public final String storage;

    public ResourceDescriptor(String uriHandle, String storage) {
        this.uriHandle = uriHandle;
        this.storage = storage;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceDescriptor)) {
            return false;
        }
        ResourceDescriptor resourceDescriptor = (ResourceDescriptor) obj;
        if (!Objects.equals(this.uriHandle, resourceDescriptor.uriHandle) || !Objects.equals(this.storage, resourceDescriptor.storage)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is uriHandle's hash times 31 plus storage's hash, so both fields must be
        // non-null.
        return this.storage.hashCode() + (this.uriHandle.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "ResourceDescriptor(uri_handle=" + this.uriHandle + ", storage=" + this.storage + ")";
    }
}
