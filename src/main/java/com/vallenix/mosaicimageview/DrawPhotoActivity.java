/*
 * Takes a photo through load, edit and save. onCreate reads the Photo extra, turns its uri into a
 * path and decodes a mutable, size-limited bitmap into the MosaicView; it finishes at once with
 * RESULT_CANCELED when that fails. The done menu item calls done, which writes the bitmap to a new
 * file only if the view reports changes, updates the same Photo and finishes with the result. A
 * failed save shows a message and keeps the screen open.
 */
package com.vallenix.mosaicimageview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.vallenix.merchant.BaseActivity;
import com.vallenix.merchant.R;
import com.vallenix.merchant.awesome.DrawableAwesome;
import com.vallenix.merchant.domain.Photo;
import com.vallenix.merchant.utils.Guard;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Paints a mosaic over part of a local photo (a licence plate, a phone number). The "photo" extra
 * is the Photo to edit; its uri is a local file path. The done action saves the edited picture as
 * a new JPEG under Pictures/vallenix and returns result code 200 (not RESULT_OK) with "photo": the
 * same Photo (same key) whose uri is the new file. With nothing painted the photo comes back
 * unchanged. Up cancels.
 */
public class DrawPhotoActivity extends BaseActivity {
    /**
     * Callers must compare resultCode with this constant, since RESULT_OK is -1 and would not
     * match.
     */
    public static final int RESULT_PHOTO_EDITED = 200;
    private static final int MAX_SIDE = 2048;

    private Photo photo;
    private MosaicView mosaicView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_photo);
        setTitle(R.string.title_draw_photo);

        mosaicView = (MosaicView) findViewById(R.id.draw_photo_mosaic_view);

        photo = (Photo) getIntent().getSerializableExtra("photo");
        // An absent extra and an unreadable file are handled the same way.
        Bitmap bitmap = photo == null ? null : decode(localPath(photo.getUri()));
        if (bitmap == null) {
            Guard.showMessage(this, R.string.draw_photo_error_open);
            setResult(RESULT_CANCELED);
            finish();
            // return ends onCreate, so no null bitmap reaches the view.
            return;
        }
        mosaicView.setImageBitmap(bitmap);
    }

    private static String localPath(String uri) {
        if (uri == null) {
            return null;
        }
        return uri.startsWith("file://") ? uri.substring("file://".length()) : uri;
    }

    /**
     * Decodes a mutable ARGB copy, sampled down when a side exceeds MAX_SIDE.
     */
    private static Bitmap decode(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        // Example: 5000x3000 halves to 2500, still above 2048, then to 1250x750, so sample is 4.
        // When the bounds pass fails, outWidth is -1 and the loop ends at sample 1, so the next
        // decode returns null.
        while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // inMutable asks for a bitmap that can be changed in place.
        options.inMutable = true;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        // A decoder may return an immutable bitmap anyway; in that case a mutable copy replaces it
        // and the original is recycled.
        if (decoded.isMutable()) {
            return decoded;
        }
        Bitmap copy = decoded.copy(Bitmap.Config.ARGB_8888, true);
        decoded.recycle();
        return copy;
    }

    /**
     * Reuses the shared main menu: only the done item is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItemAdd = menu.findItem(R.id.action_new_vehicle);
        MenuItem menuItemDone = menu.findItem(R.id.action_done);
        // The icon is drawn from the fa_check glyph by DrawableAwesome rather than taken from an
        // image resource.
        menuItemDone.setIcon(new DrawableAwesome.DrawableAwesomeBuilder(this, R.string.fa_check).build());
        menuItemAdd.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            done();
            return true;
        }
        // Other items, including Up, are left to BaseActivity.
        return super.onOptionsItemSelected(item);
    }

    private void done() {
        // An unchanged photo skips the write, so no new file is made and the original uri is
        // returned.
        if (mosaicView.isModified()) {
            File target = getOutputMediaFile(MEDIA_TYPE_IMAGE);
            if (target == null || !save(mosaicView.getImageBitmap(), target)) {
                Guard.showMessage(this, R.string.draw_photo_error_save);
                return;
            }
            photo.setUri(target.getAbsolutePath());
        }
        Intent data = new Intent();
        data.putExtra("photo", photo);
        setResult(RESULT_PHOTO_EDITED, data);
        finish();
    }

    private boolean save(Bitmap bitmap, File target) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            // Quality 90; the stream is closed in finally, and a close error is ignored so the
            // compress result stands.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            MobclickAgent.reportError(getContext(), e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
