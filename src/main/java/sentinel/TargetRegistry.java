package sentinel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide target state kept in four synchronized sets. hasTargets caches whether any of the
 * sets is non-empty.
 */
public abstract class TargetRegistry {
    public static final Set activeTargets = Collections.synchronizedSet(new LinkedHashSet<String>());
    public static final Set startingTargets = Collections.synchronizedSet(new LinkedHashSet<String>());
    public static final Set cleanupTargets = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * No setter here updates this set. After changing it directly, call refreshHasTargets, or
     * hasTargets goes stale.
     */
    public static final Set cleanupSessions = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static volatile boolean hasTargets = false;
    public static volatile String lastTarget = null;

    /**
     * A target is never both starting and active: marking one state removes it from the other.
     * Cleanup state is independent of both.
     */
    public static void setTargetActive(String target, boolean isActive) {
        i2.f_2.e("target", target);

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
        i2.f_2.e("target", target);

        Set set = startingTargets;
        if (isStarting) {
            activeTargets.remove(target);
            set.add(target);
        } else {
            set.remove(target);
        }

        refreshHasTargets();
    }

    public static void setTargetCleanup(String target, boolean isCleanup) {
        i2.f_2.e("target", target);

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
        i2.f_2.d("active_targets", set);
        // Copying holds the set's monitor, as iterating a synchronizedSet requires.
        synchronized (set) {
            return V1.k_2.U(V1.k_2.Y(set));
        }
    }

    public static List getStartingTargets() {
        Set set = startingTargets;
        i2.f_2.d("starting_targets", set);
        synchronized (set) {
            return V1.k_2.U(V1.k_2.Y(set));
        }
    }

    public static List getCleanupTargets() {
        Set set = cleanupTargets;
        i2.f_2.d("cleanup_targets", set);
        synchronized (set) {
            return V1.k_2.U(V1.k_2.Y(set));
        }
    }

    /**
     * Reads each set without a common lock, so hasTargets can briefly lag changes made at the same
     * time.
     */
    public static void refreshHasTargets() {
        boolean computed;
        Collection collection = activeTargets;
        i2.f_2.d("active_targets", collection);

        if (!collection.isEmpty()) {
            computed = true;
        } else {
            Collection starting = startingTargets;
            i2.f_2.d("starting_targets", starting);
            if (!starting.isEmpty()) {
                computed = true;
            } else {
                Collection cleanup = cleanupTargets;
                i2.f_2.d("cleanup_targets", cleanup);
                if (!cleanup.isEmpty()) {
                    computed = true;
                } else {
                    Collection cleanupSessionsCollection = cleanupSessions;
                    i2.f_2.d("cleanup_sessions", cleanupSessionsCollection);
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
