/*
 * Posts a high-priority, auto-cancelling notification when the broadcast arrives. It names the
 * intent's request_id or a default, and opens MainActivity when tapped.
 */
package com.galnerio.client.runtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galnerio.client.R;

public final class GalnerioDiagnosticAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // On API 33 and later, POST_NOTIFICATIONS must be granted (the check returns 0 only then);
        // otherwise the alarm is dropped silently.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != 0) {
            return;
        }
        // Notification channels exist from API 26. Registering the same channel again on every
        // alarm leaves the existing one in place.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager systemService = context.getSystemService(NotificationManager.class);
            systemService.createNotificationChannel(AndroidObjects.createDiagnosticsChannel());
        }
        Intent launchIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm share and refresh a single
        // PendingIntent.
        PendingIntent activity = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String stringExtra = intent != null ? intent.getStringExtra("request_id") : null;
        if (stringExtra == null) {
            stringExtra = "diagnostic_alarm";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "runtime_diagnostics_channel");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle("Galnerio Runtime Alarm");
        builder.setContentText("Offline alarm diagnostic fired: ".concat(stringExtra));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory("alarm");
        builder.setContentIntent(activity);
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        // The notification id is the request id's hash, so a repeated request id replaces its
        // earlier notification. Alarms without a request id all share the id of
        // "diagnostic_alarm".
        context.getSystemService(NotificationManager.class).notify(stringExtra.hashCode(), notification);
    }
}
