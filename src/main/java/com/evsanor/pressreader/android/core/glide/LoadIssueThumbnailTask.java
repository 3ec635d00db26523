/*
 * Loads an issue's cover thumbnail into an image view on a background task, and prefers bitmaps
 * already in the disk cache over a network download. For fixed-size requests, run() first looks in
 * the cache for the issue date and up to nine earlier days, and shows an older cover as a
 * fallback. loadThumbnail() then downloads only when the exact date was not found. Every bitmap
 * goes through deliver(), which transforms it, caches non-fallback results in memory, hands it to
 * the holder and sets the loaded flag that run()'s finally block checks. isActive() is checked
 * again between steps so a cancelled task stops early.
 */
package com.evsanor.pressreader.android.core.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.ServiceContentClient;
import com.evsanor.pressreader.android.di.AppContainer;
import com.evsanor.pressreader.android.util.FileHelper.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;

public class LoadIssueThumbnailTask extends ImageTask {

    private final ThumbnailRequest request;
    private boolean loaded;

    /**
     * Sets the secondary view first, then binds the holder to the view under the request's query
     * string and its aspect-ratio flag.
     */
    public LoadIssueThumbnailTask(ImageView view, ThumbnailRequest request, View secondaryView) {
        super("LoadIssueThubmnailTask");
        this.request = request;

        holder.setSecondaryView(secondaryView);
        holder.bind(view, request.buildQuery(), request.aspectRatioFit);
    }

    /**
     * Returns the cached bitmap, or else a downloaded one. It returns null on cancellation, when
     * no service is found, when the thumbnail base URL is empty, or when decoding fails. It also
     * records the bitmap's size as the issue's preview size when that size is unknown.
     */
    private Bitmap loadThumbnail() {

        if (!isActive()) return null;

        // The same path is passed to decodeBitmap() below when the cache misses.
        File cacheFile = getCacheFile(request);
        Bitmap bitmap = decodeCachedFile(cacheFile);

        if (!isActive()) return null;

        if (bitmap == null) {

            // findService() and fetchThumbnailUrl(...).blockingGet() both block this worker thread
            // while the base URL is resolved.
            Service service = this.request.findService();
            String thumbnailUrl = service == null ? null :
                    ServiceContentClient.fetchThumbnailUrl(service).blockingGet();
            if (TextUtils.isEmpty(thumbnailUrl)) {
                return null;
            }

            if (!isActive()) return null;

            String url = this.request.buildQuery();
            // The download address is the service base URL followed by the query, for example base
            // + "?cid=...&page=1&...".
            url = thumbnailUrl + url;
            bitmap = decodeBitmap(service, cacheFile, url);
        }

        if (bitmap == null || !isActive()) return null;

        // The preview size is written only when either dimension is zero or negative, and is then
        // persisted through the catalog meta provider.
        if (request.issue.getPreviewHeight() <= 0 || request.issue.getPreviewWidth() <= 0) {
            request.issue.setPreviewWidth(bitmap.getWidth());
            request.issue.setPreviewHeight(bitmap.getHeight());
            AppContainer.peekInstance().getCatalogMetaProvider().updatePreviewSize(request.issue);
        }

        if (!isActive()) return null;

        return bitmap;
    }

    /**
     * The first character of the hash names a subdirectory, so a hash starting "a3" is stored
     * under store_thumbnail/a/.
     */
    private File getCacheFile(ThumbnailRequest request) {
        String hash = ImageLoaderManager.hashUrl(request.buildQuery());
        return getCacheFile("store_thumbnail/" + hash.charAt(0), hash);
    }

    private Bitmap decodeCachedFile(File cacheFile) {

        // A missing or zero-length file counts as a cache miss.
        if (!cacheFile.exists() || cacheFile.length() <= 0) {
            return null;
        }

        FileInputStream stream = null;

        try {
            stream = new FileInputStream(cacheFile);

            if (!isActive()) return null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four and drops alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), opts);
        } catch (Throwable e) {
            return null;
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }

    /**
     * The transform and the memory-cache key come from this.request, while the holder receives the
     * passed request. Fallback bitmaps are never cached in memory, so this query's memory entry
     * holds only the exact issue's thumbnail.
     */
    private void deliver(Bitmap bitmap, boolean fallback, ThumbnailRequest request) {
        if (bitmap == null || !isActive()) return;

        bitmap = this.request.transform(bitmap);
        if (bitmap == null || !isActive()) return;

        if (this.request.memoryCache != null && !fallback) {
            this.request.memoryCache.put(this.request.buildQuery(), bitmap);
        }

        holder.setBitmap(bitmap, fallback, request);

        // Set only after setBitmap(), so the finally block in run() reports failure whenever nothing
        // reached the holder.
        loaded = true;
    }

    @Override
    public void run() {
        // This returns before the try block, so a request with no issue date reports nothing to
        // the holder.
        if (!isActive() || request.issue.issueDate == null) {
            return;
        }

        // Stays true unless a cached thumbnail for the exact issue date was shown
        boolean fallbackActive = true;

        try {
            if (!waitBeforeRetry()) {
                if (request.fixedSize) {
                    Calendar c = Calendar.getInstance();
                    int i;
                    // Going two levels up from <root>/store_thumbnail/<c>/<hash> gives
                    // <root>/store_thumbnail, and the files below are rebuilt with the same
                    // <c>/<hash> layout.
                    File cacheRoot = getCacheFile(this.request).getParentFile().getParentFile();
                    for (i = 0; i < 10; i++) {
                        if (!isActive()) {
                            break;
                        }

                        ThumbnailRequest thumbnailRequest = (ThumbnailRequest) this.request.clone();
                        c.setTime(thumbnailRequest.issue.issueDate);
                        c.add(Calendar.DATE, -i);
                        thumbnailRequest.issue.issueDate = c.getTime();

                        String hash = ImageLoaderManager.hashUrl(thumbnailRequest.buildQuery());
                        File file = new File(cacheRoot.getAbsolutePath() + "/" + hash.charAt(0), hash);
                        Bitmap bitmap = decodeCachedFile(file);

                        if (bitmap != null) {
                            // i == 0 means the exact date was found. That bitmap is delivered as
                            // final and the download below is skipped.
                            fallbackActive = i != 0;
                            deliver(bitmap, fallbackActive, thumbnailRequest);
                            break;
                        }
                    }
                }

                // This runs when the request is not fixed-size or no exact-date file was found. A
                // downloaded bitmap then replaces any older cover shown as a fallback.
                if (isActive() && fallbackActive) {
                    deliver(loadThumbnail(), false, this.request);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            // A null bitmap is posted only if nothing was delivered, aspectRatioFit is off and the
            // task is still active.
            if (!loaded && !request.aspectRatioFit && isActive()) {
                holder.postBitmap(null, fallbackActive, request, true);
            }
        }
    }
}
