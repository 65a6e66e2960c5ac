/*
 * Uploads one vehicle as a Tape task in three chained asynchronous steps. Local photos go up one
 * at a time, then a gallery of all photos is created, then the vehicle is sent through the
 * endpoint that the action picks. Each Retrofit success callback starts the next step, so the
 * steps run strictly in order, and any failure ends the chain. Every progress, success and failure
 * report reaches the Callback through a Handler on the main looper. The photo lists are filled by
 * uploadPhotos and never cleared, so their contents come from a single execute run.
 */
package com.vallenix.merchant.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallenix.merchant.domain.Gallery;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.http.MerchantService;
import com.vallenix.merchant.utils.StringUtils;
import com.squareup.tape.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * 车辆上传任务，种类包括：
 * 三类：上传并替换，上传并分发，直接上传
 * <p/>
 * 车辆上传三个步骤：上传照片，上传图库，上传车辆
 * <p/>
 */
public class VehicleUploadTask implements Task<VehicleUploadTask.Callback> {

    /**
     * These codes select the endpoint in createVehicle. With any other value, no vehicle request
     * is sent and no final callback is made.
     */
    public static final int UPLOAD_AND_SUBSTITUTE_VEHICLE = 1;
    public static final int UPLOAD_AND_DISTRIBUTE_VEHICLE = -1;
    public static final int UPLOAD_ONLY = 0;
    private static final String TAG = "Merchant:VehicleUploadTask";
    private static final long serialVersionUID = 126142781146165256L;
    /**
     * Shared by all tasks, so every Callback method runs on the main thread, whatever thread the
     * Retrofit callback used.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
    /**
     * Null when the first constructor is used. It is read only for UPLOAD_AND_DISTRIBUTE_VEHICLE,
     * where it goes into the request map as it is.
     */
    private final ArrayList<CharSequence> shareAccounts;
    private final Vehicle vehicle;
    /**
     * Used on each request to obtain the MerchantService.
     */
    private final Context context;
    //Total number of photos that need to be uploaded
    private int totalPhotos;
    //Local photos waiting to be uploaded
    private BlockingDeque<Photo> toBeUploadedPhotos = new LinkedBlockingDeque<Photo>();
    //Information of photos that have been uploaded successfully
    private List<Photo> uploadedPhotos = new ArrayList<>();
    //Already-on-line photo, not need upload again
    private List<Photo> onLinePhotos = new ArrayList<>();

    private final int action;
    private final long batchId;

    public VehicleUploadTask(Vehicle vehicle, long batchId, Context context, int action) {
        this.batchId = batchId;
        this.vehicle = vehicle;
        this.context = context;
        this.action = action;
        this.shareAccounts = null;
    }

    public VehicleUploadTask(Vehicle vehicle, long batchId, Context context, int action, ArrayList<CharSequence> shareAccounts) {
        this.batchId = batchId;
        this.vehicle = vehicle;
        this.context = context;
        this.action = action;
        this.shareAccounts = shareAccounts;
    }

    /**
     * The service uses this get_id value as the key to lock and unlock the vehicle and to update
     * or delete its database row.
     */
    public long vehicleRowId() {
        return vehicle.get_id();
    }

    /**
     * Returns once the first request has been issued. Completion is reported only through the
     * Callback.
     */
    @Override
    public void execute(final Callback callback) {
        startPostVehicle(callback);
    }

    private void startPostVehicle(final Callback callback) {
        //Check whether the vehicle integral
        vehicle.washDataForDearServer();
        // A vehicle that fails isIntegral after washing is not uploaded, and the Callback is never
        // called.
        if (vehicle.isIntegral()) {
            uploadPhotos(callback);
        }

    }

