/*
 * Robolectric tests of the Google Play billing controller against the billing service the test
 * host provides: setup, product details, paged purchases, the purchase flow with its activity
 * result, consumption, unbinding on destroy, the codes returned when the service cannot be bound,
 * and the response code helpers. Engine collects the notes the controller posts, and the tests
 * clear it between steps so each wait or lookup sees only the newest note.
 */
package com.mz.googleplayiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.mz.ixnative.Engine;
import com.mz.jix.MainActivity;
import com.mz.playstore.PlayStoreBilling;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

/** Purchases through Google Play billing v3, against the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Lets the host run pending work first, then waits for the named note with a limit of 5000 and
     * returns its data map.
     */
    private static HashMap<?, ?> await(String note) throws InterruptedException {
        Host.idle();
        return Engine.awaitNote(note, 5000);
    }

    @Test
    public void setupDetailsPurchasesBuyAndConsume() throws Exception {
        ActivityController<MainActivity> controller = Host.start(null, null);
        MainActivity activity = controller.get();
        Application app = activity.getApplication();
        PlayStoreBilling store = Host.playStore();
        store.addProduct("gems", "inapp", "Gems", "1.00");

        GooglePlayIAPController iap = GooglePlayIAPController.instance();
        HashMap<?, ?> connected = await("GooglePlayServiceConnected");
        assertEquals(0, connected.get("inappResponse"));
        assertEquals(0, connected.get("subscriptionResponse"));
        assertTrue(iap.billingSupported());

        // The comma list asks for gems and other; the reply contains gems only, because the store
        // was given no product named other.
        iap.getSkuDetails("inapp", "gems,other");
        HashMap<?, ?> details = await("GooglePlaySkuDetailsReceived");
        assertEquals(0, details.get("responseCode"));
        assertTrue(((String) details.get("data")).contains("\"productId\":\"gems\""));
        assertFalse(((String) details.get("data")).contains("other"));

        String token = store.grantPurchase("gems", "inapp", "p1");
        store.grantPurchase("gems", "inapp", "p2");
        store.grantPurchase("gems", "inapp", "p3");
        // An empty continuation token asks for the first page; with three purchases granted, that
        // page holds two and hands back continuation token 2.
        iap.getPurchases("inapp", "");
        HashMap<?, ?> page = await("GooglePlayPurchasesReceived");
        assertEquals(2, new JSONArray((String) page.get("purchaseItems")).length());
        assertEquals("2", page.get("continuationToken"));
        // Cleared so the next wait cannot return the first page's note again.
        Engine.clear();
        // Passing 2 fetches the remaining purchase, and this last page carries no continuation
        // token.
        iap.getPurchases("inapp", "2");
        HashMap<?, ?> last = await("GooglePlayPurchasesReceived");
        assertEquals(1, new JSONArray((String) last.get("purchaseData")).length());
        assertNull(last.get("continuationToken"));

        // An unknown sku is refused at once; gems returns OK and starts the buy activity for
        // result with request code 1001 and the sku as an extra.
        assertEquals(GooglePlayIAPHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                iap.launchPurchaseFlow("other", "inapp", "dev", 1001, ""));
        assertEquals(GooglePlayIAPHelper.BILLING_RESPONSE_RESULT_OK, iap.launchPurchaseFlow("gems", "inapp", "dev", 1001, "acct"));
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", "gems").put("developerPayload", "dev").toString())
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, buy.requestCode);
        assertEquals("gems", buy.intent.getStringExtra("sku"));
        // Delivering the result to the activity routes it to the controller, which posts a
        // purchase response with the request code, response code, purchase data and developer
        // payload.
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, bought);
        HashMap<?, ?> purchase = Engine.notes("GooglePlayPurchaseResponse").get(0);
        assertEquals(1001, purchase.get("requestCode"));
        assertEquals(0, purchase.get("responseCode"));
        assertTrue(((String) purchase.get("purchaseData")).contains("gems"));
        assertEquals("dev", purchase.get("developerPayload"));
        Engine.clear();
        // A cancelled result with empty data still answers request 1001, with empty purchase data;
        // a result for code 7, which no purchase flow used, is only logged.
        invokeResult(activity, 1001, Activity.RESULT_CANCELED, new Intent());
        assertEquals("", Engine.notes("GooglePlayPurchaseResponse").get(0).get("purchaseData"));
        invokeResult(activity, 7, Activity.RESULT_OK, bought);
        assertEquals(7, Engine.notes("GooglePlayPurchasesLog").get(0).get("requestCode"));

        // Consuming the same token twice: the first call succeeds with 0, the second reports that
        // the item is not owned.
        iap.consumePurchase(token, "p1");
        assertEquals(0, await("GooglePlayConsumeFinished").get("responseCode"));
        Engine.clear();
        iap.consumePurchase(token, "p1");
        assertEquals(GooglePlayIAPHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, await("GooglePlayConsumeFinished").get("responseCode"));

        // Destroying the activity must unbind the billing service, which leaves exactly one
        // unbound connection.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    private static void invokeResult(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        // Calls MainActivity's own onActivityResult through reflection with access enabled, to
        // deliver a result directly.
        java.lang.reflect.Method result = MainActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(activity, requestCode, resultCode, data);
    }

    @Test
    public void withoutTheServiceCallsReturnNotConnectedCodes() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        // Declaring the bind action unbindable keeps the helper from ever connecting, so each call
        // below takes its not-connected path.
        shadowOf(activity.getApplication()).declareActionUnbindable(PlayStoreBilling.kBindAction);
        GooglePlayIAPController iap = GooglePlayIAPController.instance();
        Host.idle();
        // Without a connection the calls report different codes: not connected for the purchase
        // flow, helper null for consume, unknown error for the purchase and details queries, and
        // billingSupported is false.
        assertEquals(GooglePlayIAPHelper.IABHELPER_SERVICE_NOT_CONNECTED, iap.launchPurchaseFlow("gems", "inapp", "dev", 1, ""));
        iap.consumePurchase("t", "p");
        assertEquals(GooglePlayIAPHelper.IABHELPER_HELPER_NULL, await("GooglePlayConsumeFinished").get("responseCode"));
        assertFalse(iap.billingSupported());
        iap.getPurchases("inapp", null);
        assertEquals(GooglePlayIAPHelper.IABHELPER_UNKNOWN_ERROR, await("GooglePlayPurchasesReceived").get("responseCode"));
        iap.getSkuDetails("inapp", "gems");
        assertEquals(GooglePlayIAPHelper.IABHELPER_UNKNOWN_ERROR, await("GooglePlaySkuDetailsReceived").get("responseCode"));

        // A null result is still claimed as handled, and it is logged with the message data is
        // empty.
        assertTrue(iap.handleActivityResult(1, Activity.RESULT_CANCELED, null));
        assertEquals("data is empty", Engine.notes("GooglePlayPurchasesLog").get(0).get("dataError"));
    }

    @Test
    public void responseCodeRules() {
        // Descriptions read code, colon, text; codes without an entry give Unknown in both the
        // positive and the negative range.
        assertEquals("-1003:Purchase signature verification failed", GooglePlayIAPHelper.getResponseDesc(-1003));
        assertEquals("-1100:Unknown IAB Helper Error", GooglePlayIAPHelper.getResponseDesc(-1100));
        assertEquals("7:Item Already Owned", GooglePlayIAPHelper.getResponseDesc(7));
        assertEquals("9:Unknown", GooglePlayIAPHelper.getResponseDesc(9));
        assertEquals("-5:Unknown", GooglePlayIAPHelper.getResponseDesc(-5));

        GooglePlayIAPHelper helper = new GooglePlayIAPHelper(org.robolectric.RuntimeEnvironment.getApplication());
        Bundle bundle = new Bundle();
        // A bundle without RESPONSE_CODE counts as OK, a long is read as its int value, and a
        // string under the key gives the mistyped code.
        assertEquals(GooglePlayIAPHelper.BILLING_RESPONSE_RESULT_OK, helper.getResponseCodeFromBundle(bundle));
        bundle.putLong("RESPONSE_CODE", 7L);
        assertEquals(7, helper.getResponseCodeFromBundle(bundle));
        bundle.putString("RESPONSE_CODE", "7");
        assertEquals(GooglePlayIAPHelper.IABHELPER_RESPONSE_MISTYPED, helper.getResponseCodeFromBundle(bundle));
    }
}
