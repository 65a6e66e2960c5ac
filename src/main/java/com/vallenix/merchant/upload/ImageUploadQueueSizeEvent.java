/*
 * Holds a single queue size count in a final field.
 */
package com.vallenix.merchant.upload;

public class ImageUploadQueueSizeEvent {

    public final int size;

    public ImageUploadQueueSizeEvent(int size) {
        this.size = size;
    }
}
