/*
 * Serializable pair of an account id and a queue id, kept as plain strings with no checks; both
 * stay null until set.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

public class DistributionResponse implements Serializable {
    private String accountId;
    private String queueId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }
}
