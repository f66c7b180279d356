/*
 * Plays a video URL with ExoPlayer into a TextureView inside a full-size RelativeLayout laid over
 * the current activity's content. Each public method except the listener callbacks posts its work
 * through Core.runOnUiThread, so player and view state change on the UI thread in call order. The
 * player's state and error callbacks update _isFinished and _isPlaying, which play reads to decide
 * where to seek. Those callbacks also send playback-finished and error notes through EventManager.
 * A typical sequence is construct, setUrl, show and play(true), ending with removeVideoView.
 */
package com.mz.jix.video;

import android.app.Activity;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.mz.jix.Core;
import com.mz.jix.EventManager;

import java.util.HashMap;

public class VideoViewController implements Player.EventListener {

    private RelativeLayout parentLayout = null;
    private DataSource.Factory dataSourceFactory;
    private TextureView _textureView;
    private SimpleExoPlayer player;
    /**
     * Position in milliseconds saved by play(false) and sought back to by play(true) while the
     * player is not already set to play.
     */
    private long _seekTime = 0;
    private boolean _isPlaying = false;
    /**
     * Read by init and setLooping to choose REPEAT_MODE_ALL or REPEAT_MODE_OFF.
     */
    private boolean _isLooping = false;
    /**
     * Set on STATE_ENDED and cleared on STATE_READY; it makes play(true) restart from zero and
     * keeps the finish note to one per ending.
     */
    private boolean _isFinished = false;
    /**
     * Kept so onPlayerError can rebuild the source for the same stream.
     */
    private String _url = "";

    /**
     * Does no work itself; the player and views are built by init once the UI thread runs it.
     */
    public VideoViewController()
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    @UiThread
    private void init()
    {
        Activity activity = Core.getActivity();

        // Creates a default load control.
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // Open up a dataSourceFactory factory so ExoPlayback can read from a (internet) source
        dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(activity, Core.appPackageName()));

        // Creates a new default instance of an ExoPlayer for our android context to render video with
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(activity), new DefaultTrackSelector(), loadControl);

        // Catch player events here.
        player.addListener(this);

        // Only OFF and ALL repeat modes are used in this controller.
        player.setRepeatMode(_isLooping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Creates a new Texture to render the video ExoPlayback rendered
        _textureView = new TextureView(activity);
        // The texture fills the parent until setVideoViewPosition replaces its size and margins.
        _textureView.setLayoutParams(layoutParams);

        // Sets the contentview of the player to the texture
        player.setVideoTextureView(_textureView);

        // The parent fills the activity content; setVideoViewPosition then places the texture
        // inside it with margins and a size.
        parentLayout = new RelativeLayout(activity);
        parentLayout.addView(_textureView);
        activity.addContentView(parentLayout, layoutParams);
    }

    public void setVideoViewPosition(final float posX, final float posY, final float sizeW, final float sizeH)
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cast holds because init gave the texture RelativeLayout.LayoutParams. Floats
                // are truncated to pixels, e.g. 10.7 becomes 10.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _textureView.getLayoutParams();
                params.setMargins((int) posX, (int) posY, 0, 0);
                params.width = (int) sizeW;
                params.height = (int) sizeH;
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                // Setting the params again makes the view re-read the changed margins and size.
                _textureView.setLayoutParams(params);
                _textureView.invalidate();
            }
        });
    }

    public void setUrl(final String url)
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored before the type check, so onPlayerError retries the latest URL even when
                // it was rejected here.
                _url = url;
                Uri uri = Uri.parse(url);
                // The type is inferred from the URL, e.g. a path ending in .m3u8 is HLS; DASH and
                // SmoothStreaming types reach the default case and are rejected.
                int type = Util.inferContentType(uri);
                BaseMediaSource videoSource = null;
                switch (type) {
                    case C.TYPE_HLS:
                        videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                        break;
                    case C.TYPE_OTHER:
                        videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                        break;
                    default: {
                        videoSource = null;
                    }
                }
                // On rejection, any previously prepared source stays in the player.
                if (videoSource == null) {
                    Core.loge("Video Player URL is not of a supported file type: " + url + " (type: " + type + ")");
                    return;
                }

                // Prepares the mediaSource so it can be used by ExoPlayer
                player.prepare(videoSource, true, false);
            }
        });
    }

    public void show()
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _textureView.setVisibility(View.VISIBLE);
                _textureView.requestLayout();
                _textureView.invalidate();
            }
        });
    }

    public void hide()
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the texture's layout space, unlike the GONE used by
                // removeVideoView.
                _textureView.setVisibility(View.INVISIBLE);
                _textureView.requestLayout();
                _textureView.invalidate();
            }
        });
    }

    /**
     * Example: play(false) at 12.3 s stores 12300; a later play(true) seeks back there if the
     * player is not already set to play, or to 0 if playback had ended.
     */
    public void play(final boolean state)
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _isPlaying = state;
                if (_isPlaying)
                {
                    _textureView.requestFocus();
                    if (_isFinished)
                        player.seekTo(0);
                    else if (player.getPlayWhenReady() == false)
                        player.seekTo(_seekTime);
                }
                else
                {
                    // Read before setPlayWhenReady(false) below, so it records where playback
                    // stopped.
                    _seekTime = player.getCurrentPosition();
                }
                if (_isPlaying != player.getPlayWhenReady())
                {
                    player.setPlayWhenReady(_isPlaying);
                }
            }
        });
    }

    public void setLooping(final boolean state)
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _isLooping = state;
                if (player != null) {
                    player.setRepeatMode(_isLooping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
                }
            }
        });
    }

    public void removeVideoView()
    {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (player != null)
                {
                    // Releases the player and empties the parent layout; the parent itself stays
                    // in the activity content.
                    player.release();
                    _textureView.setVisibility(View.GONE);
                    parentLayout.removeAllViews();
                    _isPlaying = false;
                }
            }
        });
    }

    /**
     * Posted to the UI thread like every other call, so it runs after init has made the player.
     */
    public void mute(final boolean muted) {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only full or silent volume; there is no level in between.
                float vol = muted ? 0.0f : 1.0f;
                player.setVolume(vol);
            }
        });
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The !_isFinished check sends one note per ending even if ENDED is reported again; READY
        // clears it so a replay can finish again.
        if (playbackState == Player.STATE_ENDED && !_isFinished)
        {
            _isFinished = true;
            _isPlaying = false;
            // Notify the game
            EventManager.instance().postIxNote("onPlaybackFinished");
        }
        else if (playbackState == Player.STATE_READY)
        {
            _isFinished = false;
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Handle BehindLiveWindowException by recreating the source; any other error is reported.
        Throwable e = null;
        // Walks the cause chain; if no link is a BehindLiveWindowException, e ends as the deepest
        // cause, e.g. for an error caused by an IOException caused by a SocketException, the
        // SocketException message is reported.
        for (Throwable n = error.getCause(); n != null; n = n.getCause()) {
            if (n instanceof BehindLiveWindowException) {
                // if the stream is behind the live window, recreate the player.
                setUrl(_url);
                play(_isPlaying);
                Core.loge("We are behind the live window! Recreate.");
                return;
            }
            e = n;
        }

        // Errors with no cause (remote errors) are ignored.
        if (e == null)
            return;

        HashMap<String, Object> data = new HashMap<String, Object>();
        // The message may be null, in which case "error" maps to null.
        data.put("error", e.getMessage());

        Core.loge(e.getMessage());

        // Notify the game
        EventManager.instance().postIxNote("onPlaybackError", data);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

}
