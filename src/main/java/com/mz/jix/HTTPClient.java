/*
 * Performs HTTP requests with HttpURLConnection and returns results through the native onResponse
 * callback. enqueue hands a request to a fixed thread pool, whose worker calls execute; execute
 * repeats performRequest under the retry rules, then the worker passes the final response and the
 * caller's handle to onResponse. performRequest configures the connection, sends any body, and
 * turns either the reply or a caught exception into an HTTPResponse carrying a ClientErrorCode
 * ordinal. The ConnectionPolicy supplies pool size, timeouts, redirects and retry settings, and is
 * only read here.
 */
package com.mz.jix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HTTPClient {

    private ExecutorService _threadPool;
    private ConnectionPolicy _connectionPolicy;

    public HTTPClient(ConnectionPolicy connectionPolicy) {
        // The pool size caps how many requests run at once, and further ones queue. A value of
        // zero or less makes newFixedThreadPool throw IllegalArgumentException.
        int numberOfThreads = connectionPolicy.getHttpMaxConnectionsPerHost();
        _threadPool = Executors.newFixedThreadPool(numberOfThreads);
        _connectionPolicy = connectionPolicy;
    }

    private final int READ_CHUNK_SIZE = 4096;
    /**
     * Buffers the whole stream in 4096-byte chunks and closes it in the finally block; a close
     * failure is only logged, so the bytes already read are still returned.
     */
    private byte[] readStream(InputStream inputStream) throws IOException {
        // The error stream may be absent when the server sends no body
        if (inputStream == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] data = new byte[READ_CHUNK_SIZE];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                bos.write(data, 0, count);
            }
            return bos.toByteArray();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Core.loge(e.getLocalizedMessage());
                }
            }
            bos.close();
        }
    }

    private void setConnectionProperties(final HttpURLConnection con, HTTPRequest request) throws IOException {
        String method = request.getMethod();
        // The policy gives seconds and HttpURLConnection wants milliseconds, so 30 becomes 30000;
        // 0 means no timeout.
        con.setConnectTimeout(_connectionPolicy.getConnectionTimeout() * 1000);
        con.setReadTimeout(_connectionPolicy.getReadTimeout() * 1000);
        con.setUseCaches(false);
        con.setInstanceFollowRedirects(_connectionPolicy.getFollowRedirects());
        con.setRequestMethod(method);
        con.setDoInput(true);

        //Populate headers
        Map<String, String> headers = request.getHeaders();
        // Headers are set before the body is written, because a connection opened by
        // getOutputStream rejects request properties with IllegalStateException.
        for (Map.Entry<String, String> pair : headers.entrySet()) {
            con.setRequestProperty(pair.getKey(), pair.getValue());
        }

        // Populate body
        if (method.equals("POST") || method.equals("PUT")) {
            // Only "POST" and "PUT" send a body, compared case-sensitively. Opening the output
            // stream already connects, so the later connect call in performRequest does nothing.
            con.setDoOutput(true);
            try (OutputStream outputStream = con.getOutputStream()) {
                byte[] body = request.getbody();
                outputStream.write(body, 0, body.length);
            }
        }
    }

    private HTTPResponse populateHTTPResponse(HttpURLConnection con, int response,
        HTTPRequest request, long startTimeMillis) throws IOException {
        HTTPResponse finalResponse = new HTTPResponse(request);
        byte[] responseMessage;
        String errorMessage = con.getResponseMessage();
        Map<String, List<String>> headers = con.getHeaderFields();

        // Only 2xx bodies come from getInputStream; other codes read the error stream, which may
        // be null and then yields an empty body.
        if(response >= 200 && response < 300) {
            responseMessage = readStream(con.getInputStream());
        } else {
            responseMessage = readStream(con.getErrorStream());
            Core.loge("Server error for url : " + request.getUrl());
            Core.loge("Server returned status code : " + errorMessage);
        }

        List<String> headerList = convertHeaders(headers);
        finalResponse.setHeaders(headerList);
        finalResponse.setStatusCode(response);
        finalResponse.setBody(responseMessage);
        finalResponse.setErrorMessage(errorMessage);
        // The exchange completed, so the client error code is kHTTPErrorNone even for a 404 or
        // 500; callers must check the status code too.
        finalResponse.sethttpClientErrorCode(ClientErrorCode.kHTTPErrorNone.ordinal());
        long endTime = System.currentTimeMillis();
        finalResponse.setDuration(endTime - startTimeMillis);
        return finalResponse;
    }

    /**
     * Status 0 marks that no HTTP status was received, and the ordinal of errorCode tells the
     * caller which kind of failure happened.
     */
    private HTTPResponse responseExceptionHandler(HTTPRequest request, String errorMessage,
        ClientErrorCode errorCode, long startTimeMillis) {
        Core.loge("HTTPClient request failed for url : " + request.getUrl());
        Core.loge("HTTPClient::request failed with error : " + errorMessage);

        HTTPResponse response = new HTTPResponse(request);
        response.setStatusCode(0);
        response.setErrorMessage(errorMessage);
        response.sethttpClientErrorCode(errorCode.ordinal());

        long endTime = System.currentTimeMillis();
        response.setDuration(endTime - startTimeMillis);

        return response;
    }

    private HTTPResponse performRequest(HTTPRequest request) {
        long startTimeMillis = System.currentTimeMillis();
        // Each catch below maps one group of exceptions to a ClientErrorCode. The specific
        // IOException subclasses are caught first, and the final IOException catch labels
        // everything else a client failure, including errors while reading the body.
        try {
            URL url;
            HttpURLConnection con;
            int responseCode;

            // Throws MalformedURLException, URISyntaxException
            url = new URL(request.getUrl());
            URI uri = url.toURI();
            uri = uri.normalize();
            url = uri.toURL();

            con = (HttpURLConnection) url.openConnection();
            setConnectionProperties(con, request);
            con.connect();

            responseCode = con.getResponseCode();
            // A reply that is not valid HTTP yields -1 and is reported as a client failure.
            if (responseCode == -1){
                throw new IOException("no code can be discerned from the response");
            }

            return populateHTTPResponse(con, responseCode, request, startTimeMillis);
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException | IllegalStateException e) {
            // Request creation error
            // URISyntaxException, MalformedURLException, IllegalArgumentException, IllegalStateException
            return responseExceptionHandler(request, e.getLocalizedMessage(),
                ClientErrorCode.kHTTPErrorBadRequest, startTimeMillis);
        } catch (java.net.SocketTimeoutException | java.net.ConnectException e) {
            // timeout
            // SocketTimeoutException, ConnectException
            return responseExceptionHandler(request, e.getLocalizedMessage(),
                ClientErrorCode.kHTTPErrorTimeout, startTimeMillis);
        } catch (java.net.UnknownHostException | javax.net.ssl.SSLException  e) {
            // Cannot connect error
            // java.net.UnknownHostException, javax.net.ssl.SSLException 
            return responseExceptionHandler(request, e.getLocalizedMessage(),
                ClientErrorCode.kHTTPErrorCannotConnect, startTimeMillis);
        } catch (java.net.ProtocolException | java.net.HttpRetryException e) {
            // Client failure error
            // ProtocolException, HttpRetryException
            return responseExceptionHandler(request, e.getLocalizedMessage(),
                ClientErrorCode.kHTTPErrorClientFailure, startTimeMillis);
        } catch (java.io.IOException e) {
            // All other I/O errors
            return responseExceptionHandler(request, e.getLocalizedMessage(),
                ClientErrorCode.kHTTPErrorClientFailure, startTimeMillis);
        }
    }

    /**
     * Blocks the calling thread for up to maxRetryCount + 1 attempts, retrying only timeouts and
     * connection failures. With maxRetryCount 2 and three timeouts, attempts 0 and 1 each send an
     * intermediate response to onResponse with handle 0 and isRetryRemaining true, and attempt 2
     * is returned with isRetryRemaining false.
     */
    public HTTPResponse execute(HTTPRequest request) {
        HTTPResponse response;
        for (int retry = 0;; retry++) {
            // Sleep if retrying
            if (retry > 0 && _connectionPolicy.getRetryDelay() > 0) {
                try {
                    // The delay is in seconds; an interrupt only cuts the sleep short and the
                    // retry still happens.
                    Thread.sleep(_connectionPolicy.getRetryDelay() * 1000);
                } catch (InterruptedException e) {
                    Core.loge(e.getLocalizedMessage());
                }
            }
            response = performRequest(request);

            ClientErrorCode errorCode;
            // Get Error code from an array of values
            try {
                // An out-of-range ordinal becomes kHTTPErrorUnknown, which is not retried.
                errorCode = ClientErrorCode.values()[response.gethttpClientErrorCode()];
            } catch (ArrayIndexOutOfBoundsException e) {
                Core.loge("HTTPClient::Unknown Client Error Code : " + e.getLocalizedMessage());
                errorCode = ClientErrorCode.kHTTPErrorUnknown;
            }

            // Only timeouts and connection failures are retried
            if (errorCode != ClientErrorCode.kHTTPErrorTimeout
                && errorCode != ClientErrorCode.kHTTPErrorCannotConnect) {
                break;
            }

            if (retry < _connectionPolicy.getmaxRetryCount()) {
                response.setIsRetryRemaining(true);
                this.onResponse(response, 0);
            }

            // Stop once the retries are used up
            if (retry >= _connectionPolicy.getmaxRetryCount()) {
                break;
            }
        }

        // Set Retry remaining as false for final retry attempt
        response.setIsRetryRemaining(false);
        return response;
    }

    // Convert java.util.Map<String, java.util.List<String>> to java.util.List<String>
    private static List<String> convertHeaders(Map<String, List<String>> headers) {
        // A header with several values becomes several "Name: value" lines; the null key, which
        // holds the status line, is skipped.
        List<String> res = new ArrayList<>(headers.size());
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            for (String value : entry.getValue()) {
                 res.add(entry.getKey() + ": " + value);
            }
        }
        return res;
    }

    /**
     * Returns at once; the response arrives later on a pool thread through onResponse with this
     * callbackHandle.
     */
    public void enqueue(final HTTPRequest request, final long callbackHandle) {
        _threadPool.execute(new Runnable() {
            public void run() {
                HTTPResponse response = execute(request);
                onResponse(response, callbackHandle);
            }
        });
    }

    // Native
    public native void onResponse(HTTPResponse response, long callbackHandle);
}
