/*
 * Serializable result holder that carries three independent lists side by side: distribution
 * responses, level ids and vehicle specs. Each list is stored and returned as given, with no copy
 * or check, so each one stays null until its setter runs.
 */
package com.vallenix.merchant.domain;

import java.io.Serializable;
import java.util.List;

public class ApiListResult implements Serializable {
    private List<DistributionResponse> result;
    private List<String> levelIds;
    private List<Vehicle.Spec> vehicleSpecs;

    public List<DistributionResponse> getResult() {
        return result;
    }

    public void setResult(List<DistributionResponse> result) {
        this.result = result;
    }

    public List<String> getLevelIds() {
        return levelIds;
    }

    public void setLevelIds(List<String> levelIds) {
        this.levelIds = levelIds;
    }

    public List<Vehicle.Spec> getVehicleSpecs() {
        return vehicleSpecs;
    }

    public void setVehicleSpecs(List<Vehicle.Spec> vehicleSpecs) {
        this.vehicleSpecs = vehicleSpecs;
    }
}
