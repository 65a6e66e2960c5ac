/*
 * Holds one key/value entry for display. The label is either literal text or a resource id, the
 * value is a string, and there is an optional icon in one of three forms: resource id, Drawable or
 * icon name string. The static create overloads pick a constructor, and the icon(...) overloads
 * return this, so calls chain, as in create("Name", "x").icon(drawable). Callers can use the has*
 * checks to decide which icon form to render.
 */
package com.vallenix.merchant.domain.ui;

import android.graphics.drawable.Drawable;

import com.vallenix.merchant.utils.StringUtils;

public class KVItem {

    private int labelResourceId;
    private String label;
    private String value;
    private String awesomeIcon;

    private Drawable iconDrawable;

    /**
     * A value of 0 means no icon resource, and hasIconResourceId tests exactly that.
     */
    private int iconResourceId = 0;

    public KVItem() {

    }

    /**
     * This overload and create(int, int) are told apart only by the type of the second argument.
     */
    public static KVItem create(int labelResourceId, String value) {
        return new KVItem(labelResourceId, value);
    }

    private KVItem(int labelResourceId, String value) {
        this.labelResourceId = labelResourceId;
        this.value = value;
    }

    public static KVItem create(String label, String value) {
        return new KVItem(label, value);
    }

    /**
     * Here the background resource id is stored in value as its decimal string, for example 17
     * becomes "17". The label fields are left unset.
     */
    public static KVItem create(int iconResourceId, int backgroundResourceId) {
        KVItem kvItem = new KVItem();
        kvItem.setIconResourceId(iconResourceId);
        kvItem.setValue(String.valueOf(backgroundResourceId));
        return kvItem;
    }

    private KVItem(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getAwesomeIcon() {
        return awesomeIcon;
    }

    public void setAwesomeIcon(String awesomeIcon) {
        this.awesomeIcon = awesomeIcon;
    }

    public KVItem icon(int resourceId) {
        setIconResourceId(resourceId);
        return this;
    }

    public KVItem icon(Drawable drawable) {
        setIconDrawable(drawable);
        return this;
    }

    /**
     * Each icon overload sets only its own field, so several forms can be set at once. The
     * caller's has* checks decide which one wins.
     */
    public KVItem icon(String awesomeIcon) {
        setAwesomeIcon(awesomeIcon);
        return this;
    }

    public Drawable getIconDrawable() {

        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean hasIconResourceId() {
        return 0 != iconResourceId;
    }

    public boolean hasAwesomeIcon() {
        // The icon name counts as present only when StringUtils.hasText accepts it.
        return StringUtils.hasText(awesomeIcon);
    }

    public boolean hasIconDrawable() {
        return null != this.iconDrawable;
    }

    /**
     * Only null counts as missing, so an empty string still reports a value.
     */
    public boolean hasValue() {
        return null != this.value;
    }

    public int getLabelResourceId() {
        return labelResourceId;
    }

    public void setLabelResourceId(int labelResourceId) {
        this.labelResourceId = labelResourceId;
    }
}
