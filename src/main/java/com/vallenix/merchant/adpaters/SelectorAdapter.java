/*
 * Feeds a sticky-header list: getView draws each item's label row and getHeaderView draws its
 * group header. The list groups consecutive rows that share a getHeaderId value. refresh swaps the
 * whole list and redraws.
 */
package com.vallenix.merchant.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.domain.ui.SelectorItem;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Rows of one selector level showing each item's label. In a sticky-header list the items are
 * grouped by their header id under their header text.
 */
public class SelectorAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private List<SelectorItem> mList;
    private Context mContext;

    /**
     * Every level shows its rows the same way, so level is not kept.
     */
    public SelectorAdapter(int level, List<SelectorItem> list, Context context) {
        this.mList = list;
        this.mContext = context;
    }

    public void refresh(List<SelectorItem> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public SelectorItem getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.vehicle_model_list_item, parent, false);
        }
        // The title view is looked up by id on every bind; there is no view holder.
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(getItem(position).getLabel());
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_section_header, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.text);
        // The header text comes from the item at this position, and getHeaderId decides which
        // positions share that header.
        text.setText(getItem(position).getHeader());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Items with equal ids must sit next to each other: ids 1,1,2 give two headers, while
        // 1,2,1 give three.
        return getItem(position).getHeaderId();
    }
}
