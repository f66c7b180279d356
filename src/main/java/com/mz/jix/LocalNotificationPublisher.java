/*
 * Receives the alarm broadcast set up by LocalNotificationManager, shows the notification carried
 * in the intent under its id, and then drops that id from the manager's table of pending alarms.
 */
package com.mz.jix;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

public class LocalNotificationPublisher extends BroadcastReceiver {
  public static String NOTIFICATION_ID = "local-notification-id";
  public static String NOTIFICATION = "local-notification";

  @Override
  public void onReceive(Context context, Intent intent) {
    Core.logd("LocalNotificationPublisher: onReceive");
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
    Notification notification = intent.getParcelableExtra(NOTIFICATION);
    // An intent without an id reads as 0.
    int id = intent.getIntExtra(NOTIFICATION_ID, 0);
    notificationManager.notify(id, notification);
    LocalNotificationManager.instance().cancelNotification(id);
  }
}
