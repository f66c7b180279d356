package com.mz.jix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards referral broadcasts to the app's own and Kochava's referral receivers.
 */
public class AggregateReferralReceiver extends BroadcastReceiver {

  /**
   * Each receiver is built fresh for every broadcast, and both receive the same intent, the app's
   * own first.
   */
  @Override
  public void onReceive (Context context, Intent intent) {
    (new ReferralReceiver()).onReceive(context, intent);
    (new com.kochava.base.ReferralReceiver()).onReceive(context, intent);
  }
}
