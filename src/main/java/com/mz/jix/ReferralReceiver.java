/*
 * Broadcast receiver that reads the referrer extra, logs it and, only when it is present, stores
 * the same string as both the referrer data and the referrer URL in ActivityDelegate; a missing
 * extra leaves earlier values in place.
 */
package com.mz.jix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stores the referrer of an install referral broadcast.
 */
public class ReferralReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = intent.getStringExtra(ActivityDelegate.referrerKey);
        Core.logr("ReferralReceiver: referrer = " + referrer);
        if (referrer != null)
        {
            ActivityDelegate.setReferrerData(referrer);
            ActivityDelegate.setReferrerURL(referrer);
        }
    }
}
