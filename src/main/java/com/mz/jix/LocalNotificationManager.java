/*
 * Schedules local notifications through the alarm service and tracks the pending alarms so they
 * can be cancelled. postNotification reads the fields of a note map, supplies an id if none is
 * usable, and hands everything to generateNotification. That method builds the notification, wraps
 * it in a broadcast aimed at LocalNotificationPublisher and sets an alarm for it. Each alarm's
 * PendingIntent is stored by id in a shared SparseArray, which cancelNotification and
 * cancelAllNotifications use and empty, and which the publisher clears for an id once its
 * notification is shown.
 */
package com.mz.jix;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;

public class LocalNotificationManager {
    /**
     * Created eagerly when the class loads and shared by all callers, so the id counter and the
     * alarm table are common to the whole process.
     */
    private static LocalNotificationManager _instance = new LocalNotificationManager();

    public static LocalNotificationManager instance() {
        return _instance;
    }

    /**
     * Maps a notification id to the broadcast PendingIntent given to the alarm service; only ids
     * recorded here can be cancelled by id.
     */
    private SparseArray<PendingIntent> _postedNotifications = new SparseArray<>();

    /**
     * Next id handed out when a note carries no usable id; it only grows, so generated ids within
     * one process don't repeat.
     */
    private int _currentNotificationId = 200;

    private LocalNotificationManager() {

    }

    public String postNotification(HashMap<String, Object> note) {
        Core.logd("LocalNotificationManager: postNotification: ");

        Context context = Core.getApp().getApplicationContext();
        final Resources res = context.getResources();

        String channelId = res.getString(R.string.notification_default_channel_id);
        int notificationId = 0;

        String notificationTitle = context.getString(R.string.app_name);
        Boolean isCriticalTiming = false;
        long notificationTime = System.currentTimeMillis();
        String notificationText = "";
        String notificationIcon = "icon";
        String notificationSound = "<none>";

        // Each known key overwrites its default; an unknown key or a value of the wrong type is
        // logged and skipped, leaving the default, so one bad field does not stop the note.
        for (Map.Entry<String, Object> entry : note.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();

            try {
                switch (key) {
                    case "id":
                        // The id arrives as a String and is parsed; a value such as "abc" throws
                        // NumberFormatException and leaves the id at 0, which later triggers a
                        // generated id.
                        notificationId = Integer.parseInt((String) val);
                        break;

                    case "channelId":
                        channelId = (String) val;
                        break;

                    case "critical":
                        isCriticalTiming = (Boolean) val;
                        break;

                    case "title":
                        notificationTitle = (String) val;
                        break;

                    case "icon":
                        notificationIcon = (String) val;
                        break;

                    case "body":
                        notificationText = (String) val;
                        break;

                    // A value of 30 moves the time 30000 ms past the moment this method started;
                    // the 1000L factor makes the product a long, so large delays don't overflow
                    // int.
                    case "when":
                        // Delay is given in seconds from now
                        notificationTime += 1000L * (Integer) val;
                        break;

                    case "sound":
                        notificationSound = (String) val;
                        break;

                    default:
                        Core.logw("postNotification IGNORED '" + key + "', unrecognized field");
                }
            } catch (ClassCastException e) {
                Core.loge("postNotification IGNORED '" + key + "', received as wrong datatype. See IXLocalNotification.h for proper ix.Value.valueWith<TYPE> to use.");

            } catch (NumberFormatException nfe) {
                Core.loge("postNotification IGNORED '" + key + "', value is not an Integer: " + val);
            }
        }

        // An explicit id of 0 is treated like a missing one, so 0 is never used as a notification
        // id here.
        if (notificationId == 0) {
            notificationId = _currentNotificationId;
            ++_currentNotificationId;

            Core.logd("LocalNotificationManager: postNotification: generated id: " + notificationId);
        }
        // The chosen id goes back to the caller as a string so it can later be used to cancel.
        final String postedId = String.valueOf(notificationId);

        generateNotification(
                context,
                notificationId,
                channelId,
                isCriticalTiming,
                notificationTitle,
                notificationText,
                notificationSound,
                notificationIcon,
                notificationTime,
                note
        );

        return postedId;
    }

