/*
 * Base activity shared by the app's screens. It enables home-as-up on the action bar, reports
 * resume and pause to the analytics agent, tells the chat SDK on resume, and finishes with
 * RESULT_CANCELED when home is pressed. It also gives subclasses MerchantService instances and
 * static helpers that build timestamped image or video paths in the shared Pictures directory.
 */
package com.vallenix.merchant;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.easemob.chat.EMChatManager;
import com.vallenix.merchant.http.MerchantService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class BaseActivity extends FragmentActivity implements Serializable {

    /**
     * Shared by every instance and incremented atomically. It is appended to each media file name
     * so two names made in the same second still differ.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);
    private static final int notifiId = 11;
    protected NotificationManager notificationManager;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Create a file Uri for saving an image or video
     */
    protected static Uri getOutputMediaFileUri(int mediaType) {
        // A null from getOutputMediaFile passes through as a null Uri, so callers must check for
        // it.
        File mediaFile = getOutputMediaFile(mediaType);
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    protected static File getMediaStorageDir() {
        // Uses a "vallenix" folder under the shared Pictures directory on external storage.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "vallenix");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // If mkdirs fails, the failure is logged and null is returned instead of a directory.
            if (!mediaStorageDir.mkdirs()) {
                Log.d("vallenix", "failed to create directory");
                return null;
            }
        }
        return mediaStorageDir;
    }

    /**
     * Create a File for saving an image or video, or null when the storage directory is missing
     * and can't be made.
     */
    protected static File getOutputMediaFile(int type) {
        File mediaStorageDir = getMediaStorageDir();
        if (mediaStorageDir == null) {
            return null;
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_")
                .format(new Date()) + counter.incrementAndGet();
        File mediaFile;
        // Only MEDIA_TYPE_IMAGE and MEDIA_TYPE_VIDEO give a File, and any other type returns null.
        // Only the path is built here; nothing is written to disk.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VID_" + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Returns the activity itself, so anonymous callbacks in subclasses can reach it as a Context.
     */
    protected Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up once per creation and kept for subclasses to use.
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The action bar can be absent. When it exists, home-as-up is enabled so the home button
        // reaches onOptionsItemSelected as android.R.id.home.
        if (this.getActionBar() != null) {
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
            this.getActionBar().setHomeButtonEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with MobclickAgent.onPause in onPause, so every resume is matched by a pause.
        MobclickAgent.onResume(this);

        //环信提供环信activity的onResume
        EMChatManager.getInstance().activityResumed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home sets RESULT_CANCELED and finishes, and the call still falls through to super
            // afterwards.
            case android.R.id.home:
                this.setResult(RESULT_CANCELED);
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected MerchantApplication getMerchantApplication() {
        return (MerchantApplication) getApplication();
    }


    protected MerchantService getMerchantService() {
        // Each call asks the Creator for a new MerchantService built with this activity as its
        // context.
        return MerchantService.Creator.create(getContext());
    }

    protected MerchantService getNoFuckingParamsMerchantService() {
        // Same factory as getMerchantService, with false passed as the second argument.
        return MerchantService.Creator.create(getContext(), false);
    }
}
