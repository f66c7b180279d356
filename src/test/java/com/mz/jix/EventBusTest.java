package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mz.ixnative.Engine;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Job 3: the event bus between the engine and Java. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
    @Test
    public void engineNotesReachObserversOnTheUiThread() throws Exception {
        Host.start(null, null);
        final List<String> seen = new ArrayList<>();
        Object target = new Object();
        EventManager.instance().registerObserver("Ping", (name, data) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            seen.add(name + data.get("n"));
        }, target);
        HashMap<String, Object> data = new HashMap<>();
        data.put("n", 1);

        Thread engine = new Thread(() -> EventManager.instance().post("Ping", data, target));
        engine.start();
        engine.join();
        EventManager.instance().post("Ping", data, null);
        Host.idle();
        assertEquals(List.of("Ping1"), seen);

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

    /** Turns System.exit into an exception that records the status. */
    @DoNotInstrument
    @SuppressWarnings("removal")
    private static final class ExitCatcher extends SecurityManager {
        private final List<Integer> _exits;

        ExitCatcher(List<Integer> exits) {
            _exits = exits;
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            _exits.add(status);
            throw new SecurityException("exit " + status);
        }
    }

    @SuppressWarnings("removal")
    @Test
    public void exitRequestEndsTheProcess() throws Exception {
        Host.start(null, null);
        Core.registerExitObserver();
        final List<Integer> exits = new ArrayList<>();
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new ExitCatcher(exits));
        try {
            EventManager.instance().post("CoreExitRequest", new HashMap<>(), null);
            Host.idle();
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(List.of(0), exits);
        assertTrue(Engine.calls("crashData").stream().anyMatch(c -> "EventManager:JavaException".equals(c.arg(0))));
    }
}
