/*
 * Robolectric tests of the Kochava setup and its deep links, install referral handling, and the
 * user agent given to Kochava. ActivityDelegate keeps referral values in static state, so the
 * tests reset it before relying on it.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import com.kochava.base.Tracker;
import com.mz.ixnative.Engine;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Kochava attribution, install referral and the referral data. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    @Test
    public void kochavaStartsWithTheAppIdAndPassesTheDeepLink() throws Exception {
        Host.start(null, null);
        ActivityDelegate.initializeKochava(true, "guid-1");
        Host.idle();
        Tracker.Configuration configuration = Tracker.getConfiguration();
        // The configured app guid is kochava-app-guid, not the guid-1 argument.
        assertEquals("kochava-app-guid", configuration.getAppGuid());
        // An attribution with click.deeplink passes that link to the engine; one without it passes
        // an empty string, so each update leads to its own kochavaDeeplink call.
        configuration.getAttributionUpdateListener().onAttributionUpdated("{\"click\":{\"deeplink\":\"gof://deal/5\"}}");
        configuration.getAttributionUpdateListener().onAttributionUpdated("{\"install\":{}}");
        assertEquals("gof://deal/5", Engine.calls("kochavaDeeplink").get(0).arg(0));
        assertEquals("", Engine.calls("kochavaDeeplink").get(1).arg(0));
    }

    @Test
    public void referralBroadcastAndReferralDataKeys() throws Exception {
        Context app = Host.start(null, null).get().getApplicationContext();
        // Both values are reset first, since values left by other tests would otherwise match or
        // mask the assertions.
        ActivityDelegate.clearReferralData();
        ActivityDelegate.setReferrerURL("");
        // The broadcast is sent to AggregateReferralReceiver; the assertions show it fills
        // ActivityDelegate's data and URL and Kochava's referrer alike.
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").setClass(app, AggregateReferralReceiver.class)
                .putExtra("referrer", "utm_source=friend");
        app.sendBroadcast(referral);
        Host.idle();
        assertEquals("utm_source=friend", ActivityDelegate.getReferralData());
        assertEquals("utm_source=friend", ActivityDelegate.getReferrerURL());
        assertEquals("utm_source=friend", com.kochava.base.ReferralReceiver.getReferrer());

        // Clearing referral data empties only the data; the referrer URL keeps its value.
        ActivityDelegate.clearReferralData();
        assertEquals("", ActivityDelegate.getReferralData());
        assertEquals("utm_source=friend", ActivityDelegate.getReferrerURL());
        ActivityDelegate.setReferrerData("again");
        assertEquals("again", ActivityDelegate.getReferralData());
    }

    @Test
    public void userAgentComesFromHttpAgentOrTheWebViewDefault() throws Exception {
        Host.start(null, null);
        String previous = System.getProperty("http.agent");
        try {
            // A set http.agent is returned as is, while a blank one falls back to a non-blank
            // value. The finally block restores the process-wide property for other tests.
            System.setProperty("http.agent", "GameAgent/1.0");
            assertEquals("GameAgent/1.0", ActivityDelegate.getKochavaUserAgent());
            System.setProperty("http.agent", " ");
            assertFalse(ActivityDelegate.getKochavaUserAgent().trim().isEmpty());
        } finally {
            if (previous == null) {
                System.clearProperty("http.agent");
            } else {
                System.setProperty("http.agent", previous);
            }
        }
    }
}
