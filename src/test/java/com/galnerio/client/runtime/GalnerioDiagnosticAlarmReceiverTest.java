/*
 * Checks the receiver fired by the alarm diagnostic's AlarmManager alarm. The first test schedules
 * that alarm through the page's "run:diagnostics/alarm" task with a 1 s delay, fires the stored
 * PendingIntent directly, and inspects the notification that results. The second sends the
 * broadcast by hand with the notification permission denied and expects nothing to be posted. The
 * notification id is the request id's hashCode(), which ties each alarm to its own notification.
 */
package com.galnerio.client.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J15 (diagnostic alarm notification), fired by the alarm the page's alarm diagnostic schedules. */
@RunWith(RobolectricTestRunner.class)
public class GalnerioDiagnosticAlarmReceiverTest {

    @Test
    public void theFiredAlarmPostsAHighPriorityNotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, because without it the receiver posts nothing (see the second test).
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = StartExample.mainScreen();
        JSONObject scheduled = DiagnosticConnectTaskTest.run(main, "run:diagnostics/alarm", "alarm-1", new JSONObject().put("delay_ms", 1000));
        assertEquals("ok", scheduled.getString("status"));

        // Firing the scheduled operation directly stands in for the clock reaching the 1000 ms
        // delay; idling the main looper then runs the receiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification("alarm-1".hashCode());
        // Title and text are fixed strings, with the request id appended to the text.
        assertEquals("Galnerio Runtime Alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Offline alarm diagnostic fired: alarm-1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.CATEGORY_ALARM, notification.category);
        // FLAG_AUTO_CANCEL means tapping the notification also dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The alarm posts on its own channel, created with high importance.
        NotificationChannel channel = manager.getNotificationChannel("runtime_diagnostics_channel");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Tapping the notification opens MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void withoutTheNotificationPermissionNothingIsPosted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // An explicit intent reaches the receiver without any alarm being scheduled.
        app.sendBroadcast(new Intent(app, GalnerioDiagnosticAlarmReceiver.class).putExtra("request_id", "alarm-2"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(manager).getNotification("alarm-2".hashCode()));
        // size() of 0 shows that no notification was posted under any id.
        assertEquals(0, shadowOf(manager).size());
    }
}
