/*
 * Uploads one local photo file as a JPEG through MerchantService and reports the outcome to a
 * Callback on the main thread. The constructor turns the photo's URI into a File. execute wraps
 * that file and sends it with the "origin" argument. On success it builds a new Photo with the
 * original key, pointing at the URI the server returned. Both outcomes carry the batch id, so the
 * receiver can match each result to the batch that queued it.
 */
package com.vallenix.merchant.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.http.MerchantService;
import com.squareup.tape.Task;

import java.io.File;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ImageUploadTask implements Task<ImageUploadTask.Callback> {
    private static final long serialVersionUID = 126142781146165256L;
    private static final String TAG = "Merchant:ImageUploadTask";
    /**
     * Bound to the main looper, so callbacks run on the main thread whatever thread Retrofit
     * answers on.
     */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    private final Photo photo;
    private final Context context;
    private final long batchId;
    private final File photoFile;

    public ImageUploadTask(Photo photo,long batchId, Context context) {
        this.batchId = batchId;
        this.photo = photo;
        this.context = context;
        this.photoFile = new File(photo.getUri());
    }

    @Override
    public void execute(final Callback callback) {
        TypedFile file = new TypedFile("image/jpeg", photoFile);

        getMerchantService().uploadPhoto(file, "origin", new retrofit.Callback<Map<String, String>>() {
            @Override
            public void success(Map<String, String> map, Response response) {
                Photo result = new Photo();
                result.setKey(photo.getKey());
                // A response without a "result" entry leaves the new URI null.
                result.setUri(map.get("result"));

                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result, batchId);
                    }
                });
            }

            @Override
            public void failure(final RetrofitError error) {
                MAIN_THREAD.post(new Runnable() {
                    @Override
                    public void run() {
                        // Failure hands back the original photo, while success gets the newly
                        // built one.
                        callback.onFailure(error, photo, batchId);
                    }
                });
            }
        });
    }

    private MerchantService getMerchantService() {
        return MerchantService.Creator.create(context);
    }

    public static interface Callback {
        public void onFailure(RetrofitError error, Photo photo,long batchId);
        public void onSuccess(Photo photo,long batchId);
    }
}
