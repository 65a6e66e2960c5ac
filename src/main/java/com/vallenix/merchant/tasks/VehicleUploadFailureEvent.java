/*
 * Bus event the upload service posts when a task fails in any phase. It carries the Retrofit
 * error, the vehicle and the task's batch id.
 */
package com.vallenix.merchant.tasks;

import com.vallenix.merchant.domain.Vehicle;

import retrofit.RetrofitError;

public class VehicleUploadFailureEvent {
    public final Vehicle vehicle;
    public final RetrofitError error;

    public final long batchId;

    /**
     * Unlike the other upload events, the error comes first here.
     */
    public VehicleUploadFailureEvent(RetrofitError error, Vehicle vehicle, long batchId) {
        this.vehicle = vehicle;
        this.error = error;
        this.batchId = batchId;
    }

}
