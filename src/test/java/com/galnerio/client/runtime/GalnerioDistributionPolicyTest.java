/*
 * Checks the distribution policy that gates sensitive permissions by channel. Under the test
 * manifest's package the policy resolves to the "sovereign" channel with a valid identity,
 * allowing only listed keys such as all_files and device_admin_lock. The second test calls
 * isPermitted directly with hand-built Decisions to show that an invalid identity, an unknown
 * channel or the play channel each deny all_files.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The policy reads only the package name: a plain Application carries the manifest's package.
@Config(application = Application.class)
public class GalnerioDistributionPolicyTest {

    @Test
    public void theSovereignPackageGrantsOnlyItsListedPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        GalnerioDistributionPolicy.Decision decision = GalnerioDistributionPolicy.resolveDecision(context);
        assertEquals("sovereign", decision.effectiveChannel);
        assertTrue(decision.identityValid);
        // The allowed set is a fixed list: camera is refused even for sovereign.
        assertTrue(GalnerioDistributionPolicy.isAllowed(context, "all_files"));
        assertTrue(GalnerioDistributionPolicy.isAllowed(context, "device_admin_lock"));
        assertFalse(GalnerioDistributionPolicy.isAllowed(context, "camera"));
        // hasManageStoragePermission follows the all_files grant for this package.
        assertTrue(GalnerioDistributionPolicy.hasManageStoragePermission(context));
    }

    @Test
    public void anInvalidIdentityOrUnknownChannelDeniesEverything() {
        // Same sovereign channel, but with the identity flag false, all_files is denied.
        assertFalse(GalnerioDistributionPolicy.isPermitted(
                new GalnerioDistributionPolicy.Decision("other.app", "sovereign", false, false, "x"), "all_files"));
        assertFalse(GalnerioDistributionPolicy.isPermitted(
                new GalnerioDistributionPolicy.Decision("other.app", "unknown", true, false, "x"), "all_files"));
        // A valid identity on the play channel still does not grant all_files.
        assertFalse(GalnerioDistributionPolicy.isPermitted(
                new GalnerioDistributionPolicy.Decision("other.app", "play", true, false, "x"), "all_files"));
    }
}
