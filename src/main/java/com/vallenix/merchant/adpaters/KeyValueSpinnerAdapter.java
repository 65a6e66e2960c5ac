/*
 * Reuses the parent's list of string maps but renders the items with the platform spinner layouts.
 * The closed spinner and its drop-down rows each get their own layout, and both show the "label"
 * entry.
 */
package com.vallenix.merchant.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Spinner rows showing each map's "label"; getItem returns the map.
 */
public class KeyValueSpinnerAdapter extends SingleItemSelectorAdapter {

    public KeyValueSpinnerAdapter(List<Map<String, String>> list, Context context) {
        super(list, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindLabel(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindLabel(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Inflates with the parent view's context, not the stored one. A map with no "label" key gives
     * setText a null, which shows an empty row.
     */
    private View bindLabel(int position, View convertView, ViewGroup parent, int layout) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        view.setText(getItem(position).get("label"));
        return view;
    }
}
