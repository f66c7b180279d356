/*
 * Talks to the Play in-app billing service through its AIDL interface: it binds the service,
 * launches buy intents, reads purchase activity results, and queries purchases, product details
 * and consumption. startSetup() must run first; the connection callbacks then fill in _service and
 * the capability flags that launchPurchaseFlow checks. The query and consume calls each run on a
 * new thread and report through EventManager notes named by the k* constants, so callers get
 * results by listening rather than by return value. Failures map to the negative IABHELPER codes,
 * and stack traces are stored with CrashReporter under one key.
 */
package com.mz.googleplayiap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.mz.jix.Core;
import com.mz.jix.EventManager;
import com.mz.jix.report.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAPHelper
{
	/**
	 * Positive codes are the ones the billing service returns, and the negative codes are produced
	 * here, so both ranges can share the same responseCode field. getResponseDesc turns either
	 * kind into text.
	 */
	public static final int
	// Billing response codes
	BILLING_RESPONSE_RESULT_OK             = 0,
	BILLING_RESPONSE_RESULT_USER_CANCELED  = 1,
	BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4,
	BILLING_RESPONSE_RESULT_DEVELOPER_ERROR  = 5,
	BILLING_RESPONSE_RESULT_ERROR            = 6,
	BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3, 
	BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7,
	BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8,
	
	// IAB Helper error codes
    IABHELPER_SERVICE_NOT_CONNECTED = -1101,
    IABHELPER_HELPER_NULL = -1100,
    IABHELPER_ERROR_BASE = -1000,
    IABHELPER_RESPONSE_MISTYPED = -1102,
    IABHELPER_REMOTE_EXCEPTION= -1001,
    IABHELPER_BAD_RESPONSE = -1002,
    IABHELPER_VERIFICATION_FAILED = -1003,
    IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE =  -1009, 
    IABHELPER_SEND_INTENT_FAILED = -1004,
    IABHELPER_USER_CANCELLED = -1005,
    IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006,
    IABHELPER_MISSING_TOKEN = -1007,
    IABHELPER_UNKNOWN_ERROR = -1008,
	IABHELPER_INVALID_CONSUMPTION = -1010;
	
	public static final String
	// Keys for the responses from InAppBillingService
	RESPONSE_CODE = "RESPONSE_CODE",
	RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST",
	RESPONSE_BUY_INTENT = "BUY_INTENT",
	RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA",
	RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE",
	RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST",
	RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST",
	RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST",
	INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	public static final String
	// Item types
	ITEM_TYPE_INAPP = "inapp",
	ITEM_TYPE_SUBS = "subs";
	
	public static final String
	// some fields on the getSkuDetails response bundle
	GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST",
	GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

    
	/**
	 * Event names passed to EventManager.postIxNote; each async query or consume call posts one of
	 * these when it finishes.
	 */
	public static final String
	// signalling
	kGooglePlayPurchaseResponse = "GooglePlayPurchaseResponse",
	kGooglePlayPurchasesReceived = "GooglePlayPurchasesReceived",
	kGooglePlaySkuDetailsReceived = "GooglePlaySkuDetailsReceived",
	kGooglePlayConsumeFinished = "GooglePlayConsumeFinished",
	kGooglePlayServiceConnected = "GooglePlayServiceConnected",
	kGooglePlayPurchasesLog = "GooglePlayPurchasesLog";
	
	/**
	 * API version used for buy intents that carry an accountId; the other buy intents and queries
	 * in this class use version 3.
	 */
	private static final int kIdAnalysisApiVersion = 6;

	public static final String kCrashKeyGoogIapException = "Exception - Google IAP";

	/**
	 * Set true by ServiceConnectedTask after its capability checks succeed, and set back to false
	 * by dispose().
	 */
	boolean _setupDone = false;

    /**
     * Capability flags written by ServiceConnectedTask on its connection thread. They stay false
     * until then, so before setup launchPurchaseFlow rejects subscriptions and skips the accountId
     * path.
     */
    boolean _subscriptionsSupported = false;
    
    boolean _billingSupported = false;

    /**
     * Version 6 accountId support for subscriptions; ServiceConnectedTask sets it only together
     * with _idSupported and _subscriptionsSupported.
     */
    boolean _idSubscriptionsSupported = false;

    /**
     * Version 6 accountId support for in-app items.
     */
    boolean _idSupported = false;
	
    // The item type of the current purchase flow
    String _purchasingItemType;

    // The request code used to launch purchase flow
    int _requestCode;

    // The application context
    Context _context;
    
    /**
     * Set by ServiceConnectedTask on connect and cleared on disconnect or dispose(). Every service
     * call in this class goes through it.
     */
    IInAppBillingService _service;
    
    /**
     * Non-null only while a bind is in place, so dispose() unbinds at most once per startSetup().
     */
    ServiceConnection mServiceConn;
        
    // Construct the helper. Doesn't start setup.
    public GooglePlayIAPHelper(Context context) {
        // The binding is made on the application context rather than on the context passed in.
        _context = context.getApplicationContext();
        Core.logd("GooglePlayIAPHelper: IAB helper created.");
    }

	private int consumePurchaseInternal( final String token)
	{
		Core.logd("GooglePlayIAPHelper: consumePurchase " + token);
		// With nothing bound this returns IABHELPER_HELPER_NULL, not the service-not-connected
		// code.
		if (_service == null)
			return IABHELPER_HELPER_NULL;

		try {
			// The service's billing response code is passed straight through; 0 means the purchase
			// was consumed.
			return _service.consumePurchase(3, _context.getPackageName(), token);
		}
		catch (RemoteException e)
		{
			return IABHELPER_REMOTE_EXCEPTION;
		}
	}

    /**
     * Dispose of object, releasing resources.
     */
    public void dispose() {
    	Core.logd("GooglePlayIAPHelper: Disposing.");
    	// Cleared first, so setup reads as not done even when no connection was ever bound.
    	_setupDone = false;
    	if (mServiceConn != null) {
            Core.logd("GooglePlayIAPHelper: Unbinding from service.");
            if (_context != null) _context.unbindService(mServiceConn);
            mServiceConn = null;
            _service = null;
    	}
    }

    
    /** Returns whether subscriptions are supported. */
    public boolean subscriptionsSupported() {
        return _subscriptionsSupported;
    }

    /** Returns whether billing is supported. */
    public boolean billingSupported() {
        return _billingSupported;
    }

    public String getPackageName() {
        return _context.getPackageName();
    }

    /**
     * Launches the purchase flow. 
     * @param act The activity to give control to during the purchase flow.
     * @param sku The SKU to purchase.
     * @param requestCode The request code for purchase, used to check the purchase result.
     * @param developerPayload Any additional data to send to Google Play.  
     * @return Returns one of the IAB Error codes.
     */
    public int launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, String developerPayload, String accountId) {
    	Core.logd("GooglePlayIAPHelper: launchPurchaseFlow Start");
        // Before the service connects this returns -1101 without looking at the item type.
        if (_service == null) return IABHELPER_SERVICE_NOT_CONNECTED;
        
        // Only the exact "subs" type is gated by the subscription flag; any other item type takes
        // the in-app path.
        boolean subscription = itemType.equals(ITEM_TYPE_SUBS);
        if (subscription && !_subscriptionsSupported) {
			Core.logd("GooglePlayIAPHelper: Subscriptions are not available.");
            return IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE;
        }
        
        try {
			Core.logd("GooglePlayIAPHelper: Constructing buy intent for " + sku + ", item type: " + itemType);
            Bundle buyIntentBundle;
            // The accountId route needs a non-empty id plus version 6 support for the matching
            // item type. For example, a subs purchase with an id when only _idSupported is true
            // falls back to the version 3 getBuyIntent and drops the id.
            if (accountId != null && !accountId.isEmpty() && 
            		((subscription && _idSubscriptionsSupported) || (!subscription && _idSupported))) {
				Bundle extraParams = new Bundle();
				extraParams.putString("accountId", accountId);
	            buyIntentBundle = _service.getBuyIntentExtraParams(kIdAnalysisApiVersion, _context.getPackageName(), sku, itemType, developerPayload, extraParams);
            }
            else 
            	buyIntentBundle = _service.getBuyIntent(3, _context.getPackageName(), sku, itemType, developerPayload);

            // A bundle without a response code counts as OK here, as getResponseCodeFromBundle
            // shows.
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
				Core.loge("GooglePlayIAPHelper: Unable to buy item, Error response: " + getResponseDesc(response));
                // Positive billing codes, such as 7 for an item already owned, are returned
                // unchanged to the caller.
                return response;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			Core.logd("GooglePlayIAPHelper: Launching buy intent for " + sku + ". Request code: " + requestCode);
            // Stored before launching so handleActivityResult can tell this flow's result apart
            // from other activity results; a later launch overwrites both values.
            _requestCode = requestCode;
            _purchasingItemType = itemType;
			Core.logd("GooglePlayIAPHelper: Forcing the pendingIntent to start");
            // Forcing the pendingIntent to start here
            act.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(),
                    0, 0, 0);
            // response is 0 here, so a launched flow reports success while the purchase itself is
            // still pending.
            return response;
        }
        catch (IntentSender.SendIntentException e) {
        	Core.loge("GooglePlayIAPHelper: SendIntentException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
            
        }
        catch (RemoteException e) {
        	Core.loge("GooglePlayIAPHelper: RemoteException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
        }
        catch (Exception e) {
        	Core.loge("GooglePlayIAPHelper: UNKNOWN Exception");
        	e.printStackTrace();
        	CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
        }        
        
        Core.logd("GooglePlayIAPHelper: launchPurchaseFlow END");
        // All three exception paths reach this line, so each one reports -1008 rather than a code
        // naming the failure.
        return IABHELPER_UNKNOWN_ERROR;
    }


    /**
     * Handles an activity result that's part of the purchase flow in in-app billing. If you
     * are calling {@link #launchPurchaseFlow}, then you must call this method from your
     * Activity's {@link android.app.Activity@onActivityResult} method.
     *
     * @param requestCode The requestCode as you received it.
     * @param resultCode The resultCode as you received it.
     * @param data The data (Intent) as you received it.
     * @return Returns true if the result was related to a purchase flow or carried no data;
     *     false if the result was not related to a purchase, in which case you should
     *     handle it normally.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Core.logd("GooglePlayIAPHelper: handleActivityResult");
        
        // This is computed before the null check, but a result with null data returns true
        // whatever its request code.
        boolean matchingRequestCode = requestCode == _requestCode;

        // A result without data is posted only as a log note and never as a purchase response.
        if (data == null) {
        	Core.loge("GooglePlayIAPHelper: Null data in IAB activity result.");
            Map<String, Object> infoMap = new HashMap<String, Object>();
            infoMap.put("_requestCode", _requestCode);
            infoMap.put("requestCode", requestCode);
            infoMap.put("resultCode", resultCode);
            infoMap.put("dataError", "data is empty");
            EventManager.instance().postIxNote(kGooglePlayPurchasesLog, infoMap);
            
            return true;
        }

        // A missing response code in the intent reads as OK.
        int responseCode = getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // The developer payload travels inside the purchase data.
        String developerPayload = null;
        try {
            // The payload is taken from the purchase JSON's developerPayload field; purchase data
            // that is not JSON leaves it null.
            if (purchaseData != null) developerPayload = new JSONObject(purchaseData).optString("developerPayload", null);
        }
        catch (JSONException e) {
            Core.loge("GooglePlayIAPHelper: Purchase data is not JSON.");
        }
        
        // Nulls become empty strings, so the string fields in the note are never null.
        purchaseData = (purchaseData == null) ? "":purchaseData;
        dataSignature = (dataSignature == null) ? "":dataSignature;
        developerPayload = (developerPayload == null) ? "":developerPayload;

        Map<String, Object> infoMap = new HashMap<String, Object>();
        infoMap.put("_requestCode", _requestCode);
        infoMap.put("requestCode", requestCode);
        infoMap.put("resultCode", resultCode);
        infoMap.put("responseCode", responseCode);
        infoMap.put("purchaseData", purchaseData);
        infoMap.put("dataSignature", dataSignature);
        infoMap.put("developerPayload", developerPayload);
        // The same map goes out as a purchase response for this flow's request code, or as a log
        // note for any other code.
        if (matchingRequestCode) {
        	EventManager.instance().postIxNote(kGooglePlayPurchaseResponse, infoMap);
        }
        else {
            EventManager.instance().postIxNote(kGooglePlayPurchasesLog, infoMap);
        }
        
        if (matchingRequestCode) {
        	return true;
        }
        else {
            return false;
        }
    }
    
    public static String getResponseDesc(int code) {
        // Indexed directly by billing code, so entry n must describe code n.
        String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
                "3:Billing Unavailable/4:Item unavailable/" +
                "5:Developer Error/6:Error/7:Item Already Owned/" +
                "8:Item not owned").split("/");
        // Indexed by distance below IABHELPER_ERROR_BASE, so entry k describes code -1000 minus k.
        String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
                                   "-1002:Bad response received/" +
                                   "-1003:Purchase signature verification failed/" +
                                   "-1004:Send intent failed/" +
                                   "-1005:User cancelled/" +
                                   "-1006:Unknown purchase response/" +
                                   "-1007:Missing token/" +
                                   "-1008:Unknown error/" +
                                   "-1009:Subscriptions not available/" +
                                   "-1010:Invalid consumption attempt").split("/");

        // Example: -1005 gives index 5 and returns "-1005:User cancelled"; -1101 gives index 101,
        // which is past the end, so it returns "-1101:Unknown IAB Helper Error". Codes from -999
        // to -1 fall to the next branch and read "<code>:Unknown", as do billing codes above 8.
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
            else return String.valueOf(code) + ":Unknown IAB Helper Error";
        }
        else if (code < 0 || code >= iab_msgs.length)
            return String.valueOf(code) + ":Unknown";
        else
            return iab_msgs[code];
    }

	// Workaround to bug where sometimes response codes come as Long instead of Integer
	int getResponseCodeFromBundle(Bundle bundle) {
		// Bundle.get is used instead of getInt so the stored value's actual type can be checked.
		Object responseCode = bundle.get(RESPONSE_CODE);
		if (responseCode == null) {
			Core.logd("GooglePlayIAPHelper: Bundle with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} 
		else if (responseCode instanceof Integer) {
			return ((Integer) responseCode).intValue();
		} 
		else if (responseCode instanceof Long) {
			// A Long is narrowed to int, and codes in the billing range keep their value.
			return (int) ((Long) responseCode).longValue();
		} 
		else {
			Core.loge("GooglePlayIAPHelper: Unexpected type for bundle response code.");
			Core.loge("GooglePlayIAPHelper: " + responseCode.getClass().getName());
			// Any other type yields -1102, which getResponseDesc reports as an unknown helper
			// error.
			return IABHELPER_RESPONSE_MISTYPED;
		}
	}
    
	private int getResponseCodeFromIntent(Intent i) {
		// The -1 starting value is always replaced by one of the branches below.
		int responseCode = -1;
        // hasExtra guards the getExtras call, which returns null for an intent with no extras.
        Object responseCodeObject = i.hasExtra(RESPONSE_CODE) ? i.getExtras().get(RESPONSE_CODE) : null;
        if (responseCodeObject == null) {
        	Core.loge("GooglePlayIAPHelper: Intent with no response code, assuming OK (known issue)");
        	responseCode = BILLING_RESPONSE_RESULT_OK;
        } else if (responseCodeObject instanceof Integer) {
        	responseCode = ((Integer) responseCodeObject).intValue();
        } else if (responseCodeObject instanceof Long) {
        	responseCode = (int) ((Long) responseCodeObject).longValue();
        } else {
        	Core.loge("GooglePlayIAPHelper: Unexpected type for intent response code.");
        	Core.loge("GooglePlayIAPHelper: " + responseCodeObject.getClass().getName());
            responseCode = IABHELPER_RESPONSE_MISTYPED;
        }
        return responseCode;
	}
	
    /**
     * Serializes the list as a JSON array string of its elements, for example ["a","b"].
     */
    public static String _toJSONArray( ArrayList<String> purchaseData )
    {
        return new JSONArray(purchaseData).toString();
    }

    public void getPurchasesAsync(final String item_type, final String continuation_token)
    {
    	new Thread(new Runnable() {
    		public void run() {

    			Bundle ownedItems;
    			Core.logd("GooglePlayIAPHelper: getPurchasesAsync");

    			try {
    				String continuationToken = continuation_token;
    				// An empty token is treated as no token, which asks for the first page.
    				if ("".equals(continuationToken)) {
    					continuationToken = null;
    					Core.logd("GooglePlayIAPHelper: getPurchasesAsync setting continuationToken to NULL");
    				}
    				Core.logd("GooglePlayIAPHelper: getPurchasesAsync item_type " + item_type + " continuationToken " + continuationToken);
    				// Runs on its own thread. If nothing is bound, the call throws and falls into
    				// the generic handler. A null token, like an empty one, asks for the first page.
    				ownedItems = _service.getPurchases(3, _context.getPackageName(), item_type, continuationToken);
    			}
    			catch (RemoteException e)
    			{
    				e.printStackTrace();
    				CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
    				// A remote failure still posts a received note, with -1001 and empty strings,
    				// so a listener gets an answer. This note has no continuationToken key.
    				Map<String, Object> infoMap = new HashMap<String,Object>();
    				infoMap.put("responseCode", IABHELPER_REMOTE_EXCEPTION);
    				infoMap.put("purchaseItems", "");
    				infoMap.put("purchaseData", "");
    				infoMap.put("dataSignatures", "");

    				EventManager.instance().postIxNote(kGooglePlayPurchasesReceived, infoMap);
    				return;
    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));
    				// Other failures, such as no bound service, are recorded for crash reports and
    				// answered with IABHELPER_UNKNOWN_ERROR and empty lists.
    				Map<String, Object> infoMap = new HashMap<String,Object>();
    				infoMap.put("responseCode", IABHELPER_UNKNOWN_ERROR);
    				infoMap.put("purchaseItems", "");
    				infoMap.put("purchaseData", "");
    				infoMap.put("dataSignatures", "");
    				EventManager.instance().postIxNote(kGooglePlayPurchasesReceived, infoMap);
    				return;
    			}

    			// getInt returns 0, the OK code, when the bundle holds no int under this key.
    			int response = ownedItems.getInt(RESPONSE_CODE);

    			ArrayList<String> ownedSkus =
    					ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
    			
    			// The SKU, purchase data and signature lists are each turned into a separate JSON
    			// array string.
    			String purchaseItems = _toJSONArray(ownedSkus);

    			ArrayList<String>  purchaseDataList =
    					ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);

    			String purchaseData = _toJSONArray(purchaseDataList);

    			ArrayList<String>  signatureList =
    					ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

    			String dataSignatures = _toJSONArray(signatureList);

    			// getString gives null when the bundle has no token, and the note then carries
    			// that null.
    			String continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);

    			Map<String, Object> infoMap = new HashMap<String,Object>();
    			infoMap.put("responseCode", response);
    			infoMap.put("purchaseItems", purchaseItems);
    			infoMap.put("purchaseData", purchaseData);
    			infoMap.put("dataSignatures", dataSignatures);
    			infoMap.put("continuationToken", continuationToken);

    			EventManager.instance().postIxNote(kGooglePlayPurchasesReceived, infoMap);
    		}
    	}).start();
    }
    
    public void getSkuDetailsAsync(final String item_type, final String bundleSkus)
    {
    	new Thread(new Runnable() {
    		public void run() {
    			
    			Bundle skuDetailsResponse = null;
    			Core.logd("GooglePlayIAPHelper: getSkuDetailsAsync");
    		
    			
    			// The comma-separated SKU string becomes the request list, so "gold,silver" gives
    			// [gold, silver]. Spaces are not trimmed, and an empty string yields one empty
    			// SKU.
    			ArrayList<String> skuslist = new ArrayList<String>(Arrays.asList(bundleSkus.split(",")));
    		
    			Bundle skuDetailsBundle = new Bundle();
    			skuDetailsBundle.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuslist);
    			try {

    				Core.logd("GooglePlayIAPHelper: getSkuDetails item_type " + item_type + " skus "+skuDetailsBundle);
    				skuDetailsResponse = _service.getSkuDetails(3, _context.getPackageName(), item_type, skuDetailsBundle);
    				
    				
    			}
    			catch (RemoteException e) 
    			{
    				e.printStackTrace();
    				CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));

    				Map<String, Object> infoMap = new HashMap<String,Object>();
    				infoMap.put("responseCode", IABHELPER_REMOTE_EXCEPTION);
    				EventManager.instance().postIxNote(kGooglePlaySkuDetailsReceived, infoMap);
    				return;
    			}
    			catch (Exception e) 
    			{
    				e.printStackTrace();
    				CrashReporter.instance().setCrashData(kCrashKeyGoogIapException, Log.getStackTraceString(e));

    				// Extra crash data to show which input or field was null when the request
    				// failed. The reply carries IABHELPER_UNKNOWN_ERROR.
    				if(_service == null)
    					CrashReporter.instance().appendCrashData(kCrashKeyGoogIapException, "_service is null!");
    				if(_context == null)
    					CrashReporter.instance().appendCrashData(kCrashKeyGoogIapException, "_context is null!");
    				if(item_type == null)
    					CrashReporter.instance().appendCrashData(kCrashKeyGoogIapException, "item_type is null!");
    				Map<String, Object> infoMap = new HashMap<String,Object>();
    				infoMap.put("responseCode", IABHELPER_UNKNOWN_ERROR);
    				EventManager.instance().postIxNote(kGooglePlaySkuDetailsReceived, infoMap);


    				return;
    			}

    			// A missing int code reads as 0 here as well.
    			int response = skuDetailsResponse.getInt(RESPONSE_CODE);
    			
    			ArrayList<String> skuDetails = skuDetailsResponse.getStringArrayList(
    					RESPONSE_GET_SKU_DETAILS_LIST);
    			// Detail entries are joined by ArrayList.toString, so two entries become "[first,
    			// second]"; with no list the data is empty.
    			String data = "";
    			if (skuDetails != null)
    				data = skuDetails.toString();

    			Map<String, Object> infoMap = new HashMap<String,Object>();
    			infoMap.put("responseCode", response);
    			infoMap.put("data", data);
    			EventManager.instance().postIxNote(kGooglePlaySkuDetailsReceived, infoMap);
    		}
    	}).start();

    }

    
    public void consumePurchaseAsync(final String token, final String developerPayload)
    {
    	// The token is logged on the caller's thread, while the binder call runs on a new thread
    	// so the caller never waits on the service.
    	Core.logd("GooglePlayIAPHelper: consumeAsyncInternal token " + token);

    	new Thread(new Runnable() {
    		public void run() {
    			Core.logd("GooglePlayIAPHelper: consumeAsyncInternal calling consumePurchaseInternal");
    			// Whatever the result, including -1100 with no service bound, it is posted along
    			// with the token and payload passed in, so a listener can match the note to its
    			// request.
    			int response = consumePurchaseInternal(token);

    			Map<String, Object> infoMap = new HashMap<String,Object>();
    			infoMap.put("responseCode", response);
    			infoMap.put("token", token);
    			infoMap.put("developerPayload", developerPayload);
    			EventManager.instance().postIxNote(kGooglePlayConsumeFinished, infoMap);
    		}
    	}).start();
    }

    /**
     * Binds the Play billing service; the connection fills in the service and the capability flags.
     */
    public void startSetup() {
        Core.logd("GooglePlayIAPHelper: Starting in-app billing setup.");
        // Setting an explicit package limits the bind to the Play Store's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        mServiceConn = new BillingServiceConnection(this);
        // When bindService returns false nothing will connect. Clearing mServiceConn then keeps
        // dispose() from unbinding a connection that was never made.
        if (!_context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            Core.loge("GooglePlayIAPHelper: Billing service unavailable on device.");
            mServiceConn = null;
        }
    }
}
