// Stand-in for ExoPlayer's old ExoPlayerFactory, which the served 2.14.2 no longer has: hands on
// to SimpleExoPlayer.Builder of 2.14.2.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.lang.reflect.Field;

public final class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer.Builder(contextOf(renderersFactory), renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
    }

    // The old call took no context; the renderers factory was built with the one to use.
    private static Context contextOf(RenderersFactory renderersFactory) {
        try {
            // Any factory but DefaultRenderersFactory fails here, though the library's call took
            // any RenderersFactory.
            Field field = DefaultRenderersFactory.class.getDeclaredField("context");
            field.setAccessible(true);
            return (Context) field.get(renderersFactory);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("a DefaultRenderersFactory is needed", e);
        }
    }
}
