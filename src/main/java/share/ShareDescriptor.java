/*
 * Plain holder for one share's id, status and resource list. The constructor stores the list
 * reference as given, with no copy or check.
 */
package share;

import java.util.List;

/**
 * One share as the native side describes it: its id, its status (pending, cleanup_pending or
 * quarantined) and the resources it claims.
 */
public final class ShareDescriptor {
    public final String shareId;
    public final String status;
    public final List<ResourceDescriptor> resources;

    public ShareDescriptor(String shareId, String status, List<ResourceDescriptor> resources) {
        this.shareId = shareId;
        this.status = status;
        this.resources = resources;
    }
}
