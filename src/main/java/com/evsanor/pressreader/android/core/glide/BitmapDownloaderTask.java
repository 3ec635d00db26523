/*
 * Loads a bitmap for an ImageView from a cache file in the radio folder, falling back to
 * ImageTask's decode-or-download path, then posts the bitmap and a callback to the main thread.
 */
package com.evsanor.pressreader.android.core.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.evsanor.pressreader.android.core.MainThreadHandler;

import java.io.File;

/**
 * Helper class for background image loading.
 */
public class BitmapDownloaderTask extends ImageTask {
    private final String url;
    private final Runnable callback;

    public BitmapDownloaderTask(ImageView imageView, String url, Runnable callback) {
        super(BitmapDownloaderTask.class.getSimpleName());
        this.url = url;
        this.callback = callback;
        // Binding with clear set blanks the view at once, so an old image does not show while this
        // one loads.
        holder.bind(imageView, url, true);
    }

    @Override
    public void run() {
        // Skips all work once the view has been rebound to a different URL or collected.
        if (!holder.isTagCurrent()) return;
        File file = getCacheFile("radio", ImageLoaderManager.hashUrl(url));
        Bitmap bitmap = null;
        if (file.exists() && file.length() > 0) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        if (bitmap == null) {
            bitmap = decodeBitmap(null, file, url);
        }
        if (holder.isTagCurrent() && bitmap != null) {
            holder.setBitmap(bitmap);
            MainThreadHandler.getMainHandler().post(callback);
        }
    }
}
