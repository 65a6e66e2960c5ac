/*
 * name and selected both have setters, but only selected has a getter, so the name is written and
 * never read back here.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * One highlight of a vehicle description: the highlight's key and whether it applies.
 */
public class VehicleDescHighlight implements Serializable {
    private String name;
    private boolean selected;

    public VehicleDescHighlight() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
