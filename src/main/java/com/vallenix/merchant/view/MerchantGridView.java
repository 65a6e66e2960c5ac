/*
 * Lets a grid lay out at its full content height by replacing the height spec during measure; the
 * width spec passes through unchanged.
 */
package com.vallenix.merchant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that takes the full height of all its rows, so that inside a ScrollView it shows
 * every item and the ScrollView does the scrolling.
 */
public class MerchantGridView extends GridView {

    public MerchantGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, as an upper bound: the grid measures all rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // AT_MOST makes GridView add up the heights of its rows instead of fitting the parent's
        // height.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
