/*
 * Resolves the app's receivers for the device-admin-enabled action, with meta-data, and expects
 * exactly one: the admin receiver, guarded by BIND_DEVICE_ADMIN. It then builds a DeviceAdminInfo
 * from that entry, which parses the policy file named in the meta-data, and checks that the
 * force-lock policy is declared.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J16 (device admin for the screen lock). The receiver has no code of its own; what the system
 * reads from it is its manifest entry and its policy file, so that is what is checked.
 */
@RunWith(RobolectricTestRunner.class)
public class GalnerioDeviceAdminReceiverTest {

    @Test
    public void theAdminReceiverIsDeclaredForTheForceLockPolicy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> admins = app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(1, admins.size());
        ResolveInfo admin = admins.get(0);
        assertEquals(GalnerioDeviceAdminReceiver.class.getName(), admin.activityInfo.name);
        // Requiring BIND_DEVICE_ADMIN means only a sender holding that permission, in practice the
        // system, can deliver admin broadcasts to the receiver.
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, admin.activityInfo.permission);

        // The constructor parses the policy XML and throws if it is missing or malformed, which is
        // why the test declares throws Exception.
        DeviceAdminInfo info = new DeviceAdminInfo(app, admin);
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
        assertEquals(GalnerioDeviceAdminReceiver.class.getName(), info.getComponent().getClassName());
    }
}