    /**
     * Returns true only when an alarm for this id is still recorded and the alarm service is
     * available; otherwise nothing changes.
     */
    public boolean cancelNotification(int id) {

        AlarmManager alarmManager = (AlarmManager) Core.getApp().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent notificationPendingIntent = _postedNotifications.get(id);

        if (alarmManager != null && notificationPendingIntent != null) {
            alarmManager.cancel(notificationPendingIntent);
            _postedNotifications.remove(id);
            return true;
        }

        return false;
    }

    /**
     * Removes notifications already on display through the notification manager but leaves
     * scheduled alarms in place; cancelAllNotifications does the opposite.
     */
    public void clearAllNotifications() {
        Core.logd("LocalNotificationManager: clearAllNotifications");
        NotificationManagerCompat.from(Core.getActivity().getApplicationContext()).cancelAll();
    }

    public void cancelAllNotifications() {
        Core.logd("LocalNotificationManager: cancelAllNotifications");
        final Context appContext = Core.getActivity().getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            for (int cc = 0; cc < _postedNotifications.size(); ++cc) {
                PendingIntent notificationPendingIntent = _postedNotifications.valueAt(cc);
                alarmManager.cancel(notificationPendingIntent);
            }
            // The table is emptied only when the alarm service was obtained, so a null service
            // leaves every entry in place.
            _postedNotifications.clear();
        }
    }

    private PendingIntent createNotificationIntent(Context context, Bundle bundle, int notificationID) {
        // Tapping opens MainActivity with the note's fields as extras; NEW_TASK is needed to start
        // an activity from a non-activity context, and CLEAR_TOP brings an existing instance
        // forward by finishing activities above it.
        Intent notifyIntent = new Intent(context, MainActivity.class);
        notifyIntent.putExtras(bundle);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The notification id as request code keeps intents for different ids apart;
        // CANCEL_CURRENT drops an earlier intent with the same id, and ONE_SHOT lets this one be
        // sent once.
        return PendingIntent.getActivity(
                context,
                notificationID,
                notifyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT
        );
    }

    private PendingIntent createAlarmIntent(Context context, Notification notification, int notificationID) {
        final Intent notifyIntent = new Intent(context, LocalNotificationPublisher.class);
        notifyIntent.putExtra(LocalNotificationPublisher.NOTIFICATION_ID, notificationID);
        notifyIntent.putExtra(LocalNotificationPublisher.NOTIFICATION, notification);

        // UPDATE_CURRENT keeps one broadcast intent per id and replaces its extras on a repost, so
        // the stored entry for that id matches the latest notification.
        return PendingIntent.getBroadcast(context, notificationID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void generateNotification(
            Context context,
            final int id,
            final String channelId,
            final Boolean criticalTiming,
            final String title,
            final String body,
            final String sound,
            final String iconName,
            long timing,
            HashMap<String, Object> params) {

        // The whole note map, known keys included, becomes the extras of the tap intent.
        final Bundle extraData = Core.mapToBundle(params);
        final Resources res = context.getResources();

        Bitmap icon = BitmapFactory.decodeResource(
                res,
                Core.appResId(iconName, "drawable")
        );

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(body);
        inboxStyle.setBigContentTitle(title);

        final Uri defaultSound = Settings.System.DEFAULT_NOTIFICATION_URI;
        final Uri soundUri = (!sound.isEmpty()) ? Core.getSoundUri(sound) : defaultSound;

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(icon)
                .setSmallIcon(Core.appResId("note_icon", "drawable"))
                .setContentIntent(createNotificationIntent(context, extraData, id))
                .setAutoCancel(true)
                .setStyle(inboxStyle)
                .setSound(soundUri)
                .setWhen(timing)
                .build();

        PendingIntent alarmSender = createAlarmIntent(context, notification, id);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null) {
            // RTC_WAKEUP takes timing as wall-clock milliseconds and wakes the device; critical
            // notes get an exact alarm, others one the system may defer, and both may fire in idle
            // mode.
            if (criticalTiming) {
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, timing, alarmSender);
            } else {
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, timing, alarmSender);
            }

            // Recorded only after the alarm is set, so without an alarm service there is nothing
            // to cancel later.
            _postedNotifications.put(id, alarmSender);
        }
    }
}
