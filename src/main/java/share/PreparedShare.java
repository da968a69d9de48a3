/*
 * Immutable pairing of an event id with the serialized JSON payload built for it, compared, hashed
 * and printed by both fields.
 */
package share;

import java.util.Objects;

public final class PreparedShare {
    public final String eventId;
    public final String payloadJson;

    public PreparedShare(String eventId, String payloadJson) {
        this.eventId = eventId;
        this.payloadJson = payloadJson;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreparedShare)) {
            return false;
        }
        PreparedShare that = (PreparedShare) other;
        if (!Objects.equals(eventId, that.eventId)) {
            return false;
        }
        if (!Objects.equals(payloadJson, that.payloadJson)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The event id's hash times 31 plus the payload's hash, so the same id with a different
        // payload generally hashes differently.
        int hash = eventId.hashCode() * 31;
        return payloadJson.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "PreparedShare(event_id=" + eventId + ", payload_json=" + payloadJson + ")";
    }
}
