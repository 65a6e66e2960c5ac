/*
 * Paints an upload progress bar: a light fill whose width is progress percent of the bounds, with
 * the label "上传中" and the percentage right-aligned at the end of the fill. progress is fixed at
 * construction, and the no-argument constructor leaves it at 0. Values are not clamped, so 120
 * makes the fill wider than the bounds.
 */
package com.vallenix.merchant.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ProgressBackgroundDrawable extends Drawable {

    /**
     * This is an ARGB string, and the EE alpha keeps the fill slightly translucent.
     */
    private int indicatorColor = Color.parseColor("#EEDCF2E3");
    private int textColor = Color.parseColor("#1BAB6C");
    private int progress;

    public ProgressBackgroundDrawable() {

    }

    public ProgressBackgroundDrawable(int progress) {
        this.progress = progress;
    }

    @Override
    public void draw(Canvas canvas) {
        int totalHeight = getBounds().height();
        int totalWidth = getBounds().width();

        float percentage = progress * 0.01f;
        // draw small rect
        int smallRectTop = 0;
        int smallRectLeft = 0;
        // The fill width is rounded to the nearest pixel, for example progress 33 on a width of
        // 301 gives 99.33, which rounds to 99.
        int smallRectSize = Math.round(percentage * totalWidth);
        int smallRectRight = smallRectLeft + smallRectSize;
        // The fill spans the full height. Progress 50 on 600x60 gives (0,0,300,60).
        int smallRectBottom = smallRectTop + totalHeight;

        Rect smallRect = new Rect(smallRectLeft, smallRectTop, smallRectRight, smallRectBottom);
        Paint smallRectPaint = new Paint();
        smallRectPaint.setColor(indicatorColor);
        canvas.drawRect(smallRect, smallRectPaint);

        // draw text
        Paint textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(40f);
        // %% produces a literal percent sign, so progress 50 gives "上传中50%".
        String progressText = String.format("上传中%d%%", progress);
        float measuredWidth = textPaint.measureText(progressText);
        // Subtracting the text width makes the text end at the fill's right edge, so at low
        // progress x goes negative and the start of the text is clipped. The baseline is height/2
        // + 20 in integer math, for example 50 for a height of 60.
        canvas.drawText(progressText, smallRectRight - measuredWidth, totalHeight / 2 + 20, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // The drawable reports PixelFormat.TRANSPARENT as its opacity.
        return PixelFormat.TRANSPARENT;
    }

}
