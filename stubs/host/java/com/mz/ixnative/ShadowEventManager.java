// Engine stand-in (see Engine): notes posted to the engine.
package com.mz.ixnative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(className = "com.mz.jix.EventManager", isInAndroidSdk = false)
public class ShadowEventManager {
    @Implementation
    protected static void nativePostIxNote(String eventId, HashMap<?, ?> eventData) {
        Engine.record("note", eventId, eventData);
    }
}
