// Stand-in for the Kochava SDK v3 install referral receiver, which no registry serves: it keeps
// the last referrer it received, as the SDK would for its install event.
package com.kochava.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReferralReceiver extends BroadcastReceiver {
    private static String _referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        _referrer = intent.getStringExtra("referrer");
    }

    /** The referrer of the last broadcast received, or null. */
    public static String getReferrer() {
        return _referrer;
    }
}
