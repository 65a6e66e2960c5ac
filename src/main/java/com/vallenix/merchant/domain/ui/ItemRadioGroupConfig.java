/*
 * Renders a choice row of two or three radio buttons from a list of maps. Each map holds a label
 * shown on a button and a key stored as the value. getView labels the buttons, registers this
 * config as the change listener, and checks the button whose key equals the current value.
 * onCheckedChanged maps the checked button back to a list index and stores that entry's key with
 * setValue.
 */
package com.vallenix.merchant.domain.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemRadioGroupConfig extends ItemConfig implements RadioGroup.OnCheckedChangeListener {

    private int layoutId = R.layout.three_radiobutton_item;
    /**
     * Entry order matters: index 0 drives the personal button, 1 drives business and 2 drives
     * lease.
     */
    private List<Map<String, String>> radioGroupData = new ArrayList<>();

    public ItemRadioGroupConfig(String key, String value, String label, List<Map<String, String>> radioGroupData) {
        super(key, value, label);
        this.radioGroupData = radioGroupData;
    }

    @Override
    public View getView(View convertView, Context mContext) {
        final String type = ItemRadioGroupConfig.class.getCanonicalName();
        Holder holder = new Holder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(layoutId, null);
        holder.radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
        holder.personal = (RadioButton) view.findViewById(R.id.personal);
        holder.business = (RadioButton) view.findViewById(R.id.business);
        holder.lease = (RadioButton) view.findViewById(R.id.lease);
        // The third button is made visible only when there are more than two entries; otherwise it
        // keeps the layout's visibility.
        if (radioGroupData.size() > 2) {
            holder.lease.setVisibility(View.VISIBLE);
            holder.lease.setText(radioGroupData.get(2).get("label"));
        }
        // Set before the initial check below, so checking the stored value's button also calls
        // onCheckedChanged, which stores the same key again.
        holder.radioGroup.setOnCheckedChangeListener(this);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.type = type;
        holder.label.setText(getLabel());
        holder.personal.setText(radioGroupData.get(0).get("label"));
        holder.business.setText(radioGroupData.get(1).get("label"));
        final String value = getValue();
        if (StringUtils.hasText(value) && radioGroupData != null) {
            // Example: with keys A, B and C and value B, the loop stops at i = 1 and checks the
            // business button. A value that matches no key leaves every button unchecked.
            for (int i = 0; i < radioGroupData.size(); i++) {
                if (value.equals(radioGroupData.get(i).get("key"))) {
                    int buttonId = 0;
                    if (i == 0) {
                        buttonId = R.id.personal;
                    } else if (i == 1) {
                        buttonId = R.id.business;
                    } else {
                        // A match at index 2 or beyond checks the lease button.
                        buttonId = R.id.lease;
                    }
                    holder.radioGroup.check(buttonId);
                    break;
                }
            }
        }
        if (holder.caption != null) {
            holder.caption.setText(getCaption());
        }
        return view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the three buttons, such as -1 when the group is cleared, falls through
        // with index 0, so the first entry's key is stored.
        int index = 0;
        switch (checkedId) {
            case R.id.personal:
                index = 0;
                break;
            case R.id.business:
                index = 1;
                break;
            case R.id.lease:
                index = 2;
                break;
        }

        Map<String, String> kv = radioGroupData.get(index);
        // A null entry leaves the value unchanged.
        if (kv != null) {
            setValue(kv.get("key"));
        }
    }

    class Holder {
        RadioGroup radioGroup;
        RadioButton personal;
        TextView caption;
        RadioButton business;
        RadioButton lease;
        TextView label;
        String type;
    }
}
