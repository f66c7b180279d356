// Engine stand-in (see Engine): HTTP responses handed to the engine.
package com.mz.ixnative;

import com.mz.jix.HTTPResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mz.jix.HTTPClient", isInAndroidSdk = false)
public class ShadowHTTPClient {
    @Implementation
    protected void onResponse(HTTPResponse response, long callbackHandle) {
        Engine.record("httpResponse", callbackHandle, response.getStatusCode(),
                new String(response.getBody()), response.gethttpClientErrorCode(), response);
    }
}
