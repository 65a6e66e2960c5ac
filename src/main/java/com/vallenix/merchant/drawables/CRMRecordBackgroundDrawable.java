/*
 * Paints a background for a record entry. It draws a vertical indicator line, a filled square at
 * the top of that line, and a semi-transparent bubble whose tail narrows back toward the square.
 * draw recomputes every shape from getBounds() and from smallRectSize and leftLineMarginLeft, so
 * changes made through those setters show on the next draw. The two-argument constructor
 * precomputes the bubble margins, and each draw overwrites the left and top margins from the
 * current sizes.
 */
package com.vallenix.merchant.drawables;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CRMRecordBackgroundDrawable extends Drawable {

    /**
     * Both default to 40 px. The no-argument constructor leaves all bubble margins at 0f until
     * draw sets the left and top ones.
     */
    private int smallRectSize = 40;
    private int leftLineMarginLeft = 40;
    private int indicatorColor = Color.parseColor("#2DAD69");
    /**
     * This is an ARGB string with the same RGB as indicatorColor. The leading 88 alpha makes the
     * bubble partly transparent.
     */
    private int bubbleColor = Color.parseColor("#882dad69");

    //bubble 的边距
    private float bubbleLeftMargin;
    private float bubbleTopMargin;
    private float bubbleRightMargin;
    private float bubbleBottomMargin;

    public CRMRecordBackgroundDrawable() {

    }

    public CRMRecordBackgroundDrawable(int smallRectSize, int leftLineMarginLeft) {
        this.smallRectSize = smallRectSize;
        this.leftLineMarginLeft = leftLineMarginLeft;

        int smallRectTop = 0;
        int smallRectLeft = leftLineMarginLeft;
        int smallRectRight = smallRectLeft + smallRectSize;
        int smallRectBottom = smallRectTop + smallRectSize;

        // Worked example with size 40 and margin 40: right=80 and bottom=40, so the left margin is
        // 120 and the other three are 20.
        this.bubbleLeftMargin = smallRectRight * 1.5f;
        this.bubbleTopMargin = smallRectBottom / 2f;
        this.bubbleRightMargin = smallRectBottom / 2f;
        this.bubbleBottomMargin = smallRectBottom / 2f;
    }

    @Override
    public void draw(Canvas canvas) {
        int totalHeight = getBounds().height();
        int totalWidth = getBounds().width();

        int iIndicatorStartX = leftLineMarginLeft;
        int iIndicatorStartY = 0;
        int iIndicatorStopX = leftLineMarginLeft;
        int iIndicatorStopY = totalHeight;

        Paint indicatorPaint = new Paint();
        indicatorPaint.setColor(indicatorColor);
        // The 4 px stroke is centred on x=leftLineMarginLeft and runs the full bounds height.
        indicatorPaint.setStrokeWidth(4);
        canvas.drawLine(iIndicatorStartX, iIndicatorStartY,
                iIndicatorStopX,
                iIndicatorStopY, indicatorPaint);

        // draw small rect
        int smallRectTop = 0;
        int smallRectLeft = leftLineMarginLeft;
        int smallRectRight = smallRectLeft + smallRectSize;
        int smallRectBottom = smallRectTop + smallRectSize;
        // The square spans from (margin, 0) to (margin+size, size), for example (40,0,80,40) with
        // the defaults.
        Rect smallRect = new Rect(smallRectLeft, smallRectTop, smallRectRight, smallRectBottom);
        Paint paint = new Paint();
        paint.setColor(indicatorColor);
        canvas.drawRect(smallRect, paint);

        //draw bubble
        Paint bubblePaint = new Paint();
        bubblePaint.setColor(bubbleColor);
        Path bubblePath = new Path();
        // The left and top margins are recomputed here each time, which replaces any value set
        // through their setters.
        bubbleLeftMargin = smallRectRight * 1.5f;
        bubbleTopMargin = smallRectBottom / 2f;
        // Path traced with the defaults on 400x200 bounds: (80,20) to (380,20) to (380,180) to
        // (120,180) to (120,40) and back to (80,20). The last two segments form the tail that
        // points at the square's right edge.
        bubblePath.moveTo(smallRectRight, bubbleTopMargin);
        bubblePath.lineTo(totalWidth - smallRectBottom / 2f, smallRectBottom / 2f);
        bubblePath.lineTo(totalWidth - smallRectBottom / 2f, totalHeight - smallRectBottom / 2f);
        bubblePath.lineTo(bubbleLeftMargin, totalHeight - smallRectBottom / 2f);
        bubblePath.lineTo(bubbleLeftMargin, smallRectBottom * 1f);
        bubblePath.lineTo(smallRectRight, smallRectBottom / 2);

        canvas.drawPath(bubblePath, bubblePaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        // The drawable reports PixelFormat.UNKNOWN as its opacity.
        return PixelFormat.UNKNOWN;
    }

    public int getSmallRectSize() {
        return smallRectSize;
    }

    public void setSmallRectSize(int smallRectSize) {
        this.smallRectSize = smallRectSize;
    }

    public int getLeftLineMarginLeft() {
        return leftLineMarginLeft;
    }

    public void setLeftLineMarginLeft(int leftLineMarginLeft) {
        this.leftLineMarginLeft = leftLineMarginLeft;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public int getBubbleColor() {
        return bubbleColor;
    }

    public void setBubbleColor(int bubbleColor) {
        this.bubbleColor = bubbleColor;
    }

    public float getBubbleLeftMargin() {
        return bubbleLeftMargin;
    }

    /**
     * A value set here lasts only until the next draw, which recomputes it.
     */
    public void setBubbleLeftMargin(float bubbleLeftMargin) {
        this.bubbleLeftMargin = bubbleLeftMargin;
    }

    public float getBubbleTopMargin() {
        return bubbleTopMargin;
    }

    /**
     * As with the left margin, draw replaces this value from smallRectBottom / 2.
     */
    public void setBubbleTopMargin(float bubbleTopMargin) {
        this.bubbleTopMargin = bubbleTopMargin;
    }

    public float getBubbleRightMargin() {
        return bubbleRightMargin;
    }

    public void setBubbleRightMargin(float bubbleRightMargin) {
        this.bubbleRightMargin = bubbleRightMargin;
    }

    public float getBubbleBottomMargin() {
        return bubbleBottomMargin;
    }

    public void setBubbleBottomMargin(float bubbleBottomMargin) {
        this.bubbleBottomMargin = bubbleBottomMargin;
    }
}
