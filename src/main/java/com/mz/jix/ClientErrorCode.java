package com.mz.jix;

/**
 * Transport error of an HTTP request. The ordinal is the code the engine receives.
 */
public enum ClientErrorCode
{
    /**
     * Constants must stay in this order, because each ordinal is the code the engine receives.
     */
    kHTTPErrorNone,
    kHTTPErrorBadRequest,
    kHTTPErrorTimeout,
    kHTTPErrorCannotConnect,
    kHTTPErrorClientFailure,
    kHTTPErrorUnknown
}
