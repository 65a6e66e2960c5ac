/*
 * Drains the shared upload queue. Each start command calls executeNext, which peeks at the head
 * task and runs it with this service as its callback. The callback removes that task, posts the
 * outcome event and calls executeNext again, until peek finds nothing and the service stops
 * itself. The running flag keeps a second start command from launching another task while one is
 * in flight.
 */
package com.vallenix.merchant.upload;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.vallenix.merchant.MerchantApplication;
import com.vallenix.merchant.domain.Photo;
import com.squareup.otto.Bus;

import retrofit.RetrofitError;

/**
 * Runs the application's ImageUploadTaskQueue one task at a time and posts each outcome on the
 * bus. A failed task is dropped and the next one runs; the service stops when the queue is empty.
 */
public class ImageUploadTaskService extends Service implements ImageUploadTask.Callback {
    private static final String TAG = "Merchant:ImageUploadTaskService";
    Bus bus;
    ImageUploadTaskQueue queue;
    private boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        MerchantApplication application = (MerchantApplication) getApplication();
        bus = application.getBus();
        // Both come from MerchantApplication, so the service and any other code using getQueue
        // share one queue and one bus.
        queue = application.getQueue();
        Log.i(TAG, "Service starting!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        // START_STICKY asks Android to recreate the service after its process is killed; the
        // intent is ignored, so a restart just calls executeNext again.
        return START_STICKY;
    }

    private void executeNext() {
        // A null queue returns at once, before any peek.
        if (running || queue == null) {
            return;
        }

        // The task stays at the head while it runs; onSuccess or onFailure removes it.
        ImageUploadTask task = queue.peek();
        if (task != null) {
            running = true;
            task.execute(this);
        } else {
            Log.i(TAG, "Service stopping!");
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSuccess(Photo photo, long batchId) {
        // running is cleared before executeNext, otherwise that call would return at once and the
        // queue would stall; remove also comes first, or peek would hand back the same task again.
        running = false;
        queue.remove();
        bus.post(new ImageUploadSuccessEvent(photo, batchId));
        executeNext();
    }

    @Override
    public void onFailure(RetrofitError error, Photo photo, long batchId) {
        running = false;
        queue.remove();
        bus.post(new ImageUploadFailureEvent(error, photo, batchId));
        executeNext();
    }
}
