/*
 * Shows and dismisses simple two-button alert dialogs as DialogFragments, each keyed by an integer
 * index chosen by the caller, and broadcasts how each one closed. The show methods pack their
 * arguments into the fragment's Bundle and show it under the tag "SystemAlertDialog_<index>", and
 * DismissSystemDialog looks up that same tag. Button clicks and cancellation feed onDismissed,
 * which posts an AlertDismissedNote event through EventManager carrying the index and a result
 * code (1 confirm, 2 cancel). Both show and dismiss hop to the UI thread, so they can be called
 * from any thread.
 */
package com.mz.jix;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

/**
 * A general utility class to support showing and managing simple fragment based message dialogs
 *
 */

public final class SystemAlertDialog {
    public static final String TAG = "jix";

    private static final String DIALOG_TAG = "SystemAlertDialog";
    /**
     * By default back presses and outside touches do not close the dialog, so only the two buttons
     * end it.
     */
    private static final boolean kDefaultCancellable = false;

    /**
     * Event name that listeners match to receive the map built in onDismissed.
     */
    public static final String kAlertDismissedNote = "AlertDismissedNote";

    /**
     * Turns a close into an event whose map has the keys "index" and "result", for example index 7
     * and result 2 when dialog 7 is cancelled.
     */
    public static void onDismissed(int index, int result) {
        Core.logd("dialog: dismiss index=" + index + " result = " + result);

        // Post to other listeners
        HashMap<String,Integer> map = new HashMap<String,Integer>(2);
        map.put("index", index);
        map.put("result", result);
        EventManager.instance().postIxNote(kAlertDismissedNote, map);
    }

    // Shows a basic Alert Dialog using the SystemAlertDialog class
    // uses the default cancel behavior (kDefaultCancellable)
    public static void ShowSystemDialog(int index, String title, String message, String posButton, String negButton) {
        Core.logd("dialog: show with default cancellable");
        ShowSystemDialogWithCancel(index, title, message, posButton, negButton, kDefaultCancellable);
    }

    // See ShowSystemDialog. This version allows the caller to specify cancel behavior
    public static void ShowSystemDialogWithCancel(final int index, final String title, final String message, final String positiveButtonText, final String negativeButtonText, final boolean cancellable) {
        // Fragment transactions must run on the main thread, so all the work is posted there.
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Core.logd(String.format("dialog: showing '%s' cancellable? %s ; pos=%s, neg=%s", title, Boolean.toString(cancellable), positiveButtonText + "", negativeButtonText + ""));
                FragmentManager fm = Core.getActivity().getSupportFragmentManager();
                SystemAlertDialogFragment dialog = SystemAlertDialogFragment.newInstance(index, title, message, positiveButtonText, negativeButtonText);
                // When this is false onCancel never fires, and only the button handlers report a
                // result.
                dialog.setCancelable(cancellable);
                try {
                    // Putting the index in the tag lets dialogs with different indexes be found
                    // and dismissed independently.
                    dialog.show(fm, DIALOG_TAG +"_" + index);
                } catch (IllegalStateException ise) {
                    String msg = "Someone is trying to call fragment.show following onSaveInstanceState() is called.This usually happens when in the background -- " + ise.getMessage();
                    Core.loge(msg);
                }
            }
        });
    }

    // Dismisses a dialog from this class given its unique index (passed into ShowSystemDialog)
    public static void DismissSystemDialog(final int index) {
        Core.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String tag = DIALOG_TAG +"_" + index;
                FragmentManager fm = Core.getActivity().getSupportFragmentManager();
                // The fragment is found by the same tag format used in ShowSystemDialogWithCancel.
                Fragment currentFragment = fm.findFragmentByTag(tag);
                // A programmatic dismiss does not go through onCancel or a button handler, so no
                // AlertDismissedNote is posted for it.
                if(currentFragment != null)
                    ((DialogFragment)currentFragment).dismiss();
                else {
                    // An index that was never shown, or that is already closed, only produces a
                    // warning.
                    String msg = "Could not dismiss the requested SystemDialog for tag:" + tag;
                    Core.logw(msg);
                }
            }
        });
    }

    public static class SystemAlertDialogFragment extends DialogFragment {

        private static final String DIALOG_INDEX = "dialog_index";
        private static final String DIALOG_TITLE = "dialog_title";
        private static final String DIALOG_MESSAGE = "dialog_message";
        private static final String DIALOG_POSITIVE_TEXT = "dialog_positive_text";
        private static final String DIALOG_NEGATIVE_TEXT = "dialog_negative_text";

        /**
         * Result codes carried in the note; 0 means no result.
         */
        private static final int kAlertResultNone = 0;
        private static final int kAlertResultConfirm = 1;
        private static final int kAlertResultCancel = 2;

        @Override
        public void onCancel(DialogInterface dialog) {
            Core.logr("custom fragment: onCancel ");
            super.onCancel(dialog);
            // Runs only for a cancellable dialog closed by back or an outside touch, and reports
            // it like the negative button with the stored index.
            SystemAlertDialog.onDismissed(getArguments().getInt(DIALOG_INDEX, kAlertResultNone), kAlertResultCancel);
        }

        /**
         * Passing the values as fragment arguments rather than constructor parameters lets the
         * framework recreate the fragment with them, for example after rotation.
         */
        public static final SystemAlertDialogFragment newInstance(int index, String title, String message, String posButton, String negButton) {
            Core.logd("dialog: new instance");
            Bundle bundle = new Bundle();
            bundle.putInt(DIALOG_INDEX, index);
            bundle.putString(DIALOG_TITLE, title);
            bundle.putString(DIALOG_MESSAGE, message);
            bundle.putString(DIALOG_POSITIVE_TEXT, posButton);
            bundle.putString(DIALOG_NEGATIVE_TEXT, negButton);
            SystemAlertDialogFragment fragment = new SystemAlertDialogFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Core.logd("dialog: creating");
            Bundle bundle = getArguments();

            // The index is captured as final so both click listeners report the dialog that was
            // built.
            final int index = bundle.getInt(DIALOG_INDEX);
            String title = bundle.getString(DIALOG_TITLE);
            String message = bundle.getString(DIALOG_MESSAGE);
            String posButton = bundle.getString(DIALOG_POSITIVE_TEXT);
            String negButton = bundle.getString(DIALOG_NEGATIVE_TEXT);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Core.getActivity());
            alertDialogBuilder
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(posButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SystemAlertDialog.onDismissed(index, kAlertResultConfirm);
                        }
                    })
                    .setNegativeButton(negButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            SystemAlertDialog.onDismissed(index, kAlertResultCancel);
                        }
                    });

            // create alert dialog
            return alertDialogBuilder.create();
        }
    }
}
