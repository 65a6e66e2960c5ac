/*
 * Frame layout whose children can be dragged sideways with a ViewDragHelper. Touches first reach
 * onInterceptTouchEvent, which asks the helper whether to take over the gesture. They then reach
 * onTouchEvent, which feeds every event to the helper. The callback captures whichever child is
 * touched, keeps its left edge between the left padding and the layout's right side, and redraws
 * on each move. The vertical clamp is left at the library default.
 */
package com.vallenix.merchant.controls;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 全屏滑动的最外层框架
 */
public class DragLayout extends FrameLayout {
    private static final String TAG = "Merchant:DragLayout";
    private ViewDragHelper mDragHelper;

    public DragLayout(Context context) {
        super(context);
        initDragHelper();
    }

    public DragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDragHelper();
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDragHelper();
    }

    private void initDragHelper() {
        // A sensitivity of 1.0 keeps the helper's normal touch slop; every constructor creates the
        // helper, so each instance has exactly one.
        mDragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ending the gesture here resets the helper's drag state so a stale capture does
                // not carry into the next touch; returning false lets the children get the up or
                // cancel.
                mDragHelper.cancel();
                result = false;
                break;
            default:
                result = mDragHelper.shouldInterceptTouchEvent(ev);
                break;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this layout, which the helper
        // needs in order to follow a drag it has captured.
        return true;
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // can capture any view
            Log.d(TAG, "child " + child);
            return true;
        }

        @Override
        public void onViewPositionChanged(View releasedChild, int left, int top, int dx, int dy) {
            //re-draw view
            invalidate();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            Log.d(TAG, "clampViewPositionHorizontal " + left + "," + dx);
            final int leftBound = getPaddingLeft();
            final int rightBound = getWidth() - child.getWidth();
            // Example: no padding, a layout 1080 wide and a child 300 wide give bounds 0 and 780,
            // so a left of -50 becomes 0 and 900 becomes 780; a child wider than the layout makes
            // rightBound negative and the result is then rightBound.
            return Math.min(Math.max(left, leftBound), rightBound);
        }
    }
}
