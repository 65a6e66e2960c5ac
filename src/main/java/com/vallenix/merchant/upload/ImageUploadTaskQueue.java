/*
 * Wraps a tape TaskQueue of ImageUploadTask so that every change announces itself: add and remove
 * each post an ImageUploadQueueSizeEvent with the new size on the Otto bus, and add also starts
 * ImageUploadTaskService to drain the queue. The queue registers itself on the bus at
 * construction, so the @Produce method hands the current size to each new subscriber. The service
 * then peeks and removes tasks, and each removal posts the size again.
 */
package com.vallenix.merchant.upload;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;
import com.umeng.analytics.MobclickAgent;

/**
 * Photo uploads waiting for ImageUploadTaskService. The delegate is in memory, so queued tasks do
 * not outlive the process.
 */
public class ImageUploadTaskQueue extends TaskQueue<ImageUploadTask> {
    private final Context context;
    private final Bus bus;

    /**
     * Private, so instances come only from create, which always supplies the in-memory delegate.
     */
    private ImageUploadTaskQueue(ObjectQueue<ImageUploadTask> delegate, Context context, Bus bus) {
        super(delegate);
        this.context = context;
        this.bus = bus;
        try {
            // Registering lets the bus call the producer. Otto refuses a second producer of the
            // same event, as when a later screen creates another queue; that is reported to
            // analytics, not thrown.
            bus.register(this);
        } catch (Exception e) {
            MobclickAgent.reportError(context, e);
        }
    }

    public static ImageUploadTaskQueue create(Context context, Gson gson, Bus bus) {
        // The Gson argument is not used by this queue.
        return new ImageUploadTaskQueue(new InMemoryObjectQueue<ImageUploadTask>(), context, bus);
    }

    private void startService() {
        context.startService(new Intent(context, ImageUploadTaskService.class));
    }

    @Override
    public void add(ImageUploadTask entry) {
        // super.add runs first, so the posted event already counts the new entry: going from 2
        // tasks to 3 posts size 3.
        super.add(entry);
        bus.post(produceSizeChanged());
        // Each add starts the service; the service ignores the start while a task is running.
        startService();
    }

    @Override
    public void remove() {
        super.remove();
        bus.post(produceSizeChanged());
    }

    @Produce
    public ImageUploadQueueSizeEvent produceSizeChanged() {
        return new ImageUploadQueueSizeEvent(size());
    }
}