    /**
     * Upload all photos that are stored in local repositories
     *
     * @param callback
     */
    private void uploadPhotos(final Callback callback) {
        if (vehicle != null) {
            List<Photo> ps = vehicle.getGallery().getPhotos();
            for (Photo photo : ps) {
                // Photos with a blank URI go in neither list, so they are left out of the gallery.
                // For example, 2 http, 2 local and 1 blank photo give a gallery of 4.
                if (StringUtils.hasText(photo.getUri())) {
                    if (StringUtils.isHttpPath(photo.getUri())) {
                        onLinePhotos.add(photo);
                    } else {

                        toBeUploadedPhotos.add(photo);
                    }
                }
            }

            // Counts only local files. The count is fixed before the first upload and serves as
            // the progress denominator.
            totalPhotos = toBeUploadedPhotos.size();
            // With no local files, the chain skips straight to gallery creation.
            if (toBeUploadedPhotos.size() == 0) {
                createGallery(callback);
            } else {
                // peek, not poll: the photo stays at the head until its upload succeeds, and a
                // failure leaves it queued.
                uploadPhoto(toBeUploadedPhotos.peek(), callback);
            }
        }
    }

    /**
     * Upload a single photo, then continue with the next queued one
     * REST API: {@link MerchantService#uploadPhoto(TypedFile, String, retrofit.Callback)}
     *
     * @param photo
     * @param callback
     */
    private void uploadPhoto(final Photo photo, final Callback callback) {

        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                // Reported before the request. With 2 of 5 photos done, this reports current 3 of
                // total 5.
                callback.onProgress(vehicle, VehicleUploadPhase.UPLOAD_PHOTO.setCurrent(uploadedPhotos.size() + 1).setTotalPhotos(totalPhotos), batchId);
            }
        });

        // The URI is used as a local file path, and the file is always sent as image/jpeg.
        TypedFile file = new TypedFile("image/jpeg", new File(photo.getUri()));
        getMerchantService().uploadPhoto(file, "origin", new retrofit.Callback<Map<String, String>>() {
            @Override
            public void success(Map<String, String> stringStringMap, Response response) {
                // The local Photo is left as it is. A copy keeps its key and takes the server URL
                // from the response's "result" entry.
                final Photo result = new Photo();
                result.setKey(photo.getKey());
                result.setUri(stringStringMap.get("result"));
                uploadedPhotos.add(result);
                // The gallery gets the remote copy. The success post below then lets the service
                // save this state to the database.
                vehicle.getGallery().update(result);
                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        // The setters run inside the Runnable, so uploadedPhotos.size() is read on
                        // the main thread, e.g. 3 after the third photo.
                        callback.onSuccess(vehicle, VehicleUploadPhase.UPLOAD_PHOTO.setPhoto(result).setTotalPhotos(totalPhotos).setCurrent(uploadedPhotos.size()), batchId);

                    }
                });
                // Uploads are sequential, so the head is the photo that just finished.
                toBeUploadedPhotos.remove();
                if (toBeUploadedPhotos.size() != 0) {
                    // The next upload is started from this callback, so photos never upload in
                    // parallel.
                    uploadPhoto(toBeUploadedPhotos.peek(), callback);
                } else {
                    createGallery(callback);
                }
            }

            @Override
            public void failure(final RetrofitError error) {
                // The setters run at once here. current marks the failed photo, e.g. 3 when two
                // had succeeded. Nothing is retried, and the chain stops.
                final VehicleUploadPhase phase = VehicleUploadPhase.UPLOAD_PHOTO;
                phase.setCurrent(uploadedPhotos.size() + 1);
                phase.setTotalPhotos(totalPhotos);
                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(error, vehicle, phase, batchId);
                    }
                });
            }
        });
    }

    private MerchantService getMerchantService() {
        return MerchantService.Creator.create(context);
    }

    /**
     * Create gallery by sending photos(all already-on-line photos and just uploaded photos) to remote server
     * REST API: {@link MerchantService#createGallery(com.vallenix.merchant.domain.Gallery, retrofit.Callback)}
     *
     * @param callback
     */
    private void createGallery(final Callback callback) {
        // An existing gallery id skips gallery creation, even when photos were just uploaded in
        // this run.
        if (StringUtils.hasText(vehicle.getGalleryId())) {
            createVehicle(callback);
        } else {
            MAIN_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(vehicle, VehicleUploadPhase.CREATE_GALlERY, batchId);
                }
            });

            // Online photos come first, then the uploaded copies.
            Gallery gallery = new Gallery();
            List<Photo> photos = new ArrayList<>();
            photos.addAll(onLinePhotos);
            photos.addAll(uploadedPhotos);
            // Keys are rewritten by position. With 2 online and 3 uploaded photos, the online ones
            // get photo_0 and photo_1 and the new ones get photo_2 to photo_4. The online objects
            // are the vehicle's own photos, so their keys change too.
            for (int i = 0; i < photos.size(); i++) {
                photos.get(i).setKey("photo_" + i);
            }

            gallery.setPhotos(photos);
            getMerchantService().createGallery(gallery, new retrofit.Callback<Gallery>() {
                @Override
                public void success(Gallery gallery, Response response) {
                    // The id is set before the success post, so the database save it triggers
                    // stores it. A task that later finds it set skips this step.
                    vehicle.setGalleryId(gallery.getId());
                    MAIN_THREAD.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(vehicle, VehicleUploadPhase.CREATE_GALlERY, batchId);
                        }
                    });
                    // Starts at once, without waiting for the posted Runnable.
                    createVehicle(callback);
                }

                @Override
                public void failure(final RetrofitError error) {
                    MAIN_THREAD.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error, vehicle, VehicleUploadPhase.CREATE_GALlERY, batchId);
                        }
                    });
                }
            });
        }


    }


    /**
     * Send the vehicle to remote server, according to the task's action
     * REST API: {@link MerchantService#createVehicle(com.vallenix.merchant.domain.Vehicle, retrofit.Callback)}
     *
     * @param callback
     */
    private void createVehicle(final Callback callback) {
        MAIN_THREAD.post(new Runnable() {
            @Override
            public void run() {
                callback.onProgress(vehicle, VehicleUploadPhase.UPLOAD_VEHICLE, batchId);
            }
        });

        // Any gallery id that fails hasText is sent as null.
        if (!StringUtils.hasText(vehicle.getGalleryId())) {
            vehicle.setGalleryId(null);
        }
        retrofit.Callback<Vehicle> uploadCallback = new retrofit.Callback<Vehicle>() {
            @Override
            public void success(final Vehicle createdVehicle, Response response) {
                // The server id is copied only when the response has a body.
                if (createdVehicle != null) {
                    vehicle.setId(createdVehicle.getId());
                }

                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(vehicle, VehicleUploadPhase.UPLOAD_VEHICLE, batchId);

                    }
                });
            }

            @Override
            public void failure(final RetrofitError error) {
                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(error, vehicle, VehicleUploadPhase.UPLOAD_VEHICLE, batchId);
                    }
                });

            }
        };
        // At most one of these three checks matches. Distribution wraps the vehicle and the
        // account list in a map under the keys "vehicle" and "shareAccountList".
        if (action == UPLOAD_AND_DISTRIBUTE_VEHICLE) {
            Map<String, Object> map = new HashMap<>();
            map.put("vehicle", vehicle);
            map.put("shareAccountList", shareAccounts);
            getMerchantService().uploadAndDistributeVehicle(map, uploadCallback);
        }
        if (action == UPLOAD_AND_SUBSTITUTE_VEHICLE) {
            getMerchantService().uploadAndSubstituteVehicle(vehicle, uploadCallback);
        }
        if (action == UPLOAD_ONLY) {
            getMerchantService().createVehicle(vehicle, uploadCallback);
        }
    }

    /**
     * onProgress fires as each step starts and as each photo starts. onSuccess fires after each
     * photo, the gallery and the vehicle, with the vehicle step last. onFailure ends the task.
     */
    public static interface Callback {
        void onSuccess(Vehicle vehicle, VehicleUploadPhase phase, long batchId);

        void onProgress(Vehicle vehicle, VehicleUploadPhase phase, long batchId);

        void onFailure(RetrofitError error, Vehicle vehicle, VehicleUploadPhase phase, long batchId);
    }
}
