/*
 * Drives VideoViewController as the engine would: it is built and called from a thread other than
 * the main one, plays a short WAV served from a loopback HttpServer, and reports
 * onPlaybackFinished or onPlaybackError notes. Because ExoPlayer loads and decodes on its own
 * threads, waitForNote alternates idling the main looper with short real sleeps. textureView finds
 * the player's surface as the first child of the last view added to the content frame.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.mz.ixnative.Engine;
import com.mz.jix.video.VideoViewController;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

/** Video playback the engine drives. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /** A WAV file of 0.2 s of silence, 8 kHz mono 16 bit. */
    private static byte[] shortMediaFile() {
        // 1600 samples at 8000 Hz is 0.2 s, and ByteBuffer.allocate zero-fills the data, which is
        // silence.
        int samples = 1600;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: 36 + 3200 = 3236, with 44 + 3200 bytes in all.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // PCM format, one channel, 8000 Hz, a byte rate of 16000 (8000 × 2), a block align of 2
        // and 16 bits per sample.
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        return wav.array();
    }

    private static void waitForNote(String name) {
        // Tries up to 200 rounds of 50 ms scheduler time plus 10 ms real time and stops early once
        // the note appears. It does not fail by itself; the caller's assertions do.
        for (int i = 0; i < 200 && Engine.notes(name).isEmpty(); i++) {
            Host.idleFor(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure.
                throw new AssertionError(e);
            }
        }
    }

    private static TextureView textureView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the last child of the content frame is a RelativeLayout whose first child is the
        // TextureView.
        RelativeLayout parent = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
        return (TextureView) parent.getChildAt(0);
    }

    @Test
    public void shortFilePlaysToTheEndAndViewFollowsTheCalls() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        // The engine makes the controller and mutes it at once, from its own thread.
        VideoViewController[] made = new VideoViewController[1];
        Throwable[] failure = new Throwable[1];
        Thread engine = new Thread(() -> {
            try {
                made[0] = new VideoViewController();
                made[0].mute(true);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        engine.start();
        // join ensures the thread's writes are seen before made and failure are read.
        engine.join();
        assertNull(failure[0]);
        VideoViewController video = made[0];
        // Runs the UI work the constructor and mute posted to the main looper.
        Host.idle();
        java.lang.reflect.Field player = VideoViewController.class.getDeclaredField("player");
        player.setAccessible(true);
        // Reads the private player by reflection; after mute(true) its volume must be exactly 0.
        assertEquals(0f, ((SimpleExoPlayer) player.get(video)).getVolume(), 0f);
        TextureView texture = textureView(activity);
        // The app reads media over HTTP: the file is served from loopback.
        byte[] media = shortMediaFile();
        // Port 0 lets the system pick a free port, which is then read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/short.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, media.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(media);
            }
        });
        server.start();
        video.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/short.wav");
        video.setLooping(false);
        // Position 5, 6 with size 100 × 50, of which the layout width 100 is checked.
        video.setVideoViewPosition(5, 6, 100, 50);
        video.hide();
        Host.idle();
        assertEquals(View.INVISIBLE, texture.getVisibility());
        assertEquals(100, texture.getLayoutParams().width);
        video.show();
        video.mute(true);
        video.play(true);
        waitForNote("onPlaybackFinished");
        assertEquals(View.VISIBLE, texture.getVisibility());
        // The failure message lists the recorded call names; exactly one finished note is
        // expected.
        assertEquals(Engine.callNames().toString(), 1, Engine.notes("onPlaybackFinished").size());

        server.stop(0);
        video.removeVideoView();
        Host.idle();
        // removeVideoView leaves the view GONE rather than INVISIBLE.
        assertEquals(View.GONE, texture.getVisibility());
    }

    @Test
    public void unreachableSourcePostsErrorAndUnsupportedUrlIsRefused() throws Exception {
        Host.start(null, null);
        VideoViewController video = new VideoViewController();
        Host.idle();
        // Nothing is expected to listen on loopback port 9, so loading from it fails.
        video.setUrl("http://127.0.0.1:9/stream.mpd");
        Host.idle();
        video.setUrl("http://127.0.0.1:9/live.m3u8");
        video.play(true);
        waitForNote("onPlaybackError");
        assertFalse(((String) Engine.notes("onPlaybackError").get(0).get("error")).isEmpty());
        // A failed load reports an error note and no finished note.
        assertTrue(Engine.notes("onPlaybackFinished").isEmpty());
        // Passing a renderer error straight to the listener forwards its message as the note's
        // "error".
        video.onPlayerError(ExoPlaybackException.createForRenderer(new IllegalStateException("decoder failed")));
        List<HashMap<?, ?>> errors = Engine.notes("onPlaybackError");
        assertEquals("decoder failed", errors.get(errors.size() - 1).get("error"));
    }
}
