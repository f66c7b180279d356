/*
 * Tests PlatformText's measuring, texture rasterizing, TGA export and custom font loading, with
 * native graphics and a system-fonts shadow so the pixels are really drawn. The private
 * generateTextureToBuffer is reached by reflection through texture. That helper fills every
 * parameter with a neutral value for its type, then sets the few argument indexes the tests need.
 * field and bytes read the returned object's private width, height, lineCount and bytes. The
 * static maxTextureSize is changed only inside a try whose finally sets it to -1, and the font
 * cache is cleared before it is used.
 */
package com.mz.jix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.text.SpannableStringBuilder;

import com.mz.ixnative.Engine;
import com.mz.systemfonts.ShadowSystemFonts;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/** Text rendering for the engine, drawn for real by the native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowSystemFonts.class)
public class PlatformTextTest {
    /**
     * Calls generateTextureToBuffer as the engine does, with plain red text and no extras but the
     * given pairs of argument index and value.
     */
    private static Object texture(String text, boolean rgba, boolean bold, Object... overrides) throws Exception {
        // Picks the last declared method with that name; if there is none, generate stays null and
        // setAccessible throws a NullPointerException.
        Method generate = null;
        for (Method m : PlatformText.class.getDeclaredMethods()) {
            if (m.getName().equals("generateTextureToBuffer")) {
                generate = m;
            }
        }
        generate.setAccessible(true);
        Class<?>[] types = generate.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            // Defaults go by parameter type: int gets 0, float 0f, boolean false, and String "",
            // while any other type gets an empty int array, which invoke accepts only if that
            // parameter is an int array.
            args[i] = t == int.class ? (Object) 0 : t == float.class ? (Object) 0f : t == boolean.class ? (Object) false
                    : t == String.class ? "" : new int[0];
        }
        // These fixed indexes follow generateTextureToBuffer's parameter order, so reordering its
        // parameters breaks every call made here.
        args[0] = text;
        args[2] = 0;
        args[4] = rgba;
        args[6] = bold;
        args[7] = 24;
        args[12] = 1f;
        args[15] = 1f;
        // Overrides are read as index and value pairs: (24, 2f) sets args[24] to 2f. An odd count
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < overrides.length; i += 2) {
            args[(Integer) overrides[i]] = overrides[i + 1];
        }
        // The method is static, so the receiver is null.
        return generate.invoke(null, args);
    }

    private static int field(Object texture, String name) throws Exception {
        Field f = texture.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // The cast unboxes, so the named field must hold an Integer.
        return (Integer) f.get(texture);
    }

    private static byte[] bytes(Object texture) throws Exception {
        Field f = texture.getClass().getDeclaredField("bytes");
        f.setAccessible(true);
        return (byte[]) f.get(texture);
    }

    /**
     * Checks that sizes follow the text and the flags, that buffer lengths follow the pixel
     * format, and what colour the ink has.
     */
    @Test
    public void sizesAndTexturesGrowWithTheText() throws Exception {
        Host.start(null, null);
        PointF small = PlatformText.calculateTextBoxSize("Hi", "", 0, false, false, 24, 0, 0, 0, 0, 0);
        PointF large = PlatformText.calculateTextBoxSize("Hello there, commander", "", 0, false, false, 24, 0, 0, 0, 0, 0);
        assertTrue(large.x > small.x);

        Object rgba = texture("Hello", true, false);
        Object alpha = texture("Hello", false, false);
        Object longer = texture("Hello there, commander", false, false);
        // RGBA uses 4 bytes per texel and alpha-only uses 1, so a 50 × 30 texture holds 6000 or
        // 1500 bytes.
        assertEquals(field(rgba, "width") * field(rgba, "height") * 4, bytes(rgba).length);
        assertEquals(field(alpha, "width") * field(alpha, "height"), bytes(alpha).length);
        assertTrue(field(longer, "width") > field(alpha, "width"));
        // Bold text gives a wider texture than the same text in plain weight.
        assertTrue(field(texture("Hello there, commander", false, true), "width") > field(longer, "width"));
        assertEquals(1, field(alpha, "lineCount"));

        // Ink inside the texture, background around it, and every inked texel in the red asked for.
        int inked = 0, opaqueRed = 0;
        // Counts nonzero alpha bytes; the count must be strictly between 0 and the total, so there
        // is ink and also background.
        for (byte a : bytes(alpha)) {
            inked += a != 0 ? 1 : 0;
        }
        assertTrue(inked > 0 && inked < bytes(alpha).length);
        byte[] texels = bytes(rgba);
        // Texels are read as R, G, B, A. Bytes are signed, so 255 is compared as (byte) 255, which
        // is -1.
        for (int i = 0; i < texels.length; i += 4) {
            if (texels[i + 3] != 0) {
                assertTrue(texels[i + 1] == 0 && texels[i + 2] == 0);
                opaqueRed += texels[i] == (byte) 255 && texels[i + 3] == (byte) 255 ? 1 : 0;
            }
        }
        // At least one texel must be fully opaque full red.
        assertTrue(opaqueRed > 0);
    }

    /**
     * Argument indexes used as override keys for texture: width at 2, ellipsize at 9 and letter
     * spacing at 24.
     */
    private static final int kWidth = 2, kEllipsize = 9, kLetterSpacing = 24;

    /**
     * Covers letter spacing, coloured ranges with spacing and with ellipsizing, and wrapping once
     * a line passes the texture limit.
     */
    @Test
    public void letterSpacingColourRangesAndWrappingAtTheTextureLimit() throws Exception {
        Host.start(null, null);
        // Letter spacing narrows the spaces it puts between the letters, in the box and the texture.
        String spacedByHand = "H\u00A0e\u00A0l\u00A0l\u00A0o";
        // The eighth argument of calculateTextBoxSize takes the letter spacing, 2f here, compared
        // with the same letters separated by no-break spaces and no spacing.
        assertTrue(PlatformText.calculateTextBoxSize("Hello", "", 0, false, false, 24, 0, 2f, 0, 0, 0).x
                < PlatformText.calculateTextBoxSize(spacedByHand, "", 0, false, false, 24, 0, 0, 0, 0, 0).x);
        assertTrue(field(texture("Hello", false, false, kLetterSpacing, 2f), "width")
                < field(texture(spacedByHand, false, false), "width"));

        // A green range on the second letter colours that letter, with letter spacing too.
        byte[] texels = bytes(texture("HW", true, false,
                30, new int[] {1}, 31, new int[] {1}, 32, new int[] {1}, 33, new int[] {0xff00ff00}, kLetterSpacing, 2f));
        int greenTexels = 0;
        for (int i = 0; i < texels.length; i += 4) {
            // Counts texels that are zero red, full green and fully opaque; the second letter's
            // range must produce some.
            greenTexels += texels[i] == 0 && texels[i + 1] == (byte) 255 && texels[i + 3] == (byte) 255 ? 1 : 0;
        }
        assertTrue(greenTexels > 0);
        // A range past an ellipsized end is cut to the text.
        assertNotNull(texture("Hello there, commander, over", true, false,
                30, new int[] {1}, 31, new int[] {20}, 32, new int[] {4}, 33, new int[] {0xff00ff00}, kWidth, 60, kEllipsize, 3));

        // Text wider than the texture limit wraps, and the texture holds every line.
        Field limit = PlatformText.class.getDeclaredField("maxTextureSize");
        limit.setAccessible(true);
        // The limit is set to 60 so that "Hello there, commander" no longer fits on one line.
        limit.set(null, 60);
        try {
            Object line = texture("Hi", false, false);
            Object wrapped = texture("Hello there, commander", false, false);
            assertTrue(field(wrapped, "lineCount") > 1);
            // The height must exceed (lineCount - 1) line heights, so the last line is in the
            // texture too: three lines of a 30-high single line need more than 60.
            assertTrue(field(wrapped, "height") > (field(wrapped, "lineCount") - 1) * field(line, "height"));
        } finally {
            // Runs in finally so a failed assertion does not leave the small limit for later
            // tests.
            limit.set(null, -1);
        }
    }

    @Test
    public void tgaStreamHasHeaderThenPixels() {
        // A 3 × 2 RGBA image of 24 bytes, every byte 7.
        byte[] pixels = new byte[3 * 2 * 4];
        Arrays.fill(pixels, (byte) 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(PlatformText.copyTextureToStream(pixels, 3, 2, out));
        byte[] tga = out.toByteArray();
        // An 18-byte header followed by the 24 pixel bytes gives 42 in all.
        assertEquals(18 + pixels.length, tga.length);
        assertArrayEquals(new byte[] {0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 2, 0, 32, 0}, Arrays.copyOf(tga, 18));
        // The pixels start right after the header, with no padding.
        assertEquals(7, tga[18]);
    }

    /**
     * Checks that a content font is loaded once and then cached, and that a missing or unwritable
     * font yields null.
     */
    @Test
    public void contentFontsLoadOnceAndMissingOnesFallBack() throws Exception {
        Host.start(null, null);
        Field cache = PlatformText.LazyFontInitialization.class.getDeclaredField("typefaceCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // The first lookup loads the font through the engine's loadContent.
        assertNotNull(PlatformText.LazyFontInitialization.getCustomFont("customemoji-regular"));
        PlatformText.LazyFontInitialization.getCustomFont("customemoji-regular");
        // The second lookup is served from typefaceCache, so loadContent was called only once.
        assertEquals(1, Engine.calls("loadContent").size());
        assertNull(PlatformText.LazyFontInitialization.getCustomFont("NoSuchFont"));
        // When the font file can't be written, no font is made from it.
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // Replaces the files directory with a plain file of the same name so the font file can't
        // be written. File.delete removes only an empty directory, which is why the ttf is deleted
        // first.
        java.io.File files = Core.getApp().getFilesDir();
        new java.io.File(files, "customemoji-regular.ttf").delete();
        assertTrue(files.delete() && files.createNewFile());
        assertNull(PlatformText.LazyFontInitialization.getCustomFont("customemoji-regular"));

        // U+F0001 lies outside the Basic Multilingual Plane and takes a surrogate pair, so the
        // span must cover indexes 1 to 3, between "a" and "b".
        SpannableStringBuilder text = new SpannableStringBuilder("a" + new String(Character.toChars(0xF0001)) + "b");
        PlatformText.fixCustomEmojiFont(text);
        CustomTypefaceSpan[] spans = text.getSpans(0, text.length(), CustomTypefaceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(3, text.getSpanEnd(spans[0]));
    }
}
