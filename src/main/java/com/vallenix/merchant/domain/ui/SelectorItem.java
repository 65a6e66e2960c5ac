/*
 * Items come from create, which fills label, value, header and type; headerId and extra are set
 * later through their setters and stay 0 and null until then.
 */
package com.vallenix.merchant.domain.ui;

import java.io.Serializable;
import java.util.Map;

/**
 * One row of a selector list: the shown label, the value handed back, the header of the group it
 * sits in and that group's id, the kind of item, and optional extra values.
 */
public class SelectorItem implements Serializable {
    private String label;
    private String value;
    private String header;
    private long headerId;
    private String type;
    private Map<String, String> extra;

    public SelectorItem() {
    }

    /**
     * A factory rather than a constructor; the public no-arg constructor remains and leaves every
     * field null or 0.
     */
    public static SelectorItem create(String label, String value, String header, String type) {
        SelectorItem item = new SelectorItem();
        item.label = label;
        item.value = value;
        item.header = header;
        item.type = type;
        return item;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getHeader() {
        return header;
    }

    public long getHeaderId() {
        return headerId;
    }

    public void setHeaderId(long headerId) {
        this.headerId = headerId;
    }

    /**
     * Returns Object although the field is a Map, so a reader must cast; setExtra stores the map
     * it is given, not a copy.
     */
    public Object getExtra() {
        return extra;
    }

    public void setExtra(Map<String, String> extra) {
        this.extra = extra;
    }
}
