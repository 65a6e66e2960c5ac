/*
 * Runs queued upload tasks one at a time, with itself as the Callback. executeNext peeks the head
 * task, locks its vehicle and executes it. The task stays at the head until it finishes. Vehicle
 * success or any failure removes it, unlocks the vehicle, posts a bus event and moves on to the
 * next task. The service stops itself once the queue is empty.
 */
package com.vallenix.merchant.tasks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.vallenix.merchant.MerchantApplication;
import com.vallenix.merchant.R;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.data.PreferencesUtils;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.utils.Guard;
import com.squareup.otto.Bus;

import retrofit.RetrofitError;

/**
 * 车辆上传任务服务
 */
public class VehicleUploadTaskService extends Service implements VehicleUploadTask.Callback {
    private static final String TAG = "Merchant:VehicleUploadTaskService";
    Bus bus;
    VehicleUploadTaskQueue queue;
    /**
     * Keeps a repeated onStartCommand from starting a second task while one is running.
     */
    private boolean running;
    private ValleNixDBHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = new ValleNixDBHelper(this);
        MerchantApplication application = (MerchantApplication) getApplication();
        bus = application.getBus();
        queue = application.getVehicleUploadTaskQueue();
        Log.i(TAG, "Service starting!");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        return START_STICKY;
    }

    private void executeNext() {
        if (running || queue == null) {
            return;
        }

        // peek leaves the running task in the queue, so remove() in the callbacks takes exactly
        // that task.
        VehicleUploadTask task = queue.peek();
        if (task != null) {
            running = true;
            PreferencesUtils.lockVehicle(this, task.vehicleRowId());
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
    public void onSuccess(Vehicle vehicle, VehicleUploadPhase phase, long batchId) {
        // Only the vehicle step ends the task. Photo and gallery successes just save intermediate
        // results to the database.
        if (phase == VehicleUploadPhase.UPLOAD_VEHICLE) {
            running = false;
            queue.remove();
            // The local row is deleted only on success. After a failure it keeps the last saved
            // intermediate state.
            dbHelper.removeVehicle(vehicle.get_id());
            PreferencesUtils.unlockVehicle(this, vehicle.get_id());
            Guard.showMessage(this, "[" + vehicle.getSpec().getDisplayValue() + "]" + getString(R.string.upload_success));
            bus.post(new VehicleUploadSuccessEvent(vehicle, batchId));
            executeNext();
        } else { //UPLOAD_PHOTO, CREATE_GALLERY
            //数据库中存储一下中间结果
            dbHelper.updateVehicle(vehicle.get_id(), vehicle);
        }
    }

    @Override
    public void onProgress(Vehicle vehicle, VehicleUploadPhase phase, long batchId) {
        bus.post(new VehicleUploadProgressEvent(vehicle, phase, batchId));
    }

    @Override
    public void onFailure(RetrofitError error, Vehicle vehicle, VehicleUploadPhase phase, long batchId) {
        // Failure drops the task and goes on with the next one, as success does.
        running = false;
        // Failure also moves on to the next task, and the vehicle's row stays in the database.
        queue.remove();
        PreferencesUtils.unlockVehicle(this, vehicle.get_id());
        bus.post(new VehicleUploadFailureEvent(error, vehicle, batchId));
        executeNext();
    }
}
