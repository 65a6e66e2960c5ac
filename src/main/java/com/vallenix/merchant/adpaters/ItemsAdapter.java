/*
 * Backs a list of ItemConfig entries, each of which builds its own row in getView from the
 * recycled view and the context. Callers can look up an entry by key, or update its value, display
 * text and extra map by key. Updates go into the ItemConfig objects themselves, and getData
 * returns the same list the adapter uses.
 */
package com.vallenix.merchant.adpaters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vallenix.merchant.domain.ui.ItemConfig;

import java.util.List;
import java.util.Map;

public class ItemsAdapter extends BaseAdapter {
    private List<ItemConfig> mList;
    private Context mContext;


    public ItemsAdapter(List<ItemConfig> mList, Context mContext) {
        this.mList = mList;
        this.mContext = mContext;
    }

    public void updateValueForKey(String key, String value) {
        // The short form passes null text and extra, so only the value changes and the error
        // message is cleared.
        updateValueForKey(key, value, null, null);
    }

    public void updateValueForKey(String key, String value, String text, Map<String, Object> extra) {
        for (ItemConfig config : mList) {
            // The key must be non-null because equals is called on it; only the first entry with
            // that key is updated.
            if (key.equals(config.getKey())) {
                config.clearErrorMessage();
                config.setValue(value);
                if (text != null) {
                    config.setDisplayValue(text);
                }
                if (extra != null) {
                    config.setExtra(extra);
                }
                break;
            }
        }
        // The view is notified even when no entry matched.
        this.notifyDataSetChanged();
    }

    public void refresh(List<ItemConfig> items) {
        this.mList = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemConfig config = (ItemConfig) getItem(i);
        return config.getView(view, this.mContext);
    }

    public List<ItemConfig> getData(){
        return mList;
    }

    public ItemConfig getItemForKey(String key){
        ItemConfig item = null;
        for(ItemConfig config : mList){
            // Here equals is called on each entry's key, so every entry needs a non-null key,
            // while a null lookup key just finds nothing and returns null.
            if(config.getKey().equals(key)){
                item = config;
                break;
            }
        }
        return item;
    }
}
