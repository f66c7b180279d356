package com.mz.jix;

/**
 * Kind of the active network connection.
 */
public enum ConnectionType
{
    kWiFi,
    kMobile,
    /**
     * Ethernet and other transports that are neither WiFi nor mobile map here.
     */
    kUnknown
}
