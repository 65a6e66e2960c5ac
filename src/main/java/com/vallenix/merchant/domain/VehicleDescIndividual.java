/*
 * name is write-only, while mark is readable and writable; setMark stores any int unchecked, so
 * keeping it within 0 to 3 falls to callers.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * One rated aspect of a vehicle description: the aspect's key and its mark, 0 to 3 stars.
 */
public class VehicleDescIndividual implements Serializable {
    private String name;
    private int mark;

    public VehicleDescIndividual() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }
}
