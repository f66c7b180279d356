package com.mz.jix;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the text it covers with the given typeface; a null typeface leaves the
 * paint as it is.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan
{
    private final Typeface _typeface;

    public CustomTypefaceSpan(Typeface typeface)
    {
        _typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint)
    {
        // Drawing uses the same typeface as measuring, so the measured widths match the drawn
        // glyphs.
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        if (_typeface != null)
        {
            paint.setTypeface(_typeface);
        }
    }
}
