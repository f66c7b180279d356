/*
 * Receives Firebase Cloud Messaging callbacks. A new token is passed to PushManager for
 * registration under the gcm service name; any exception goes to JavaErrorReporter and is not
 * rethrown. Incoming messages are only logged while the app is visible. Otherwise, a message with
 * a data payload has each entry copied into a Bundle, and PushManager builds a notification from
 * it.
 */
package com.mz.jix;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mz.jix.report.JavaErrorReporter;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService
{
    public final static String kPushServiceName = "gcm";

    /*
        On Firebase API callback onNewToken, send the current token for registration.
     */
    @Override
    public void onNewToken( String token )
    {
        try
        {
            Core.logd("FCM: Refreshed token");
            PushManager.postRegistration(token, kPushServiceName);
        }
        catch(Exception e)
        {
            // The caught exception is reported through JavaErrorReporter rather than rethrown, so
            // the token callback returns normally.
            JavaErrorReporter reporter = JavaErrorReporter.instance();
            reporter.setCrashedInfo(e);
            reporter.send( false );
        }
    }

    @Override
    public void onMessageReceived( RemoteMessage message )
    {
        Core.logd("FCM: onMessageReceived from: " + message.getFrom());

        if(message.getNotification() != null)
        {
            Core.logd("FCM: onMessageReceived: Message Notification Body: " + message.getNotification().getBody());
        }
        // The visibility check comes before the data check, so a message received in the
        // foreground produces no notification from this method.
        if (Core.isVisible())
        {
            Core.logd("FCM: Ignoring PushNotification since app is currently active.");
            return;
        }
        else
        {
            // A message with only a notification part and an empty data map produces no
            // notification here.
            if (message.getData().size() > 0)
            {
                Map<String, String> data = message.getData();

                // Translate map to bundle
                Bundle bundle = new Bundle();
                // Copies each string value under its own key, so the bundle mirrors the data map
                // entry for entry.
                for(Map.Entry<String, String> entry : data.entrySet())
                {
                    bundle.putString(entry.getKey(), entry.getValue());
                    Core.logd("FCM:     in bundle: " + entry.getKey() +" "+entry.getValue());
                }

                PushManager.instance().generateNotification(bundle);
            }
        }
    }
}
