// Plain stand-in for the Play Store's in-app billing service (billing v3), which is not rebuilt.
// It answers unpaid: billing is supported for "inapp" and "subs", but it sells and owns nothing.
// Only a test's own call adds a product (addProduct) or grants a purchase (grantPurchase).
// Purchases come in pages of kPageSize with a continuation token. The host's part hands it to
// bindService for the billing intent (bindTo).
package com.mz.playstore;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    public static final String kBindAction = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String kPackage = "com.android.vending";
    public static final int kPageSize = 2;

    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context _context;
    private final Map<String, JSONObject> _products = new HashMap<>();
    private final List<JSONObject> _purchases = new ArrayList<>();

    public PlayStoreBilling(Context context) {
        _context = context;
    }

    /** Registers this service as the one bindService connects to for the billing intent. */
    public PlayStoreBilling bindTo(Application application) {
        Intent intent = new Intent(kBindAction).setPackage(kPackage);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(kPackage, "InAppBillingService"), this);
        return this;
    }

    public synchronized void addProduct(String sku, String type, String title, String price) throws JSONException {
        _products.put(sku, new JSONObject().put("productId", sku).put("type", type)
                .put("title", title).put("price", price));
    }

    /** Grants a purchase of the product and returns its token. */
    public synchronized String grantPurchase(String sku, String type, String developerPayload) throws JSONException {
        String token = "token-" + sku + "-" + _purchases.size();
        _purchases.add(new JSONObject().put("orderId", "order-" + _purchases.size())
                .put("packageName", _context.getPackageName()).put("productId", sku).put("type", type)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", developerPayload).put("purchaseToken", token));
        return token;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // This ignores apiVersion and packageName, while the Play Store's service also checks that
        // the version is supported and that the package belongs to the caller.
        return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = _products.get(sku);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle result = code(OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        JSONObject product = _products.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            return code(ITEM_UNAVAILABLE);
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage(kPackage)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle result = code(OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, buy,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        List<JSONObject> owned = new ArrayList<>();
        for (JSONObject purchase : _purchases) {
            if (type.equals(purchase.optString("type"))) {
                owned.add(purchase);
            }
        }
        // The continuation token is just the index of the next purchase, where the Play Store's
        // token is an opaque string; for example, three owned purchases give items 0 and 1 and the
        // token "2" on the first call, then item 2 and no token.
        int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int to = Math.min(owned.size(), from + kPageSize);
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : owned.subList(from, to)) {
            items.add(purchase.optString("productId"));
            data.add(purchase.toString());
            // Each signature is an empty string, where the Play Store signs every purchase's data
            // with the app's licensing key, so checking one against that key fails.
            signatures.add("");
        }
        Bundle result = code(OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        if (to < owned.size()) {
            result.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(to));
        }
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (JSONObject purchase : _purchases) {
            if (purchaseToken.equals(purchase.optString("purchaseToken"))) {
                _purchases.remove(purchase);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        // extraParams is ignored here, unlike the Play Store, which acts on them.
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    private static Bundle code(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        return bundle;
    }
}
