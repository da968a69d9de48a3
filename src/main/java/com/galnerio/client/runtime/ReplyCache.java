/*
 * A LinkedHashMap of cached replies by key that evicts by recency. The typed lookups turn away
 * non-String keys and non-CachedReply values by returning false, null or the default without
 * touching the map. removeEldestEntry drops the least recently accessed entry after any insert
 * that pushes the size past 64.
 */
package com.galnerio.client.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

// Access-ordered cache that keeps at most 64 replies.
public final class ReplyCache extends LinkedHashMap<String, GalnerioNativeBridge.CachedReply> {
    public ReplyCache(int initialCapacity, float loadFactor, boolean accessOrder) {
        // The bridge passes 65 and 0.75, which gives a 128-slot table with a resize threshold of
        // 96, so a full cache never needs to grow.
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean containsKey(Object key) {
        if (!(key instanceof String)) {
            return false;
        }
        return super.containsKey(key);
    }

    @Override
    public final boolean containsValue(Object value) {
        if (!(value instanceof GalnerioNativeBridge.CachedReply)) {
            return false;
        }
        return super.containsValue(value);
    }

    @Override
    public final GalnerioNativeBridge.CachedReply get(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return super.get(key);
    }

    @Override
    public final GalnerioNativeBridge.CachedReply getOrDefault(Object key, GalnerioNativeBridge.CachedReply defaultValue) {
        if (!(key instanceof String)) {
            return defaultValue;
        }
        return super.getOrDefault(key, defaultValue);
    }

    @Override
    public final GalnerioNativeBridge.CachedReply remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return super.remove(key);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<String, GalnerioNativeBridge.CachedReply> eldest) {
        // This is checked after every put, so the 65th insert evicts one entry and keeps the size
        // at 64.
        return super.size() > 64;
    }

    @Override
    public final boolean remove(Object key, Object value) {
        if (!(key instanceof String)) {
            return false;
        }
        if (!(value instanceof GalnerioNativeBridge.CachedReply)) {
            return false;
        }
        return super.remove(key, value);
    }
}
