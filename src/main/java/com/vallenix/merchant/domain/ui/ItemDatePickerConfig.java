/*
 * Renders a read-only date row with a label, a caption and a text view. The text view shows the
 * stored value reformatted by DateUtils.formatToYearMonth, shows the hint while that text is
 * empty, and carries any error message. Picking a date is not handled here, so the value changes
 * only through setValue.
 */
package com.vallenix.merchant.domain.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.utils.DateUtils;
import com.vallenix.merchant.utils.StringUtils;

public class ItemDatePickerConfig extends ItemConfig {

    private String hint;
    private int layoutId = R.layout.input_list_item_date_picker;

    public ItemDatePickerConfig(String key, String value, String label, String caption) {
        super(key, value, label);
        // The caption goes through the base setter because this class keeps no caption field of
        // its own.
        setCaption(caption);
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public View getView(View convertView, Context mContext) {
        final String type = ItemDatePickerConfig.class.getCanonicalName();
        Holder holder = new Holder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(layoutId, null);
        holder.textView = (TextView) view.findViewById(R.id.textView);
        holder.caption = (TextView) view.findViewById(R.id.caption);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.type = type;
        holder.label.setText(getLabel());
        holder.caption.setText(getCaption());
        holder.textView.setHint(getHint());
        holder.textView.setText(DateUtils.formatToYearMonth(getValue()));
        // Only a message with text is shown. A null or blank message leaves the field without an
        // error marker.
        if (StringUtils.hasText(getErrorMessage())) {
            holder.textView.setError(getErrorMessage());
        } else {
            holder.textView.setError(null);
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
