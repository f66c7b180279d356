/*
 * Static forwarders from the activity to the billing controller: each asks GooglePlayIAPController
 * for its existing instance and does nothing when that is null, so a shutdown or activity result
 * that arrives while no controller exists is dropped.
 */
package com.mz.jix;

import android.content.Intent;

import com.mz.googleplayiap.GooglePlayIAPController;

/**
 * Passes the activity's calls on to the GooglePlayIAPController the engine created, if any.
 */
public class IAPController
{
    public static void shutdown()
    {
        GooglePlayIAPController controller = GooglePlayIAPController.existingInstance();
        if (controller != null)
        {
            controller.shutdown();
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        GooglePlayIAPController controller = GooglePlayIAPController.existingInstance();
        if (controller != null)
        {
            controller.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
