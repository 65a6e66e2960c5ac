/*
 * Draws a column of labels in equal slices of its height and maps touch positions back to the same
 * slices. While the finger is down, onTouchEvent reports only when the index changes. On release
 * it reports the letter at the release point. current keeps the last reported index between events
 * and is reset on release, so the next touch always reports.
 */
package com.vallenix.merchant.awesome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical letter index (A to Z unless setStringArray gives others). Touching or sliding over it
 * reports the letter under the finger; lifting the finger reports it once more with isTouched
 * false.
 */
public class LetterView extends View {
    private String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchLetterChangeListener listener;
    /**
     * Index of the letter last reported while touched, or -1.
     */
    private int current = -1;

    public LetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setStringArray(String[] letters) {
        this.letters = letters;
        invalidate();
    }

    public void setOnTouchLetterChangeListener(OnTouchLetterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter is centred in an equal slice of the height.
        float slot = (float) getHeight() / letters.length;
        // Align.CENTER makes this x the centre of each letter.
        float x = getWidth() / 2f;
        for (int i = 0; i < letters.length; i++) {
            // For example, with height 260 and 26 letters the slot is 10, so letter 3 has its
            // vertical middle at y 35.
            float baseline = slot * i + slot / 2 - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(letters[i], x, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops the clamp below from yielding index 0 into an empty array when setStringArray was
        // given no letters.
        if (letters.length == 0) {
            return false;
        }
        // This uses the same slicing as onDraw: y 123 on a 260 px view with 26 letters gives 12.3,
        // so index 12 (M). Touches above or below the view are clamped to the first or last
        // letter.
        int index = (int) (event.getY() / getHeight() * letters.length);
        index = Math.max(0, Math.min(letters.length - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Reports only when the letter changes, so sliding within one slice sends nothing
                // more.
                if (index != current) {
                    current = index;
                    notifyListener(true, letters[index]);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = -1;
                notifyListener(false, letters[index]);
                break;
        }
        // Returning true keeps the view receiving the MOVE and UP events of the same gesture.
        return true;
    }

    private void notifyListener(boolean isTouched, String letter) {
        if (listener != null) {
            listener.onTouchLetterChange(isTouched, letter);
        }
    }

    public interface OnTouchLetterChangeListener {
        void onTouchLetterChange(boolean isTouched, String letter);
    }
}
