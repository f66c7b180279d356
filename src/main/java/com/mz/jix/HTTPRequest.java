/*
 * Immutable description of one HTTP request: URL, method, headers and body. The constructor keeps
 * the given map and array themselves rather than copies, so later changes the caller makes to them
 * show through the getters.
 */
package com.mz.jix;

import java.util.Map;

/**
 * An HTTP request as the engine builds it for HTTPClient.
 */
public class HTTPRequest
{
    private final String _url;
    private final String _method;
    private final Map<String, String> _headers;
    private final byte[] _body;

    public HTTPRequest(String url, String method, Map<String, String> headers, byte[] body)
    {
        _url = url;
        _method = method;
        _headers = headers;
        _body = body;
    }

    public String getUrl()
    {
        return _url;
    }

    public String getMethod()
    {
        return _method;
    }

    public Map<String, String> getHeaders()
    {
        return _headers;
    }

    public byte[] getbody()
    {
        return _body;
    }
}
