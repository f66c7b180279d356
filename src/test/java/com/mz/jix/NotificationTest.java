/*
 * Tests local notifications and push messages. A note posted through LocalNotificationManager
 * becomes an alarm in the shadow AlarmManager. The fire helper then replays that alarm's saved
 * broadcast through LocalNotificationPublisher, so the Notification it shows can be inspected. A
 * tap is simulated by restarting the host with the content intent's extras and reading the
 * PushServiceReceivedRemoteNote note recorded on Engine. The push test drives FcmMessagingService
 * directly and checks, through the package manager, which receiver the app declares for FCM's
 * RECEIVE broadcast.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceIdReceiver;
import com.google.firebase.messaging.RemoteMessage;
import com.mz.ixnative.Engine;
import com.mz.jix.report.JavaErrorReporter;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/** Local notifications and push. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Casts the system alarm service so that its Robolectric shadow can list the alarms the code
     * under test scheduled.
     */
    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the alarm as the system would and returns the notification it shows. */
    private static Notification fire(Context context, ShadowAlarmManager.ScheduledAlarm alarm) {
        // The alarm's PendingIntent keeps the broadcast it wraps, and handing that broadcast to a
        // new publisher stands in for the system delivering it at trigger time.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        new LocalNotificationPublisher().onReceive(context, broadcast);
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Takes the last notification in the shadow's list as the one this fire produced; if
        // nothing was shown, get throws with index -1.
        return shown.get(shown.size() - 1);
    }

    /**
     * Checks the whole path of one note: the alarm's time and window, the channel, the title, and
     * the extras a tap brings back.
     */
    @Test
    public void postedNotificationIsShownAtItsTimeAndTapOpensTheGame() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        Context app = activity.getApplicationContext();
        HashMap<String, Object> note = new HashMap<>();
        note.put("id", "5");
        note.put("title", "Raid");
        note.put("body", "Your fleet is back");
        // "when" is given in seconds: 60 must land the alarm between before + 60000 ms and the
        // clock after posting + 60000 ms, so if before is 1000, the trigger is at least 61000.
        note.put("when", 60);
        note.put("sound", "");
        // This note is marked critical and its alarm is expected to have a zero window, while the
        // unmarked note in generatedIdsWrongTypesAndCancelling gets a nonzero one.
        note.put("critical", true);
        note.put("mission", "7");
        // The clock is read before posting so the trigger time can be bounded from below as well
        // as above.
        long before = ShadowSystem.currentTimeMillis();
        // An explicit id comes back as the returned id string.
        assertEquals("5", LocalNotificationManager.instance().postNotification(note));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms(app).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= ShadowSystem.currentTimeMillis() + 60000);
        assertEquals(0, alarm.getWindowLengthMs());
        Notification shown = fire(app, alarm);
        assertEquals("jix_default", shown.getChannelId());
        assertTrue(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("jix_default") != null);
        assertEquals("Raid", shown.extras.getString(Notification.EXTRA_TITLE));
        // Once the note has fired, cancelling its id reports false.
        assertFalse(LocalNotificationManager.instance().cancelNotification(5));

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Restarting with the tap intent's extras is how a tap that launches MainActivity reaches
        // the game in this test.
        Host.start(null, tap.getExtras());
        // The note's fields come back to the engine as one JSON string under "json".
        JSONObject payload = new JSONObject((String) Engine.notes("PushServiceReceivedRemoteNote").get(0).get("json"));
        assertEquals("Your fleet is back", payload.getString("body"));
        assertEquals(7, payload.getInt("mission"));
    }

    /**
     * Host.newProcess starts no activity, so the alarm is scheduled and fired against the
     * application context alone.
     */
    @Test
    public void alarmFiredWithTheGameClosedShowsTheNotification() throws Exception {
        Host.newProcess();
        Context app = RuntimeEnvironment.getApplication();
        HashMap<String, Object> note = new HashMap<>();
        // Only id and title are set, and the note is still scheduled and shown.
        note.put("id", "6");
        note.put("title", "Shield down");
        LocalNotificationManager.instance().postNotification(note);
        assertEquals("Shield down", fire(app, alarms(app).getNextScheduledAlarm()).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Covers generated ids, a "when" of the wrong type, and the difference between cancelling
     * pending alarms and clearing shown notifications.
     */
    @Test
    public void generatedIdsWrongTypesAndCancelling() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        Context app = activity.getApplicationContext();
        HashMap<String, Object> note = new HashMap<>();
        note.put("title", "Daily");
        // A string "when" is not a number, yet the alarm is still set to trigger within 5000 ms of
        // posting.
        note.put("when", "soon");
        long before = ShadowSystem.currentTimeMillis();
        // Without "id", ids are generated: the first is at least 200 and each later post adds one.
        int first = Integer.parseInt(LocalNotificationManager.instance().postNotification(note));
        int second = Integer.parseInt(LocalNotificationManager.instance().postNotification(note));
        assertTrue(first >= 200);
        assertEquals(first + 1, second);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(app).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime - before < 5000);
        // This note is not marked critical, and its alarm has a nonzero window.
        assertTrue(alarm.getWindowLengthMs() != 0);

        assertTrue(LocalNotificationManager.instance().cancelNotification(first));
        // A second cancel of the same id finds nothing and returns false.
        assertFalse(LocalNotificationManager.instance().cancelNotification(first));
        // Only the second note's alarm is left.
        assertEquals(1, alarms(app).getScheduledAlarms().size());
        fire(app, alarms(app).getNextScheduledAlarm());
        LocalNotificationManager.instance().postNotification(note);
        // cancelAllNotifications removes pending alarms but leaves the notification already shown
        // by the fire above.
        LocalNotificationManager.instance().cancelAllNotifications();
        assertEquals(0, alarms(app).getScheduledAlarms().size());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // clearAllNotifications removes the shown notification that cancelAllNotifications left in
        // place.
        LocalNotificationManager.instance().clearAllNotifications();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void pushTokenAndBackgroundMessagesReachTheGame() throws Exception {
        ActivityController<MainActivity> controller = Host.start(null, null);
        // Posts with an empty payload and a null target, then idles so any work those events
        // queued on the main looper runs.
        EventManager.instance().post("RegisterPush", new HashMap<>(), null);
        EventManager.instance().post("UnregisterPush", new HashMap<>(), null);
        Host.idle();
        // Reads JavaErrorReporter's private _exception by reflection. The check passes when
        // nothing was reported or the message lacks MAIN_THREAD, and String.valueOf keeps a null
        // message from throwing.
        Field reported = JavaErrorReporter.class.getDeclaredField("_exception");
        reported.setAccessible(true);
        Throwable error = (Throwable) reported.get(JavaErrorReporter.instance());
        assertTrue(error == null || !String.valueOf(error.getMessage()).contains("MAIN_THREAD"));

        // buildService(...).create() runs the service's onCreate, as the system would before
        // delivering tokens or messages.
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        service.onNewToken("token-1");
        // A new token is sent to the engine as a registration note whose type is "gcm".
        HashMap<?, ?> registered = Engine.notes(PushManager.kPushServiceRegistered).get(0);
        assertEquals("token-1", registered.get("token"));
        assertEquals("gcm", registered.get("type"));

        Context app = controller.get().getApplicationContext();
        // Asks the package manager which receiver in this package takes FCM's RECEIVE broadcast;
        // the first must be FirebaseInstanceIdReceiver, guarded by the SEND permission.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()), 0);
        assertEquals(FirebaseInstanceIdReceiver.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals("com.google.android.c2dm.permission.SEND", receivers.get(0).activityInfo.permission);
        RemoteMessage message = new RemoteMessage.Builder("game@fcm").addData("title", "News").addData("body", "Event").build();
        service.onMessageReceived(message);
        // With the activity in the foreground, a data message schedules no alarm.
        assertEquals(0, alarms(app).getScheduledAlarms().size());

        // After pause and stop the same message is turned into an alarm, and firing it shows the
        // message's title, with its body kept in the content intent extras.
        controller.pause().stop();
        service.onMessageReceived(message);
        Notification shown = fire(app, alarms(app).getNextScheduledAlarm());
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Event", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("body"));
    }
}
