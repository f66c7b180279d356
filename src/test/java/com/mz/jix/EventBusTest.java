/*
 * Tests EventManager, which carries named notes with a data map between the engine and Java.
 * Observers register per name and target, and post hands delivery over to the main thread, so the
 * tests idle the main looper before checking. blockingPost waits until delivery has happened, and
 * postIxNote sends a note straight to the engine.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mz.ixnative.Engine;

import host.ExitCatcher;
import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The event bus between the engine and Java. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    @Test
    public void engineNotesReachObserversOnTheUiThread() throws Exception {
        Host.start(null, null);
        final List<String> seen = new ArrayList<>();
        Object target = new Object();
        // The observer asserts that it runs on the main looper, whatever thread posted the note.
        EventManager.instance().registerObserver("Ping", (name, data) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            seen.add(name + data.get("n"));
        }, target);
        HashMap<String, Object> data = new HashMap<>();
        data.put("n", 1);

        Thread engine = new Thread(() -> EventManager.instance().post("Ping", data, target));
        engine.start();
        engine.join();
        // Posted with a null target, this note does not reach the observer registered for target,
        // so only one entry is seen.
        EventManager.instance().post("Ping", data, null);
        Host.idle();
        assertEquals(List.of("Ping1"), seen);

        // blockingPost returns only after the main thread has run the observer, so the main looper
        // is idled in a loop while waiting; a plain join would wait forever. "returned" coming
        // after the second "Ping1" shows that order.
        Thread blocking = new Thread(() -> {
            EventManager.instance().blockingPost("Ping", data, target);
            seen.add("returned");
        });
        blocking.start();
        while (blocking.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            blocking.join(10);
        }
        assertEquals(List.of("Ping1", "Ping1", "returned"), seen);

        EventManager.instance().postIxNote("JavaNote", data);
        // postIxNote reaches the engine without any idling.
        assertEquals(1, Engine.notes("JavaNote").get(0).get("n"));
    }

    @Test
    public void openUrlNoteStartsBrowserIntent() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        HashMap<String, Object> data = new HashMap<>();
        data.put("url", "https://example.org/news");
        EventManager.instance().post("OpenUrlNote", data, null);
        Host.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/news"), intent.getData());
    }

    @Test
    public void exitRequestEndsTheProcess() throws Exception {
        Host.start(null, null);
        Core.registerExitObserver();
        List<Integer> exits = ExitCatcher.run(() -> {
            // Posted inside ExitCatcher so the exit is captured. The test expects exit code 0 and
            // also a crashData call tagged EventManager:JavaException.
            EventManager.instance().post("CoreExitRequest", new HashMap<>(), null);
            Host.idle();
        });
        assertEquals(List.of(0), exits);
        assertTrue(Engine.calls("crashData").stream().anyMatch(c -> "EventManager:JavaException".equals(c.arg(0))));
    }
}
