/*
 * Mutable result of one HTTPRequest: the request is fixed at construction and every other field is
 * filled in through setters. A field that is never set reads as its Java default: null headers and
 * message, zero status, error code and duration, and a false retry flag.
 */
package com.mz.jix;

import java.util.List;

/**
 * The outcome of an HTTPRequest, read by the engine.
 */
public class HTTPResponse
{
    private final HTTPRequest _request;
    private List<String> _headers;
    private int _statusCode;
    /**
     * Starts as an empty array rather than null, so a response whose body was never set reads as
     * zero bytes; setBody can still store null.
     */
    private byte[] _body = new byte[0];
    private String _errorMessage;
    private int _httpClientErrorCode;
    private long _duration;
    /**
     * Whether another attempt is still allowed for the request; false until setIsRetryRemaining is
     * called.
     */
    private boolean _isRetryRemaining;

    public HTTPResponse(HTTPRequest request)
    {
        _request = request;
    }

    public HTTPRequest getRequest()
    {
        return _request;
    }

    public List<String> getHeaders()
    {
        return _headers;
    }

    public void setHeaders(List<String> headers)
    {
        _headers = headers;
    }

    public int getStatusCode()
    {
        return _statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        _statusCode = statusCode;
    }

    public byte[] getBody()
    {
        return _body;
    }

    public void setBody(byte[] body)
    {
        _body = body;
    }

    public String getErrorMessage()
    {
        return _errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        _errorMessage = errorMessage;
    }

    public int gethttpClientErrorCode()
    {
        return _httpClientErrorCode;
    }

    public void sethttpClientErrorCode(int httpClientErrorCode)
    {
        _httpClientErrorCode = httpClientErrorCode;
    }

    public long getDuration()
    {
        return _duration;
    }

    public void setDuration(long duration)
    {
        _duration = duration;
    }

    public boolean getIsRetryRemaining()
    {
        return _isRetryRemaining;
    }

    public void setIsRetryRemaining(boolean isRetryRemaining)
    {
        _isRetryRemaining = isRetryRemaining;
    }
}
