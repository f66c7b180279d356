/*
 * Tests HTTPClient against a JDK HttpServer on loopback. execute returns an HTTPResponse to the
 * caller, while enqueue answers through the engine's httpResponse call with the id it was given.
 * Failed attempts that are retried are also reported through that call. Each test starts from a
 * new host process, and the server is stopped after it.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mz.ixnative.Engine;
import com.sun.net.httpserver.HttpServer;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The HTTP client the engine uses, against a listener on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HTTPClientTest {
    private HttpServer _server;
    private String _base;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        // Port 0 lets the system pick a free port, which is read back for the base URL, so tests
        // never depend on a fixed port.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /echo answers with the method, the X-Game header and the body, separated by spaces, so
        // one response shows all three arrived; a GET with an empty body gives "GET gof ".
        _server.createContext("/echo", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // /missing answers 404 with a body, to check that the body of an error status is still
        // read.
        _server.createContext("/missing", exchange -> {
            byte[] body = "no such thing".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        _server.start();
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    /**
     * Every request carries X-Game: gof so that /echo can show the headers were sent.
     */
    private static HTTPRequest request(String url, String method, String body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Game", "gof");
        return new HTTPRequest(url, method, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void executeAndEnqueueReachTheServerAndTheEngine() throws Exception {
        HTTPClient client = new HTTPClient(new ConnectionPolicy(2, 5, 5, 0, true, 0));
        HTTPResponse get = client.execute(request(_base + "/echo", "GET", ""));
        assertEquals(200, get.getStatusCode());
        assertEquals("GET gof ", new String(get.getBody(), StandardCharsets.UTF_8));
        // getHeaders is read as text, and the test expects the reply header as the line "X-reply:
        // yes".
        assertTrue(get.getHeaders().contains("X-reply: yes"));
        assertEquals(ClientErrorCode.kHTTPErrorNone.ordinal(), get.gethttpClientErrorCode());
        // With this policy, no retry is left after a success.
        assertFalse(get.getIsRetryRemaining());

        client.enqueue(request(_base + "/echo", "POST", "score=9"), 77L);
        // enqueue returns before the response arrives, so this polls for up to 10 seconds for the
        // engine call.
        long end = System.currentTimeMillis() + 10000;
        while (Engine.calls("httpResponse").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Engine.Call response = Engine.calls("httpResponse").get(0);
        // The engine call carries the enqueue id, the status and the body as a string.
        assertEquals(77L, response.arg(0));
        assertEquals(200, response.arg(1));
        assertEquals("POST gof score=9", response.arg(2));
    }

    @Test
    public void refusedConnectionIsRetriedThenFails() throws Exception {
        int port;
        // Binding and then closing a socket on port 0 yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        HTTPClient client = new HTTPClient(new ConnectionPolicy(1, 2, 2, 0, true, 2));
        HTTPResponse response = client.execute(request("http://127.0.0.1:" + port + "/", "GET", ""));
        // A refused connection has no status, which reads as 0, and is reported as a timeout
        // error.
        assertEquals(0, response.getStatusCode());
        assertEquals(ClientErrorCode.kHTTPErrorTimeout.ordinal(), response.gethttpClientErrorCode());
        List<Engine.Call> retries = Engine.calls("httpResponse");
        // With this policy the failure gives two httpResponse calls. Each has id 0 and carries the
        // failed HTTPResponse, with an error message, as its fifth argument.
        assertEquals(2, retries.size());
        assertEquals(0L, retries.get(0).arg(0));
        assertTrue(((HTTPResponse) retries.get(0).arg(4)).getErrorMessage() != null);
        assertFalse(response.getIsRetryRemaining());
    }

    @Test
    public void malformedUrlIsBadRequestWithoutRetry() {
        HTTPClient client = new HTTPClient(new ConnectionPolicy(1, 2, 2, 0, true, 3));
        // A URL that cannot be parsed is a bad request and produces no httpResponse call, so it is
        // not retried.
        HTTPResponse response = client.execute(request("not a url", "GET", ""));
        assertEquals(ClientErrorCode.kHTTPErrorBadRequest.ordinal(), response.gethttpClientErrorCode());
        assertTrue(Engine.calls("httpResponse").isEmpty());
    }

    @Test
    public void clientErrorBodyComesFromTheErrorStream() {
        HTTPClient client = new HTTPClient(new ConnectionPolicy(1, 5, 5, 0, true, 0));
        HTTPResponse response = client.execute(request(_base + "/missing", "GET", ""));
        // A 404 status with its body read from the error stream counts as a normal response, with
        // error code none.
        assertEquals(404, response.getStatusCode());
        assertEquals("no such thing", new String(response.getBody(), StandardCharsets.UTF_8));
        assertEquals(ClientErrorCode.kHTTPErrorNone.ordinal(), response.gethttpClientErrorCode());
    }
}
