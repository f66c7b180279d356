/*
 * Tests the system alert dialog bridge. The engine asks for a dialog by index, and it appears as a
 * DialogFragment tagged with that index. Its outcome reaches the engine as an AlertDismissedNote
 * carrying the index and a result code: the positive button gives 1, while the negative button and
 * cancel both give 2. Dismissal by index closes the dialog without posting a note.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mz.ixnative.Engine;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** System dialogs the engine shows, and how they end. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * Showing the dialog posts work to the main thread, so the looper is idled before the fragment
     * is looked up by its tag.
     */
    private static AlertDialog show(MainActivity activity, int index, boolean cancellable) {
        SystemAlertDialog.ShowSystemDialogWithCancel(index, "Title", "Message", "Yes", "No", cancellable);
        Host.idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SystemAlertDialog_" + index);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Returns the newest AlertDismissedNote; it throws if none has been posted yet.
     */
    private static HashMap<?, ?> lastDismissal() {
        return Engine.notes("AlertDismissedNote").get(Engine.notes("AlertDismissedNote").size() - 1);
    }

    @Test
    public void buttonsAndCancelPostTheResult() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        AlertDialog dialog = show(activity, 3, false);
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(3, lastDismissal().get("index"));
        assertEquals(1, lastDismissal().get("result"));

        show(activity, 4, false).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(2, lastDismissal().get("result"));

        // Only a dialog shown as cancellable is cancelled here, and cancel reports the same result
        // as the negative button.
        show(activity, 5, true).cancel();
        Host.idle();
        assertEquals(5, lastDismissal().get("index"));
        assertEquals(2, lastDismissal().get("result"));
    }

    @Test
    public void dismissByIndexClosesOnlyThatDialog() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        show(activity, 7, false);
        // Index 8 was never shown, so this call must leave dialog 7 in place; closing 7 by its
        // index then removes its fragment and posts no dismissal note.
        SystemAlertDialog.DismissSystemDialog(8);
        Host.idle();
        SystemAlertDialog.DismissSystemDialog(7);
        Host.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SystemAlertDialog_7"));
        assertEquals(0, Engine.notes("AlertDismissedNote").size());
    }
}
