package com.mz.jix;

/**
 * Registers this device with a push service and removes that registration.
 */
interface PushNotificationRegistry
{
    void enregister();
    /**
     * PushManager calls this off the main thread, while enregister runs on the caller's thread.
     */
    void deregister();
}
