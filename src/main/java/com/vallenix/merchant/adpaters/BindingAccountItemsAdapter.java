/*
 * Turns a list of drawable resource ids into ImageViews for a grid, one logo per cell. Recycled
 * cells are reused and only their image is reset.
 */
package com.vallenix.merchant.adpaters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Grid cells showing one website logo each, in the order of the given drawable ids.
 */
public class BindingAccountItemsAdapter extends BaseAdapter {
    /**
     * Held as passed in, so later changes to the caller's list show up after notifyDataSetChanged.
     */
    private List<Integer> mList;
    private Context mContext;

    public BindingAccountItemsAdapter(List<Integer> drawableIds, Context context) {
        this.mList = drawableIds;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Integer getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views must be the ImageViews made here. adjustViewBounds is set only when the
        // view is created, because the setting survives reuse.
        ImageView view = (ImageView) convertView;
        if (view == null) {
            view = new ImageView(mContext);
            view.setAdjustViewBounds(true);
        }
        view.setImageResource(getItem(position));
        return view;
    }
}
