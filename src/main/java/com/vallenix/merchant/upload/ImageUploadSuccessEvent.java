/*
 * Holds, in final fields, an uploaded photo and the id of the batch it came from.
 */
package com.vallenix.merchant.upload;

import com.vallenix.merchant.domain.Photo;

public class ImageUploadSuccessEvent {
    public final Photo photo;
    public final long batchId;

    public ImageUploadSuccessEvent(Photo photo, long batchId) {
        this.photo = photo;
        this.batchId = batchId;
    }
}
