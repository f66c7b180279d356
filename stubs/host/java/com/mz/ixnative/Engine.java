// Plain stand-in for the native engine "ixnative", which is not rebuilt: the shadows in this
// package receive the app's native calls, print each through android.util.Log ("engine <- ...")
// and keep it here for a test to read. Where the engine must answer, they answer from the inputs.
package com.mz.ixnative;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class Engine {
    public static final String TAG = "engine";

    /** One call the engine received: its name and arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        public Object arg(int i) {
            return args[i];
        }
    }

    private static final List<Call> _calls = new ArrayList<>();

    static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder("engine <- ").append(name);
        for (Object arg : args) {
            line.append(' ').append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
        }
        Log.i(TAG, line.toString());
        synchronized (_calls) {
            _calls.add(new Call(name, args));
            _calls.notifyAll();
        }
    }

    /** The calls received so far with this name, oldest first. */
    public static List<Call> calls(String name) {
        List<Call> result = new ArrayList<>();
        synchronized (_calls) {
            for (Call call : _calls) {
                if (call.name.equals(name)) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    /** Every call received so far, by name, oldest first. */
    public static List<String> callNames() {
        List<String> result = new ArrayList<>();
        synchronized (_calls) {
            for (Call call : _calls) {
                result.add(call.name);
            }
        }
        return result;
    }

    /** The data of each note with this name posted so far. */
    public static List<HashMap<?, ?>> notes(String noteName) {
        List<HashMap<?, ?>> result = new ArrayList<>();
        for (Call call : calls("note")) {
            if (call.args[0].equals(noteName)) {
                result.add((HashMap<?, ?>) call.args[1]);
            }
        }
        return result;
    }

    /** Waits up to timeoutMs for a note with this name and returns its data. */
    public static HashMap<?, ?> awaitNote(String noteName, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (_calls) {
            while (true) {
                List<HashMap<?, ?>> found = notes(noteName);
                if (!found.isEmpty()) {
                    return found.get(found.size() - 1);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("engine got no note " + noteName + "; calls: " + callNames());
                }
                _calls.wait(left);
            }
        }
    }

    public static void clear() {
        synchronized (_calls) {
            _calls.clear();
        }
    }
}
