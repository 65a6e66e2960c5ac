/*
 * Names the three vehicle upload steps in the order the task runs them: photos, gallery, vehicle.
 * Each constant is one shared instance, so the values set through its setters are seen by every
 * holder of that constant until they are set again. The setters return the constant so calls can
 * be chained.
 */
package com.vallenix.merchant.tasks;

import com.vallenix.merchant.domain.Photo;

/**
 * 车辆上传阶段
 *
 */
public enum VehicleUploadPhase {
    UPLOAD_PHOTO, CREATE_GALlERY, UPLOAD_VEHICLE;

    private int totalPhotos;
    private int current;
    private Photo photo;

    public int getTotalPhotos() {
        return totalPhotos;
    }

    public VehicleUploadPhase setTotalPhotos(int totalPhotos) {
        this.totalPhotos = totalPhotos;
        return this;
    }

    public int getCurrent() {
        return current;
    }

    public VehicleUploadPhase setCurrent(int current) {
        this.current = current;
        return this;
    }

    public Photo getPhoto() {
        return photo;
    }

    public VehicleUploadPhase setPhoto(Photo photo) {
        this.photo = photo;
        return this;
    }
}
