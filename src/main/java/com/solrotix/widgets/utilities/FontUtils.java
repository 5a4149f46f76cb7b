/*
 * Reads a font asset path from a view's styled attributes and sets that typeface on the view,
 * caching each loaded Typeface process-wide by path so a successful load happens once.
 */
package com.solrotix.widgets.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies the font a fontable view's 'font' attribute names: a font file in the app's assets,
 * e.g. "fonts/BentonSans-Regular.ttf".
 */
public class FontUtils {

    private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    private FontUtils() {
    }

    public static void setCustomFont(TextView view, Context context, AttributeSet attrs, int[] styleable,
                                     int fontIndex) {
        final TypedArray ta = context.obtainStyledAttributes(attrs, styleable);
        final String font = ta.getString(fontIndex);
        // Recycled before any early return, so the TypedArray is released even when no font is
        // given.
        ta.recycle();
        if (TextUtils.isEmpty(font)) {
            return;
        }
        // Lookup, load and insert share one lock, so two threads can't both load the same path.
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(font);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), font);
                } catch (RuntimeException e) {
                    Log.d("FontUtils", "Font not found: " + font);
                    // A missing asset leaves the view's typeface unchanged and caches nothing, so
                    // a later call retries.
                    return;
                }
                sTypefaces.put(font, typeface);
            }
            view.setTypeface(typeface);
        }
    }
}
