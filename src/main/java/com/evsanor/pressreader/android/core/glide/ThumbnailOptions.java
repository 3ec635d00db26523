/*
 * Holds the shared settings for a thumbnail load: target size, scale mode, aspect-ratio and
 * fixed-size flags, and an optional in-memory bitmap cache. Subclasses supply the Glide load and
 * may override the transform hook.
 */
package com.evsanor.pressreader.android.core.glide;

import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.RequestBuilder;

public abstract class ThumbnailOptions implements Cloneable {
    public int width;
    public int height;
    public ImageLoaderManager.ImageScaleMode scaleMode = ImageLoaderManager.ImageScaleMode.Width;
    public boolean aspectRatioFit = true;
    public boolean fixedSize;
    public androidx.collection.LruCache<String, Bitmap> memoryCache;

    public abstract RequestBuilder<Bitmap> load(View view);

    /**
     * Returns the bitmap unchanged by default. LoadIssueThumbnailTask applies it before caching
     * and display, and drops the bitmap when it returns null.
     */
    public Bitmap transform(Bitmap bitmap) {
        return bitmap;
    }

    /**
     * Object.clone() makes a shallow copy, so the copy shares memoryCache and any object fields a
     * subclass adds.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException co) {
            co.printStackTrace();
        }
        return null;
    }
}
