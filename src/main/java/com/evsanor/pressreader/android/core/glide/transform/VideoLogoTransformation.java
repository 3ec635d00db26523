/*
 * Glide transformation that stretches the top part of an image over the whole output. It then
 * hands the result to ArticleImageUtils.drawPlaceholder, so anything drawn there lies over the
 * image.
 */
package com.evsanor.pressreader.android.core.glide.transform;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.evsanor.pressreader.android.core.utils.ArticleImageUtils;

import java.security.MessageDigest;

public class VideoLogoTransformation extends BitmapTransformation {

    private static final byte[] idBytes = "PR_AddVideoLogoTransformation".getBytes(Key.CHARSET);

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        final int width = toTransform.getWidth();

        // the source keeps its full width and gives its top part in the output's aspect ratio
        float scale = 1 * (outHeight * 1.0f / outWidth);

        // For example, a 400-pixel-wide source into 300x150 gives a scale of 0.5. Source rows 0 to
        // 200 across the full width are then drawn into the 300x150 output.
        Rect src = new Rect(0, 0, width, (int) (width * scale));
        Rect dst = new Rect(0, 0, outWidth, outHeight);

        Bitmap.Config config =
                toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(outWidth, outHeight, config);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, src, dst, null);
        canvas.setBitmap(null);
        // Called after the canvas has been released, so it works on the finished bitmap.
        ArticleImageUtils.drawPlaceholder(result);

        return result;

    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VideoLogoTransformation;
    }

    @Override
    public int hashCode() {
        return -551847925;
    }
}
