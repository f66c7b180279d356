/*
 * Measures text and renders it into raw pixel buffers using Android text layouts.
 * getAttributedFinalString prepares the text in a fixed order: case change, then ellipsizing to a
 * width, then letter spacing made from no-break spaces narrowed by ScaleXSpan, then custom-emoji
 * font spans. The size methods lay out that text with StaticLayout. generateTextureToBuffer lays
 * it out with DynamicLayout, draws it onto a Bitmap with color, gradient, shadow and stroke, and
 * copies the pixels into bytes. Typefaces come from LazyFontInitialization, which gets font bytes
 * through the native methods, writes them to the app's files directory and caches the results,
 * falling back to the system DroidSans fonts. copyTextureToStream writes a 32-bit pixel buffer
 * behind a TGA header.
 */
package com.mz.jix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.opengl.GLES10;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.util.Log;

import androidx.annotation.UiThread;

import com.mz.jix.report.CrashReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

class PlatformText {

    /**
     * Key under which copyTextureToStream stores a failure's stack trace with the crash reporter.
     */
    private static final String kCrashKeyPlatformText = "PlatformText";

    /**
     * Code points in Supplementary Private Use Area-A need a surrogate pair, so each match gets a
     * two-char span [i, i+2) and i++ skips the low surrogate. The loop stops one char early
     * because a pair cannot start at the last index. Spans leave the text unchanged, so the
     * snapshot s keeps the same indices as spanBuilder.
     */
    static void fixCustomEmojiFont( SpannableStringBuilder spanBuilder) {
        String s = spanBuilder.toString();
        for(int i = 0; i<spanBuilder.length()-1; i++) {
            int codePoint = s.codePointAt(i);
            if ( Character.UnicodeBlock.of(codePoint) == Character.UnicodeBlock.SUPPLEMENTARY_PRIVATE_USE_AREA_A ) {
                spanBuilder.setSpan(
                        new CustomTypefaceSpan(LazyFontInitialization.getCustomEmojiFont()), i, i+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i++;
            }
        }
    }

    /**
     * The four arrays are parallel and indexed by the same i, so rangeLocations, rangeLengths and
     * attributeData must each be at least as long as attributeTypes. A span ends at location +
     * length, and an unknown type is ignored. Ranges index the text as given: letter spacing puts
     * its characters at even indices, so they are doubled then, and they are cut to the text,
     * which ellipsizing may have shortened.
     */
    private static void applyTextAttributes(SpannableStringBuilder spanBuilder, int[] attributeTypes, int[] rangeLocations, int[] rangeLengths, int[] attributeData) {
        // Any ScaleXSpan means addSpacing put a spacer after every char, so original index k now
        // sits at 2k. Example: "abcde" spaced is 9 chars long; location 3 and length 2 give start
        // 6 and end 10, and end is clamped to 9.
        final int stride = spanBuilder.getSpans(0, spanBuilder.length(), ScaleXSpan.class).length > 0 ? 2 : 1;
        for (int i = 0; i < attributeTypes.length; i++) {
            // Clamping can make start equal end, which gives an empty span. A negative length puts
            // end before start, which setSpan rejects with an exception.
            final int start = Math.min(rangeLocations[i] * stride, spanBuilder.length());
            final int end = Math.min((rangeLocations[i] + rangeLengths[i]) * stride, spanBuilder.length());
            switch(attributeTypes[i]) {
                case PlatformText.TextAttributeType.TEXTATTR_BACKGROUND_COLOR:
                    spanBuilder.setSpan(
                            new BackgroundColorSpan(attributeData[i]),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case PlatformText.TextAttributeType.TEXTATTR_COLOR:
                    spanBuilder.setSpan(
                            new ForegroundColorSpan(attributeData[i]),
                            start,
                            end,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
    }

    /**
     * Above this size the scale factor is fixed at the large value. The fitted line reaches zero
     * near size 85, so larger sizes fail the negative check in addSpacing and return unspaced text
     * before this clamp applies.
     */
    private static final float LETTER_SPACING_ANDR_TO_IOS_LARGE_FONT_SIZE = 64.f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_SMALL_FONT_SIZE = 22.f;
    // Line through (SMALL_FONT_SIZE, SMALL_SCALE_FACTOR) and (LARGE_FONT_SIZE, LARGE_SCALE_FACTOR)
    private static final float LETTER_SPACING_ANDR_TO_IOS_SLOPE = -0.002857143f;
    /**
     * Derived from the two points: slope = (0.06 - 0.18) / (64 - 22) = -0.12 / 42, and intercept =
     * 0.18 + 0.002857143 * 22 ≈ 0.242857.
     */
    private static final float LETTER_SPACING_ANDR_TO_IOS_INTERCEPT = 0.24285716f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_LARGE_SCALE_FACTOR = 0.06f;
    private static final float LETTER_SPACING_ANDR_TO_IOS_SMALL_SCALE_FACTOR = 0.18f;

    /**
     * At or below this, addSpacing adds no spacers, so applyTextAttributes keeps a stride of 1.
     */
    private static final float LETTER_SPACING_THRESHOLD = 0.001f;

    /**
     * A spacer's width is the no-break space's normal width times factor * letterSpacing. Example:
     * size 22 gives factor 0.18, so letterSpacing 2 scales each spacer to 0.36 of its width.
     * Single-char and empty strings get no spacers and no spans.
     */
    private static SpannableStringBuilder addSpacing(String string, float letterSpacing, final TextPaint textPaint, int fontSize) {
        if(letterSpacing <= LETTER_SPACING_THRESHOLD) {
            return new SpannableStringBuilder(string);
        }

        // Example at size 40: -0.002857143 * 40 + 0.24285716 ≈ 0.1286.
        float letterSpacingScaleFactor = LETTER_SPACING_ANDR_TO_IOS_SLOPE * fontSize + LETTER_SPACING_ANDR_TO_IOS_INTERCEPT;
        if (letterSpacingScaleFactor<0) {
            return new SpannableStringBuilder(string);
        }

        if (fontSize > LETTER_SPACING_ANDR_TO_IOS_LARGE_FONT_SIZE) {
            letterSpacingScaleFactor = LETTER_SPACING_ANDR_TO_IOS_LARGE_SCALE_FACTOR;
        }

        StringBuilder builder = new StringBuilder();
        int N = string.length();
        for (int i = 0; i < N; i++) {
            builder.append(string.charAt(i));
            if(i+1 < N) {
                // Insert U+00A0 (no-break space) between characters; its width is scaled below.
                builder.append("\u00A0");
            }
        }

        SpannableStringBuilder letterSpacingSpan = new SpannableStringBuilder(builder.toString());

        if (builder.toString().length() > 0.01f) {
            int len = builder.toString().length();
            int i = 1;
            // Spacers sit at the odd indices. For "abc" spaced to length 5, i takes the values 1
            // and 3.
            while (i < len)
            {
                letterSpacingSpan.setSpan(
                        new ScaleXSpan(letterSpacingScaleFactor*letterSpacing),
                        i,
                        i+1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                i += 2;
            }
        }

        return letterSpacingSpan;
    }

    /**
     * The callers pass their spacing argument into the letterSpacing parameter. Ellipsizing
     * measures the text before the spacers are inserted, so their width does not count toward the
     * fit. A width of 0 skips ellipsizing.
     */
    private static SpannableStringBuilder getAttributedFinalString(final String string, int fontSize, float letterSpacing, int ellipsizeStyle, int width, int caseStyle, final TextPaint textPaint){
        CharSequence charSequenceFinalString = string;
        switch(caseStyle) {
            case PlatformText.CaseStyle.CASE_UPPERCASE:
                charSequenceFinalString = charSequenceFinalString.toString().toUpperCase(Core.getCurrentLocale());
                break;
            case PlatformText.CaseStyle.CASE_LOWERCASE:
                charSequenceFinalString = charSequenceFinalString.toString().toLowerCase(Core.getCurrentLocale());
                break;
            // Only the first char is uppercased and the rest is unchanged, so "hello world"
            // becomes "Hello world". CASE_NONE and unknown values leave the text as given.
            case PlatformText.CaseStyle.CASE_CAPITALIZE:
                String s = charSequenceFinalString.toString();
                if (!s.isEmpty()) {
                    s = s.substring(0, 1).toUpperCase(Core.getCurrentLocale()) + s.substring(1);
                }
                charSequenceFinalString = s;
                break;
        }

        if(ellipsizeStyle != PlatformText.EllipsizeMode.ELLIPSIZE_NONE && width != 0) {
            String s = charSequenceFinalString.toString();
            // Newlines become spaces so the ellipsized text is one line that is cut at a single
            // point.
            s = s.replace('\n', ' ');

            TextUtils.TruncateAt ellipsizeAt;
            switch(ellipsizeStyle) {
                case PlatformText.EllipsizeMode.ELLIPSIZE_START:
                    ellipsizeAt = TextUtils.TruncateAt.START;
                    break;
                case PlatformText.EllipsizeMode.ELLIPSIZE_MIDDLE:
                    ellipsizeAt = TextUtils.TruncateAt.MIDDLE;
                    break;
                // ELLIPSIZE_END and any other non-zero value cut at the end.
                default:
                    ellipsizeAt = TextUtils.TruncateAt.END;
                    break;
            }

            charSequenceFinalString = TextUtils.ellipsize(s, textPaint, width, ellipsizeAt);
        }

        SpannableStringBuilder attributedFinalString = addSpacing(charSequenceFinalString.toString(), letterSpacing, textPaint, fontSize);

        //Fixup for custom emoji
        PlatformText.fixCustomEmojiFont(attributedFinalString);

        return attributedFinalString;
    }

    /**
     * Returns the unwrapped width. Passing width 0 to getAttributedFinalString turns off
     * ellipsizing whatever ellipsizeStyle is. The StaticLayout is built at the measured width, so
     * its getWidth equals intWidth.
     */
    private static int getStringWidth(String string, String fontFamilyName, boolean italic, boolean bold, int fontSize, boolean soft, float spacing, int ellipsizeStyle, int caseStyle, float letterSpacing) {
        final TextPaint textPaint = forceFixupFont(fontFamilyName, bold, italic, fontSize);

        SpannableStringBuilder attributedFinalString = PlatformText.getAttributedFinalString(string, fontSize, spacing, ellipsizeStyle, 0, caseStyle, textPaint);

        int intWidth = (int)Math.ceil(Layout.getDesiredWidth(attributedFinalString, textPaint));
        final int lineSpacingE = 0;
        final float lineSpacingM = 1.f;
        final boolean includePad = true;

        final StaticLayout staticLayout;

        // StaticLayout.Builder needs API 23. Its setLineSpacing takes (add, multiplier), the
        // reverse of the constructor's (multiplier, add), so both branches get the same spacing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            staticLayout = new StaticLayout(
                    attributedFinalString, textPaint, intWidth, Layout.Alignment.ALIGN_NORMAL
                    , lineSpacingM, lineSpacingE, includePad);
        } else {
            staticLayout = StaticLayout.Builder.obtain(attributedFinalString, 0, attributedFinalString.length(), textPaint, intWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(lineSpacingE, lineSpacingM)
                    .setIncludePad(includePad).build();
        }

        return staticLayout.getWidth();
    }

    /**
     * Returns the laid-out width and height. A non-zero width ellipsizes the text to fit and fixes
     * the layout width. A width of 0 uses the ceiling of the desired width, so 57.3 becomes 58.
     * The height includes font padding because includePad is true.
     */
    public static PointF calculateTextBoxSize(String string, String fontFamilyName, int width, boolean italic, boolean bold, int fontSize, int lineHeight, float spacing, int ellipsizeStyle, int caseStyle, float letterSpacing) {
        final TextPaint textPaint = forceFixupFont(fontFamilyName, bold, italic, fontSize);

        SpannableStringBuilder attributedFinalString =
                PlatformText.getAttributedFinalString(
                        string, fontSize, spacing, ellipsizeStyle, width, caseStyle, textPaint
                );

        int intWidth = width;

        if (width == 0) {
            intWidth = (int)Math.ceil(Layout.getDesiredWidth(attributedFinalString, textPaint));
        }

        final float lineSpacingM = 1.f;
        final int lineSpacingE = 0; //# This is extra pixels added
        final boolean includePad = true;

        final StaticLayout staticLayout;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            staticLayout = new StaticLayout(
                    attributedFinalString, textPaint, intWidth, Layout.Alignment.ALIGN_NORMAL
                    , lineSpacingM, lineSpacingE, includePad);
        } else {
            staticLayout = StaticLayout.Builder.obtain(attributedFinalString, 0, attributedFinalString.length(), textPaint, intWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(lineSpacingE, lineSpacingM)
                    .setIncludePad(includePad).build();
        }

        return new PointF(staticLayout.getWidth(), staticLayout.getHeight());
    }

    /**
     * -1 marks "not yet queried". Any value GL returns, 0 included, is cached for later calls.
     */
    private static int maxTextureSize = -1;
    private static int getMaxTextureSize() {
        if(maxTextureSize == -1) {
            int[] par = new int[1];
            // Reads from the GL context current on the calling thread.
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, par, 0);
            maxTextureSize = par[0];
        }

        return maxTextureSize;
    }

    /**
     * The JVM initializes this class on its first use, so the two system fonts load then.
     * typefaceCache keys on the font name without ".ttf" and may hold null, which marks content
     * the native side reported as unavailable.
     */
    static class LazyFontInitialization {
        static final Typeface font = Typeface.createFromFile(PlatformText.kDroidSansPath);
        static final Typeface boldFont = Typeface.createFromFile(PlatformText.kDroidSansBoldPath);
        private static HashMap<String, Typeface> typefaceCache = new HashMap<>();

        private static Typeface customEmojiFont = null;

        @UiThread
        static Typeface getCustomEmojiFont() {
            if (customEmojiFont != null) {
                return customEmojiFont;
            }

            // A null result is not stored in customEmojiFont, so each call repeats the lookup.
            // That lookup is quick when typefaceCache already holds the null.
            customEmojiFont = getCustomFont( kCustomEmojiFont );

            return customEmojiFont;
        }

        @UiThread
        static Typeface getCustomFont(String fontFileName) {
            // containsKey, not a null check on get, lets a cached null return at once without
            // asking the native side again.
            if (typefaceCache.containsKey(fontFileName)) {
                return typefaceCache.get(fontFileName);
            }

            String ttfFileName = fontFileName + ".ttf";

            if (!nativeIsContentAvailable(ttfFileName)) {
                typefaceCache.put(fontFileName, null);
                return null;
            }

            byte[] fontBytes =  nativeLoadContent(ttfFileName);
            // Null bytes are not cached, so a later call tries the load again.
            if(fontBytes == null) {
                return null;
            }

            File fontFile = null;

            try {
                // An existing file with this name is reused as it is, without being compared with
                // the bytes just loaded.
                fontFile = new File(Core.getApp().getFilesDir(), ttfFileName);

                if (!fontFile.exists()) {
                    Core.logr(String.format("%s does not exist!",ttfFileName));

                    //create file from byte array
                    FileOutputStream fos = null;

                    try {
                        // The file was just found missing, so MODE_APPEND creates it new.
                        fos = Core.getApp().openFileOutput(ttfFileName, Context.MODE_APPEND);
                        fos.write(fontBytes);
                        fos.close();
                    } catch (IOException e) {
                        // A file not written whole is closed and removed, so it is neither loaded
                        // now nor reused later; the next call tries again.
                        e.printStackTrace();
                        try {
                            if (fos != null) fos.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                        fontFile.delete();
                        return null;
                    }
                }
            } catch (Exception e) {
                Core.logr(String.format("Unabled to load default font - %s",ttfFileName));
                e.printStackTrace();
            }

            // The Typeface is cached under the name without ".ttf", so the same key is found by
            // the next containsKey check.
            Typeface result = Typeface.createFromFile(fontFile);
            typefaceCache.put(fontFileName, result);
            return  result;
        }
    }


    private static final int kPaintFlags = TextPaint.ANTI_ALIAS_FLAG;
    /**
     * getCustomFont appends ".ttf" to this name.
     */
    private static final String kCustomEmojiFont = "customemoji-regular";
    private static final String kDroidSansPath = "/system/fonts/DroidSans.ttf";
    private static final String kDroidSansBoldPath = "/system/fonts/DroidSans-Bold.ttf";

    /**
     * Each call builds a new TextPaint. An empty family goes straight to the default fonts. With
     * bold set, a missing "<family>-Bold" falls back to DroidSans-Bold and never to the family's
     * regular face. Italic is imitated with a skew of -0.25, which leans the glyphs right. intSize
     * is applied as the text size in pixels.
     */
    private static TextPaint forceFixupFont(String fontFamilyName, boolean bold, boolean italic, int intSize) {
        final TextPaint tp = new TextPaint(kPaintFlags);
        Typeface typeface = null;

        if (!fontFamilyName.isEmpty()) {
            // Bold text looks for a "-Bold" variant of the family.
            typeface = LazyFontInitialization.getCustomFont(bold ? fontFamilyName + "-Bold" : fontFamilyName );
        }

        if (typeface == null) { // Not found, use default
            typeface =  bold ? LazyFontInitialization.boldFont : LazyFontInitialization.font;
        }

        tp.setTypeface(typeface);

        if(italic) {
            tp.setTextSkewX(-0.25f);
        }

        tp.setTextSize(intSize);//for Canvas

        return tp;
    }


    /**
     * Codes sent in ellipsizeStyle. ELLIPSIZE_NONE or a width of 0 disables ellipsizing.
     */
    private static class EllipsizeMode {
        static final int ELLIPSIZE_NONE   = 0;
        static final int ELLIPSIZE_START   = 1;
        static final int ELLIPSIZE_MIDDLE  = 2;
        static final int ELLIPSIZE_END     = 3;
    }

    /**
     * Codes sent in caseStyle.
     */
    private static class CaseStyle {
        static final int CASE_NONE        = 0;
        static final int CASE_UPPERCASE   = 1;
        static final int CASE_LOWERCASE   = 2;
        static final int CASE_CAPITALIZE  = 3;
    }

    /**
     * bytes is row-major, with 4 bytes (R, G, B, A) per pixel in RGBA mode and one alpha byte
     * otherwise. lineCount comes from the layout that was drawn.
     */
    private static class TextureData {
        int width;
        int height;
        int lineCount;
        byte[] bytes;
    }

    /**
     * Builds the styled text and lays it out. It clamps the width to the GL texture limit, draws
     * fill and/or stroke onto an ARGB_8888 bitmap and repacks the pixels. Returns null when a
     * dimension is not positive. With a gradient, gradientColors and gradientStops must have equal
     * length and at least two entries, or LinearGradient throws.
     */
    private static TextureData generateTextureToBuffer(
            String inString
            , String fontFamilyName
            , int width
            , int lineHeight
            , boolean rgba
            , boolean italic
            , boolean bold
            , int fontSize
            , int spare
            , int ellipsizeStyle
            , int alignment
            , int caseStyle
            , float textColorR
            , float textColorG
            , float textColorB
            , float textColorA
            , boolean shadowOn
            , float shadowDx
            , float shadowDy
            , float shadowColorR
            , float shadowColorG
            , float shadowColorB
            , float shadowColorA
            , float shadowBlurRadius
            , float spacing
            , float strokeThickness
            , float strokeColorR
            , float strokeColorG
            , float strokeColorB
            , float strokeColorA
            , int[] attrRanges
            , int[] rangeLocations
            , int[] rangeLengths
            , int[] attrData
            , int[] gradientColors
            , int[] gradientStops
    ){

        final TextPaint textPaint = forceFixupFont(fontFamilyName, bold, italic, fontSize);
        textPaint.setAntiAlias(true);
        final boolean gradient = gradientColors.length > 0;

        textPaint.bgColor = Color.BLACK;

        // Each component in 0..1 is scaled by 255 and truncated, so 1.0 gives 255 and 0.5 gives
        // 127.
        final int color = Color.argb((int)(255*textColorA), (int)(255*textColorR), (int)(255*textColorG), (int)(255*textColorB) );

        textPaint.setColor(color); //for Canvas

        SpannableStringBuilder attributedFinalString = PlatformText.getAttributedFinalString(
                inString, fontSize, spacing, ellipsizeStyle, width, caseStyle, textPaint
        );

        // With a gradient, the range colors and background colors from attrRanges are not applied
        // at all.
        if(!gradient) {
            applyTextAttributes(attributedFinalString, attrRanges, rangeLocations, rangeLengths, attrData);
        }

        int intWidth = width;
        // A width of 0 measures the text unwrapped, with its spans. An empty string still gets width 1.
        if (intWidth == 0) {
            intWidth = (int)Math.ceil(Layout.getDesiredWidth(attributedFinalString, textPaint));
            if (intWidth==0) { //e.g. empty string
                intWidth = 1;
            }
        }

        final int lineSpacingE = 0; //# This is extra pixels added
        final float lineSpacingM = 1.f;
        final boolean includePad = true;

        // 0 and unknown codes align left, 1 aligns opposite and 2 centers.
        final Layout.Alignment alignmentType;
        switch (alignment) {
            case 1:
                alignmentType = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            case 2:
                alignmentType = Layout.Alignment.ALIGN_CENTER;
                break;
            case 0:
            default:
                alignmentType = Layout.Alignment.ALIGN_NORMAL;
                break;
        }

        DynamicLayout dynamicLayout;

        // DynamicLayout.Builder needs API 28. Its setLineSpacing argument order is the reverse of
        // the constructor's, as with StaticLayout.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            dynamicLayout = new DynamicLayout(
                    attributedFinalString, textPaint, intWidth, alignmentType,
                    lineSpacingM, lineSpacingE, includePad);
        } else {
            dynamicLayout = DynamicLayout.Builder.obtain(attributedFinalString, textPaint, intWidth)
                    .setAlignment(alignmentType)
                    .setLineSpacing(lineSpacingE, lineSpacingM)
                    .setIncludePad(includePad).build();
        }

        int finalHeight = dynamicLayout.getHeight();

        // Integer.MAX_VALUE or a non-positive lineHeight means "use the layout height". Any other
        // value is a minimum. Example: a 40-pixel layout with lineHeight 60 gives a 60-pixel
        // bitmap, and the text is drawn from the top with transparent rows below.
        if (lineHeight == Integer.MAX_VALUE || lineHeight <= 0) {
            lineHeight = finalHeight;
        }

        if(finalHeight < lineHeight) {
            finalHeight = lineHeight;
        }

        int maxTextureSize = getMaxTextureSize();

        int finalWidth = intWidth;
        // Wider text is clamped to the GL texture limit and laid out again at that width, so it
        // wraps instead of overflowing. Height grows with the wrapped lines and is not clamped.
        if(finalWidth > maxTextureSize) {
            finalWidth = maxTextureSize;
        }

        // The layout is rebuilt only when clamping changed the width, and the same minimum height
        // is applied to the new layout.
        if (finalWidth != intWidth) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                dynamicLayout = new DynamicLayout(
                        attributedFinalString, textPaint, finalWidth, alignmentType,
                        lineSpacingM, lineSpacingE, includePad);
            } else {
                dynamicLayout = DynamicLayout.Builder.obtain(attributedFinalString, textPaint, finalWidth)
                        .setAlignment(alignmentType)
                        .setLineSpacing(lineSpacingE, lineSpacingM)
                        .setIncludePad(includePad).build();
            }
            finalHeight = Math.max(dynamicLayout.getHeight(), lineHeight);
        }

        final int lineCount = dynamicLayout.getLineCount();

        // This happens when, for example, the cached texture limit is 0.
        if( finalWidth <= 0 || finalHeight <= 0) {
            return null;
        }

        Bitmap bitmap;
        Canvas canvas;
        bitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        final LinearGradient linearGradient;

        // Without rgba, neither gradient nor shadow is set, since only alpha is exported.
        if (rgba) {
            if(gradient) {
                float[] pos = new float[gradientStops.length];
                int k = 0;
                for(int stop: gradientStops) {
                    // A stop of 0 spaces that entry evenly by index, and any other stop is a
                    // percentage. Example: stops {0,0,0} give 0, 0.5, 1, and {0,30,100} give 0,
                    // 0.3, 1.0.
                    pos[k] = stop==0 ? (float)k/(gradientStops.length-1) : (float)stop/100.0f;
                    k++;
                }

                final Rect textBounds = new Rect();
                dynamicLayout.getLineBounds(0, textBounds);
                int firstLineY = textBounds.bottom;
                int firstLineAscent = dynamicLayout.getLineAscent(0);
                int firstLineTop = firstLineY + firstLineAscent - dynamicLayout.getTopPadding();

                dynamicLayout.getLineBounds(lineCount-1, textBounds);
                int lastLineY = textBounds.bottom;
                int lastLineBottom = lastLineY - dynamicLayout.getBottomPadding();

                // Both ends share x = half the width, so the gradient runs vertically. The y ends
                // come from the first line's bottom, ascent and top padding and the last line's
                // bottom and bottom padding. CLAMP holds the end colors beyond that span.
                final int leftBound = finalWidth/2;

                linearGradient = new LinearGradient(
                        leftBound, firstLineTop,
                        leftBound, lastLineBottom,
                        gradientColors,
                        pos,
                        Shader.TileMode.CLAMP );

                textPaint.setShader(linearGradient);
            } else if (shadowOn) { // No shadows for gradient text
                final int shadowColor = Color.argb((int)(255*shadowColorA), (int)(255*shadowColorR), (int)(255*shadowColorG), (int)(255*shadowColorB) );
                // The canvas y axis grows downward, so negating shadowDy makes a positive value
                // move the shadow up.
                textPaint.setShadowLayer(shadowBlurRadius ,shadowDx, -shadowDy,  shadowColor);
            }
        }

        // A positive thickness without a gradient skips the fill and draws only the outline. A
        // negative thickness runs both passes.
        if (strokeThickness<=0 || gradient) {
            dynamicLayout.draw(canvas);
        }

        if (strokeThickness != 0 && !gradient) { //Isnt working with gradient
            // The same paint is reused, so a shadow set above also applies to the stroke pass.
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeJoin(Paint.Join.ROUND);
            textPaint.setStrokeWidth(strokeThickness);

            textPaint.setColor(Color.argb((int)(255*strokeColorA), (int)(255*strokeColorR), (int)(255*strokeColorG), (int)(255*strokeColorB) ));//border color

            dynamicLayout.draw(canvas);
        }

        final int[] pixels  = new int[finalWidth*finalHeight];
        // getPixels returns non-premultiplied ARGB ints, row by row.
        bitmap.getPixels(pixels, 0, finalWidth, 0, 0, finalWidth, finalHeight);

        final TextureData textureData = new TextureData();
        textureData.width = finalWidth;
        textureData.height = finalHeight;
        final byte[] texelBuffer = new byte[finalWidth*finalHeight*(rgba ? 4 : 1)];

        for(int y = 0; y < finalHeight; y++) {
            for(int x = 0; x < finalWidth; x++) {
                int pos = y*finalWidth + x;
                if (rgba) {
                    // The ARGB int is split into R, G, B, A bytes. Example: 0x80FF0000 becomes FF,
                    // 00, 00, 80. The sign extension of >> 24 on a negative int is dropped by the
                    // byte cast.
                    texelBuffer[4*pos+0] = (byte)((pixels[pos] & 0xFF0000) >> 16);
                    texelBuffer[4*pos+1] = (byte)((pixels[pos] & 0xFF00) >> 8);
                    texelBuffer[4*pos+2] = (byte)(pixels[pos] & 0xFF);
                    texelBuffer[4*pos+3] = (byte)((pixels[pos] & 0xFF000000) >> 24);
                } else {
                    // Alpha-only mode keeps just the coverage byte.
                    texelBuffer[pos] = (byte)((pixels[pos] & 0xFF000000) >> 24);   //iOS compatible
                }
            }
        }

        textureData.lineCount = lineCount;
        textureData.bytes = texelBuffer;

        // The pixels were already copied, so the bitmap's pixel memory is released at once.
        bitmap.recycle();

        return textureData;
    }


    /**
     * Codes sent in attributeTypes. The matching attributeData entry is a color int.
     */
    private static class TextAttributeType {
        static final int TEXTATTR_BACKGROUND_COLOR = 0;
        static final int TEXTATTR_COLOR = 1;
    }


    /**
     * Writes an 18-byte TGA header followed by width * height * 4 bytes from buffer, so buffer
     * must hold at least that many. The stream is closed only on success. On any exception, the
     * stack trace is stored under kCrashKeyPlatformText and false is returned.
     */
    public static boolean copyTextureToStream(final byte[] buffer, int imageWidth, int imageHeight, OutputStream out)
    {
        try {
            //TGA header
            out.write(0);
            out.write(0);
            // Byte 2 is image type 2, uncompressed true-color. The first two bytes mean no image
            // ID and no color map.
            out.write(2);
            // Five color-map spec bytes, then the x and y origins as two bytes each, are all zero.
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            // Width and height are written little-endian in 16 bits. Example: 300 is 0x12C,
            // written as 44 then 1. Bits above 16 are dropped.
            out.write(imageWidth &0xff);
            out.write((imageWidth&0xff00) /256);
            out.write(imageHeight &0xff);
            out.write((imageHeight&0xff00) /256);
            // 32 bits per pixel, then a descriptor byte of 0.
            out.write(32);
            out.write(0);

            //Texture data in single write
            out.write(buffer, 0, imageWidth * imageHeight *  4);

            out.close();

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.instance().setCrashData(kCrashKeyPlatformText, Log.getStackTraceString(ex));
            return false;
        }
    }

    /**
     * getCustomFont calls this with "<name>.ttf" before loading the content.
     */
    private static native boolean nativeIsContentAvailable(String path);
    private static native byte[] nativeLoadContent(String path); // Gets byte[] with the content of a file compatible with other methods that expect a filepath
}
