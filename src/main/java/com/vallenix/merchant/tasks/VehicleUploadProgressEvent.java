package com.vallenix.merchant.tasks;

import com.vallenix.merchant.domain.Vehicle;

/**
 * Bus event posted when a task starts a phase. For UPLOAD_PHOTO, the phase also carries the photo
 * counters.
 */
public class VehicleUploadProgressEvent {
    public final Vehicle vehicle;
    public final VehicleUploadPhase phase;
    public final long batchId;

    public VehicleUploadProgressEvent(Vehicle vehicle, VehicleUploadPhase phase, long batchId) {
        this.vehicle = vehicle;
        this.phase = phase;
        this.batchId = batchId;
    }
}
