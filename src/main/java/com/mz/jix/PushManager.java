package com.mz.jix;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Push registration through the flavor's registry, and the notes and notifications for pushes.
 */
public class PushManager
{
    public static final String kPushServiceRegistered = "PushServiceRegistered";

    private static final PushManager _instance = new PushManager();
    /**
     * The build flavor decides which registry is created, so the push service is fixed when the
     * app is built.
     */
    private final PushNotificationRegistry _registry = new FlavorPushNotificationRegistry();

    public static PushManager instance()
    {
        return _instance;
    }

    public void registerForPush()
    {
        _registry.enregister();
    }

    /**
     * Deregistration blocks, and Firebase refuses it on the main thread, so it runs on its own.
     */
    public void unregisterForPush()
    {
        // Each call starts a new thread, so two deregistrations are not ordered against each
        // other.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                _registry.deregister();
            }
        }).start();
    }

    /**
     * Posts the push token and the service it belongs to to the engine.
     */
    public static void postRegistration(String token, String type)
    {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("token", token);
        data.put("type", type);
        EventManager.instance().postIxNote(kPushServiceRegistered, data);
    }

    /**
     * Shows the push as a local notification; its data become the extras that MainActivity gets
     * when the notification is tapped.
     */
    public void generateNotification(Bundle bundle)
    {
        HashMap<String, Object> note = new HashMap<String, Object>();
        // Every extra is copied as it is, including values that are not strings and values that
        // are null.
        for (String key : bundle.keySet())
        {
            note.put(key, bundle.get(key));
        }
        LocalNotificationManager.instance().postNotification(note);
    }
}
