/*
 * Holds the shared state of one form row: its key, current value, label, caption, display text,
 * input type, single-line flag, extra data and pending error message. Subclasses render that state
 * in getView, and some write user input back through setValue, so the config object rather than
 * the view holds the row's data. The nested Builder collects options once, and each build method
 * creates one concrete row type. That method passes type-specific arguments to the constructor,
 * then applies the shared ones through configure.
 */
package com.vallenix.merchant.domain.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import com.vallenix.merchant.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ItemConfig {

    /**
     * Defaults to plain text, and edit-text rows pass this straight to EditText.setInputType.
     */
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private Map<String, Object> extra;
    private String value;
    private String key;
    private String label;
    /**
     * Starts as an empty string rather than null, so rows that read the caption show nothing when
     * none is set.
     */
    private String caption = "";
    private String displayValue;
    private boolean singleLine = true;
    /**
     * Rows show this as an error on their text view when it has text. clearErrorMessage sets it to
     * null so that the next getView renders no error.
     */
    private String errorMessage;

    public ItemConfig() {
    }

    protected ItemConfig(String key, String value, String label) {
        this.key = key;
        this.value = value;
        this.label = label;
    }

    public void clearErrorMessage() {
        errorMessage = null;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Falls back to an empty string when the stored text is null or fails StringUtils.hasText, so
     * callers can put it on a view without a null check.
     */
    public String getDisplayValue() {
        return StringUtils.hasText(displayValue) ? displayValue : "";
    }

    public void setDisplayValue(String value) {
        this.displayValue = value;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    /**
     * Each call returns a view filled from this config's current state. convertView is passed in,
     * but the subclasses in this package inflate a new view every time regardless.
     */
    public abstract View getView(View convertView, Context mContext);

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Accumulates options for any row type, and each build method reads only what its type uses.
     * For example, spinnerData reaches only buildSpinnerConfig, and actionButtonText reaches only
     * buildEditTextActionButtonConfig. Defaults mirror ItemConfig (text input, single line, empty
     * caption), with editable starting as true.
     */
    public static class Builder {
        private String key;
        private String value;
        private String label;
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private Map<String, Object> extra;
        private String hint;
        private boolean editable = true;
        private String actionButtonText;
        private List<Map<String, String>> spinnerData = new ArrayList<>();
        private List<Map<String, String>> radioGroupData = new ArrayList<>();
        private String caption = "";
        private boolean singleLine = true;
        private String displayValue;
        private ItemEditTextWithActionButtonConfig.OnActionListener onActionListener;
        private InputFilter[] inputFilters;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder actionButtonText(String text) {
            this.actionButtonText = text;
            return this;
        }

        public Builder inputFilters(InputFilter[] filters) {
            this.inputFilters = filters;
            return this;
        }

        public Builder onActionListener(ItemEditTextWithActionButtonConfig.OnActionListener listener) {
            this.onActionListener = listener;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder displayValue(String displayValue) {
            this.displayValue = displayValue;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder caption(String caption) {
            this.caption = caption;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder extra(Map<String, Object> extra) {
            this.extra = extra;
            return this;
        }

        public Builder hint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder editable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder singleLine(boolean singleLine) {
            this.singleLine = singleLine;
            return this;
        }

        public Builder spinnerData(List<Map<String, String>> spinnerData) {
            this.spinnerData = spinnerData;
            return this;
        }

        public Builder radioGroupData(List<Map<String, String>> radioGroupData) {
            this.radioGroupData = radioGroupData;
            return this;
        }

        /**
         * The date-picker constructor takes no hint, so the hint is set afterwards. The editable
         * flag, inputFilters and the action listener are not applied to this type.
         */
        public ItemConfig buildDatePickerConfig() {
            ItemDatePickerConfig itemConfig = new ItemDatePickerConfig(key, value, label, caption);
            itemConfig.setHint(hint);
            configure(itemConfig);
            return itemConfig;
        }

        /**
         * Applies the options that every row type shares. It runs after construction, so it
         * overwrites whatever a constructor stored in these four fields; for ItemSelectorConfig it
         * sets displayValue again from the same builder value. Caption is not applied here, so
         * each build method has to pass it to its constructor where the type uses one.
         */
        private void configure(ItemConfig itemConfig) {
            itemConfig.setExtra(extra);
            itemConfig.setInputType(inputType);
            itemConfig.setDisplayValue(displayValue);
            itemConfig.setSingleLine(singleLine);
        }

        /**
         * Filters are set after configure. A null array is allowed, and the row then clears all
         * filters when rendered.
         */
        public ItemConfig buildEditTextConfig() {
            ItemEditTextConfig itemConfig = new ItemEditTextConfig(key, value, label, hint, caption, editable);
            configure(itemConfig);
            itemConfig.setInputFilters(inputFilters);
            return itemConfig;
        }

        /**
         * Same as buildEditTextConfig plus the click listener and button label. A null label
         * leaves the layout's own button text.
         */
        public ItemConfig buildEditTextActionButtonConfig() {
            ItemEditTextWithActionButtonConfig itemConfig = new ItemEditTextWithActionButtonConfig(key, value, label, hint, caption, editable);
            configure(itemConfig);
            itemConfig.setOnActionListener(onActionListener);
            itemConfig.setInputFilters(inputFilters);
            itemConfig.setActionButtonText(actionButtonText);
            return itemConfig;
        }

        public ItemConfig buildSwitchConfig() {
            ItemConfig itemConfig = new ItemSwitchConfig(key, value, label, hint, caption);
            configure(itemConfig);
            return itemConfig;
        }

        public ItemConfig buildSpinnerConfig() {
            ItemConfig itemConfig = new ItemSpinnerConfig(key, value, label, spinnerData);
            configure(itemConfig);
            return itemConfig;
        }

        public ItemConfig buildRadioGroupConfig() {
            ItemConfig itemConfig = new ItemRadioGroupConfig(key, value, label, radioGroupData);
            configure(itemConfig);
            return itemConfig;
        }

        public ItemConfig buildSelectorConfig() {
            ItemConfig itemConfig = new ItemSelectorConfig(key, value, displayValue, label, caption);
            configure(itemConfig);
            return itemConfig;
        }

        /**
         * Creates a HashMap on first use. If extra(map) was called earlier, entries go into that
         * same map object, so the caller's map is modified. Calling extra(...) after addExtra
         * replaces everything added so far.
         */
        public Builder addExtra(String key, String value) {
            if (extra == null) extra = new HashMap<>();
            extra.put(key, value);
            return this;
        }

        public ItemConfig buildAvatarConfig() {
            ItemConfig itemConfig = new ItemAvatarConfig(key, value, label, hint);
            configure(itemConfig);
            return itemConfig;
        }
    }
}
