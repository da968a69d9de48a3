/*
 * Static helpers that build notification channels, companion-device association and Bluetooth
 * filter builders, and set a configuration's color mode, so callers get these platform objects
 * from one place. Each fixed channel factory hard-codes an id, a visible name and an importance,
 * and the id is the key later notifications must name.
 */
package com.galnerio.client.runtime;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.content.res.Configuration;

public abstract class AndroidObjects {
    public static NotificationChannel createOutputChannel() {
        // Uses default importance, the same level createChannel uses.
        return new NotificationChannel("runtime_output_message_channel", "Galnerio Output Message", NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * The id and name come straight from the caller without checks, so an empty or repeated id
     * reaches the platform unchanged.
     */
    public static NotificationChannel createChannel(String id, String name) {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static AssociationRequest.Builder newAssociationRequestBuilder() {
        return new AssociationRequest.Builder();
    }

    public static BluetoothDeviceFilter.Builder newBluetoothDeviceFilterBuilder() {
        return new BluetoothDeviceFilter.Builder();
    }

    public static void enableChannelLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    /**
     * Writes the public colorMode field directly with no validation, so the caller must pass
     * Configuration color-mode flag values.
     */
    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    public static NotificationChannel createDiagnosticsChannel() {
        // High importance, the only factory here above default.
        return new NotificationChannel("runtime_diagnostics_channel", "Galnerio Runtime Diagnostics", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void hideChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * This factory and the three after it all use low importance.
     */
    public static NotificationChannel createContextCaptureChannel() {
        return new NotificationChannel("djow_context_capture_channel", "Captura de contexto Galnerio", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createOverlayChannel() {
        return new NotificationChannel("djow_overlay_channel", "Galnerio Djow", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createSummonChannel() {
        return new NotificationChannel("djow_summon_channel", "Djow Summon", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createTamaigotChannel() {
        return new NotificationChannel("tamaigot_overlay_channel", "Tamaigot", NotificationManager.IMPORTANCE_LOW);
    }
}
