/*
 * Receives bind callbacks for one helper: a connect hands the binder to a ServiceConnectedTask on
 * a new thread, and a disconnect clears the helper's service.
 */
package com.mz.googleplayiap;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mz.jix.Core;

class BillingServiceConnection implements ServiceConnection{
	
	final GooglePlayIAPHelper helper;

	BillingServiceConnection(GooglePlayIAPHelper helper) {
		super();
		this.helper = helper;
	}

	public void onServiceDisconnected(ComponentName name) {
		Core.logd("GooglePlayIAPHelper: startSetup -- onServiceDisconnected");
		Core.logd("GooglePlayIAPHelper: Billing service disconnected.");
		// Later launch and consume calls then return their not-connected codes.
		helper._service = null;
	}

	public void onServiceConnected(ComponentName name, final IBinder service) {
		new Thread(new ServiceConnectedTask(this, service)).start();
	}

}
