/*
 * Read-only; unlike Page, vehicles has no initial list, so it is null when not filled and must be
 * checked before use.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a market vehicle search: the page number, the total count and the vehicles.
 */
public class SearchResponse implements Serializable {
    private int page;
    private int count;
    private List<Vehicle> vehicles;

    public SearchResponse() {
    }

    public int getPage() {
        return page;
    }

    public int getCount() {
        return count;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }
}
