/*
 * Renders a single icon-font glyph as a Drawable. The builder resolves the glyph string, picks the
 * colour and pixel size, and passes the shared typeface into the private constructor, which sets
 * up the one Paint used for all drawing. The typeface is a lazily created static that
 * ButtonAwesome and TextViewAwesome also use.
 */
package com.vallenix.merchant.awesome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws one FontAwesome glyph (a string resource such as R.string.fa_check) centred in its bounds.
 * Its intrinsic size is the glyph size, so it can go straight into menus and compound drawables.
 */
public class DrawableAwesome extends Drawable {
    private static final String FONT_ASSET = "fonts/fontawesome-webfont.ttf";
    /**
     * Static so the font file is parsed once and shared by every drawable and view; getTypeface's
     * synchronization guards it.
     */
    private static Typeface typeface;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String glyph;
    private final int size;

    private DrawableAwesome(String glyph, int color, int size, Typeface typeface) {
        this.glyph = glyph;
        this.size = size;
        paint.setTypeface(typeface);
        paint.setColor(color);
        // The text size equals the intrinsic size, so the glyph fills roughly the square it
        // reports. It is not rescaled when the bounds are larger.
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The icon font, loaded from the assets once per process.
     */
    static synchronized Typeface getTypeface(Context context) {
        // Because the method is synchronized, two threads cannot both load the asset on first use.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
        }
        return typeface;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The baseline that puts the glyph's vertical middle on the centre of the bounds.
        float baseline = bounds.exactCenterY() - (paint.ascent() + paint.descent()) / 2;
        // Align.CENTER makes x the horizontal middle of the text, so passing the centre of the
        // bounds centres the glyph.
        canvas.drawText(glyph, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because only the glyph's pixels are painted and the rest of the bounds stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Dark grey and 24dp unless set otherwise. setSize takes pixels.
     */
    public static class DrawableAwesomeBuilder {
        private final Context context;
        private final int glyphResId;
        private int color = Color.DKGRAY;
        private int size;

        public DrawableAwesomeBuilder(Context context, int glyphResId) {
            this.context = context;
            this.glyphResId = glyphResId;
            // 24dp is converted to pixels with the screen density; for example, density 3 gives 72
            // px.
            this.size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                    context.getResources().getDisplayMetrics());
        }

        public DrawableAwesomeBuilder setColor(int color) {
            this.color = color;
            return this;
        }

        public DrawableAwesomeBuilder setSize(int size) {
            this.size = size;
            return this;
        }

        public DrawableAwesome build() {
            // The glyph string is resolved at build time. Each build makes a new drawable with its
            // own Paint, so setAlpha or setColorFilter on one leaves the others unchanged.
            return new DrawableAwesome(context.getString(glyphResId), color, size, getTypeface(context));
        }
    }
}
