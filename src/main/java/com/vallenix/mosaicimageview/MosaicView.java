/*
 * Shows a mutable bitmap fit-centred in the view and pixelates, in place, the grid cells a finger
 * drags over. setImageBitmap takes a snapshot of the pixels and builds the grid. onDraw and
 * onTouchEvent both call updateMatrix, so a touch is mapped back into bitmap pixels with the same
 * scale and offset that drew the picture. A touch goes through strokeTo and paintAt to paintCell.
 * paintCell takes the cell's average from the snapshot, writes it into the bitmap and marks the
 * cell done, so each cell is painted at most once until the next setImageBitmap.
 */
package com.vallenix.mosaicimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap scaled to fit and pixelates the cells a finger drags over: each touched cell of a
 * square grid is filled with the average colour of the original pixels under it. The edited
 * bitmap is the one given to setImageBitmap (it must be mutable).
 */
public class MosaicView extends View {
    /**
     * About this many cells across the shorter side of the picture.
     */
    private static final int CELLS_ON_SHORT_SIDE = 32;

    private Bitmap bitmap;
    /**
     * Row-major copy of the pixels taken in setImageBitmap, with a row stride of the bitmap width.
     * Averages are always read from here, never from the edited bitmap, so a cell's colour doesn't
     * depend on what was painted before it.
     */
    private int[] original;
    /**
     * One flag per cell at index row * columns + column. A true flag makes paintCell return at
     * once.
     */
    private boolean[] painted;
    private int cellSize;
    private int columns;
    private int rows;
    /**
     * Set by the first cell that is actually painted; reset only by setImageBitmap.
     */
    private boolean modified;

