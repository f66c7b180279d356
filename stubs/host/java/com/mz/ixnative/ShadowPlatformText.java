// Engine stand-in (see Engine): the engine's content files, read from the folder given by the
// system property "ixnative.content" (default stubs/host/content).
package com.mz.ixnative;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mz.jix.PlatformText", isInAndroidSdk = false)
public class ShadowPlatformText {
    private static File content(String path) {
        return new File(System.getProperty("ixnative.content", "stubs/host/content"), path);
    }

    @Implementation
    protected static boolean nativeIsContentAvailable(String path) {
        boolean available = content(path).isFile();
        Engine.record("isContentAvailable", path, available);
        return available;
    }

    @Implementation
    protected static byte[] nativeLoadContent(String path) {
        Engine.record("loadContent", path);
        try {
            return Files.readAllBytes(content(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
