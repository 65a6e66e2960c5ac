/*
 * Holds a failed photo upload in final fields: the Retrofit error, the photo that was being sent
 * and the id of its batch.
 */
package com.vallenix.merchant.upload;

import com.vallenix.merchant.domain.Photo;

import retrofit.RetrofitError;

public class ImageUploadFailureEvent {

    public final Photo photo;
    public final RetrofitError error;
    public final long batchId;

    public ImageUploadFailureEvent(RetrofitError error, Photo photo, long batchId) {
        this.photo = photo;
        this.error = error;
        this.batchId = batchId;
    }
}
