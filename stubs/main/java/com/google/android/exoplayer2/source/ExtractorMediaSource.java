// Stand-in for ExoPlayer's old ExtractorMediaSource, which the served 2.14.2 no longer has: its
// Factory hands on to ProgressiveMediaSource.Factory of 2.14.2.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource {
    public static final class Factory {
        private final ProgressiveMediaSource.Factory _factory;

        public Factory(DataSource.Factory dataSourceFactory) {
            _factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return _factory.createMediaSource(MediaItem.fromUri(uri));
        }
    }
}
