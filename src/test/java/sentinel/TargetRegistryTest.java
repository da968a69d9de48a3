/*
 * Checks TargetRegistry's bookkeeping through one scripted sequence. A name is in at most one of
 * the starting and active lists, and moving it into one removes it from the other. hasTargets must
 * be true exactly while any of the active, starting, cleanup-target or cleanup-session collections
 * is non-empty.
 */
package sentinel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TargetRegistryTest {

    @Test
    public void aTargetIsStartingOrActiveNotBothAndHasTargetsFollowsEverySet() {
        // The registry's collections are static and shared across tests, so all four are emptied
        // and hasTargets refreshed before anything relies on a blank start.
        TargetRegistry.activeTargets.clear();
        TargetRegistry.startingTargets.clear();
        TargetRegistry.cleanupTargets.clear();
        TargetRegistry.cleanupSessions.clear();
        TargetRegistry.refreshHasTargets();
        assertFalse(TargetRegistry.hasTargets);

        TargetRegistry.setTargetStarting("camera", true);
        TargetRegistry.setTargetActive("gyro", true);
        assertTrue(TargetRegistry.hasTargets);
        TargetRegistry.setTargetActive("camera", true);
        // The list keeps insertion order: gyro became active before camera. Activating camera also
        // dropped it from the starting list.
        assertEquals(Arrays.asList("gyro", "camera"), TargetRegistry.getActiveTargets());
        assertEquals(Collections.emptyList(), TargetRegistry.getStartingTargets());
        TargetRegistry.setTargetStarting("gyro", true);
        assertEquals(Arrays.asList("camera"), TargetRegistry.getActiveTargets());
        assertEquals(Arrays.asList("gyro"), TargetRegistry.getStartingTargets());

        TargetRegistry.setTargetCleanup("camera", true);
        TargetRegistry.setTargetActive("camera", false);
        TargetRegistry.setTargetStarting("gyro", false);
        assertEquals(Arrays.asList("camera"), TargetRegistry.getCleanupTargets());
        assertTrue(TargetRegistry.hasTargets);
        TargetRegistry.setTargetCleanup("camera", false);
        assertFalse(TargetRegistry.hasTargets);

        // cleanupSessions is changed directly rather than through a setter, so refreshHasTargets
        // has to be called by hand for hasTargets to notice.
        TargetRegistry.cleanupSessions.add("service_1");
        TargetRegistry.refreshHasTargets();
        assertTrue(TargetRegistry.hasTargets);
        TargetRegistry.cleanupSessions.clear();
        TargetRegistry.refreshHasTargets();
        assertFalse(TargetRegistry.hasTargets);
    }
}
