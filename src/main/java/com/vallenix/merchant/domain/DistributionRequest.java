/*
 * Write-only request body: it has setters and no getters.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;
import java.util.List;

/**
 * Request to distribute a vehicle to the given share accounts.
 */
public class DistributionRequest implements Serializable {
    private String vehicleId;
    private List<String> accountIdList;

    public DistributionRequest() {
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setAccountIdList(List<String> accountIdList) {
        // Stores the caller's list itself, so later changes to that list show in the request; both
        // fields start null.
        this.accountIdList = accountIdList;
    }
}
