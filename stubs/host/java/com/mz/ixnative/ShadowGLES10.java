// Stand-in for the GL context of the engine's render thread, which Robolectric has not: it
// answers the texture size limit that text rendering asks for.
package com.mz.ixnative;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {
    public static final int kMaxTextureSize = 4096;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Other names leave params unchanged here, unlike GL, which writes the value for every
        // valid name.
        if (pname == GLES10.GL_MAX_TEXTURE_SIZE) {
            params[offset] = kMaxTextureSize;
        }
    }
}
