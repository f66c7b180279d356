/*
 * Immutable set of connection settings handed to an HTTPClient; the constructor stores all six
 * values and each getter returns one unchanged, with no range checks, so zero or negative timeouts
 * and counts pass through as given.
 */
package com.mz.jix;

/**
 * Connection settings of an HTTPClient. Times are in seconds.
 */
public class ConnectionPolicy
{
    private final int _httpMaxConnectionsPerHost;
    private final int _connectionTimeout;
    private final int _readTimeout;
    /**
     * Delay before a retry, in seconds like the two timeouts.
     */
    private final int _retryDelay;
    private final boolean _followRedirects;
    /**
     * Read through getmaxRetryCount; unlike the other numeric fields it is a count, not a time in
     * seconds.
     */
    private final int _maxRetryCount;

    public ConnectionPolicy(int httpMaxConnectionsPerHost, int connectionTimeout, int readTimeout,
                            int retryDelay, boolean followRedirects, int maxRetryCount)
    {
        _httpMaxConnectionsPerHost = httpMaxConnectionsPerHost;
        _connectionTimeout = connectionTimeout;
        _readTimeout = readTimeout;
        _retryDelay = retryDelay;
        _followRedirects = followRedirects;
        _maxRetryCount = maxRetryCount;
    }

    public int getHttpMaxConnectionsPerHost()
    {
        return _httpMaxConnectionsPerHost;
    }

    public int getConnectionTimeout()
    {
        return _connectionTimeout;
    }

    public int getReadTimeout()
    {
        return _readTimeout;
    }

    public int getRetryDelay()
    {
        return _retryDelay;
    }

    public boolean getFollowRedirects()
    {
        return _followRedirects;
    }

    public int getmaxRetryCount()
    {
        return _maxRetryCount;
    }
}
