package com.vallenix.merchant.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallenix.merchant.R;

import java.util.List;
import java.util.Map;

/**
 * Grid cells for the share targets: the "icon" drawable (a resource id as a string) above the
 * "label". getItem returns the item's map.
 */
public class SocialShareItemsAdapter extends BaseAdapter {
    private List<Map<String, String>> mList;
    private Context mContext;

    public SocialShareItemsAdapter(List<Map<String, String>> list, Context context) {
        this.mList = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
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
            view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_grid_text, parent, false);
        }
        Map<String, String> item = getItem(position);
        view.setText(item.get("label"));
        view.setCompoundDrawablesWithIntrinsicBounds(0, Integer.parseInt(item.get("icon")), 0, 0);
        return view;
    }
}
