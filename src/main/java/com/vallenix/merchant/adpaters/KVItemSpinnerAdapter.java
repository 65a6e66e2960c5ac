/*
 * Turns a replaceable list of KVItem into rows inflated from a layout the caller chooses, each
 * showing the item's label. refresh swaps in a new list and tells the attached view to redraw. The
 * position doubles as the item id, so ids shift whenever the list changes.
 */
package com.vallenix.merchant.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallenix.merchant.domain.ui.KVItem;

import java.util.List;

/**
 * Spinner rows showing each KVItem's label in the given layout, whose root is a TextView.
 * getItem returns the KVItem.
 */
public class KVItemSpinnerAdapter extends BaseAdapter {
    private List<KVItem> mList;
    private Context mContext;
    private int layoutRes;

    public KVItemSpinnerAdapter(List<KVItem> list, Context context, int layoutRes) {
        this.mList = list;
        this.mContext = context;
        this.layoutRes = layoutRes;
    }

    /**
     * Replaces the list reference rather than its contents; the old list is not read again.
     */
    public void refresh(List<KVItem> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public KVItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            // Inflated with attachToRoot false so the spinner can add the row itself. The cast
            // requires layoutRes to have a TextView as its root.
            view = (TextView) LayoutInflater.from(mContext).inflate(layoutRes, parent, false);
        }
        view.setText(getItem(position).getLabel());
        return view;
    }
}
