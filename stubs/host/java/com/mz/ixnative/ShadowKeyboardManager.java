// Engine stand-in (see Engine): keyboard edits and results. The engine accepts every edit,
// allows suggestions, has a small fixed number of emoji slots and words, and knows no emoji.
package com.mz.ixnative;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.mz.jix.KeyboardManager", isInAndroidSdk = false)
public class ShadowKeyboardManager {
    public static final int kEmojiSlots = 3;
    public static final int kWordsToFetch = 2;

    @Implementation
    protected static void nativeSetKeyboardResult(String text, int state) {
        Engine.record("keyboardResult", text, state);
    }

    @Implementation
    protected static void nativeLogEmojiWords(String word, String emoji, String remainingString, String completeString) {
        Engine.record("emojiWords", word, emoji, remainingString, completeString);
    }

    @Implementation
    protected static void nativeShowEmojiPalette(boolean on) {
        Engine.record("emojiPalette", on);
    }

    @Implementation
    protected static boolean nativeAllowShowSuggestions() {
        return true;
    }

    @Implementation
    protected static boolean nativeUpdateKeyboardResult(String keytext, String textFieldText, int replaceStart, int replaceEnd) {
        Engine.record("keyboardEdit", keytext, textFieldText, replaceStart, replaceEnd);
        return true;
    }

    @Implementation
    protected static int nativeNumberOfCustomEmojis() {
        return kEmojiSlots;
    }

    @Implementation
    protected static int nativeNumberOfWordsToFetch() {
        return kWordsToFetch;
    }

    @Implementation
    protected static void nativeFetchCustomEmojis(String word,
            @ClassName("com.mz.jix.KeyboardManager$CustomEmojiInfo[]") Object emojiInfoList) {
        Engine.record("fetchEmojis", word);
    }

    @Implementation
    protected static void nativeTextDidChange(String text, int length) {
        Engine.record("textDidChange", text, length);
    }

    @Implementation
    protected static void nativeRefreshTextPosition() {
        Engine.record("refreshTextPosition");
    }

    /** The last nbWordsToFetch words of the text, separated by single spaces. */
    @Implementation
    protected static String nativeGetLastWords(String text, int nbWordsToFetch) {
        String[] words = text.trim().split("\\s+");
        int from = Math.max(0, words.length - nbWordsToFetch);
        return String.join(" ", java.util.Arrays.copyOfRange(words, from, words.length));
    }
}
