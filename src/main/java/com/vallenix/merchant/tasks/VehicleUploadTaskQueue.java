/*
 * Keeps pending vehicle upload tasks in an in-memory Tape queue and links it to the upload service
 * and the Otto bus. Every add posts the new size and starts the service. Every remove posts the
 * new size. Registering as a producer lets new subscribers receive the current size at once.
 */
package com.vallenix.merchant.tasks;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;
import com.umeng.analytics.MobclickAgent;

public class VehicleUploadTaskQueue extends TaskQueue<VehicleUploadTask> {
    private static final String FILENAME = "vehicle_upload_task_queue";
    private final Context context;
    private final Bus bus;


    private VehicleUploadTaskQueue(ObjectQueue<VehicleUploadTask> delegate,
                                   Context context, Bus bus) {
        super(delegate);
        this.context = context;
        this.bus = bus;
        // A registration error is reported to analytics instead of being thrown, so the queue is
        // still built.
        try {
            bus.register(this);
        } catch (Exception e) {
            MobclickAgent.reportError(context, e);
        }
        if (size() > 0) {
            startService();
        }
    }

    public static VehicleUploadTaskQueue create(Context context, Bus bus) {
        return create(context, null, bus);
    }

    /**
     * Every queue starts empty in memory, so tasks exist only while the process runs.
     */
    public static VehicleUploadTaskQueue create(Context context, Gson gson, Bus bus) {
        ObjectQueue<VehicleUploadTask> delegate = new InMemoryObjectQueue<>();
        return new VehicleUploadTaskQueue(delegate, context, bus);
    }


    private void startService() {
        context.startService(new Intent(context, VehicleUploadTaskService.class));
    }

    @Override
    public void add(VehicleUploadTask entry) {
        super.add(entry);
        bus.post(produceSizeChanged());
        // Starting the service on every add is harmless, because the service ignores starts while
        // a task is running.
        startService();
    }

    @Override
    public void remove() {
        super.remove();
        bus.post(produceSizeChanged());
    }

    /**
     * Otto calls this when a subscriber registers, and add and remove also call it after each size
     * change.
     */
    @Produce
    public VehicleUploadQueueSizeEvent produceSizeChanged() {
        return new VehicleUploadQueueSizeEvent(size());
    }
}
