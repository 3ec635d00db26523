/*
 * Base for background image loads bound to a view: each task writes a tag on its target view and,
 * at every stage, checks that this tag is still current and the task not cancelled before decoding
 * a cache file, downloading into it, or posting a bitmap to the view's UI thread.
 * ImageLoaderManager keys tasks by taskKey so a newer load for the same view supersedes an older
 * one.
 */
package com.evsanor.pressreader.android.core.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.util.FileHelper;
import com.evsanor.pressreader.android.view.BitmapTarget;

import java.io.File;
import java.lang.ref.WeakReference;

public abstract class ImageTask extends TaskExecutor.CancellableTask {
    protected final ImageTarget holder = new ImageTarget();

    protected ImageTask(String name) {
        super(name);
    }

    protected File getCacheFile(String folder, String fileName) {
        return new File(DataStorageHelper.getSubDirectory(folder), fileName);
    }

    /**
     * Uses the target view's hash so loads for one view share a key; once no view is bound or it
     * has been collected, the superclass hash of the task is used.
     */
    public int taskKey() {
        if (holder.view != null && holder.view.get() != null)
            return holder.view.get().hashCode();
        return super.hashCode();
    }

    protected boolean isActive() {
        return holder.isTagCurrent() && !isCancelled();
    }

    /**
     * Returns null whenever the task stops being active, and swallows decode and download
     * failures.
     */
    protected Bitmap decodeBitmap(Service service, File cacheFile, String url) {
        try {
            if (!isActive()) return null;

            Bitmap bmp = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, at the cost of
            // transparency.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            if (cacheFile.exists() && cacheFile.length() > 0)
                try {
                    bmp = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                } catch (Throwable e) {
                }

            if (!isActive()) return null;

            if (bmp != null) return bmp;

            if (!NetworkMonitor.isNetworkConnected())
                return null;

            // Downloads into a sibling _tmp file so the cache file is only written by the copy
            // after a complete download; the temp file is deleted whether or not the download
            // succeeded.
            File tmpFile = new File(cacheFile.getParent(), cacheFile.getName() + "_tmp");
            if (HttpRequestHelper.downloadFile(service, url, tmpFile)) {
                if (!isActive()) return null;
                try {
                    if (tmpFile.exists() && tmpFile.length() > 0) {
                        bmp = BitmapFactory.decodeFile(tmpFile.getAbsolutePath(), options);
                        FileHelper.copy(tmpFile, cacheFile, false);
                    }
                } catch (Throwable e) {
                }
            }
            tmpFile.delete();

            if (isActive()) return bmp;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sleeps in 5 ms steps, 20 of them for about 100 ms in total, returning true early if
     * interrupted or no longer active, and false after the full wait.
     */
    protected boolean waitBeforeRetry() {
        for (int i = 0; i < 100; i += 5) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return true;
            }
            if (!isActive()) return true;
        }
        return false;
    }

    /**
     * Keeps weak references so a pending task does not keep views alive, plus the tag marking
     * which load the view expects.
     */
    protected class ImageTarget {
        public WeakReference<View> view;
        private WeakReference<View> secondaryView;
        private Object tag;

        /**
         * Rechecks tag and cancellation on the UI thread, since the view may be rebound between
         * posting and running; the secondary view is hidden once the image is shown.
         */
        private void applyBitmap(View view, Bitmap bitmap, boolean fade, Object tag) {
            if (!isTagCurrent() || isCancelled()) return;
            setBitmapOnView(view, bitmap, fade, tag);
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (secondaryView != null && secondaryView.get() != null)
                secondaryView.get().setVisibility(View.INVISIBLE);
        }

        private void setBitmapOnView(View view, Bitmap bitmap, boolean fade, Object tag) {
            if (view instanceof BitmapTarget)
                ((BitmapTarget) view).setImageBitmap(bitmap, fade, tag);
            else if (view instanceof ImageView)
                ((ImageView) view).setImageBitmap(bitmap);
        }

        /**
         * Only true when the view is still reachable and its stored tag still equals this task's
         * tag.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        public boolean isTagCurrent() {
            View view = this.view != null ? this.view.get() : null;
            if (view != null && tag != null)
                return tag.equals(ImageLoaderManager.getViewTag(view));
            return false;
        }

        /**
         * Stores the tag on the view, replacing any earlier load's tag so that load's isTagCurrent
         * turns false; clear blanks the image and the secondary view is made visible.
         */
        public void bind(View view, Object tag, boolean clear) {
            this.tag = tag;
            this.view = new WeakReference<>(view);
            ImageLoaderManager.setViewTag(view, tag);
            if (clear)
                setBitmapOnView(view, null, false, null);
            if (secondaryView != null && secondaryView.get() != null)
                secondaryView.get().setVisibility(View.VISIBLE);
        }

        public void setBitmap(Bitmap bitmap) {
            setBitmap(bitmap, false, null);
        }

        public void setBitmap(Bitmap bitmap, boolean fade, Object tag) {
            postBitmap(bitmap, fade, tag, false);
        }

        /**
         * A null bitmap is only posted when callIfFailed is set; otherwise a failed load leaves
         * the view as it is.
         */
        public void postBitmap(Bitmap bitmap, boolean fade, Object tag, boolean callIfFailed) {
            if ((callIfFailed || bitmap != null) && isTagCurrent() && !isCancelled()) {
                View target = view.get();
                target.post(() -> applyBitmap(target, bitmap, fade, tag));
            }
        }

        public void setSecondaryView(View view) {
            this.secondaryView = new WeakReference<>(view);
        }
    }
}
