/*
 * Stateless static helpers for Android bitmaps. cropImage decodes a file in two passes: first only
 * its bounds, to choose a power-of-two sample size, then the pixels. It then scales to an exact
 * fit and writes through saveImageAsJpeg at quality 85. roundCorners draws a bitmap through a
 * shader into a new rounded copy. Two adapters expose roundCorners to Universal Image Loader and
 * Picasso; they differ only in whether the source is recycled.
 */
package com.vallenix.merchant.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers: scaling photos down for upload, JPEG output, thumbnails and rounded corners.
 */
public class ImageUtils {
    private static final String TAG = "Merchant:ImageUtils";
    /**
     * Devices with more memory than this (1 GB) get the larger photo size.
     */
    private static final long MEMORY_THRESHOLD = 1024L * 1024 * 1024;
    private static final int JPEG_QUALITY = 85;

    /**
     * Strictly greater: a device reporting exactly 1 GB does not pass.
     */
    public static boolean beyondThreshold(long totalMemory) {
        return totalMemory > MEMORY_THRESHOLD;
    }

    /**
     * Writes srcPath to dstPath as a JPEG, scaled down to fit within maxWidth x maxHeight with its
     * aspect ratio kept; smaller images keep their size. With deleteSource the source file is
     * removed after a successful write. Returns false when the source cannot be decoded or the
     * result cannot be written.
     */
    public static boolean cropImage(String srcPath, String dstPath, int maxWidth, int maxHeight,
                                    boolean deleteSource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        // A file that is absent or is not an image leaves the bounds at -1, so nothing is written.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        // Decodes at the largest power-of-two reduction that is still no smaller than the result.
        int sampleSize = 1;
        // The loop continues while either halved side would still reach its limit. Example:
        // 4000x3000 into 1280x1280 halves to 2000, which still reaches 1280, so sampleSize becomes
        // 2; the next halving gives 1000 and 750, both below, so the loop stops and 2000x1500 is
        // decoded.
        while (options.outWidth / (sampleSize * 2) >= maxWidth
                || options.outHeight / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return false;
        }

        // This gives the exact fit: continuing the example, min(1280/2000, 1280/1500) = 0.64 gives
        // 1280x960. A scale of 1 or more leaves the bitmap as decoded, so images are never
        // enlarged.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            // The sampled bitmap is no longer needed once the scaled copy exists.
            bitmap.recycle();
            bitmap = scaled;
        }
        boolean saved = saveImageAsJpeg(bitmap, dstPath, JPEG_QUALITY);
        // Recycled whether or not the write worked, since the bitmap is never returned.
        bitmap.recycle();
        if (saved && deleteSource) {
            // The source is deleted only after a successful write, so a failed save keeps the
            // photo; the result of delete is ignored.
            new File(srcPath).delete();
        }
        return saved;
    }

    public static boolean saveImageAsJpeg(Bitmap bitmap, String path, int quality) {
        // try-with-resources closes the stream on every path; a failure to open or close is logged
        // and returned as false, as is a false from compress.
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + path, e);
            return false;
        }
    }

    /**
     * Scales and centre-crops source to exactly width x height.
     */
    public static Bitmap extractMiniThumb(Bitmap source, int width, int height, boolean recycle) {
        // With recycle true, ThumbnailUtils recycles source, so the caller must not use it
        // afterwards.
        return ThumbnailUtils.extractThumbnail(source, width, height,
                recycle ? ThumbnailUtils.OPTIONS_RECYCLE_INPUT : 0);
    }

    private static Bitmap roundCorners(Bitmap source, int radius) {
        // ARGB_8888, so the area outside the rounded rectangle stays transparent.
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()),
                radius, radius, paint);
        return output;
    }

    /**
     * Image loader post-processor that rounds the corners with the given radius in pixels. The
     * source stays untouched, since the loader may keep it in its memory cache.
     */
    public static class RoundedImageProcessor implements BitmapProcessor {
        private final int radius;

        public RoundedImageProcessor(int radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap process(Bitmap bitmap) {
            return roundCorners(bitmap, radius);
        }
    }

    /**
     * Picasso transformation that rounds the corners with the given radius in pixels. Picasso
     * requires the source to be recycled when a new bitmap is returned.
     */
    public static class RoundedImageTransformation implements Transformation {
        private final int radius;

        public RoundedImageTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap output = roundCorners(source, radius);
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            // The cache key includes the radius, so results for different radii are cached apart.
            return "rounded(" + radius + ")";
        }
    }
}
