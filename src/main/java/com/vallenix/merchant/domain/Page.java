/*
 * Generic page container; getItems returns the live list, so changes made through it alter this
 * page while count stays as received.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list: the page number (from 0), the total count and the items. Callers add to and
 * remove from the items.
 */
public class Page<T> implements Serializable {
    private int page;
    private int count;
    /**
     * Starts empty rather than null.
     */
    private List<T> items = new ArrayList<T>();

    public Page() {
    }

    public int getPage() {
        return page;
    }

    public int getCount() {
        return count;
    }

    public List<T> getItems() {
        return items;
    }
}
