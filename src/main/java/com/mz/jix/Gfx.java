/*
 * Copies text to the system clipboard as a plain-text clip, doing the work on the UI thread
 * through Core.runOnUiThread so callers may be on any thread.
 */
package com.mz.jix;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class Gfx {
    public static void clipboardPaste(final String text) {
        Core.logd("Bridge.ClipboardPaste");

        // Clipboard access has to happen on the UI thread
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The activity is looked up when the runnable runs, not when clipboardPaste is
                // called.
                Activity activity = Core.getActivity();

                ClipboardManager clipboard = (ClipboardManager) activity.getApplication().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text label", text);
                clipboard.setPrimaryClip(clip);
            }
        };
        Core.runOnUiThread(runnable);
    }
}
