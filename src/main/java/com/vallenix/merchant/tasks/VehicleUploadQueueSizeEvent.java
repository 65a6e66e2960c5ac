package com.vallenix.merchant.tasks;

/**
 * Bus event holding the upload queue's task count after a change.
 */
public class VehicleUploadQueueSizeEvent {
    public final int size;

    public VehicleUploadQueueSizeEvent(int size) {
        this.size = size;
    }
}
