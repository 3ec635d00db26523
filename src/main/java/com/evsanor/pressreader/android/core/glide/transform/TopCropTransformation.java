/*
 * Glide transformation that scales an image to the output width and anchors it at the top, so any
 * part taller than the output is cut from the bottom.
 */
package com.evsanor.pressreader.android.core.glide.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class TopCropTransformation extends BitmapTransformation {

    private static final byte[] idBytes = "PR_TopCropTransformation".getBytes(Key.CHARSET);
    private static final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

    public TopCropTransformation() {
        super();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Input that already has the output size is returned unchanged.
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }

        Matrix m = new Matrix();

        // Only the width sets the scale. A 400x600 source into 200x200 gives 0.5 and draws
        // 200x300, of which the top 200 rows fit. A source that is too short after scaling leaves
        // the lower rows of the pooled bitmap undrawn.
        float scale = (float) outWidth / toTransform.getWidth();

        m.setScale(scale, scale);

        Bitmap.Config config =
                toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.RGB_565;
        Bitmap result = pool.get(outWidth, outHeight, config);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, m, paint);
        canvas.setBitmap(null);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Every instance is equal to every other and all share one hashCode, in line with the
        // constant disk-key bytes.
        return o instanceof TopCropTransformation;
    }

    @Override
    public int hashCode() {
        return -660349615;
    }
}
