/*
 * Renders a read-only selection row, reusing the date-picker layout, that shows a readable display
 * value rather than the stored value. getView fills the label, caption and display text, attaches
 * any error message, and switches to four lines for multi-line rows. The value itself is never
 * shown or changed here.
 */
package com.vallenix.merchant.domain.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.utils.StringUtils;

public class ItemSelectorConfig extends ItemConfig {

    private int layoutId = R.layout.input_list_item_date_picker;

    public ItemSelectorConfig(String key, String value, String displayValue, String label, String caption) {
        super(key, value, label);
        // Both go through the base setters. When the Builder creates this row, configure sets the
        // display value again from the same builder value.
        setDisplayValue(displayValue);
        setCaption(caption);
    }

    @Override
    public View getView(View convertView, Context mContext) {
        final String type = ItemSelectorConfig.class.getCanonicalName();
        Holder holder = new Holder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(layoutId, null);
        holder.textView = (TextView) view.findViewById(R.id.textView);
        holder.caption = (TextView) view.findViewById(R.id.caption);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.type = type;
        holder.label.setText(getLabel());
        holder.caption.setText(getCaption());
        // An unset display value appears as empty text because getDisplayValue returns an empty
        // string.
        holder.textView.setText(getDisplayValue());
        if (StringUtils.hasText(getErrorMessage())) {
            holder.textView.setError(getErrorMessage());
        } else {
            holder.textView.setError(null);
        }
        // Single-line rows keep the line count from the layout, because there is no branch that
        // sets one line.
        if (!isSingleLine()) {
            holder.textView.setLines(4);
        }
        return view;
    }

    class Holder {
        TextView label;
        TextView caption;
        TextView textView;
        String type;
    }
}
