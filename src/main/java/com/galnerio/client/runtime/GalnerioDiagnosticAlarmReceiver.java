package com.galnerio.client.runtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import compat.ChannelSetup;

public final class GalnerioDiagnosticAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // From API 33 on, the notification permission is checked first. Without it the alarm is
        // dropped without posting anything.
        if (Build.VERSION.SDK_INT >= 33 && C0.M_2.g(context, "android.permission.POST_NOTIFICATIONS") != 0) {
            return;
        }
        // Channels exist only from API 26. The channel is created before notify so the post has a
        // channel to go to.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager systemService = context.getSystemService(NotificationManager.class);
            ChannelSetup.prepare();
            systemService.createNotificationChannel(AndroidObjects.copy());
        }
        Intent launchIntent = new Intent(context, MainActivity.class);
        PendingIntent activity = PendingIntent.getActivity(context, 0, launchIntent, 201326592);
        // A null intent or a missing extra falls back to "diagnostic_alarm", which also feeds the
        // notification id.
        String stringExtra = intent != null ? intent.getStringExtra("request_id") : null;
        if (stringExtra == null) {
            stringExtra = "diagnostic_alarm";
        }
        A.p_2 builder = new A.p_2(context, "runtime_diagnostics_channel");
        builder.q.icon = 2131165329;
        builder.e = A.p_2.b("Galnerio Runtime Alarm");
        builder.f = A.p_2.b("Offline alarm diagnostic fired: ".concat(stringExtra));
        builder.i = 1;
        builder.l = "alarm";
        builder.g = activity;
        builder.c(16);
        Notification notification = builder.a();
        // The id is the request id's hash code, so a repeat of the same request id replaces its
        // notification instead of adding another.
        context.getSystemService(NotificationManager.class).notify(stringExtra.hashCode(), notification);
    }
}
