/*
 * Holds one attempt's outcome as read-only values; there are only getters, so fields arrive
 * through deserialization and an absent string stays null.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

/**
 * One attempt of a distribution job. On failure retryMethod says how to retry: "edit_vehicle",
 * "restart_job" or "select_external_spec". url is the published page, when there is one.
 */
public class DistributionJobLog implements Serializable {
    private boolean success;
    private String title;
    /**
     * Plain text rather than an enum, so callers compare it with the three values, and an unknown
     * value matches none of them.
     */
    private String retryMethod;
    private String shareJobId;
    private String url;

    public DistributionJobLog() {
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTitle() {
        return title;
    }

    public String getRetryMethod() {
        return retryMethod;
    }

    public String getShareJobId() {
        return shareJobId;
    }

    public String getUrl() {
        return url;
    }
}
