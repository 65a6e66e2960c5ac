/*
 * Runs the first step of a vehicle editor, where the user collects photos from the camera, a
 * multi-select gallery chooser or a photo editor, then moves on to step 2. Photos are held in a
 * VehiclePhotosEditorAdapter whose first entry is an add_photo placeholder. Results from launched
 * activities come back through onActivityResult, where ImageUtils.cropImage resizes each image to
 * the application's image size before it is added to or updated in the adapter. On the next-step
 * action the gallery is saved to the local database. For a draft vehicle that already has a server
 * id, local photos are queued for upload instead, and the gallery is sent to the server once every
 * upload success event for this vehicle's batch has arrived.
 */
package com.vallenix.merchant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vallenix.merchant.adpaters.VehiclePhotosEditorAdapter;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.data.ValleNixDBHelper;
import com.vallenix.merchant.dialogs.VehiclePhotoSelectionDialog;
import com.vallenix.merchant.domain.Gallery;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.domain.Vehicle;
import com.vallenix.merchant.upload.ImageUploadFailureEvent;
import com.vallenix.merchant.upload.ImageUploadQueueSizeEvent;
import com.vallenix.merchant.upload.ImageUploadSuccessEvent;
import com.vallenix.merchant.upload.ImageUploadTask;
import com.vallenix.merchant.upload.ImageUploadTaskQueue;
import com.vallenix.merchant.utils.Guard;
import com.vallenix.merchant.utils.ImageUtils;
import com.vallenix.merchant.utils.StringUtils;
import com.vallenix.mosaicimageview.DrawPhotoActivity;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VehicleEditorStep1Activity extends BaseActivity implements AdapterView
        .OnItemClickListener, VehiclePhotoSelectionDialog.OnChoiceMadeListener {

    private static final String TAG = "Merchant:VehicleEditorStep1Activity";

    /**
     * Request code for step 2; a RESULT_OK coming back under it closes this screen as well.
     */
    private static final int STEP2 = 0xC8;

    /**
     * These request codes, together with STEP2 and CROP_IMAGE, have distinct values, so
     * onActivityResult can tell its results apart by requestCode alone.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0x64;
    private static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 0x65;
    private static final int SELECT_IMAGE_MULTIPLE_ACTIVITY_REQUEST_CODE = 0x66;
    private static final int EDIT_IMAGE_ACTIVITY_REQUEST_CODE = 0x67;

    private static final int CROP_IMAGE = 3;
    private Bus bus;
    private ImageUploadTaskQueue queue;
    /**
     * Gallery sent to the server after uploads: it starts with the photos that need no upload, and
     * uploaded photos are appended once all of them have succeeded.
     */
    private Gallery toBeUpdatedGallery;
    /**
     * Photos queued for the current upload batch; its size is the total shown as "uploaded/total"
     * in the progress message.
     */
    private List<Photo> toBeUploadedPhotos = new ArrayList<Photo>();
    /**
     * Upload successes received so far for the current batch, compared against toBeUploadedPhotos
     * to detect the end of the batch.
     */
    private List<Photo> uploadedPhotos = new ArrayList<Photo>();


    private GridView container;
    private Button addButton;
    private TextView tips;

    private VehiclePhotosEditorAdapter adapter;

    private ValleNixDBHelper dbHelper;

    /**
     * Local database row of the vehicle being edited; it is replaced by the new row id when the
     * vehicle is first inserted, so that nextStep hands step 2 the right row.
     */
    private long rowId;

    /**
     * Photo the user last tapped; the selection dialog and the single-photo results in
     * onActivityResult act on it.
     */
    private Photo current;
    private Vehicle vehicle;
    private View contentWrapper;
    private View emptyWrapper;
    private View upload_hint;

    private List<Photo> photos;

    private VehiclePhotoSelectionDialog photoSelectionDialog;

    /**
     * Target file passed to the camera app; onActivityResult reads the image back from here unless
     * the camera returns a different data URI.
     */
    private Uri capturedPhotoUri;

    /**
     * File that the captured or cropped image is written to; the CROP_IMAGE result uses it to
     * update the current photo.
     */
    private Uri targetUri;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_editor_step1);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The application-wide event bus carries the upload queue's events; it is only registered
        // in onResume.
        bus = ((MerchantApplication) getApplication()).getBus();

        tips = (TextView) findViewById(R.id.tips);
        // Tapping the tips text opens a separate help screen; the same view also shows the photo
        // count through dataSetObserver.
        tips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        TaskPhotoEsotericaActivity.class);
                startActivity(intent);
            }
        });

        contentWrapper = findViewById(R.id.contentWrapper);
        emptyWrapper = findViewById(R.id.emptyWrapper);
        upload_hint = findViewById(R.id.tv_upload_hint);

        addButton = (Button) findViewById(R.id.addBtn);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelection();
            }
        });
        container = (GridView) findViewById(R.id.photos_editor);
        // populateData runs again in onResume, so the list and adapter are rebuilt after every
        // return to this screen.
        populateData();
        getActionBar().setTitle(getString(R.string.add_photos));
    }

    /**
     * Builds the photo list and a new adapter for the grid. It loads photos from the stored
     * vehicle only while the list is still null, so the photos edited in this session survive
     * onResume. It then makes sure the add_photo placeholder sits at index 0 without being added
     * twice. For example, a stored gallery [A, B] becomes [add_photo, A, B], and a second call
     * leaves it unchanged.
     */
    private void populateData() {
        if (dbHelper == null)
            dbHelper = new ValleNixDBHelper(this);
        // If the launching intent carries no rowId extra, the field's current value is kept, which
        // is 0 before any insert.
        rowId = getIntent().getLongExtra("rowId", rowId);
        vehicle = dbHelper.findVehicleByRowId(rowId);

        if (vehicle != null && vehicle.getGallery() != null && photos == null) {
            photos = vehicle.getGallery().getPhotos();
        }

        if (photos == null)
            photos = new ArrayList<Photo>();

        if (photos.size() == 0 || // no photos at all
                (photos.size() > 0 && !(photos.get(0)).getKey().equalsIgnoreCase("add_photo"))) {
            photos.add(0, new Photo("add_photo", ""));
        }

        adapter = new VehiclePhotosEditorAdapter(photos, this);
        // The observer updates the counter text whenever the adapter reports a change.
        adapter.registerDataSetObserver(dataSetObserver);

        container.setOnItemClickListener(this);
        container.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means upload events posted while the
        // screen is paused are not delivered to it.
        bus.register(this);
        populateData();
        // A selection dialog left open before another activity was launched is closed on return.
        if (photoSelectionDialog != null)
            photoSelectionDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Override
    public void onMediaStoreSelected() {
        photoSelectionDialog.dismiss();
        openGalleryChooser();
    }

    /**
     * Opens the multi-select chooser with the original paths of the photos already in the list, so
     * it can mark them. The limitation extra is the number of free places out of 24, ignoring the
     * placeholder. With 5 photos plus the placeholder, getCount() is 6, so 24 - 5 = 19 more may be
     * picked.
     */
    private void openGalleryChooser() {
        List<Photo> photos = adapter.getData();
        ArrayList<CharSequence> selectedPaths = new ArrayList<CharSequence>();
        for (Photo photo : photos) {
            String original = photo.getOriginal();
            if (StringUtils.hasText(original)) {
                selectedPaths.add(original);
            }
        }
        Intent intent = new Intent(this, GalleryChooserActivity.class);
        intent.putExtra("limitation", 24 - (adapter.getCount() - 1));
        intent.putCharSequenceArrayListExtra("selectedPaths", selectedPaths);
        startActivityForResult(intent, SELECT_IMAGE_MULTIPLE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onSetCover(Photo photo) {
        photoSelectionDialog.dismiss();
        // The chosen photo is moved to the front of the adapter's data as the cover.
        adapter.moveToFirst(photo);
        adapter.commit();
    }

    /**
     * The selection dialog stays open here; it is dismissed when the edited photo comes back in
     * onActivityResult.
     */
    @Override
    public void onEditImage(Photo photo) {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), DrawPhotoActivity.class);
        intent.putExtra("photo", photo);
        startActivityForResult(intent, EDIT_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onCameraSelected() {
        photoSelectionDialog.dismiss();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capturedPhotoUri = getOutputMediaFileUri(
                MEDIA_TYPE_IMAGE); // create a file to save the image
        // When no output file can be created, a message is shown and the camera is not started.
        if (capturedPhotoUri == null) {
            Guard.showMessage(this, "无法保存照片，请检查存储卡");
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                capturedPhotoUri); // set the image file name
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    // No external crop step; the captured image is cropped in place instead.
    public boolean cropCapturedImage(Uri appUri, Uri storeUri) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When step 2 finishes with RESULT_OK, its data is passed up and this screen closes too,
        // so the whole editor closes at once.
        if (requestCode == STEP2 && resultCode == RESULT_OK) { // receive result from step2
            setResult(RESULT_OK, data);
            finish();
        }
        try {
            // Camera result: a thumbnail bitmap in the extras is first written as a JPEG at
            // quality 60 to capturedPhotoUri's path, and a data string, when present, replaces
            // capturedPhotoUri. The image is then resized into a new output file, and the adapter
            // gets the new path together with the original path.
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {

                if (data != null) {
                    if (data.getExtras() != null) {
                        // save thumbnail as file
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                        if (bitmap != null) {
                            Log.i(TAG, "Save thumbnail from camera app!");
                            ImageUtils.saveImageAsJpeg(bitmap, capturedPhotoUri.getPath(), 60);
                        }
                    }

                    if (StringUtils.hasText(data.getDataString())) {
                        capturedPhotoUri = Uri.parse(data.getDataString());
                    }
                }

                File targetFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                targetUri = Uri.fromFile(targetFile);

                // cropCapturedImage always returns false, so this branch always runs.
                if (!cropCapturedImage(capturedPhotoUri, targetUri)) {
                    String path = capturedPhotoUri.getPath();
                    String transPath = targetFile.getPath();
                    if (ImageUtils.cropImage(path, transPath, getMerchantApplication().imageWidth
                             (), getMerchantApplication().imageHeight(),false)) {
                        emptyWrapper.setVisibility(View.GONE);
                        adapter.add(transPath, path);
                        adapter.commit();
                    } else
                        Toast.makeText(this, "图片处理错误!", Toast.LENGTH_LONG).show();
                }
            }
            // Replaces the current photo's image with the file written to targetUri; targetUri
            // must be set by an earlier capture.
            if (requestCode == CROP_IMAGE && RESULT_OK == resultCode && targetUri != null) {
                adapter.update(current.getKey(), targetUri.getPath());
            }
            // Single gallery pick: the MediaStore DATA column turns the content URI into a file
            // path, which is resized into a new file and stored on the current photo instead of
            // adding a new one.
            if (requestCode == SELECT_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
                Uri fullPhotoUri = data.getData();
                // Do work with photo saved at fullPhotoUri
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(fullPhotoUri, filePathColumn, null,
                        null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String imagePath = cursor.getString(columnIndex);
                String transPath = getOutputMediaFile(MEDIA_TYPE_IMAGE).getPath();
                if (ImageUtils.cropImage(imagePath, transPath, getMerchantApplication()
                        .imageWidth
                        (), getMerchantApplication().imageHeight(),false)) {
                    emptyWrapper.setVisibility(View.GONE);
                    adapter.update(current.getKey(), transPath);
                } else
                    Toast.makeText(this, "图片处理错误!", Toast.LENGTH_LONG).show();
                cursor.close();
            }
            // Multi-select result: each chosen path is resized on a background thread while a
            // progress dialog is shown, and the adapter is committed once the whole batch is done.
            if (requestCode == SELECT_IMAGE_MULTIPLE_ACTIVITY_REQUEST_CODE && resultCode ==
                    RESULT_OK) {
                final ArrayList<CharSequence> paths = data.getCharSequenceArrayListExtra("paths");
                final ProgressDialog progress = new ProgressDialog(VehicleEditorStep1Activity
                        .this, 0);
                progress.setMessage("图片处理中");
                progress.show();

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        int len = paths.size();
                        for (int i = 0; i < len; i++) {
                            File target = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                            // A null output file ends the loop, so the remaining paths are not
                            // processed; a path whose resize fails is skipped and the loop goes
                            // on.
                            if (target == null) {
                                break;
                            }
                            String transPath = target.getPath();
                            CharSequence p = paths.get(i);
                            if (ImageUtils.cropImage(String.valueOf(p), transPath,
                                    getMerchantApplication().imageWidth
                                            (), getMerchantApplication().imageHeight(),false)) {
                                adapter.add(transPath, String.valueOf(p));
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // isClose is set in onDestroy, so the dialog is not dismissed once the
                        // activity has been destroyed.
                        if (!isClose)
                            progress.dismiss();
                        adapter.commit();
                        emptyWrapper.setVisibility(View.GONE);
                    }
                }.execute();

            }
        } catch (Exception e) {
            // Any exception raised in the branches above is reported to the analytics service and
            // not rethrown.
            MobclickAgent.reportError(getContext(), e);
        }
        // The edit screen signals success with result code RESULT_PHOTO_EDITED, not RESULT_OK.
        // This check sits outside the try, so its exceptions are not caught.
        if (requestCode == EDIT_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == DrawPhotoActivity.RESULT_PHOTO_EDITED) {
            photoSelectionDialog.dismiss();
            // The editor returns the whole Photo; its key identifies the adapter entry whose URI
            // is replaced.
            Photo photo = (Photo) data.getSerializableExtra("photo");
            adapter.update(photo.getKey(), photo.getUri());
        }
    }

    /**
     * Both helpers do nothing when no progress dialog has been created yet, as can happen in
     * upload callbacks.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void setProgressMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the placeholder opens the gallery chooser unless 24 real photos are already
        // present; a tap on a real photo opens the selection dialog for it.
        current = (Photo) parent.getItemAtPosition(position);

        // handling add photo click event
        if ("add_photo".equalsIgnoreCase(current.getKey()) && adapter.getCount() - 1 >= 24) { // 允许提交不超过24张车辆图片
            Guard.showMessage(this, R.string.error_photo_limitation);
        } else if ("add_photo".equalsIgnoreCase(current.getKey())) {
            //  select multiple photos from gallery
            openGalleryChooser();
        } else
            openSelection();
    }

    /**
     * The dialog is created once and reused; each show points it at the current photo first.
     */
    private void openSelection() {
        if (photoSelectionDialog == null) {
            photoSelectionDialog = new VehiclePhotoSelectionDialog();
            photoSelectionDialog.setListener(this);
            photoSelectionDialog.setCancelable(true);
            photoSelectionDialog.setShowsDialog(true);
        }
        photoSelectionDialog.setPhoto(current);
        photoSelectionDialog.show(getSupportFragmentManager(), "photoSelectionDialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editor, menu);
        MenuItem item = menu.findItem(R.id.action_next_step);

        item.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_chevron_right).build());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Lets a pending photo-processing task skip dismissing its progress dialog after
        // destruction.
        isClose = true;
        dbHelper.close();
        // Only the adapter built by the most recent populateData call is unregistered here.
        adapter.unregisterDataSetObserver(dataSetObserver);
        super.onDestroy();
    }

    /**
     * Shows the count of real photos out of 24; subtracting 1 leaves out the placeholder. The
     * upload hint is hidden once at least one real photo exists, and nothing here shows it again.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            tips.setText("已经上传" + (adapter.getCount() - 1) + "/24张照片");
            if (adapter.getCount() > 1) {
                upload_hint.setVisibility(View.GONE);
            }
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_next_step:
                Gallery gallery = new Gallery();
                List<Photo> photos = adapter.getData();
                gallery.setPhotos(photos);
                // Moving on requires at least 8 photos as counted by getAllAvailablePhotos;
                // otherwise a toast is shown and the screen stays open.
                if (gallery.getAllAvailablePhotos().size() < 8) {
                    Toast.makeText(this, R.string.require_at_least_one_photo, Toast.LENGTH_LONG)
                            .show();
                    return true;
                }

                // Drops index 0, where populateData places the add_photo placeholder, so the
                // placeholder is not stored.
                if (photos.size() > 0)
                    photos.remove(0);

                Vehicle vehicle = dbHelper.findVehicleByRowId(rowId);
                // A vehicle not yet in the database is inserted with this gallery, and rowId takes
                // the new row id.
                if (vehicle == null) {
                    vehicle = new Vehicle();
                    vehicle.setGallery(gallery);
                    rowId = dbHelper.insertVehicle(vehicle);
                } else {
                    // A draft that already has a server id goes through the upload path; step 2
                    // then opens only from the updateGallery success callback.
                    if (vehicle.getStatus().isDraft() && StringUtils.hasText(vehicle.getId())) {
                        gallery.setId(vehicle.getGalleryId());
                        startUpdateGallery(gallery);
                        return true;
                    }

                    vehicle.setGallery(gallery);
                    dbHelper.updateVehicle(rowId, vehicle);
                }

                nextStep();

                result = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                back();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void back() {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Starts step 2 for rowId and waits for its result under STEP2.
     */
    private void nextStep() {
        Intent intent = new Intent(VehicleEditorStep1Activity.this,
                VehicleEditorStep2Activity.class);
        intent.putExtra("rowId", this.rowId);
        startActivityForResult(intent, STEP2);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like the home button, so the result is RESULT_CANCELED and the closing
        // animation is used.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDelete(Photo photo) {
        photoSelectionDialog.dismiss();
        adapter.remove(photo);
        adapter.commit();
    }

    private void startUpdateGallery(Gallery gallery) {
        uploadPhotos(gallery);
    }

    /**
     * Splits the gallery into photos with a local URI, which are queued for upload, and photos
     * with an http URI or none, which are kept as they are. The queue is created on first use and
     * handed to the application. Uploads are tagged with the stored vehicle's _id as batch id so
     * that the event handlers can match them. With no local photos, the server update starts at
     * once; otherwise it waits for onUploadSuccess.
     */
    private void uploadPhotos(Gallery gallery) {
        if (queue == null) {
            queue = ImageUploadTaskQueue.create(this, new Gson(), bus);
            MerchantApplication application = (MerchantApplication) getApplication();
            application.setQueue(queue);
        }

        // cache all photos
        List<Photo> ps = gallery.getPhotos();
        // The passed gallery is emptied; its photo list was copied to ps above.
        gallery.setPhotos(new ArrayList<Photo>()); // remove all photos

        toBeUpdatedGallery = new Gallery();
        toBeUpdatedGallery.setId(gallery.getId());

        if (toBeUploadedPhotos == null) {
            toBeUploadedPhotos = new ArrayList<Photo>();
        } else {
            toBeUploadedPhotos.clear();
        }

        List<Photo> deletedOrUnchangedPhotos = new ArrayList<Photo>();
        // Uses the vehicle loaded in populateData, which onUploadSuccess and onUploadFailure
        // compare event batch ids against.
        long batchId = vehicle.get_id();

        for (Photo photo : ps) {
            String uri = photo.getUri();
            if (StringUtils.hasText(uri) && !StringUtils.isHttpPath(uri)) {
                queue.add(new ImageUploadTask(photo, batchId, getContext()));
                toBeUploadedPhotos.add(photo);
            } else {
                deletedOrUnchangedPhotos.add(photo);
            }
        }

        // photos not changed need to be updated
        toBeUpdatedGallery.setPhotos(deletedOrUnchangedPhotos);

        // there is no photo to upload
        if (toBeUploadedPhotos.size() == 0) {
            uploadedPhotos.clear();
            progressDialog = new ProgressDialog(VehicleEditorStep1Activity.this, 0);
            progressDialog.setMessage(getString(R.string.updating));
            progressDialog.show();
            updateGallery(toBeUpdatedGallery);
            return;
        }

        progressDialog = new ProgressDialog(VehicleEditorStep1Activity.this, 0);
        // The progress text starts at 0 of the number queued, for example "0/3", and
        // onUploadSuccess advances it.
        progressDialog.setMessage(getString(R.string.uploading_photos) + "0/" + toBeUploadedPhotos
                .size());
        progressDialog.show();
    }

    /**
     * Sends the gallery to the merchant service. On success it clears the upload state and opens
     * step 2; on failure it shows the error and stays on this screen.
     */
    private void updateGallery(Gallery gallery) {
        getMerchantService().updateGallery(gallery, new Callback<Gallery>() {
            @Override
            public void success(Gallery gallery, Response response) {
                dismissProgressDialog();
                uploadedPhotos.clear();
                toBeUpdatedGallery = null;
                nextStep();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                dismissProgressDialog();
                uploadedPhotos.clear();
                Guard.handleError(VehicleEditorStep1Activity.this, retrofitError);
            }
        });
    }

    @Subscribe
    public void onQueueSizeChanged(ImageUploadQueueSizeEvent event) {
        // do nothing
    }

    @Subscribe
    public void onUploadSuccess(ImageUploadSuccessEvent event) {
        // Events from other batches on the shared queue are ignored, and all of them while the
        // vehicle is not stored yet.
        if (vehicle != null && event.batchId == vehicle.get_id()) {
            if (uploadedPhotos == null) {
                uploadedPhotos = new ArrayList<Photo>();
            }
            uploadedPhotos.add(event.photo);
            setProgressMessage(getString(R.string.uploading_photos) + uploadedPhotos.size() + "/"
                    + toBeUploadedPhotos.size());
            // The server update is sent only when the count of successes equals the count queued.
            // With 3 local photos, the third success turns the text into "3/3", appends the
            // uploaded photos to the unchanged ones and calls updateGallery.
            if (uploadedPhotos.size() == toBeUploadedPhotos.size()) {
                toBeUpdatedGallery.getPhotos().addAll(uploadedPhotos);
                updateGallery(toBeUpdatedGallery);
            }
        }
    }

    @Subscribe
    public void onUploadFailure(ImageUploadFailureEvent event) {
        // A failure for this batch closes the progress dialog, shows the error and clears both
        // lists, so the next-step action starts a fresh batch.
        if (vehicle != null && event.batchId == vehicle.get_id()) {
            dismissProgressDialog();
            Guard.handleError(this, event.error);
            if (uploadedPhotos != null)
                uploadedPhotos.clear();
            if (toBeUploadedPhotos != null)
                toBeUploadedPhotos.clear();
        }
    }
    /**
     * Set only in onDestroy and read by the multi-photo processing task.
     */
    private boolean isClose = false;
}
