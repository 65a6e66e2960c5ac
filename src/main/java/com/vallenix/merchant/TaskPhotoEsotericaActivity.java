/*
 * Displays a photo-taking guide image from the app assets, scaled to fill the screen width with
 * its aspect ratio kept. The loader decodes it without scaling, and the completion callback
 * computes the matching height and sets a freshly scaled bitmap on the image view.
 */
package com.vallenix.merchant;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class TaskPhotoEsotericaActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_photo_esoterica);
        final ImageView im_take_photo = (ImageView) findViewById(R.id.im_take_photo);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final int windowWidth = wm.getDefaultDisplay().getWidth();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.NONE).build();
        ImageLoader.getInstance().loadImage(
                "assets://image/take_photo_teaching1080.jpg", options,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        float width = loadedImage.getWidth();
                        float hight = loadedImage.getHeight();
                        // Ratio of screen width to image width, applied to the height; e.g. a
                        // 1080×1920 image on a 720-pixel-wide screen gives about 0.667 and a
                        // height of 1280, and the int cast drops any fraction.
                        float scale = windowWidth / width;
                        int newhight = (int) (hight * scale);
                        im_take_photo.setImageBitmap(scale(loadedImage, windowWidth, newhight));
                    }
                });

    }

    /**
     * Filtering is turned on for smoother results when resizing.
     */
    private static Bitmap scale(Bitmap bitmap, int width, int hight) {
        return Bitmap.createScaledBitmap(bitmap, width, hight, true);
    }
}
