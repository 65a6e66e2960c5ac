/*
 * Serializable record of one distribution job, linking a vehicle and a share account with a
 * status, timestamps, a series number, a category and its last log entry. Two preset jobs that
 * carry only an id are kept as shared constants and built through create(id). The title and
 * subtitle are read from the vehicle's spec and fall back to an empty string. The category decides
 * whether the job counts as a removal.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;

public class DistributionJob implements Serializable {
    public static final String KANCHE_COM_ID = "kanche.com";
    /**
     * Built once when the class loads and shared by every caller. Its setters still work, so a
     * change made through one reference is seen through all of them.
     */
    public static final DistributionJob KANCHE_COM = DistributionJob.create(KANCHE_COM_ID);
    public static final String ADD_NEW_ID = "add_new";
    public static final DistributionJob ADD_NEW = DistributionJob.create(ADD_NEW_ID);
    public static final String JOB_CATEGORY_REMOVE = "remove";

    private String id;
    private Vehicle vehicle;
    private ShareAccount shareAccount;
    private String status;
    private String createAt;
    private String updateAt;
    private int seriesNumber;
    private String statusMessage;
    private String category;
    private DistributionJobLog lastHistory;

    public static DistributionJob create() {
        return new DistributionJob();
    }

    /**
     * Only the id is set; every other field keeps its default of null or zero.
     */
    public static DistributionJob create(final String id) {
        final DistributionJob job = new DistributionJob();
        job.setId(id);
        return job;
    }

    /**
     * Returns an empty string rather than null when either the vehicle or its spec is missing, so
     * callers can show the result directly.
     */
    public String getTitle() {
        return vehicle != null && vehicle.getSpec() != null
                ? vehicle.getSpec().getDisplayShort() : "";
    }

    public String getSubtitle() {
        return vehicle != null && vehicle.getSpec() != null
                ? vehicle.getSpec().getSaleName() : "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public ShareAccount getShareAccount() {
        return shareAccount;
    }

    public void setShareAccount(ShareAccount shareAccount) {
        this.shareAccount = shareAccount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public int getSeriesNumber() {
        return seriesNumber;
    }

    public void setSeriesNumber(int seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public DistributionJobLog getLastHistory() {
        return lastHistory;
    }

    public void setLastHistory(DistributionJobLog lastHistory) {
        this.lastHistory = lastHistory;
    }

    /**
     * The comparison ignores case, so a category of "REMOVE" or "Remove" also counts. A null
     * category gives false instead of throwing, because the constant is the receiver.
     */
    public boolean isRemoveJob() {
        return JOB_CATEGORY_REMOVE.equalsIgnoreCase(category);
    }
}
