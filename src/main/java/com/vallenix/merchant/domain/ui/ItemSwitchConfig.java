/*
 * Renders a labelled on/off switch row and stores its state in the item's value as a yes/no
 * string. getView inflates a new layout and registers this object as the check listener before
 * setting the checked state from StringUtils.yesNoToBool(getValue()). As a result, a setChecked
 * call that changes the state passes through onCheckedChanged and writes the value back through
 * boolToStringYesNo. Caption and hint are held in this class, and the overridden getCaption and
 * setCaption use this local caption.
 */
package com.vallenix.merchant.domain.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.utils.StringUtils;

public class ItemSwitchConfig extends ItemConfig implements CompoundButton.OnCheckedChangeListener {
    private int layoutId = R.layout.input_list_item_switch;
    private String hint;
    /**
     * This is a separate caption field. getView reads it through the getCaption override below,
     * not from ItemConfig's own storage.
     */
    private String caption;

    public ItemSwitchConfig(String key, String value, String label, String hint, String caption) {
        super(key, value, label);
        this.hint = hint;
        this.caption = caption;
    }

    @Override
    public View getView(View convertView, Context mContext) {
        String type = ItemSwitchConfig.class.getCanonicalName();
        Holder holder = new Holder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        convertView = inflater.inflate(layoutId, null);
        holder.toggleButton = (Switch) convertView.findViewById(R.id.toggleButton);
        holder.toggleButton.setOnCheckedChangeListener(this);
        holder.caption = (TextView) convertView.findViewById(R.id.caption);
        holder.label = (TextView) convertView.findViewById(R.id.label);
        holder.type = type;
        holder.label.setText(getLabel());
        // The value is converted through yesNoToBool, so the switch is on only when that helper
        // reads the stored string as yes.
        if (StringUtils.yesNoToBool(getValue())) {
            holder.toggleButton.setChecked(true);
        } else {
            holder.toggleButton.setChecked(false);
        }
        holder.caption.setText(getCaption());
        return convertView;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Every user toggle overwrites the value with the yes/no string form of the new state.
        this.setValue(StringUtils.boolToStringYesNo(b));
    }

    class Holder {
        TextView label;
        TextView caption;
        public Switch toggleButton;
        String type;
    }
}
