/*
 * Glide bitmap transformation that scales an image to fill the output size and crops the overflow.
 * A wide image loses equal parts of both sides, and a tall one loses its bottom.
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

public class TopCropInsideTransformation extends BitmapTransformation {

    /**
     * Fed to the disk cache key. Together with the constant hashCode and the type-only equals,
     * this makes every instance count as one transformation.
     */
    private static final byte[] idBytes = "PR_TopCropInsideTransformation".getBytes(Key.CHARSET);
    private static final Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

    public TopCropInsideTransformation() {
        super();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Returns the input itself when it already has the target size, skipping the pool
        // allocation and the draw.
        if (toTransform.getWidth() == outWidth && toTransform.getHeight() == outHeight) {
            return toTransform;
        }

        Matrix m = new Matrix();
        float scale;
        float dx = 0;
        // Compares aspect ratios by cross-multiplying. A 200x100 source into 100x100 gives 20000 >
        // 10000, so scale is 1 and dx is -50, centring the crop. A 100x300 source takes the else
        // branch with scale 1 and no shift, keeping the top 100 rows.
        if (toTransform.getWidth() * outHeight > toTransform.getHeight() * outWidth) {
            scale = (float) outHeight / (float) toTransform.getHeight();
            dx = (outWidth - toTransform.getWidth() * scale) * 0.5f;
        } else {
            scale = (float) outWidth / (float) toTransform.getWidth();
        }
        m.setScale(scale, scale);
        // The shift is cast to int after 0.5 is added, so a dx of -50 becomes -49.
        m.postTranslate((int) (dx + 0.5f), 0);

        Bitmap.Config config =
                toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.RGB_565;
        Bitmap result = pool.get(outWidth, outHeight, config);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, m, paint);
        // Detaches the canvas from the result before the result is returned.
        canvas.setBitmap(null);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TopCropInsideTransformation;
    }

    @Override
    public int hashCode() {
        return -700253587;
    }
}
