/*
 * Holds one GooglePlayIAPHelper behind a singleton that the rest of the app calls into. The first
 * instance() call builds the helper from Core's current activity and starts binding the billing
 * service, and later calls reuse it. Most methods forward to the helper, whose results come back
 * as EventManager notes rather than as return values. shutdown() disposes of the helper and
 * unbinds the service.
 */
package com.mz.googleplayiap;

import android.app.Activity;
import android.content.Intent;

import com.mz.jix.Core;

public class GooglePlayIAPController 
{
	// The helper object
	private GooglePlayIAPHelper _helper;
	
	/**
	 * Set true at the end of the constructor, right after startSetup() begins binding. It does not
	 * wait for the connection, so helper calls may still find no bound service.
	 */
	private boolean _initialized = false;

	private Activity baseActivity;
	
	// singleton stuff
	private static GooglePlayIAPController _instance = null;
	
	public static GooglePlayIAPController instance()
	{
		if(_instance == null)
			_instance = new GooglePlayIAPController();
		
		return _instance;
	}

	/**
	 * The controller created through instance(), or null when there is none yet.
	 */
	public static GooglePlayIAPController existingInstance()
	{
		return _instance;
	}

	private GooglePlayIAPController()
	{
		// This activity is kept and later hosts every purchase flow.
		baseActivity = Core.getActivity();

		// Create the helper, passing it our context.
		Core.logd("GooglePlayIAPController: Creating IAB helper.");
		_helper = new GooglePlayIAPHelper(baseActivity);

		Core.logd("GooglePlayIAPController: Starting setup.");
		_helper.startSetup();
		
		_initialized = true;
	}

	public boolean initialized()
	{
		return _initialized;
	}
	
	// We're being destroyed. It's important to dispose of the helper here!
	public void shutdown()
	{
		Core.logd("GooglePlayIAPController: Calling shutdown.");
		if (_helper != null) _helper.dispose();
		_helper = null;
	}

	public void getSkuDetails(String item_type, String skus)
	{

		_helper.getSkuDetailsAsync(item_type, skus);
	}

	public void getPurchases(String item_type, String continuationToken)
	{
		
		_helper.getPurchasesAsync(item_type, continuationToken);
	}
	
	public int launchPurchaseFlow(String sku, String itemType, String developerPayload, int requestCode, String accountId)
	{
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return GooglePlayIAPHelper.IABHELPER_HELPER_NULL;
		}
		// Returns 0 once the buy intent is launched, a positive billing code when Play refuses it,
		// or a negative IABHELPER code. The purchase outcome itself arrives later through
		// handleActivityResult.
		return _helper.launchPurchaseFlow(baseActivity, sku, itemType, requestCode, developerPayload, accountId);
	}
	
	public boolean handleActivityResult (int requestCode, int resultCode, Intent data)
	{
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return false;
		}
		return _helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public boolean subscriptionsSupported()
	{
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return false;
		}
		return _helper.subscriptionsSupported();
	}
	
	public boolean billingSupported()
	{
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return false;
		}
		return _helper.billingSupported();
	}
	
	public int consumePurchase(String token, String payload) {
		if (!initialized()) {
			Core.loge("IABHELPER_HELPER_NULL");
			return GooglePlayIAPHelper.IABHELPER_HELPER_NULL;
		}
		Core.logd("GooglePlayIAPController: consumePurchase " + token);
		_helper.consumePurchaseAsync(token, payload);
		// 0 only means the request was queued. The service's answer is posted later as a
		// consume-finished note.
		return 0;
	}
	
	public String getPackageName() {
		return _helper.getPackageName();
	}
}
