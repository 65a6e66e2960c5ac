/*
 * Extends the editable text row with two buttons, one before and one after the field. A click on
 * either is reported to a registered listener together with this config. getView mirrors the
 * parent's rendering but uses its own watcher and layout field, hides the caption, forces both
 * buttons visible and sets the text size to 12sp. Typed text is copied into the value as in the
 * parent. The listener receives PREFIX_ACTION_BUTTON or SUFFIX_ACTION_BUTTON, so one handler can
 * serve both buttons.
 */
package com.vallenix.merchant.domain.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenix.merchant.R;
import com.vallenix.merchant.utils.StringUtils;

public class ItemEditTextWithActionButtonConfig extends ItemEditTextConfig implements View.OnClickListener {

    /**
     * The two values are distinct bits, 1 and 2, so they can be compared or combined as flags.
     */
    public static final int PREFIX_ACTION_BUTTON = 1;
    public static final int SUFFIX_ACTION_BUTTON = 1 << 1;
    private OnActionListener onActionListener;
    private String actionButtonText;
    private int layoutId = R.layout.input_list_item_edit_text;

    /**
     * Declared again here because the parent's watcher is private. This one writes to the same
     * value through setValue.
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
            ItemEditTextWithActionButtonConfig.this.setValue(editable.toString());
        }
    };

    public ItemEditTextWithActionButtonConfig() {
        super();
    }

    public ItemEditTextWithActionButtonConfig(String key, String value, String label, String hint, String caption) {
        super(key, value, label, hint, caption);
    }

    public ItemEditTextWithActionButtonConfig(String key, String value, String label, String hint, String caption, boolean editable) {
        super(key, value, label, hint, caption, editable);
    }

    public OnActionListener getOnActionListener() {
        return onActionListener;
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    public String getActionButtonText() {
        return actionButtonText;
    }

    public void setActionButtonText(String actionButtonText) {
        this.actionButtonText = actionButtonText;
    }

    /**
     * Replaces the parent's getView entirely, so none of the parent's rendering runs.
     */
    @Override
    public View getView(View convertView, Context mContext) {
        final String type = ItemEditTextWithActionButtonConfig.class.getCanonicalName();
        Holder holder = new Holder();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(layoutId, null);
        holder.editText = (EditText) view.findViewById(R.id.editText);
        holder.editText.setInputType(getInputType());
        // Registered before the text is filled in below, so setting the stored value also passes
        // through the watcher and writes the same text back. A null value therefore becomes an
        // empty string.
        holder.editText.addTextChangedListener(textWatcher);
        holder.caption = (TextView) view.findViewById(R.id.caption);
        holder.label = (TextView) view.findViewById(R.id.label);
        holder.actionButton = (Button) view.findViewById(R.id.actionButton);
        holder.preActionButton = (Button) view.findViewById(R.id.preActionButton);
        // Without text, the action button keeps the label given in the layout.
        if (StringUtils.hasText(actionButtonText)) {
            holder.actionButton.setText(actionButtonText);
        }

        // The caption is hidden, even though its text is still set at the end of getView.
        holder.caption.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.preActionButton.setVisibility(View.VISIBLE);
        // Both buttons use this config as their click listener, and onClick tells them apart by
        // view id.
        holder.preActionButton.setOnClickListener(this);
        holder.actionButton.setOnClickListener(this);

        holder.type = type;
        view.setTag(holder);
        holder.label.setText(getLabel());
        holder.editText.setSingleLine(isSingleLine());
        holder.editText.setEnabled(isEditable());
        if (getInputFilters() != null) {
            holder.editText.setFilters(getInputFilters());
        } else {
            holder.editText.setFilters(new InputFilter[0]);
        }
        // Text size is fixed at 12sp, which still scales with the user's font setting.
        holder.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        if (!isSingleLine()) {
            holder.editText.setLines(4);
        } else {
            holder.editText.setLines(1);
        }
        holder.editText.setHint(getHint());
        if (StringUtils.hasText(getValue())) {
            holder.editText.setText(getValue());
        } else {
            holder.editText.setText("");
        }
        if (StringUtils.hasText(getErrorMessage())) {
            holder.editText.setError(getErrorMessage());
        } else {
            holder.editText.setError(null);
        }
        holder.caption.setText(getCaption());
        return view;
    }

    @Override
    public void onClick(View view) {
        // Starts at PREFIX_ACTION_BUTTON, so a click from any view that matches neither button id
        // is reported as the prefix button. For example, a tap on actionButton sets who to 2 and
        // calls onAction(2, this).
        int who = PREFIX_ACTION_BUTTON;
        if (view.getId() == R.id.preActionButton) {
            who = PREFIX_ACTION_BUTTON;
        }
        if (view.getId() == R.id.actionButton) {
            who = SUFFIX_ACTION_BUTTON;
        }
        // Clicks are ignored while no listener is set.
        if (onActionListener != null) {
            onActionListener.onAction(who, this);
        }
    }

    /**
     * Receives which button was pressed and the config it belongs to, so the handler can read or
     * change that row's value.
     */
    public interface OnActionListener {
        void onAction(int who, ItemConfig itemConfig);
    }

    class Holder {
        EditText editText;
        TextView caption;
        TextView label;
        String type;
        Button actionButton;
        Button preActionButton;

    }
}
