/*
 * Checks the app's three reporting paths. CrashReporter calls must show up in Engine's record of
 * native calls. JavaReporter must post a URL-encoded form to the address in the report_url
 * resource, which a local HttpServer receives and decodes into a map for the assertions. SendTask
 * and JavaErrorReporter must give up without a usable address. Each test first resets the app's
 * static state through Host.
 */
package com.mz.jix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mz.ixnative.Engine;
import com.mz.jix.Core;
import com.sun.net.httpserver.HttpServer;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Crash data to the engine, Java crash and error reports. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Test
    public void crashReporterCallsReachTheEngine() throws Exception {
        // Only newProcess is needed here; it also clears Engine's record, so get(0) is this test's
        // call.
        Host.newProcess();
        CrashReporter.instance().checkpoint("Lifecycle", "here");
        CrashReporter.instance().appendCrashData("Key", "value");
        CrashReporter.instance().markAppEnd();
        // arg(0) is the key and arg(1) the value.
        assertEquals("here", Engine.calls("checkpoint").get(0).arg(1));
        assertEquals("value", Engine.calls("crashData").get(0).arg(1));
        assertEquals(1, Engine.calls("markAppEnd").size());
    }

    @Test
    public void javaReporterPostsItsFormToTheReportUrl() throws Exception {
        // The app is started before its report_url resource is read.
        Host.start(null, null);
        URI reportUrl = URI.create(Core.appResString("report_url"));
        Map<String, String> form = new HashMap<>();
        // The server binds the very host and port of report_url, so the reporter's post arrives
        // here without any change to the app.
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName(reportUrl.getHost()), reportUrl.getPort()), 0);
        server.createContext(reportUrl.getPath(), exchange -> {
            // The body is split on & and each pair on its first = only, so a value may itself
            // contain =. Both sides are then URL-decoded.
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            JavaReporter reporter = JavaReporter.instance();
            reporter.setCrashedInfo(new IllegalStateException("boom"));
            // The get waits at most 10 seconds, so the form has been filled before the server is
            // stopped.
            reporter.send(false).get(10, TimeUnit.SECONDS);
        } finally {
            // Stopping in finally releases the port even when the send times out.
            server.stop(0);
        }
        assertEquals("gof", form.get("game_id"));
        assertEquals("com.arenaofstarsonline.chof", form.get("bundle_id"));
        assertEquals("4.2.32.34", new JSONObject(form.get("metadata")).getString("AppVersion"));
        // The exception was made in this test, so its stack trace names this class.
        assertTrue(form.get("java_stacktrace").contains("ReportTest"));
        assertTrue(new JSONObject(form.get("device_info")).length() > 0);
        assertTrue(form.containsKey("event_id") && form.containsKey("crashtime"));
    }

    @Test
    public void emptyReportUrlSendsNothing() throws Exception {
        Host.start(null, null);
        Map<String, String> form = new HashMap<>();
        form.put("game_id", "gof");
        // post answers false for an empty URL and for a null one.
        assertFalse(new SendTask().post("", form));
        assertFalse(new SendTask().post(null, form));
    }

    @Test
    public void errorReportToUnreachableAddressIsOnlyLogged() throws Exception {
        Host.start(null, null);
        JavaErrorReporter reporter = JavaErrorReporter.instance();
        reporter.setCrashedInfo(new RuntimeException("minor"));
        SendTask task = reporter.send(false);
        // The send to an address that can't be reached ends with a null result rather than an
        // exception; 20 seconds leaves time for the attempt to give up.
        assertEquals(null, task.get(20, TimeUnit.SECONDS));
    }
}
