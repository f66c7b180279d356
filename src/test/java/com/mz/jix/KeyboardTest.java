/*
 * Tests KeyboardManager as the engine drives it. The engine configures the active text view, its
 * format, position, keyboard type and return key type, then begins input, which shows a fragment
 * tagged km_keyboard_tag holding an EditText. Edits reach the engine as they happen: keyboardEdit
 * gets the inserted text and textDidChange gets the whole text. The end of input posts
 * keyboardResult with the text and a return key value. Fragment changes are posted, so each step
 * idles the main thread for 100 ms.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.mz.ixnative.Engine;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Keyboard text input, driven as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    /**
     * Configuration must come before beginKeyboardInput, and the fragment and its EditText are
     * looked up only after the idle.
     */
    private static EditText begin(MainActivity activity, String text, int maxLength, boolean password, boolean singleLine) {
        KeyboardManager.setActiveTextView(300, 60, text, maxLength, password, true, singleLine, false, false);
        KeyboardManager.setActiveTextViewFormat(0.2f, 0.4f, 0.6f, 1, 20, false, "");
        KeyboardManager.setActiveTextViewPosition(0, 0, 300, 60);
        KeyboardManager.setKeyboardType(1);
        KeyboardManager.setReturnKeyType(9);
        KeyboardManager.beginKeyboardInput(text);
        Host.idleFor(100);
        KeyboardManager.KeyboardFragment fragment = (KeyboardManager.KeyboardFragment)
                activity.getSupportFragmentManager().findFragmentByTag("km_keyboard_tag");
        return fragment.getView().findViewById(R.id.EditText);
    }

    @Test
    public void typingReachesTheEngineAndReturnKeyEndsInput() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        EditText edit = begin(activity, "hi", 0, false, true);
        assertTrue(KeyboardManager.isKeyboardActive());
        assertEquals("hi", edit.getText().toString());
        // The format's color 0.2, 0.4 and 0.6, each scaled by 255, gives 51, 102 and 153, which
        // are 0x33, 0x66 and 0x99; with full alpha that is 0xff336699.
        assertEquals(0xff336699, edit.getCurrentTextColor());
        assertEquals(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI, edit.getImeOptions());
        // Even with singleLine true, the expected input type carries both the multi-line and the
        // autocorrect flags.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT,
                edit.getInputType());

        Engine.clear();
        edit.getText().append("!");
        // Appending reports only the inserted text to keyboardEdit and the whole text to
        // textDidChange.
        assertEquals("!", Engine.calls("keyboardEdit").get(0).arg(0));
        assertEquals("hi!", Engine.calls("textDidChange").get(0).arg(0));
        assertEquals("hi!", KeyboardManager.getActiveTextViewText());

        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idleFor(100);
        Engine.Call result = Engine.calls("keyboardResult").get(0);
        assertEquals("hi!", result.arg(0));
        // The result carries the return key type set in begin, 9.
        assertEquals(9, result.arg(1));
        assertFalse(KeyboardManager.isKeyboardActive());
        // Ending input clears the active text and removes the fragment.
        assertEquals("", KeyboardManager.getActiveTextViewText());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("km_keyboard_tag"));
    }

    @Test
    public void filtersApplyLengthNewlineAndPasswordRules() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        EditText edit = begin(activity, "", 3, false, true);
        // pair is one code point made of two chars; family is two people joined by a zero-width
        // joiner, five chars in all.
        String pair = new String(Character.toChars(0x1F600));
        String family = "\uD83D\uDC68\u200D\uD83D\uDC69";
        edit.getText().append(pair);
        edit.getText().append(family);
        edit.getText().append("a\nb");
        // With a limit of 3, "a\nb" is dropped whole rather than cut.
        assertEquals(pair + family, edit.getText().toString());
        edit.getText().append("c");
        // "c" still fits, so pair and family count as one each, three in all. "d" would make four
        // and is dropped, so the result ends with "c".
        assertEquals(pair + family + "c", edit.getText().toString());
        edit.getText().append("d");
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idleFor(100);
        assertEquals(pair + family + "c", Engine.calls("keyboardResult").get(0).arg(0));

        EditText multi = begin(activity, "", 0, false, false);
        multi.getText().append("a\nb");
        assertEquals("a\nb", multi.getText().toString());
        // Without autocorrection and with no return key action, Enter is a newline.
        KeyboardManager.setActiveTextView(300, 60, "a\nb", 0, false, false, false, false, false);
        KeyboardManager.setActiveTextViewPosition(0, 0, 300, 60);
        KeyboardManager.setReturnKeyType(0);
        Host.idleFor(100);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                multi.getInputType());
        // With return key type 0, Enter does not end input.
        multi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(KeyboardManager.isKeyboardActive());

        KeyboardManager.dismissKeyboard();
        Host.idleFor(100);
        EditText secret = begin(activity, "", 2, true, false);
        secret.getText().append("abc\n");
        // Here neither the length limit of 2 nor a newline rule removes any text, and the field
        // shows the password transformation.
        assertEquals("abc\n", secret.getText().toString());
        assertTrue(secret.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /**
     * Reads by reflection how many global-layout listeners the window's decor view holds, to check
     * that each begin does not add another.
     */
    private static int globalLayoutListeners(MainActivity activity) {
        Object listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    @Test
    public void hideSendsResultAndPauseRemovesTheFragment() throws Exception {
        MainActivity activity = Host.start(null, null).get();
        begin(activity, "word", 0, false, true);
        int listeners = globalLayoutListeners(activity);
        KeyboardManager.hideActiveTextView();
        Host.idleFor(100);
        // Hiding the view ends input with return value 0, unlike finishing with the done action.
        assertEquals(0, Engine.calls("keyboardResult").get(0).arg(1));

        begin(activity, "again", 0, false, true);
        // A second begin leaves the listener count as it was.
        assertEquals(listeners, globalLayoutListeners(activity));
        // Pausing removes the keyboard fragment; after resume, begin shows a new one with the new
        // text.
        ActivityDelegate.onPause(activity);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("km_keyboard_tag"));
        ActivityDelegate.onResume(activity);
        assertEquals("back", begin(activity, "back", 0, false, true).getText().toString());
    }
}
