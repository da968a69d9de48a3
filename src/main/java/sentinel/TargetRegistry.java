/*
 * Tracks target names across starting, active and cleanup sets plus a set of cleanup sessions, all
 * static synchronized sets that keep insertion order. Setters move a name between sets and then
 * recompute hasTargets, a volatile flag that is true while any of the four sets is non-empty, and
 * getters return snapshot copies. Marking a name active removes it from starting and the reverse,
 * while cleanup membership is independent.
 */
package sentinel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class TargetRegistry {
    public static final Set activeTargets = Collections.synchronizedSet(new LinkedHashSet<String>());
    public static final Set startingTargets = Collections.synchronizedSet(new LinkedHashSet<String>());
    public static final Set cleanupTargets = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * No method here adds to or removes from this set; it only feeds refreshHasTargets.
     */
    public static final Set cleanupSessions = Collections.synchronizedSet(new LinkedHashSet<String>());

    /**
     * Volatile, so readers on other threads see the latest computed value without locking.
     */
    public static volatile boolean hasTargets = false;
    public static volatile String lastTarget = null;

    /**
     * Enabling a target moves it out of startingTargets; disabling only drops it from
     * activeTargets.
     */
    public static void setTargetActive(String target, boolean isActive) {
        Set set = activeTargets;
        if (isActive) {
            startingTargets.remove(target);
            set.add(target);
        } else {
            set.remove(target);
        }

        refreshHasTargets();
    }

    public static void setTargetStarting(String target, boolean isStarting) {
        Set set = startingTargets;
        if (isStarting) {
            activeTargets.remove(target);
            set.add(target);
        } else {
            set.remove(target);
        }

        refreshHasTargets();
    }

    /**
     * Unlike the other two setters, this one leaves active and starting membership unchanged.
     */
    public static void setTargetCleanup(String target, boolean isCleanup) {
        Set set = cleanupTargets;
        if (isCleanup) {
            set.add(target);
        } else {
            set.remove(target);
        }

        refreshHasTargets();
    }

    public static List getActiveTargets() {
        Set set = activeTargets;
        // Iterating a synchronizedSet needs its own monitor, so the copy is made under it and
        // callers get a snapshot they can iterate freely.
        synchronized (set) {
            return new ArrayList<String>(set);
        }
    }

    public static List getStartingTargets() {
        Set set = startingTargets;
        synchronized (set) {
            return new ArrayList<String>(set);
        }
    }

    public static List getCleanupTargets() {
        Set set = cleanupTargets;
        synchronized (set) {
            return new ArrayList<String>(set);
        }
    }

    /**
     * Sets hasTargets to whether any set is non-empty, checking active, starting, cleanup and then
     * sessions, and stopping at the first hit; one cleanup target and nothing else gives true.
     */
    public static void refreshHasTargets() {
        boolean computed;
        Collection collection = activeTargets;

        if (!collection.isEmpty()) {
            computed = true;
        } else {
            Collection starting = startingTargets;
            if (!starting.isEmpty()) {
                computed = true;
            } else {
                Collection cleanup = cleanupTargets;
                if (!cleanup.isEmpty()) {
                    computed = true;
                } else {
                    Collection cleanupSessionsCollection = cleanupSessions;
                    if (!cleanupSessionsCollection.isEmpty()) {
                        computed = true;
                    } else {
                        computed = false;
                    }
                }
            }
        }
        hasTargets = computed;
    }
}
