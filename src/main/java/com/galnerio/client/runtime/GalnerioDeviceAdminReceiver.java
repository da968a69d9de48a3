/*
 * Device admin receiver with no overrides, so every admin event gets DeviceAdminReceiver's default
 * handling.
 */
package com.galnerio.client.runtime;

import android.app.admin.DeviceAdminReceiver;

public final class GalnerioDeviceAdminReceiver extends DeviceAdminReceiver {
}
