/*
 * Renders an editable text row and keeps the config's value in step with what the user types.
 * getView inflates a new layout and applies input type, single-line flag, enabled state, filters,
 * text, line count, hint, error and caption from the config. Only after that does it attach a
 * watcher that copies every edit back through setValue. Hint, caption and the editable flag live
 * in this class rather than in the base, and getCaption and setCaption are overridden to use the
 * local caption field.
 */
package com.vallenix.merchant.domain.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.utils.StringUtils;

public class ItemEditTextConfig extends ItemConfig {

    private String hint;
    private String caption;
    /**
     * False unless the six-argument constructor sets it. The Builder always uses that constructor
     * and defaults the flag to true.
     */
    private boolean editable;
    private int layoutId = R.layout.input_list_item_edit_text;
    private InputFilter[] inputFilters;

    /**
     * There is one watcher per config, and it is attached to every EditText this config inflates.
     * Each of those fields writes its full text into this config's value after every change.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            ItemEditTextConfig.this.setValue(editable.toString());
        }
    };

    public ItemEditTextConfig() {
    }

    public ItemEditTextConfig(String key, String value, String label, String hint, String caption) {
        super(key, value, label);
        this.hint = hint;
        this.caption = caption;
    }

    public ItemEditTextConfig(String key, String value, String label, String hint, String caption, boolean editable) {
        super(key, value, label);
        this.hint = hint;
        this.caption = caption;
        this.editable = editable;
    }

    @Override
    public View getView(View convertView, Context mContext) {
        final String type = ItemEditTextConfig.class.getCanonicalName();
        Holder holder = new Holder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(layoutId, null);
        holder.editText = (EditText) view.findViewById(R.id.editText);
        holder.editText.setInputType(getInputType());
        holder.caption = (TextView) view.findViewById(R.id.caption);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.type = type;
        // The Holder is stored as the view's tag with the class name in type, so code holding the
        // view can reach its widgets and row kind.
        view.setTag(holder);
        holder.label.setText(getLabel());
        holder.editText.setSingleLine(isSingleLine());
        holder.editText.setEnabled(isEditable());
        // A null filter array is replaced by an empty one, which removes any filters the layout
        // declared.
        if (getInputFilters() != null) {
            holder.editText.setFilters(getInputFilters());
        } else {
            holder.editText.setFilters(new InputFilter[0]);
        }

        // Null or blank values are shown as empty text, so the field never displays the word null.
        if (StringUtils.hasText(getValue())) {
            holder.editText.setText(getValue());
        } else {
            holder.editText.setText("");
        }
        // Multi-line rows get four visible lines and single-line rows get one.
        if (!isSingleLine()) {
            holder.editText.setLines(4);
        } else {
            holder.editText.setLines(1);
        }
        holder.editText.setHint(getHint());
        if (StringUtils.hasText(getErrorMessage())) {
            holder.editText.setError(getErrorMessage());
        } else {
            holder.editText.setError(null);
        }
        holder.caption.setText(getCaption());
        // Attached last, after setText, so filling the field from the stored value does not
        // trigger a write back.
        holder.editText.addTextChangedListener(textWatcher);
        return view;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Overrides the base caption so that the caption passed to the constructor is kept here. The
     * base caption field and its empty-string default are not used by this class.
     */
    @Override
    public String getCaption() {
        return caption;
    }

    @Override
    public void setCaption(String caption) {
        this.caption = caption;
    }

    public InputFilter[] getInputFilters() {
        return inputFilters;
    }

    public void setInputFilters(InputFilter[] inputFilters) {
        this.inputFilters = inputFilters;
    }

    class Holder {
        EditText editText;
        TextView caption;
        TextView label;
        String type;
    }
}
