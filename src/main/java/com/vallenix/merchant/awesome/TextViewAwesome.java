/*
 * Every constructor sets the shared icon typeface, so the text view shows glyphs whether it is
 * built in code or from XML, with or without a style. The typeface comes from DrawableAwesome's
 * per-process cache, so many views do not reload the font file.
 */
package com.vallenix.merchant.awesome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the FontAwesome typeface, so its text can hold glyphs such as R.string.fa_check.
 */
public class TextViewAwesome extends TextView {

    public TextViewAwesome(Context context) {
        super(context);
        setTypeface(DrawableAwesome.getTypeface(context));
    }

    public TextViewAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(DrawableAwesome.getTypeface(context));
    }

    public TextViewAwesome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(DrawableAwesome.getTypeface(context));
    }
}
