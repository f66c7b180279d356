/*
 * Runs the capability checks once the billing service binds, on the thread that
 * BillingServiceConnection starts. It installs the service interface on the helper, asks the
 * service which billing features this package supports, and stores the answers in the helper's
 * flags. It then posts a service-connected note with the in-app and subscription response codes.
 * The helper's _setupDone becomes true only after that note is posted.
 */
package com.mz.googleplayiap;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.mz.jix.Core;
import com.mz.jix.EventManager;
import com.mz.jix.report.CrashReporter;

import java.util.HashMap;
import java.util.Map;

class ServiceConnectedTask implements Runnable{

	final BillingServiceConnection connection;
	final IBinder service;
	
	ServiceConnectedTask(BillingServiceConnection connection, IBinder service) {
		this.connection = connection;
		this.service = service;
	}

	public void run() {
		Core.logd("GooglePlayIAPHelper: Billing service connected.");
		// The service is set before the checks, so other threads can use it at once while the
		// flags are still false.
		connection.helper._service = IInAppBillingService.Stub.asInterface(service);
		String packageName = connection.helper._context.getPackageName();
		int response;
		try {
			Core.logd("GooglePlayIAPHelper: Checking for in-app billing 3 support.");

			// check for in-app billing v3 support
			response = connection.helper._service.isBillingSupported(3, packageName, GooglePlayIAPHelper.ITEM_TYPE_INAPP);
			// _billingSupported reflects only the version 3 in-app check.
			connection.helper._billingSupported = (response == GooglePlayIAPHelper.BILLING_RESPONSE_RESULT_OK);
			Core.logd("GooglePlayIAPHelper: In-app billing version 3 supported for " + packageName + ": " + connection.helper._billingSupported);

			// check for subscriptions support
			boolean subscriptionsSupported;
			int subscriptionsResponse;

			// check for user/account id feature (billing API version 6)
			if (connection.helper._service.isBillingSupported(6, packageName, GooglePlayIAPHelper.ITEM_TYPE_SUBS) == GooglePlayIAPHelper.BILLING_RESPONSE_RESULT_OK) {
				subscriptionsResponse = GooglePlayIAPHelper.BILLING_RESPONSE_RESULT_OK;
				connection.helper._idSubscriptionsSupported = true;
				connection.helper._idSupported = true;
				connection.helper._subscriptionsSupported = true;
				Core.logd("GooglePlayIAPHelper: Id analysis with subscriptions available");
			}
			else {
				// Otherwise accountId support is checked for in-app items alone, and subscription
				// support falls back to the version 3 check.
				int localIdSupported = connection.helper._service.isBillingSupported(6, packageName, GooglePlayIAPHelper.ITEM_TYPE_INAPP);
				connection.helper._idSupported = (localIdSupported == GooglePlayIAPHelper.BILLING_RESPONSE_RESULT_OK);
				Core.logd("GooglePlayIAPHelper: Id analysis available: " + connection.helper._idSupported);

				subscriptionsResponse = connection.helper._service.isBillingSupported(3, packageName, GooglePlayIAPHelper.ITEM_TYPE_SUBS);
				subscriptionsSupported = (subscriptionsResponse == GooglePlayIAPHelper.BILLING_RESPONSE_RESULT_OK);
				connection.helper._subscriptionsSupported = subscriptionsSupported;
				Core.logd("GooglePlayIAPHelper: Subscriptions available: " + connection.helper._subscriptionsSupported);
			}

			Map<String, Object> responseCodes = new HashMap<String, Object>(2);
			responseCodes.put("inappResponse", response);
			// subscriptionResponse comes from whichever subscription check decided the flag.
			responseCodes.put("subscriptionResponse", subscriptionsResponse);
			EventManager.instance().postIxNote(GooglePlayIAPHelper.kGooglePlayServiceConnected, responseCodes);

			connection.helper._setupDone = true;
		}
		catch (RemoteException e)
		{
			// A RemoteException in any check ends setup here: no note is posted and _setupDone
			// stays false, while flags already set keep their values.
			e.printStackTrace();
			CrashReporter.instance().setCrashData(GooglePlayIAPHelper.kCrashKeyGoogIapException, Log.getStackTraceString(e));
		}
	}

}
