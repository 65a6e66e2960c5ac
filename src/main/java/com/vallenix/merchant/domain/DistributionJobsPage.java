/*
 * Carries one page of jobs plus filter values; everything is read-only apart from the live items
 * list that getItems returns.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of distribution jobs, with the facet: the statuses and websites the jobs have.
 */
public class DistributionJobsPage implements Serializable {
    private int page;
    private int count;
    /**
     * Starts as an empty list, so items is non-null unless a deserializer sets it to null; facet
     * and its two lists have no such default and may be null.
     */
    private List<DistributionJob> items = new ArrayList<DistributionJob>();
    private Facet facet;

    public DistributionJobsPage() {
    }

    public int getPage() {
        return page;
    }

    public int getCount() {
        return count;
    }

    public List<DistributionJob> getItems() {
        return items;
    }

    public Facet getFacet() {
        return facet;
    }

    public static class Facet implements Serializable {
        private List<String> status;
        private List<String> websites;

        public List<String> getStatus() {
            return status;
        }

        public List<String> getWebsites() {
            return websites;
        }
    }
}