    private final Matrix matrix = new Matrix();
    /**
     * scale, offsetX and offsetY are written by updateMatrix and read back by onTouchEvent to
     * invert the drawing transform.
     */
    private float scale = 1f;
    private float offsetX;
    private float offsetY;
    /**
     * NaN means no stroke is in progress, so strokeTo paints just the given point instead of a
     * segment.
     */
    private float lastX = Float.NaN;
    private float lastY = Float.NaN;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public MosaicView(Context context) {
        super(context);
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MosaicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageBitmap(Bitmap mutableBitmap) {
        bitmap = mutableBitmap;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        original = new int[w * h];
        bitmap.getPixels(original, 0, w, 0, 0, w, h);
        // The cell size is the shorter side divided by 32, with a floor of 4 px. For 1000x600 it
        // is 600 / 32 = 18; for 100x64 it is 64 / 32 = 2, raised to 4.
        cellSize = Math.max(4, Math.min(w, h) / CELLS_ON_SHORT_SIDE);
        // Ceiling division keeps a partial last column or row. With width 1000 and cell size 18
        // this gives 56 columns; the last one starts at 990 and is 10 px wide.
        columns = (w + cellSize - 1) / cellSize;
        rows = (h + cellSize - 1) / cellSize;
        painted = new boolean[columns * rows];
        modified = false;
        // The bitmap size may differ from the previous one, so layout and drawing are both
        // requested again.
        requestLayout();
        invalidate();
    }

    public Bitmap getImageBitmap() {
        return bitmap;
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        // Recomputed on every draw because the view size or padding may have changed since the
        // last frame.
        updateMatrix();
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Fit-centre: the whole picture is visible and centred.
     */
    private void updateMatrix() {
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before the view has a content area, the bitmap is drawn unscaled at the padding corner.
        if (vw <= 0 || vh <= 0) {
            scale = 1f;
            offsetX = getPaddingLeft();
            offsetY = getPaddingTop();
        } else {
            // The smaller ratio makes the whole bitmap fit. For a 500x500 content area and a
            // 1000x600 bitmap, scale = min(0.5, 0.833) = 0.5, offsetX = 0 and offsetY = (500 -
            // 300) / 2 = 100.
            scale = Math.min(vw / (float) bitmap.getWidth(), vh / (float) bitmap.getHeight());
            offsetX = getPaddingLeft() + (vw - bitmap.getWidth() * scale) / 2f;
            offsetY = getPaddingTop() + (vh - bitmap.getHeight() * scale) / 2f;
        }
        // The scale comes first and the translation second, so screen = bitmap * scale + offset.
        // This is the mapping that onTouchEvent undoes.
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate(offsetX, offsetY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Recomputed here as well, so touches that arrive before the first draw or after a resize
        // still map correctly.
        updateMatrix();
        // Inverse of the matrix. With the numbers above, a touch at (250, 250) becomes bitmap
        // point (500, 300).
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        // getAction() keeps the pointer-index bits, so only the plain single-pointer codes match.
        // Any other action goes to super and does not paint.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture in the middle of a drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                paintAt(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                strokeTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A lift or cancel still paints up to its final point, then clears the stroke so
                // the next down starts fresh.
                strokeTo(x, y);
                lastX = Float.NaN;
                lastY = Float.NaN;
                break;
            default:
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    /**
     * Paints along the segment from the last point, in steps of half a cell, so that a quick drag
     * leaves no gaps.
     */
    private void strokeTo(float x, float y) {
        if (Float.isNaN(lastX)) {
            paintAt(x, y);
        } else {
            float dx = x - lastX;
            float dy = y - lastY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            // One step per half cell, at least one. For cell size 18 and a 40 px drag, ceil(40 /
            // 9) = 5 steps of 8 px each. Brush centres therefore never jump over a cell.
            int steps = Math.max(1, (int) Math.ceil(distance / (cellSize / 2f)));
            // The loop starts at 1 because the previous point was already painted.
            for (int i = 1; i <= steps; i++) {
                paintAt(lastX + dx * i / steps, lastY + dy * i / steps);
            }
        }
        lastX = x;
        lastY = y;
    }

    /**
     * The brush covers the cell under the point and its eight neighbours.
     */
    private void paintAt(float x, float y) {
        // Math.floor rather than an int cast, so a point just left of or above the picture (x =
        // -0.5) gives -1 and is skipped instead of truncating to cell 0.
        int column = (int) Math.floor(x / cellSize);
        int row = (int) Math.floor(y / cellSize);
        // Cells of the 3x3 block that fall outside the grid are dropped by paintCell's bounds
        // check.
        for (int r = row - 1; r <= row + 1; r++) {
            for (int c = column - 1; c <= column + 1; c++) {
                paintCell(c, r);
            }
        }
    }

    private void paintCell(int column, int row) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return;
        }
        // Cells outside the grid return before this index is computed, so the painted array is
        // never indexed out of range.
        int index = row * columns + column;
        if (painted[index]) {
            return;
        }
        painted[index] = true;
        modified = true;

        int w = bitmap.getWidth();
        int left = column * cellSize;
        int top = row * cellSize;
        // Cells in the last column or row are clipped to the bitmap edge.
        int cw = Math.min(cellSize, w - left);
        int ch = Math.min(cellSize, bitmap.getHeight() - top);
        // The sums are longs. Each channel can reach 255 times the cell area.
        long a = 0, r = 0, g = 0, b = 0;
        for (int y = top; y < top + ch; y++) {
            for (int x = left; x < left + cw; x++) {
                int color = original[y * w + x];
                a += (color >>> 24) & 0xff;
                r += (color >> 16) & 0xff;
                g += (color >> 8) & 0xff;
                b += color & 0xff;
            }
        }
        int n = cw * ch;
        // Integer division truncates: averaging a channel of 255 with one of 0 gives 127. Alpha is
        // averaged like the colour channels.
        int average = (int) ((a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n));
        int[] cell = new int[n];
        java.util.Arrays.fill(cell, average);
        // The stride is cw, matching the cw x ch block of the fill array.
        bitmap.setPixels(cell, 0, cw, left, top, cw, ch);
    }
}
