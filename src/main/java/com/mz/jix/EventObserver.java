/*
 * Callback contract that EventManager calls with the event name and its payload map.
 */
package com.mz.jix;

import java.util.HashMap;

public interface EventObserver
{
    void onIxEvent(String eventName, HashMap<String,Object> data);
}
