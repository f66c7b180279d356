/*
 * Application subclass whose onCreate prepares process-wide services before any activity starts
 * and records itself as the static instance. It also keeps the activity reference set through
 * setActivity for other code to read.
 */
package com.mz.jix;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mz.jix.libload.LibLoader;

/**
 * The application: loads the engine library, checks Google Play services, schedules the
 * advertising id fetch and creates the default notification channel. Holds the current activity.
 */
public class JixApplication extends Application
{
    private static JixApplication _instance;
    private AppCompatActivity _activity;

    public static JixApplication getInstance()
    {
        return _instance;
    }

    /**
     * The "gpsAccuracyDesired" meta-data of the application; false when it is missing.
     */
    public static boolean gpsAccuracyDesired()
    {
        // Reads the flag from the application's meta-data through the static instance, so it may
        // only be called after onCreate has set _instance; a missing package and a missing
        // meta-data bundle both give false.
        try
        {
            Bundle metaData = _instance.getPackageManager().getApplicationInfo(
                    _instance.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getBoolean("gpsAccuracyDesired", false);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        _instance = this;
        LibLoader.load(this);
        Core.updateGooglePlayServicesAvailability(this);
        Core.scheduleGadidFetch(this);

        // NotificationChannel exists only from API 26, so older systems skip creating the channel;
        // its id and visible name come from string resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    getString(R.string.notification_default_channel_id), getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Only stores the reference; nothing in this class clears it when the activity goes away.
     */
    public void setActivity(AppCompatActivity activity)
    {
        _activity = activity;
    }

    public AppCompatActivity getActivity()
    {
        return _activity;
    }
}
