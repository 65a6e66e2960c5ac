/*
 * Builds a labelled spinner row for an input form and keeps the item's value equal to the "key"
 * entry of the selected map. getView inflates a new row each time it is called, registers this
 * object as the spinner's selection listener, fills the spinner from spinnerData through
 * KeyValueSpinnerAdapter, and preselects the entry whose "key" matches the current value. After
 * that, the selection callbacks write back through setValue: a chosen entry stores its "key", and
 * having no selection stores "".
 */
package com.vallenix.merchant.domain.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.adpaters.KeyValueSpinnerAdapter;
import com.vallenix.merchant.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ItemSpinnerConfig extends ItemConfig
        implements AdapterView.OnItemSelectedListener {

    private int layoutId = R.layout.input_list_item_spinner;
    /**
     * Each map is one choice, and its "key" entry is what gets stored as the value. The list
     * starts empty, but either the constructor or the setter can swap in another list, including
     * null.
     */
    private List<Map<String, String>> spinnerData = new ArrayList<>();

    public ItemSpinnerConfig(String key, String value, String label) {
        super(key, value, label);
    }

    public ItemSpinnerConfig(String key, String value, String label, List<Map<String, String>> keyValueList) {
        super(key, value, label);
        this.spinnerData = keyValueList;
    }

    @Override
    public View getView(View convertView, Context mContext) {
        String type = ItemSpinnerConfig.class.getCanonicalName();
        Holder holder = new Holder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The convertView passed in is replaced rather than reused, so every call returns a
        // freshly inflated row.
        convertView = inflater.inflate(layoutId, null);
        holder.spinner = (Spinner) convertView.findViewById(R.id.spinner);
        // The listener is attached before the adapter and setSelection, so the selection the
        // spinner reports for the initial binding also flows through onItemSelected into the
        // value.
        holder.spinner.setOnItemSelectedListener(this);
        holder.label = (TextView) convertView.findViewById(R.id.label);
        holder.type = type;
        holder.label.setText(getLabel());
        holder.spinner.setAdapter(new KeyValueSpinnerAdapter(spinnerData, mContext));

        String value = getValue();
        // Only the first match is selected. For example, value "B" with data [{key:A},{key:B}]
        // selects index 1. An empty value, a null list or no match leaves the spinner at its
        // default position.
        if (StringUtils.hasText(value) && spinnerData != null) {
            for (int i = 0; i < spinnerData.size(); i++) {
                if (value.equals(spinnerData.get(i).get("key"))) {
                    holder.spinner.setSelection(i);
                    break;
                }
            }
        }

        if (holder.caption != null)
            holder.caption.setText(getCaption());
        // The error message is shown as the spinner's prompt. Otherwise the prompt is cleared, so
        // an old error does not linger on a reused config.
        if (StringUtils.hasText(getErrorMessage())) {
            holder.spinner.setPrompt(getErrorMessage());
        } else {
            holder.spinner.setPrompt("");
        }
        return convertView;
    }

    class Holder {
        TextView label;
        Spinner spinner;
        TextView caption;
        String type;
    }

    public List<Map<String, String>> getSpinnerData() {
        return spinnerData;
    }

    public void setSpinnerData(List<Map<String, String>> spinnerData) {
        this.spinnerData = spinnerData;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // This cast assumes the adapter returns Map<String, String> items. A null item leaves the
        // value unchanged.
        Map<String, String> kv = (Map<String, String>) adapterView.getItemAtPosition(i);
        if (kv != null) {
            this.setValue(kv.get("key"));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        this.setValue("");
    }
}
