/*
 * Published once per task, and only after the vehicle step succeeds. Photo and gallery successes
 * are not posted.
 */
package com.vallenix.merchant.tasks;

import com.vallenix.merchant.domain.Vehicle;

/**
 * 车源上传成功事件，
 */
public class VehicleUploadSuccessEvent {
    public final Vehicle vehicle;
    public final long batchId;

    public VehicleUploadSuccessEvent(Vehicle vehicle, long batchId) {
        this.vehicle = vehicle;
        this.batchId = batchId;
    }
}
