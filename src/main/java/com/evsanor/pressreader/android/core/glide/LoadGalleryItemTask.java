/*
 * Loads a gallery image from a URL and, when a positive target width is given, scales it to that
 * width keeping its aspect ratio before posting it to the view.
 */
package com.evsanor.pressreader.android.core.glide;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.evsanor.pressreader.android.core.article.PageMediaItem;

public class LoadGalleryItemTask extends ImageTask {

    private String url;
    private int targetWidth;

    public LoadGalleryItemTask(ImageView imageView, String source, int targetWidth) {
        super(LoadGalleryItemTask.class.getSimpleName());
        holder.bind(imageView, source, false);
        url = source;
        this.targetWidth = targetWidth;
    }

    @Override
    public void run() {
        Bitmap bitmap = PageMediaItem.loadBitmap(url);
        float scale;

        if (bitmap == null) return;

        if (targetWidth > 0) {
            // A 1200x800 image with targetWidth 600 gives scale 0.5 and a 600x400 result.
            scale = targetWidth * 1f / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, (int) (bitmap.getHeight() * scale), true);
        }
        holder.setBitmap(bitmap);
    }
}
