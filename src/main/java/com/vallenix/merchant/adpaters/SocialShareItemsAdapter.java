/*
 * Adds an icon above the label that the parent grid cell already shows.
 */
package com.vallenix.merchant.adpaters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Grid cells for the share targets: the "icon" drawable (a resource id as a string) above the
 * "label". getItem returns the item's map.
 */
public class SocialShareItemsAdapter extends SingleItemSelectorAdapter {

    public SocialShareItemsAdapter(List<Map<String, String>> list, Context context) {
        super(list, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // The parent has already set the label. The "icon" string is parsed as an int resource id
        // for the top slot, and a missing or non-numeric value makes parseInt throw.
        view.setCompoundDrawablesWithIntrinsicBounds(0, Integer.parseInt(getItem(position).get("icon")), 0, 0);
        return view;
    }
}
